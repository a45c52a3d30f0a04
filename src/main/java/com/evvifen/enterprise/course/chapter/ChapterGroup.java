/*
 * Gson-filled model of one chapter group, with its id, a name read from chapterName, and its
 * chapters in classList. @Keep stops code shrinking from renaming fields that Gson matches to JSON
 * keys.
 */
package com.evvifen.enterprise.course.chapter;

import android.support.annotation.Keep;

import java.util.ArrayList;

@Keep
public class ChapterGroup {
	private String chapterId;
	private String chapterName;
	private ArrayList<Chapter> classList;

	public String getChapterId() {
		return chapterId;
	}

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public String getName() {
		return chapterName;
	}

	public void setName(String name) {
		this.chapterName = name;
	}

	public ArrayList<Chapter> getClassList() {
		return classList;
	}

	public void setClassList(ArrayList<Chapter> classList) {
		this.classList = classList;
	}
	
}
