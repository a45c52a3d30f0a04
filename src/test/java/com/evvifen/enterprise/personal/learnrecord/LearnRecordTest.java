/*
 * Drives the learning-record tab of the personal screen against the test server. Each test signs
 * in (or not), opens the tab through the base class's tab helper, waits for the list adapter to
 * reach an expected count, then acts on rows. The helpers share the fragment and list fields, so
 * openTab must run before text, row, chapterTitle or confirmDelete. Rows are reached by measuring
 * and laying out the list by hand at a fixed 1080 by 1920 size. Deletion goes through the
 * long-press dialog's positive button, and the result is checked on screen and again after a
 * refresh from the server.
 */
package com.evvifen.enterprise.personal.learnrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.personal.PersonalTestBase;
import com.evvifen.enterprise.utils.file.ChapterStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/** The learn-record tab lists the server's records, opens one in the course page and deletes one. */
public class LearnRecordTest extends PersonalTestBase {

    /**
     * Set by openTab; every other helper reads these fields, so calling one of them first throws a
     * NullPointerException.
     */
    private LearnRecordFragment fragment;
    private RecyclerView list;

    private void openTab() {
        fragment = tab(LearnRecordFragment.class, 2);
        list = (RecyclerView) fragment.getView().findViewById(R.id.common_recyclerview);
    }

    private String text(int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // Measuring and laying out the RecyclerView by hand makes it bind view holders; without
        // this, findViewHolderForAdapterPosition finds no holder for any position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Returns the row's clickable container, not the item view, so chapterTitle and the
        // date-label check climb to its parent to reach the sibling views.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.record_course_main_container);
    }

    private String chapterTitle(int position) {
        return ((TextView) ((View) row(position).getParent()).findViewById(R.id.record_chapter_title_tv)).getText().toString();
    }

