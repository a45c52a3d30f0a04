/*
 * Tests IndexFragment, the home tab, using CourseTestBase helpers against the test server. open()
 * shows the tab and waits until at least two resource/course requests are recorded before calling
 * quiet. Each list is read from the fragment's ViewPager child at the page index: 0 for courses, 1
 * for packages. The tests cover what the tab shows, opening a course and a package, pull to
 * refresh, paging that stops after the last page, and how filter, sort and category choices turn
 * into diffId, buyId, pid and cid request parameters.
 */
package com.evvifen.enterprise.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.CourseTestBase;
import com.evvifen.enterprise.course.detail.CoursePlayActivity;
import com.evvifen.enterprise.course_package.PackageDetailActivity;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

/** The home tab (IndexFragment) against the replacement backend. */
public class HomeTabTest extends CourseTestBase {

    private IndexFragment home;

    private RecyclerView list(int page) {
        ViewPager pager = home.getView().findViewById(R.id.index_vp);
        // getChildAt(page) relies on the pager's children being attached in page order.
        return pager.getChildAt(page).findViewById(R.id.common_recyclerview);
    }

    private void awaitTitles(int page, String... titles) {
        // The titles must match the given ones exactly and in order, not just contain them.
        await(() -> titles(list(page)).equals(Arrays.asList(titles)));
    }

    /** Shows the tab; it asks for page 1 as it starts (twice), and both answers are let in. */
    private void open() {
        home = tab(IndexFragment.class, 0);
        await(() -> requests("resource", "course").size() >= 2);
        quiet();
    }

    @Test
    public void homeTabListsCoursesAndPackagesRefreshesAndOpensThem() throws Exception {
        open();
        awaitTitles(0, "职场沟通表达", "项目管理基础", "高效团队管理");
        View root = home.getView();
        assertEquals("示例企业学院", text(root, R.id.index_title));
        assertEquals("欢迎你，张明", text(root, R.id.index_user_name_tv));
        TabLayout tabs = root.findViewById(R.id.index_tab);
        assertEquals("课程(3)", tabs.getTabAt(0).getText().toString());
        assertEquals("课程包(1)", tabs.getTabAt(1).getText().toString());

        // The rows are pipe-separated fields; the message prints every row if the expected one is
        // missing.
        assertTrue(rows(list(0)).toString(), rows(list(0)).contains("职场沟通表达|李老师||2课时|0人学习|"));
        clickRow(list(0), "高效团队管理");
        Intent course = started(home.getActivity());
        assertEquals(CoursePlayActivity.class.getName(), course.getComponent().getClassName());
        assertEquals("101", course.getStringExtra(CoursePlayActivity.COURSE_ID_EXTRA));

        // pull to refresh shows what the server holds now
        server.addCourses(1);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list(0).getParent();
        // The private mListener field is read by reflection, so the refresh callback can be fired
        // directly, as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The one course added above appears as the fourth title, with the suffix " 1", and the
        // course tab count becomes 4.
        awaitTitles(0, "职场沟通表达", "项目管理基础", "高效团队管理", "高效团队管理 1");
        assertEquals("课程(4)", tabs.getTabAt(0).getText().toString());

        tabs.getTabAt(1).select();
        awaitTitles(1, "管理者成长包");
        clickRow(list(1), "管理者成长包");
        Intent pack = started(home.getActivity());
        assertEquals(PackageDetailActivity.class.getName(), pack.getComponent().getClassName());
        assertEquals("201", pack.getStringExtra("package_id"));
    }

    @Test
    public void pagingStopsAtTheLastPage() {
        // 22 added to the 3 existing courses makes 25: page 1 holds 20 and page 2 the remaining 5.
        server.addCourses(22);
        open();
        // the list laid out to its end asks for page 2, and after it for nothing more
        assertEquals(20, titles(list(0)).size());
        await(() -> titles(list(0)).size() == 25);
        // Three more lay-outs give the list every chance to ask for a page 3. The loop below then
        // allows only pages 1 and 2, with page 2 asked for exactly once.
        for (int i = 0; i < 3; i++) {
            layOut(list(0));
            quiet();
        }
        int page2 = 0;
        for (Map<String, String> p : requests("resource", "course")) {
            assertTrue(p.toString(), p.get("page").equals("1") || p.get("page").equals("2"));
            page2 += p.get("page").equals("2") ? 1 : 0;
        }
        assertEquals(1, page2);
    }

    @Test
    public void filterChoicesReachTheRequest() {
        open();
        awaitTitles(0, "职场沟通表达", "项目管理基础", "高效团队管理");
        View root = home.getView();
        View panel = root.findViewById(R.id.filter_container);

        root.findViewById(R.id.course_list_filter_btn).performClick();
        click(panel, "初级");
        awaitTitles(0, "职场沟通表达", "高效团队管理");
        // The difficulty choice is sent as diffId 2.
        assertEquals("2", lastRequest("resource", "course").get("diffId"));

        root.findViewById(R.id.course_list_sort_btn).performClick();
        click(panel, "正序");
        awaitTitles(0, "高效团队管理", "职场沟通表达");
        // The ascending-order choice is sent as buyId 2.
        assertEquals("2", lastRequest("resource", "course").get("buyId"));

        root.findViewById(R.id.course_list_cate_btn).performClick();
        click(panel, "职业素养");
        awaitTitles(0, "职场沟通表达");
        click(panel, "沟通表达");
        // Choosing the sub-category leaves the same single title, so only the request's cid shows
        // that it took effect.
        await(() -> "21".equals(lastRequest("resource", "course").get("cid")));
        awaitTitles(0, "职场沟通表达");
        Map<String, String> last = lastRequest("resource", "course");
        assertEquals("2", last.get("pid"));
        assertEquals("2", last.get("buyId"));
        assertEquals("2", last.get("diffId"));
        assertEquals("沟通表达", text(root, R.id.course_list_cate_btn));
        // Choosing a sub-category updates the button text and closes the panel.
        assertEquals(View.GONE, panel.getVisibility());

        // 全部 drops it: its row is unchecked when the panel opens again
        quiet();
        root.findViewById(R.id.course_list_cate_btn).performClick();
        click(panel, "全部");
        awaitTitles(0, "高效团队管理", "职场沟通表达");
        root.findViewById(R.id.course_list_cate_btn).performClick();
        // Gives the reopened panel time to bind its rows before the checkbox is read.
        settle();
        assertFalse("沟通表达", ((CheckBox) find(panel, "沟通表达")).isChecked());
        click(panel, "职业素养");
        awaitTitles(0, "职场沟通表达");
        click(panel, "沟通表达");
        await(() -> "21".equals(lastRequest("resource", "course").get("cid")));

        // another first level drops the sub-category chosen under the last one
        quiet();
        root.findViewById(R.id.course_list_cate_btn).performClick();
        click(panel, "管理技能");
        awaitTitles(0, "高效团队管理");
        assertEquals("1", lastRequest("resource", "course").get("pid"));
        // The earlier sub-category is sent as an empty cid, not left at 21.
        assertEquals("", lastRequest("resource", "course").get("cid"));
    }
}
