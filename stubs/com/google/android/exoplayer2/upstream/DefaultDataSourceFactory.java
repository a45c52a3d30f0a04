// Stand-in of ExoPlayer r2.0 for this app (renders nothing): only the members the app calls.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Opens file URIs (and plain paths) itself and hands every other URI to the HTTP factory. */
public final class DefaultDataSourceFactory implements DataSource.Factory {

  private final DataSource.Factory baseFactory;

  public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter, DataSource.Factory baseFactory) {
    this.baseFactory = baseFactory;
  }

  @Override
  public DataSource createDataSource() {
    final DataSource base = baseFactory.createDataSource();
    return new DataSource() {
      @Override
      public InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        // asset: and content: URIs go to the HTTP factory here; ExoPlayer's DefaultDataSource
        // opens them locally.
        if (scheme == null || "file".equals(scheme)) {
          return new FileInputStream(uri.getPath());
        }
        return base.open(uri);
      }
    };
  }
}
