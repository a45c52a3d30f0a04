// Stand-in of ExoPlayer r2.0 for this app (renders nothing): only the members the app calls.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

/** A progressive file (e.g. mp4): opened and read once to show it is there; its duration is not parsed. */
public final class ExtractorMediaSource implements MediaSource {

  /** The app passes none; no event is reported. */
  public interface EventListener {
  }

  private final Uri uri;
  private final DataSource.Factory dataSourceFactory;

  /**
   * The extractors factory, handler and listener are ignored here. ExoPlayer parses the file with
   * the extractors and reports load errors to the listener.
   */
  public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory,
      Handler eventHandler, EventListener eventListener) {
    this.uri = uri;
    this.dataSourceFactory = dataSourceFactory;
  }

  @Override
  public long loadDurationMs() throws IOException {
    InputStream in = dataSourceFactory.createDataSource().open(uri);
    try {
      in.read(new byte[4096]);
    } finally {
      in.close();
    }
    return C.TIME_UNSET;
  }
}
