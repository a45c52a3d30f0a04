/*
 * Keeps one shared, lazily created store of two sorted concurrent maps. The first holds chapters
 * keyed by their numeric id. The second holds, per chapter, its pending DownInfo tasks keyed by
 * download URL. Callers register chapters, add DownInfo batches per chapter, update chapter sizes
 * and states, and query the chapters whose state is 4 or 1. Only a few methods take a lock; the
 * rest rely on the concurrent maps, and both map getters hand out the live maps.
 */
package com.evvifen.enterprise.download;

import android.text.TextUtils;

import com.evvifen.enterprise.course.chapter.Chapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * 单例类  存储下载用的DownInfo对象 以及对应的章节对象
 * 
 */
public class DownloadQueue {

	/**
	 * Only hasActiveChapter, countActiveChapters, setChapterState and hasChapter synchronize on
	 * this; getInstance and getChapter lock elsewhere.
	 */
	private static final byte[] LOCK = new byte[0];
	
	/** 任务映射 **/
	private final ConcurrentSkipListMap<Integer, Chapter> chapters;

	// 每个课时下载队列
	private final ConcurrentSkipListMap<Integer, ConcurrentSkipListMap<String, DownInfo>> downloadTasks;

	private static DownloadQueue instance;

	private DownloadQueue() {
		chapters = new ConcurrentSkipListMap<Integer, Chapter>();
		downloadTasks = new ConcurrentSkipListMap<Integer, ConcurrentSkipListMap<String, DownInfo>>();
	}

	/**
	 * The first call creates the instance; every later call returns that same object.
	 */
	public synchronized static DownloadQueue getInstance() {
		if (instance == null) {
			synchronized (DownloadQueue.class) {
				if (instance == null)
					instance = new DownloadQueue();
			}
		}
		return instance;
	}

	public void addChapters(List<Chapter> chaps) {
		if (chaps != null) {
			int size = chaps.size();
			Chapter c;
			for (int i = 0; i < size; i++) {
				c = chaps.get(i);
				// The id string is parsed into the key. A chapter whose id is already present
				// keeps its first object. A null element or a non-numeric id throws out of the
				// loop, and the chapters added before it stay.
				chapters.putIfAbsent(Integer.valueOf(c.getId()), c);
			}
		}
	}

	public void addChapter(Chapter chap) {
		if (chap != null) {
			chapters.putIfAbsent(Integer.valueOf(chap.getId()), chap);
		}
	}

	public void removeChapter(int c_id) {
		// An id of -1 is ignored, as in getChapter.
		if (c_id != -1) {
			chapters.remove(c_id);
		}
	}

	public void clearChapters() {
		chapters.clear();
	}

	public synchronized Chapter getChapter(int c_id) {
		if (c_id != -1) {
			return chapters.get(c_id);
		} else {
			return null;
		}
	}

	public Chapter getFirstChapter() {
		Map.Entry<Integer, Chapter> entry = chapters.firstEntry();
		if (entry != null) {
			return entry.getValue();
		} else {
			return null;
		}
	}

	public synchronized boolean hasActiveChapter() {
		synchronized (LOCK) {
			boolean flag = false;
			Chapter c;
			// Stops at the first chapter in state 4 or 1; an empty map gives false.
			for (Map.Entry<Integer, Chapter> e : chapters.entrySet()) {
				c = e.getValue();
				flag = (c.getState() == 4 || c.getState() == 1);
				if (flag)
					break;
			}
			return flag;
		}
	}

	public Chapter getActiveChapter() {
		Chapter mC = null;
		Chapter c;
		// Keys iterate in ascending order, so this returns the matching chapter with the lowest
		// id, or null.
		for (Map.Entry<Integer, Chapter> e : chapters.entrySet()) {
			c = e.getValue();
			if (c.getState() == 4
					|| c.getState() == 1)
				mC = c;
			if (mC != null)
				break;
		}
		return mC;
	}

	public Chapter getLastActiveChapter() {
		Chapter mC = null;
		Chapter c;
		// Every entry is scanned and the last match wins, so this returns the matching chapter
		// with the highest id.
		for (Map.Entry<Integer, Chapter> e : chapters.entrySet()) {
			c = e.getValue();
			mC = (c.getState() == 4 || c
					.getState() == 1) ? c : mC;
		}
		return mC;
	}

	/**
	 * 统计状态为4或1的章节数
	 * 
	 * @return
	 */
	public int countActiveChapters() {
		synchronized (LOCK) {
			int count = 0;
			Chapter c;
			Set<Map.Entry<Integer, Chapter>> set = chapters.entrySet();
			// For chapters in states 1, 4 and 2 the count is 2.
			for (Map.Entry<Integer, Chapter> e : set) {
				c = e.getValue();
				count = (c.getState() == 4 || c
						.getState() == 1) ? count + 1
						: count;
			}
			return count;
		}
	}

