/*
 * Holds one course's id and title as private strings with no accessors in this class.
 */
package com.evvifen.enterprise.course.review;

import android.support.annotation.Keep;

/**
 * One course of a package to review, an element of package appraise's "itemList", filled by Gson.
 */
@Keep
class ReviewCourse {
	private String courseId;
	private String courseTitle;
}
