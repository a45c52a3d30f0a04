/*
 * Splash screen that decides where the app goes after launch. onCreate starts and binds the
 * download service and records notification extras. Once the phone-state permission is held, it
 * asks the presenter for the app key when online, or waits 2000 ms when offline, and both paths
 * lead to goNextPage. goNextPage opens the guide screen when the stored isFirstLoad value is not
 * 3. Otherwise it waits 2000 ms, then either starts the presenter's launch login and opens the
 * main screen, or opens sign-in. An optional ad from showAd shares the jumpToMainRunnable timer
 * with jumpToMain, the skip button and ad taps, and each of these cancels the timer before opening
 * the main screen.
 */
package com.evvifen.enterprise.loading;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.download.DownloadQueue;
import com.evvifen.enterprise.download.DownloadService;
import com.evvifen.enterprise.foundation.ThreadPools;
import com.evvifen.enterprise.foundation.activities.BaseActivity;
import com.evvifen.enterprise.foundation.activities.GuideActivity;
import com.evvifen.enterprise.foundation.activities.MainActivity;
import com.evvifen.enterprise.foundation.log.AnalyticsManager;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.Logger;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.file.ChapterStore;
import com.evvifen.enterprise.utils.file.StorageUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

public class LoadingActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
        View.OnClickListener, LoadingContract.View {

    /**
     * Requested with request code 1, which onRequestPermissionsResult matches.
     */
    private static String[] PHONE_STATE_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};
    /**
     * Copied from the launching intent by readNotificationExtras and forwarded by openMain, so the
     * main screen can act on the notification.
     */
    private boolean startFromNotification;
    private int notificationChapterId;
    private View rootView;
    /**
     * Created with this activity as its view; the presenter calls back into showAd, jumpToMain,
     * goNextPage and reportLaunchTime.
     */
    private LoadingContract.Presenter presenter = new LoadingPresenter(this);
    private ImageView defaultImage;
    private ImageView adImage;
    /**
     * Set by requestAppKey; zero means the app-key request never started, and reportLaunchTime
     * then reports nothing.
     */
    private long startTime;
    /**
     * Jump target of the current ad, passed to the main screen only when the ad image itself is
     * tapped.
     */
    private String adUrl;
    /**
     * Kept as a single instance so cancelAdTimer removes exactly the callback that showAd posted.
     */
    private final Runnable jumpToMainRunnable = new Runnable() {
        @Override
        public void run() {
            LoadingActivity.this.jumpToMain();
        }
    };
    private View skipAdButton;
    /**
     * Set only in onServiceConnected and cleared on disconnect; onDestroy uses it to decide
     * whether to unbind.
     */
    private DownloadService.MyBinder downloadBinder;
    private ServiceConnection downloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            downloadBinder = (DownloadService.MyBinder) iBinder;
            if (null != downloadBinder) {
                // If the service reports it was running in the background, only that flag is
                // cleared. Otherwise, when no chapter is actively downloading, stored chapter
                // states are reset. If hasActiveChapter throws, the reset still runs.
                if (downloadBinder.getBackgroundRunning()) {
                    downloadBinder.setBackgroundRuning(false);
                } else {
                    try {
                        final boolean hasActiveChapter = DownloadQueue.getInstance().hasActiveChapter();
                        if (hasActiveChapter) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The database work runs on the shared executor rather than the UI thread.
                    ThreadPools.EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            updateChapterStates();
                        }
                    });
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            try {
                downloadBinder = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void showAd(String imgurl, String url, int period) {
        adImage.setVisibility(View.VISIBLE);
        // Glide loads the ad into adImage. The listener shows the skip button and places the
        // default image below the ad once it is ready, or opens the main screen at once if loading
        // fails.
        Glide.with(this).load(imgurl)
                .dontAnimate()
                .listener(new RequestListener<String, GlideDrawable>() {

                    @Override
                    public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean isFirstResource) {
                        return handleLoadFailure(e, s, target, isFirstResource);
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache,
                                                   boolean isFirstResource) {
                        return handleResourceReady(resource, model, target, isFromMemoryCache, isFirstResource);
                    }

                    public boolean handleResourceReady(
                            GlideDrawable resource, String model, Target<GlideDrawable> target,
                            boolean isFromMemoryCache, boolean isFirstResource) {
                        skipAdButton.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) defaultImage.getLayoutParams();
                        params.addRule(RelativeLayout.BELOW, R.id.loading_ad_iv);
                        // Returning false lets Glide go on to set the drawable into adImage
                        // itself.
                        return false;
                    }

                    public boolean handleLoadFailure(Exception e, String model, Target<GlideDrawable> target,
                                                     boolean isFirstResource) {
                        // jumpToMain cancels the pending ad timer, so a failed load opens the main
                        // screen only once.
                        jumpToMain();
                        return false;
                    }

                })
                .into(adImage);

        // Non-positive periods fall back to 3000 ms: period 0 gives 3000, period 5000 gives 5000.
        // When the timer fires it opens the main screen, unless skip, an ad tap or a failed load
        // cancelled it first.
        int timeout = period <= 0 ? 3000 : period;
        adImage.postDelayed(jumpToMainRunnable, timeout);

        // Read by onClick when the ad image is tapped.
        this.adUrl = url;
    }

    @Override
    public void jumpToMain() {
        // Cancelling first stops the posted runnable from running openMain a second time.
        cancelAdTimer();
        openMain(null);
    }

    /**
     * Chapters stored with state 0, 4 or 1 are all set to 2. Those with state 8 are set to 2 only
     * when StorageUtils returns an external storage path. The whole list is written back with one
     * saveOrUpdateAll, and any failure is only logged.
     */
    private void updateChapterStates() {
        boolean externalStorageAvaialble = false;
        DbUtils dbUtils = ChapterStore.getInstance().getDbHelper(getApplicationContext());
        // Enables transactions on the database helper before the batch write below.
        dbUtils.configAllowTransaction(true);

        try {
            String externalStoragePath = StorageUtils.getExternalPath();
            externalStorageAvaialble = null != externalStoragePath;
            List<Chapter> downloadingAndPassedChapters = dbUtils.findAll(Selector.from(Chapter.class)
                    .where("state", "=", 0)
                    .or("state", "=", 4)
                    .or("state", "=", 1)
                    .or("state", "=", 8));
            if (null != downloadingAndPassedChapters && downloadingAndPassedChapters.size() > 0) {
                for (Chapter chapter : downloadingAndPassedChapters) {
                    // 状态为8的章节只在外部存储可用时才重置
                    if (chapter.getState() == 8) {
                        if (externalStorageAvaialble) {
                            chapter.setState(2);
                        }
                    } else {
                        chapter.setState(2);
                    }

                }
                // The write also runs when every listed chapter had state 8 and storage was
                // unavailable; in that case the values are unchanged.
                dbUtils.saveOrUpdateAll(downloadingAndPassedChapters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void requestPhonePermission() {
        // When the system says a rationale should be shown, the request waits for the user to
        // press OK on an indefinite snackbar; otherwise the request is made directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
            Snackbar.make(rootView, getString(R.string.request_phone_state_permission), Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(LoadingActivity.this,
                                    PHONE_STATE_PERMISSIONS,
                                    1);
                        }
                    }).show();
        } else {
            ActivityCompat.requestPermissions(this, PHONE_STATE_PERMISSIONS, 1);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 1 is handled here; other codes go to the superclass.
        if (requestCode == 1) {
            if (SystemUtils.isAllGranted(grantResults)) {
                onPermissionGranted();
            } else {
                // A denial never reaches onPermissionGranted; the screen shows a message and
                // closes after 2000 ms.
                Snackbar.make(rootView, getString(R.string.permission_not_granted), Snackbar.LENGTH_LONG).show();
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2000);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // When this activity is launched from the launcher into a task that already holds
            // other activities, it finishes at once instead of running the launch flow over them.
            if (!isTaskRoot()) {
                final Intent intent = getIntent();
                if (null != intent) {
                    final String action = intent.getAction();
                    if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                        finish();
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Entry animation, paired with the exit animation set in finish.
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.activity_stay);

        setContentView(R.layout.loadding_activity);
        rootView = findViewById(R.id.loading_view);
        skipAdButton = findViewById(R.id.loading_skip_ad_btn);
        defaultImage = (ImageView) findViewById(R.id.loading_default_iv);
        adImage = (ImageView) findViewById(R.id.loading_ad_iv);
        adImage.setOnClickListener(this);
        skipAdButton.setOnClickListener(this);
        //启动下载服务
        startDownloadService();
        bindDownloadService();
        // Read before any navigation, so openMain can forward the extras.
        readNotificationExtras();

        CtoApplication.getInstance().getConfigPrefs().putBoolean("settingsIsUpdate", false);

        try {
            // Both branches reach onPermissionGranted only while the permission is held, so the
            // app-key request and storage setup never start without it.
            int permissionState = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                requestPhonePermission();
            } else {
                onPermissionGranted();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Error logs are uploaded only when a network is available. Error is caught as well,
            // so a failing analytics library does not crash the splash screen.
            if (SystemUtils.isNetworkAvailable(this)) {
                final AnalyticsManager analyticsManager = new AnalyticsManager();
                analyticsManager.uploadErrorLogs();
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish of this screen, including those in openMain and goNextPage, goes through
        // here and gets the slide-out animation.
        overridePendingTransition(R.anim.activity_stay, R.anim.slide_out_to_bottom);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Overriding both start methods gives each screen opened from here the same slide
        // animations.
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
    }

    private void onPermissionGranted() {
        // System info is initialised before any request is started.
        Constant.initSystemInfo(this);

        // Online, the app-key request decides when goNextPage runs. Offline, goNextPage runs
        // after 2000 ms.
        if (SystemUtils.isNetworkAvailable(getApplicationContext())) {
            requestAppKey();
        } else {
            defaultImage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goNextPage();
                }
            }, 2000);
        }

        disableUmengDebug();

        // Storage setup runs on the shared executor, so file-system work stays off the UI thread.
        ThreadPools.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                initStorage();
            }
        });

    }

    private void readNotificationExtras() {
        try {
            final Intent intent = getIntent();
            startFromNotification = intent.getBooleanExtra("action_start_from_notification", false);
            if (startFromNotification) {
                // Read only for notification launches; it defaults to -1 when the extra is
                // missing.
                notificationChapterId = intent.getIntExtra("key_from_notification_chapter_id", -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestAppKey() {
        // Start of the interval that reportLaunchTime reports.
        startTime = System.currentTimeMillis();
        presenter.requestAppKey();
    }

    private void startDownloadService() {
        try {
            boolean isRunning = isServiceRunning(DownloadService.class);
            if (!isRunning) {
                Intent downloadService = new Intent(getApplicationContext(), DownloadService.class);
                startService(downloadService);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isServiceRunning(Class serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void disableUmengDebug() {
        try {
            MobclickAgent.setDebugMode(false);
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    private void initStorage() {
        try {
            // StorageUtils is initialised before isExternalMounted and getExternalPath are
            // queried.
            StorageUtils.init(this);
            logExternalDirs();

            final boolean mounted = StorageUtils.isExternalMounted();
            if (mounted) {
                final String externalPath = StorageUtils.getExternalPath();
                final String packageName = getPackageName();
                // For the external path /storage/ext and package a.b, the directory is
                // /storage/ext/Android/data/a.b/edu_cache/. A failure to create it is logged
                // without failing the rest.
                final String cachePath = externalPath + "/Android/data/" + packageName + "/edu_cache/";
                try {
                    StorageUtils.makeDirs(cachePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void logExternalDirs() {
        try {
            File[] dirs;
            // getExternalFilesDirs exists on the platform from KitKat (API 19); older versions use
            // the support library helper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                dirs = getExternalFilesDirs(null);
            } else {
                dirs = ContextCompat.getExternalFilesDirs(this, null);
            }

            for (File file : dirs) {
                Logger.info("dirs:" + file.getPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    private void bindDownloadService() {
        try {
            Intent downloadService = new Intent(getApplicationContext(), DownloadService.class);
            bindService(downloadService, downloadConnection, BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            cancelAdTimer();
            if (null != downloadBinder) {
                // Unbinds only after a connection was made, because downloadBinder is set only in
                // onServiceConnected.
                unbindService(downloadConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelAdTimer() {
        try {
            // Removing a runnable that is not queued has no effect, so every exit path can call
            // this.
            adImage.removeCallbacks(jumpToMainRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 首次加载进入引导页，否则根据登录状态进入主页面或登录
     */
    @Override
    public void goNextPage() {
        // Any stored isFirstLoad value other than 3 sends the user to the guide screen.
        if (3 != loadInt("isFirstLoad")) {
            startActivity(new Intent(LoadingActivity.this, GuideActivity.class));
            LoadingActivity.this.finish();
        } else {
            // This 2000 ms delay applies only on this path and adds to any wait before goNextPage
            // was called.
            defaultImage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Constant.isLogin()) {
                        // startLaunch runs the login in the background, while jumpToMain opens the
                        // main screen at once without waiting for the login result.
                        presenter.startLaunch();
                        jumpToMain();
                    } else {
                        startSignIn(LoadingActivity.this, true);
                    }
                }
            }, 2000);
        }
    }

    /**
     * Notification extras are forwarded only for notification launches, and the ad URL only when
     * it is non-empty, so openMain(null) opens a plain main screen.
     */
    public void openMain(String adUrl) {
        Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
        if (startFromNotification) {
            intent.putExtra("action_start_from_notification", true);
            intent.putExtra("key_from_notification_chapter_id", notificationChapterId);
        }

        if (!TextUtils.isEmpty(adUrl)) {
            intent.putExtra("ad_url", adUrl);
        }

        startActivity(intent);
        finish();
    }

    @Override
    public void reportLaunchTime() {
        try {
            if (startTime != 0) {
                // Milliseconds from requestAppKey to the app-key callback; a callback 850 ms after
                // the start reports 850.
                final long duration = System.currentTimeMillis() - startTime;
                MobclickAgent.onEventValue(this, "app_key_time", null, (int) duration);
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Skip opens the main screen without a URL; tapping the ad passes adUrl, which the main
        // screen receives as ad_url.
        switch (v.getId()) {
            case R.id.loading_skip_ad_btn:
                cancelAdTimer();
                openMain(null);
                break;
            case R.id.loading_ad_iv:
                cancelAdTimer();
                openMain(adUrl);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 33 is handled. If exit_app is true this screen closes; otherwise the
        // main screen opens only if the user is now logged in. A missing data intent opens the
        // main screen unconditionally, and other result codes leave this screen as it is.
        if (resultCode == 33) {
            if (null != data) {
                boolean exitApp = data.getBooleanExtra("exit_app", false);
                if (exitApp) {
                    finish();
                    return;
                }

                final boolean login = Constant.isLogin();
                if (login) {
                    openMain(null);
                }

            } else {
                openMain(null);
            }

        }
    }

}
