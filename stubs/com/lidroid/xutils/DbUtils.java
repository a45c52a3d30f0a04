/*
 * Small working replacement of xUtils 2 (com.lidroid.xutils), written for this app from its callers:
 * an object store over Android's SQLite. Each entity class is a table (see db.table.Table), created
 * on first use; queries are Selector / DbModelSelector, conditions WhereBuilder with parameters.
 * SQLite errors come out as DbException.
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

import java.util.*;

public class DbUtils {

    /** Told by create when the database file has another version than the one asked for. */
    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    private interface Work<R> {
        R run() throws DbException;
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
     * Opens (or creates) dbName in the app's database folder. When an existing database has another
     * version, the listener is told first; then the version becomes dbVersion.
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
            // Without a listener the old tables are kept here; xUtils 2 drops every table in that
            // case.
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

    /** Inserts the entity (fails on an existing key); a generated key is set into it. */
    public void save(Object entity) throws DbException {
        Table table = table(entity.getClass());
        boolean generated = table.needsGeneratedId(entity);
        long rowId = run(false, () -> database.insertOrThrow(table.tableName, null, table.toValues(entity, !generated)));
        // Here save also sets the new row id into the entity; in xUtils 2 only saveBindingId does
        // that.
        if (generated) {
            table.setGeneratedId(entity, rowId);
        }
    }

    /** Inserts the entity, or replaces the row with its key. */
    public void saveOrUpdate(Object entity) throws DbException {
        Table table = table(entity.getClass());
        if (table.needsGeneratedId(entity)) {
            save(entity);
        } else {
            // The row with this key is replaced, or inserted when none exists. For an
            // autoincrement key xUtils 2 runs an UPDATE instead, which inserts nothing.
            run(false, () -> database.replaceOrThrow(table.tableName, null, table.toValues(entity, true)));
        }
    }

    public void saveOrUpdateAll(List<?> entities) throws DbException {
        run(true, () -> {
            for (Object entity : entities) {
                saveOrUpdate(entity);
            }
            return null;
        });
    }

    /** Writes the named columns (all when none is named) of the entity into the row with its key. */
    public void update(Object entity, String... updateColumnNames) throws DbException {
        Table table = table(entity.getClass());
        Object key = table.getIdValue(entity);
        if (key == null) {
            throw new DbException("no key value in " + entity.getClass().getName());
        }
        run(false, () -> database.update(table.tableName, table.toValues(entity, false, updateColumnNames),
                table.getIdColumn() + " = ?", new String[]{String.valueOf(key)}));
    }

    /** Writes the named columns (all but the key when none is named) into every row matching where. */
    public void update(Object entity, WhereBuilder where, String... updateColumnNames) throws DbException {
        Table table = table(entity.getClass());
        run(false, () -> database.update(table.tableName, table.toValues(entity, false, updateColumnNames),
                where == null ? null : where.toString(), where == null ? null : where.getArgs()));
    }

    public void updateAll(List<?> entities, String... updateColumnNames) throws DbException {
        run(true, () -> {
            for (Object entity : entities) {
                update(entity, updateColumnNames);
            }
            return null;
        });
    }

    /** Deletes each entity's row (found by its key, or by all its values when it has none). */
    public void deleteAll(List<?> entities) throws DbException {
        run(true, () -> {
            for (Object entity : entities) {
                List<String> args = new ArrayList<String>();
                Table table = table(entity.getClass());
                // xUtils 2 throws DbException for an entity without a key value instead of
                // matching all its values.
                database.delete(table.tableName, table.whereOf(entity, args), args.toArray(new String[0]));
            }
            return null;
        });
    }

    /** Deletes the rows of entityType matching where (all when where is null). */
    public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
        Table table = table(entityType);
        run(false, () -> database.delete(table.tableName, where == null ? null : where.toString(),
                where == null ? null : where.getArgs()));
    }

    public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        String idColumn = table(entityType).getIdColumn();
        if (idColumn == null) {
            throw new DbException("no key in " + entityType.getName());
        }
        return findFirst(Selector.from(entityType).where(idColumn, "=", idValue));
    }

    @SuppressWarnings("unchecked")
    public <T> T findFirst(Selector selector) throws DbException {
        List<Object> rows = query(selector, "*", true, false);
        return rows.isEmpty() ? null : (T) rows.get(0);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        // This is an empty list, never null, because the table is created first; xUtils 2's
        // findAll gives null when the table does not exist.
        return (List<T>) query(selector, "*", false, false);
    }

    /** The number of rows matching the selector's condition. */
    public long count(Selector selector) throws DbException {
        try (Cursor cursor = rawQuery(selector.toSql(table(selector.getEntityType()).tableName, "COUNT(*)", false),
                selector.getArgs())) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    public DbModel findDbModelFirst(DbModelSelector selector) throws DbException {
        List<DbModel> rows = findDbModelAll(selector);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @SuppressWarnings("unchecked")
    public List<DbModel> findDbModelAll(DbModelSelector selector) throws DbException {
        // This is likewise empty, never null, where xUtils 2 gives null for a table that does not
        // exist.
        return (List<DbModel>) (List<?>) query(selector.getSelector(), selector.getColumns(), false, true);
    }

    /** The rows, as entities or as DbModels. */
    private List<Object> query(Selector selector, String columns, boolean firstOnly, boolean models) throws DbException {
        Table table = table(selector.getEntityType());
        List<Object> result = new ArrayList<Object>();
        try (Cursor cursor = rawQuery(selector.toSql(table.tableName, columns, firstOnly), selector.getArgs())) {
            while (cursor.moveToNext()) {
                result.add(models ? new DbModel(cursor) : table.fromCursor(cursor));
            }
        }
        return result;
    }

    public boolean tableIsExist(Class<?> entityType) throws DbException {
        try (Cursor cursor = rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{Table.get(this, entityType).tableName})) {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        }
    }

    /** Runs the SQL query; the caller closes the cursor. */
    public Cursor execQuery(String sql) throws DbException {
        return rawQuery(sql, null);
    }

    private Cursor rawQuery(String sql, String[] args) throws DbException {
        return run(false, () -> database.rawQuery(sql, args));
    }

    /** entityType's table, created in this database on first use. */
    private Table table(Class<?> entityType) throws DbException {
        // Every operation, finds included, creates the table when it is missing; xUtils 2 creates
        // it only when saving.
        Table table = Table.get(this, entityType);
        if (!createdTables.contains(table.tableName)) {
            run(false, () -> {
                database.execSQL(table.getCreateSql());
                return null;
            });
            createdTables.add(table.tableName);
        }
        return table;
    }

    /** Runs work with SQLite errors as DbException, in one transaction when asked and allowed. */
    private <R> R run(boolean transaction, Work<R> work) throws DbException {
        boolean inTransaction = transaction && allowTransaction;
        if (inTransaction) {
            database.beginTransaction();
        }
        try {
            R result = work.run();
            if (inTransaction) {
                database.setTransactionSuccessful();
            }
            return result;
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            if (inTransaction) {
                database.endTransaction();
            }
        }
    }
}
