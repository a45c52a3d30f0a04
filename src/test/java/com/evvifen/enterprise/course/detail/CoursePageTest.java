/*
 * Drives the course page for seeded courses and checks what it shows, what it sends to the server
 * and how chapter access changes. open() builds the page for a course id and waits until a buy-bar
 * label has text and the chapter list has rows, so every test starts from a loaded page. Chapter
 * state is read through icon(), which finds a row by its title and returns the resource its state
 * image was created from. Tests that grant access tap the buy-bar button, then wait for the label
 * and the icons to change.
 */
package com.evvifen.enterprise.course.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.CourseTestBase;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.download.download_choice.DownloadChoiceActivity;
import com.evvifen.enterprise.utils.file.ChapterStore;
import com.sobot.chat.SobotApi;
import com.sobot.chat.api.model.Information;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/** The course page (CoursePlayActivity with CourseDetailFragment) against the replacement backend. */
public class CoursePageTest extends CourseTestBase {

    /**
     * Set by open(); every helper below reads the page from here.
     */
    private CoursePlayActivity page;

    private void open(String courseId) {
        Intent intent = new Intent(app, CoursePlayActivity.class).putExtra(CoursePlayActivity.COURSE_ID_EXTRA, courseId);
        page = Robolectric.buildActivity(CoursePlayActivity.class, intent).setup().get();
        // Either of the two bars may be the one shown, so text in either one counts as loaded.
        await(() -> text(page.findViewById(R.id.course_bar_buy_btn)).length() > 0
                || text(page.findViewById(R.id.package_bar_buy_btn)).length() > 0);
        // The chapter list fills from a separate answer, so it is waited on separately.
        await(() -> chapters().getChildCount() > 0);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private RecyclerView chapters() {
        ViewPager pager = page.findViewById(R.id.course_detail_view_pager);
        // Page 1 is the second child the pager holds, which the tests treat as the chapter list.
        return pager.getChildAt(1).findViewById(R.id.common_recyclerview);
    }

    /** The state icon of the chapter row with this title (1-based number as the list shows it). */
    private int icon(String name) {
        // Laid out first so the row exists; the matching TextView's parent is taken as the row
        // that holds the state image.
        layOut(chapters());
        View row = (View) find(chapters(), name).getParent();
        ImageView state = row.findViewById(R.id.chapter_dir_item_state_iv);
        // The image is compared by the resource id the shadow recorded when the drawable was
        // loaded.
        return shadowOf(state.getDrawable()).getCreatedFromResId();
    }

    private static String day(int daysFromNow) {
        // The day count is multiplied as a long: 300 days in milliseconds is 25,920,000,000, past
        // the int range.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + daysFromNow * 24L * 3600 * 1000));
    }

    private boolean videoAsked(String lessonId) {
        // True once any recorded video request asked for this lesson id; earlier requests count as
        // well.
        for (Map<String, String> p : requests("video", "video")) {
            if (lessonId.equals(p.get("videoId"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void validCourseShowsIntroChaptersExpiryConsultAndDownload() throws Exception {
        // Seeds a downloaded chapter (state 3) for course 101 and user 10001 before the page
        // opens, so the page finds it when it builds the list.
        Chapter downloaded = new Chapter();
        downloaded.setId("1013");
        downloaded.setCourse_id("101");
        downloaded.setUser_id("10001");
        downloaded.setState(3);
        ChapterStore.getInstance().getDbHelper(app).save(downloaded);
        open("101");
        assertEquals("高效团队管理", text(page.findViewById(R.id.course_detail_intro_header_tv)));
        assertEquals("王老师", text(page.findViewById(R.id.course_detail_intro_lec_name)));
        assertEquals("有效期内", text(page.findViewById(R.id.course_bar_buy_btn)));
        assertEquals(View.VISIBLE, page.findViewById(R.id.course_detail_bottom_bar_container).getVisibility());
        assertEquals("有效期至：" + day(300), text(page.findViewById(R.id.course_detail_expire_tv)));
        // the countdown runs to the end of that day
        TextSwitcher hours = page.findViewById(R.id.countdown_hour_switcher);
        await(() -> ((TextView) hours.getCurrentView()).getText().length() > 0);
        int h = Integer.parseInt(((TextView) hours.getCurrentView()).getText().toString());
        // Counting down to the end of a day 300 days ahead gives about 300 × 24 = 7200 hours; the
        // allowed range of 7176 to 7224 absorbs the time of day and the rounding of the count.
        assertTrue("hours left " + h, h >= 299 * 24 && h <= 301 * 24);
        assertEquals(Color.WHITE, ((TextView) hours.getCurrentView()).getCurrentTextColor());
        // the first chapter goes to the player; the others are open
        await(() -> videoAsked("1011"));
        assertEquals(R.drawable.ic_chapter_state_playing_20dp, icon("1. 为什么需要目标"));
        for (String name : new String[]{"2. 目标拆解", "3. 合理分工", "4. 有效反馈"}) {
            assertEquals(name, R.drawable.ic_chapter_state_played_20dp, icon(name));
        }

        // Any chat left over from an earlier test is closed first, so isChatStarted reflects this
        // tap only.
        SobotApi.exitSobotChat(page);
        page.findViewById(R.id.course_bar_consult_container).performClick();
        assertTrue(SobotApi.isChatStarted());
        Information info = SobotApi.getLastInformation();
        assertEquals("10001", info.getUid());
        assertEquals("demo", info.getUname());
        assertEquals("高效团队管理", info.getConsultingContent().getSobotGoodsTitle());

        page.findViewById(R.id.course_bar_download_btn).performClick();
        Intent choice = started(page);
        // The page may start other screens first; the loop drains started intents until the
        // download-choice screen appears.
        while (choice != null && !DownloadChoiceActivity.class.getName().equals(choice.getComponent().getClassName())) {
            choice = started(page);
        }
        assertEquals("101", choice.getStringExtra("course_id"));
        assertTrue(choice.getBooleanExtra("is_buy", false));
        // the downloaded chapter opens without a network
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, chapter 3, seeded above as downloaded, is expected to open
        // anyway.
        shadowOf(cm).setActiveNetworkInfo(null);
        clickRow(chapters(), "3. 合理分工");
        assertEquals(R.drawable.ic_chapter_state_playing_20dp, icon("3. 合理分工"));
    }

    @Test
    public void applyingUnlocksACourseNotYetApplied() {
        open("103");
        // Not yet applied for: the package bar carries the button and the course bottom bar is
        // hidden, while chapter 1 is open and chapter 2 is locked.
        assertEquals("申请学习", text(page.findViewById(R.id.package_bar_buy_btn)));
        assertEquals(View.GONE, page.findViewById(R.id.course_detail_bottom_bar_container).getVisibility());
        assertEquals(R.drawable.ic_chapter_state_played_20dp, icon("1. 先说结论"));
        assertEquals(R.drawable.ic_chapter_state_lock_20dp, icon("2. 金字塔结构"));

        page.findViewById(R.id.package_bar_buy_btn).performClick();
        // Success shows as the course bar's label changing; after that the toast, the request and
        // the new expiry are checked.
        await(() -> "有效期内".equals(text(page.findViewById(R.id.course_bar_buy_btn))));
        assertEquals("申请成功，您现在可以开始学习", ShadowToast.getTextOfLatestToast());
        Map<String, String> apply = lastRequest("course", "regstudy");
        assertEquals("103", apply.get("courseId"));
        assertEquals("1", apply.get("typeId"));
        assertEquals("有效期至：" + day(90), text(page.findViewById(R.id.course_detail_expire_tv)));
        await(() -> icon("2. 金字塔结构") == R.drawable.ic_chapter_state_played_20dp);
    }

    @Test
    public void expiredCourseStaysLockedUntilTheServerExtendsIt() {
        open("102");
        assertEquals("申请延期", text(page.findViewById(R.id.package_bar_buy_btn)));
        // The course expired ten days ago, so the package bar shows a date in the past.
        assertEquals("有效期至：" + day(-10), text(page.findViewById(R.id.package_show_time)));
        assertEquals(View.GONE, page.findViewById(R.id.course_detail_bottom_bar_container).getVisibility());
        assertEquals(R.drawable.ic_chapter_state_lock_20dp, icon("2. 进度计划"));
        // neither a locked chapter nor the preview chapter opens without access
        clickRow(chapters(), "2. 进度计划");
        clickRow(chapters(), "1. 项目范围");
        // Any request the two taps might have sent is let in before asserting that neither asked
        // for video.
        quiet();
        assertFalse(videoAsked("1022"));
        assertFalse(videoAsked("1021"));
        assertEquals(R.drawable.ic_chapter_state_lock_20dp, icon("2. 进度计划"));

        page.findViewById(R.id.package_bar_buy_btn).performClick();
        await(() -> "有效期内".equals(text(page.findViewById(R.id.course_bar_buy_btn))));
        // The extension gives 180 days, shown on the course bar's expiry label.
        assertEquals("有效期至：" + day(180), text(page.findViewById(R.id.course_detail_expire_tv)));
        await(() -> icon("2. 进度计划") == R.drawable.ic_chapter_state_played_20dp);
    }

    @Test
    public void applyClosedByTheCompanySendsNothing() {
        // Stored before the page opens, so the page reads this value when the button is tapped.
        CtoApplication.getInstance().getEncryptChapterPrefs().putString("is_open_reg", "1");
        open("103");
        page.findViewById(R.id.package_bar_buy_btn).performClick();
        // quiet gives a request time to reach the server, so its absence below means something.
        quiet();
        assertEquals("企业未开放课程申请功能", ShadowToast.getTextOfLatestToast());
        assertNull(lastRequest("course", "regstudy"));
        assertEquals(R.drawable.ic_chapter_state_lock_20dp, icon("2. 金字塔结构"));
    }
}
