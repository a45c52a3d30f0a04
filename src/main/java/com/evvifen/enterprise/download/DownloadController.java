package com.evvifen.enterprise.download;

import com.evvifen.enterprise.course.chapter.Chapter;

import java.util.TreeMap;

/**
 * Package-private, so only this package can implement it.
 */
interface DownloadController {

	interface DownloadListener {
		enum ChapterAction { PAUSE, START }
		void onChapterAction(Chapter chapter, ChapterAction action);
		void onChapterStatus(Chapter chapter, ChapterAction action);
		
		void onProgress(String id, int total);
		/**
		 * savePaths has the same integer-keyed type as getSavePaths.
		 */
		void onResult(boolean rightFlag, TreeMap<Integer, String> savePaths);
		void onMessage(String message);
	}

	boolean isRunning();
	void setPaused(boolean paused);
	void startDownload();
	void stopDownload();
	void setListener(DownloadListener listener);
	TreeMap<Integer, String> getSavePaths();
}
