/*
 * Small working replacement of xUtils 2 (com.lidroid.xutils), written for this app from its callers:
 * an object store over Android's SQLite. Each entity class is one table (see db.table.Table), made
 * on first use; queries are Selector / DbModelSelector, conditions WhereBuilder with parameters.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.DbModelSelector;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.db.table.Table;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbUtils {

    /** Called by create when the database file has another version than the one asked for. */
    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    private interface Work {
        void run() throws DbException;
    }

    /** One instance per database file. */
    private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();

    private final SQLiteDatabase database;
    private final Set<String> createdTables = Collections.synchronizedSet(new HashSet<String>());
    private volatile boolean allowTransaction;

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Opens (or creates) the database dbName in the app's database folder. When its stored version
     * is not dbVersion, an existing database is handed to the listener first; then the version is
     * set to dbVersion.
     */
    public static synchronized DbUtils create(Context context, String dbName, int dbVersion, DbUpgradeListener listener) {
        String path = context.getDatabasePath(dbName).getAbsolutePath();
        DbUtils db = INSTANCES.get(path);
        if (db == null) {
            db = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
            INSTANCES.put(path, db);
        }
        int oldVersion = db.database.getVersion();
        if (oldVersion != dbVersion) {
            if (oldVersion != 0 && listener != null) {
                listener.onUpgrade(db, oldVersion, dbVersion);
            }
            db.database.setVersion(dbVersion);
        }
        return db;
    }

    /** When allowed, the operations on lists run in one transaction. */
    public DbUtils configAllowTransaction(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
        return this;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    // ---- writing ----

    /** Inserts the entity (fails on an existing key); a generated key is set into it. */
    public void save(Object entity) throws DbException {
        Table table = table(entity.getClass());
        try {
            boolean generated = table.needsGeneratedId(entity);
            long rowId = database.insertOrThrow(table.tableName, null, table.toValues(entity, !generated));
            if (generated) {
                table.setGeneratedId(entity, rowId);
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void saveAll(final List<?> entities) throws DbException {
        inTransaction(new Work() {
            public void run() throws DbException {
                for (Object entity : entities) {
                    save(entity);
                }
            }
        });
    }

    /** Inserts the entity, or replaces the row with the same key. */
    public void saveOrUpdate(Object entity) throws DbException {
        Table table = table(entity.getClass());
        if (table.needsGeneratedId(entity)) {
            save(entity);
            return;
        }
        try {
            database.replaceOrThrow(table.tableName, null, table.toValues(entity, true));
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void saveOrUpdateAll(final List<?> entities) throws DbException {
        inTransaction(new Work() {
            public void run() throws DbException {
                for (Object entity : entities) {
                    saveOrUpdate(entity);
                }
            }
        });
    }

    /** Writes the named columns (all when none is named) of the entity into the row with its key. */
    public void update(Object entity, String... updateColumnNames) throws DbException {
        Table table = table(entity.getClass());
        if (!table.hasIdValue(entity)) {
            throw new DbException("no key value in " + entity.getClass().getName());
        }
        update(table, entity, table.getIdColumn() + " = ?",
                new String[]{String.valueOf(table.getIdValue(entity))}, updateColumnNames);
    }

    /** Writes the named columns (all but the key when none is named) into every row matching where. */
    public void update(Object entity, WhereBuilder where, String... updateColumnNames) throws DbException {
        update(table(entity.getClass()), entity, where == null ? null : where.toString(),
                where == null ? null : where.getArgs(), updateColumnNames);
    }

    public void updateAll(final List<?> entities, final String... updateColumnNames) throws DbException {
        inTransaction(new Work() {
            public void run() throws DbException {
                for (Object entity : entities) {
                    update(entity, updateColumnNames);
                }
            }
        });
    }

    private void update(Table table, Object entity, String where, String[] args, String[] columns) throws DbException {
        try {
            database.update(table.tableName, table.toValues(entity, false, columns), where, args);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /** Deletes each entity's row: by its key, or by all its values when it has none. */
    public void deleteAll(final List<?> entities) throws DbException {
        inTransaction(new Work() {
            public void run() throws DbException {
                for (Object entity : entities) {
                    Table table = table(entity.getClass());
                    if (table.hasIdValue(entity)) {
                        delete(table, table.getIdColumn() + " = ?",
                                new String[]{String.valueOf(table.getIdValue(entity))});
                    } else {
                        StringBuilder where = new StringBuilder();
                        List<String> args = new ArrayList<String>();
                        android.content.ContentValues values = table.toValues(entity, true);
                        for (String col : values.keySet()) {
                            Object v = values.get(col);
                            where.append(where.length() == 0 ? "" : " AND ").append(col).append(v == null ? " IS NULL" : " = ?");
                            if (v != null) {
                                args.add(String.valueOf(v));
                            }
                        }
                        delete(table, where.toString(), args.toArray(new String[0]));
                    }
                }
            }
        });
    }

    /** Deletes the rows of entityType's table matching where (all rows when where is null). */
    public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
        delete(table(entityType), where == null ? null : where.toString(), where == null ? null : where.getArgs());
    }

    private void delete(Table table, String where, String[] args) throws DbException {
        try {
            database.delete(table.tableName, where, args);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    // ---- reading ----

    @SuppressWarnings("unchecked")
    public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        String idColumn = table(entityType).getIdColumn();
        if (idColumn == null) {
            throw new DbException("no key in " + entityType.getName());
        }
        return (T) findFirst(Selector.from(entityType).where(idColumn, "=", idValue));
    }

    @SuppressWarnings("unchecked")
    public <T> T findFirst(Selector selector) throws DbException {
        List<Object> rows = query(selector, true);
        return rows.isEmpty() ? null : (T) rows.get(0);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        return (List<T>) query(selector, false);
    }

    private List<Object> query(Selector selector, boolean firstOnly) throws DbException {
        Table table = table(selector.getEntityType());
        List<Object> result = new ArrayList<Object>();
        Cursor cursor = rawQuery(selector.toSql(table.tableName, "*", firstOnly), selector.getArgs());
        try {
            while (cursor.moveToNext()) {
                result.add(table.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /** The number of rows matching the selector's condition. */
    public long count(Selector selector) throws DbException {
        Table table = table(selector.getEntityType());
        Cursor cursor = rawQuery(selector.toSql(table.tableName, "COUNT(*)", false), selector.getArgs());
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public DbModel findDbModelFirst(DbModelSelector selector) throws DbException {
        List<DbModel> rows = queryModels(selector, true);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public List<DbModel> findDbModelAll(DbModelSelector selector) throws DbException {
        return queryModels(selector, false);
    }

    private List<DbModel> queryModels(DbModelSelector selector, boolean firstOnly) throws DbException {
        Selector s = selector.getSelector();
        Table table = table(s.getEntityType());
        List<DbModel> result = new ArrayList<DbModel>();
        Cursor cursor = rawQuery(s.toSql(table.tableName, selector.getColumns(), firstOnly), s.getArgs());
        try {
            while (cursor.moveToNext()) {
                result.add(new DbModel(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public boolean tableIsExist(Class<?> entityType) throws DbException {
        Cursor cursor = rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{Table.get(this, entityType).tableName});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    /** Runs the given SQL query; the caller closes the cursor. */
    public Cursor execQuery(String sql) throws DbException {
        return rawQuery(sql, null);
    }

    // ---- helpers ----

    private Cursor rawQuery(String sql, String[] args) throws DbException {
        try {
            return database.rawQuery(sql, args);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /** entityType's table, created in this database on first use. */
    private Table table(Class<?> entityType) throws DbException {
        Table table = Table.get(this, entityType);
        if (!createdTables.contains(table.tableName)) {
            try {
                database.execSQL(table.getCreateSql());
            } catch (SQLException e) {
                throw new DbException(e);
            }
            createdTables.add(table.tableName);
        }
        return table;
    }

    private void inTransaction(Work work) throws DbException {
        if (!allowTransaction) {
            work.run();
            return;
        }
        database.beginTransaction();
        try {
            work.run();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
