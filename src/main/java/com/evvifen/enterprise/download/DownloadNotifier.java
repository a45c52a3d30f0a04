/*
 * Keeps one download notification per id and re-posts it whenever its title, progress or status
 * changes. The first showNotification for an id builds a Builder and caches it in the
 * notifications map. Later calls to showNotification, updateProgress and updateStatus reuse that
 * builder, change some fields and post it again under the same id. A tap opens LoadingActivity as
 * a launcher intent carrying a flag extra and the id. removeNotification only drops the cached
 * builder and does not cancel what is on screen, so the next showNotification for that id builds a
 * new one.
 */
package com.evvifen.enterprise.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.loading.LoadingActivity;
import com.evvifen.enterprise.utils.Logger;

import java.util.HashMap;

public class DownloadNotifier {

    public static final String KEY_FROM_NOTIFICATION_CHAPTER_ID = "key_from_notification_chapter_id";

    public static final String ACTION_START_FROM_NOTIFICATION = "action_start_from_notification";

	private NotificationManager notificationManager;
	
	private Context context;
	
	/**
	 * Builders cached by notification id; updateProgress ignores any id with no entry here.
	 */
	private HashMap<Integer, NotificationCompat.Builder> notifications = new HashMap<>();
	
	public DownloadNotifier(NotificationManager service, Context context) {
		this.notificationManager = service;
		this.context = context;
	}
	
	/**
	 * Swaps the manager used for every later post; the cached builders are kept.
	 */
	public void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    public void showNotification(int notificationId, String chapterTitle) {
		NotificationCompat.Builder builders;
		// A known id only gets its title replaced; ticker, time and tap intent stay as first
		// built.
		if (!notifications.containsKey(notificationId)) {
			builders = buildNotification(chapterTitle,notificationId);
			notifications.put(notificationId, builders);
			notificationManager.notify(notificationId, builders.build());
		}else {
			builders = notifications.get(notificationId);
			builders.setContentTitle(chapterTitle);
			notificationManager.notify(notificationId, builders.build());
		}
	}
	
	private NotificationCompat.Builder buildNotification(final String chapterTitle,int chapterId) {
		final NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
		// Starts as an indeterminate bar (max 0, progress 0, indeterminate true) that
		// updateProgress later turns into a 0 to 100 bar.
		notification.setSmallIcon(R.drawable.ic_launcher)
			.setAutoCancel(false)
			.setTicker(chapterTitle + context.getString(R.string.download_notification_tiker))
			.setWhen(System.currentTimeMillis())
			.setContentTitle(chapterTitle)
			.setProgress(0, 0, true);

        Intent intent = new Intent(context,LoadingActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // LoadingActivity can read both extras to tell it was opened from a notification and for
        // which chapter id.
        intent.putExtra(ACTION_START_FROM_NOTIFICATION,true);
        intent.putExtra(KEY_FROM_NOTIFICATION_CHAPTER_ID,chapterId);

        // Each notification uses its chapter id as the request code, so each gets its own
        // PendingIntent and FLAG_UPDATE_CURRENT only refreshes that chapter's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,chapterId,intent,PendingIntent.FLAG_UPDATE_CURRENT);


        notification.setContentIntent(pendingIntent
             );
			return notification;
	}
	
	public boolean hasNotification(int notificationId){
		return notifications.containsKey(notificationId);
	}
	/**
	 * Update notification progressing percent
	 * 
	 * @param notificationId
	 *            notification id
	 * @param progress
	 *            progressing value
	 */
	public void updateProgress(int notificationId, float progress) {

		NotificationCompat.Builder builder = notifications.get(notificationId);
		if (builder == null) {
			return;
		}

		// Progress of 100 or more goes to updateStatus with 3 rather than drawing a full bar, so
		// the completion text is set and the ongoing flag cleared.
		if (progress >= 100) {
            updateStatus(notificationId, 3);
			return;
		}

		// The float is truncated to an int, so 42.9 shows as 42 of 100; setOngoing keeps the
		// running download from being swiped away.
		builder.setProgress(100, (int) progress, false);
        builder.setOngoing(true);
		notificationManager.notify(notificationId, builder.build());
	}
	
	
	/**
     * Update notification status
     * 
     * @param notificationId
     *            notification id
     * @param taskStatus
     *            task status
     */
    public void updateStatus(int notificationId, int taskStatus) {
        // Statuses 0 and 1 show an indeterminate bar and stay ongoing; 3 and 5 to 8 clear the bar,
        // stamp the time and become dismissible; any other status leaves the notification
        // untouched.
        switch (taskStatus) {
        case 3:
            NotificationCompat.Builder builder = notifications.get(notificationId);
            builder.setContentText(context
                    .getString(R.string.notification_download_complete));
            builder.setProgress(0, 0, false);
            builder.setWhen(System.currentTimeMillis());
            builder.setOngoing(false);

            Logger
                    .error("mChapterIdFromNotification---notificationID==SUCCESS=="
                            + notificationId);

            notificationManager.notify(notificationId, builder.build());
            break;

        case 1:
        case 0:
            // builder was declared in case 3; a switch shares one scope across its cases, so it is
            // only reassigned here.
            builder = notifications.get(notificationId);
            builder.setContentText(context.getString(R.string.downlaod_connecting));
            builder.setProgress(0, 0, true);
            builder.setOngoing(true);
            Logger
                    .error("mChapterIdFromNotification---notificationID==WAITING=="
                            + notificationId);

            notificationManager.notify(notificationId, builder.build());
            break;

        case 5:
        case 6:
        case 7:
        case 8:
            builder = notifications.get(notificationId);
            builder.setContentText(context.getString(R.string.single_start_failure));
            builder.setProgress(0, 0, false);
            builder.setOngoing(false);
            builder.setWhen(System.currentTimeMillis());

            Logger
                    .error("mChapterIdFromNotification---notificationID==FAILURE=="
                            + notificationId);
            notificationManager.notify(notificationId, builder.build());
        }
    }
	
	public void removeNotification(int notificationId) {
		notifications.remove(notificationId);
	}

}
