// Stand-in of ExoPlayer r2.0 for this app (renders nothing): only the members the app calls.
package com.google.android.exoplayer2;

public final class DefaultLoadControl {

  /** This app's own switch (a buffering workaround of its player build); the stand-in buffers nothing. */
  public static boolean workaroundVideo;
}
