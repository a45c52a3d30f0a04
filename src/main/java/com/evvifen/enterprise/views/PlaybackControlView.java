/*
 * Wraps an ExoPlayer in a video controller overlay with play and pause, a seek bar scaled to 1000
 * steps, rewind and fast-forward taps on the time labels, a speed popup, a sliding side list, a
 * lock toggle and a switch between portrait and full screen. Player events, key presses and clicks
 * all lead to updateAll or updateProgress, which redraw only while the view is visible and
 * reschedule themselves through posted Runnables. show arms the hideAction timer and hide cancels
 * both timers, so the timers always follow visibility. The flag mSmallPlayerWindow chooses whether
 * showPortraitViews or showFullScreenViews is applied. Nearly every click in mCommonClickListener
 * is ignored while the lock state held by mPlayStateControllListener is on. Attach a player with
 * setPlayer before the seek bar is released, because that path calls the player without a null
 * check.
 */
package com.evvifen.enterprise.views;

import android.animation.Animator;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.player.PlayerFragment;
import com.evvifen.enterprise.utils.FormatUtils;
import com.evvifen.enterprise.utils.dimen.ViewUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.util.Util;

import java.util.Formatter;
import java.util.Locale;

/**
 * A view for controlling {@link ExoPlayer} from UI.
 */
public class PlaybackControlView extends FrameLayout {

