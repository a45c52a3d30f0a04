// Stand-in of ExoPlayer r2.0 for this app (renders nothing): only the members the app calls.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;
import android.util.Log;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** GETs with the given user agent over HttpURLConnection; a failure is also reported to this app's listener. */
public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {

  /** This app's own addition: told of every failed request. */
  public interface HttpExceptionListener {
    void onHttpException(String requestUrl, String method, String stackTrace);
  }

  private final String userAgent;
  private final DefaultBandwidthMeter bandwidthMeter;
  private final HttpExceptionListener exceptionListener;

  public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter bandwidthMeter,
      HttpExceptionListener exceptionListener) {
    this.userAgent = userAgent;
    this.bandwidthMeter = bandwidthMeter;
    this.exceptionListener = exceptionListener;
  }

  @Override
  public HttpDataSource createDataSource() {
    return new HttpDataSource() {
      @Override
      public InputStream open(Uri uri) throws IOException {
        try {
          // The whole resource is always fetched. No Range header is sent, unlike ExoPlayer, which
          // requests the byte range its DataSpec names.
          HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
          connection.setConnectTimeout(8000);
          connection.setReadTimeout(8000);
          connection.setRequestProperty("User-Agent", userAgent);
          int code = connection.getResponseCode();
          if (code < 200 || code > 299) {
            connection.disconnect();
            // This is a plain IOException, unlike ExoPlayer's InvalidResponseCodeException, which
            // carries the response code and headers.
            throw new IOException("Response code: " + code);
          }
          final long start = System.currentTimeMillis();
          return new FilterInputStream(connection.getInputStream()) {
            private long bytes;

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
              int read = super.read(buffer, offset, length);
              bytes += Math.max(read, 0);
              return read;
            }

            @Override
            public void close() throws IOException {
              super.close();
              if (bandwidthMeter != null) {
                bandwidthMeter.onTransferEnd(bytes, System.currentTimeMillis() - start);
              }
            }
          };
        } catch (IOException e) {
          if (exceptionListener != null) {
            exceptionListener.onHttpException(uri.toString(), "GET", Log.getStackTraceString(e));
          }
          throw e;
        }
      }
    };
  }
}
