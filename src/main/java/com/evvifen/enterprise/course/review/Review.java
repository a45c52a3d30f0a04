/*
 * Plain holder of one review's text and its four scores, all kept as strings.
 */
package com.evvifen.enterprise.course.review;

import android.support.annotation.Keep;

/**
 * One review of appraiseList's "comentList", filled by Gson; the scores and text are those
 * addAppraise sends.
 */
@Keep
class Review {
	String content;
	String realScore;
	String showScore;
	String serviceScore;
	String speedScore;
}