    /**
     * Default auto-hide delay; showDurationMs starts at this value and is read by show() and
     * hideDeferred.
     */
    public static final int DEFAULT_SHOW_DURATION_MS = 5000;
    /**
     * Seek steps for rewind and fastForward. The results are clamped to 0 and to the duration, and
     * the setters below replace these values.
     */
    public static final int DEFAULT_REWIND_MS = 5000;
    public static final int DEFAULT_FAST_FORWARD_MS = 15000;
    /**
     * Routes taps on the title bar, time labels, speed label, switch, download, lock and
     * position-notice views. Except for the lock icon, each action first checks that a play-state
     * listener exists and reports no lock, so without that listener these taps do nothing.
     */
    private final OnClickListener mCommonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    // With a play-state listener, back goes through backClick, which hides the
                    // view and may return to portrait, and back is ignored while locked. Without
                    // that listener the view is not hidden and onBackClick is called directly.
                    if (mPlayStateControllListener != null) {
                        if (!mPlayStateControllListener.getLockState()) {
                            backClick();
                        }
                    } else if (mButtonListener != null) {
                        mButtonListener.onBackClick();
                    }
                    break;
                case R.id.play_more:
                    if (mPlayStateControllListener != null && !mPlayStateControllListener.getLockState()) {
                        moreClick();
                    }
                    break;
                // Tapping the elapsed-time label rewinds by rewindMs. The catch absorbs any
                // exception thrown by rewind, for example when no player is attached yet.
                case R.id.exo_control_time_current:
                    try {
                        if (null != mPlayStateControllListener && !mPlayStateControllListener.getLockState()) {
                            rewind();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Tapping the total-time label fast-forwards by fastForwardMs, with the same
                // exception handling as the rewind tap.
                case R.id.exo_control_time_total:
                    try {
                        if (null != mPlayStateControllListener && !mPlayStateControllListener.getLockState()) {
                            fastForward();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // The side list is closed first so it never overlaps the speed popup, and a second
                // tap on the label closes the popup instead of reopening it.
                case R.id.exo_control_speed:
                    if (mPlayStateControllListener != null && !mPlayStateControllListener.getLockState()) {
                        slidePlayList(false);
                        if (mSpeedPopup != null && mSpeedPopup.isShowing()) {
                            mSpeedPopup.dismiss();
                        } else {
                            showSpeedCheck(v);
                            // show(int) stores 10000 as showDurationMs, so later plain show()
                            // calls keep this longer timeout.
                            show(10 * 1000);
                        }
                    }
                    break;
                case R.id.mediacontroller_switch_landscape:
                    if (mPlayStateControllListener != null && !mPlayStateControllListener.getLockState()) {
                        switchScreenBtnClick();
                    }
                    break;
                case R.id.mediacontroller_download:
                    if (mPlayStateControllListener != null && !mPlayStateControllListener.getLockState()) {
                        downloadClick();
                    }
                    break;
                // The icon switches to the state being entered. Locking also closes an open side
                // list and restarts the hide timer. The listener owns the lock flag, so
                // hideShowViewByLock reads it again after the change.
                case R.id.mediacontroller_lock_iv:
                    if (mPlayStateControllListener != null) {
                        if (mPlayStateControllListener.getLockState()) {
                            mLockIv.setImageResource(R.drawable.ic_lock_open_white_24dp);
                            mPlayStateControllListener.onLockStateChange(false);
                        } else {
                            mLockIv.setImageResource(R.drawable.ic_lock_outline_white_24dp);
                            mPlayStateControllListener.onLockStateChange(true);
                            if (mPlayList.isShown()) {
                                show(showDurationMs);
                                slidePlayList(false);
                            }
                        }
                        hideShowViewByLock(mPlayStateControllListener.getLockState());
                    }
                    break;
                // Confirming only dismisses the notice and keeps the current position.
                case R.id.play_position_confirm:
                    if (mPlayStateControllListener != null && !mPlayStateControllListener.getLockState()) {
                        if (mPositionNoticeContainer != null) {
                            mPositionNoticeContainer.setVisibility(View.GONE);
                        }
                    }
                    break;
                case R.id.play_position_cancel:
                    try {
                        if (null != mPlayStateControllListener && !mPlayStateControllListener.getLockState()) {
                            // Cancelling seeks to position 0 through positionNoticeClick, then
                            // shows the controller for the current showDurationMs.
                            positionNoticeClick(0, showDurationMs);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * The {@link ExoPlayer} to control.
     */
    private ExoPlayer player;
    /**
     * Listener to be notified about changes of the visibility of the UI control.
     */
    private VisibilityListener visibilityListener;
    /**
     * Asked by showFullScreenViews whether the more and download buttons should appear; when null,
     * more is shown and download is hidden.
     */
    private OnControllerListener mControllerListener;

    /**
     * Indexed 0 to 7 by setBatteryInfo while charging. mBatteryDrawable below uses the same
     * indexing when not charging.
     */
    private final int[] mBatteryChargingDrawbale = {R.drawable.ic_battery_charging_20_white_18dp
            , R.drawable.ic_battery_charging_20_white_18dp, R.drawable.ic_battery_charging_30_white_18dp
            , R.drawable.ic_battery_charging_50_white_18dp, R.drawable.ic_battery_charging_60_white_18dp
            , R.drawable.ic_battery_charging_80_white_18dp, R.drawable.ic_battery_charging_90_white_18dp
            , R.drawable.ic_battery_charging_full_white_18dp};
    private final int[] mBatteryDrawable = {R.drawable.ic_battery_alert_white_18dp
            , R.drawable.ic_battery_20_white_18dp, R.drawable.ic_battery_30_white_18dp
            , R.drawable.ic_battery_50_white_18dp, R.drawable.ic_battery_60_white_18dp
            , R.drawable.ic_battery_80_white_18dp, R.drawable.ic_battery_90_white_18dp
            , R.drawable.ic_battery_full_white_18dp};
    /**
     * Seek bar range. progressBarValue maps positions into 0..1000 and positionValue maps them
     * back, so one step is a thousandth of the duration.
     */
    private static final int PROGRESS_BAR_MAX = 1000;
    /**
     * Posted by updateProgress to reschedule itself while playback is neither idle nor ended; hide
     * removes it.
     */
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };
    /**
     * Posted by hideDeferred. It is removed when hideDeferred restarts the countdown, on seek-bar
     * touch and on hide.
     */
    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    /**
     * A single object receives player events, seek-bar changes and play-button clicks, so it must
     * be added to and removed from each player in setPlayer.
     */
    private final ComponentListener componentListener = new ComponentListener();
    /**
     * True from seek-bar touch start until release. While set, updateProgress leaves the
     * current-time label and thumb to the user's drag and still updates the total and buffered
     * values.
     */
    private boolean dragging;
    private final TextView mTimeTotal;
    private final TextView mTimeCurrent;
    private final SeekBar mProgressBar;
    private final ImageButton mPlayButton;
    private final TextView mFileName;
    private final Space mTopSpace;
    private int rewindMs = DEFAULT_REWIND_MS;
    private int fastForwardMs = DEFAULT_FAST_FORWARD_MS;
    /**
     * Auto-hide delay. Every show(int) call overwrites it, and a value of 0 or less makes
     * hideDeferred leave the controller up.
     */
    private int showDurationMs = DEFAULT_SHOW_DURATION_MS;
    private LinearLayout mPlayList;
    /**
     * Whether the compact portrait layout is applied. setPortraitMode and autoSwitchLandScape set
     * it, and switchFullScreenAndCallback flips it.
     */
    private boolean mSmallPlayerWindow = true;
    /**
     * The mode given to setPortraitMode. It decides whether the switch button is offered and
     * whether back first returns to portrait instead of leaving.
     */
    private boolean mInitSmallWindow = false;
    /**
     * Read in the constructor for the more button and in showFullScreenViews, where local playback
     * keeps the download button hidden.
     */
    private boolean mPlayLocal;
    /**
     * Set once a caller-supplied list is installed, so later setPlayList calls are ignored until
     * initNetErrorView clears it.
     */
    private boolean mHasPlayList = false;
    private ImageButton mBackBtn;
    private View mBottomContainer;
    private View mPlayMore;
    private View mDownloadBtn;
    private Button mHSDView;
    private TextView mCurrentDate;
    private ImageView mBatteryInfo;
    private LinearLayout mTitleBarLayout;
    private View mPositionNoticeContainer;
    private TextView mPositionNoticeText;
    private TextView mPositionNoticeCancel;
    private AppCompatImageView mLockIv;
    private TextView mSpeedPlayback;
    private PopupWindow mSpeedPopup;
    private ListView speedList;
    private LoadingView mLoadingView;
    private OnLandSwitchListener mLandSwitchListener;
    private ImageButton mSwitchScape;
    private OnButtonListener mButtonListener;
    private PlayerFragment.IVideoUIControl mIVideoUIControl;
    /**
     * Holds the lock flag and receives lock and play-start events.
     */
    private OnPlayStateByControllListener mPlayStateControllListener;

    public PlaybackControlView(Context context) {
        this(context, null);
    }

    public PlaybackControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Binds every child view once, so the final view fields are fixed for the lifetime of this
     * object. Only the play button and seek bar go to componentListener; the other buttons share
     * mCommonClickListener.
     */
    public PlaybackControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflating with this view as the root attaches the layout as children, which the
        // findViewById calls below depend on.
        LayoutInflater.from(context).inflate(R.layout.exo_playback_control_view, this);
        mTimeTotal = (TextView) findViewById(R.id.exo_control_time_total);
        mTimeCurrent = (TextView) findViewById(R.id.exo_control_time_current);
        mProgressBar = (SeekBar) findViewById(R.id.exo_mediacontroller_progress);
        mProgressBar.setOnSeekBarChangeListener(componentListener);
        mProgressBar.setMax(PROGRESS_BAR_MAX);
        mPlayButton = (ImageButton) findViewById(R.id.exo_control_play);
        mPlayButton.setOnClickListener(componentListener);
        mFileName = (TextView) findViewById(R.id.exo_control_file_name);
        if (mFileName != null) {
            mFileName.setText(mTitle);
        }
        mPlayList = (LinearLayout) findViewById(R.id.play_list);
        mBackBtn = (ImageButton) findViewById(R.id.btn_back);
        mBackBtn.setOnClickListener(mCommonClickListener);
        mPlayMore = findViewById(R.id.play_more);
        mPlayMore.setOnClickListener(mCommonClickListener);
        mPlayMore.setVisibility(mPlayLocal ? View.GONE : View.VISIBLE);
        mBottomContainer = findViewById(R.id.play_bottom);
        findViewById(R.id.exo_control_time_current).setOnClickListener(mCommonClickListener);
        findViewById(R.id.exo_control_time_total).setOnClickListener(mCommonClickListener);
        mDownloadBtn = findViewById(R.id.mediacontroller_download);
        mDownloadBtn.setOnClickListener(mCommonClickListener);
        mCurrentDate = (TextView) findViewById(R.id.mediacontroller_current_date);
        mBatteryInfo = (ImageView) findViewById(R.id.mediacontroller_battery);
        mHSDView = (Button) findViewById(R.id.mediacontroller_hsd);
        mPositionNoticeContainer = findViewById(R.id.play_position_notice);
        mPositionNoticeText = (TextView) findViewById(R.id.play_position_text);
        mPositionNoticeCancel = (TextView) findViewById(R.id.play_position_cancel);
        mPositionNoticeCancel.setOnClickListener(mCommonClickListener);
        mSwitchScape = (ImageButton) findViewById(R.id.mediacontroller_switch_landscape);
        mSwitchScape.setOnClickListener(mCommonClickListener);
        mTitleBarLayout = (LinearLayout) findViewById(R.id.play_up);
        mLockIv = (AppCompatImageView) findViewById(R.id.mediacontroller_lock_iv);
        mLockIv.setOnClickListener(mCommonClickListener);
        // The side list starts INVISIBLE, not GONE, so it stays laid out and has a width that
        // slidePlayList can use.
        showPlayList(false);
        mTopSpace = (Space) findViewById(R.id.mediacontroller_top_space);
        mSpeedPlayback = (TextView) findViewById(R.id.exo_control_speed);
        mSpeedPlayback.setOnClickListener(mCommonClickListener);

        // mSmallPlayerWindow still holds its default of true here, so the portrait layout applies
        // until setPortraitMode or autoSwitchLandScape changes it.
        if (mSmallPlayerWindow) {
            showPortraitViews();
        } else {
            showFullScreenViews();
        }
        updateAll();
    }

    /**
     * Returns the player currently being controlled by this view, or null if no player is attached.
     */
    public ExoPlayer getPlayer() {
        return player;
    }

    /**
     * Sets the {@link ExoPlayer} to control.
     *
     * @param player the {@link ExoPlayer} to control.
     */
    public void setPlayer(ExoPlayer player) {
        // Passing the same instance does nothing. Otherwise the shared listener moves from the old
        // player to the new one, so a detached player no longer updates this view; passing null
        // only detaches.
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeListener(componentListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(componentListener);
        }
        // Redraws for the new player; with null the labels fall back to 00:00.
        updateAll();
    }

    /**
     * b sets both the current and the initial mode. The switch button is offered only when the
     * view starts in portrait, and the matching layout is applied at once.
     */
    public void setPortraitMode(boolean b) {
        mSmallPlayerWindow = b;
        mInitSmallWindow = b;
        if (mInitSmallWindow) {
            mSwitchScape.setVisibility(View.VISIBLE);
        } else {
            mSwitchScape.setVisibility(View.GONE);
        }
        if (mSmallPlayerWindow) {
            showPortraitViews();
        } else {
            showFullScreenViews();
        }
    }

    /**
     * Only stores the flag and does not re-run the layout, so set it before showFullScreenViews
     * runs for it to affect the download button.
     */
    public void setPlayLocal(boolean local) {
        mPlayLocal = local;
    }

    /**
     * Uses INVISIBLE instead of GONE when hiding, which keeps the list measured for the slide
     * animation.
     */
    public void showPlayList(boolean show) {
        if (mPlayList != null) {
            mPlayList.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void updateFavoriteState() {

    }

    /**
     * Plays the shake animation on the lock icon.
     */
    public void noticeLocked() {
        mLockIv.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake));
    }

    /**
     * Shows or removes the whole position-notice bar.
     */
    public void showPlayerBottomLabel(boolean show) {
        if (mPositionNoticeContainer != null) {
            mPositionNoticeContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void showPlayerPositionConfirmButton(boolean show) {
        if (mPositionNoticeCancel != null) {
            mPositionNoticeCancel.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * position is in milliseconds, cast to int, and formatted by stringForTime, so 95000 becomes
     * 01:35 before it is placed into the notice string. A missing resource is only logged.
     */
    public void setPositionNoticeText(long position) {
        try {
            if (mPositionNoticeText != null) {
                mPositionNoticeText.setText(String.format(getResources().getString(R.string.player_position_notice_text), stringForTime((int) position)));
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * countdown is placed into the countdown string as given, without any time formatting.
     */
    public void setCountdownNoticeText(int countdown) {
        if (mPositionNoticeText != null) {
            mPositionNoticeText.setText(String.format(getResources().getString(R.string.player_countdown_notice_text), countdown));
        }
    }

    public Button getmHSDView() {
        return mHSDView;
    }

    /**
     * In the small window the download button stays GONE whatever downVisible says. The HSD button
     * follows hdVisible in both layouts.
     */
    public void setDownloadAndHSDVisibility(boolean hdVisible, boolean downVisible) {
        if (mDownloadBtn != null) {
            if (mSmallPlayerWindow) {
                mDownloadBtn.setVisibility(View.GONE);
            } else {
                mDownloadBtn.setVisibility(downVisible ? View.VISIBLE : View.GONE);
            }
        }
        if (mHSDView != null) {
            mHSDView.setVisibility(hdVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Replaces the list container's content with view, but only the first time. Later calls are
     * ignored until initNetErrorView resets mHasPlayList.
     */
    public void setPlayList(View view) {
        if (!mHasPlayList) {
            mPlayList.removeAllViews();
            mPlayList.addView(view);
            mHasPlayList = true;
        }
    }

    /**
     * Maps a power level to an index from 0 to 7. For example, 45 selects index 2, 95 selects 6,
     * 100 or more selects 7, and 20 or less, including negatives, stays at 0.
     */
    public void setBatteryInfo(boolean isCharging, int power) throws Exception {
        int res = 0;
        if (power > 20) {
            if (power > 20 && power <= 30) {
                res = 1;
            } else if (power > 30 && power <= 50) {
                res = 2;
            } else if (power > 50 && power <= 60) {
                res = 3;
            } else if (power > 60 && power <= 80) {
                res = 4;
            } else if (power > 80 && power <= 90) {
                res = 5;
            } else if (power > 90 && power < 100) {
                res = 6;
            } else if (power >= 100) {
                res = 7;
            }
        }
        mBatteryInfo.setImageResource(isCharging ? mBatteryChargingDrawbale[res] : mBatteryDrawable[res]);
    }

    /**
     * Last title passed to setFileName; the constructor copies it into the label.
     */
    private String mTitle;

    public void setFileName(String text) {
        mTitle = text;
        if (mFileName != null) {
            mFileName.setText(mTitle);
        }
    }

    /**
     * Goes through mCommonClickListener, so the same lock and listener checks apply as for a real
     * tap.
     */
    public void performFullScreenBtnClick() {
        mSwitchScape.performClick();
    }

    public boolean isSmallWindowMode() {
        return mSmallPlayerWindow;
    }

    /**
     * Returns whether the controller is currently visible.
     */
    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Puts a LoadingView with a retry hook into the side-list container in place of any list. The
     * LoadingView is inflated once and reused, and its error image is updated for each errorType.
     */
    public void initNetErrorView(LoadingView.RetryListener listener, LoadingView.ErrorType errorType) throws Exception {
        if (mLoadingView == null) {
            // Passing mPlayList as parent with attachToRoot false only supplies layout params; the
            // view is added a few lines below.
            mLoadingView = (LoadingView) LayoutInflater.from(getContext()).inflate(R.layout.loading_view, mPlayList, false);
        }
        mLoadingView.setNoticeTextColor(R.color.white);
        mLoadingView.setOnRetryClicklistener(listener);
        mLoadingView.setImageOnNetChange(errorType);
        mPlayList.removeAllViews();
        mPlayList.addView(mLoadingView);
        // The list is gone from the holder, so the next setPlayList installs it again.
        mHasPlayList = false;
    }

    public void setVisibilityListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    /**
     * Sets the rewind increment in milliseconds.
     *
     * @param rewindMs The rewind increment in milliseconds.
     */
    public void setRewindIncrementMs(int rewindMs) {
        this.rewindMs = rewindMs;
    }

    /**
     * Sets the fast forward increment in milliseconds.
     *
     * @param fastForwardMs The fast forward increment in milliseconds.
     */
    public void setFastForwardIncrementMs(int fastForwardMs) {
        this.fastForwardMs = fastForwardMs;
    }

    /**
     * Sets the duration in milliseconds after which the controller automatically hides if no user
     * interaction.
     *
     * @param showDurationMs The duration in milliseconds. A non-positive value will cause the
     *                       controller to be shown indefinitely.
     */
    public void setShowDurationMs(int showDurationMs) {
        this.showDurationMs = showDurationMs;
    }

    /**
     * Shows the controller for the default duration.
     */
    public void show() {
        show(showDurationMs);
    }

    /**
     * Shows the controller for a specified duration.
     */
    public void show(int delay) {
        // Fades in only on a real transition from hidden, so repeated show calls while visible
        // don't restart the animation.
        if (!isVisible()) {
            processAnim(true);
        }
        setVisibility(VISIBLE);
        if (mSmallPlayerWindow) {
            updateFavoriteState();
        }
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChange(getVisibility());
        }

        // Runs after setVisibility(VISIBLE), because each update method returns early while the
        // view is not visible.
        updateAll();
        try {
            // Refreshes the clock only while the date label is visible, which happens in the
            // full-screen layout; formatting failures are only logged.
            if (null != mCurrentDate && mCurrentDate.getVisibility() == VISIBLE) {
                mCurrentDate.setText(FormatUtils.getCurrentHourMinute());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The delay is stored, not only used once, so later show() and hideDeferred calls reuse
        // it. For example, show(10000) followed by show() keeps a 10-second timeout.
        showDurationMs = delay;
        hideDeferred();
    }

    /**
     * Fades out only when actually visible, then hides, reports GONE, closes the side list and
     * speed popup, and stops both timers.
     */
    public void hide() {
        if (isVisible()) {
            processAnim(false);
        }
        setVisibility(GONE);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChange(getVisibility());
        }
        showPlayList(false);
        try {
            if (null != mSpeedPopup) {
                mSpeedPopup.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Removing both callbacks stops the progress loop and any pending hide while the
        // controller is hidden.
        removeCallbacks(updateProgressAction);
        removeCallbacks(hideAction);
    }

    /**
     * true plays the fade-in and false plays the fade-out. clearAnimation first stops a running
     * fade so the two don't overlap; a missing animation resource is only logged.
     */
    private void processAnim(boolean compact) {
        try {
            clearAnimation();
            startAnimation(AnimationUtils.loadAnimation(getContext(), compact ? R.anim.popup_alpha_in : R.anim.popup_alpha_out));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same test as isShowing; used internally to guard the update methods.
     */
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Restarts the countdown from now by removing any pending hide first, so each interaction
     * pushes the hide back by a full showDurationMs.
     */
    private void hideDeferred() {
        removeCallbacks(hideAction);
        if (showDurationMs > 0) {
            postDelayed(hideAction, showDurationMs);
        }
    }

    private void updateAll() {
        updatePlayPauseButton();
        updateNavigation();
        updateProgress();
    }

    /**
     * Shows the pause icon and description whenever playWhenReady is set, including while
     * buffering. With no player the play icon is shown.
     */
    private void updatePlayPauseButton() {
        if (!isVisible()) {
            return;
        }
        boolean shouldShowPauseButton = player != null && player.getPlayWhenReady();
        String description = getResources().getString(shouldShowPauseButton ? R.string.exo_controls_pause_description
                : R.string.exo_controls_play_description);
        mPlayButton.setContentDescription(description);
        try {
            if (shouldShowPauseButton) {
                mPlayButton.setImageResource(R.drawable.ic_player_controller_pause_13dp);
            } else {
                mPlayButton.setImageResource(R.drawable.ic_player_controller_play_13dp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any non-null timeline counts as present. The seek bar is enabled only when the current
     * window reports itself seekable, and stays disabled with no player.
     */
    private void updateNavigation() {
        if (!isVisible()) {
            return;
        }
        Timeline timeline = player != null ? player.getCurrentTimeline() : null;
        boolean haveNonEmptyTimeline = timeline != null;
        boolean isSeekable = false;
        if (haveNonEmptyTimeline) {
            timeline.getWindow(player.getCurrentWindowIndex(), currentWindow);
            isSeekable = currentWindow.isSeekable;
        }

        mProgressBar.setEnabled(isSeekable);
    }

    /**
     * Redraws the times and bars, then keeps itself running by posting updateProgressAction while
     * the player is neither idle nor ended.
     */
    private void updateProgress() {
        if (!isVisible()) {
            return;
        }
        // With no player both values are 0, so the labels read 00:00.
        long duration = player == null ? 0 : player.getDuration();
        long position = player == null ? 0 : player.getCurrentPosition();
        mTimeTotal.setText(stringForTime(duration));
        if (!dragging) {
            mTimeCurrent.setText(stringForTime(position));
        }
        if (!dragging) {
            mProgressBar.setProgress(progressBarValue(position));
        }
        // The buffered position drives the secondary bar even during a drag.
        long bufferedPosition = player == null ? 0 : player.getBufferedPosition();
        mProgressBar.setSecondaryProgress(progressBarValue(bufferedPosition));
        // Remove scheduled updates.
        removeCallbacks(updateProgressAction);
        // Schedule an update if necessary.
        int playbackState = player == null ? ExoPlayer.STATE_IDLE : player.getPlaybackState();
        // Any pending update is removed before a new one is posted, so only one
        // updateProgressAction is ever queued.
        if (playbackState != ExoPlayer.STATE_IDLE && playbackState != ExoPlayer.STATE_ENDED) {
            long delayMs = 1000;
            if (player.getPlayWhenReady() && playbackState == ExoPlayer.STATE_READY) {
                // While playing, the next run is aligned to the next whole second of position. At
                // 12300 ms the delay is 700. At 12850 ms it would be 150, which is under 200, so a
                // full second is added and the delay becomes 1150. In other states, such as
                // buffering or paused, the delay is a flat 1000 ms.
                delayMs = 1000 - (position % 1000);
                if (delayMs < 200) {
                    delayMs += 1000;
                }
            }
            postDelayed(updateProgressAction, delayMs);
        }
    }

    /**
     * Disabled buttons stay visible at 30% opacity on Honeycomb and later; on older systems they
     * become INVISIBLE.
     */
    private void setButtonEnabled(boolean enabled, View view) {
        view.setEnabled(enabled);
        if (Util.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setAlpha(enabled ? 1f : 0.3f);
            view.setVisibility(VISIBLE);
        } else {
            view.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Shared buffer for stringForTime. It is emptied before each use, and toString copies the
     * result out before the next call.
     */
    private final StringBuilder formatBuilder = new StringBuilder();
    private final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

    /**
     * Rounds to the nearest second, then drops the hours field when it is zero. For example,
     * 3725400 ms gives (3725400+500)/1000 = 3725 s, which prints as 1:02:05. 59600 ms rounds up to
     * 60 s, which prints as 01:00.
     */
    private String stringForTime(long timeMs) {
        // An unknown time from the player is shown as zero instead of a huge negative value.
        if (timeMs == C.TIME_UNSET) {
            timeMs = 0;
        }
        long totalSeconds = (timeMs + 500) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Scales a position to the 0..1000 bar. With 30000 ms of a 120000 ms duration the result is
     * 30000*1000/120000 = 250. An unknown or zero duration gives 0, which avoids division by zero.
     */
    private int progressBarValue(long timeMs) {
        long duration = player == null ? C.TIME_UNSET : player.getDuration();
        return duration == C.TIME_UNSET || duration == 0 ? 0
                : (int) ((timeMs * PROGRESS_BAR_MAX) / duration);
    }

    /**
     * Inverse of progressBarValue. Progress 250 of a 120000 ms duration gives 30000 ms, and an
     * unknown duration gives 0.
     */
    private long positionValue(int progress) {
        long duration = player == null ? C.TIME_UNSET : player.getDuration();
        return duration == C.TIME_UNSET ? 0 : ((duration * progress) / PROGRESS_BAR_MAX);
    }

    /**
     * Within the first 3000 ms of a window, "previous" goes to the prior window; after that it
     * restarts the current one.
     */
    private static final long MAX_POSITION_FOR_SEEK_TO_PREVIOUS = 3000;
    /**
     * Filled in place by each getWindow call instead of allocating a new window.
     */
    private final Timeline.Window currentWindow = new Timeline.Window();

    /**
     * For example, at 2500 ms in window 2 this seeks to window 1. At 10000 ms, or in window 0, it
     * seeks to 0. A dynamic, unseekable window always moves back when an earlier window exists.
     */
    private void previous() {
        Timeline timeline = player.getCurrentTimeline();
        if (timeline == null) {
            return;
        }
        int windowIndex = player.getCurrentWindowIndex();
        timeline.getWindow(windowIndex, currentWindow);
        if (windowIndex > 0 && (player.getCurrentPosition() <= MAX_POSITION_FOR_SEEK_TO_PREVIOUS
                || (currentWindow.isDynamic && !currentWindow.isSeekable))) {
            player.seekToDefaultPosition(windowIndex - 1);
        } else {
            player.seekTo(0);
        }
    }

    /**
     * Moves to the next window's default position. On the last window it only re-seeks to the
     * current default position when that window is dynamic; otherwise it does nothing.
     */
    private void next() {
        Timeline timeline = player.getCurrentTimeline();
        if (timeline == null) {
            return;
        }
        int windowIndex = player.getCurrentWindowIndex();
        if (windowIndex < timeline.getWindowCount() - 1) {
            player.seekToDefaultPosition(windowIndex + 1);
        } else if (timeline.getWindow(windowIndex, currentWindow, false).isDynamic) {
            player.seekToDefaultPosition();
        }
    }

    /**
     * Never goes below 0. For example, at 3000 ms with a 5000 ms step the target is max(-2000, 0)
     * = 0.
     */
    private void rewind() {
        player.seekTo(Math.max(player.getCurrentPosition() - rewindMs, 0));
    }

    /**
     * Capped at the duration. For example, at 110000 ms with a 15000 ms step in a 120000 ms item
     * the target is 120000.
     */
    private void fastForward() {
        player.seekTo(Math.min(player.getCurrentPosition() + fastForwardMs, player.getDuration()));
    }

    /**
     * Restarts the hide timer before handing the tap to the button listener.
     */
    private void downloadClick() {
        show(showDurationMs);
        if (mButtonListener != null) {
            mButtonListener.onDownloadClick();
        }
    }

    public interface OnSeekChangeListener {
        // 当前进度(毫秒)，新的位置(毫秒)，总时长(毫秒)
        void onSeekChange(long currentPosition, long newPosition, long totalDuration);
    }

    /**
     * Called in onStopTrackingTouch before seekTo, so the first argument is still the position
     * before the seek.
     */
    private OnSeekChangeListener onSeekChangeListener;

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        onSeekChangeListener = listener;
    }

    /**
     * The side list takes one third of the width for the current mode. For example, a landscape
     * width of 1920 in full screen gives 640.
     */
    public void setScreenInfo(int landW, int portraitW) {
        if (mPlayList != null) {
            mPlayList.getLayoutParams().width = ((!mSmallPlayerWindow ? landW : portraitW) / 3);
        }
    }

    /**
     * Adapter for the speed popup. Each row is a TextView showing one speed string through the
     * speed_format resource, and the chosen entry is highlighted.
     */
    private static class SimpleSpeedAdapter extends BaseAdapter {
        private String[] mDataSet;
        private Context mContext;
        /**
         * -1 means nothing is chosen yet; getView then marks the "1.0" entry the first time it is
         * bound.
         */
        private int mCheckedPosition = -1;
        private final SpeedChecked mSpeedChecked;

        private SimpleSpeedAdapter(Context context, String[] dataSet, SpeedChecked checked) {
            mDataSet = dataSet;
            mContext = context;
            mSpeedChecked = checked;
        }

        @Override
        public int getCount() {
            // A null array yields an empty list and an empty item string.
            return mDataSet == null ? 0 : mDataSet.length;
        }

        @Override
        public String getItem(int position) {
            return mDataSet == null ? "" : mDataSet[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SpeedVh vh;
            // Reuses the recycled row and its holder; the row layout's root is taken to be the
            // TextView itself.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.playback_speed_item, parent, false);
                vh = new SpeedVh();
                vh.speedItemTv = (TextView) convertView;
                convertView.setTag(vh);
            } else {
                vh = (SpeedVh) convertView.getTag();
            }
            // If the array has no "1.0" entry, nothing is highlighted until the user picks a
            // speed.
            if (mCheckedPosition == -1 && "1.0".equals(mDataSet[position])) {
                mCheckedPosition = position;
            }
            vh.speedItemTv.setText(String.format(mContext.getString(R.string.speed_format), mDataSet[position]));
            if (mCheckedPosition == position) {
                vh.speedItemTv.setBackgroundColor(0x55ffffff);
                vh.speedItemTv.setClickable(false);
            } else {
                vh.speedItemTv.setBackgroundResource(R.drawable.x_btn_selector_bg_light);
                vh.speedItemTv.setClickable(true);
            }
            // A new listener is set on every bind because a recycled row can stand for a different
            // position. The equality test makes a tap on the already chosen entry do nothing.
            vh.speedItemTv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCheckedPosition != position) {
                        mCheckedPosition = position;
                        mSpeedChecked.onSpeedCheck(mDataSet[position]);
                    }
                }
            });
            return convertView;
        }

        private static class SpeedVh {
            TextView speedItemTv;
        }

        public interface SpeedChecked {
            void onSpeedCheck(String selectSpeed);
        }
    }

    /**
     * Toggles the side list. Opening it keeps the controller up for 10 seconds, and closing it
     * reverts to the stored duration.
     */
    private void moreClick() {
        if (mPlayList.isShown()) {
            show();
            slidePlayList(false);
        } else {
            show(10 * 1000);
            slidePlayList(true);
        }
    }

    /**
     * Hides first. If the view started in portrait and is now full screen, back returns to
     * portrait. In every other case it goes to onBackClick, and any exception is only logged.
     */
    private void backClick() {
        try {
            hide();
            if (mInitSmallWindow) {
                if (!mSmallPlayerWindow) {
                    switchFullScreenAndCallback();
                } else {
                    if (null != mButtonListener) {
                        mButtonListener.onBackClick();
                    }
                }
            } else {
                if (null != mButtonListener) {
                    mButtonListener.onBackClick();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The layout is chosen from the mode before the flip and the orientation from the mode after
     * it. Swapping the first two lines would apply the layout for the wrong mode.
     */
    private void switchFullScreenAndCallback() {
        switchFullScreenView();
        mSmallPlayerWindow = !mSmallPlayerWindow;
        // Returning to the small window asks for portrait; otherwise it asks for landscape.
        int res = mSmallPlayerWindow ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        if (mIVideoUIControl != null) {
            mIVideoUIControl.onOrientationChangeByController(res);
        }
        if (null != mLandSwitchListener) {
            mLandSwitchListener.onLandScapeSwitch(res);
        }
    }

    /**
     * Applies the layout opposite to the current mode and leaves the flag to the caller.
     */
    private void switchFullScreenView() {
        if (mSmallPlayerWindow) {
            showFullScreenViews();
        } else {
            showPortraitViews();
        }
    }

    /**
     * Compact layout. The title, date, battery, download, lock, speed and more views are hidden,
     * the title bar becomes transparent and the top spacer is shown.
     */
    private void showPortraitViews() {
        mSwitchScape.setImageResource(R.drawable.ic_player_controller_fullscreen_13dp);
        mBackBtn.setImageResource(R.drawable.ic_player_controller_portrait_back_30dp);
        mFileName.setVisibility(View.GONE);
        mCurrentDate.setVisibility(View.GONE);
        setMoreVisibility(false);
        mBatteryInfo.setVisibility(View.GONE);
        mDownloadBtn.setVisibility(View.GONE);
        mLockIv.setVisibility(View.GONE);
        mTitleBarLayout.setBackgroundResource(R.color.transparent);
        mTopSpace.setVisibility(View.VISIBLE);
        updateFavoriteState();
        mSpeedPlayback.setVisibility(View.GONE);
    }

    /**
     * Full-screen layout. It shows the title, date, battery, lock and speed label, gives the bar
     * its background and removes the spacer. Download appears only when the controller listener
     * allows it and playback is not local.
     */
    private void showFullScreenViews() {
        mSwitchScape.setImageResource(R.drawable.ic_player_controller_portrait_13dp);
        mBackBtn.setVisibility(View.VISIBLE);
        mBackBtn.setImageResource(R.drawable.ic_back_white_24dp);
        mFileName.setVisibility(View.VISIBLE);
        if (null != mControllerListener) {
            setMoreVisibility(mControllerListener.showMore());
        } else {
            setMoreVisibility(true);
        }
        mCurrentDate.setVisibility(View.VISIBLE);
        mBatteryInfo.setVisibility(View.VISIBLE);
        mLockIv.setVisibility(View.VISIBLE);
        if (null != mControllerListener && mControllerListener.showDownload() && !mPlayLocal) {
            mDownloadBtn.setVisibility(View.VISIBLE);
        } else {
            mDownloadBtn.setVisibility(View.GONE);
        }
        mTitleBarLayout.setBackgroundResource(R.color.mediacontroller_bg);
        mTopSpace.setVisibility(View.GONE);
        mSpeedPlayback.setVisibility(View.VISIBLE);
    }

    /**
     * Any exception from the visibility change is only logged.
     */
    private void setMoreVisibility(boolean visible) {
        try {
            mPlayMore.setVisibility(visible ? VISIBLE : GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only showMore and showDownload are called here, both while the full-screen layout is
     * applied.
     */
    public interface OnControllerListener {
        boolean showMore();

        boolean getFavorite();

        boolean showDownload();

        boolean showShare();

        boolean showFavorite();
    }

    /**
     * onBackClick, onDownloadClick and onSpeedChanged are called from this view.
     */
    public interface OnButtonListener {
        void onDownloadClick();

        void onBackClick();

        void onShareClick();

        void onFavoriteClick();

        void onSpeedChanged(float speed);
    }

    /**
     * Does nothing when the list is already in the requested state, which is why closing an
     * already hidden list is harmless.
     */
    private void slidePlayList(final boolean isShow) {
        if ((isShow && mPlayList.getVisibility() == VISIBLE) || (!isShow && mPlayList.getVisibility() != VISIBLE)) {
            return;
        }
        // Without system animations the visibility is toggled at once.
        if (ViewUtils.isAnimationEnabled(getContext())) {
            ViewPropertyAnimator viewPropertyAnimator = mPlayList.animate();
            viewPropertyAnimator.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Made visible at the start of a slide-in so the movement can be seen; a
                    // slide-out is hidden only after it ends.
                    if (isShow) {
                        mPlayList.setVisibility(VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    showPlayList(isShow);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // 0 puts the list in place and its own width moves it fully off to the right, over 300
            // ms.
            viewPropertyAnimator
                    .translationX(isShow ? 0 : mPlayList.getWidth())
                    .setDuration(300)
                    .setInterpolator(isShow ? new AccelerateInterpolator(1.5f) : new AccelerateInterpolator(1.5f))
                    .start();
        } else {
            showPlayList(isShow);
        }
    }

    /**
     * type is passed straight to seekTo as a position in milliseconds. The progress is redrawn and
     * the controller shown for delay. With no player, seekTo throws before the redraw.
     */
    private void positionNoticeClick(int type, int delay) throws Exception {
        if (null != mPositionNoticeContainer) {
            mPositionNoticeContainer.setVisibility(View.GONE);
        }
        player.seekTo(type);
        updateProgress();
        show(delay);
    }

    /**
     * Flips the layout and requests the new orientation, then hides the controller; an exception
     * from hide is only logged.
     */
    public void switchScreenBtnClick() {
        switchFullScreenAndCallback();
        try {
            hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnLandSwitchListener {
        void onLandScapeSwitch(int orientation);
    }

    /**
     * Turns a Configuration orientation into the matching ActivityInfo request and updates the
     * layout and mode. Any other value is passed to the listener unchanged, and the controller is
     * hidden in every case.
     */
    public void autoSwitchLandScape(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            showFullScreenViews();
            mSmallPlayerWindow = false;
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏
            showPortraitViews();
            mSmallPlayerWindow = true;
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        if (null != mLandSwitchListener) {
            mLandSwitchListener.onLandScapeSwitch(orientation);
        }
        hide();
    }

    /**
     * Locking hides the title bar, the position notice and the bottom bar. Unlocking restores only
     * the title and bottom bars, so a dismissed notice stays hidden.
     */
    private void hideShowViewByLock(boolean isLock) {
        if (isLock) {
            mTitleBarLayout.setVisibility(GONE);
            mPositionNoticeContainer.setVisibility(GONE);
            mBottomContainer.setVisibility(GONE);
        } else {
            mTitleBarLayout.setVisibility(VISIBLE);
            mBottomContainer.setVisibility(VISIBLE);
        }
    }

    /**
     * Builds the popup the first time only, sized to the width of the anchor at that moment, then
     * positions it above the anchor on every call.
     */
    private void showSpeedCheck(View view) {
        // create a list view to listener for speed playback
        if (mSpeedPopup == null) {
            speedList = new ListView(getContext());
            speedList.setScrollbarFadingEnabled(false);
            speedList.setVerticalScrollBarEnabled(false);
            speedList.setBackgroundColor(getResources().getColor(R.color.mediacontroller_bg));
            speedList.setLayoutParams(new ListView.LayoutParams(view.getWidth(), ListView.LayoutParams.WRAP_CONTENT));
            SimpleSpeedAdapter adapter;
            adapter = new SimpleSpeedAdapter(getContext(), getResources().getStringArray(R.array.speed_playback_normal), new SimpleSpeedAdapter.SpeedChecked() {
                @Override
                public void onSpeedCheck(String item) {
                    if (null != mSpeedPopup && mSpeedPopup.isShowing()) {
                        mSpeedPopup.dismiss();
                    }
                    // The popup is closed before the speed is applied.
                    changeSpeed(item);
                }
            });
            speedList.setAdapter(adapter);
            mSpeedPopup = new PopupWindow(speedList);
            mSpeedPopup.setWidth(view.getWidth());
        }
        // 显示popupwindow
        int maxHeight = 4 * getHeight() / 5;
        int height = getResources().getDimensionPixelSize(R.dimen.dip_30) * (getResources().getStringArray(R.array.speed_playback_normal).length);
        height = height > maxHeight ? maxHeight : height;
        mSpeedPopup.setHeight(height);

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        // Before the first layout the list reports height 0, so the computed height is used;
        // either way it is capped so the popup sits exactly above the anchor.
        int lvHeight = speedList.getHeight();
        lvHeight = lvHeight == 0 ? height : lvHeight;
        lvHeight = lvHeight <= maxHeight ? lvHeight : maxHeight;
        mSpeedPopup.showAtLocation(view, Gravity.TOP | Gravity.LEFT, location[0], location[1] - lvHeight);
        mSpeedPopup.setOutsideTouchable(true);
    }

    /**
     * Only positive parsed speeds are applied; an unparsable string or a missing resource is only
     * logged. The label and onSpeedChanged are updated only when a player is attached.
     */
    private void changeSpeed(final String speed) {
        try {
            final float realSpeed = Float.parseFloat(speed);
            if (realSpeed > 0f) {
                if (player != null) {
                    // On Android M and later the speed is set directly. On older versions, if
                    // playing, playback pauses, and 500 ms later the speed is set and playback
                    // resumes; a paused player gets the speed at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        player.setPlaybackSpeed(realSpeed);
                    } else if (player.getPlayWhenReady()) {
                        player.setPlayWhenReady(false);
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                player.setPlaybackSpeed(realSpeed);
                                player.setPlayWhenReady(true);
                            }
                        }, 500);
                    } else {
                        player.setPlaybackSpeed(realSpeed);
                    }
                    mSpeedPlayback.setText(String.format(getResources().getString(R.string.speed_format), speed));
                    if (mButtonListener != null) {
                        mButtonListener.onSpeedChanged(realSpeed);
                    }
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles key-down events for media and D-pad keys only when a player is attached. Each
     * handled key shows the controller and is consumed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        if (player != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    player.setPlayWhenReady(true);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    player.setPlayWhenReady(false);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    next();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    previous();
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    rewind();
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    fastForward();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                    break;
                default:
                    // Other keys on key-down return false without reaching the parent dispatch.
                    return handled;
            }
            show();
            handled = true;
        } else {
            // Key-up events, and all keys when no player is attached, go to the default dispatch.
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    /**
     * Passes the enabled state to the play button, seek bar, HSD and download buttons and time
     * labels before the frame itself.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (mPlayButton != null) {
            mPlayButton.setEnabled(enabled);
        }
        if (mProgressBar != null) {
            mProgressBar.setEnabled(enabled);
        }
        if (mHSDView != null) {
            mHSDView.setEnabled(enabled);
        }
        if (mDownloadBtn != null) {
            mDownloadBtn.setEnabled(enabled);
        }
        if (mTimeTotal != null) {
            mTimeTotal.setEnabled(enabled);
        }
        if (mTimeCurrent != null) {
            mTimeCurrent.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    /**
     * Listener to be notified about changes of the visibility of the UI control.
     */
    public interface VisibilityListener {

        /**
         * Called when the visibility changes.
         *
         * @param visibility The new visibility. Either {@link View#VISIBLE} or {@link View#GONE}.
         */
        void onVisibilityChange(int visibility);

    }

    /**
     * Receives player events to refresh the controller, seek-bar drags to preview and apply seeks,
     * and play-button taps.
     */
    private final class ComponentListener implements ExoPlayer.EventListener,
            SeekBar.OnSeekBarChangeListener, OnClickListener {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops the auto-hide during a drag, and raises dragging so updateProgress won't move
            // the thumb under the finger.
            removeCallbacks(hideAction);
            dragging = true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags preview their target time; progress set by updateProgress is ignored
            // here.
            if (fromUser) {
                long newPosition = positionValue(progress);
                mTimeCurrent.setText(stringForTime(newPosition));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The player must be attached here. The target comes from the released thumb, and
            // hideDeferred restarts the countdown that touch-down cancelled.
            dragging = false;
            long newPosition = positionValue(seekBar.getProgress());
            if (onSeekChangeListener != null) {
                onSeekChangeListener.onSeekChange(player.getCurrentPosition(), newPosition, player.getDuration());
            }
            player.seekTo(newPosition);
            hideDeferred();
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // A play or pause change, or a new playback state, refreshes the icon and restarts or
            // stops the progress loop.
            updatePlayPauseButton();
            updateProgress();
        }

        @Override
        public void onPositionDiscontinuity() {
            // A jump in position or a new timeline can change seekability, so navigation is
            // refreshed along with progress.
            updateNavigation();
            updateProgress();
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
            updateNavigation();
            updateProgress();
        }

        @Override
        public void onClick(View view) {
            try {
                // playWhenReady is toggled; with no player, start stays false and nothing is
                // reported.
                if (mPlayButton == view) {
                    boolean start = false;
                    if (null != player) {
                        start = !player.getPlayWhenReady();
                        player.setPlayWhenReady(start);
                    }
                    if (mPlayStateControllListener != null) {
                        // START is reported only on a paused-to-playing toggle, after it, so the
                        // listener may pause again (mobile data). Pausing reports nothing here.
                        if (start) {
                            mPlayStateControllListener.onControllerStateChange(OnPlayStateByControllListener.CONTROLLER_STATE_START);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any tap delivered here, even one that changed nothing, restarts the hide countdown.
            hideDeferred();
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            // Do nothing.
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // Do nothing.
        }

    }

    public void setOnControllerListener(OnControllerListener listener) {
        this.mControllerListener = listener;
    }

    public void setOnButtonListener(OnButtonListener listener) {
        mButtonListener = listener;
    }
    
    /**
     * switchFullScreenAndCallback calls its onOrientationChangeByController with the requested
     * orientation.
     */
    public void setVideoSizeChangeListener(PlayerFragment.IVideoUIControl listener) {
        mIVideoUIControl = listener;
    }

    /**
     * Called with the requested orientation on manual switches and on autoSwitchLandScape.
     */
    public void setLandSwitchListener(OnLandSwitchListener listener) {
        mLandSwitchListener = listener;
    }

    public void setPlayStateControllListener(OnPlayStateByControllListener listener) {
        mPlayStateControllListener = listener;
    }

    /**
     * The lock is stored by the implementer: this view reads it through getLockState before nearly
     * every action and reports changes with onLockStateChange.
     */
    public interface OnPlayStateByControllListener {
        // 控制器播放状态切换
        int CONTROLLER_STATE_START = 0x02;
        int CONTROLLER_STATE_PAUSE = 0x01;

        void onControllerStateChange(int playerState);

        void onLockStateChange(boolean isLock);

        /**
         * Read again on each tap, so the implementer's value is the only source of the lock state.
         */
        boolean getLockState();
    }
}