    private void confirmDelete(int position) {
        row(position).performLongClick();
        // getLatestDialog returns whichever dialog was shown last, so this relies on the long
        // press showing its confirmation dialog at once.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void recordsWithTotalsAndDateGroupsOpenTheCoursePage() throws Exception {
        signIn("demo", "demo123");
        // chapter 1011 was downloaded: the cached row is what the course page gets
        Chapter downloaded = new Chapter();
        downloaded.setId("1011");
        downloaded.setCourse_id("101");
        downloaded.setUser_id("10001");
        // State 3 and the save path mark the chapter as downloaded; state 3 is what must come back
        // on the cached chapter passed to the course page.
        downloaded.setState(3);
        downloaded.setFileSavePath("1");
        ChapterStore.getInstance().getDbHelper(CtoApplication.getInstance()).save(downloaded);
        openTab();
        // The three rows are the server's records for the signed-in user, and the totals are read
        // only after they have loaded.
        await(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("2", text(R.id.learning_course_value));
        assertEquals("0", text(R.id.learned_course_value));
        assertEquals("16", text(R.id.learned_duration_value));
        // newest first, each of a different day under its own date label
        assertEquals("目标拆解", chapterTitle(0));
        // Row 1 shows its own date label because its day differs from row 0's.
        assertEquals(View.VISIBLE, ((View) row(1).getParent()).findViewById(R.id.record_course_time_label_tv).getVisibility());

        row(0).performClick();
        Intent play = started(fragment.getActivity());
        assertEquals("com.evvifen.enterprise.course.detail.CoursePlayActivity", play.getComponent().getClassName());
        assertEquals("101", play.getStringExtra("course_id"));
        assertTrue(play.getBooleanExtra("start_from_record", false));
        // Chapter 1012 has no cached row, so it comes through built from the server record, with
        // its last position 120 as lastTime.
        Chapter chapter = play.getParcelableExtra("record_chapter_object_key");
        assertEquals("1012", chapter.getId());
        assertEquals("120", chapter.getLastTime());

        Thread.sleep(1100); // the row guards against a double tap
        row(1).performClick();
        Chapter cached = started(fragment.getActivity()).getParcelableExtra("record_chapter_object_key");
        // For 1011 the locally saved Chapter is passed instead, so its state 3 survives; its
        // duration 300 was never set on the saved row, so it is filled in from the record.
        assertEquals("1011", cached.getId());
        assertEquals(3, cached.getState());
        assertEquals("300", cached.getDuration());
    }

    @Test
    public void longPressDeletesARecordOnTheServer() {
        signIn("demo", "demo123");
        openTab();
        await(() -> list.getAdapter().getItemCount() == 3);
        // Deleting row 0 removes the newest record, so the former row 1 moves up to position 0.
        confirmDelete(0);
        await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("为什么需要目标", chapterTitle(0));
        // the next delete takes the row pressed off the screen
        confirmDelete(1);
        await(() -> list.getAdapter().getItemCount() == 1);
        // Position 0 is unchanged, which shows that the row at position 1 was the one removed.
        assertEquals("为什么需要目标", chapterTitle(0));
        // the server no longer has them: a refresh lists one
        fragment.refreshOnVisible();
        await(() -> !((android.support.v4.widget.SwipeRefreshLayout) fragment.getView().findViewById(R.id.common_swiperefresh)).isRefreshing());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void theListLoadsTheNextPageAtItsEnd() throws Exception {
        // addCourses(5) adds the courses whose lessons the records below refer to.
        server.addCourses(5);
        // 20 records more, of the new courses' lessons (90031 to 90074), made on another device
        for (int i = 0; i < 20; i++) {
            // The video id is the prefix 9003 + i / 4 followed by the lesson number i % 4 + 1;
            // e.g. i = 5 gives 9004 then 2, so 90042, and i = 19 gives 9007 then 4, so 90074.
            HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/api/app.php?do=user&m=saveStudyRecord"
                    + "&userId=10001&videoId=" + (9003 + i / 4) + (i % 4 + 1) + "&htime=60&dt=300&pt=60&uuid=pc").openConnection();
            assertEquals(200, c.getResponseCode());
        }
        signIn("demo", "demo123");
        openTab();
        // The first page holds 20 rows; with the server's own 3 records that leaves 3 for the next
        // page, hence 23 at the end.
        await(() -> list.getAdapter().getItemCount() == 20);
        // the server is down when the end is first reached: the page is asked for again at the next scroll
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("app.server", "http://127.0.0.1:" + s.getLocalPort());
        }
        try {
            // Binding position 19 reaches the list's end, which sends the next-page request to the
            // dead address.
            rowView(list, 19, R.id.record_course_main_container);
            await(() -> shows(fragment.getActivity(), fragment.getString(R.string.faile_try_again_later)));
        } finally {
            // Restored in finally so a failed wait does not leave the later steps and tests
            // pointing at the closed port.
            System.setProperty("app.server", server.getUrl());
        }
        // A 30000-pixel height lays out every row at once, so the end is reached again and the
        // page is requested anew from the restored server.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        await(() -> list.getAdapter().getItemCount() == 23);
    }

    @Test
    public void offlineTheListedRecordsStayShownOnReturningToTheTab() {
        signIn("demo", "demo123");
        openTab();
        await(() -> list.getAdapter().getItemCount() == 3);
        ConnectivityManager cm = (ConnectivityManager) fragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the app sees itself offline; the original info is put back in
        // finally so later tests do not stay offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            TabLayout tabs = (TabLayout) fragment.getActivity().findViewById(R.id.activity_main_tabs);
            // Leaving for tab 0 and returning to tab 2 is what makes the tab handle becoming
            // visible again while offline.
            tabs.getTabAt(0).select();
            tabs.getTabAt(2).select();
            assertEquals(View.VISIBLE, list.getVisibility());
        } finally {
            shadowOf(cm).setActiveNetworkInfo(online);
        }
    }

    @Test
    public void deleteRefusedByTheServerKeepsTheRow() throws Exception {
        signIn("demo", "demo123");
        openTab();
        await(() -> list.getAdapter().getItemCount() == 3);
        // deleted meanwhile on another device
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl()
                + "/api/app.php?do=user&m=delRecord&userId=10001&chapterId=1012").openConnection();
        try (InputStream in = c.getInputStream()) {
            assertEquals(200, c.getResponseCode());
        }
        confirmDelete(0);
        await(() -> shows(fragment.getActivity(), fragment.getString(R.string.delete_failure)));
        // A refused delete leaves all three rows in the adapter.
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void signedOutTabShowsNoRecords() {
        // No signIn here: the tab loads with no user and shows the empty-data message.
        openTab();
        await(() -> shows(fragment.getActivity(), fragment.getString(R.string.data_empty)));
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
