/*
 * Opens a course's play screen, follows its review entry to the review activity, and checks the
 * first page of reviews, one refused submission and ten accepted ones. The review helper sets the
 * four rating bars and the text, then presses submit; each accepted review is expected to appear
 * as the top row. With eleven reviews in all, the list ends up drawing a second page, and the test
 * checks that page's request number.
 */
package com.evvifen.enterprise.course.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RatingBar;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.CourseTestBase;
import com.evvifen.enterprise.course.detail.CoursePlayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The review screen (ReviewActivity with ReviewPresenterImpl), opened from the course page of a course the user holds. */
public class ReviewScreenTest extends CourseTestBase {

    /**
     * Built from the intent the play screen started; review() reads its views, so it must be set
     * first.
     */
    private ReviewActivity screen;

    /**
     * Scores are matched to the bars by position: real, show, service, speed. This is the same
     * order in which the request parameters are checked below. Passing fewer than four scores
     * throws ArrayIndexOutOfBoundsException.
     */
    private void review(String text, int... scores) {
        int[] bars = {R.id.review_real_score_rb, R.id.review_show_score_rb, R.id.review_service_score_rb, R.id.review_speed_score_rb};
        for (int i = 0; i < bars.length; i++) {
            ((RatingBar) screen.findViewById(bars[i])).setRating(scores[i]);
        }
        ((EditText) screen.findViewById(R.id.review_content_et)).setText(text);
        screen.findViewById(R.id.review_commit_btn).performClick();
    }

    @Test
    public void reviewsArePagedAddedAndARefusalShown() {
        Intent intent = new Intent(app, CoursePlayActivity.class).putExtra(CoursePlayActivity.COURSE_ID_EXTRA, "101");
        CoursePlayActivity course = Robolectric.buildActivity(CoursePlayActivity.class, intent).setup().get();
        await(() -> course.findViewById(R.id.course_bar_review_tv).isShown());
        course.findViewById(R.id.course_bar_review_tv).performClick();
        Intent started = started(course);
        // Started intents are read off one by one until the review activity's intent appears,
        // which skips any other activity the play screen started first.
        while (!ReviewActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = started(course);
        }
        screen = Robolectric.buildActivity(ReviewActivity.class, started).setup().get();
        assertEquals("评价", text(screen.findViewById(R.id.toolbar_common), R.id.toolbar_title_text_common));
        RecyclerView list = screen.findViewById(R.id.common_recyclerview);
        // The course begins with one review, rendered as its text followed by a line with the four
        // scores.
        await(() -> rows(list).size() == 1);
        assertEquals("讲得很实用，反馈那一节很有帮助。\n真实度 5 · 实用度 5 · 服务态度 4 · 更新速度 4", rows(list).get(0));

        // a score left out: the server's reason is shown and nothing is added
        review("好", 5, 0, 5, 4);
        // The refusal is seen only through the toast text; the row count staying at 1 shows that
        // nothing was added.
        await(() -> "请为每一项打分".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, rows(list).size());

        for (int i = 1; i <= 10; i++) {
            String text = "第" + i + "条 & 100%";
            // The speed score i % 5 + 1 cycles through 2, 3, 4, 5, 1, so i = 10 gives 1. That is
            // the value the last addAppraise request carries below.
            review(text, 5, 4, 3, i % 5 + 1);
            // The text contains '&' and '%', and it must come back unchanged at the top of the
            // list.
            await(() -> rows(list).get(0).startsWith(text + "\n"));
        }
        Map<String, String> added = lastRequest("course", "addAppraise");
        assertEquals("101", added.get("courseId"));
        assertEquals("5 4 3 1", added.get("realScore") + " " + added.get("showScore") + " "
                + added.get("serviceScore") + " " + added.get("speedScore"));
        // eleven reviews: the first page holds ten, the list's end brings the second
        await(() -> rows(list).size() == 11 && rows(list).get(10).startsWith("讲得很实用"));
        // The second page is fetched only because eleven reviews overflow the first page of ten.
        assertEquals("2", lastRequest("course", "appraiseList").get("page"));
        assertEquals("第10条 & 100%\n真实度 5 · 实用度 4 · 服务态度 3 · 更新速度 1", rows(list).get(0));

        // The toolbar's back button finishes the review screen.
        screen.findViewById(R.id.toolbar_back_img_common).performClick();
        assertTrue(screen.isFinishing());
    }
}
