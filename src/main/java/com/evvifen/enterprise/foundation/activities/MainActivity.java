/*
 * Hosts the app's four main tabs, home, course, learning record and settings, as fragments in a
 * ViewPager kept in step with a TabLayout in both directions. onCreate builds the pager before the
 * tabs, then starts an update check whose callbacks show or hide the settings badge, and registers
 * the connectivity and media monitors that onDestroy unregisters. Back is handled in onKeyDown:
 * the record tab may consume it, active downloads ask for confirmation, and otherwise a second
 * press within three seconds exits with result code 33. A result of 33 from a launched screen
 * resets every fragment's load state.
 */
package com.evvifen.enterprise.foundation.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.index.CourseIndexFragment;
import com.evvifen.enterprise.download.DownloadQueue;
import com.evvifen.enterprise.foundation.log.AnalyticsManager;
import com.evvifen.enterprise.index.IndexFragment;
import com.evvifen.enterprise.personal.learnrecord.LearnRecordFragment;
import com.evvifen.enterprise.personal.settings.SettingsFragment;
import com.evvifen.enterprise.personal.settings.UpdateCallbacks;
import com.evvifen.enterprise.personal.settings.UpdateCheckPresenter;
import com.evvifen.enterprise.receiver.ConnectivityMonitor;
import com.evvifen.enterprise.receiver.MediaMountMonitor;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.dimen.ViewUtils;
import com.evvifen.enterprise.views.dialog.ConfirmDialog;
import com.evvifen.enterprise.views.dialog.UpdateDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 主activity
 */
