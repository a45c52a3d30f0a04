/*
 * Each success raises the cached chapter's finished-URL count in DownloadQueue by one. When the
 * count reaches the chapter's total, the chapter is ended and a success broadcast sent. Otherwise
 * the next URL comes from the queue, or is reloaded from the database when the queue holds none
 * for that chapter. On failure, code 416 skips the URL and moves on, while other errors either
 * clear the queue when Wi-Fi is off or mark the chapter failed after a free-space check. setInfo
 * must be called before the request ends for the handler to be cancelled.
 */
package com.evvifen.enterprise.download;

import android.content.Intent;
import android.support.annotation.Keep;
import android.support.v4.content.LocalBroadcastManager;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.foundation.log.LogWriterManager;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.file.AppPreferences;
import com.evvifen.enterprise.utils.file.ChapterStore;
import com.evvifen.enterprise.utils.file.FileUtils;
import com.evvifen.enterprise.utils.file.StorageUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.List;

/**
 * Callback for one download URL of a chapter. When a request ends it updates the chapter's
 * counters in DownloadQueue and the database, sends local broadcasts, and starts the next queued
 * URL. The request's handler is cancelled first.
 */
@Keep
public class DownloadProgressCallBack<T> extends RequestCallBack<T> {
	
	public static final String TAG = "Download";

	private String url;

	private DbUtils db;

	private String fullPath;

	private Chapter chapter;

	private String userId;

	/**
	 * Set through setInfo; while null, onSuccess and onFailure skip the handler cancel.
	 */
	private DownInfo mDownInfo;

