/*
 * Small working replacement of xUtils 2 (com.lidroid.xutils), written for this app from its callers:
 * an HTTP failure with its status code (0 when no HTTP answer was had, e.g. a network error).
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    private final int exceptionCode;

    public HttpException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