	public void changeChapterState(int state1, int state2) {
		Chapter c;
		// For example, changeChapterState(1, 4) moves every chapter now in state 1 to state 4 and
		// leaves the others untouched.
		for (Map.Entry<Integer, Chapter> e : chapters.entrySet()) {
			c = e.getValue();
			if (c.getState() == state1) {
				c.setState(state2);
			}
		}
	}

	public ArrayList<String> getActiveChapterIds() {
		ArrayList<String> actives = new ArrayList<String>();
		Chapter c;
		for (Map.Entry<Integer, Chapter> e : chapters.entrySet()) {
			c = e.getValue();
			if (c.getState() == 4
					|| c.getState() == 1) {
				actives.add(c.getId());
			}
		}
		return actives;
	}

	public void setChapterTotalSize(int c_id, int size) {
		// An unknown id throws NullPointerException to the caller, as in setChapterSize and
		// getChapterSize; only setChapterState catches it.
		Chapter c = chapters.get(c_id);
		c.setTotalsize(size);
	}

	public void setChapterSize(int c_id, int size) {
		Chapter c = chapters.get(c_id);
		c.setSize(size);
	}

	public void setChapterState(int c_id, int state) {
		synchronized (LOCK) {
			try {
				Chapter c = chapters.get(c_id);
				c.setState(state);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public int getChapterSize(int c_id) {
		return chapters.get(c_id).getSize();
	}

	public int getChapterCount() {
		return chapters.size();
	}

	/**
	 * Returns the live map, so changes made through it are seen by every other method.
	 */
	public ConcurrentSkipListMap<Integer, Chapter> getChapterMap() {
		return chapters;
	}

	public boolean hasChapter(int c_id) {
		synchronized (LOCK) {
			return chapters.containsKey(c_id);
		}
	}

	public void addDownInfos(List<DownInfo> downInfos) {
		if (downInfos != null && !downInfos.isEmpty()) {
			int size = downInfos.size();
			DownInfo down;
			// Tasks are keyed by download URL, sorted by URL. A repeated URL keeps the first
			// DownInfo. If the chapter already has a queue, this whole batch is dropped, not
			// merged.
			ConcurrentSkipListMap<String, DownInfo> downs = new ConcurrentSkipListMap<String, DownInfo>();
			for (int i = 0; i < size; i++) {
				down = downInfos.get(i);
				downs.putIfAbsent(down.getDownloadUrl(), down);
			}
			/* List中第一个对象的course_small_id即为key */
			downloadTasks.putIfAbsent(Integer.valueOf(downInfos.get(0).getCourse_small_id()),
					downs);
		}
	}

	public void removeDownInfo(DownInfo down) {
		if (down != null)
			try {
				// A chapter with no queue throws, which is caught and printed.
				downloadTasks.get(Integer.valueOf(down.getCourse_small_id())).remove(
						down.getDownloadUrl());
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	public void removeDownInfoByUrl(int chapterId, String url) {
		if (chapterId != -1 && !TextUtils.isEmpty(url)) {
			// Not caught here: a chapter with no queue throws NullPointerException.
			downloadTasks.get(chapterId).remove(url);
		}
	}

	public DownInfo getFirstDownInfo(String chapterId) {
		try {
			if (chapterId != null) {
				// A non-numeric id throws inside the try and yields null. The first entry is the
				// one with the smallest URL, not the one added first.
				ConcurrentSkipListMap<String, DownInfo> chapterDI = downloadTasks
						.get(Integer.valueOf(chapterId));
				if (chapterDI != null) {
					Map.Entry<String, DownInfo> entry = chapterDI.firstEntry();
					if (entry != null)
						return entry.getValue();
					else
						return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void removeDownInfos(String chapterId) {
		if (!TextUtils.isEmpty(chapterId)) {
			// Unlike getFirstDownInfo, a non-numeric id throws out of this method.
			downloadTasks.remove(Integer.valueOf(chapterId));
		}
	}

	public void clearDownInfos() {
		downloadTasks.clear();
	}

	public int countDownInfos(int chapterId) {
		int count = 0;
		try {
			// A chapter with no queue counts as 0.
			count = downloadTasks.get(chapterId).size();
		} catch (Exception e) {
		}
		return count;
	}

	/**
	 * Returns the live map, as getChapterMap does.
	 */
	public ConcurrentSkipListMap<Integer, ConcurrentSkipListMap<String, DownInfo>> getDownInfoMap() {
		return downloadTasks;
	}

	/**
	 * 为指定章节设置文件保存路径
	 * 
	 * @param c_id
	 * @param fileSavePath
	 * @throws Exception
	 */
	public void setChapterSavePath(int c_id, String fileSavePath) throws Exception {
		// An empty map or an unknown id leaves every chapter unchanged and throws nothing.
		if (chapters.size() > 0) {
			Chapter c = getChapter(c_id);
			if (c != null)
				c.setFileSavePath(fileSavePath);
		}
	}
}