	public DownloadProgressCallBack(Chapter chapter, String url, String fullPath) {
		super();
		this.chapter = chapter;
		this.url = url;
		this.fullPath = fullPath;
		// The database helper and user id are captured once at construction, so every query and
		// delete here uses the user id current at that moment.
		this.db = ChapterStore.getInstance().getDbHelper(
				CtoApplication.getInstance());
		this.userId = Constant.getUserId();

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onCancelled() {
		super.onCancelled();
	}

	@Override
	public void onLoading(long total, long current, boolean isUploading) {
		super.onLoading(total, current, isUploading);
	}

	@Override
	public void onSuccess(ResponseInfo<T> responseInfo) {


        try {
            if (mDownInfo != null) {
                cancelDownload(mDownInfo.getHandler());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Works on DownloadQueue's cached chapter, not the constructor's, so counts from every
            // callback of the same chapter add up in one place; with no cached chapter nothing
            // further happens, including no record deletion.
            Chapter cacheChapter = DownloadQueue.getInstance().getChapter(
                    Integer.parseInt(chapter.getId()));
            if (cacheChapter != null) {
                if (cacheChapter.getState() != 2 && cacheChapter.getState() != 5) {
                    cacheChapter.setState(4);
                }
                // State 4 is set first unless the chapter is in state 2 or 5. judgeSuccess may
                // then replace it with 3 once the count reaches the total.
                cacheChapter = changeDownloadedTSCount(cacheChapter);
                // On success judgeSuccess has already written and broadcast the chapter through
                // sendSuccessBroadcast, so this state-and-size update is needed only otherwise.
                boolean success = judgeSuccess(cacheChapter);
                if (!success) {
                    db.update(cacheChapter, WhereBuilder.b("lessonId",
                            "=", cacheChapter.getId()), "state", "size");
                }
                updateProgress(cacheChapter);
                // This URL's record must be gone before the next URL is picked, or the database
                // query below could return the same URL again.
                deleteTsRecord(cacheChapter);
                if (!success) {
                    downloadNextTsIfExists(cacheChapter);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception in this chain marks the constructor's chapter failed and broadcasts
            // it.
            sendFailureBroadcast(chapter);
        }

    }

    private void downloadNextTsIfExists(Chapter cacheChapter) {
        // States 2 and 5 are the ones onSuccess leaves untouched; for them the remaining URLs are
        // dropped from the queue and a full-update broadcast is sent instead of starting another
        // download.
        boolean stopped = cacheChapter.getState() == 2 || cacheChapter.getState() == 5;
        try {
            if (!stopped) {
                int size = DownloadQueue.getInstance().countDownInfos(Integer.parseInt(cacheChapter.getId()));
                boolean existInQueue = size > 0;
                if (existInQueue) {
                    getNextTsFromQueue(cacheChapter);
                } else {
                    getNextUrlFromDatabase(cacheChapter);
                }
            } else {
                dequeueAllDowninfoAndUpdate(cacheChapter);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dequeueAllDowninfoAndUpdate(Chapter cacheChapter) {
        DownloadQueue.getInstance().removeDownInfos(cacheChapter.getId());
        sendFullUpdateBroadcast();
    }

    private void getNextTsFromQueue(Chapter cacheChapter) {
        DownInfo downInfo = DownloadQueue.getInstance().getFirstDownInfo(cacheChapter.getId());
        // The next download runs with the constructor's chapter and save path, not cacheChapter.
        DownloadManager.getInstance().downloadNextTs(chapter, downInfo.getDownloadUrl(), fullPath);
    }

    private void getNextUrlFromDatabase(Chapter cacheChapter) throws DbException {
        /**
         * Query again from Database
         */
        Selector loader = Selector.from(DownInfo.class)
                .where("course_small_id", "=",
                        cacheChapter.getId())
                .and("user_id", "=", userId);
        List<DownInfo> infos = db.findAll(loader);
        if (infos != null && infos.size() > 0) {
            // Reloaded records go back into the queue, so later successes of this chapter take the
            // queue branch.
            DownloadQueue.getInstance().addDownInfos(infos);
            DownloadManager.getInstance().downloadNextTs(chapter, infos.get(0).getDownloadUrl(), fullPath);

        } else {
            nextTsNotExists(cacheChapter);
        }
    }

    /**
     * Reached when no URL record is left; size is set to the total so the adapter's percent
     * computes to 100, and the success broadcast writes state, size and length.
     */
    private void nextTsNotExists(Chapter cacheChapter) throws DbException {
        DownloadQueue.getInstance().removeDownInfos(cacheChapter.getId());
        cacheChapter.setState(3);
        cacheChapter.setSize(cacheChapter.getTotalsize());
        sendSuccessBroadcast(cacheChapter);

    }

    private void deleteTsRecord(Chapter cacheChapter) {
        try {
            // Both removals swallow their errors, so a failed delete does not stop the next
            // download from starting.
            db.delete(DownInfo.class, WhereBuilder.b(
                    "downloadUrl", "=", url).and("user_id", "=", userId));
        } catch (Exception e) {

        }
        try {
            DownloadQueue.getInstance().removeDownInfoByUrl(Integer.parseInt(cacheChapter.getId()),url);
        } catch (Exception e) {

        }
    }

    private void updateProgress(Chapter cacheChapter) {
        sendProgressBroadcast(cacheChapter);
    }

    private Chapter changeDownloadedTSCount(Chapter cacheChapter) {
        // size counts finished URLs, not bytes: each success adds one and copies the new count
        // into DownloadQueue.
        int size = cacheChapter.getSize();
        size++;
        cacheChapter.setSize(size);
        DownloadQueue.getInstance().setChapterSize(Integer.parseInt(cacheChapter.getId()),cacheChapter.getSize());
        return cacheChapter;
    }

    private boolean judgeSuccess(Chapter cacheChapter) throws DbException {
		boolean success = false;
		// A zero total never succeeds here. With total 12, the twelfth success makes size 12, so
		// state 3 is set on the object and in DownloadQueue and the chapter leaves the queue's
		// chapter list.
		if (cacheChapter.getTotalsize() != 0
				&& cacheChapter.getSize() == cacheChapter.getTotalsize()) {
			cacheChapter.setState(3);
			DownloadQueue.getInstance().setChapterState(Integer.parseInt(cacheChapter.getId()),3);
			DownloadQueue.getInstance().removeChapter(Integer.parseInt(cacheChapter.getId()));
            sendSuccessBroadcast(cacheChapter);
			success = true;
		}
		return success;

	}

	@Override
	public void onFailure(HttpException error, String msg) {
        try {
            if (mDownInfo != null) {
                cancelDownload(mDownInfo.getHandler());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Code 416 deletes this URL's record and moves to the next; any other code goes
            // through judgeOtherFail. An exception from either path sends a failure broadcast.
            if (416 == error.getExceptionCode()) {
                judgeDuplicateFailed(error);
            } else {
                judgeOtherFail(error);

            }
        } catch (Exception e) {
            sendFailureBroadcast(chapter);
        }
        try {
            StringBuilder builder = new StringBuilder();
            // The log text starts with a label only for states 6 to 8; judgeFailByFreeSpace may
            // have just set 7 or 8.
            switch (chapter.getState()) {
                case 5:
                    break;
                case 6:
                    builder.append("FAILURE_BY_CHANGEPATH");
                    break;
                case 7:
                    builder.append("FAILURE_BY_SPACE_SHORTAGE");
                    break;
                case 8:
                    builder.append("FAILURE_BY_SHORTAGE_REMOVED");
                    break;
            }

            builder.append("\n")
                    .append(msg)
                    .append("\n")
                    .append(error);
            LogWriterManager.getInstance().writeDownloadLog(String.valueOf(error.getExceptionCode()), url, builder.toString()).closeDownloadLog();
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void cancelDownload(HttpHandler<File> handler) throws Exception {
        if (handler != null) {
            if (!handler.isCancelled()) {
                handler.cancel();
            }
        }
    }

    /**
     * Unlike onSuccess, the finished count is not raised; the URL is only removed and the next one
     * started with the constructor's chapter.
     */
    private void judgeDuplicateFailed(HttpException error) {
        try {
            deleteTsRecord(chapter);

            downloadNextTsWhenFailed(error);
        } catch (Exception e) {
            e.printStackTrace();
            sendFailureBroadcast(chapter);
        }
    }

    /**
     * These failure paths start the next URL with DownloadManager.download rather than
     * downloadNextTs, then send a progress broadcast.
     */
    private void downloadNextTsWhenFailed(HttpException error) throws DbException {
        // Judge if in queue
        int size = DownloadQueue.getInstance().countDownInfos(Integer.parseInt(chapter.getId()));
        boolean existInQueue = size > 0;
        if (existInQueue) {
            downloadNextTsWhenFailedFromQueue();
        } else {
            downloadNextTsWhenFailedFromDatabase(error);
        }
    }

    private void downloadNextTsWhenFailedFromDatabase(HttpException error) throws DbException {
        Selector loader = Selector.from(DownInfo.class)
                .where("course_small_id", "=", chapter.getId())
                .and("user_id", "=", userId);
        List<DownInfo> infos = db.findAll(loader);
        if (infos != null && infos.size() > 0) {
            DownloadQueue.getInstance().addDownInfos(infos);
            try {
                DownloadManager.getInstance().download(infos.get(0).getDownloadUrl(), chapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateProgress(chapter);
        } else {
            nextTsNotExists(chapter);
        }
    }

    private void downloadNextTsWhenFailedFromQueue() {
        DownInfo downInfo = DownloadQueue.getInstance().getFirstDownInfo(chapter.getId());
        try {
            DownloadManager.getInstance().download(downInfo.getDownloadUrl(), chapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateProgress(chapter);
    }

    private void judgeOtherFail(HttpException error) throws Exception {
        // Without Wi-Fi, all queued chapters and URL records are dropped and no failure broadcast
        // is sent; the database records are not touched.
        if (!SystemUtils.isWifiConnected(CtoApplication.getInstance())) {
            DownloadQueue.getInstance().clearChapters();
            DownloadQueue.getInstance().clearDownInfos();
        } else {
            judgeFailByFreeSpace();
            sendFailureBroadcast(chapter);
        }
    }

    /**
     * fileSavePath "2" or null checks with judgeInternalSpace, and "1" with judgeSDcardSpace. Any
     * other number, or text that is not an integer, leaves the state unchanged.
     */
    private void judgeFailByFreeSpace() throws Exception {
        String fileSavePath = chapter.getFileSavePath();

        if (null != fileSavePath) {
            try {
                Integer fileSaveDir = Integer.valueOf(fileSavePath);
                if (fileSaveDir == AppPreferences.STORAGE_LOCATION_SECONDARY) {
                    judgeInternalSpace();
                } else if (fileSaveDir == AppPreferences.STORAGE_LOCATION_PRIMARY) {
                    judgeSDcardSpace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            judgeInternalSpace();
        }

    }

    /**
     * Under 1 MiB (1048576 bytes) free sets state 7, a reported total of zero or less sets 8, and
     * enough space leaves the state as it was; judgeInternalSpace applies the same rule to
     * internal storage.
     */
    private void judgeSDcardSpace() {
        if (StorageUtils.getExternalTotalSize() > 0) {
            if (StorageUtils.getExternalAvailableSize() < 1048576L) {
                chapter.setState(7);
            }
        } else {
            chapter.setState(8);
        }
    }

    private void judgeInternalSpace() throws Exception {
        if (StorageUtils.getInternalTotalSize() > 0) {
            if (StorageUtils.getInternalAvailableSize() < 1048576L) {
                //space is too small.
                chapter.setState(7);
            }
        } else {
            chapter.setState(8);
        }
    }

	private void sendFailureBroadcast(Chapter chapter) {
		try {
            // States below 5 are raised to 5; 5 and above, such as 7 or 8 from the space checks,
            // are kept and written as they are.
            if(chapter.getState() < 5){
                chapter.setState(5);
            }
			db.update(chapter, WhereBuilder.b(
					"lessonId", "=", chapter.getId()), "state");
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent intent = new Intent();
		intent
				.setAction("cto51.enterprise.download_handler_fail_cast_action");
		intent.putExtra("chapter_data", chapter);
        // The time extra carries the send moment in milliseconds.
        intent.putExtra("time", System.currentTimeMillis());
		// sendBroadcastSync runs the receivers before returning, so they run right after the state
		// write above.
		LocalBroadcastManager.getInstance(CtoApplication.getInstance()).sendBroadcastSync(intent);
	}

	/**
	 * Send broadcast when download is successful
	 * 
	 */
	private void sendSuccessBroadcast(Chapter chapter) {
		try {
			long directorySize = 0;
            // A length of zero or less is filled in from the size measured on disk, so the
            // database write below stores it with state and size.
            boolean isFileLengthZero = (chapter.getFileLength() <= 0);
            if(isFileLengthZero){
                File directory = new File(DownloadManager.getSavePath(chapter,chapter.getFileSavePath()));
                if (directory.exists()) {
                    directorySize = FileUtils.getDirectorySize(directory);
                    chapter.setFileLength(directorySize);
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
            db.update(chapter, WhereBuilder.b(
					"lessonId", "=", chapter.getId()), "state", "size","fileLength");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Intent intent = new Intent();
		intent
				.setAction("cto51.enterprise.download_handler_success_cast_action");
		intent.putExtra("chapter_data", chapter);
		LocalBroadcastManager.getInstance(CtoApplication.getInstance()).sendBroadcastSync(intent);
	}

	private void sendFullUpdateBroadcast(){
        Intent intent = new Intent();
        intent
                .setAction("cto51.enterprise.download_handler_full_update_cast_action");
        LocalBroadcastManager.getInstance(CtoApplication.getInstance()).sendBroadcastSync(intent);
    }
	
	private void sendProgressBroadcast(Chapter cacheChapter) {
		Intent intent = new Intent();
		intent
				.setAction("cto51.enterprise.download_handler_progress_cast_action");
		intent.putExtra("chapter_data", cacheChapter);
		// Progress goes out with the asynchronous sendBroadcast, unlike the success, failure and
		// full-update broadcasts.
		LocalBroadcastManager.getInstance(CtoApplication.getInstance()).sendBroadcast(intent);
		
	}
	public void setInfo(DownInfo info){
	    mDownInfo = info;
    }
}
