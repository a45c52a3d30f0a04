// Stand-in of ExoPlayer r2.0 for this app (renders nothing): only the members the app calls.
package com.google.android.exoplayer2.trackselection;

/** Nothing is rendered, so there are no tracks to select and no selection is ever reported. */
public abstract class TrackSelector<T> {

  public interface EventListener<T> {
    void onTrackSelectionsChanged(TrackSelections<? extends T> trackSelections);
  }

  /**
   * The listener is not stored.
   */
  public final void addListener(EventListener<? super T> listener) {
  }
}
