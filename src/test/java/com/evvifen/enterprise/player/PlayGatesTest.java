/*
 * Checks what stops or pauses playback before it starts or while it runs: course expiry checked
 * with the server, mobile data with and without consent, a changed client id on a chapter switch,
 * and a sign-in on another device. Each test signs in and reaches the player through either the
 * download screen (play) or the course page (openCourse), then waits on dialogs, notices or player
 * state. Network type is changed through network(), and for a running player a CONNECTIVITY_ACTION
 * broadcast is sent by hand so the receivers react. The helpers open the play list by going
 * landscape first, find the cover among the player root's children, and read a downloaded
 * chapter's stored expiry.
 */
package com.evvifen.enterprise.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.course.detail.CoursePlayActivity;
import com.evvifen.enterprise.download.AddDownloadActivity;
import com.evvifen.enterprise.foundation.activities.MainActivity;
import com.evvifen.enterprise.personal.account.SignInActivity;
import com.evvifen.enterprise.utils.file.ChapterStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The gates in front of playback: expiry (courseVerify), mobile data, and a session the server no longer knows ("-3"). */
public class PlayGatesTest extends PlayerTestBase {

    /**
     * Course 102 expired for demo: courseVerify refuses its downloaded chapter (dialog, nothing plays,
     * OK closes the player) and stores the expiry, which keeps the download from playing offline.
     */
    @Test
    public void expiredCourseLocksItsDownload() throws Exception {
        signIn("demo", "demo123");
        Chapter chapter = downloaded("102", "1021");    // a free chapter, so the link was given
        // downloaded while the course was still open: its expiry was then ahead
        chapter.setTime_out_date(String.valueOf(System.currentTimeMillis() / 1000 + 86400));
        // saveOrUpdate replaces the stored row, so locally the chapter looks unexpired and the
        // refusal has to come from the server's courseVerify.
        ChapterStore.getInstance().getDbHelper(CtoApplication.getInstance()).saveOrUpdate(chapter);
        AddDownloadActivity downloads = downloadScreen();
        ActivityController<PlayerActivity> c = play(downloads);
        PlayerFragment f = playerFragment(c.get(), R.id.player_container);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(c.get().getString(R.string.judge_learn_code_invalid),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Two seconds of looper time pass with the dialog up, and the player must still not be
        // ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ready(f));
        // The expiry written back lies in the past, in seconds like the value set above.
        await(() -> Long.parseLong(storedExpiry("1021")) < System.currentTimeMillis() / 1000);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the button's handling so that the finishing activity can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().isFinishing());

        // Now offline, the download screen's tap is refused from the stored expiry alone:
        // tapChapter gives null and the toast repeats the dialog's message.
        network(-1);
        assertNull(tapChapter(downloads));
        assertEquals(downloads.getString(R.string.judge_learn_code_invalid), ShadowToast.getTextOfLatestToast());
    }

    /** On the course page of an expired course (status 3) the chapter is not resolved: the cover shows, with no play button. */
    @Test
    public void expiredCourseShowsOnlyItsCover() throws Exception {
        signIn("demo", "demo123");
        CoursePlayActivity a = openCourse("102");
        PlayerFragment f = playerFragment(a, R.id.course_player_container);
        // The cover is inflated after the view is created, so it is polled for.
        await(() -> cover(f) != null);
        Thread.sleep(500);      // time for a link request, had one gone out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(cover(f).isShown());
        assertFalse(f.bigPlayButtonShown());
        // No player is created at all for an expired course.
        assertNull(player(f));
    }

    /**
     * On mobile data the VIP user is asked first (the traffic notice with its continue button), and
     * with "browse only on Wi-Fi" set the play list refuses another chapter.
     */
    @Test
    public void mobileDataNeedsConsentAndTheSetting() {
        signIn("demo", "demo123");
        network(ConnectivityManager.TYPE_MOBILE);
        CoursePlayActivity a = openCourse("101");
        PlayerFragment f = playerFragment(a, R.id.course_player_container);
        // The notice label may not exist until it is inflated, hence the null check before
        // isShown.
        await(() -> view(f, R.id.player_internal_notice_label) != null && view(f, R.id.player_internal_notice_label).isShown());
        assertEquals(a.getString(R.string.player_mobile_net_traffic_notice),
                ((TextView) view(f, R.id.player_internal_notice_label)).getText().toString());
        // No player exists until the user taps continue.
        assertNull(player(f));

        view(f, R.id.player_internal_notice_btn).performClick();
        await(() -> ready(f) && player(f).getPlayWhenReady());

        // Turning on the Wi-Fi-only setting after consent makes the next chapter pick refused with
        // a toast.
        CtoApplication.getInstance().getConfigPrefs().setSettingLook(true);
        openPlayList(f).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(a.getString(R.string.player_limit_notice_and_guide), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(300000, player(f).getDuration());      // still chapter 1011
    }

    /**
     * Wi-Fi giving way to mobile data pauses online play behind the traffic notice (a VIP may go on);
     * Wi-Fi coming back closes it and brings the chapter back, paused where it stopped.
     */
    @Test
    public void switchToMobileDataPausesUntilWifiReturns() {
        signIn("demo", "demo123");
        Robolectric.buildActivity(MainActivity.class).setup();     // the main screen beneath listens to the network
        CoursePlayActivity a = openCourse("101");
        PlayerFragment f = playerFragment(a, R.id.course_player_container);
        await(() -> ready(f));
        view(f, R.id.player_big_start).performClick();
        // 20 s of playback gives a non-zero position to compare against after the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        network(ConnectivityManager.TYPE_MOBILE);
        // Changing the shadow's network does not broadcast by itself, so the connectivity change
        // is announced by hand.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> view(f, R.id.player_internal_notice_label) != null && view(f, R.id.player_internal_notice_label).isShown());
        assertEquals(a.getString(R.string.player_mobile_net_traffic_notice),
                ((TextView) view(f, R.id.player_internal_notice_label)).getText().toString());
        assertTrue(view(f, R.id.player_internal_notice_btn).isShown());
        assertFalse(player(f).getPlayWhenReady());
        long stopped = player(f).getCurrentPosition();

        network(ConnectivityManager.TYPE_WIFI);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> !view(f, R.id.player_internal_notice_label).isShown() && ready(f));
        // Wi-Fi back brings the chapter back paused, within 1 s of where it stopped.
        assertFalse(player(f).getPlayWhenReady());
        assertTrue(Math.abs(player(f).getCurrentPosition() - stopped) < 1000);
    }

    /** A chapter switch whose link request the server answers "-3" (the account is not valid there) is only taken as handled: no error shows, the player stays. */
    @Test
    public void invalidSessionOnAChapterSwitchIsOnlyHandled() {
        signIn("demo", "demo123");
        CoursePlayActivity a = openCourse("101");
        PlayerFragment f = playerFragment(a, R.id.course_player_container);
        await(() -> ready(f));
        view(f, R.id.player_big_start).performClick();

        // A client id the server does not know makes the link request for the next chapter answer
        // -3.
        CtoApplication.getInstance().setClientId("10999");
        openPlayList(f).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Once all answers are in, no dialog may be showing and the page must still be open.
        awaitAnswers();
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
    }

    /** The account signed in on another device since: the link is refused with that message, and OK opens sign-in. */
    @Test
    public void signedInElsewhereSendsToSignIn() {
        // The order matters: signIn must run as device-b so that the link request later made as
        // device-a comes from a device that did not sign in last.
        CtoApplication.getInstance().setSysVer("device-b");
        signIn("demo", "demo123");                              // the other device signs in last
        CtoApplication.getInstance().setSysVer("device-a");     // this one asks for the link
        CoursePlayActivity a = openCourse("101");
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您已经在其它设备登录，请退出其他设备后重新登录才能在该设备观看视频",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK starts sign-in and finishes the course page.
        assertEquals(SignInActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    private static RecyclerView openPlayList(PlayerFragment f) {
        // The play-list button is used from the landscape controls, so landscape is switched on
        // first; a second of looper time lets the list show and bind its rows.
        view(f, R.id.mediacontroller_switch_landscape).performClick();
        view(f, R.id.play_more).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return (RecyclerView) view(f, R.id.play_list_left);
    }

    /** The course image inflated into the player's root (it takes the place of its ViewStub). */
    private static ImageView cover(PlayerFragment f) {
        // Only a visible ImageView counts; null means none has been inflated yet.
        ViewGroup root = (ViewGroup) view(f, R.id.root);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ImageView && root.getChildAt(i).getVisibility() == View.VISIBLE) {
                return (ImageView) root.getChildAt(i);
            }
        }
        return null;
    }

    private static String storedExpiry(String lessonId) {
        try {
            // Any database error becomes an AssertionError, so it fails the test instead of being
            // read as a missing value.
            return ChapterStore.getInstance().getDbHelper(CtoApplication.getInstance())
                    .findById(Chapter.class, lessonId).getTime_out_date();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
