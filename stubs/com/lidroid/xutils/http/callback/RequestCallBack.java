/*
 * Small working replacement of xUtils 2 (com.lidroid.xutils), written for this app from its callers:
 * what a request reports, always on the main thread: onStart, onLoading (at most about once a
 * second, and at the end), then one of onSuccess, onFailure or onCancelled.
 */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

    public void onStart() {
    }

    public void onCancelled() {
    }

    /** total is -1 when the server gives no length; current counts the bytes already in the file. */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
