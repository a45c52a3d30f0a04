/*
 * Turns OkHttp's Callback into two result callbacks delivered on a chosen looper. onResponse and
 * onFailure run on OkHttp's thread. Each wraps the outcome in a Message whose obj is {body} for
 * success or {code, message} for failure, and posts it to a Handler. On the looper,
 * dispatchMessage then calls onSuccess or onError. HTTP error statuses and transport failures are
 * also written to the request log, with the do and m fields taken from the form body.
 */
package com.evvifen.enterprise.utils.http;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import okio.Buffer;

import com.evvifen.enterprise.foundation.log.LogWriterManager;

import java.io.IOException;

public abstract class ResponseCallback implements Callback {
    private static final int MSG_SUCCESS = 1;
    private static final int MSG_FAILURE = 2;

    private Handler handler;

    public ResponseCallback() {
        this(null);
    }

    public ResponseCallback(Looper looper) {
        // Without an explicit looper, the constructing thread's looper is used, so a callback
        // created on the UI thread delivers there; a thread with no looper must pass one.
        this(looper == null ? Looper.myLooper() : looper, false);
    }

    /**
     * Both public constructors pass false, so handler is always a ResponseHandler.
     */
    private ResponseCallback(Looper looper, boolean useDelivery) {
        if (!useDelivery) {
            handler = new ResponseHandler(this, looper);
        } else {
            handler = null;
        }
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        if (response.isSuccessful()) {
            String data = null;
            try {
                // string() reads the whole body into memory and closes it; a read failure is
                // reported to onError as code 0 with the exception's message.
                data = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
                postMessage(obtainMessage(MSG_FAILURE, new Object[]{0, e.getMessage()}));
                return;
            }
            postMessage(obtainMessage(MSG_SUCCESS, new Object[]{data}));
        } else {
            // Any non-2xx status goes to onError with its code and reason phrase, and is also
            // logged.
            postMessage(obtainMessage(MSG_FAILURE, new Object[]{response.code(),response.message()}));
            writeFailureLog(call,response.code(),response.message(),response.headers());
        }
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        // Transport failures reach onError with code 0 but are logged with code -1.
        postMessage(obtainMessage(MSG_FAILURE, new Object[]{0,e == null ? "" : e.getMessage()}));
        if(e != null){
            writeFailureLog(call,-1,e.toString(),call.request().headers());
        }
    }

    private void writeFailureLog(Call call,int statusCode,String message,Headers headers){
        try {
            String requestId = null;
            String doCode = null;
            // the log is written even when the request body cannot be parsed
            try {
                RequestBody requestBody = call.request().body();
                Buffer buffer = new Buffer();
                requestBody.writeTo(buffer);
                String requestUrl = buffer.readUtf8();
                String[] group = requestUrl.split("&");
                for (String value : group){
                    // Parsing stops once both do and m are known.
                    if(requestId != null && doCode != null){
                        break;
                    }
                    if(value.startsWith("do=")){
                        String[] sp = value.split("=");
                        doCode = sp[1];
                    } else if(value.startsWith("m=")){
                        String[] sp = value.split("=");
                        requestId = sp[1];
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            try {
                // a GET (no body) already carries do and m in its url's query
                LogWriterManager.getInstance().writeRequestLog(statusCode + "",call.request().url().toString() + (doCode == null ? "" : "?do=" + doCode + "&m=" + requestId),(headers == null ? "" : headers.toString()) + "\n" +  message);
            } catch (Exception e){
                e.printStackTrace();
            }
        } finally {
            // The log is closed in finally, so it is closed even when writing it fails.
            LogWriterManager.getInstance().closeRequestLog();
        }
    }

    protected void postMessage(Message msg) {
        if (handler == null) {
            dispatchMessage(msg);
        } else {
            handler.sendMessage(msg);
        }
    }

    protected Message obtainMessage(int responseMessage, Object response) {
        // The handler is set as the message target, so handler.sendMessage delivers it to
        // ResponseHandler.
        return Message.obtain(handler, responseMessage, response);
    }

    protected void dispatchMessage(Message msg) {
        try {
            switch (msg.what) {
                case MSG_SUCCESS:
                    Object[] successResponse = (Object[]) msg.obj;
                    // The length checks match the Object[] layouts built by onResponse and
                    // onFailure. Exceptions from onSuccess or onError are caught and printed, not
                    // rethrown.
                    if(successResponse.length >= 1){
                        onSuccess((String) successResponse[0]);
                    }
                    break;
                case MSG_FAILURE:
                    Object[] errorResponse = (Object[]) msg.obj;
                    if(errorResponse.length >= 2){
                        onError((Integer) errorResponse[0],(String) errorResponse[1]);
                    }
                    break;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public abstract void onSuccess(String body);

    public abstract void onError(int statusCode, String message);

    private static class ResponseHandler extends Handler {
        private final ResponseCallback callback;

        ResponseHandler(ResponseCallback callback, Looper looper) {
            super(looper);
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            callback.dispatchMessage(msg);
            try {
                // After a delivery, every other queued message and callback of this handler is
                // dropped, so each callback instance delivers at most its first queued result.
                callback.handler.removeCallbacksAndMessages(null);
                callback.handler.removeMessages(msg.what);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
