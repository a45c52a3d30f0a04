/*
 * Small working replacement of xUtils 2 (com.lidroid.xutils), written for this app from its callers:
 * the file download. Downloads run on a pool of background threads shared by all HttpUtils (its size
 * set by configRequestThreadPoolSize) and report to a RequestCallBack on the main thread.
 */
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpUtils {

    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), r -> {
                Thread t = new Thread(r, "HttpUtils");
                t.setDaemon(true);
                return t;
            });

    private int retryCount = 3;
    private int connectTimeout = 15000;
    private int readTimeout = 15000;

    /** Number of requests that run at the same time. */
    public HttpUtils configRequestThreadPoolSize(int threadPoolSize) {
        synchronized (EXECUTOR) {
            boolean growing = threadPoolSize > EXECUTOR.getMaximumPoolSize();
            EXECUTOR.setMaximumPoolSize(growing ? threadPoolSize : EXECUTOR.getMaximumPoolSize());
            EXECUTOR.setCorePoolSize(threadPoolSize);
            EXECUTOR.setMaximumPoolSize(threadPoolSize);
        }
        return this;
    }

    /** How many times a request is tried again after a network error. */
    public HttpUtils configRequestRetryCount(int count) {
        retryCount = count;
        return this;
    }

    /** Connect timeout, ms. */
    public HttpUtils configTimeout(int timeout) {
        connectTimeout = timeout;
        return this;
    }

    /** Read timeout, ms. */
    public HttpUtils configSoTimeout(int timeout) {
        readTimeout = timeout;
        return this;
    }

    /**
     * GETs url into the file target; with autoResume an existing file is continued, with autoRename
     * the file takes the name the server gives in Content-Disposition.
     */
    public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
                                      RequestCallBack<File> callback) {
        HttpHandler<File> handler = new HttpHandler<File>(url, target, autoResume, autoRename, callback,
                retryCount, connectTimeout, readTimeout);
        EXECUTOR.execute(handler);
        return handler;
    }
}
