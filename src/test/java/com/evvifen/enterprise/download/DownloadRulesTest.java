/*
 * Checks the rules the download code keeps, each test starting from a fresh store and backend.
 * These are the cap on unfinished downloads, chapters that may not be chosen, the mobile-data
 * setting, loss of Wi-Fi, retries when the screen comes on, SD card ejection, logout and a
 * rejected sign-in. The tests set conditions directly by writing chapter rows, switching the
 * network type, storing preferences or sending system broadcasts. They then read chapter states,
 * toasts, dialogs and notifications.
 */
package com.evvifen.enterprise.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.download.download_choice.DownloadChoiceActivity;
import com.evvifen.enterprise.foundation.activities.MainActivity;
import com.evvifen.enterprise.personal.account.SignInActivity;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The rules downloads keep: the cap, paid and unpublished chapters, mobile data, losing Wi-Fi or the SD card, failed ones tried again, logout in the settings, a sign-in gone stale. */
public class DownloadRulesTest extends DownloadTestBase {

    /**
     * Waits for the expected chapter count, so later row clicks hit a filled list.
     */
    private DownloadChoiceActivity open(String courseId, int chapters) {
        Intent intent = new Intent(app, DownloadChoiceActivity.class)
                .putExtra(DownloadChoiceActivity.EXTRA_COURSE_ID, courseId);
        DownloadChoiceActivity activity = Robolectric.buildActivity(DownloadChoiceActivity.class, intent).setup().get();
        RecyclerView list = list(activity);
        await(() -> list.getAdapter().getItemCount() == chapters);
        return activity;
    }

