/*
 * Runs MainActivity against the test server. The version pair given to server.publishVersion
 * decides what the update check on start shows. Helpers find the badge on the last tab and read
 * the "settingsIsUpdate" pref the check writes. They also locate the update dialog among shown
 * dialogs by its message view, waiting with await because the check answers asynchronously. The
 * tests cover the tab-to-page mapping, an optional update whose OK opens the apk URL, a forced one
 * whose button closes the app, and the double-back exit with and without a chapter in
 * DownloadQueue. Tests that change the version pair set it back to ("1.2.0", "1.0.0").
 */
package com.evvifen.enterprise.foundation.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.ServerTestBase;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.download.DownloadQueue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's four tabs, the update check on start (UpdateDialog), and the back-press rules. */
public class MainActivityTest extends ServerTestBase {

    /**
     * One ACTION_DOWN back event, shared by every test, since onKeyDown only reads it.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    private static View badge(MainActivity main) {
        TabLayout tabs = (TabLayout) main.findViewById(R.id.activity_main_tabs);
        // The badge lives in the custom view of the tab at index 3, the settings tab in the title
        // list below.
        return tabs.getTabAt(3).getCustomView().findViewById(R.id.tab_img_small_id);
    }

    private static boolean updateFlag() {
        return CtoApplication.getInstance().getConfigPrefs().getBoolean("settingsIsUpdate", false);
    }

    private static Dialog updateDialog() {
        // ShadowDialog keeps every dialog shown so far, so only one still showing and holding the
        // update message view counts. Other dialogs, and an update dialog already dismissed, are
        // skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.update_dialog_message) != null) {
                return d;
            }
        }
        return null;
    }

    private static Dialog awaitUpdateDialog() {
        await(() -> updateDialog() != null);
        // Looks the dialog up a second time rather than reusing the result of the wait.
        return updateDialog();
    }

    @Test
    public void fourTabsSwitchThePagesAndNoNewVersionShowsNoDialog() {
        server.publishVersion("1.2.0", "1.0.0");
        // an earlier check had found an update
        CtoApplication.getInstance().getConfigPrefs().putBoolean("settingsIsUpdate", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.activity_main_tabs);
        ViewPager pager = (ViewPager) main.findViewById(R.id.activity_main_viewpager);
        assertEquals(4, tabs.getTabCount());
        assertEquals(4, pager.getAdapter().getCount());
        String[] titles = {"首页", "我的课程", "学习记录", "设置"};
        for (int i = 0; i < 4; i++) {
            TextView title = (TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.main_tab_title);
            assertEquals(titles[i], title.getText().toString());
        }
        tabs.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
        tabs.getTabAt(3).select();
        assertEquals(3, pager.getCurrentItem());

        // Waiting for the flag to drop also shows the check has finished, so the absent dialog
        // below is a real result and not just a slow answer.
        await(() -> !updateFlag());
        assertEquals(View.GONE, badge(main).getVisibility());
        assertNull(updateDialog());
    }

    @Test
    public void aNewVersionIsOfferedSkippablyAndOkOpensItsDownload() {
        server.publishVersion("1.3.0", "1.0.0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = awaitUpdateDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.update_dialog_message)).getText().toString().contains("1.3.0"));
        assertEquals(View.VISIBLE, badge(main).getVisibility());
        assertTrue(updateFlag());
        // A cancelable dialog can be dismissed, which is what makes this update skippable.
        assertTrue(shadowOf(dialog).isCancelable());

        dialog.findViewById(R.id.update_ok).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The download address is the server URL plus /download/app-<version>.apk, here
        // app-1.3.0.apk.
        assertEquals(server.getUrl() + "/download/app-1.3.0.apk", view.getDataString());
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aForcedUpdateCannotBeSkippedAndExitCloses() {
        server.publishVersion("1.3.0", "1.3.0");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Dialog dialog = awaitUpdateDialog();
            assertFalse(shadowOf(dialog).isCancelable());
            TextView exit = (TextView) dialog.findViewById(R.id.update_cancel);
            assertEquals(main.getString(R.string.exit_app), exit.getText().toString());
            exit.performClick();
            assertTrue(main.isFinishing());
        } finally {
            // Restored in finally, so a failed assertion still leaves the other tests with the
            // no-update pair.
            server.publishVersion("1.2.0", "1.0.0");
        }
    }

    @Test
    public void backTwiceWithinThreeSecondsExitsOrAsksAboutRunningDownloads() {
        server.publishVersion("1.2.0", "1.0.0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        // The first press only shows the double-click-to-exit toast.
        assertEquals(main.getString(R.string.double_click_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertTrue(main.isFinishing());
        // A second press finishes the activity with result code 33 and an exit_app extra set to
        // true.
        assertEquals(33, shadowOf(main).getResultCode());
        assertTrue(shadowOf(main).getResultIntent().getBooleanExtra("exit_app", false));

        // a chapter still downloading: back asks whether to go on downloading in the background
        Chapter downloading = new Chapter();
        downloading.setId("1012");
        downloading.setState(1);
        DownloadQueue.getInstance().addChapter(downloading);
        try {
            // A new activity is built, so this second check does not depend on the back presses
            // made on the first one.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(ask.isShowing());
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(controller.get().isFinishing());
            controller.pause().stop().destroy();
            // Broadcasts are inspected only after the activity has gone through pause, stop and
            // destroy. The loop keeps the last one with the stop action.
            Intent stop = null;
            for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if ("cto51.enterprise.action_stop_from_main_tab".equals(i.getAction())) {
                    stop = i;
                }
            }
            // If no matching broadcast was sent, stop is null and the test fails here with a
            // NullPointerException.
            assertTrue(stop.getBooleanExtra("key_running_background_from_maintab", false));
        } finally {
            // DownloadQueue is reached through getInstance, and the chapter is taken out again by
            // its numeric id, 1012, so it does not stay queued after this test.
            DownloadQueue.getInstance().removeChapter(Integer.parseInt(downloading.getId()));
        }
    }
}
