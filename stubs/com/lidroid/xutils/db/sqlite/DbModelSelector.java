/*
 * Small working replacement of xUtils 2 (com.lidroid.xutils), written for this app from its callers:
 * a Selector query that gives only some columns, as DbModel rows.
 */
package com.lidroid.xutils.db.sqlite;

import android.text.TextUtils;

public class DbModelSelector {

    private final Selector selector;
    private final String[] columnNames;

    DbModelSelector(Selector selector, String[] columnNames) {
        this.selector = selector;
        this.columnNames = columnNames;
    }

    public Selector getSelector() {
        return selector;
    }

    /** The column list of the SELECT ("*" when none was named). */
    public String getColumns() {
        return columnNames == null || columnNames.length == 0 ? "*" : TextUtils.join(", ", columnNames);
    }
}
