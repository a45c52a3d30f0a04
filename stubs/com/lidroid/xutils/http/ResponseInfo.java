/*
 * Small working replacement of xUtils 2 (com.lidroid.xutils), written for this app from its callers:
 * the outcome of a finished request (for a download, result is the file).
 */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

    public final T result;
    public final int statusCode;

    public ResponseInfo(T result, int statusCode) {
        this.result = result;
        this.statusCode = statusCode;
    }
}
