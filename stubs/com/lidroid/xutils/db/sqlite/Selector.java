/*
 * Small working replacement of xUtils 2 (com.lidroid.xutils), written for this app from its callers:
 * a query on one entity's table (condition, order, row limit), run by DbUtils.
 */
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class Selector {

    private final Class<?> entityType;
    private WhereBuilder whereBuilder;
    private final List<String> orderBy = new ArrayList<String>();
    private int limit;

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
        return whereBuilder == null ? where(columnName, op, value) : where(whereBuilder.and(columnName, op, value));
    }

    /** Adds the whole other condition, in parentheses. */
    public Selector and(WhereBuilder group) {
        return whereBuilder == null ? where(group) : where(whereBuilder.and(group));
    }

    public Selector or(String columnName, String op, Object value) {
        return whereBuilder == null ? where(columnName, op, value) : where(whereBuilder.or(columnName, op, value));
    }

    /** columnName may hold several "column [ASC|DESC]" parts. */
    public Selector orderBy(String columnName) {
        return orderBy(columnName, false);
    }

    public Selector orderBy(String columnName, boolean desc) {
        orderBy.add(desc ? columnName + " DESC" : columnName);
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