public class MainActivity extends BaseActivity
    implements UpdateCallbacks.UpdateListener, ConnectivityMonitor.ConnectStateListener {

    /**
     * Both arrays are read in parallel by index up to tabCount, and their order must match the
     * fragment order in setupViewPager, because tab positions 2 and 3 are hard-coded elsewhere in
     * this class.
     */
    private static final int[] tabTitles = {R.string.main_tab_home, R.string.main_tab_course, R.string.main_tab_record, R.string.main_tab_settings};
    private static final int[] tabIcons = {R.drawable.main_tab_home_icon, R.drawable.main_tab_course_icon, R.drawable.main_tab_record_icon, R.drawable.main_tab_settings_icon};
    public static final int tabCount = 4;
    /**
     * Refreshed from the intent on every onResume by handleNotificationIntent; the chapter id is
     * -1 when the extra is absent.
     */
    public boolean fromNotification;
    public int notificationChapterId;
    private ImageView settingsBadge;
    private TextView learnRecordTabText;
    private LearnRecordFragment learnRecordFragment;
    private ViewPager viewPager;
    /**
     * Time of the first Back press in the double-press exit window; 0 means no press is pending,
     * so the next press always shows the hint.
     */
    private long lastBackPressTime;
    private TabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;
    private IndexFragment homeFragment;
    private CourseIndexFragment courseIndexFragment;
    /**
     * Set when Back is pressed while chapters are downloading, and sent in the broadcast from
     * onDestroy.
     */
    private boolean runningInBackground = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_stay, R.anim.activity_stay);

        setContentView(R.layout.activity_main_tabs);
        try {
            tabLayout = (TabLayout) findViewById(R.id.activity_main_tabs);
            viewPager = (ViewPager) findViewById(R.id.activity_main_viewpager);
            setupViewPager(viewPager);
            setupTabs();

            // After re-creation the adapter is told its data changed so the pager rebinds to the
            // restored fragments.
            if (null != savedInstanceState) {
                pagerAdapter.notifyDataSetChanged();
            }
            // Swipes move the tab indicator through this listener, while the tab listener below
            // moves the pager, keeping the two in sync.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {});

            tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    int p = tab.getPosition();
                    // Passing false switches pages without the scroll animation. Tabs 0, 1 and 2
                    // then ask their fragment to refresh; the settings tab at 3 triggers nothing.
                    viewPager.setCurrentItem(p, false);
                    if (p == 0) {
                        if (p == 0) {
                            if (null != homeFragment) {
                                homeFragment.loadIfNeeded();
                            }
                        }
                    }
                    if (p == 1) {
                        if (null != courseIndexFragment) {
                            courseIndexFragment.refreshCurrentTab();
                        }
                    }

                    if (p == 2) {
                        if (null != learnRecordFragment) {
                            learnRecordFragment.refreshOnVisible();
                        }
                    }

                }
            });
            checkSettingsUpdate();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // These calls sit outside the try, so the monitors are registered even if view setup
        // throws, matching the unconditional unregister calls in onDestroy.
        ConnectivityMonitor.getInstance().register();
        MediaMountMonitor.getInstance().register();
        ConnectivityMonitor.getInstance().addListener(this);
    }

    private void setupViewPager(ViewPager viewPager) {
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        homeFragment = restoredOr(new IndexFragment());
        courseIndexFragment = restoredOr(new CourseIndexFragment());
        learnRecordFragment = restoredOr(new LearnRecordFragment());
        SettingsFragment settingsFragment = restoredOr(new SettingsFragment());
        pagerAdapter.addFragment(homeFragment);
        pagerAdapter.addFragment(courseIndexFragment);
        pagerAdapter.addFragment(learnRecordFragment);
        pagerAdapter.addFragment(settingsFragment);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 4 exceeds the 3 neighbours any page can have, so all four fragments stay
        // alive and the fields set above keep pointing at live pages.
        viewPager.setOffscreenPageLimit(tabCount);
    }

    /**
     * A re-created screen gets its pages back from the fragment manager, and the pager shows
     * those, so the fields must point at them rather than at new instances.
     */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T restoredOr(T fresh) {
        // Only an exact class match counts, and the first match wins. On a fresh start the manager
        // holds no fragments, so the new instance is returned.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == fresh.getClass()) {
                return (T) fragment;
            }
        }
        return fresh;
    }

    private void setupTabs() {
        for (int i = 0; i < tabCount; i++) {
            View tabView = ViewUtils.createTabView(CtoApplication.getInstance(),
                getString(tabTitles[i]), tabIcons[i]);
            TabLayout.Tab tab = tabLayout.newTab();
            tabView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tab.setCustomView(tabView);
            tabLayout.addTab(tab);
            // Only the settings tab keeps its badge view and only the record tab keeps its text
            // view; the other tab views are not stored.
            if (i == 3) {
                settingsBadge = (ImageView) tabView.findViewById(R.id.tab_img_small_id);
            }
            else if (i == 2) {
                learnRecordTabText = (TextView) tabView.findViewById(R.id.tab_img_id);
            }
        }
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_stay, R.anim.slide_out_to_bottom);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Read from config prefs on every resume. The try covers settingsBadge being null when
            // setupTabs failed inside onCreate's try.
            boolean hasUpdate = CtoApplication.getInstance().getConfigPrefs().getBoolean("settingsIsUpdate", false);
            if (!hasUpdate) {
                settingsBadge.setVisibility(View.GONE);
            }
            else {
                settingsBadge.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        handleNotificationIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Tells receivers of this action whether Back chose to keep downloads running. It is
            // wrapped so a failure here cannot stop the cleanup below.
            Intent exitIntent = new Intent();
            exitIntent.putExtra("key_running_background_from_maintab", runningInBackground);
            exitIntent.setAction("cto51.enterprise.action_stop_from_main_tab");
            sendBroadcast(exitIntent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The listener is removed before the monitor is unregistered, undoing the registration
        // made in onCreate.
        ConnectivityMonitor.getInstance().removeListener(this);
        ConnectivityMonitor.getInstance().unregister();
        MediaMountMonitor.getInstance().unregister();
        // Notifies the Umeng analytics SDK that the process is ending; the application's uuid is
        // cleared afterwards.
        MobclickAgent.onKillProcess(this);

        CtoApplication.getInstance().setUuid(null);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On the record tab the fragment gets Back first. When it consumes the press, the
            // double-press timer is reset, so the next unhandled Back starts a fresh window. The
            // value returned is false when the fragment handled Back and true otherwise.
            if (tabLayout.getSelectedTabPosition() == 2 && null != learnRecordFragment) {
                boolean isHandlerByFragment = learnRecordFragment.handleBack();
                if (!isHandlerByFragment) {
                    result = handleBackPress();
                }
                else {
                    lastBackPressTime = 0L;
                }
                result = isHandlerByFragment ? false : true;
            }
            else {
                result = handleBackPress();
            }
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Returns false when Back leads to a dialog or an exit, and true when it only shows the hint.
     */
    private boolean handleBackPress() {
        boolean returnValue = true;
        // Active downloads take priority over the double-press exit. Confirm finishes the screen
        // directly. Cancel finishes it only while runningInBackground is still true, and clears
        // that flag first so the onDestroy broadcast reports false.
        if (DownloadQueue.getInstance().countActiveChapters() > 0) {
            String dialogTitle = getString(R.string.dialog_notice);
            String confirmText = getString(R.string.download_running_background_notice);
            runningInBackground = true;
            new ConfirmDialog(MainActivity.this, dialogTitle, confirmText,
                getString(R.string.confirm),
                getString(R.string.dismiss_text), new ConfirmDialog.ButtonListener() {
                @Override
                public void onClickOKButton() {
                    finish();
                }

                @Override
                public void onClickCancelButton() {
                    if (runningInBackground) {
                        runningInBackground = false;
                        finish();
                    }
                }
            }).show();
            returnValue = false;
        }
        else {
            runningInBackground = false;
            // Example: a first press at 10,000 ms stores that time and shows the hint. A second
            // press at 12,000 ms is 2,000 ms later, within 3,000, so the screen exits. A press at
            // 14,000 ms instead would be 4,000 ms later and just restart the window.
            if (System.currentTimeMillis() - lastBackPressTime > 3000l) {
                lastBackPressTime = System.currentTimeMillis();
                CtoApplication.getInstance().showToastRes(R.string.double_click_to_exit);
            }
            else {
                Intent data = new Intent();
                data.putExtra("exit_app", true);
                // Code 33 with exit_app true is what GuideActivity's onActivityResult treats as a
                // request to close.
                setResult(33, data);
                finish();
                returnValue = false;
            }
        }
        return returnValue;
    }

    private void checkSettingsUpdate() {
        // MainActivity implements UpdateCallbacks.UpdateListener, whose onUpdateAvailable and
        // onNoUpdate below set the settings badge.
        UpdateCheckPresenter updateCheckPresenter = new UpdateCheckPresenter(MainActivity.this);
        updateCheckPresenter.checkForUpdate();
    }

    private void handleNotificationIntent() {
        Intent intent = getIntent();
        fromNotification = intent
            .getBooleanExtra("action_start_from_notification", false);
        notificationChapterId = intent
            .getIntExtra("key_from_notification_chapter_id", -1);
        // Switches to the record tab without animation and clears the flag in the held intent, so
        // later resumes do not switch again. The viewPager check covers a failed setup in
        // onCreate.
        if (fromNotification && null != viewPager) {
            viewPager.setCurrentItem(2, false);
            getIntent().putExtra("action_start_from_notification", false);
        }
    }

    public void hideLearnRecordBadge() {
        if (0L <= 0L) {
            try {
                learnRecordTabText.setVisibility(View.GONE);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void updateLearnRecordBadge(int completedTasksCount) {
        // Only counts of zero or less change anything; a positive count leaves the current
        // visibility as it is.
        if (completedTasksCount <= 0) {
            learnRecordTabText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with code 33 reset each tab's load state, then sync analytics if a login now
        // exists.
        if (resultCode == 33) {
            try {
                homeFragment.resetLoadState();
                courseIndexFragment.resetAndReload();
                learnRecordFragment.resetDataLoaded();
                syncLoginState();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void syncLoginState() {
        boolean isLogin = Constant.isLogin();
        // Offline analytics records are flushed only while logged in. This also runs whenever
        // connectivity changes to any state other than disconnected.
        if (isLogin) {
            new AnalyticsManager().flushOfflineRecords();
        }
    }

    @Override
    public void onUpdateAvailable(String updateInfo, String downUrl, boolean update) {
        int isNotRemind = 0;
        try {
            isNotRemind = CtoApplication.getInstance().getNormalPrefs()
                .getInt("not_remind_version", 0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The dialog is skipped only when the stored value is 3 and update is false; for example,
        // a stored 3 with update true still shows it. The badge is shown either way.
        if (isNotRemind != 3 || update) {
            UpdateDialog updateDialog =
                new UpdateDialog(MainActivity.this, updateInfo, downUrl, update);
            updateDialog.show();
        }
        settingsBadge.setVisibility(View.VISIBLE);

    }

    @Override
    public void onNoUpdate() {
        settingsBadge.setVisibility(View.GONE);
    }

    @Override
    public void onConnectStateChange(int network) {
        if (network != ConnectivityMonitor.STATE_DISCONNECTED) {
            syncLoginState();
        }
    }

    private static class TabPagerAdapter extends FragmentStatePagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            super.restoreState(state, loader);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages come from the stored list rather than new instances, so the fields filled
            // through restoredOr and the shown pages stay the same objects.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }
    }
}
