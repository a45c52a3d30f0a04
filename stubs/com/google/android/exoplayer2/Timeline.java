// Stand-in of ExoPlayer r2.0 for this app (renders nothing): only the members the app calls.
package com.google.android.exoplayer2;

public abstract class Timeline {

  /**
   * ExoPlayer's Window carries many more fields, such as durations and positions; this one has
   * only two flags.
   */
  public static final class Window {
    public boolean isSeekable;
    public boolean isDynamic;
  }

  public abstract int getWindowCount();

  public abstract Window getWindow(int windowIndex, Window window, boolean setIds);

  public final Window getWindow(int windowIndex, Window window) {
    return getWindow(windowIndex, window, false);
  }
}
