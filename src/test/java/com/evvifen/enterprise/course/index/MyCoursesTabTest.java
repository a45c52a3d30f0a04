/*
 * Drives the my-courses tab of the main screen through three scenarios against a scripted backend,
 * and checks what the tab shows and what it sends. The first test seeds chapter rows and applies
 * for a package before the tab is opened, so the header, tab counts, progress row, download badge
 * and package page all reflect that setup. The second test walks the category and validity filters
 * and reads the pid, cid and courseType parameters of the latest mycourse request. The third test
 * forces a sign-out, recreates the main activity and signs in again from the settings tab. Each
 * step waits for the list content it expects before asserting.
 */
package com.evvifen.enterprise.course.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.CourseTestBase;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.course.detail.CoursePlayActivity;
import com.evvifen.enterprise.course_package.PackageDetailActivity;
import com.evvifen.enterprise.download.AddDownloadActivity;
import com.evvifen.enterprise.foundation.activities.MainActivity;
import com.evvifen.enterprise.utils.file.ChapterStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/** The my-courses tab (CourseIndexFragment) against the replacement backend. */
public class MyCoursesTabTest extends CourseTestBase {

    /**
     * Set in each test, either from tab(...) or by scanning the recreated activity's fragments;
     * list() reads through it, so it must be set before list() is called.
     */
    private CourseIndexFragment mine;

    /**
     * Page 0 of the pager holds the course list and page 1 the package list, as the tab selections
     * below rely on. If that pager child has not been created yet, getChildAt returns null and the
     * lookup throws a NullPointerException.
     */
    private RecyclerView list(int page) {
        ViewPager pager = mine.getView().findViewById(R.id.index_vp);
        return pager.getChildAt(page).findViewById(R.id.common_recyclerview);
    }

    /**
     * Writes a row for course 101 straight into the chapter store, so the download badge can be
     * checked without running a download; the user id decides whose row it is.
     */
    private void saveChapter(String lessonId, String userId, int state) throws Exception {
        Chapter c = new Chapter();
        c.setId(lessonId);
        c.setCourse_id("101");
        c.setUser_id(userId);
        c.setState(state);
        ChapterStore.getInstance().getDbHelper(app).save(c);
    }

    @Test
    public void myCoursesShowProgressOpenCoursesAndTheDownloadTab() throws Exception {
        saveChapter("1011", "10001", 3);   // downloaded
        saveChapter("1012", "10001", 1);   // still loading
        saveChapter("1013", "10002", 1);   // another user's
        // package 201 applied for on its page
        Intent intent = new Intent(app, PackageDetailActivity.class).putExtra("package_id", "201");
        // The package page is fully set up so that its apply button sends a real request. Waiting
        // for the button to show and then to hide ties the tab's package count to package 201.
        View apply = Robolectric.buildActivity(PackageDetailActivity.class, intent).setup().get().findViewById(R.id.package_bar_buy_btn);
        await(apply::isShown);
        apply.performClick();
        await(() -> apply.getVisibility() == View.GONE);
        // The tab is opened only after the apply succeeds, so its first load already includes the
        // package.
        mine = tab(CourseIndexFragment.class, 1);
        await(() -> titles(list(0)).equals(Arrays.asList("职场沟通表达", "项目管理基础", "高效团队管理")));
        quiet();
        View root = mine.getView();
        assertEquals("张明", text(root, R.id.index_title));
        // demo joined 400 days ago
        String joined = new SimpleDateFormat("yyyy年MM月").format(new Date(System.currentTimeMillis() - 400L * 24 * 3600 * 1000));
        assertEquals(joined + "加入", text(root, R.id.index_user_name_tv));
        TabLayout tabs = root.findViewById(R.id.index_tab);
        assertEquals("课程(3)", tabs.getTabAt(0).getText().toString());
        assertEquals("课程包(1)", tabs.getTabAt(1).getText().toString());
        // The whole row list is used as the failure message, so a miss prints every row.
        assertTrue(rows(list(0)).toString(), rows(list(0)).contains("高效团队管理|王老师||已学1/4课时"));
        // the badge counts this user's unfinished downloads
        assertEquals(View.VISIBLE, root.findViewById(R.id.tab_img_id).getVisibility());
        // Only 1012 counts toward the badge: 1011 is in state 3, and 1013 belongs to user 10002.
        assertEquals("1", text(root, R.id.tab_img_id));

        tabs.getTabAt(1).select();
        await(() -> titles(list(1)).equals(Arrays.asList("管理者成长包")));
        // The package page holds a header row and a trailing empty row around the single package.
        assertEquals("[「全部」 共1个课程包, 管理者成长包|王老师|共2门课程||已学0/2门课程, ]", rows(list(1)).toString());
        tabs.getTabAt(0).select();
        clickRow(list(0), "高效团队管理");
        // The row for course 101 starts the play screen with that id as its extra.
        Intent course = started(mine.getActivity());
        assertEquals(CoursePlayActivity.class.getName(), course.getComponent().getClassName());
        assertEquals("101", course.getStringExtra(CoursePlayActivity.COURSE_ID_EXTRA));

        // Tab 2 does not turn to a page. It starts the add-download screen, and after a RESULT_OK
        // comes back, the pager is expected on page 1.
        tabs.getTabAt(2).select();
        settle();
        Intent download = started(mine.getActivity());
        assertEquals(AddDownloadActivity.class.getName(), download.getComponent().getClassName());
        shadowOf(mine.getActivity()).receiveResult(download, Activity.RESULT_OK, null);
        settle();
        assertEquals(1, ((ViewPager) root.findViewById(R.id.index_vp)).getCurrentItem());
    }

