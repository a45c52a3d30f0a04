/*
 * Runs course video playback inside a fragment using ExoPlayer, together with the chapter play
 * list, the gesture overlays, the network and VIP notices, and watch-progress reporting. Arguments
 * from newInstance or dynamicInit go through initArguments, which sets the chapter, its URIs and
 * the resume position; onResume then calls initResumeFunction, which leads to initializePlayer,
 * releasePlayer and preparePlayer, while onPause saves progress and releases the player. Chapter
 * switches come back from the presenter through onPlay, which calls playSpecificChapter, and
 * playback states arrive in onStateChanged, which drives the loading view, the timing fields, the
 * heartbeat ticker and the countdown. Two java.util.Timer instances run off the main thread: one
 * posts countdown and next-chapter messages to MyHandler, the other sends progress records every
 * 30 seconds. Most cross-cutting flags live in the inner PlayerStateProvider.
 */
package com.evvifen.enterprise.player;

import android.animation.Animator;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evvifen.enterprise.BaseFragment;
import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.course.detail.CourseDesc;
import com.evvifen.enterprise.download.DownloadService;
import com.evvifen.enterprise.foundation.ThreadPools;
import com.evvifen.enterprise.foundation.log.AnalyticsContract;
import com.evvifen.enterprise.foundation.log.AnalyticsManager;
import com.evvifen.enterprise.foundation.log.LogWriterManager;
import com.evvifen.enterprise.receiver.BatteryMonitor;
import com.evvifen.enterprise.receiver.ConnectivityMonitor;
import com.evvifen.enterprise.receiver.DefaultScreenStateListener;
import com.evvifen.enterprise.receiver.ScreenStateMonitor;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.FormatUtils;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.file.ChapterStore;
import com.evvifen.enterprise.utils.file.FileUtils;
import com.evvifen.enterprise.utils.file.StorageUtils;
import com.evvifen.enterprise.utils.dimen.ViewUtils;
import com.evvifen.enterprise.views.ExoPlayerView;
import com.evvifen.enterprise.views.LoadingView;
import com.evvifen.enterprise.views.PlaybackControlView;
import com.evvifen.enterprise.views.dialog.ConfirmDialog;
import com.evvifen.enterprise.views.recycler.decoration.PlayListDivider;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelections;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerFragment extends BaseFragment implements PlayListAdapter.ChapterChangeListener,
        PlayerContract.PlayerView, BatteryMonitor.BatteryListener, ConnectivityMonitor.ConnectStateListener,
        ExoPlayerView.PlayerListener, LoadingView.RetryListener,
        PlaybackControlView.OnControllerListener, PlaybackControlView.OnLandSwitchListener,
        PlaybackControlView.OnPlayStateByControllListener,
        PlaybackControlView.OnSeekChangeListener,
        PlaybackControlView.VisibilityListener, ExoPlayer.EventListener, TrackSelector.EventListener<MappingTrackSelector.MappedTrackInfo> {

    /**
     * Argument key for a boolean; when it is true, initArguments turns shouldAutoPlay on no matter
     * what the settings say.
     */
    public static final String FROM_DOWNLOAD_EXTRA_KEY = "from_download_extra";

    /**
     * Argument keys written by generateArguments and read back in initArguments;
     * CONTENT_LOCAL_EXTRA is read again from the stored bundle by initializePlayer and
     * saveLocalPlayPosition.
     */
    private static final String ARG_CONTENT_KEY = "content_key";
    private static final String CONTENT_LOCAL_EXTRA = "content_local";
    private static final String LAST_POSITION_KEY = "last_position";
    private static final String CHAPTER_KEY = "chapter_key";
    private static final String PORTRAIT_MODE = "portrait_mode";
    private static final String PLAY_ENABLE = "play_enable";
    /**
     * One cookie store for every instance; onViewCreated installs it as the process-wide default
     * CookieHandler, so HttpURLConnection requests, including those from the player's HTTP data
     * source, keep cookies from the origin server only.
     */
    private static final CookieManager defaultCookieManager = new CookieManager();

    static {
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * One-based page number for loadChapterList; pull-to-refresh resets it to 1, and both scroll
     * paging and auto-play to a chapter on a page not yet loaded raise it.
     */
    private int mPageNum = 1;
    /**
     * Filled in by onPageInfo; the scroll listener stops paging once mPageNum reaches
     * mTotalPageNum, and mTotalItem is compared with the adapter count to decide whether the whole
     * list is loaded.
     */
    private int mTotalPageNum, mTotalItem;
    /**
     * False while the resume-position label is still waiting to be seen; onHidden sets it to true,
     * and onStateChanged only shows the controller on READY while it is false.
     */
    private boolean mPositionLabelShown = false;
    private boolean mCountdownLabelShown = false;
    /**
     * Keeps startCountdown from scheduling a second task on later READY callbacks; stopTimer
     * clears it, so the next READY while playing starts a fresh countdown.
     */
    private boolean mTimerStarted = false;
    /**
     * Message codes for MyHandler: PLAY_COUNTDOWN carries the remaining seconds in arg1, and
     * PLAY_NEXT_CHAPTER makes the handler call playNextChapter.
     */
    private final static int PLAY_COUNTDOWN = 1;
    private final static int PLAY_NEXT_CHAPTER = 2;
    private final static int COUNTDOWN_OFFSET = 5;//video controller bottom countdown offset
    /**
     * Resume position in whole seconds, taken from the arguments; saveLocalPlayPosition rewrites
     * it with the current position or 0.
     */
    private int mLastSecond;
    /**
     * Written by nextAvailableChapter as the adapter index of the chapter it last examined, or -1
     * when the chapter is not in the adapter.
     */
    private int mPositionByChapter;
    private Chapter mChapter;
    private Uri contentLowUri, contentHighUri;
    private String mChapterId;
    private String mContentKey, mCourseId;
    private Bundle mArguments;
    private AudioManager mAudioManager;
    private ArrayList<Chapter> mChapterList;
    private PlayListAdapter mPlayListAdapter;
    private PlaybackControlView mediaController;
    private Button mQualityButton;
    private Chapter mPreviousChapter;
    /**
     * Created eagerly, but stopTimer cancels it and sets it to null, and startCountdown creates a
     * new one, because a cancelled java.util.Timer rejects any further schedule call.
     */
    private Timer mCountdownTimer = new Timer();
    private TimerTask mCountdownTimerTask;
    private ViewStub mNetNoticeStub;
    private View mNetNoticeRoot;
    private TextView mNetNoticeTv;
    private TextView mNetNoticeBtn;
    private PlayerInternalChapterChangeListener mInternalChapterChangeListener;

    /**
     * Last state passed to onConnectStateChange; it starts at 0, and a repeated state is ignored.
     */
    private int mLastConnectState;
    private boolean mIsHD = false;
    /**
     * Set once the handler has started the next chapter, so repeated PLAY_NEXT_CHAPTER messages
     * from the one-second countdown task do nothing; a PLAY_COUNTDOWN message or STATE_ENDED
     * clears it.
     */
    private boolean mPlayNext = false;
    private boolean mPlayLocal = false;
    /**
     * Stays true until the first READY; while it is true, showLoading shows the spinner for local
     * files and a Wi-Fi reconnect rebuilds the player from scratch.
     */
    private boolean mFirstInit = true;

    /**
     * Set when a chapter switch was stopped by the mobile-traffic notice, so the Continue button
     * and a later Wi-Fi reconnect seek to playerPosition after preparing.
     */
    private boolean mShowInternalNoticeByChangeChapter;
    /***
     * Fullscreen mode
     */
    private boolean mPortraitMode = false;

    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshView;
    /**
     * True while a page requested by scrolling is in flight; judgeLoadListFinish clears it and
     * removes the adapter footer.
     */
    private boolean mLoading;
    /**
     * Read by onGetList to decide whether the arriving list should go on to play the next chapter.
     */
    private boolean mAutoPlayNext;
    private boolean mPlayEnable;

    // Fields
    private SimpleExoPlayer player = null;
    /**
     * Rebuilt with each new player in preparePlayer and set to null in releasePlayer.
     */
    private DefaultTrackSelector mTrackSelector;
    /**
     * Built once in onViewCreated; buildMediaSource uses it, so no media source can be built
     * before the view exists.
     */
    private DataSource.Factory mediaDataSourceFactory;
    /**
     * The field initializer runs on the thread that constructs the fragment, so bandwidth samples
     * are delivered on that thread's Looper; onDestroy removes its pending callbacks.
     */
    private final Handler mBandWidthHandler = new Handler();
    /**
     * Shared by the adaptive track selection and the data sources; each sample turns bits per
     * second into KB/s, so 8,388,608 becomes 8,388,608 / 1024 / 8 = 1024, shown as "1024KB/s" only
     * while the loading container is visible.
     */
    private final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter(mBandWidthHandler, new BandwidthMeter.EventListener() {
        @Override
        public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
            if (mLoadingContainer.getVisibility() == View.VISIBLE) {
                long bitrateKB = bitrate / 1024 / 8;
                mBitRate.setText(String.valueOf(bitrateKB) + "KB/s");
            }
        }
    });

    /**
     * Builds the player once the user unlocks the screen, but only while the fragment is resumed;
     * this pairs with the keyguard check in initResumeFunction, which skips building while the
     * screen is locked.
     */
    private final DefaultScreenStateListener mScreenStateListener = new DefaultScreenStateListener() {
        @Override
        public void onScreenStateChange(int state) {
            super.onScreenStateChange(state);
            if (state == STATE_USER_PRESENT) {
                try {
                    if (mResumed) {
                        initializePlayer();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private ExoPlayerView mPlayerView;

    /**
     * Makes sure the 16:9 size is reported to the host only once, on the first READY in
     * small-window mode.
     */
    private boolean mVideoSizeConfig = false;

    private final PlayerStateProvider mPlayerStateProvider = new PlayerStateProvider();

    /**
     * Created in onViewCreated and handed to the track selector and media sources for their
     * events; onDestroy clears it and sets it to null.
     */
    private Handler mainHandler;
    /**
     * Updated by the controller's speed callback and applied to each player in preparePlayer, so a
     * rebuilt player keeps the chosen speed.
     */
    private float playbackSpeed = 1.0f;
    /**
     * Decides, together with the user-visible hint, the playWhenReady value set in preparePlayer;
     * releasePlayer copies the released player's playWhenReady into it.
     */
    private boolean shouldAutoPlay;
    /**
     * Window, position and restore flag captured by releasePlayer and used by preparePlayer to
     * seek a new player back to where the old one was.
     */
    private boolean shouldRestorePosition;
    private int playerWindow;
    private long playerPosition;

    private BatteryMonitor mBatteryMonitor;
    private ScreenStateMonitor mScreenStateMonitor;
    private MyHandler mHandler;

    /**
     * Key 0 holds the limited-time flag and key 1 the bought flag from setTrainMode; keys that
     * were never set read as false.
     */
    private final SparseBooleanArray trainModeSparse = new SparseBooleanArray(2);

    /**
     * Video player brightness and volume
     */
    private final int[] mVolumeDrawables = new int[]{
            R.drawable.ic_player_volume_0, R.drawable.ic_player_volume_1, R.drawable.ic_player_volume_2, R.drawable.ic_player_volume_3, R.drawable.ic_player_volume_4
            , R.drawable.ic_player_volume_5, R.drawable.ic_player_volume_6, R.drawable.ic_player_volume_7
    };
    /**
     * Overlay shared by seek, brightness and volume gestures; endGesture fades it out.
     */
    private View mGestureContainer;
    private ImageView mGestureImage;
    private TextView mGestureText;

    /**
     * Uptime baseline for watch timing; pauses and buffering move it forward so that it leaves out
     * time not spent watching.
     */
    private long mStartTime;
    /**
     * Periodic progress reporter started by saveThreadStart and torn down by saveThreadStop.
     */
    private Timer mSaveRecordTimer;
    private TimerTask mSaveRecordTask;
    /**
     * Read by the periodic task so a run that is already queued sends nothing after
     * saveThreadStop.
     */
    private boolean isSaveThread;
    /**
     * Cache key from the heartbeat ticker used with each record; onResume and onPlay set it to
     * null so a new key is taken for the next record.
     */
    private String uuid;
    /**
     * True once the first record of the current chapter has been sent; the periodic task only
     * reports after that, and saveThreadStop and onPlay reset it.
     */
    private boolean mFirstRecorded;
    /**
     * Keyed by chapter id; true once savePlayPosition has saved that chapter, so a second call
     * does nothing until onPause clears the map or onChapterChange removes the outgoing chapter.
     */
    private final ArrayMap<String, Boolean> mPositionSaveState = new ArrayMap<>();

    /**
     * Started in onViewCreated, paused and resumed with playback and buffering, stopped in
     * onDestroy; it supplies the played seconds and the cache key for each record.
     */
    HeartbeatTicker heartbeatTicker = new HeartbeatTicker();

    private final AnalyticsContract.Tracker analyticsPresenter = new AnalyticsManager(this);

    /**
     * Uptime marks used by onStateChanged to push mStartTime forward by buffering and paused time;
     * 0 means no mark is pending.
     */
    private long startBufferTime, pausedTime;
    /**
     * Uptime of the last recorded seek; onSeekChange records at most one seek pair in any 30
     * seconds.
     */
    private long lastSeek;
    /**
     * Host callbacks picked up in onAttach when the context implements the interface, and cleared
     * in onDetach.
     */
    private IVideoUIControl mIVideoUIControl;

    /**
     * Supplies the image URL for the course image; until setCourseDetail provides it,
     * showCourseImage changes nothing visible.
     */
    private CourseDesc mDesc;
    private ImageView mPlayerCourseIv;
    /**
     * Stubs inflated on first use by showCourseImage, showVipView and showGuideView; the inflated
     * views are kept in the matching fields.
     */
    private ViewStub mCourseIvStub;
    private ViewStub mVipStub;
    private View mVipView;
    private View mBigPlay;
    private View mFullScreenGuideView;
    private ViewStub mGuideStub;

    /**
     * The URI preparePlayer actually loads; it points at contentLowUri or contentHighUri depending
     * on mIsHD.
     */
    private Uri contentUri;

    private View mLoadingContainer;

    /**
     * Created in onViewCreated with this fragment as its view; it loads chapter lists, play URLs
     * and local-file checks, and its answers arrive through the view callbacks further down.
     */
    private PlayerContract.ChapterActions playerPresenter;

    /**
     * True from onResume to onPause, and also set by onRequestPrepareInController; the
     * screen-state listener only builds the player while it is true.
     */
    private boolean mResumed;

    @NonNull
    public static Bundle generateArguments(String contentKey, boolean contentLocal, int lastPosition, Chapter chapter, boolean playEnable, boolean portraitMode, boolean fromDownload) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_CONTENT_KEY, contentKey);
        bundle.putBoolean(CONTENT_LOCAL_EXTRA, contentLocal);
        bundle.putInt(LAST_POSITION_KEY, lastPosition);
        bundle.putParcelable(CHAPTER_KEY, chapter);
        bundle.putBoolean(PLAY_ENABLE, playEnable);
        bundle.putBoolean(PORTRAIT_MODE, portraitMode);
        bundle.putBoolean(FROM_DOWNLOAD_EXTRA_KEY, fromDownload);

        return bundle;
    }

    public static PlayerFragment newInstance(String contentKey, boolean contentLocal, int lastPosition, Chapter chapter
            , boolean playEnable, boolean portraitMode, boolean fromDownload) {
        PlayerFragment fragment = new PlayerFragment();
        // Arguments stored with setArguments are kept by the framework across fragment
        // re-creation, so onCreate finds them again.
        fragment.setArguments(generateArguments(contentKey, contentLocal, lastPosition, chapter, playEnable, portraitMode, fromDownload));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With arguments everything is set up now; without them the fragment waits in
        // dynamic-prepare mode, and onResume builds nothing until dynamicInit supplies a bundle.
        Bundle arguments = getArguments();
        if (null != arguments) {
            initArguments(arguments);
        } else {
            /*Field can be get properly only after #initArguments() gets called!!!*/
            mPlayerStateProvider.setDynamicPrepare(true);
        }
    }

    /**
     * Must be called after onViewCreated, since initMediaController uses the controller taken from
     * the player view; initArguments runs first because it clears the dynamic-prepare flag and
     * fills in the chapter, and initResumeFunction(true) then forces auto-play on resume and
     * builds the player.
     */
    public void dynamicInit(@NonNull Bundle mArguments) {
        initArguments(mArguments);
        initMediaController();
        try {
            playLocalVideo(mPlayLocal);
        } catch (Exception e) {
            e.printStackTrace();
        }
        initPlayList();
        initResumeFunction(true);
    }

    /**
     * A missing low or high URL becomes an empty string so Uri.parse never gets null; playback
     * starts on the low-quality URI, and the resume position moves from seconds to milliseconds,
     * so 95 becomes 95,000.
     */
    private void initArguments(Bundle arguments) {
        this.mArguments = arguments;
        /*Important: Dynamic Init finished! Fields can be get next*/
        mPlayerStateProvider.setDynamicPrepare(false);
        mChapter = arguments.getParcelable(CHAPTER_KEY);
        mPreviousChapter = mChapter;
        contentLowUri = Uri.parse(mChapter.getLowUrl() == null ? "" : mChapter.getLowUrl());
        contentUri = contentLowUri;
        contentHighUri = Uri.parse(mChapter.getHighUrl() == null ? "" : mChapter.getHighUrl());
        mChapterId = mChapter.getId();
        mContentKey = arguments.getString(ARG_CONTENT_KEY);
        mPlayLocal = arguments.getBoolean(CONTENT_LOCAL_EXTRA);
        mLastSecond = arguments.getInt(LAST_POSITION_KEY);
        playerPosition = mLastSecond * 1000;
        mPlayEnable = arguments.getBoolean(PLAY_ENABLE);
        mCourseId = mChapter.getCourseId();
        mPortraitMode = arguments.getBoolean(PORTRAIT_MODE);

        if (null != mIVideoUIControl) {
            mIVideoUIControl.onBackButtonShow(mPortraitMode);
        }

        boolean download = arguments.getBoolean(FROM_DOWNLOAD_EXTRA_KEY);
        // Only ever raises the flag: once true, for example after processBigPlayButton, a later
        // bundle cannot lower it; only releasePlayer or onChapterChange rewrite it.
        if (!shouldAutoPlay) {
            shouldAutoPlay =
                    //No auto play flag is passed in playerIntent, condition is as follows:
                    //1.from download item; 2.Train mode disabled and auto play enabled in settings;
                    download || (!trainModeSparse.get(0) && CtoApplication.getInstance().getNormalPrefs().isAutoPlayVideo());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.player_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View mRootView = view.findViewById(R.id.root);

        // The presenter, both handlers and the heartbeat are set up before any player or list code
        // below runs, since those paths post to them.
        playerPresenter = new PlayerPresenter(getActivity(), this);
        mHandler = new MyHandler(this);
        mainHandler = new Handler();
        heartbeatTicker.start();

        mBatteryMonitor = new BatteryMonitor(getActivity().getApplicationContext(), this);
        mScreenStateMonitor = new ScreenStateMonitor(getActivity(), mScreenStateListener);
        mScreenStateMonitor.register(true, true, true);
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Kept as the divisor for the volume percentage in onVolumeSlide.
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        mPlayerView = (ExoPlayerView) view.findViewById(R.id.player_view);
        mPlayerView.setAudioMax(mMaxVolume);
        mPlayerView.setPlayerListener(this);
        // The controller belongs to the player view, so it exists only from here on;
        // initMediaController and dynamicInit depend on that.
        mediaController = mPlayerView.getMediaController();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mPlayerView.setScreenMetrics(metrics);
        mPlayerView.setAudioManager(mAudioManager);
        mPlayerView.setControllerVisibilityListener(this);
        mPlayerView.setOnSeekChangeListener(this);

        // Built before playLocalVideo and preparePlayer can run, since buildMediaSource needs it.
        mediaDataSourceFactory = buildDataSourceFactory();

        // In dynamic-prepare mode the controller waits for dynamicInit, which has the chapter data
        // it needs.
        if (!mPlayerStateProvider.isDynamicPrepare()) {
            initMediaController();
        }

        initPlayerGesture(mRootView);
        initPlayerLoading(mRootView);
        initPlayerInternalNoticeView(mRootView);

        mGuideStub = (ViewStub) mRootView.findViewById(R.id.player_guide_viewStub);
        mCourseIvStub = (ViewStub) mRootView.findViewById(R.id.player_course_image_viewStub);
        mVipStub = (ViewStub) mRootView.findViewById(R.id.player_vip_viewStub);
        mBigPlay = mRootView.findViewById(R.id.player_big_start);
        mBigPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processBigPlayButton();

                if (null != mIVideoUIControl) {
                    mIVideoUIControl.onBigPlayClick();
                }
            }
        });

        initBackBtn();

        // Installed only when another handler is the default, so the shared cookie store is set
        // once for the process.
        if (CookieHandler.getDefault() != defaultCookieManager) {
            CookieHandler.setDefault(defaultCookieManager);
        }

        // Local play and the play list start here only in normal mode; dynamicInit does the same
        // later in dynamic-prepare mode.
        if (!mPlayerStateProvider.isDynamicPrepare()) {
            try {
                playLocalVideo(mPlayLocal);
            } catch (Exception e) {
                e.printStackTrace();
            }

            initPlayList();
        }
    }

    /**
     * Sets both auto-play flags so that resumePlayer just starts the player; when no player exists
     * yet, resumePlayer does nothing and only the big button and course image are hidden.
     */
    public void processBigPlayButton() {
        //自动播放和直接播放均为true 故取哪一个均可
        mPlayerStateProvider.setAutoPlayWhenResume(true);
        shouldAutoPlay = true;
        resumePlayer();
        //全屏从Start进入, 不一定会调用Play(..)方法, 但一旦Start进入 则可认定自动播放为true
        showBigPlayButton(false);
        showCourseImage(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Marks the fragment as resumed so the screen-state listener may build the player after an
        // unlock.
        mResumed = true;
        //Making sure that uuid will be generated again after onResume when internal playing needed
        uuid = null;
        // Getting recorder ticking which time resumed or switch to full screen from portrait.
        if (player != null && player.getPlayWhenReady()) {
            // FIXME: recorder sometimes no total time data when chapter switched internal. In case this kind of behavior appear.
            heartbeatTicker.resume();
        }

        // With the screen locked, initResumeFunction does not build the player;
        // mScreenStateListener builds it when the screen turns on.
        initResumeFunction(false);

        // The battery monitor and the connectivity listener are active only while resumed; onPause
        // removes them, which is why onPause records a pause caused by mobile data itself.
        if (null != mBatteryMonitor) {
            mBatteryMonitor.start();
        }
        ConnectivityMonitor.getInstance().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        //执行顺序不多，如：hide, save position, releasePlayer, closeLoadingRate...
        if (player != null) {
            // Captured before releasePlayer runs, so the next resume knows whether the player was
            // playing.
            mPlayerStateProvider.setAutoPlayWhenResume(player.getPlayWhenReady());
        }
        mResumed = false;
        //Netchange action need be handled when pause because service may stopped (by user or other cases)
        if (!SystemUtils.isWifiConnected(CtoApplication.getInstance()) && SystemUtils.isMobileConnected(CtoApplication.getInstance())) {
            mPlayerStateProvider.setPausedByNetChange(!mPlayLocal);
        }
        // Must run before releasePlayer, since both the progress record and saveLocalPlayPosition
        // read the player's duration and position, and the player is null after release.
        savePlayPosition();
        heartbeatTicker.pause();
        // Cleared so that the next pause saves the same chapter again.
        mPositionSaveState.clear();

        if (null != mBatteryMonitor) {
            mBatteryMonitor.stop();
        }
        ConnectivityMonitor.getInstance().removeListener(this);

        try {
            releasePlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cancels the countdown; mTimerStarted becomes false, so the next READY while playing
        // starts a new one.
        stopTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (null != mScreenStateMonitor) {
            mScreenStateMonitor.unregister();
        }

        // Also called here in case the player was built after the last onPause.
        releasePlayer();

        try {
            if (null != mediaController) {
                mediaController.hide();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Pending countdown and next-chapter messages are removed so none reach a destroyed
        // fragment; the handler is then set to null, which the timer task checks before sending.
        if (null != mHandler) {
            try {
                mHandler.removeCallbacksAndMessages(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mHandler = null;
        }

        if (null != mainHandler) {
            try {
                mainHandler.removeCallbacksAndMessages(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mainHandler = null;
        }
        try {
            mBandWidthHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        heartbeatTicker.stop();
    }

    @Override
    public void onAttach(Context context) {
        // Host callbacks are optional: a context that implements neither interface leaves both
        // fields null, and the calls on them are null-checked.
        super.onAttach(context);
        try {
            if (context instanceof IVideoUIControl) {
                mIVideoUIControl = (IVideoUIControl) context;
            }
            if (context instanceof PlayerInternalChapterChangeListener) {
                mInternalChapterChangeListener = (PlayerInternalChapterChangeListener) context;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mIVideoUIControl = null;
        mInternalChapterChangeListener = null;
    }

    /**
     * BackArrow on left-top corner. Visibility can be set by {@link IVideoUIControl#onBackButtonShow}.
     */
    private void initBackBtn() {
        // Back arrow is shown according to mPortraitMode from the arguments.
        if (null != mIVideoUIControl)
            mIVideoUIControl.onBackButtonShow(mPortraitMode);
    }

    // UI building up step1
    private void initPlayList() {
        // Builds the list view and then marks chapter states from the local database; a failure is
        // only printed, which leaves mPlayListAdapter null, and later adapter calls check for
        // that.
        try {
            initPlayListView();
            queryDownloadData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MediaController may be in initializing before playing video, Internal listeners will be set here!!!
     */
    // UI building up step2
    private void initMediaController() {
        // Reads mPlayLocal, mPortraitMode and playerPosition, so it must run after initArguments.
        controllerLocalMode(mPlayLocal);
        mediaController.setOnControllerListener(this);
        //Video size, Quality
        mediaController.setPortraitMode(mPortraitMode);
        mediaController.setScreenInfo(ViewUtils.getScreenWidth(getActivity()), ViewUtils.getScreenHeight(getActivity()));
        mediaController.setVideoSizeChangeListener(mIVideoUIControl);
        mediaController.setLandSwitchListener(this);
        mediaController.setPlayStateControllListener(this);
        mediaController.setOnButtonListener(new PlaybackControlView.OnButtonListener() {
            @Override
            public void onBackClick() {
                try {
                    getActivity().finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDownloadClick() {
                // Only chapters whose id is all digits can be downloaded; any other id gets a
                // short toast instead.
                if (TextUtils.isDigitsOnly(mChapter.getId())) {
                    downloadCurrentChapter();
                } else {
                    Toast.makeText(getActivity(), "宣传视频无法下载", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onShareClick() {
                if (null != mIVideoUIControl) {
                    mIVideoUIControl.onShare();
                }
            }

            @Override
            public void onFavoriteClick() {
                if (null != mIVideoUIControl) {
                    mIVideoUIControl.onFavorite();
                }
            }

            @Override
            public void onSpeedChanged(float speed) {
                // Only stored here; preparePlayer applies it to the next player it builds or
                // prepares.
                playbackSpeed = speed;
            }
        });
        // When resuming mid-chapter, the controller shows the position label with the saved time,
        // and mPositionLabelShown is cleared so READY may show the controller.
        if (playerPosition != 0) {
            // Control Time show default(Initially, must in ready deployment)
            mPositionLabelShown = false;
            mediaController.showPlayerBottomLabel(true);
            mediaController.setPositionNoticeText(playerPosition);
        }

        //Switch high
        mQualityButton = mediaController.getmHSDView();
        // Quality switch: keeps the current position, swaps contentUri between the two URIs and
        // flips the label, then rebuilds the player and seeks back; a switch at 42,000 ms to high
        // quality prepares contentHighUri and seeks to 42,000. It needs a live player, since it
        // reads its position first.
        mQualityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerPosition = player.getCurrentPosition();
                if (!mIsHD) {
                    contentUri = contentHighUri;
                    mQualityButton.setText(R.string.video_quaility_high);
                    mIsHD = true;
                } else {
                    contentUri = contentLowUri;
                    mQualityButton.setText(R.string.video_quaility_normal);
                    mIsHD = false;
                }
                releasePlayer();
                preparePlayer();
                player.seekTo(playerPosition);
                try {
                    mediaController.hide();//make sure controller is not delayed hide
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * It will be only called once.
     *
     * @param root root view
     */
    private void initPlayerInternalNoticeView(@NonNull View root) {
        // UI building up step3
        mNetNoticeStub = (ViewStub) root.findViewById(R.id.player_net_notice_viewStub);
    }

    /**
     * Disables the controller and hides the loading view, inflates the notice on first use, then
     * sets the label and shows the Continue button only when btnShowFlag is true;
     * PlayerStateProvider records that a notice is showing, which blocks showControls.
     */
    private void showInternalNotice(@StringRes int labelRes, final boolean btnShowFlag) {
        mPlayerStateProvider.setInternalNoticeViewShowing(true);
        if (mediaController != null) {
            try {
                mediaController.hide();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaController.setEnabled(false);
        }

        closeLoadingRate();

        if (mNetNoticeRoot == null) {
            mNetNoticeRoot = mNetNoticeStub.inflate();
            mNetNoticeTv = (TextView) mNetNoticeRoot.findViewById(R.id.player_internal_notice_label);
            mNetNoticeBtn = (TextView) mNetNoticeRoot.findViewById(R.id.player_internal_notice_btn);
            // Continue: clears the network pause, restarts timing, prepares the player, seeks only
            // when the notice came from a chapter switch, forces playback on, re-enables the
            // controller and closes the notice.
            mNetNoticeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPlayerStateProvider.setPausedByNetChange(false);
                    resetStartTime();
                    preparePlayer();
                    if (mShowInternalNoticeByChangeChapter) {
                        player.seekTo(playerPosition);
                    }
                    if (!player.getPlayWhenReady()) {
                        //Restore playWhenReady status of player (internal notice view may be shown after pausing thread)
                        player.setPlayWhenReady(true);
                    }
                    if (null != mediaController) {
                        mediaController.setEnabled(true);
                    }
                    closeInternalNotice();
                }
            });
        }
        // Visibility may be changed.
        showView(mNetNoticeRoot, View.VISIBLE);
        if (mNetNoticeTv != null) {
            mNetNoticeTv.setText(labelRes);
        }
        if (mNetNoticeBtn != null) {
            mNetNoticeBtn.setText(R.string.player_continue);
        }
        showView(mNetNoticeBtn, btnShowFlag ? View.VISIBLE : View.GONE);
    }

    private void closeInternalNotice() {
        // Clears the flag before hiding so showControls can bring back the controller.
        mPlayerStateProvider.setInternalNoticeViewShowing(false);
        showView(mNetNoticeRoot, View.GONE);
    }

    /**
     * Change view's visibility state if changed
     *
     * @param view       target view
     * @param visibility state
     */
    private void showView(View view, int visibility) {
        // Null views are skipped, which covers stubs that were never inflated, and an unchanged
        // visibility is not set again.
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    private TextView mBitRate;

    /**
     * Just executed once when needed to show.
     *
     * @param root root view
     */
    private void initPlayerLoading(View root) {
        // Loading container and bitrate label are looked up once; the bandwidth callback writes to
        // the label only while the container is visible.
        mLoadingContainer = root.findViewById(R.id.player_loadding_container);
        mBitRate = (TextView) root.findViewById(R.id.player_loadding_bitrate);
    }

    private void showLoadingRate() {
        // Visibility is uncertain, maybe Invisible or visible status.
        closeInternalNotice();
        showLoading();
    }

    @Override
    public void showLoading() {
        // Remote playback always shows the spinner with the bitrate; local playback shows it only
        // before the first READY and hides the bitrate, since reading a local file gives no
        // network rate.
        if (!mPlayLocal) {
            showView(mLoadingContainer, View.VISIBLE);
            if (null != mBitRate && mBitRate.getVisibility() != View.VISIBLE) {
                mBitRate.setVisibility(View.VISIBLE);
            }
        } else {
            if (mFirstInit) {
                showView(mLoadingContainer, View.VISIBLE);
                showView(mBitRate, View.GONE);
            }
        }
    }

    private void closeLoadingRate() {
        showView(mLoadingContainer, View.GONE);
    }

    private void initPlayerGesture(View root) {
        mGestureContainer = root.findViewById(R.id.player_gesture_container);
        mGestureImage = (ImageView) root.findViewById(R.id.player_gesture_img);
        mGestureText = (TextView) root.findViewById(R.id.player_gesture_text);
    }

    /**
     * The list is inflated detached from the layout and later handed to the controller by
     * onGetList; the adapter starts with mChapterList, which onGetList replaces once the first
     * page arrives.
     */
    private void initPlayListView() throws Exception {
        //Object#findViewById can't be used here.
        mSwipeRefreshView = (SwipeRefreshLayout) View.inflate(getActivity(), R.layout.play_list, null);
        mSwipeRefreshView.setColorSchemeResources(R.color.color_scheme_1_1, R.color.color_scheme_1_2,
                R.color.color_scheme_1_3, R.color.color_scheme_1_4);
        mSwipeRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mPageNum = 1;
                doRequestPlayList(false);
            }
        });

        mLayoutManager = new LinearLayoutManager(getActivity());
        RecyclerView playListRecyclerView = (RecyclerView) mSwipeRefreshView.findViewById(R.id.play_list_left);
        playListRecyclerView.setLayoutManager(mLayoutManager);
        playListRecyclerView.addItemDecoration(new PlayListDivider(getActivity()));
        mPlayListAdapter = new PlayListAdapter(getActivity(), mChapterList, mChapter, mPlayEnable, this);
        playListRecyclerView.addOnScrollListener(mRecyclerScrollListener);
        playListRecyclerView.setAdapter(mPlayListAdapter);
        mPlayListAdapter.setSelectedId(mChapterId);
    }

    /**
     * Loads the next page when the last loaded item is visible: with 10 items, first visible 4 and
     * 6 children, 4 + 6 >= 10, so page mPageNum + 1 is requested, provided no request is in flight
     * and pages remain.
     */
    private final RecyclerView.OnScrollListener mRecyclerScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView playListRecyclerView, int dx, int dy) {
            super.onScrolled(playListRecyclerView, dx, dy);
            int visibleItemCount = mLayoutManager.getChildCount();
            int totalItemCount = mLayoutManager.getItemCount();
            int mFirstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
            if (!mLoading && mPageNum < mTotalPageNum && (mFirstVisibleItem + visibleItemCount >= totalItemCount)) {
                mLoading = true;
                try {
                    mPageNum++;
                    mPlayListAdapter.setShowFooter(true);
                    doRequestPlayList(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * load player's state after user's login completed.Confirm download state
     */
    private void queryDownloadData() {
        // Finds this course's chapters for the signed-in user with state 3 and passes them to the
        // adapter; an empty or null result changes nothing.
        try {
            List<Chapter> mChapters = ChapterStore.getInstance().getDbHelper(getActivity()).findAll(Selector
                    .from(Chapter.class).where("courseId", "=", mCourseId).and("user_id", "=", Constant.getUserId())
                    .and("state", "=", 3));
            if (mChapters != null && mChapters.size() > 0) {
                mPlayListAdapter.setStates(mChapters);
            }
        } catch (DbException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears local mode before asking for play URLs, so controllerLocalMode in onPlay sets up the
     * remote controls.
     */
    private void playRemoteVideo(Chapter chapter) {
        mPlayLocal = false;
        playerPresenter.requestPlayUrls(chapter);
    }

    /**
     * Makes curChapter current in the fields and the adapter, picks the high URI only when HD is
     * on and a high URI exists, then releases the old player before deciding where the new one
     * starts.
     */
    private void playSpecificChapter(Uri curContentUriLow, Uri curContentUriHigh, String curContentKey, Chapter curChapter, boolean showInternalNoticeFlag) {
        mChapter = curChapter;
        mPreviousChapter = curChapter;
        mChapterId = mChapter.getId();
        if (mPlayListAdapter != null) {
            mPlayListAdapter.setCurrentChapter(curChapter);
            mPlayListAdapter.setSelectedId(mChapterId);
            mPlayListAdapter.notifyDataSetChanged();
        }
        contentLowUri = curContentUriLow;
        contentHighUri = curContentUriHigh;
        if (mIsHD && contentHighUri != null) {
            contentUri = contentHighUri;
        } else {
            contentUri = contentLowUri;
        }
        mContentKey = curContentKey;

        releasePlayer();
        try {
            // A finish rate strictly between the two ends resumes at lastTime; for example a
            // finish rate of "37.5" and a lastTime of "120" give 120,000 ms and show the position
            // label, while 0, 100 or a parse error start from 0.
            if (FormatUtils.parseFloat(curChapter.getFinishRate()) != 100f && FormatUtils.parseFloat(curChapter.getFinishRate()) != 0f) { //Not finished, and remember lastTime
                playerPosition = FormatUtils.parseInteger(curChapter.getLastTime()) * 1000;
                mediaController.showPlayerBottomLabel(true);
                mediaController.showPlayerPositionConfirmButton(true);
                mediaController.setPositionNoticeText(playerPosition);
                mPositionLabelShown = false;
            } else {
                playerPosition = 0;
                mediaController.hide();
            }
            mediaController.showPlayList(false);
        } catch (Exception e) {
            playerPosition = 0;
            e.printStackTrace();
        }

        //Player needs prepare again after net connected;
        mShowInternalNoticeByChangeChapter = false;
        // On mobile data, remote playback is stopped behind the traffic notice and no player is
        // prepared until the user taps Continue or Wi-Fi returns.
        boolean isMobileNet = SystemUtils.isMobileConnected(getActivity());
        if (isMobileNet && !mPlayLocal) {
            mShowInternalNoticeByChangeChapter = true;
            showInternalNotice(R.string.player_mobile_net_traffic_notice, true);
            mPlayerStateProvider.setPausedByNetChange(true);
            pause();
        } else {
            resetStartTime();
            preparePlayer();
            // Seek again after preparing, to the position preparePlayer seeks to.
            player.seekTo(playerPosition);

            //Switching chapter, resumed but privacy area showing, running and playing after user clicks PLAY button
            // manually.-- will stops playing state
            if (!player.getPlayWhenReady() && getUserVisibleHint() && (!mPlayLocal || !bigPlayButtonShown())) {
                player.setPlayWhenReady(true);
            }
        }
    }

    /**
     * fromInit forces auto-play on resume; the work runs only outside dynamic-prepare mode and
     * while VIP has not declined playback, and the player is not built while the keyguard is up,
     * with the screen-state listener building it on unlock.
     */
    private void initResumeFunction(boolean fromInit) {
        if (fromInit) {
            //Playing video automatically by default whenever be called.
            mPlayerStateProvider.setAutoPlayWhenResume(true);
        }
        // initialize player for resume
        if (mPlayerStateProvider.isPrepareEnableWhenResume()) {
            saveThreadStart();//开启记录
            //Not initialized while the screen is locked
            KeyguardManager km = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
            if (!km.inKeyguardRestrictedInputMode()) {
                initializePlayer();
            }

            // The play list is requested again for page mPageNum without auto-next.
            doRequestPlayList(false);
        }
    }

    /**
     * Called when the controller hides: fades the gesture overlay, hides the position label and
     * marks it as seen, so later READY states no longer show the controller on their own.
     */
    private void onHidden() {
        endGesture();
        // Control Time hide default
        mediaController.showPlayerBottomLabel(false);
        mPositionLabelShown = true;
        if (mIVideoUIControl != null) {
            mIVideoUIControl.onMediaControllerShow(false);
        }
    }

    private void onShown() {
        if (mIVideoUIControl != null) {
            mIVideoUIControl.onMediaControllerShow(true);
        }
    }

    /**
     * Showing order:<P></P>
     *
     * <li>1.Disconnect;</li>
     * <li>2.Fully/Limited Connect;</li>
     * <li>3.Connected and video be paused by changing network</li>
     *
     * @param connectState connect state
     * @param isVip        show the limit notice without continue button when true
     * @throws Exception catched exception
     */
    private void showNoticeWhenNetChange(int connectState, boolean isVip) throws Exception {
        // A VIP user (isVip false here) gets the traffic notice with Continue; any other user gets
        // the limit notice without it.
        switch (connectState) {
            case ConnectivityMonitor.STATE_DISCONNECTED: // disconnected
                Toast.makeText(getActivity(), R.string.connection_state_change_notice_disconnected, Toast.LENGTH_SHORT).show();
                break;
            case ConnectivityMonitor.STATE_WIFI: // Wi-Fi connected
                //The showing order must be kept as follows since paused player maybe stops buffering because of disconnect...
                closeInternalNotice();
                if (null != mediaController) {
                    mediaController.setEnabled(true);
                }
                // Before the first READY the player is rebuilt from scratch; afterwards it is
                // prepared again only when it was paused by a network change and the controller's
                // player is not playing.
                if (mFirstInit) {
                    initPlayerAndControls();
                } else if (mPlayerStateProvider.isPrepareWhenNetChange(mediaController)) {
                    resetStartTime();
                    preparePlayer();
                    if (mShowInternalNoticeByChangeChapter) {
                        player.seekTo(playerPosition);
                    }
                }
                mPlayerStateProvider.setPausedByNetChange(false);
                break;
            case ConnectivityMonitor.STATE_MOBILE: // mobile network
                if (mediaController != null) {
                    mPlayerStateProvider.setPausedByNetChange(true);
                    mediaController.setEnabled(false);
                    // On mobile data the player is paused and released, so playback resumes only
                    // from a new prepare after Continue or a Wi-Fi reconnect.
                    pause();
                    releasePlayer();
                }
                if (isVip) {
                    showInternalNotice(R.string.player_limit_notice_and_guide, false);
                } else {
                    showInternalNotice(R.string.player_mobile_net_traffic_notice, true);
                }
                break;
            default:
                break;
        }
    }

    private void resetStartTime() {
        // After buffering finished, Set the initial time, avoid including the cache time calculation
        // Note: must not be used in the first prepare, otherwise, it will lead to the recorder problem.
        mStartTime = SystemClock.uptimeMillis();
    }

    /**
     * Stores the auto-next flag that onGetList reads; the public overload below loads the list for
     * another chapter without touching that flag.
     */
    private void doRequestPlayList(boolean autoPlayNext) {
        mAutoPlayNext = autoPlayNext;
        playerPresenter.loadChapterList(mPageNum, mChapter);
    }

    public void doRequestPlayList(Chapter chapter) {
        playerPresenter.loadChapterList(mPageNum, chapter);
    }

    /**
     * Ends scroll paging if one was in flight and stops the pull-to-refresh spinner; both list
     * callbacks call it first.
     */
    private void judgeLoadListFinish() {
        if (mLoading) {
            removeFooterView();
            mLoading = false;
        }
        showSwipeView();
    }

    /**
     * Local play needs the flag, a chapter and a course id; online, the file is checked with the
     * presenter first and played from onVerifyFinish, while offline it is played right away.
     */
    private void playLocalVideo(boolean localFlag) throws Exception {
        boolean isValidLocalData = (localFlag && mChapter != null && mCourseId != null);
        if (isValidLocalData) {
            if (SystemUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                verifyLocalFile();
            } else {
                playLocalVideo();
            }
        }
    }

    private void verifyLocalFile() {
        playerPresenter.requestPlay(mChapter.getCourseId(), mChapter.getId());
    }

    private void playLocalVideo() {
        playerPresenter.playLocalChapter(mChapter);
    }

    /**
     * Runs at most once per chapter until onPause clears the guard or onChapterChange removes the
     * chapter: it stops the periodic reporter, sends a final record only if the player has ever
     * played, and then saves the local position.
     */
    private void savePlayPosition() {
        try {
            //Note: Control saving action(Prevent repeating operations)
            //1. Landscape <--> Portrait; 2. resume <---> pause
            if (mPositionSaveState.containsKey(mChapter.getId()) && mPositionSaveState.get(mChapter.getId())) {
                return;
            }
            //Stop recorder thread.
            mPositionSaveState.put(mChapter.getId(), true);
            saveThreadStop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mPlayerStateProvider.isPlayerHasPlay()) {
                doRequestSaveRecord(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveLocalPlayPosition();
    }

    /**
     * Shows the full-screen guide only when hosted by PlayerActivity.
     */
    private void showGuideFromDownload() {
        //Download 'Play Video' only accessed by activity.
        if (getActivity() instanceof PlayerActivity) {
            showGuideView(0);
        }
    }

    /**
     * A VIP decline stops everything here; local or state-3 chapters build the player at once,
     * while remote chapters need a network and, on mobile data, get a notice whose Continue button
     * appears only for VIP users.
     */
    private void initializePlayer() {
        if (mPlayerStateProvider.isDeclinedPlayByVip()) {
            return;
        }

        if (mArguments.getBoolean(CONTENT_LOCAL_EXTRA, false) || mChapter.getState() == 3) {
            initPlayerAndControls();
            showGuideFromDownload();
        } else {
            // Nobody signed in (no user info) counts as not VIP.
            boolean isVip = CtoApplication.getInstance().getUserInfo() != null && CtoApplication.getInstance().getUserInfo().isVip();
            if (SystemUtils.isNetworkAvailable(getActivity())) {
                if (SystemUtils.isMobileConnected(getActivity())) {
                    showInternalNotice(isVip ? R.string.player_mobile_net_traffic_notice : R.string.player_limit_notice_and_guide
                            , isVip);
                } else {
                    initPlayerAndControls();
                }
            } else {
                ViewUtils.showMessage(getActivity(), R.string.connection_state_change_notice_disconnected, null);
            }
        }
    }

    /**
     * Releasing first makes preparePlayer build a new player that starts from the saved position.
     */
    private void initPlayerAndControls() {
        releasePlayer();
        preparePlayer();
    }

    /**
     * A new player is built only when none exists; it gets this fragment as listener, the view,
     * and a seek to the saved spot before prepare. After a release at 42,000 ms in a seekable
     * fixed window, it seeks to (window, 42,000) and prepares without resetting the position.
     */
    private void preparePlayer() {
        if (player == null) {
            AdaptiveVideoTrackSelection.Factory videoTrackSelectionFactory
                    = new AdaptiveVideoTrackSelection.Factory(BANDWIDTH_METER);
            mTrackSelector = new DefaultTrackSelector(mainHandler, videoTrackSelectionFactory);
            mTrackSelector.addListener(this);

            player = ExoPlayerFactory.newSimpleInstance(getContext(), mTrackSelector, new DefaultLoadControl());
            player.addListener(this);

            mPlayerStateProvider.setPlayerNeedsPrepare(true);

            mediaController.setEnabled(true);

            mPlayerView.setPlayer(player);
            if (shouldRestorePosition || playerPosition > 0L) {
                if (playerPosition == C.TIME_UNSET) {
                    player.seekToDefaultPosition(playerWindow);
                } else {
                    player.seekTo(playerWindow, playerPosition);
                }
            }
        }

        try {
            mediaController.setFileName(mChapter.getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A fragment hidden from the user prepares without starting, so a page that is off screen
        // stays silent.
        player.setPlayWhenReady(shouldAutoPlay && getUserVisibleHint());
        player.setPlaybackSpeed(playbackSpeed);

        // Prepares only once per new player; for local playback a source is built only for a file:
        // URI, but the flag is cleared in either case.
        if (mPlayerStateProvider.isPlayerNeedsPrepare() && (null != contentUri)) {
            if (mPlayLocal) {
                if ("file".equals(contentUri.getScheme())) {
                    MediaSource mediaSource = buildMediaSource(contentUri);
                    // resetPosition is the inverse of the seek condition above, so a seek made
                    // there (a restored or a resume position) survives prepare.
                    player.prepare(mediaSource, !shouldRestorePosition && playerPosition <= 0L);
                }
            } else {
                MediaSource mediaSource = buildMediaSource(contentUri);
                player.prepare(mediaSource, !shouldRestorePosition && playerPosition <= 0L);
            }
            mPlayerStateProvider.setPlayerNeedsPrepare(false);
        }
    }

    /**
     * Keeps position, auto-play and window before releasing; a fixed window sets the restore flag,
     * with its position, or C.TIME_UNSET when it cannot be seeked, which makes preparePlayer seek
     * to the default position instead.
     */
    private void releasePlayer() {
        if (player != null) {
            playerPosition = player.getCurrentPosition();
            shouldAutoPlay = player.getPlayWhenReady();
            shouldRestorePosition = false;
            Timeline timeline = player.getCurrentTimeline();
            if (timeline != null) {
                playerWindow = player.getCurrentWindowIndex();
                Timeline.Window window = timeline.getWindow(playerWindow, new Timeline.Window());
                if (!window.isDynamic) {
                    shouldRestorePosition = true;
                    playerPosition = window.isSeekable ? player.getCurrentPosition()
                            : C.TIME_UNSET;
                }
            }
            player.release();
            player = null;
            mTrackSelector = null;
        }
    }

    /**
     * The type comes from the extension of the last path segment; the HLS source also receives
     * mContentKey, and any type other than 2 or 3 throws IllegalStateException.
     */
    private MediaSource buildMediaSource(Uri uri) {
        int type = Util.inferContentType(uri.getLastPathSegment());
        MediaSource mediaSource;
        switch (type) {
            case 2: // HLS
                mediaSource = new HlsMediaSource(uri, mContentKey, mediaDataSourceFactory,
                        mainHandler, null);
                break;
            case 3: // other
                mediaSource = new ExtractorMediaSource(uri, mediaDataSourceFactory,
                        new DefaultExtractorsFactory(), mainHandler, null);
                break;
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }

        return mediaSource;
    }

    /**
     * Returns a new DataSource factory.
     * @return A new DataSource factory.
     */
    private DataSource.Factory buildDataSourceFactory() {
        // Uses the fragment's own meter so bandwidth samples feed both the adaptive track
        // selection and the bitrate label.
        return buildDataSourceFactory(BANDWIDTH_METER);
    }

    /**
     * Returns a new DataSource factory.
     *
     * @param bandwidthMeter A DefaultBandwidthMeter to obtain current bandwidth during initial
     *     loading.
     * @return A new DataSource factory.
     */
    private DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // DefaultDataSourceFactory serves local URIs itself and hands http and https to the HTTP
        // factory below.
        return new DefaultDataSourceFactory(getContext(), bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter));
    }

    /** Returns a new HttpDataSource factory.
     *
     * @param bandwidthMeter A DefaultBandwidthMeter to obtain current bandwidth during initial
     *     loading.
     * @return A new HttpDataSource factory.
     */
    private HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // Each HTTP failure inside the player is written to the request log with a "[player
        // internal]" prefix; a failure while logging is only printed.
        return new DefaultHttpDataSourceFactory("ExoPlayer2.0", bandwidthMeter, new DefaultHttpDataSourceFactory.HttpExceptionListener() {
            @Override
            public void onHttpException(String requestUrl, String method, String stackTrace) {
                try {
                    LogWriterManager.getInstance().writeRequestLog(method, requestUrl, "[player internal]\n" + stackTrace);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showControls() {
        // The controller stays hidden while a network notice is showing or the full-screen guide
        // is visible.
        if (!mPlayerStateProvider.isInternalNoticeViewShowing()
                && null != mediaController
                && (null == mFullScreenGuideView || mFullScreenGuideView.getVisibility() != View.VISIBLE) ) {
            mediaController.show();
        }
    }

    /**
     * UnPause --> Start to record
     */
    private void saveThreadStart() {
        // Cancels any earlier task so only one periodic reporter runs, and reuses the Timer unless
        // saveThreadStop discarded it; the first run is 30 seconds after scheduling, then every 30
        // seconds.
        isSaveThread = true;
        if (mSaveRecordTimer == null) {
            mSaveRecordTimer = new Timer();
        }
        if (mSaveRecordTask != null) {
            mSaveRecordTask.cancel();
        }

        mSaveRecordTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread and reports only while the player is READY and the
                // first record of the chapter has been sent.
                if (isSaveThread) {
                    try {
                        if (null != player
                                && player.getPlaybackState() == ExoPlayer.STATE_READY
                                && mFirstRecorded) {
                            doRequestSaveRecord(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        mSaveRecordTimer.schedule(mSaveRecordTask, 30000, 30000);
    }

    /**
     * Stop recorder method: 1.When {#PlayerFragment#SavePlayPosition()} been called. 2.When video completely played .
     *
     * @throws Exception
     */
    private void saveThreadStop() throws Exception {
        // Both Timer and task are set to null because a cancelled Timer cannot schedule again;
        // saveThreadStart then creates a new one.
        try {
            isSaveThread = false;
            // While switching chapter cannot record lesson_start event if this been reset here.
            mFirstRecorded = false;
            if (mSaveRecordTimer != null) {
                mSaveRecordTimer.cancel();
            }
            if (mSaveRecordTask != null) {
                mSaveRecordTask.cancel();
            }
            mSaveRecordTimer = null;
            mSaveRecordTask = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is sent in limited-time train mode or while the duration is unknown or 0; a duration
     * of 600,500 ms and a position of 125,900 ms are sent as "600" and "125" together with the
     * heartbeat's played seconds.
     */
    private void doRequestSaveRecord(boolean isFirst) throws Exception {
        if (null != player && !trainModeSparse.get(0)) {
            long totalTime = player.getDuration() / 1000;
            long currentTime = player.getCurrentPosition();
            long endTime = currentTime == 0 ? 0 : currentTime / 1000;
            if (totalTime > 0) {
                uuid = heartbeatTicker.getCacheKey(mChapter.getId());
                long actualWatchDuration = heartbeatTicker.getPlayedSeconds();
                analyticsPresenter.track(getActivity(), mCourseId, mChapter.getId(), String.valueOf(totalTime)
                        , String.valueOf(endTime), String.valueOf(actualWatchDuration), uuid, isFirst);
            }
        }
    }

    /**
     * Both arguments are milliseconds: a 600,000 ms duration with a 30,000 ms position is sent as
     * "600" and "30", always as a first record.
     */
    private void saveSeekRecord(long totalTime, long settingTime) {
        long positionSecond = totalTime / 1000;
        long endTime = settingTime == 0 ? 0 : settingTime / 1000;
        long actualWatchDuration = heartbeatTicker.getPlayedSeconds();
        uuid = heartbeatTicker.getCacheKey(mChapter.getId());

        analyticsPresenter.track(getActivity(), mCourseId, mChapter.getId(), String.valueOf(positionSecond)
                , String.valueOf(endTime), String.valueOf(actualWatchDuration), uuid, true);
    }

    /**
     * Save imediatley!
     */
    private void saveLocalPlayPosition() {
        // Only for local or state-3 chapters of a signed-in user; if the stored second had already
        // reached the end it is reset to 0, otherwise it takes the current position.
        try {
            if (mArguments != null && (mArguments.getBoolean(CONTENT_LOCAL_EXTRA, false) || mChapter.getState() == 3) && Constant.isLogin()) {
                if (mLastSecond >= player.getDuration() / 1000) {//已看视频结束
                    mLastSecond = 0;
                } else {
                    mLastSecond = (int) (player.getCurrentPosition() / 1000);
                }

                mChapter.setLastTime(String.valueOf(mLastSecond));
                mChapter.setUser_id(Constant.getUserId());
                try {
                    // Finish rate is 100 at or past the end, else a percentage: 90 s of a 360,000
                    // ms video gives 90 / 360 * 100 = 25.0.
                    if (mLastSecond >= player.getDuration() / 1000) {
                        mChapter.setFinishRate(String.valueOf(100));
                    } else {
                        float particularProgress = (mLastSecond / (float) (player.getDuration() / 1000)
                        ) * 100;
                        mChapter.setFinishRate(String.valueOf(particularProgress));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final DbUtils dbUtils = ChapterStore.getInstance().getDbHelper(getActivity().getApplicationContext());
                dbUtils.configAllowTransaction(true);
                // The task keeps the chapter object it saw here, so switching mChapter later does
                // not change which row is updated; only the lastTime and finishRate columns of the
                // row with this lessonId are written, on a pool thread.
                final Chapter savedChapter = mChapter;
                ThreadPools.EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dbUtils.update(savedChapter, WhereBuilder.b("lessonId", " = ", savedChapter
                                    .getId()), "lastTime", "finishRate");
                        } catch (DbException ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Login comes first; the user's chapters not in state 3 are then counted against
     * DownloadService.MAX_DONWLOAD_ADDING_COUNT, and only below that limit does the existence
     * check run.
     */
    private void downloadCurrentChapter() {
        try {
            // Step 1.
            if (!Constant.isLogin()) {
                // Prompt the user to log in firstly while trying to download but not logged in.
                ViewUtils.showToast(getActivity(), getString(R.string.please_login_to_download));
            } else {
                long totalDownloadedCount = ChapterStore.getInstance().getDbHelper(getActivity()).count(Selector
                        .from(Chapter.class).where("user_id", "=", Constant.getUserId()).and("state", "!=", 3));
                // Step 2.
                if (totalDownloadedCount >= DownloadService.MAX_DONWLOAD_ADDING_COUNT) {
                    Toast.makeText(getActivity(), String.format(getResources().getString(R.string.
                                    download_count_over_than_limit_notice), DownloadService.MAX_DONWLOAD_ADDING_COUNT)
                            , Toast.LENGTH_SHORT).show();
                } else {
                    // Step 3.
                    checkExistsAndDownload();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any stored row for this user and lesson, whatever its state, counts as already downloaded.
     */
    private void checkExistsAndDownload() throws DbException {
        if (ChapterStore.getInstance().getDbHelper(getActivity()).count(Selector.from(Chapter
                .class).where("user_id", "=", Constant.getUserId()).and("lessonId", "=", mChapter.getId())) != 0) {
            ViewUtils.showToast(getActivity(), getString(R.string.has_downloaded_notice));
        } else {
            // Step 4.
            checkNetworkToDownload();
        }
    }

    /**
     * Wi-Fi sends the request right away; on mobile data a user with mobile downloads off only
     * sees an information dialog, while others must confirm; with no connection a toast is shown.
     */
    private void checkNetworkToDownload() {
        if (SystemUtils.isWifiConnected(getActivity())) {
            sendDownloadBroadcast();
        } else if (SystemUtils.isMobileConnected(getActivity())) {
            // No, allow download in WIFI only.
            if (!CtoApplication.getInstance().getUserInfo().isMobileDownloadEnabled()) {
                new ConfirmDialog(getActivity(), getString(R.string.confirm)
                        , getString(R.string.config_unable_download_in_mobile_network)
                        , getString(R.string.sure_text), null, new ConfirmDialog.ButtonListener() {
                    @Override
                    public void onClickOKButton() {

                    }

                    @Override
                    public void onClickCancelButton() {

                    }
                }).show();
            } else {
                new ConfirmDialog(getActivity(), getString(R.string.confirm)
                        , getString(R.string.download_in_mobile_network)
                        , getString(R.string.continue_download)
                        , getString(R.string.dismiss_text), new ConfirmDialog.ButtonListener() {
                    @Override
                    public void onClickOKButton() {
                        sendDownloadBroadcast();
                    }

                    @Override
                    public void onClickCancelButton() {

                    }
                }).show();
            }
        } else {
            ViewUtils.showToast(getActivity(), getString(R.string.network_not_connected));
        }
    }

    /**
     * With too little space, storage location 1 with an external total size of 0 gets the
     * removed-storage message and anything else the shortage message; if the space check itself
     * throws, the request is still sent.
     */
    private void sendDownloadBroadcast() {
        try {
            if (!FileUtils.hasEnoughSpace(CtoApplication.getInstance().getNormalPrefs().getStorageLocation())) {
                if (CtoApplication.getInstance().getNormalPrefs().getStorageLocation() == 1 && StorageUtils.getExternalTotalSize() == 0) {
                    CtoApplication.getInstance().showToastRes(R.string.notice_download_faile_by_storage_removed);
                    return;
                } else {
                    CtoApplication.getInstance().showToastRes(R.string.notice_download_faile_by_space_shortage);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The chapter is stamped with the current user id before it goes into the broadcast.
        Intent intent = new Intent("cto51.enterprise.action_download_from_player_video");
        mChapter.setUser_id(Constant.getUserId());
        intent.putExtra("chapter_data", mChapter);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Fades out the gesture indicator.
     */
    private void endGesture() {
        // Fades the overlay to transparent, then sets it GONE and back to full alpha so the next
        // gesture shows it opaque.
        if (mGestureContainer != null && mGestureContainer.getVisibility() == View.VISIBLE) {
            //Low compatibility Mode, Change it to ValueAnimator?
            ViewPropertyAnimator propertyAnimator = mGestureContainer.animate();
            propertyAnimator.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mGestureContainer.setVisibility(View.GONE);
                    mGestureContainer.setAlpha(1);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            propertyAnimator.alpha(0.0f).setInterpolator(new AccelerateInterpolator(1.5f)).start();
        }
    }

    /**
     * Also pushes the flag to the adapter when it exists; otherwise initPlayListView picks it up
     * later.
     */
    public void changePlayEnable(boolean enable) {
        mPlayEnable = enable;
        if (mPlayListAdapter != null) {
            mPlayListAdapter.setPlayable(enable);
        }
    }

    /**
     * Both go through the controller's player; pause checks that player for null, and any
     * exception is only printed.
     */
    private void play() {
        try {
            mediaController.getPlayer().setPlayWhenReady(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pause() {
        try {
            if (null != mediaController.getPlayer()) {//Maybe null due to switching chapter immediately after quiting playing at first time which request for net-trafic notifying.
                mediaController.getPlayer().setPlayWhenReady(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCourseDetail(CourseDesc desc) {
        this.mDesc = desc;
    }

    /**
     * Needs mBigPlay, so it must not be called before onViewCreated.
     */
    public void showBigPlayButton(boolean show) {
        mBigPlay.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public boolean bigPlayButtonShown() {
        return null != mBigPlay && mBigPlay.getVisibility() == View.VISIBLE;
    }

    /**
     * Showing inflates the stub on first use, and hiding before any inflate returns at once;
     * visibility changes only when course details exist, and each call loads the image again and
     * shows the back button.
     */
    public void showCourseImage(boolean show) {
        if (show) {
            if (null == mPlayerCourseIv) {
                mPlayerCourseIv = (ImageView) mCourseIvStub.inflate();
            }
        } else if (mPlayerCourseIv == null) {
            return;
        }

        if ((null != mPlayerCourseIv) && (null != mDesc)) {
            mPlayerCourseIv.setVisibility(show ? View.VISIBLE : View.GONE);
            Glide.with(getContext()).load(mDesc.getImgUrl()).crossFade().into(mPlayerCourseIv);
            if (null != mIVideoUIControl) {
                mIVideoUIControl.onBackButtonShow(true);
            }
        }
    }

    /**
     * Works only while the first-full-screen preference is set; show 0 displays the guide,
     * remembers playWhenReady, pauses and hides the controller, and show 1 hides it again.
     * ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE is 0 and PORTRAIT is 1, so landscape shows the
     * guide and portrait hides it.
     */
    private void showGuideView(int show) {
        if (!CtoApplication.getInstance().getNormalPrefs().isFirstFullScreen()) { //from setting page
            return;
        }

        if (mFullScreenGuideView == null && null != mGuideStub) {
            mFullScreenGuideView = mGuideStub.inflate();
        }

        if (null != mFullScreenGuideView) {
            // Tapping the guide hides it, clears the first-full-screen preference and starts
            // playback if the player is paused.
            mFullScreenGuideView.findViewById(R.id.player_first_guide_root).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideGuideViewWhenCancel();

                    CtoApplication.getInstance().getNormalPrefs().setFirstFullScreen(false);

                    if (player != null) {
                        if (!player.getPlayWhenReady()) {
                            play();
                        }
                    }
                }
            });

            switch (show) {
                case 0:

                    mFullScreenGuideView.setVisibility(View.VISIBLE);
                    mPlayerStateProvider.setPreviousPlayWhenReady(player.getPlayWhenReady());
                    try {
                        pause();
                        mediaController.hide();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case 1:
                    hideGuideViewWhenCancel();
                    break;
                default:
                    break;
            }
        }
    }

    private void hideGuideViewWhenCancel() {
        // Resumes playback only if the player was playing when the guide appeared.
        if ((null != mFullScreenGuideView) && (mFullScreenGuideView.getVisibility() == View.VISIBLE)) {
            mFullScreenGuideView.setVisibility(View.GONE);
            if (mPlayerStateProvider.getPreviousPlayWhenReady()) {
                play();
            }
        }
    }

    /**
     * Local mode hides download and quality; quality is also hidden in limited-time train mode.
     */
    private void controllerLocalMode(boolean localMode) {
        if (null != mediaController) {
            mediaController.setPlayLocal(localMode);
            mediaController.setDownloadAndHSDVisibility(!localMode, !localMode && !trainModeSparse.get(0, false));
        }
    }

    private void internalChapterChange(Chapter chapter) {
        if (mInternalChapterChangeListener != null) {
            mInternalChapterChangeListener.onChapterChangeInternal(chapter);
        }
    }

    /**
     * Saves the outgoing chapter and drops its guard entry so it can be saved again later; a
     * state-3 chapter takes the local path with its low URL, any other goes remote. Auto-play is
     * forced, the countdown is stopped and a new progress reporter is started.
     */
    @Override
    public void onChapterChange(Chapter chapter) {
        if (chapter != null) {
            savePlayPosition();
            mPositionSaveState.remove(mChapter.getId());
            mChapter = chapter;
            shouldAutoPlay = true;

            if (chapter.getState() == 3) {
                try {
                    mPlayLocal = true;
                    mChapterId = chapter.getId();
                    contentLowUri = Uri.parse(chapter.getLowUrl());
                    playLocalVideo(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                playRemoteVideo(chapter);
            }

            stopTimer();
            saveThreadStart();//开始记录
        }
    }

    @Override
    public void onBatteryChange(boolean charging, int level, int scale) {
        if (mediaController != null) {
            try {
                mediaController.setBatteryInfo(charging, level);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean getFavorite() {
        return null != mIVideoUIControl && mIVideoUIControl.getFavorite();
    }

    @Override
    public boolean showFavorite() {
        return null != mIVideoUIControl && mIVideoUIControl.showFavorite();
    }

    @Override
    public boolean showDownload() {
        // Download is offered unless limited-time train mode is on.
        return !trainModeSparse.get(0, false);
    }

    @Override
    public boolean showShare() {
        return null != mIVideoUIControl && mIVideoUIControl.showShare();
    }

    @Override
    public boolean showMore() {
        // Extra actions are hidden only when both train flags are set.
        return !trainModeSparse.get(0) || !trainModeSparse.get(1);
    }

    @Override
    public void onRetryRequestClick() {
        try {
            doRequestPlayList(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == ExoPlayer.STATE_ENDED && !mediaController.isShowing()) {
            showControls();
        }

        // Track paused time so that it is excluded from the actual watching time.
        if (!playWhenReady) {
            // Pause timing: pausing at uptime 10,000 and resuming at 13,000 adds 3,000 to
            // mStartTime, so paused time is left out of watching time.
            if (pausedTime == 0) {
                pausedTime = SystemClock.uptimeMillis();
            }
        } else {
            //After resuming playing, Adding these milliseconds to start time.
            if (pausedTime != 0) {
                mStartTime += (SystemClock.uptimeMillis() - pausedTime);
                pausedTime = 0;
            }
        }

        switch (playbackState) {
            // The loading view always appears while buffering; the controller is also hidden when
            // the big play button is showing.
            case ExoPlayer.STATE_BUFFERING:
                /*when PlayerControllerView appears, do not show Image Rate*/
                if (bigPlayButtonShown()) {
                    showLoadingRate();
                    if (mediaController != null) {
                        mediaController.hide();
                    }
                } else {
                    showLoadingRate();
                }

                if (playWhenReady) {
                    // Starting from 0, this stores the uptime when buffering began; READY later
                    // moves mStartTime by the gap, so with mStartTime 1,000, buffering from 50,000
                    // and ready at 53,000, mStartTime becomes 4,000.
                    startBufferTime = SystemClock.uptimeMillis() - startBufferTime;
                }
                heartbeatTicker.pause();
                break;
            case ExoPlayer.STATE_READY:
                try {
                    // The first READY while playing starts timing, sends the opening record and
                    // marks it sent, which also allows the periodic reporter to run.
                    if (!mFirstRecorded && playWhenReady) {
                        // Make sure that lesson_start be recorded just once and reset start-time.
                        mStartTime = SystemClock.uptimeMillis();

                        doRequestSaveRecord(true);
                        mFirstRecorded = true;
                    } else if (startBufferTime != 0 && playWhenReady) {
                        // Resetting start-time after buffering finished.
                        mStartTime = mStartTime + SystemClock.uptimeMillis() - startBufferTime;
                        startBufferTime = 0;
                    } else if (playWhenReady && (mStartTime == 0)) {
                        resetStartTime();
                    }

                    if (playWhenReady) {
                        heartbeatTicker.resume();
                    } else {
                        heartbeatTicker.pause();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // In small-window mode the host gets a 16:9 height once; a 1080-pixel-wide screen
                // gives 1080 * 9 / 16 = 607 in integer arithmetic.
                if (!mVideoSizeConfig && mediaController.isSmallWindowMode()) {
                    if (null != mIVideoUIControl) {
                        int width = ViewUtils.getScreenWidth(getActivity());
                        if (width != 0) {
                            int height = width * 9 / 16;
                            mIVideoUIControl.onVideoSizeGetter(ViewGroup.LayoutParams.MATCH_PARENT, height);
                        }
                    }
                    mVideoSizeConfig = true;
                }
                mFirstInit = false;
                if (!mediaController.isShowing() && !mPositionLabelShown) {
                    showControls();
                }

                /*Whenever player is playing, record it for resume.*/
                if (playWhenReady) {
                    // Once set this is never cleared here, so savePlayPosition sends a final
                    // record for any later chapter as well.
                    mPlayerStateProvider.setPlayerHasPlay(true);

                    //Hide BigPlay btn and Course Image(maybe not existed) when playing
                    if (bigPlayButtonShown()) {
                        showBigPlayButton(false);
                        showCourseImage(false);
                    }
                }
                // The countdown task starts on the first READY while playing and then runs until
                // stopTimer.
                if (!mTimerStarted) {
                    if (playWhenReady) {
                        startCountdown();
                    }
                }

                closeLoadingRate();
                break;
            case ExoPlayer.STATE_ENDED:
                // At the end playback is stopped and the saved position zeroed, so a rebuild
                // starts from the beginning; the countdown task handles moving on.
                mPlayNext = false;
                player.setPlayWhenReady(false);
                playerPosition = 0L;
                closeLoadingRate();
                break;
        }
    }

    @Override
    public void onConnectStateChange(int connectState) {
        try {
            if (mLastConnectState != connectState) {
                mLastConnectState = connectState;
                if (!mPlayLocal) {
                    if (CtoApplication.getInstance().getUserInfo().isVip()) {
                        showNoticeWhenNetChange(connectState, false);
                    } else {
                        showNoticeWhenNetChange(connectState, true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLandScapeSwitch(int orientation) {
        if (null != mIVideoUIControl)
            mIVideoUIControl.onBackButtonShow(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Show/hide custom view of guide after orientation change.
        showGuideView(orientation);

        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            try {
                if (mPlayListAdapter != null) {
                    mPlayListAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onChapterNeedBuy() {
        closeLoadingRate();
    }

    /**
     * Marks the fragment resumed and runs the init path with auto-play forced; resumePlayer falls
     * back to this when auto-play on resume is off.
     */
    public void onRequestPrepareInController() {
        mResumed = true;
        initResumeFunction(true);
    }

    @Override
    public void onPlay(Uri curContentUriLow, Uri curContentUriHigh, String curContentKey) {
        controllerLocalMode(mPlayLocal);

        //Making sure that uuid will be generated again on other-ways-internal-chapter-change mode
        uuid = null;
        heartbeatTicker.clearCache();
        heartbeatTicker.reset();
        mFirstRecorded = false;
        playSpecificChapter(curContentUriLow, curContentUriHigh, curContentKey, mChapter
                , !SystemUtils.isWifiConnected(CtoApplication.getInstance()));

        internalChapterChange(mChapter);
    }

    @Override
    public void onResourceFailed() {
        restorePreviousChapter();
    }

    @Override
    public void onPlayCancel() { //Verify file or get resource fail
        restorePreviousChapter();
    }

    /**
     * Used when a switch fails: the adapter goes back to highlighting the last played chapter, and
     * local mode is restored if that chapter has state 3.
     */
    private void restorePreviousChapter() {
        if (mPreviousChapter != null) {
            if (mPreviousChapter.getState() == 3) {
                mPlayLocal = true;
                controllerLocalMode(true);
            }
            //mPreviousChapter is clicked for false switching.
            if (mPlayListAdapter != null) {
                mPlayListAdapter.setCurrentChapter(mPreviousChapter);
            }
        }
    }

    @Override
    public void onResourcesGotButNetLimited(boolean innerChapter) {
        if (mediaController != null) {
            try {
                mediaController.hide();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        showInternalNotice(R.string.player_limit_notice_and_guide, false);
    }

    @Override
    public void onRequestFailed() {
        closeLoadingRate();
    }

    @Override
    public void onPlayOnLine(String curContentKey) {
        mContentKey = curContentKey;
        playRemoteVideo(mChapter);
    }

    @Override
    public void onQuitButtonPress() {
        getActivity().finish();
    }

    @Override
    public void onRequestPlayList() {
    }

    @Override
    public void onVerifyFinish() {
        playLocalVideo();
    }

    @Override
    public void onVerifyFailed() {
        if (null != mediaController)
            mediaController.hide();
        releasePlayer();
        closeLoadingRate();
    }

    @Override
    public void onVerifyFailedDialogClick() {
        //HotFix: Exit page when verify failed happens.
        if (!mPlayerStateProvider.isDynamicPrepare()) {
            getActivity().finish();
        }
    }

    @Override
    public void onPageInfo(int totalItem, int totalPage) {
        mTotalItem = totalItem;
        mTotalPageNum = totalPage;
    }

    @Override
    public void onGetList(ArrayList<Chapter> chapterList) {
        judgeLoadListFinish();
        mChapterList = chapterList;
        mediaController.setPlayList(mSwipeRefreshView);
        mPlayListAdapter.setPlayable(mPlayEnable);
        mPlayListAdapter.setChapterList(mChapterList);

        if (mAutoPlayNext) {
            int[] nextChapterInfo = new int[2];
            nextAvailableChapter(mChapter, nextChapterInfo);
            if (mPositionByChapter != -1 && (mPlayListAdapter.getItemCount() > mPositionByChapter + 1)
                    || mPlayListAdapter.getItemCount() == mTotalItem) {
                if (mPlayListAdapter.getItemCount() == mPositionByChapter + 1) {
                    closeLoadingRate();
                    processNoNextChapter();
                } else {
                    getNextFromAdapterAndPlay(mPositionByChapter);
                }
            } else {
                // List を取得し、自動再生
                mPageNum++;
                doRequestPlayList(true);
            }
        }
    }

    @Override
    public void onListLoadFail() {
        try {
            judgeLoadListFinish();
            if (!SystemUtils.isNetworkAvailable(getActivity())) {
                mediaController.initNetErrorView(this, LoadingView.ErrorType.NOTCONNECTED);
            } else {
                mediaController.initNetErrorView(this, LoadingView.ErrorType.RESPONSE_FAILURE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onControllerStateChange(int layerWindowState) {
        switch (layerWindowState) {
            case CONTROLLER_STATE_START:
                // Remote playback off Wi-Fi is paused behind the traffic notice.
                if (!SystemUtils.isWifiConnected(CtoApplication.getInstance()) && !mPlayLocal) {
                    pausePlayer();
                    showInternalNotice(R.string.player_mobile_net_traffic_notice, true);
                    if (mediaController != null)
                        try {
                            mediaController.hide();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLockStateChange(boolean locked) {
        mPlayerStateProvider.setTouchLocked(locked);
    }

    @Override
    public boolean getLockState() {
        return mPlayerStateProvider.isTouchLocked();
    }

    @Override
    public void onBusinessSuccess(String url) {
    }

    @Override
    public void onBusinessFailed(String url, String errorMsg) {

    }

    public void updateFavoriteState() {
        try {
            if (mediaController != null) {
                mediaController.updateFavoriteState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * gesture manipulate section
     */
    @Override
    public void onVideoSeek(int offsetMs, long positionMs, int vel) {
        if (offsetMs > 0) {
            mGestureImage.setImageResource(R.drawable.ic_player_fast_forward);
        } else {
            mGestureImage.setImageResource(R.drawable.ic_player_fast_backward);
        }
        if (positionMs > 0) {
            mGestureContainer.setVisibility(View.VISIBLE);
        }
        // The text is the sign, the absolute offset and the target position, plus " xN" when
        // vel > 1; for example vel 2 adds " x0.5".
        String delta = String.format("%s%s (%s)%s", offsetMs >= 0 ? "+" : "-",
                FormatUtils.formatMillisDuration(Math.abs(offsetMs)), FormatUtils.formatMillisDuration(positionMs),
                vel > 1 ? String.format(" x%.1g", 1 / (double) vel) : "");
        mGestureText.setText(delta);
    }

    /**
     * The factor of brightness.
     */
    private float mBrightness;

    @Override
    public void onBrightnessSlide(float percent) {
        try {
            WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
            float currentBrightness = layoutParams.screenBrightness;
            if (currentBrightness < 0) {
                currentBrightness = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
            }
            // The sum is clamped to 0.01..1, then given a floor of 0.05 before being written to
            // the window.
            float brightness = layoutParams.screenBrightness = Math.min(Math.max(currentBrightness + percent, 0.01f), 1f);
            if (layoutParams.screenBrightness > 1.0f) {
                layoutParams.screenBrightness = 1.0f;
            } else if (layoutParams.screenBrightness < 0.05f) {
                layoutParams.screenBrightness = 0.05f;
            }
            if (mBrightness < 0) {
                mBrightness = getActivity().getWindow().getAttributes().screenBrightness;
                if (mBrightness <= 0.00f) {
                    mBrightness = 0.50f;
                }
                if (mBrightness < 0.01f) {
                    mBrightness = 0.01f;
                }
            }
            getActivity().getWindow().setAttributes(layoutParams);
            mGestureImage.setImageResource(R.drawable.ic_player_bright);
            mGestureContainer.setVisibility(View.VISIBLE);
            int percentInt = Math.round(brightness * 100);
            if (mGestureText != null) {
                mGestureText.setText(percentInt + "%");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Maximum music-stream volume read in onViewCreated; the percentage in onVolumeSlide divides
     * by it.
     */
    private int mMaxVolume;

    @Override
    public void onVolumeSlide(int volume) {
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        if (volume != mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
        }
        int volumePercent = volume * 100 / mMaxVolume;
        mGestureContainer.setVisibility(View.VISIBLE);
        int resourceId = R.drawable.ic_player_volume_0;
        if (volumePercent <= 0) {
            resourceId = mVolumeDrawables[0];
        } else if (volumePercent > 0 && volumePercent <= 20) {
            resourceId = mVolumeDrawables[1];
        } else if (volumePercent > 20 && volumePercent <= 35) {
            resourceId = mVolumeDrawables[2];
        } else if (volumePercent > 35 && volumePercent <= 50) {
            resourceId = mVolumeDrawables[3];
        } else if (volumePercent > 50 && volumePercent <= 65) {
            resourceId = mVolumeDrawables[4];
        } else if (volumePercent > 65 && volumePercent <= 80) {
            resourceId = mVolumeDrawables[5];
        } else if (volumePercent > 80 && volumePercent <= 95) {
            resourceId = mVolumeDrawables[6];
        } else if (volumePercent > 95) {
            resourceId = mVolumeDrawables[7];
        }
        mGestureImage.setImageResource(resourceId);
        mGestureText.setText(String.valueOf(volumePercent) + "%");
    }

    @Override
    public void onTouchEnd() {
        endGesture();
    }

    @Override
    public boolean getTouchEnable() {
        return !mPlayerStateProvider.isTouchLocked();
    }

    @Override
    public boolean getDeclinedPlayByNet() {
        return mPlayerStateProvider.isPausedByNetChange();
    }

    @Override
    public boolean getDeclinedPlayByVip() {
        return mPlayerStateProvider.isDeclinedPlayByVip();
    }

    // Timer related

    private void stopTimer() {
        try {
            if (null != mCountdownTimer) {
                mCountdownTimer.cancel();
            }

            if (null != mCountdownTimerTask) {
                mCountdownTimerTask.cancel();
            }

            mTimerStarted = false;
            mCountdownTimer = null;
            mCountdownTimerTask = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts only when a player exists and reports a non-zero duration; the login state is read
     * once, and the task then runs every second on the Timer thread and hands results to MyHandler
     * on the main thread.
     */
    private void startCountdown() {
        if (player != null && (player.getDuration() != 0)) { //when onLoad for 1st time done!
            mTimerStarted = true;
            mCountdownLabelShown = false;
            final boolean isLoginFlag = Constant.isLogin();
            mCountdownTimerTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (player != null && (!trainModeSparse.get(0) || !trainModeSparse.get(1))) {//非训练模式??
                            long totalTime = player.getDuration();
                            long curPosTime = player.getCurrentPosition();
                            if (isLoginFlag) {
                                // With a signed-in user: past the end it asks for the next
                                // chapter, otherwise it counts down; a 120,000 ms video at 116,500
                                // ms leaves 3 seconds, at most COUNTDOWN_OFFSET, so PLAY_COUNTDOWN
                                // goes out with arg1 3.
                                if (totalTime > 0 && curPosTime > totalTime && !mPlayNext) {
                                    if (null != mHandler) {
                                        mHandler.sendMessage(mHandler.obtainMessage(PLAY_NEXT_CHAPTER, -1));
                                    }
                                } else {
                                    long seconds = (totalTime - curPosTime) / 1000;
                                    if (seconds <= COUNTDOWN_OFFSET && totalTime > 0) {
                                        if (null != mHandler) {
                                            mHandler.sendMessage(mHandler.obtainMessage(PLAY_COUNTDOWN, (int) seconds, -1));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            if (null == mCountdownTimer) {
                mCountdownTimer = new Timer();
            }
            mCountdownTimer.schedule(mCountdownTimerTask, 1000, 1000);//period 1000ms call time period
        }
    }

    /**
     * Count down or auto play next video on media controller.
     *
     * @param seconds Timer control value.
     */
    private void showCountdownLabel(int seconds) {
        // Shows the controller for 10 seconds if hidden, hides the position confirm button once
        // per countdown, and keeps the bottom label only while seconds is above 0.
        try {
            if (mediaController != null) {
                if (!mediaController.isShowing()) {
                    mediaController.show(10000);
                }
                if (!mCountdownLabelShown) {
                    mCountdownLabelShown = true;
                    mediaController.showPlayerPositionConfirmButton(false);
                }
                mediaController.showPlayerBottomLabel(seconds > 0);
                mediaController.setCountdownNoticeText(seconds);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves progress, then looks for the next playable chapter; if it lies within the loaded list
     * it plays now, if the search ran past the loaded items it loads the next page when fewer than
     * mTotalItem are loaded, and otherwise reports the end.
     */
    private void playNextChapter() {
        savePlayPosition();
        int size = mPlayListAdapter.getChapterCount();
        int[] nextChapterInfo = new int[2];
        nextAvailableChapter(mChapter, nextChapterInfo);
        if (nextChapterInfo[0]
                < size && mPositionByChapter != -1) { //如果在当前页面默认添加的缓存中下一张单元存在，直接播放下一张
            showLoadingRate();
            getNextFromAdapterAndPlay(mPositionByChapter);
        } else if (size == nextChapterInfo[0] || mPositionByChapter == -1) { //最后一张单元
            if (size < mTotalItem) {//播放列表中没有一页的课程总数，不换页，自动播放下一张课程
                showLoadingRate();
                mPageNum += 1;
                doRequestPlayList(true);
            } else { // 缓存长度大于等于列表总数，说明是播放到最后一张了
                processNoNextChapter();
            }
        }
    }

    /**
     * The end toast is skipped only in limited-time train mode without a purchase; playback is
     * paused, and remote playback not in portrait mode is switched to full screen.
     */
    private void processNoNextChapter() {
        if (!trainModeSparse.get(0) || trainModeSparse.get(1)) {
            ViewUtils.showToast(getActivity(), getActivity().getString(R.string.auto_play_to_last_chapter_notice));
        }
        pause();

        if (!mPlayLocal && !mPortraitMode) {
            switchLandScape();
        }
    }

    /**
     * Looking for next available chapter while player completely ends playing and space filled in.
     *
     * @param chapter        Current playing chapter
     * @param nextChapterMsg Container for next chapter message and blank space count
     */
    private void nextAvailableChapter(Chapter chapter, int[] nextChapterMsg) {
        // Recursion skips chapters that are not free; with the current chapter at 2, a chapter at
        // 3 with an empty duration and a playable one at 4, the result is slot 0 = 4, slot 1 = 1
        // and mPositionByChapter = 3, the index just before the chapter to play. In limited-time
        // train mode no chapter is free, so the search runs to the end of the loaded list.
        final int currentPosition = mPositionByChapter = mPlayListAdapter.indexOfChapter(chapter);
        if (mPositionByChapter != -1) {
            int chapterPosition = currentPosition + 1;
            Chapter nextChapter = mPlayListAdapter.getChapter(chapterPosition);
            if (null != nextChapter) {
                // NOT train mode & valid duration by parameter
                boolean isFree = !trainModeSparse.get(0) && !TextUtils.isEmpty(nextChapter.getDuration()) && !"0".equals(nextChapter.getDuration());
                if (isFree) {
                    // Valid position.
                    nextChapterMsg[0] = chapterPosition;
                } else {
                    // Train mode or promotional videos(Traversing position),
                    // 1.position 2.blank space count, then recurse.
                    nextChapterMsg[0] = chapterPosition;
                    nextChapterMsg[1]++;
                    nextAvailableChapter(nextChapter, nextChapterMsg);
                }
            } else {
                nextChapterMsg[0] = chapterPosition;
            }
        }
    }

    /**
     * Get next available chapter by an specific position
     *
     * @param position Original chapter's position
     */
    private void getNextFromAdapterAndPlay(final int position) {
        // Plays position + 1 through the adapter, which is the index found by
        // nextAvailableChapter, then starts a new progress reporter; offline it only shows a
        // toast.
        if (SystemUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
            mPlayListAdapter.playItem(position + 1);
            saveThreadStart();
        } else {
            ViewUtils.showToast(getActivity().getApplicationContext(),
                    getString(R.string.network_not_connected));
        }
    }

    private void showSwipeView() {
        if (null != mSwipeRefreshView) {
            mSwipeRefreshView.setRefreshing(false);
        }
    }

    @Override
    protected void removeFooterView() {
        if (mPlayListAdapter.isShowFooter()) {
            mPlayListAdapter.setShowFooter(false);
        }
    }

    /**
     * This should be called before {#mediaController} get setter methods and {#initMediaController()}.
     *
     * @param portraitMode Landscape mode or not.
     */
    public void setPortraitMode(boolean portraitMode) {
        // Takes effect only if set before initMediaController passes the mode to the controller.
        mPortraitMode = portraitMode;
    }

    /**
     * Switches to landscape by the full screen button, or notices the lock state when touch is locked.
     */
    public void switchLandScape() {
        // While touch is locked the controller is shown with a lock notice instead of switching;
        // autoSwitchLandScape below follows the same rule.
        if (null != mediaController) {
            if (mPlayerStateProvider.isTouchLocked()) {
                mediaController.show();
                mediaController.noticeLocked();
            } else {
                mediaController.performFullScreenBtnClick();
            }
        }
    }

    public void autoSwitchLandScape(int orientation) {
        if (null != mediaController) {
            if (mPlayerStateProvider.isTouchLocked()) {
                mediaController.show();
                mediaController.noticeLocked();
            } else {
                mediaController.autoSwitchLandScape(orientation);
            }
        }
    }

    public boolean isPlayerTouchLocked() {
        return mPlayerStateProvider.isTouchLocked();
    }

    /**
     * @return Allow fragment quit upon to exit by back or not in Activity
     */
    public boolean onExitByBack() {
        if (null != mediaController && mPlayerStateProvider.isTouchLocked()) {
            mediaController.show();
            mediaController.noticeLocked();
        }
        return !mPlayerStateProvider.isTouchLocked();
    }

    public void pausePlayer() {
        if (player != null) player.setPlayWhenReady(false);
    }

    /**
     * Without a player nothing happens; with auto-play on resume it just starts playback,
     * otherwise it runs the init path through onRequestPrepareInController.
     */
    public void resumePlayer() {
        if (player != null) {
            if (mPlayerStateProvider.isAutoPlayWhenResume()) {
                player.setPlayWhenReady(true);
            } else {
                onRequestPrepareInController();
            }
        }
    }

    public void setAutoPlayWhenResume(boolean needAutoPlay) {
        mPlayerStateProvider.setAutoPlayWhenResume(needAutoPlay);
    }

    /**
     * Reports playWhenReady, so a player that is buffering with play requested also counts as
     * playing.
     */
    public boolean isPlaying() throws Exception {
        if (player != null) {
            return player.getPlayWhenReady();
        }

        return false;
    }

    /**
     * Callback of visibility change of {#PlaybackControlView}
     *
     * @param visibility Visibility of {#PlaybackControlView}
     */
    @Override
    public void onVisibilityChange(int visibility) {
        // Any visibility other than VISIBLE counts as hidden and runs onHidden.
        if (visibility == View.VISIBLE) {
            onShown();
        } else {
            onHidden();
        }
    }

    @Override
    public void onTrackSelectionsChanged(TrackSelections<? extends MappingTrackSelector.MappedTrackInfo> trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        try {
            releasePlayer();
            resetStartTime();
            preparePlayer();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The handler of evaluated VIP video player.
     *
     * @return whether the VIP view was visible before this call
     */
    public boolean showVipView(boolean show) throws Exception {
        if (null == mVipView) {
            mVipView = mVipStub.inflate();
        }

        if (show) {
            if (null != mediaController) {
                mediaController.hide();
                mediaController.setEnabled(false);
            }
            closeLoadingRate();
            releasePlayer();
        } else {
            if (null != mediaController) {
                mediaController.setEnabled(true);
            }
        }

        //Real Action of Preparing.
        mPlayerStateProvider.setDeclinedPlayByVip(show);

        boolean wasShown = (null != mVipView) && (mVipView.getVisibility() == View.VISIBLE);
        if (null != mVipView) {
            mVipView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        return wasShown;
    }

    /**
     * Must be set before initArguments for the auto-play rule there to see the limited-time flag;
     * the download, quality, countdown and record paths read both keys each time they run.
     */
    public void setTrainMode(boolean limitedTime, boolean bought) {
        trainModeSparse.put(0, limitedTime);
        trainModeSparse.put(1, bought);
    }

    @Override
    public void onSeekChange(long fromPosition, long toPosition, long duration) {
        // Record seeks at most once per 30 seconds
        if (SystemClock.uptimeMillis() - lastSeek >= 30000L) {
            lastSeek = SystemClock.uptimeMillis();
            saveSeekRecord(duration, fromPosition);
            saveSeekRecord(duration, toPosition);
        }
    }

    @Override
    public void onPositionDiscontinuity() {

    }

    /**
     * Implemented by the host activity and picked up in onAttach; every call from this fragment is
     * skipped when no host implements it.
     */
    public interface IVideoUIControl {

        void onOrientationChangeByController(int orientation);

        /**
         * @param width  The new param' width
         * @param height The new param' height
         */
        void onVideoSizeGetter(int width, int height);

        void onMediaControllerShow(boolean visible);

        void onFavorite();

        boolean getFavorite();

        boolean showFavorite();

        boolean showShare();

        void onShare();

        void onBackButtonShow(boolean isShown);

        void onBigPlayClick();
    }

    /**
     * Told about each chapter started through onPlay, after playback has been set up.
     */
    public interface PlayerInternalChapterChangeListener {
        void onChapterChangeInternal(Chapter chapter);
    }

    /**
     * Player state provider.
     */
    private class PlayerStateProvider {
        //Field can be get properly only after #initArguments() gets called!!!
        private boolean mDeclinedPlayByVip = false;
        private boolean mPausedByNetChange; //Pause player because of connect state change
        private boolean mDynamicPrepare = false;
        private boolean playerNeedsPrepare;
        private boolean mAutoPlayWhenResume = true;
        private boolean mInternalNoticeViewShowing = false;
        private boolean mTouchLocked = false;
        private boolean mPreviousPlayWhenReady = false;
        private boolean mPlayerHasPlay = false;

        boolean isPausedByNetChange() {
            return mPausedByNetChange;
        }

        void setPausedByNetChange(boolean pausedByNetChange) {
            mPausedByNetChange = pausedByNetChange;
        }

        boolean isInternalNoticeViewShowing() {
            return mInternalNoticeViewShowing;
        }

        void setInternalNoticeViewShowing(boolean internalNoticeViewShowing) {
            mInternalNoticeViewShowing = internalNoticeViewShowing;
        }

        boolean isAutoPlayWhenResume() {
            return mAutoPlayWhenResume;
        }

        void setAutoPlayWhenResume(boolean autoPlayWhenResume) {
            mAutoPlayWhenResume = autoPlayWhenResume;
        }

        boolean isDynamicPrepare() {
            return mDynamicPrepare;
        }

        void setDynamicPrepare(boolean dynamicPrepare) {
            mDynamicPrepare = dynamicPrepare;
        }

        boolean isPlayerNeedsPrepare() {
            return playerNeedsPrepare;
        }

        void setPlayerNeedsPrepare(boolean playerNeedsPrepare) {
            this.playerNeedsPrepare = playerNeedsPrepare;
        }

        /**
         * Preparing only if controller does have a predetermined state before net changes.
         * @param mediaController MediaController
         * @return Can be prepared or not
         */
        boolean isPrepareWhenNetChange(PlaybackControlView mediaController) {
            // Needs a controller with a player, since it reads that player's playWhenReady; true
            // only when playback was paused by a network change and is still paused.
            return mPausedByNetChange && null != mediaController && !mediaController.getPlayer().getPlayWhenReady();
        }

        boolean isPrepareEnableWhenResume() {
            // Resume may build the player only outside dynamic-prepare mode and while VIP has not
            // declined playback.
            return !mDynamicPrepare && !mDeclinedPlayByVip;
        }

        boolean isTouchLocked() {
            return mTouchLocked;
        }

        /**
         * Status of press-to-lock of player
         * @param touchLocked locking control touch area of player or not
         */
        void setTouchLocked(boolean touchLocked) {
            mTouchLocked = touchLocked;
        }

        boolean getPreviousPlayWhenReady() {
            return mPreviousPlayWhenReady;
        }

        void setPreviousPlayWhenReady(boolean previousPlayWhenReady) {
            mPreviousPlayWhenReady = previousPlayWhenReady;
        }

        boolean isPlayerHasPlay() {
            return mPlayerHasPlay;
        }

        /**
         * Record only if player gets played.
         *
         * @param playerHasPlay Player has been played or not.
         */
        void setPlayerHasPlay(boolean playerHasPlay) {
            mPlayerHasPlay = playerHasPlay;
        }

        public boolean isDeclinedPlayByVip() {
            return mDeclinedPlayByVip;
        }

        public void setDeclinedPlayByVip(boolean mDeclinedPlayByVip) {
            this.mDeclinedPlayByVip = mDeclinedPlayByVip;
        }
    }

    /**
     * Created on the main thread in onViewCreated, so messages posted by the countdown Timer
     * thread are handled on the main thread where views can be touched; the weak reference lets
     * the fragment be collected while messages are queued.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<PlayerFragment> mOuter;

        public MyHandler(PlayerFragment outer) {
            mOuter = new WeakReference<>(outer);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PLAY_COUNTDOWN:
                    try {
                        mOuter.get().mPlayNext = false;
                        mOuter.get().showCountdownLabel(msg.arg1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case PLAY_NEXT_CHAPTER:
                    // Drops queued duplicates, and mPlayNext then ignores any that arrive later
                    // until a countdown message clears it.
                    removeMessages(PLAY_NEXT_CHAPTER);
                    if (!mOuter.get().mPlayNext) {
                        mOuter.get().stopTimer();
                        mOuter.get().playNextChapter();
                        mOuter.get().mPlayNext = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
