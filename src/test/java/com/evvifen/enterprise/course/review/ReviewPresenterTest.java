package com.evvifen.enterprise.course.review;

import static org.junit.Assert.assertEquals;

import com.evvifen.enterprise.course.CourseTestBase;
import com.evvifen.enterprise.views.network.ApiCallbacks;
import com.evvifen.enterprise.views.network.CourseRequesterImpl;
import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** J19: ReviewPresenterImpl delivers reviews, added reviews and a package's courses to the view handed to it. */
public class ReviewPresenterTest extends CourseTestBase {

    /** What a review screen receives. */
    private static class ReviewScreen implements ReviewContract.ReviewView<ArrayList<Review>> {
        ArrayList<Review> reviews;
        ArrayList<ReviewCourse> courses;
        int pages = -1;
        boolean added;
        String failure;

        @Override public void onAddSuccess() { added = true; }
        @Override public void onAddFailed(String errorInfo, String type) { failure = errorInfo; }
        @Override public void showReviewCourses(ArrayList<ReviewCourse> courseList) { courses = courseList; }
        @Override public void setPage(int page) { pages = page; }
        @Override public void setPageSize(int pageSize) { }
        @Override public boolean hasNextPage() { return false; }
        @Override public boolean isRefreshing() { return false; }
        @Override public void onBusinessSuccess(ArrayList<Review> data) { reviews = data; }
        @Override public void onBusinessFailed(String errMsg, String type) { failure = errMsg; }
    }

    private static List<String> contents(List<?> items, String field) {
        List<String> list = new ArrayList<>();
        for (Object o : items) {
            list.add(new Gson().toJsonTree(o).getAsJsonObject().get(field).getAsString());
        }
        return list;
    }

    @Test
    public void reviewsAreListedAddedAndAPackagesCoursesOffered() {
        ReviewScreen screen = new ReviewScreen();
        ReviewPresenterImpl presenter = new ReviewPresenterImpl(screen);
        presenter.loadReviews("101", "1");
        await(() -> screen.reviews != null);
        assertEquals(1, screen.pages);
        assertEquals("[讲得很实用，反馈那一节很有帮助。]", contents(screen.reviews, "content").toString());

        String text = "结构清晰 & 例子+实用 100%";
        presenter.addReview("101", "5", "4", "5", "4", text);
        await(() -> screen.added);
        screen.reviews = null;
        presenter.loadReviews("101", "1");
        await(() -> screen.reviews != null);
        assertEquals(text, contents(screen.reviews, "content").get(0));
        assertEquals(2, screen.reviews.size());

        // a review without every score is refused by the server and reported to the view
        presenter.addReview("101", "5", "0", "5", "4", "好");
        await(() -> screen.failure != null);
        assertEquals("请为每一项打分", screen.failure);

        // the courses of a package the user applied for
        boolean[] applied = {false};
        new CourseRequesterImpl(new ApiCallbacks.ResultCallback() {
            @Override public void onSuccess(String message) { applied[0] = true; }
            @Override public void onFailure(String message) { throw new AssertionError(message); }
        }).requestCourse("201", "2");
        await(() -> applied[0]);
        presenter.loadPackageCourses("201");
        await(() -> screen.courses != null);
        assertEquals("[项目管理基础, 职场沟通表达]", contents(screen.courses, "courseTitle").toString());
    }
}
