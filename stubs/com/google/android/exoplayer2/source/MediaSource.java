// Stand-in of ExoPlayer r2.0 for this app (renders nothing): only the members the app calls.
package com.google.android.exoplayer2.source;

import java.io.IOException;

/**
 * None of ExoPlayer's prepareSource, createPeriod or releaseSource is declared here.
 */
public interface MediaSource {

  /**
   * The stand-in's own loading step, run on the player's loader thread: reads what the media needs
   * to be known and returns its duration in ms, or C.TIME_UNSET when that is not known.
   */
  long loadDurationMs() throws IOException;
}
