/*
 * Declares what a download list must offer its host: turning selection mode on or off, selecting
 * or clearing all items and returning the selected ids. The host sets a listener to receive
 * chapter start or pause actions, item clicks, long clicks and selection changes.
 */
package com.evvifen.enterprise.download;

import com.evvifen.enterprise.course.chapter.Chapter;

import java.util.TreeMap;

interface DownloadController {

	interface DownloadListener {
		enum ChapterAction { PAUSE, START }
		void onChapterAction(Chapter chapter, ChapterAction action);
		void onWaitingChapterAction(Chapter chapter, ChapterAction action);
		
		void onItemClick(String id, int state);
		/**
		 * selectedIds has the same integer-keyed type as getSelectedIds.
		 */
		void onSelectionChanged(boolean allSelected, TreeMap<Integer, String> selectedIds);
		void onItemLongClick(String id);
	}

	boolean isSelectMode();
	void setSelectMode(boolean selectMode);
	void toggleSelectAll();
	void deselectAll();
	void setListener(DownloadListener listener);
	TreeMap<Integer, String> getSelectedIds();
}
