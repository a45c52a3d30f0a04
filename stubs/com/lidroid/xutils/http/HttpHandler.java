/*
 * Small working replacement of xUtils 2 (com.lidroid.xutils), written for this app from its callers:
 * one download - an HttpURLConnection GET into a file, continued with "Range: bytes=N-" when asked
 * and the file exists. An HTTP answer of 300 or more fails with that code (416 when the file was
 * already complete); a network error is tried again retryCount times, then fails with code 0.
 * The callback hears of it on the main thread. cancel() stops it.
 */
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler<T> implements Runnable {

    private final String url;
    private final String target;
    private final boolean autoResume;
    private final boolean autoRename;
    private final RequestCallBack<T> callback;
    private final int retryCount;
    private final int connectTimeout;
    private final int readTimeout;
    private final Handler main = new Handler(Looper.getMainLooper());

    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;
    private boolean finished;
    private int statusCode;

    public HttpHandler(String url, String target, boolean autoResume, boolean autoRename, RequestCallBack<T> callback,
                       int retryCount, int connectTimeout, int readTimeout) {
        this.url = url;
        this.target = target;
        this.autoResume = autoResume;
        this.autoRename = autoRename;
        this.callback = callback;
        this.retryCount = retryCount;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Stops the download; onCancelled follows unless it had already ended. */
    public void cancel() {
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        if (!cancelled) {
            main.post(() -> callback.onStart());
        }
        for (int attempt = 0; !cancelled; attempt++) {
            try {
                File file = fetch();
                if (!cancelled) {
                    int code = statusCode;
                    end(() -> callback.onSuccess(new ResponseInfo<T>((T) file, code)));
                }
            } catch (HttpException e) {
                end(() -> callback.onFailure(e, e.getMessage()));
            } catch (IOException e) {
                if (attempt < retryCount || cancelled) {
                    continue;
                }
                HttpException error = new HttpException(0, e.toString());
                error.initCause(e);
                end(() -> callback.onFailure(error, error.getMessage()));
            }
            break;
        }
        end(() -> callback.onCancelled());
    }

    /** Reports the end once (the first report wins) on the main thread. */
    private void end(Runnable report) {
        if (!finished) {
            finished = true;
            main.post(report);
        }
    }

    /** One try; null when cancelled on the way. */
    private File fetch() throws IOException, HttpException {
        File file = new File(target);
        long have = autoResume && file.isFile() ? file.length() : 0;
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        connection = c;
        try {
            c.setConnectTimeout(connectTimeout);
            c.setReadTimeout(readTimeout);
            if (have > 0) {
                c.setRequestProperty("Range", "bytes=" + have + "-");
            }
            statusCode = c.getResponseCode();
            if (statusCode >= 300) {
                throw new HttpException(statusCode, c.getResponseMessage());
            }
            boolean append = have > 0 && statusCode == HttpURLConnection.HTTP_PARTIAL;
            long current = append ? have : 0;
            long length = c.getContentLengthLong();
            long total = length < 0 ? -1 : current + length;
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[8192];
                long lastReport = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (cancelled) {
                        return null;
                    }
                    out.write(buffer, 0, n);
                    current += n;
                    if (SystemClock.uptimeMillis() - lastReport >= 1000) {
                        lastReport = SystemClock.uptimeMillis();
                        loading(total, current);
                    }
                }
            }
            loading(total, current);
            return autoRename ? rename(file, c.getHeaderField("Content-Disposition")) : file;
        } finally {
            c.disconnect();
            connection = null;
        }
    }

    private void loading(long total, long current) {
        main.post(() -> {
            if (!cancelled) {
                callback.onLoading(total, current, false);
            }
        });
    }

    /** The file renamed to the filename a Content-Disposition header gives (unchanged without one). */
    private static File rename(File file, String disposition) {
        int i = disposition == null ? -1 : disposition.indexOf("filename=");
        String name = i < 0 ? "" : disposition.substring(i + 9).split(";")[0].trim().replace("\"", "");
        File renamed = new File(file.getParentFile(), new File(name).getName());
        return name.length() > 0 && file.renameTo(renamed) ? renamed : file;
    }
}