    @Test
    public void filterChoicesReachTheRequest() {
        mine = tab(CourseIndexFragment.class, 1);
        await(() -> titles(list(0)).equals(Arrays.asList("项目管理基础", "高效团队管理")));
        quiet();
        View root = mine.getView();
        View panel = root.findViewById(R.id.bus_filter_container);

        // The category button opens the shared filter panel. A first-level choice on its own
        // already sends pid 1, before any sub-category is picked.
        root.findViewById(R.id.course_list_cate_btn).performClick();
        click(panel, "管理技能");
        await(() -> "1".equals(lastRequest("user", "mycourse").get("pid")));
        quiet();
        // The sub-category narrows the list to one course and sends cid 12 along with pid 1. The
        // button then shows the sub-category name, and the tab count falls to 1.
        click(panel, "项目管理");
        await(() -> titles(list(0)).equals(Arrays.asList("项目管理基础")));
        Map<String, String> request = lastRequest("user", "mycourse");
        assertEquals("1", request.get("pid"));
        assertEquals("12", request.get("cid"));
        assertEquals("项目管理", text(root, R.id.course_list_cate_btn));
        assertEquals("课程(1)", ((TabLayout) root.findViewById(R.id.index_tab)).getTabAt(0).getText().toString());
        // another first level drops the sub-category chosen under the last one
        root.findViewById(R.id.course_list_cate_btn).performClick();
        click(panel, "职业素养");
        await(() -> "2".equals(lastRequest("user", "mycourse").get("pid")));
        // cid is sent as an empty string, not left out, once the first level changes.
        assertEquals("", lastRequest("user", "mycourse").get("cid"));
        await(() -> titles(list(0)).isEmpty());
        // The narrowed state is built again so the 全部 case below starts from a chosen
        // sub-category.
        click(panel, "管理技能");
        await(() -> titles(list(0)).equals(Arrays.asList("项目管理基础", "高效团队管理")));
        click(panel, "项目管理");
        await(() -> titles(list(0)).equals(Arrays.asList("项目管理基础")));
        // so does 全部: the sub-category's row is unchecked when the panel opens again
        root.findViewById(R.id.course_list_cate_btn).performClick();
        click(panel, "全部");
        await(() -> titles(list(0)).equals(Arrays.asList("项目管理基础", "高效团队管理")));
        // The panel is reopened so that the check box state can be read after the 全部 choice.
        root.findViewById(R.id.course_list_cate_btn).performClick();
        settle();
        assertFalse("项目管理", ((CheckBox) find(panel, "项目管理")).isChecked());
        click(panel, "管理技能");
        await(() -> titles(list(0)).equals(Arrays.asList("项目管理基础", "高效团队管理")));
        click(panel, "项目管理");
        await(() -> titles(list(0)).equals(Arrays.asList("项目管理基础")));

        // valid ones only: the course of that category has expired
        int sent = requests("user", "mycourse").size();
        // The request count was taken before this press, so the wait below sees the reload that
        // opening the panel triggers.
        root.findViewById(R.id.course_list_filter_btn).performClick();
        // the options it starts with reload the list once; that answer is let in first
        await(() -> requests("user", "mycourse").size() > sent);
        quiet();
        click(panel, "有效期内");
        // courseType 1 is added while cid 12 stays, so both filters apply together and the one
        // matching course drops out.
        await(() -> "1".equals(lastRequest("user", "mycourse").get("courseType")));
        await(() -> titles(list(0)).isEmpty());
        assertEquals("12", lastRequest("user", "mycourse").get("cid"));
        // Confirming closes the filter panel.
        click(panel, "确定");
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void signedOutAfterTheScreenTurnsThePackTabOpens() {
        // a sign-in the server no longer knows: the learn records tab signs the user out
        CtoApplication.getInstance().setClientId("424242");
        // The main screen is built with a client id the server rejects. Selecting its tab at index
        // 2 starts the sign-out, and the wait is on the login flag rather than on any view.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabLayout) main.get().findViewById(R.id.activity_main_tabs)).getTabAt(2).select();
        await(() -> !CtoApplication.getInstance().getNormalPrefs().isLoggedIn());
        // the screen turns: its pages are built again, signed out
        main.recreate();
        ((TabLayout) main.get().findViewById(R.id.activity_main_tabs)).getTabAt(1).select();
        // The recreated activity holds new fragments, so the tab is looked up again from its
        // fragment manager. The loop keeps the last CourseIndexFragment it meets.
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            mine = f instanceof CourseIndexFragment ? (CourseIndexFragment) f : mine;
        }
        View root = mine.getView();
        ((TabLayout) root.findViewById(R.id.index_tab)).getTabAt(1).select();
        // Selecting the pack tab turns the pager to page 1 and swaps the visible selector from the
        // course selector to the pack selector.
        assertEquals(1, ((ViewPager) root.findViewById(R.id.index_vp)).getCurrentItem());
        assertEquals(View.VISIBLE, root.findViewById(R.id.my_pack_select).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.my_course_select).getVisibility());
        // signed in again from the settings tab, the turned screen's own course page loads the courses
        ((TabLayout) root.findViewById(R.id.index_tab)).getTabAt(0).select();
        ((TabLayout) main.get().findViewById(R.id.activity_main_tabs)).getTabAt(3).select();
        // The settings header starts the sign-in screen. Its result is fed back with the demo
        // credentials, and the course list of the recreated tab must then fill.
        main.get().findViewById(R.id.settings_header_container).performClick();
        Intent signIn = shadowOf(main.get()).getNextStartedActivity();
        shadowOf(main.get()).receiveResult(signIn, 33, signIn(signIn, "demo", "demo123"));
        await(() -> titles(list(0)).contains("高效团队管理"));
    }
}
