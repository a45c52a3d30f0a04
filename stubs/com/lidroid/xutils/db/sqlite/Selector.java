/*
 * Small working replacement of xUtils 2 (com.lidroid.xutils), written for this app from its callers:
 * a query on one entity's table (condition, ordering, row limit), run by DbUtils.
 */
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class Selector {

    private final Class<?> entityType;
    private WhereBuilder whereBuilder;
    private final List<String> orderBy = new ArrayList<String>();
    private int limit = -1;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(WhereBuilder whereBuilder) {
        this.whereBuilder = whereBuilder;
        return this;
    }

    public Selector where(String columnName, String op, Object value) {
        return where(WhereBuilder.b(columnName, op, value));
    }

    public Selector and(String columnName, String op, Object value) {
        if (whereBuilder == null) {
            return where(columnName, op, value);
        }
        whereBuilder.and(columnName, op, value);
        return this;
    }

    public Selector and(WhereBuilder group) {
        if (whereBuilder == null) {
            return where(group);
        }
        whereBuilder.and(group);
        return this;
    }

    public Selector or(String columnName, String op, Object value) {
        if (whereBuilder == null) {
            return where(columnName, op, value);
        }
        whereBuilder.or(columnName, op, value);
        return this;
    }

    public Selector orderBy(String columnName) {
        orderBy.add(columnName);
        return this;
    }

    public Selector orderBy(String columnName, boolean desc) {
        orderBy.add(columnName + (desc ? " DESC" : ""));
        return this;
    }

    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    /** The same query giving only the named columns, as DbModel rows. */
    public DbModelSelector select(String... columnNames) {
        return new DbModelSelector(this, columnNames);
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** SELECT columns FROM tableName with this condition, order and limit (1 when firstOnly). */
    public String toSql(String tableName, String columns, boolean firstOnly) {
        StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM ").append(tableName);
        if (whereBuilder != null) {
            sql.append(" WHERE ").append(whereBuilder);
        }
        for (int i = 0; i < orderBy.size(); i++) {
            sql.append(i == 0 ? " ORDER BY " : ", ").append(orderBy.get(i));
        }
        int rows = firstOnly ? 1 : limit;
        return rows > 0 ? sql.append(" LIMIT ").append(rows).toString() : sql.toString();
    }

    /** The parameters of toSql's '?' marks. */
    public String[] getArgs() {
        return whereBuilder == null ? new String[0] : whereBuilder.getArgs();
    }
}
