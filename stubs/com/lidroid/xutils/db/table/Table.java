/*
 * Small working replacement of xUtils 2 (com.lidroid.xutils), written for this app from its callers:
 * what DbUtils knows about an entity class - its table name, its stored fields (every non-static
 * field of a storable type that is neither transient nor @Transient; the column is the field name),
 * its key field, and how a row maps to ContentValues and back.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Table {

    private static final Map<Class<?>, Table> TABLES = new ConcurrentHashMap<Class<?>, Table>();

    public final String tableName;

    private final Class<?> entityType;
    private final List<Field> fields = new ArrayList<Field>();
    private Field id;
    private boolean autoIncrement;

    /** The description of entityType (the same for every database). */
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
        tableName = named != null && named.name().length() > 0
                ? named.name() : entityType.getName().replace('.', '_');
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
                } else if (byName == null && ("id".equals(f.getName()) || "_id".equals(f.getName()))) {
                    byName = f;
                }
            }
        }
        if (id == null) {
            id = byName;
        }
        Class<?> t = id == null ? null : id.getType();
        autoIncrement = t == int.class || t == Integer.class || t == long.class || t == Long.class;
    }

    /** The SQL column type of a storable Java type, null for a type that is not stored. */
    private static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class
                || t == boolean.class || t == Boolean.class || t == Date.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        if (t == String.class || t == char.class || t == Character.class) {
            return "TEXT";
        }
        return t == byte[].class ? "BLOB" : null;
    }

    public String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
        for (int i = 0; i < fields.size(); i++) {
            Field f = fields.get(i);
            sql.append(i == 0 ? "" : ", ").append(f.getName()).append(' ').append(sqlType(f.getType()));
            if (f == id) {
                sql.append(autoIncrement ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
        }
        return sql.append(')').toString();
    }

    /** The key column, null when the entity has none. */
    public String getIdColumn() {
        return id == null ? null : id.getName();
    }

    public Object getIdValue(Object entity) throws DbException {
        return id == null ? null : get(id, entity);
    }

    /** Whether the entity carries a key (an autoincrement key of 0 is not set yet). */
    public boolean hasIdValue(Object entity) throws DbException {
        Object value = getIdValue(entity);
        return value != null && !(autoIncrement && ((Number) value).longValue() == 0);
    }

    /** Whether an insert lets the database choose the key (autoincrement key not set). */
    public boolean needsGeneratedId(Object entity) throws DbException {
        return autoIncrement && !hasIdValue(entity);
    }

    public void setGeneratedId(Object entity, long rowId) throws DbException {
        Class<?> t = id.getType();
        set(id, entity, t == int.class || t == Integer.class ? Integer.valueOf((int) rowId) : Long.valueOf(rowId));
    }

    /**
     * The values of the named columns (all columns when none is named); the key is left out when
     * withId is false.
     */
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
            } else if (v instanceof Boolean) {
                values.put(col, ((Boolean) v) ? 1 : 0);
            } else if (v instanceof Date) {
                values.put(col, ((Date) v).getTime());
            } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
                values.put(col, ((Number) v).intValue());
            } else if (v instanceof Long) {
                values.put(col, (Long) v);
            } else if (v instanceof Float || v instanceof Double) {
                values.put(col, ((Number) v).doubleValue());
            } else if (v instanceof byte[]) {
                values.put(col, (byte[]) v);
            } else {
                values.put(col, v.toString());
            }
        }
        return values;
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
            if (i < 0 || (cursor.isNull(i) && f.getType().isPrimitive())) {
                continue;
            }
            Class<?> t = f.getType();
            Object v;
            if (cursor.isNull(i)) {
                v = null;
            } else if (t == int.class || t == Integer.class) {
                v = cursor.getInt(i);
            } else if (t == long.class || t == Long.class) {
                v = cursor.getLong(i);
            } else if (t == short.class || t == Short.class) {
                v = cursor.getShort(i);
            } else if (t == byte.class || t == Byte.class) {
                v = (byte) cursor.getInt(i);
            } else if (t == boolean.class || t == Boolean.class) {
                v = cursor.getInt(i) != 0;
            } else if (t == float.class || t == Float.class) {
                v = cursor.getFloat(i);
            } else if (t == double.class || t == Double.class) {
                v = cursor.getDouble(i);
            } else if (t == Date.class) {
                v = new Date(cursor.getLong(i));
            } else if (t == byte[].class) {
                v = cursor.getBlob(i);
            } else if (t == char.class || t == Character.class) {
                String s = cursor.getString(i);
                v = s.length() > 0 ? s.charAt(0) : null;
            } else {
                v = cursor.getString(i);
            }
            if (v != null || !t.isPrimitive()) {
                set(f, entity, v);
            }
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
