/*
 * Small working replacement of xUtils 2 (com.lidroid.xutils), written for this app from its callers:
 * what DbUtils knows of an entity class - its table (@Table name, else the class name with '_' for
 * '.'), its columns (each non-static field of type String, int, long or boolean, or their boxes,
 * that is neither transient nor @Transient; the column is the field name), its key (@Id, else a
 * field "id" or "_id"; an int/long key is autoincrement), and rows <-> objects.
 */
package com.lidroid.xutils.db.table;

import android.content.ContentValues;
import android.database.Cursor;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class Table {

    private static final Map<Class<?>, Table> TABLES = new ConcurrentHashMap<Class<?>, Table>();

    public final String tableName;

    private final Class<?> entityType;
    private final List<Field> fields = new ArrayList<Field>();
    private Field id;
    private final boolean autoIncrement;

    /** The description of entityType (the same in every database). */
    public static Table get(DbUtils db, Class<?> entityType) {
        Table table = TABLES.get(entityType);
        if (table == null) {
            table = new Table(entityType);
            TABLES.put(entityType, table);
        }
        return table;
    }

    private Table(Class<?> entityType) {
        this.entityType = entityType;
        com.lidroid.xutils.db.annotation.Table named =
                entityType.getAnnotation(com.lidroid.xutils.db.annotation.Table.class);
        tableName = named != null && named.name().length() > 0 ? named.name() : entityType.getName().replace('.', '_');
        Field byName = null;
        for (Class<?> c = entityType; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || f.isAnnotationPresent(Transient.class) || sqlType(f.getType()) == null) {
                    continue;
                }
                f.setAccessible(true);
                fields.add(f);
                if (f.isAnnotationPresent(Id.class)) {
                    id = f;
                } else if (byName == null && (f.getName().equals("id") || f.getName().equals("_id"))) {
                    byName = f;
                }
            }
        }
        id = id != null ? id : byName;
        Class<?> t = id == null ? null : id.getType();
        autoIncrement = t == int.class || t == Integer.class || t == long.class || t == Long.class;
    }

    /** The SQL type of a stored Java type, null for a type that is not stored. */
    private static String sqlType(Class<?> t) {
        return t == String.class ? "TEXT" : t == int.class || t == Integer.class || t == long.class
                || t == Long.class || t == boolean.class || t == Boolean.class ? "INTEGER" : null;
    }

    public String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
        for (Field f : fields) {
            sql.append(f == fields.get(0) ? "" : ", ").append(f.getName()).append(' ').append(sqlType(f.getType()))
                    .append(f != id ? "" : autoIncrement ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
        }
        return sql.append(')').toString();
    }

    /** The key column, null when the entity has none. */
    public String getIdColumn() {
        return id == null ? null : id.getName();
    }

    /** The entity's key, null when it has none yet (an autoincrement key of 0 is none). */
    public Object getIdValue(Object entity) throws DbException {
        Object value = id == null ? null : get(id, entity);
        return autoIncrement && value != null && ((Number) value).longValue() == 0 ? null : value;
    }

    /** Whether an insert of the entity lets the database choose its key. */
    public boolean needsGeneratedId(Object entity) throws DbException {
        return autoIncrement && getIdValue(entity) == null;
    }

    public void setGeneratedId(Object entity, long rowId) throws DbException {
        Class<?> t = id.getType();
        set(id, entity, t == int.class || t == Integer.class ? (Object) (int) rowId : (Object) rowId);
    }

    /** The values of the named columns (all when none is named); the key only when withId. */
    public ContentValues toValues(Object entity, boolean withId, String... columnNames) throws DbException {
        List<String> names = columnNames == null ? null : Arrays.asList(columnNames);
        ContentValues values = new ContentValues();
        for (Field f : fields) {
            if ((f == id && !withId) || (names != null && names.size() > 0 && !names.contains(f.getName()))) {
                continue;
            }
            Object v = get(f, entity);
            String col = f.getName();
            if (v == null) {
                values.putNull(col);
            } else if (v instanceof Integer) {
                values.put(col, (Integer) v);
            } else if (v instanceof Long) {
                values.put(col, (Long) v);
            } else if (v instanceof Boolean) {
                values.put(col, (Boolean) v);
            } else {
                values.put(col, (String) v);
            }
        }
        return values;
    }

    /**
     * A WHERE clause (with its parameters added to args) for the entity's row: its key, or, when it
     * has none, all its values.
     */
    public String whereOf(Object entity, List<String> args) throws DbException {
        Object key = getIdValue(entity);
        if (key != null) {
            args.add(String.valueOf(key));
            return id.getName() + " = ?";
        }
        StringBuilder where = new StringBuilder();
        ContentValues values = toValues(entity, true);
        for (String col : values.keySet()) {
            Object v = values.get(col);
            where.append(where.length() == 0 ? "" : " AND ").append(col).append(v == null ? " IS NULL" : " = ?");
            if (v != null) {
                args.add(v instanceof Boolean ? ((Boolean) v ? "1" : "0") : String.valueOf(v));
            }
        }
        return where.toString();
    }

    /** A new entity filled from the cursor's current row (columns it lacks keep their defaults). */
    public Object fromCursor(Cursor cursor) throws DbException {
        Object entity;
        try {
            Constructor<?> ctor = entityType.getDeclaredConstructor();
            ctor.setAccessible(true);
            entity = ctor.newInstance();
        } catch (Exception e) {
            throw new DbException(e);
        }
        for (Field f : fields) {
            int i = cursor.getColumnIndex(f.getName());
            Class<?> t = f.getType();
            if (i < 0 || (cursor.isNull(i) && t.isPrimitive())) {
                continue;
            }
            Object v = cursor.isNull(i) ? null
                    : t == String.class ? cursor.getString(i)
                    : t == int.class || t == Integer.class ? (Object) cursor.getInt(i)
                    : t == long.class || t == Long.class ? (Object) cursor.getLong(i)
                    : (Object) (cursor.getInt(i) != 0);
            set(f, entity, v);
        }
        return entity;
    }

    private static Object get(Field f, Object entity) throws DbException {
        try {
            return f.get(entity);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    private static void set(Field f, Object entity, Object value) throws DbException {
        try {
            f.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }
}
