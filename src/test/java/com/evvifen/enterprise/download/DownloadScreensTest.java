package com.evvifen.enterprise.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.download.download_choice.DownloadChoiceActivity;
import com.evvifen.enterprise.foundation.ThreadPools;
import com.evvifen.enterprise.player.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The download screens - downloaded courses, then a course's chapters; play one, delete one. */
public class DownloadScreensTest extends DownloadTestBase {

    @Test
    public void coursesThenChaptersAFinishedOnePlaysAndADeletedOneLeavesNoTrace() throws Exception {
        ActivityController<AddDownloadActivity> screen = Robolectric.buildActivity(AddDownloadActivity.class).setup().pause();
        AddDownloadActivity activity = screen.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.download_recycler_view);
        queue("1011", "1013");
        await(() -> row("1011").getState() == 3 && row("1013").getState() == 3);

        // coming back reloads the list on a worker; what the list shows changes on the main thread only
        long done = ThreadPools.EXECUTOR.getCompletedTaskCount();
        screen.resume();
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
                && (ThreadPools.EXECUTOR.getCompletedTaskCount() == done || ThreadPools.EXECUTOR.getActiveCount() > 0); ) {
            Thread.sleep(10);
        }
        assertEquals(0, list.getAdapter().getItemCount());
        await(() -> list.getAdapter().getItemCount() == 1);

        clickRow(list, 0, R.id.my_download_adapter_item_custom);
        await(() -> list.getAdapter() instanceof DownloadChapterAdapter && list.getAdapter().getItemCount() == 2);

        // two of the course's four chapters are here: the others can be fetched from this list
        View other = activity.findViewById(R.id.my_download_other_tv);
        await(() -> other.getVisibility() == View.VISIBLE);
        other.performClick();
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadChoiceActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("101", more.getStringExtra(DownloadChoiceActivity.EXTRA_COURSE_ID));

        // a finished chapter opens in the player, from its local files
        clickRow(list, 0, R.id.my_downloading_item_view);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getBooleanExtra("content_local", false));
        assertEquals("1011", ((Chapter) play.getParcelableExtra("CHAPTER_KEY")).getId());

        // edit, choose the second chapter, delete, confirm
        activity.findViewById(R.id.tv_finish).performClick();
        clickRow(list, 1, R.id.my_downloading_item_view);
        activity.findViewById(R.id.my_download_edit_delete_btn).performClick();
        confirmDialog();

        await(() -> row("1013") == null && list.getAdapter().getItemCount() == 1);
        assertFalse(chapterDir(internalRoot, "101", "1013").exists());
        assertTrue(TextUtils.isEmpty(CtoApplication.getInstance().getEncryptChapterPrefs().getString("1013", null)));
        assertEquals(3, row("1011").getState());
        assertFiles(chapterDir(internalRoot, "101", "1011"), "index.m3u8", "seg0.ts");
    }

    @Test
    public void anUnfinishedChapterDeletedLeavesNoTrace() throws Exception {
        queue("1012");
        await(() -> row("1012").getSize() >= 1);
        binder().stop("1012");
        assertFalse(pendingUrls("1012").isEmpty());

        AddDownloadActivity activity = Robolectric.buildActivity(AddDownloadActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.download_recycler_view);
        // the "downloading" row opens the chapters not finished
        activity.findViewById(R.id.download_fixed_item_root).performClick();
        await(() -> list.getAdapter() instanceof DownloadChapterAdapter && list.getAdapter().getItemCount() == 1);

        rowView(list, 0, R.id.my_downloading_item_view).performLongClick();
        confirmDialog();

        await(() -> row("1012") == null);
        settle();
        assertNull(row("1012"));
        assertTrue(pendingUrls("1012").isEmpty());
        assertFalse(chapterDir(internalRoot, "101", "1012").exists());
        assertTrue(DownloadQueue.getInstance().getChapterMap().isEmpty());
    }
}
