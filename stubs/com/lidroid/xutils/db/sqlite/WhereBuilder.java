/*
 * Small working replacement of xUtils 2 (com.lidroid.xutils), written for this app from its callers:
 * a WHERE condition built from (column, operator, value) terms joined by AND/OR. Values go to the
 * SQL as parameters; a null value with "=" / "!=" becomes IS NULL / IS NOT NULL.
 */
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WhereBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<String> args = new ArrayList<String>();

    private WhereBuilder() {
    }

    /** A condition starting with the term "columnName op value". */
    public static WhereBuilder b(String columnName, String op, Object value) {
        return new WhereBuilder().append("AND", columnName, op, value);
    }

    public WhereBuilder and(String columnName, String op, Object value) {
        return append("AND", columnName, op, value);
    }

    public WhereBuilder or(String columnName, String op, Object value) {
        return append("OR", columnName, op, value);
    }

    /** Adds the whole of another condition, in parentheses, joined by AND. */
    WhereBuilder and(WhereBuilder group) {
        join("AND").append('(').append(group.sql).append(')');
        args.addAll(group.args);
        return this;
    }

    private StringBuilder join(String joiner) {
        return sql.length() == 0 ? sql : sql.append(' ').append(joiner).append(' ');
    }

    private WhereBuilder append(String joiner, String columnName, String op, Object value) {
        String o = op.trim();
        join(joiner).append(columnName);
        if (value == null && "=".equals(o)) {
            sql.append(" IS NULL");
        } else if (value == null && ("!=".equals(o) || "<>".equals(o))) {
            sql.append(" IS NOT NULL");
        } else {
            sql.append(' ').append(o).append(" ?");
            args.add(value instanceof Boolean ? (((Boolean) value) ? "1" : "0")
                    : value instanceof Date ? String.valueOf(((Date) value).getTime()) : String.valueOf(value));
        }
        return this;
    }

    /** The parameters, in the order of the '?' in toString(). */
    public String[] getArgs() {
        return args.toArray(new String[0]);
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
