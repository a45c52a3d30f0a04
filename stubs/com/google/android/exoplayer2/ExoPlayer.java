// Stand-in of ExoPlayer r2.0 for this app (renders nothing): only the members the app calls.
package com.google.android.exoplayer2;

/**
 * Unlike ExoPlayer's interface, this one declares no prepare, stop or release; SimpleExoPlayer has
 * its own prepare and release.
 */
public interface ExoPlayer {

  interface EventListener {
    void onLoadingChanged(boolean isLoading);
    void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    void onTimelineChanged(Timeline timeline, Object manifest);
    void onPlayerError(ExoPlaybackException error);
    void onPositionDiscontinuity();
  }

  int STATE_IDLE = 1;
  int STATE_BUFFERING = 2;
  int STATE_READY = 3;
  int STATE_ENDED = 4;

  void addListener(EventListener listener);
  void removeListener(EventListener listener);
  boolean getPlayWhenReady();
  void setPlayWhenReady(boolean playWhenReady);
  int getPlaybackState();
  long getCurrentPosition();
  long getDuration();
  long getBufferedPosition();
  /** Null until the media has loaded. */
  Timeline getCurrentTimeline();
  int getCurrentWindowIndex();
  void seekTo(long positionMs);
  void seekTo(int windowIndex, long positionMs);
  void seekToDefaultPosition();
  void seekToDefaultPosition(int windowIndex);
  /** This app's own addition: playback speed, 1 = normal. */
  void setPlaybackSpeed(float speed);
}
