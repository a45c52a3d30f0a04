/*
 * Keeps the Context given at construction; nothing in the class reads it back.
 */
package com.evvifen.enterprise.course.common;

import android.content.Context;

public class ContextHolder {
    private Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
