/*
 * Checks the package page and the package list on a course page against the scripted backend. The
 * first test loads package 201, applies for it, and opens one of its courses. The second opens
 * course 103's package tab and follows its only package back to the package page. The third
 * destroys the course page right after its package tab is clicked, then runs the main looper to
 * show that no pack request goes out afterward.
 */
package com.evvifen.enterprise.course_package;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.CourseTestBase;
import com.evvifen.enterprise.course.detail.CoursePlayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/** The package page (PackageDetailActivity) and the package list (PackageListFragment with ListPresenterImpl) on the course page. */
public class PackagePagesTest extends CourseTestBase {

    @Test
    public void packagePageListsItsCoursesAndApplies() {
        Intent intent = new Intent(app, PackageDetailActivity.class).putExtra("package_id", "201");
        PackageDetailActivity page = Robolectric.buildActivity(PackageDetailActivity.class, intent).setup().get();
        RecyclerView list = page.findViewById(R.id.common_recyclerview);
        // Package 201 holds courses 项目管理基础 and 职场沟通表达, in this order; its name sits in the list's
        // header row.
        await(() -> titles(list).equals(Arrays.asList("项目管理基础", "职场沟通表达")));
        assertEquals("管理者成长包", text(list, R.id.package_detail_header_name));
        TextView apply = page.findViewById(R.id.package_bar_buy_btn);
        assertEquals("申请学习", apply.getText().toString());

        apply.performClick();
        await(() -> apply.getVisibility() == View.GONE);
        assertEquals("申请成功，您现在可以开始学习", ShadowToast.getTextOfLatestToast());
        // Applying sends regstudy with the package id as courseId and typeId 2. It also hides both
        // the apply button and the validity line.
        Map<String, String> request = lastRequest("course", "regstudy");
        assertEquals("201", request.get("courseId"));
        assertEquals("2", request.get("typeId"));
        assertEquals(View.GONE, page.findViewById(R.id.package_show_time).getVisibility());

        clickRow(list, "职场沟通表达");
        // The row for 职场沟通表达 opens the play screen for course 103.
        Intent course = started(page);
        assertEquals(CoursePlayActivity.class.getName(), course.getComponent().getClassName());
        assertEquals("103", course.getStringExtra(CoursePlayActivity.COURSE_ID_EXTRA));
    }

    @Test
    public void coursePageListsThePackagesHoldingTheCourse() {
        Intent intent = new Intent(app, CoursePlayActivity.class).putExtra(CoursePlayActivity.COURSE_ID_EXTRA, "103");
        CoursePlayActivity course = Robolectric.buildActivity(CoursePlayActivity.class, intent).setup().get();
        ((View) find(course.findViewById(R.id.course_detail_tabs), "课程包").getParent()).performClick();
        ViewPager pager = course.findViewById(R.id.course_detail_view_pager);
        // The third pager child may not exist right after the click, so the wait is for its list
        // to exist before it is read.
        await(() -> pager.getChildAt(2).findViewById(R.id.common_recyclerview) != null);
        RecyclerView list = pager.getChildAt(2).findViewById(R.id.common_recyclerview);
        await(() -> titles(list).equals(Arrays.asList("管理者成长包")));
        assertEquals("「全部」 共1个课程包", text(list, R.id.text_names));
        Map<String, String> request = lastRequest("course", "pack");
        assertEquals("103", request.get("courseId"));
        // The pack request sends the course id, with lecId as an empty string.
        assertEquals("", request.get("lecId"));

        clickRow(list, "管理者成长包");
        Intent pack = started(course);
        // Intents are read until the package page's intent appears, skipping any other activity
        // the play screen started first.
        while (!PackageDetailActivity.class.getName().equals(pack.getComponent().getClassName())) {
            pack = started(course);
        }
        assertEquals("201", pack.getStringExtra("package_id"));
    }

    @Test
    public void closingTheCoursePageRightAfterOpeningItsPackageTabLeavesNothingToRun() {
        Intent intent = new Intent(app, CoursePlayActivity.class).putExtra(CoursePlayActivity.COURSE_ID_EXTRA, "103");
        ActivityController<CoursePlayActivity> screen = Robolectric.buildActivity(CoursePlayActivity.class, intent).setup();
        ((View) find(screen.get().findViewById(R.id.course_detail_tabs), "课程包").getParent()).performClick();
        // The screen is destroyed before the looper runs, so the load the tab click scheduled
        // would run only after the activity is gone. Running 400 ms of the main looper and finding
        // no pack request shows that the load never runs.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0, requests("course", "pack").size());
    }
}
