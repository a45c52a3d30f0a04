// Stand-in of ExoPlayer r2.0 for this app (renders nothing): only the members the app calls.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** The stand-in's own simple form: opens a stream on the whole resource. */
public interface DataSource {

  interface Factory {
    DataSource createDataSource();
  }

  InputStream open(Uri uri) throws IOException;
}
