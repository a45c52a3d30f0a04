/*
 * Small working replacement of xUtils 2 (com.lidroid.xutils), written for this app from its callers:
 * the error a DbUtils operation throws.
 */
package com.lidroid.xutils.exception;

public class DbException extends Exception {

    public DbException(String message) {
        super(message);
    }

    public DbException(Throwable cause) {
        super(cause);
    }
}
