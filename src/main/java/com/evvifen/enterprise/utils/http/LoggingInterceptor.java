/*
 * An OkHttp interceptor that logs each request's form body and the time until its response,
 * tagging both log lines with the do and m form fields. It reads the body into a separate buffer
 * and then passes the same request on through chain.proceed.
 */
package com.evvifen.enterprise.utils.http;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.util.Log;

import okio.Buffer;

import java.io.IOException;

public class LoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();

        long t1 = System.nanoTime();
        String action = null;
        String texture = null;
        try {
            RequestBody requestBody = request.body();
            Buffer buffer = new Buffer();
            // A request without a body, such as a GET, throws here; the exception is caught, and
            // do and m stay null and are logged as "null".
            requestBody.writeTo(buffer);
            String requestUrl = buffer.readUtf8();
            String[] group = requestUrl.split("&");
            for (String value : group){
                // The scan stops once both fields are found; the values stay URL-encoded as they
                // appear in the form body.
                if(action != null && texture != null){
                    break;
                }
                if(value.startsWith("do=")){
                    String[] sp = value.split("=");
                    action = sp[1];
                } else if(value.startsWith("m=")){
                    String[] sp = value.split("=");
                    texture = sp[1];
                }
            }
            Log.w("LoggingInterceptor",requestUrl);
        } catch (Exception e){
            e.printStackTrace();
        }
        Log.i("LoggingInterceptor", String.format("发出请求 %s on %s%n%s",
                request.url() + "?do=" + action + "&m=" + texture, chain.connection(), request.headers()));

        Response response = chain.proceed(request);

        long t2 = System.nanoTime();
        // Nanoseconds are shown as milliseconds, so 12345678 ns prints "12.3ms"; the time covers
        // everything that proceed did.
        Log.i("LoggingInterceptor", String.format("收到响应用时 %s in %.1fms%n%s",
                response.request().url() + "?do=" + action + "&m=" + texture, (t2 - t1) / 1e6d, response.headers()));

        return response;
    }

}
