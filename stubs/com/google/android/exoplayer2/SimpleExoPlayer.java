// Stand-in of ExoPlayer r2.0 for this app (renders nothing): only the members the app calls.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.text.TextRenderer;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Loads the media's playlist on a loader thread to learn its duration, then keeps the play state and
 * a clock-driven position (times the speed) and calls the listeners on the thread that made it. As the
 * real player, it reports the end once its clock has passed the duration, a tick (10 ms) later.
 */
public class SimpleExoPlayer implements ExoPlayer {

  public interface VideoListener {
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    /** This app's own form (no Surface argument). */
    void onRenderedFirstFrame();
    void onVideoTracksDisabled();
  }

  /** Failed loads are retried this many times, after 0, 1 and 2 s, before the error is reported. */
  private static final int RETRY_COUNT = 3;

  private final Handler handler;
  private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
  private final Runnable endRunnable = new Runnable() {
    @Override
    public void run() {
      update(playWhenReady, STATE_ENDED, getCurrentPosition());
    }
  };
  private boolean playWhenReady;
  private int playbackState = STATE_IDLE;
  private long positionMs;
  private long baseRealtimeMs;
  private long durationMs = C.TIME_UNSET;
  private float speed = 1f;
  private Timeline timeline;
  /** A later prepare or release drops the result of an earlier load. */
  private int loadId;

  SimpleExoPlayer() {
    Looper looper = Looper.myLooper();
    handler = new Handler(looper != null ? looper : Looper.getMainLooper());
  }

  /**
   * ExoPlayer's prepare readies the source's media for rendering. This one only asks the source
   * for its duration and never draws a frame.
   */
  public void prepare(final MediaSource mediaSource, boolean resetPosition) {
    final int id = ++loadId;
    long position = resetPosition ? 0 : getCurrentPosition();
    timeline = null;
    durationMs = C.TIME_UNSET;
    update(playWhenReady, STATE_BUFFERING, position);
    for (EventListener listener : listeners) {
      listener.onLoadingChanged(true);
    }
    new Thread("ExoPlayer:Loader") {
      @Override
      public void run() {
        long duration = C.TIME_UNSET;
        IOException error = null;
        for (int i = 0; i <= RETRY_COUNT; i++) {
          try {
            Thread.sleep(i * 1000L);
            duration = mediaSource.loadDurationMs();
            error = null;
            break;
          } catch (IOException e) {
            error = e;
          } catch (InterruptedException e) {
            return;
          }
        }
        final long loadedDuration = duration;
        final IOException loadError = error;
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (id == loadId) {
              onLoaded(loadedDuration, loadError);
            }
          }
        });
      }
    }.start();
  }

  private void onLoaded(long duration, IOException error) {
    if (error != null) {
      update(playWhenReady, STATE_IDLE, positionMs);
      for (EventListener listener : listeners) {
        listener.onPlayerError(ExoPlaybackException.createForSource(error));
      }
      return;
    }
    durationMs = duration;
    final boolean seekable = duration != C.TIME_UNSET;
    timeline = new Timeline() {
      @Override
      public int getWindowCount() {
        return 1;
      }

      @Override
      public Window getWindow(int windowIndex, Window window, boolean setIds) {
        window.isSeekable = seekable;
        window.isDynamic = false;
        return window;
      }
    };
    for (EventListener listener : listeners) {
      listener.onTimelineChanged(timeline, null);
      listener.onLoadingChanged(false);
    }
    update(playWhenReady, STATE_READY, seekable ? Math.min(positionMs, duration) : positionMs);
  }

  /** Freezes the position, applies the new state, schedules the end and reports a change. */
  private void update(boolean playWhenReady, int playbackState, long positionMs) {
    boolean changed = playWhenReady != this.playWhenReady || playbackState != this.playbackState;
    this.positionMs = positionMs;
    this.baseRealtimeMs = SystemClock.elapsedRealtime();
    this.playWhenReady = playWhenReady;
    this.playbackState = playbackState;
    handler.removeCallbacks(endRunnable);
    if (playWhenReady && playbackState == STATE_READY && durationMs != C.TIME_UNSET) {
      handler.postDelayed(endRunnable, (long) ((durationMs - positionMs) / speed) + 10);
    }
    if (changed) {
      for (EventListener listener : listeners) {
        listener.onPlayerStateChanged(playWhenReady, playbackState);
      }
    }
  }

  /** Stops loading and the clock; the listeners are not told. */
  public void release() {
    // After release this stub can be prepared and played again, whereas a released ExoPlayer
    // cannot be used any more.
    loadId++;
    listeners.clear();
    update(playWhenReady, STATE_IDLE, getCurrentPosition());
  }

  @Override
  public void addListener(EventListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeListener(EventListener listener) {
    listeners.remove(listener);
  }

  @Override
  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    update(playWhenReady, playbackState, getCurrentPosition());
  }

  @Override
  public int getPlaybackState() {
    return playbackState;
  }

  @Override
  public long getCurrentPosition() {
    if (!playWhenReady || playbackState != STATE_READY) {
      return positionMs;
    }
    // The position follows SystemClock times the speed, not rendered media as in ExoPlayer. Under
    // Robolectric it moves only when the test advances the clock.
    return positionMs + (long) ((SystemClock.elapsedRealtime() - baseRealtimeMs) * speed);
  }

  @Override
  public long getDuration() {
    return durationMs;
  }

  /** Nothing is rendered, so what has loaded counts as buffered: all of it once ready. */
  @Override
  public long getBufferedPosition() {
    boolean loaded = playbackState == STATE_READY || playbackState == STATE_ENDED;
    return loaded && durationMs != C.TIME_UNSET ? durationMs : getCurrentPosition();
  }

  @Override
  public Timeline getCurrentTimeline() {
    return timeline;
  }

  @Override
  public int getCurrentWindowIndex() {
    return 0;
  }

  @Override
  public void seekTo(long positionMs) {
    long position = Math.max(0, durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs));
    update(playWhenReady, playbackState == STATE_ENDED ? STATE_READY : playbackState, position);
    for (EventListener listener : listeners) {
      listener.onPositionDiscontinuity();
    }
  }

  /** There is one window, so the index is not used. */
  @Override
  public void seekTo(int windowIndex, long positionMs) {
    seekTo(positionMs);
  }

  @Override
  public void seekToDefaultPosition() {
    seekTo(0);
  }

  @Override
  public void seekToDefaultPosition(int windowIndex) {
    seekTo(0);
  }

  @Override
  public void setPlaybackSpeed(float speed) {
    long position = getCurrentPosition();
    this.speed = speed;
    update(playWhenReady, playbackState, position);
  }

  /**
   * Ignores the surface, into which ExoPlayer would render video. The two setters below do the
   * same.
   */
  public void setVideoSurface(Surface surface) {
  }

  public void setVideoSurfaceView(SurfaceView surfaceView) {
  }

  public void setVideoTextureView(TextureView textureView) {
  }

  /** Nothing is rendered, so no frame or size is ever reported. */
  public void setVideoListener(VideoListener listener) {
  }

  /** Nothing is rendered, so no cue is ever reported. */
  public void setTextOutput(TextRenderer.Output output) {
  }
}