    private static RecyclerView list(DownloadChoiceActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.recyclerView_download_choice);
    }

    private static Button confirm(DownloadChoiceActivity activity) {
        return (Button) activity.findViewById(R.id.download_confirm_btn);
    }

    /** Unfinished chapters of other courses, already in the user's download list. */
    private void seedUnfinished(int count) throws Exception {
        // Ids start at 9000, so a count of 50 gives 9000 to 9049; the cap test deletes 9049 to
        // free one place. Every row belongs to user 10001, with state 2 and save path "2".
        List<Chapter> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Chapter chapter = new Chapter();
            chapter.setId(String.valueOf(9000 + i));
            chapter.setCourse_id("999");
            chapter.setUser_id("10001");
            chapter.setFileSavePath("2");
            chapter.setState(2);
            rows.add(chapter);
        }
        db().saveOrUpdateAll(rows);
    }

    private static String latestDialogMessage() {
        // The cast is to the support AlertDialog, so a dialog of another type throws
        // ClassCastException.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void noMoreThanFiftyUnfinishedDownloads() throws Exception {
        // Fifty rows fill the cap exactly. Confirming two more chapters is refused as a whole, and
        // neither of them is queued.
        seedUnfinished(50);
        DownloadChoiceActivity activity = open("101", 4);
        clickRow(list(activity), 0, R.id.choice_download_item);
        clickRow(list(activity), 2, R.id.choice_download_item);

        confirm(activity).performClick();
        assertEquals("未完成的下载任务不能超过50个", ShadowToast.getTextOfLatestToast());
        assertNull(row("1011"));

        // one place left: only the first chosen chapter is queued
        db().delete(Chapter.class, WhereBuilder.b("lessonId", "=", "9049"));
        // With 49 unfinished rows, confirming the same two choices again queues 1011 and stops at
        // the cap before 1013.
        confirm(activity).performClick();
        assertNotNull(row("1011"));
        assertNull(row("1013"));
    }

    @Test
    public void paidChaptersOfACourseNotBoughtAndUnpublishedOnesCannotBeChosen() throws Exception {
        // course 102: the user's grant has expired, only its first chapter is free
        DownloadChoiceActivity expired = open("102", 3);
        // Row 1 is paid, so tapping it shows a toast and leaves it unchosen; confirming with
        // nothing chosen gives the empty-choice toast.
        clickRow(list(expired), 1, R.id.choice_download_item);
        assertEquals("该课时为付费课时，请购买后操作", ShadowToast.getTextOfLatestToast());
        confirm(expired).performClick();
        assertEquals(app.getString(R.string.notice_choice_chapter_null), ShadowToast.getTextOfLatestToast());
        // Choose-all takes only the free first chapter, so the button counts 1 and only 1021 is
        // queued.
        expired.findViewById(R.id.download_choice_all_btn).performClick();
        assertEquals("下载（1）", confirm(expired).getText().toString());
        confirm(expired).performClick();
        assertNotNull(row("1021"));
        assertNull(row("1022"));

        // course 103: its last chapter is not published yet
        DownloadChoiceActivity notPublished = open("103", 3);
        // Tapping the unpublished row only shows a toast, so confirming queues nothing for 1033.
        clickRow(list(notPublished), 2, R.id.choice_download_item);
        assertEquals("该课程还未发布,请耐心等待", ShadowToast.getTextOfLatestToast());
        confirm(notPublished).performClick();
        assertNull(row("1033"));
    }

    @Test
    public void onMobileDataDownloadsAreRefusedWhenSetToWifiOnlyAndOtherwiseAsked() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        CtoApplication.getInstance().getConfigPrefs().setSettingsDownload(true);
        DownloadChoiceActivity activity = open("101", 4);
        clickRow(list(activity), 0, R.id.choice_download_item);

        // Each press reads the setting anew. With Wi-Fi-only on, the dialog refuses, and
        // confirming it queues nothing.
        confirm(activity).performClick();
        assertEquals(app.getString(R.string.config_unable_download_in_mobile_network), latestDialogMessage());
        confirmDialog();
        assertNull(row("1011"));

        CtoApplication.getInstance().getConfigPrefs().setSettingsDownload(false);
        // With Wi-Fi-only off, the dialog asks instead, and confirming it queues 1011.
        confirm(activity).performClick();
        assertEquals(app.getString(R.string.download_in_mobile_network), latestDialogMessage());
        confirmDialog();
        assertNotNull(row("1011"));
    }

    @Test
    public void losingWifiHoldsTheDownloadsUntilWifiComesBack() throws Exception {
        queue("1012");
        // Waiting for a size of at least 1 puts the download mid-way when the network changes.
        await(() -> row("1012").getSize() >= 1);

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // After the connectivity broadcast on mobile data, the chapter drops to state 0 and
        // notification 0 is posted.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, row("1012").getState());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(0));

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // When Wi-Fi returns, the chapter completes and notification 0 is removed.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> row("1012").getState() == 3);
        assertNull(shadowOf(nm).getNotification(0));
    }

    @Test
    public void failedChaptersAreTriedAgainWhenTheScreenComesOnUnlessMobileDataIsRefused() throws Exception {
        queue("1012");
        await(() -> row("1012").getSize() >= 1);
        // The chapter is stopped before state 5 is written to the store, and only the state column
        // is updated.
        binder().stop("1012");
        Chapter failed = row("1012");
        failed.setState(5);
        db().update(failed, WhereBuilder.b("lessonId", "=", "1012"), "state");

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        CtoApplication.getInstance().getConfigPrefs().setSettingsDownload(true);
        // On mobile data with Wi-Fi-only set, screen-on moves the failed chapter to state 2 and
        // does not run it.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, row("1012").getState());

        // The first pass changed the state, so 5 is written again before the Wi-Fi case, where
        // screen-on runs the chapter to state 3.
        failed.setState(5);
        db().update(failed, WhereBuilder.b("lessonId", "=", "1012"), "state");
        setNetwork(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await(() -> row("1012").getState() == 3);
    }

    @Test
    public void chaptersOnAnEjectedSdCardFailUntilItIsMountedAgain() throws Exception {
        // Location 1 sends the chapter to the SD root, so the eject broadcast for that root
        // affects it.
        CtoApplication.getInstance().getNormalPrefs().setStorageLocation(1);
        queue("1012");
        await(() -> row("1012").getSize() >= 1);

        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(sdRoot)));
        shadowOf(Looper.getMainLooper()).idle();
        // After the eject it reads state 8, and after the mount broadcast it reads 2.
        assertEquals(8, row("1012").getState());

        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sdRoot)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, row("1012").getState());
    }

    @Test
    public void loggingOutInTheSettingsStopsTheDownloadsAndSignsOut() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Both chapters are queued, and the wait puts 1012 mid-way when logout happens.
        queue("1012", "1013");
        await(() -> row("1012").getSize() >= 1);
        main.findViewById(R.id.my_sign_in_btn).performClick();
        assertEquals(app.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
        assertEquals(SignInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        // Logout leaves both chapters in state 2, clears the user info, and sets the client id
        // equal to the system version value.
        assertEquals(2, row("1012").getState());
        assertEquals(2, row("1013").getState());
        assertFalse(CtoApplication.getInstance().getNormalPrefs().isLoggedIn());
        assertNull(CtoApplication.getInstance().getUserInfo());
        assertEquals(CtoApplication.getInstance().getSysVer(), CtoApplication.getInstance().getClientId());
        // The size is the same after settling and is below the total, so the download stopped
        // mid-way rather than finishing.
        int size = row("1012").getSize();
        settle();
        assertEquals(size, row("1012").getSize());
        assertTrue(size < row("1012").getTotalsize());

        // A second press only shows the already-logged-out toast.
        main.findViewById(R.id.my_sign_in_btn).performClick();
        assertEquals(app.getString(R.string.you_has_already_logout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSignInTheServerNoLongerKnowsSignsOutAndClosesTheChoice() throws Exception {
        // The choice screen opened with a rejected client id finishes itself; settling lets the
        // sign-out finish before the login flag is read.
        CtoApplication.getInstance().setClientId("424242");
        Intent intent = new Intent(app, DownloadChoiceActivity.class)
                .putExtra(DownloadChoiceActivity.EXTRA_COURSE_ID, "101");
        DownloadChoiceActivity activity = Robolectric.buildActivity(DownloadChoiceActivity.class, intent).setup().get();
        await(activity::isFinishing);
        settle();
        assertFalse(CtoApplication.getInstance().getNormalPrefs().isLoggedIn());
    }
}
