/*
 * Small working replacement of xUtils 2 (com.lidroid.xutils), written for this app from its callers:
 * one row of a DbModelSelector query, its values read as strings by column name.
 */
package com.lidroid.xutils.db.table;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public class DbModel {

    private final Map<String, String> values = new HashMap<String, String>();

    /** The cursor's current row. */
    public DbModel(Cursor cursor) {
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            values.put(cursor.getColumnName(i), cursor.getString(i));
        }
    }

    public String getString(String columnName) {
        return values.get(columnName);
    }
}
