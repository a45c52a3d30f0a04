/*
 * Shows a course's video player above its introduction and chapter list, and decides when playback
 * starts. The course detail (onCourseDescUpdated) and the chosen chapter (onChapterSelected)
 * arrive in either order, and whichever comes second starts playback; playCurrentChapter prepares
 * it through PlayerPresenter with this activity as callback. onPlayIntent, given a playable
 * chapter, initializes PlayerFragment once and afterwards switches chapters on it. The flags and
 * the courseDesc and currentChapter fields are shared by lifecycle, orientation and fragment
 * callbacks, and resetState clears them when a new intent arrives.
 */
package com.evvifen.enterprise.course.detail;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.foundation.activities.BaseActivity;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.course.chapter.ChapterFragment;
import com.evvifen.enterprise.player.PlayerContract;
import com.evvifen.enterprise.player.PlayerFragment;
import com.evvifen.enterprise.player.PlayerPresenter;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.dimen.ViewUtils;

/**
 * 课程播放界面，包含播放器Fragment和课程简介/目录Fragment，处理章节、课程详情回调及播放控制。
 */
public class CoursePlayActivity extends BaseActivity
    implements View.OnClickListener, ChapterFragment.OnChapterSelectedListener,
    CourseDetailFragment.CourseDescListener, CourseDetailFragment.CourseActionListener,
    CourseDetailFragment.CourseStateListener, PlayerFragment.IVideoUIControl,
    PlayerFragment.PlayerInternalChapterChangeListener, PlayerContract.PlayUrlCallback {
  public static final String COURSE_ID_EXTRA = "course_id";
  public static final String RECORD_CHAPTER_KEY = "record_chapter_object_key";
  public static final String START_FROM_RECORD = "start_from_record";

  private static final String TAG = CoursePlayActivity.class.getSimpleName();

  private CourseDesc courseDesc;
  private Chapter currentChapter;
  private Chapter recordChapter;
  private CourseDetailFragment introFragment;
  private PlayerFragment playerFragment;
  /**
   * Read from the intent; while true, the next onChapterSelected plays recordChapter instead of
   * the selected chapter, then clears this flag.
   */
  private boolean startFromRecord = false;
  private boolean landscape = false;
  /**
   * Set in onPlayIntent once the player fragment is initialized; from then on chapters switch in
   * place and onPause/onResume no longer drive playback.
   */
  private boolean playerInitialized = false;
  private boolean paused = false;
  private boolean wasPlayingBeforePause = false;
  private boolean shouldResume = true;
  private boolean toastShown = false;
  private boolean detailLoaded = false;
  private boolean chapterLoaded = false;

  private String courseId;
  private int playerHeight;
  private FrameLayout playerContainer;
  private View backButton;
  private int originalUiVisibility;

  private boolean favoriteEnabled;
  private boolean favorite;

  private int resultCode = RESULT_OK;
  private String ownerUserId;

  private boolean needsSync;

  /**
   * Stored by onStatusChanged; playCurrentChapter prepares playback only when it is 1, and it is 0
   * until the first such call.
   */
  private int playerType;

  private String pvRefer;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (Constant.isLogin()) {
      ownerUserId = Constant.getUserId();
    }

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    // The starting UI flags are saved so that leaving landscape can restore them in
    // setFullscreenFlags.
    originalUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setStatusBarColor(Color.BLACK);
    }
    setContentView(R.layout.activity_course_play_activiy);
    readIntentExtras();
    playerContainer = (FrameLayout) findViewById(R.id.course_player_container);
    backButton = findViewById(R.id.player_btn_back);
    backButton.setOnClickListener(this);
    int width = ViewUtils.getScreenWidth(this);
    // The player gets a 16:9 box at full width, e.g. 1080 px wide gives 1080 * 9 / 16 = 607 px
    // after integer division; a width of 0 leaves the height at 0.
    if (width != 0) {
      playerHeight = width * 9 / 16;
    }
    setPlayerHeight(playerHeight);
    // The player fragment is created before the intro fragment because onCourseDescUpdated calls
    // playerFragment without a null check on the first delivery.
    initPlayerFragment();
    initIntroFragment();
  }

  private void initIntroFragment() {
    introFragment = CourseDetailFragment.newInstance(courseId);
    getSupportFragmentManager().beginTransaction().replace(R.id.course_intro_and_dir_container, introFragment).commit();
  }

  private void readIntentExtras() {
    Intent intent = getIntent();

    courseId = intent.getStringExtra(COURSE_ID_EXTRA);
    startFromRecord = intent.getBooleanExtra(START_FROM_RECORD, false);

    pvRefer = intent.getStringExtra("pv_refer_key");

    if (startFromRecord) {
      recordChapter = intent.getParcelableExtra(RECORD_CHAPTER_KEY);
    }
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent must come first, because resetState rereads the extras through getIntent.
    setIntent(intent);
    String before = this.courseId;
    resetState();
    // The new intent must carry a course id, since it is dereferenced here; fragments are replaced
    // only when the id changed, so the same course keeps its player.
    if (!this.courseId.equals(before)) {
      initPlayerFragment();
      initIntroFragment();
    }
  }

  private void initPlayerFragment() {
    playerFragment = new PlayerFragment();
    getSupportFragmentManager().beginTransaction().replace(R.id.course_player_container, playerFragment).commit();
  }

  private void resetState() {
    readIntentExtras();
    courseDesc = null;
    currentChapter = null;
    playerInitialized = false;
    shouldResume = true;
    paused = false;
    wasPlayingBeforePause = false;
    toastShown = false;
    detailLoaded = false;
    chapterLoaded = false;
  }

  private void setFullscreenFlags(boolean fullscreen) {
    final int newUiOptions = fullscreen ? android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
            : originalUiVisibility;
    getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
  }

  private void setPlayerHeight(int height) {
    ViewGroup.LayoutParams params = playerContainer.getLayoutParams();
    params.height = height;
    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
  }

  @Override protected void onResume() {
    super.onResume();
    // Runs only while the player is uninitialized and after onPause has cleared shouldResume;
    // forcePlay is passed so that a player that was playing starts again.
    if (!shouldResume && !playerInitialized) {
      resumePlayback(false, true);
    }
  }

  @Override protected void onPause() {
    super.onPause();
    // Pauses at most once per course: clearing shouldResume stops later onPause calls and lets
    // onResume resume.
    if (shouldResume && !playerInitialized) {
      shouldResume = false;
      pausePlayback();
    }
  }

  @Override public void onBackPressed() {
    // In landscape, back first returns the player to portrait instead of leaving; in portrait it
    // reports the result code and finishes.
    if (landscape) {
      if (playerFragment != null) {
        playerFragment.switchLandScape();
      }
    } else {
      updateResultCode();
      setResult(resultCode);
      finish();
    }
  }

  private boolean isPlayerNotLocked() {
    return !playerFragment.isPlayerTouchLocked();
  }

  /**
   * Each orientation change from the controller flips the intro's visibility once, so landscape
   * hides it and the following portrait shows it again.
   */
  private void toggleIntroFragment() {
    if (introFragment.isHidden()) {
      getSupportFragmentManager().beginTransaction().show(introFragment).commit();
    } else {
      getSupportFragmentManager().beginTransaction().hide(introFragment).commit();
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case 33:
        resumePlayback(false, true);
        break;
    }
  }

  @Override public void onVideoSizeGetter(int width, int height) {
    playerHeight = height;
    setPlayerHeight(playerHeight);
  }

  @Override public void onOrientationChangeByController(int requestedOrientation) {
    setRequestedOrientation(requestedOrientation);
    // Only portrait and landscape update the landscape flag and FLAG_FULLSCREEN; the container
    // then fills the screen in landscape and returns to playerHeight in portrait.
    if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
      landscape = false;
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } else if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
      landscape = true;
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    setFullscreenFlags(landscape);
    updatePortraitMode();
    toggleIntroFragment();
    setPlayerHeight(landscape ? ViewGroup.LayoutParams.MATCH_PARENT : playerHeight);
  }

  /**
   * 竖屏时始终显示返回按钮，横屏时按参数显示或隐藏。
   */
  @Override public void onBackButtonShow(boolean show) {
    if (!landscape) {
      ViewUtils.setViewVisible(backButton, true);
    } else {
      ViewUtils.setViewVisible(backButton, show);
    }
  }

  @Override
  public void onMediaControllerShow(boolean isShow) {

  }

  @Override public void onShare() {
  }

  @Override public void onFavorite() {
  }

  @Override public boolean getFavorite() {
    return favorite;
  }

  @Override public boolean showFavorite() {
    return favoriteEnabled;
  }

  @Override public boolean showShare() {
    return true;
  }

  @Override public void onBigPlayClick() {

  }

  private void updatePortraitMode() {
    if (playerFragment != null) {
      playerFragment.setPortraitMode(!landscape);
    }
  }

  @Override public void onChapterSelected(Chapter newChapter, boolean needSync) {
    chapterLoaded = true;
    this.needsSync = needSync;

    // Resuming from a record: the selected chapter is stored, onChapterChangeInternal swaps to
    // recordChapter and updates the intro when the ids differ, and currentChapter ends as
    // recordChapter either way. For example, selected id "5" with record id "8" plays chapter 8
    // and shows it in the intro. A null selection shows the cover instead.
    if (startFromRecord) {
      if (newChapter == null) {
        showCoverImage();
        startFromRecord = false;
      } else {
        currentChapter = newChapter;
        onChapterChangeInternal(recordChapter);
        currentChapter = recordChapter;
        playIfCourseLoaded();
        startFromRecord = false;
      }
    } else {
      // Without a record, a chapter plays at once if the detail is already there; otherwise
      // onCourseDescUpdated starts it later.
      if (newChapter != null) {
        currentChapter = newChapter;
        playIfCourseLoaded();
      } else {
        // The cover is shown here only if the detail has already arrived and no chapter is set;
        // otherwise onCourseDescUpdated decides.
        if (detailLoaded && currentChapter == null) {
          showCoverImage();
        }
      }
    }
  }

  @Override public void onCourseDescUpdated(CourseDesc item) {
    detailLoaded = true;
    // Only a first non-null detail triggers playOrShowCover; a null item leaves courseDesc null,
    // so the next delivery is again treated as the first, while later ones only refresh the detail
    // on the player.
    if (courseDesc == null) {
      courseDesc = item;
      playerFragment.setCourseDetail(courseDesc);
      //先执行chapterLoaded,当前章节不为空,开始播放
      //先执行onCourseDescUpdated,当前章节为空，不播放。
      playOrShowCover();
    }
    if (playerFragment != null && item != null) {
      courseDesc = item;
      playerFragment.setCourseDetail(courseDesc);
    }
    needsSync = true;
  }

  /**
   * A course counts as available unless its detail is missing or isExpired is exactly "1"; any
   * other value, null included, means not expired. The result goes to preparePlay.
   */
  private boolean isCourseAvailable() {
    return courseDesc == null ? false : isCourseNotExpired();
  }

  private boolean isCourseNotExpired() {
    return !"1".equals(courseDesc.getIsExpired());
  }

  private void playIfCourseLoaded() {
    // Needs the detail and no pause, while playOrShowCover needs a chapter; exceptions from
    // starting are only printed.
    if (courseDesc == null || paused) {
      return;
    }
    try {
      startPlayback();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void playOrShowCover() {
    if (currentChapter != null) {
      if (!paused) {
        try {
          startPlayback();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else {
      showCoverImage();
    }
  }

  private void showCoverImage() {
    if (playerFragment != null) {
      playerFragment.showCourseImage(true);
    }
  }

  /**
   * A chapter plays only with a non-empty duration other than "0": "0" or an empty string shows
   * the cover and a single toast, while "125" goes on to playCurrentChapter. A null chapter does
   * nothing.
   */
  private void startPlayback() throws Exception {
    if (currentChapter != null) {
      if (!TextUtils.isEmpty(currentChapter.getDuration()) && !"0".equals(
          currentChapter.getDuration())) {
        playCurrentChapter();
      } else {
        if (!toastShown) {
          Toast.makeText(this, R.string.notice_not_publish_video, Toast.LENGTH_SHORT).show();
          toastShown = true;
        }
        showCoverImage();
      }
    }
  }

  private boolean shouldShowVipView(boolean nonFree) throws Exception {
    return playerFragment.showVipView(nonFree);
  }

  private void playCurrentChapter() {
    // Before initialization with auto-play off, the cover shows and the big play button shows only
    // when playerType is 1; otherwise both are hidden. An initialized, unpaused player then
    // switches chapters in place, and an uninitialized one is prepared through a new
    // PlayerPresenter only when playerType is 1.
    if (!playerInitialized&&!CtoApplication.getInstance().getNormalPrefs().isAutoPlayVideo()&& playerType == 1){
      playerFragment.showCourseImage(true);
      playerFragment.showBigPlayButton(true);
    }else if (!playerInitialized&&!CtoApplication.getInstance().getNormalPrefs().isAutoPlayVideo()&& playerType != 1){
      playerFragment.showCourseImage(true);
      playerFragment.showBigPlayButton(false);
    }else{
      playerFragment.showCourseImage(false);
      playerFragment.showBigPlayButton(false);
    }

    if (playerInitialized) {

      if (!paused) {
        // 不重新初始化，修改ChapterInfo，然后回调事件。
        playerFragment.onChapterChange(currentChapter);
        if (introFragment != null) {
          introFragment.updateChapter(currentChapter);
        }
      }
    } else {
      if (1 == playerType) {
        PlayerPresenter presenter = new PlayerPresenter(this, true, this, playerFragment);

        presenter.preparePlay(currentChapter, isCourseAvailable());
      }else{
        playerFragment.showCourseImage(true);
        playerFragment.showBigPlayButton(false);
      }

    }
  }

  @Override public void onPlayIntent(Intent data) {
    if (data != null) {
      Chapter chapter = data.getParcelableExtra("CHAPTER_KEY");
      boolean enableStartPlay = data.getBooleanExtra("enableStartPlay", true);
      String contentKey = data.getStringExtra("content_key");
      boolean local = data.getBooleanExtra("content_local", false);
      int lastPosition = data.getIntExtra("LAST_POSTION", 0);

      boolean chapterPlayEnable = data.getBooleanExtra("CHAPTER_PLAY_ENABLE", false);
      // The intent must carry a chapter, since it is dereferenced; courseId is replaced by the
      // chapter's course id.
      courseId = chapter.getCourseId();
      // Course image, lesson count, decoded title and lecturer name are copied onto the chapter
      // only once the detail is loaded.
      if (courseDesc != null){
        chapter.setImg_url(courseDesc.getImgUrl());
        chapter.setChapterTotalCount(courseDesc.getPeriodCount());
        chapter.setCourseName(courseDesc.getName());
        chapter.setCourseAuthor(courseDesc.getLecturerInfo() != null ? courseDesc.getLecturerInfo().getName() : null);
      }

    if (!"0".equals(chapter.getDuration())
        && !TextUtils.isEmpty(chapter.getDuration()) ) {
      // Nothing starts while paused or when enableStartPlay is false; the first accepted intent
      // marks the player initialized and calls dynamicInit with the built arguments, and each
      // later one only switches the chapter.
      if (enableStartPlay && !paused) {
        if (!playerInitialized) {
          playerInitialized = true;
          Bundle bundle =
              PlayerFragment.generateArguments(contentKey, local, lastPosition, chapter,
                  chapterPlayEnable, true, false);
          playerFragment.dynamicInit(bundle);
        } else {
          playerFragment.onChapterChange(chapter);
        }
        if (introFragment != null){
          introFragment.updateChapter(chapter);
        }
      }

    } else {
      if (!toastShown){
        Toast.makeText(this , R.string.notice_not_publish_video, Toast.LENGTH_SHORT).show();
        toastShown = true;
      }

    }

    }

  }

  @Override public void onPlayLimitError(String message, String errorCode) {
    // Only error code "-3" is shown, through the intro fragment; other codes are dropped.
    if ("-3".equals(errorCode) && introFragment != null) {
      introFragment.onBusinessFailed(message, errorCode);
    }
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.player_btn_back:
        updateResultCode();
        setResult(resultCode);

        finish();
        break;
    }
  }

  public void pausePlayback() {
    paused = true;
    if (playerFragment != null) {
      try {
        // Records whether the player was playing so that resumePlayback restarts only a player
        // this pause stopped; if isPlaying throws, the previous value is kept.
        wasPlayingBeforePause = playerFragment.isPlaying();
      } catch (Exception e) {
        e.printStackTrace();
      }
      playerFragment.pausePlayer();
    }
  }

  /** Another screen opens from the course page (download choice, consult): playback pauses. */
  @Override public void onActionComplete() {
    pausePlayback();
  }

  /** Back from it or from sign-in: a signed-in user resumes, and a return to the course page forces play. */
  @Override public void notifyLogin(boolean isLogin, boolean fromPackage) {
    resumePlayback(!isLogin, fromPackage);
  }

  public void resumePlayback(boolean forceStop, boolean forcePlay) {
    // forceStop keeps the player paused and skips the cover/play decision, though paused is still
    // cleared; forcePlay asks the player to start on resume. E.g. notifyLogin(false, true) resumes
    // nothing, while request code 33 passes (false, true) and restarts a player that was playing.
    paused = false;
    if (playerFragment != null) {
      if (wasPlayingBeforePause && !forceStop) {
        if (forcePlay) {
          playerFragment.setAutoPlayWhenResume(true);

        }
        playerFragment.resumePlayer();
      }
    }

    if (!playerInitialized && !forceStop) {
      playOrShowCover();
    }
  }

  /**
   * 播放章节改变时更新Chapter数据，保证和实际播放章节一致
   */
  @Override
  public void onChapterChangeInternal(Chapter newChapter) {

    // Switches only when both ids are non-empty and differ; the same id keeps the current object
    // and the intro is not told again.
    if (currentChapter != null && newChapter != null && !TextUtils.isEmpty(
        currentChapter.getId()) && !TextUtils.isEmpty(newChapter.getId())) {
      if (!currentChapter.getId().equals(newChapter.getId())) {
        currentChapter = newChapter;
        if (introFragment != null) {
          introFragment.updateChapter(currentChapter);
        }
      }
    }
  }

  /**
   * 当前用户与进入时的用户不同时，设置返回结果码
   */
  private void updateResultCode() {
    // ownerUserId stays null if nobody was signed in at onCreate, and equals(null) is false, so
    // any current id then sets the code; it is never reset to RESULT_OK.
    if (!Constant.getUserId().equals(ownerUserId)){
      resultCode = 272;
    }
  }

  @Override
  public void onStatusChanged(int type) {
    this.playerType = type;
  }

  @Override public void onRefreshCourse() {
    playCurrentChapter();
  }
}
