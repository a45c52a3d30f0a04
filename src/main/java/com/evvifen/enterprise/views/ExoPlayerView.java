/*
 * Hosts an ExoPlayer video surface with subtitles, a shutter and a playback controller, and turns
 * touches into seeking, volume, brightness and play/pause gestures. setPlayer wires the player to
 * the surface and to one inner listener, which updates the aspect ratio, shutter, subtitles and
 * controller and forwards state changes to the host's PlayerListener. Touches on the video frame
 * go through onTouchEvent. It first lets the double-tap detector act, then toggles the controller
 * on a press, and then classifies moves as horizontal seeks or vertical volume or brightness
 * slides. Volume and brightness are only reported to the host, while seeks are applied to the
 * player on release. setScreenMetrics and setAudioManager must be called before the first touch,
 * because onTouchEvent reads both.
 */
package com.evvifen.enterprise.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.utils.Logger;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;

import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class ExoPlayerView extends FrameLayout implements GestureDetector.OnDoubleTapListener {


  /**
   * Gesture kinds; gestureState holds the one locked in for the current touch, and gestureArea
   * chooses how screen areas map to volume and brightness.
   */
  private static final int SCROLL_NONE = 0;
  private static final int SCROLL_VOLUME = 1;
  private static final int SCROLL_BRIGHTNESS = 2;
  private static final int SCROLL_SEEK = 3;

  private final AspectRatioFrameLayout videoFrame;
  private final View surfaceView, shutter;
  private final PlaybackControlView controller;
  private final PlayerEventListener eventListener;
  private final SubtitleView subtitles;

  private GestureDetectorCompat gestureDetector;
  private SimpleExoPlayer player;
  private boolean useController = true;
  private PlayerListener playerListener;
  private GestureDetector.OnGestureListener gestureListener;
  private DisplayMetrics screenMetrics;
  /**
   * With SCROLL_SEEK as the area, vertical slides on the right part of the screen adjust volume
   * and on the left part brightness, as decided in onTouchEvent.
   */
  private int gestureArea = SCROLL_SEEK;
  /**
   * Reset to SCROLL_NONE on each press; the first slide handler that claims it owns the rest of
   * that touch, and the other handlers then do nothing.
   */
  private int gestureState = SCROLL_NONE;
  /**
   * Raw Y of the press, used to derive the seek slowdown from vertical drift.
   */
  private float downY;
  /**
   * -1 means there is no previous point; in seek mode they stay at the press position so the
   * differences measure the whole swipe, while vertical slides move them forward after each
   * applied step.
   */
  private float lastY = -1, lastX=-1;
  /**
   * Stream volume read on press; slideVolume adds fractional steps to it so that small moves
   * accumulate across events.
   */
  private float currentVolume;
  /**
   * -1 means no seek is pending; seekToPosition sets both, and getTime clears them once the
   * player's position has passed the target.
   */
  private long pendingSeekMs = -1, seekOriginMs = -1;
  /**
   * Upper bound and scale for volume slides; a swipe the length of the view's shorter side changes
   * the volume by this amount.
   */
  private int maxVolume;
  private PlaybackControlView.OnSeekChangeListener seekChangeListener;
  /**
   * Shorter side of the view in pixels, used as the scale for vertical slides.
   */
  private int minScreenSize;
  private AudioManager audioManager;

  public ExoPlayerView(Context context) {
    this(context, null);
  }

  public ExoPlayerView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    gestureListener = new GestureDetector.OnGestureListener() {
      @Override
      public boolean onDown(MotionEvent motionEvent) {
        return false;
      }

      @Override
      public void onShowPress(MotionEvent motionEvent) {

      }

      @Override
      public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
      }

      @Override
      public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        return false;
      }

      @Override
      public void onLongPress(MotionEvent motionEvent) {

      }

      @Override
      public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        return false;
      }
    };
    // Only the double-tap callbacks matter here; every plain-gesture callback above returns false.
    gestureDetector = new GestureDetectorCompat(getContext(), gestureListener);
    gestureDetector.setOnDoubleTapListener(this);

    boolean useTextureView = false;
    int resizeMode = 0;
    // Without attributes the defaults are the controller on, a SurfaceView and resize mode 0; the
    // TypedArray is recycled in finally even if a read throws.
    if (attrs != null) {
      TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ExoPlayerView, 0, 0);
      try {
        useController = a.getBoolean(R.styleable.ExoPlayerView_use_controller, useController);
        useTextureView = a.getBoolean(R.styleable.ExoPlayerView_use_texture_view, useTextureView);
        resizeMode = a.getInt(R.styleable.ExoPlayerView_resize_mode, resizeMode);
      } finally {
        a.recycle();
      }
    }

    LayoutInflater.from(context).inflate(R.layout.exo_simple_player_view, this);
    eventListener = new PlayerEventListener();

    // Content frame.
    videoFrame = (AspectRatioFrameLayout) findViewById(R.id.video_frame);
    videoFrame.setResizeMode(resizeMode);

    // Controller.
    controller = (PlaybackControlView) findViewById(R.id.control);

    // Shutter for hiding surface while new video is loading.
    shutter = findViewById(R.id.shutter);
    subtitles = (SubtitleView) findViewById(R.id.subtitles);
    subtitles.setUserDefaultStyle();
    subtitles.setUserDefaultTextSize();

    // Create a surface view and insert it into the content frame.
      surfaceView = useTextureView ? new TextureView(context) : new SurfaceView(context);
      // The surface fills the whole video frame; the frame's aspect ratio decides its visible
      // shape.
      surfaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // Index 0 puts the surface beneath any other children of the video frame.
    videoFrame.addView(surfaceView, 0);
    // The frame routes its touches to onTouchEvent and consumes them whatever that returns, so
    // they never reach views below it.
    videoFrame.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        onTouchEvent(event);
        return true;
      }
    });
  }

  /** Returns the player currently set on this view, or null if no player is set. */
  public SimpleExoPlayer getPlayer() {
    return player;
  }

  /**
   * Sets the {@link SimpleExoPlayer} to use. The player's text output and video listener are
   * replaced by this view's own, overriding previous assignments.
   *
   * @param player The {@link SimpleExoPlayer} to use.
   */
  public void setPlayer(SimpleExoPlayer player) {
    // Setting the same player again is ignored, so the listener is not registered twice.
    if (this.player == player) {
      return;
    }
    // The old player is detached from the surface and from all three listener roles before the new
    // one is attached, so it stops drawing into this view and sending it events.
    if (this.player != null) {
      this.player.setTextOutput(null);
      this.player.setVideoListener(null);
      this.player.removeListener(eventListener);
      this.player.setVideoSurface(null);
    }
    this.player = player;
    if (player != null) {
      // The surface is bound according to the type chosen in the constructor.
      if (surfaceView instanceof TextureView) {
        player.setVideoTextureView((TextureView) surfaceView);
      } else if (surfaceView instanceof SurfaceView) {
        player.setVideoSurfaceView((SurfaceView) surfaceView);
      }
      player.setVideoListener(eventListener);
      player.addListener(eventListener);
      player.setTextOutput(eventListener);
    } else {
      // With no player the shutter covers any stale frame; onRenderedFirstFrame hides it again.
      shutter.setVisibility(VISIBLE);
    }
    // The controller follows the player only while enabled; setUseController attaches the current
    // player later.
    if (useController) {
      controller.setPlayer(player);
    }
  }

  /** Returns the playback controller */
  public PlaybackControlView getMediaController() {
    return controller;
  }

  /**
   * Set whether playback controls are enabled. If set to {@code false} the playback controls are
   * never visible and are disconnected from the player.
   *
   * @param useController True to enable controls, false to disable them.
   */
  public void setUseController(boolean useController) {
    // Only a real change has an effect; disabling hides the controller before detaching it from
    // the player.
    if (this.useController != useController) {
      this.useController = useController;
      if (useController) {
        controller.setPlayer(player);
      } else {
        controller.hide();
        controller.setPlayer(null);
      }
    }
  }

  public void setResizeMode(int resizeMode) {
      videoFrame.setResizeMode(resizeMode);
  }

  public void setControllerVisibilityListener(PlaybackControlView.VisibilityListener listener) {
    controller.setVisibilityListener(listener);
  }

  public void setOnSeekChangeListener(PlaybackControlView.OnSeekChangeListener listener) {
    // Kept for gesture seeks in seekToPosition, as well as being handed to the controller for its
    // own seeks.
    seekChangeListener = listener;
    controller.setOnSeekChangeListener(listener);
  }

  public void setRewindIncrementMs(int rewindMs) {
    controller.setRewindIncrementMs(rewindMs);
  }

  public void setFastForwardIncrementMs(int fastForwardMs) {
    controller.setFastForwardIncrementMs(fastForwardMs);
  }

  public void setControlShowDurationMs(int showDurationMs) {
    controller.setShowDurationMs(showDurationMs);
  }

  public View getVideoSurfaceView() {
    return surfaceView;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Touches are consumed without effect while playback is declined
    if(playerListener!=null&&( playerListener.getDeclinedPlayByNet()||playerListener.getDeclinedPlayByVip())) return true;

    //手势切换
    if (gestureDetector!=null&&gestureDetector.onTouchEvent(event)) {
      // Of the listeners here, only onDoubleTap returns true, and only when touch is blocked, so a
      // blocked double tap ends the event here.
      return true;
    }

    // Each press toggles controller visibility, and for such presses the touch-enable check is
    // skipped so that the press state below is still recorded; for any other event, a host that
    // reports touch disabled makes it consumed here.
    if (useController&&event.getActionMasked()==MotionEvent.ACTION_DOWN) {
      if (controller.isVisible()) {
        controller.hide();
      } else {
        controller.show();
      }
    }else if (playerListener!=null&&!playerListener.getTouchEnable()) return true;


    // Computed once the view has a size; while it is still 0 the next event tries again.
    if (minScreenSize==0) minScreenSize=Math.min(getWidth(), getHeight());
    float diffY = 0, diffX = 0;
    // Differences from the last recorded point; on a press both are -1, so the differences stay
    // zero.
    if (lastX!=-1&&lastY!=-1) {
       diffY = event.getRawY() - lastY;
       diffX = event.getRawX() - lastX;
    }
    // A ratio above 2 (steeper than about 63 degrees) counts as vertical; for example, diffY 90
    // and diffX 30 give 3.
    float abs = Math.abs(diffY / diffX);

    // Horizontal distance in centimetres: pixels divided by xdpi gives inches, times 2.54; for
    // example, 320 px at xdpi 320 is 2.54 cm.
    float distanceCm = diffX /screenMetrics.xdpi* 2.54f;
    // Seek divisor from vertical drift since the press: (inches + 0.5) * 2, at least 1; no drift
    // gives 1 and one inch gives 3, so drifting off the line slows the seek.
    int secs = Math.round(Math.max(1, (Math.abs(downY-event.getRawY())/screenMetrics.xdpi+0.5f) * 2));

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        downY = lastY = event.getRawY();
        // The current stream volume is captured so that a slide starts from the present level.
        currentVolume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        gestureState = SCROLL_NONE;
        lastX=event.getRawX();
        break;
      case MotionEvent.ACTION_MOVE:
        // Once a seek has started, the whole touch stays a seek; otherwise any move that is not
        // steep starts one. A move only previews the seek, and the position changes on release.
        if (gestureState == SCROLL_SEEK||!(abs > 2)) {
          seekByGesture(secs, distanceCm, false);
        }else{
          // Vertical moves under 5% of the short side return without updating lastY, so small
          // moves add up; for example, the threshold is 54 px on a 1080 px side.
          if (Math.abs(diffY / minScreenSize) < 0.05) {
            return false;
          }
          lastY = event.getRawY();
          lastX=event.getRawX();
          // With a width of 1080, x beyond 617 adjusts volume and x below 462 adjusts brightness;
          // the middle strip does neither.
          if (gestureArea == SCROLL_VOLUME||(gestureArea == SCROLL_SEEK&&(int)lastX> screenMetrics.widthPixels*4/7)) {
            slideVolume(diffY);
          }
          if (gestureArea == SCROLL_BRIGHTNESS||(gestureArea == SCROLL_SEEK&&(int)lastX< screenMetrics.widthPixels*3/7)) {
            slideBrightness(diffY);
          }
        }
        break;
      case MotionEvent.ACTION_UP:
          // The host is told of every release before any seek is applied.
          if (playerListener!=null) playerListener.onTouchEnd();
        // Release commits the seek with the final distance from the press.
        if (gestureState == SCROLL_SEEK) {
          seekByGesture(secs, distanceCm, true);
        }
        lastX=-1;
        lastY=-1;
        break;
    }


    // True once the touch has become a volume, brightness or seek gesture.
    return gestureState != SCROLL_NONE;
  }

  private void slideVolume(float y) {
    // Runs only when no other gesture owns the touch. Swiping up the full short side raises the
    // volume by maxVolume; for example, maxVolume 15, side 1080 and y -108 give +1.5. The reported
    // value is clamped to 0..maxVolume, and the gesture is claimed only for a nonzero step with a
    // host listener present.
    if (gestureState == SCROLL_NONE || gestureState == SCROLL_VOLUME) {
      float volumeDiff = -(y / minScreenSize) * maxVolume;
      currentVolume += volumeDiff;
      int newVolume = (int) Math.min(Math.max(currentVolume, 0), maxVolume);
      if (volumeDiff != 0 && playerListener!=null) {
        gestureState = SCROLL_VOLUME;
        playerListener.onVolumeSlide(newVolume);
      }
    }
  }

  private void slideBrightness(float y) {
    if (gestureState == SCROLL_NONE || gestureState == SCROLL_BRIGHTNESS) {
      // Brightness claims the gesture even without a listener; the host receives the fraction of
      // the short side moved, positive upward, so -270 px on a 1080 px side gives 0.25.
      gestureState = SCROLL_BRIGHTNESS;
      float brightnessPercent = -y / minScreenSize;
      if (playerListener!=null)playerListener.onBrightnessSlide(brightnessPercent);
    }
  }

  /**
   * Computes a seek offset from a horizontal swipe of {@code distanceCm} centimetres, slowed down
   * by {@code vel}; the seek itself is only performed when {@code touchEnd} is true.
   */
  private void seekByGesture(int vel, float distanceCm, boolean touchEnd) {
    if (vel==0) vel=1;
    // Swipes under 1 cm neither preview nor seek, and they do not claim the gesture.
    if (Math.abs(distanceCm) < 1) return;
    if ((gestureState == SCROLL_NONE || gestureState == SCROLL_SEEK)) {
      gestureState = SCROLL_SEEK;
      // The gesture is claimed before the player check, so without a player the touch still counts
      // as a seek.
      if (player==null) return;
      long duration = player.getDuration();
      long time = getTime();
      // The offset in ms grows with the fourth power of distance, 3000 + (d/8)^4 * 600000, divided
      // by vel and signed by direction; for example, 4 cm at vel 1 gives 40500, 8 cm gives 603000,
      // and -2 cm gives -5343.
      int newPosition = (int) (Math.signum(distanceCm) * (3000 + Math.pow(distanceCm / 8f, 4) * 600000) / vel);

      // The offset is clamped so the target stays within 0..duration; for example, at time 2000 an
      // offset of -5343 becomes -2000.
      if (newPosition > 0 && newPosition + time > duration) {
        newPosition = (int) (duration - time);
      }
      if (newPosition < 0 && newPosition + time < 0) {
        newPosition = (int) -time;
      }

      // The real seek happens only on release and only when the duration is positive.
      if (touchEnd) {
        if (duration>0) {
          seekToPosition(newPosition + time);
        }
      }

      // newPosition is an offset; the target position is newPosition + time
      if (duration>0) {
        // The host gets a preview on every call with the offset, the target and vel.
        if (playerListener!=null)playerListener.onVideoSeek(newPosition, newPosition + time, vel);
      }
    }
  }

  private void seekToPosition(long time) {
    // Remember the requested position so that getTime() returns it until the player has caught
    // up, which keeps the shown time from jumping.
    pendingSeekMs = time;
    // The origin is read before seekTo so that it is the position before the seek; the listener
    // hears origin, target and duration before seeking starts.
    seekOriginMs = player.getCurrentPosition();
    if (seekChangeListener!=null) seekChangeListener.onSeekChange(seekOriginMs, time , player.getDuration());
    player.seekTo(time);
  }

  /**
   * Return the current time (in milliseconds) that should be shown for the
   * current media.
   */
  private long getTime() {
    long originalTime = player.getCurrentPosition();
    // For a backward seek (origin after target), it is done once the position lies in (target,
    // origin] or beyond origin; for a forward seek, once the position passes the target. For
    // example, after seeking 10000 to 40000 this returns 40000 until the player reports more than
    // 40000.
    if (pendingSeekMs != -1 && seekOriginMs != -1) {
      if (seekOriginMs > pendingSeekMs) {
        if ((originalTime <= seekOriginMs && originalTime > pendingSeekMs) || originalTime > seekOriginMs) {
          //seekTo finished, return the default time
          pendingSeekMs = -1;
          seekOriginMs = -1;
        }
      } else {
        if (originalTime > pendingSeekMs) {
          //seekTo finished, return the default time
          pendingSeekMs = -1;
          seekOriginMs = -1;
        }
      }
    }
    return pendingSeekMs != -1 ? pendingSeekMs : originalTime;
  }


  @Override
  public boolean onTrackballEvent(MotionEvent ev) {
    // A trackball event only shows the controller, and only when it is in use.
    if (!useController) {
      return false;
    }
    controller.show();
    return true;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // While the controller is in use, every key event goes to it instead of to the normal
    // dispatch.
    return useController ? controller.dispatchKeyEvent(event) : super.dispatchKeyEvent(event);
  }

  public void setPlayerListener(PlayerListener playerListener) {
    this.playerListener = playerListener;
  }


  @Override
  public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
    return false;
  }

  @Override
  public boolean onDoubleTap(MotionEvent motionEvent) {
    // A blocked double tap returns true so that onTouchEvent drops the event; otherwise it toggles
    // play/pause through playWhenReady and returns false, so the touch continues through
    // onTouchEvent.
    if (playerListener!=null&&(!playerListener.getTouchEnable()||playerListener.getDeclinedPlayByNet()||playerListener.getDeclinedPlayByVip())) {
      return true;
    }
    if (player!=null) player.setPlayWhenReady(!player.getPlayWhenReady());
    return false;
  }

  @Override
  public boolean onDoubleTapEvent(MotionEvent motionEvent) {
    return false;
  }

  /**
   * Needed before the first touch; xdpi and widthPixels drive the seek distance and the volume and
   * brightness areas.
   */
  public void setScreenMetrics(DisplayMetrics screenMetrics) {
    this.screenMetrics = screenMetrics;
  }

  /**
   * Needed before the first press, which reads the STREAM_MUSIC volume.
   */
  public void setAudioManager(AudioManager audioManager) {
    this.audioManager = audioManager;
  }

  /**
   * Sets maxVolume; with 0, volume steps are 0, so volume slides never claim the gesture.
   */
  public void setAudioMax(int end) {
    maxVolume = end;
  }

  /**
   * Host hooks for slide results, seek previews, player state and touch end, plus the flags that
   * block touch; onVideoSeek receives the offset, the target and the vel divisor.
   */
  public interface PlayerListener{
    void onBrightnessSlide(float percent);

    void onVolumeSlide(int newVolume);

    void onVideoSeek(int s, long l, int vel);

    void onStateChanged(boolean playWhenReady, int playbackState);

     void onTouchEnd();

     boolean getTouchEnable();

     boolean getDeclinedPlayByVip();

     boolean getDeclinedPlayByNet();
  }


  /**
   * One instance acts as video listener, event listener and text output; setPlayer adds and
   * removes it in all three roles together.
   */
  private final class PlayerEventListener
      implements ExoPlayer.EventListener, SimpleExoPlayer.VideoListener, TextRenderer.Output {

    @Override
    public void onCues(List<Cue> cues) {
      subtitles.onCues(cues);
    }

    // SimpleExoPlayer.VideoListener implementation

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
      // Aspect ratio is width times pixel ratio over height, or 1 when the height is 0; for
      // example, 1920x1080 with ratio 1 gives about 1.78.
      float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
      videoFrame.setAspectRatio(aspectRatio);
    }

    @Override
    public void onRenderedFirstFrame() {
      // The shutter is hidden once a frame is rendered; it is shown again when video tracks are
      // disabled or the player is removed.
      shutter.setVisibility(GONE);
    }

    @Override
    public void onVideoTracksDisabled() {
      shutter.setVisibility(VISIBLE);
    }

    // ExoPlayer.EventListener implementation

    @Override
    public void onLoadingChanged(boolean isLoading) {
      // Do nothing.
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      // At the end of playback the controller is shown with show(0); every state change is
      // forwarded to the host.
      if (useController && playbackState == ExoPlayer.STATE_ENDED) controller.show(0);
      if (playerListener!=null) playerListener.onStateChanged(playWhenReady,playbackState);
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
      Logger.error("onPlayerError:"+e.getMessage());
    }

    @Override
    public void onPositionDiscontinuity() {
      // Do nothing.
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
      // Do nothing.
    }

  }
}
