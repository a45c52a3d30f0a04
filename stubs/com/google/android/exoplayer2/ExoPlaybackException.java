// Stand-in of ExoPlayer r2.0 for this app (renders nothing): only the members the app calls.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

  ExoPlaybackException(Throwable cause) {
    super(cause);
  }

  /**
   * Keeps only the cause. ExoPlayer's exception also records an error type and returns the cause
   * through getSourceException.
   */
  static ExoPlaybackException createForSource(IOException cause) {
    return new ExoPlaybackException(cause);
  }
}
