/*
 * Opens the chapter choice screen for course 101 and checks the lessonList request it sends. It
 * then picks two of the four chapters and confirms. The chosen chapters must appear in the chapter
 * store with the course, user, save path and course name filled in, and their rows in the list
 * must become disabled while the unchosen row stays enabled.
 */
package com.evvifen.enterprise.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.download.download_choice.DownloadChoiceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/** Choosing the chapters of a course to download, and the rules the choice keeps. */
public class DownloadChoiceTest extends DownloadTestBase {

    /**
     * Sets the course id extra and returns the set-up activity; the chapter list loads
     * asynchronously, so callers wait on the adapter.
     */
    private DownloadChoiceActivity open(String courseId) {
        Intent intent = new Intent(app, DownloadChoiceActivity.class)
                .putExtra(DownloadChoiceActivity.EXTRA_COURSE_ID, courseId);
        return Robolectric.buildActivity(DownloadChoiceActivity.class, intent).setup().get();
    }

    private static RecyclerView list(DownloadChoiceActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.recyclerView_download_choice);
    }

    @Test
    public void chaptersOfTheCourseAreListedAndTheChosenOnesQueued() throws Exception {
        DownloadChoiceActivity activity = open("101");
        RecyclerView list = list(activity);
        await(() -> list.getAdapter().getItemCount() == 4);
        // Takes the first lessonList request among all the server requests. Optional.get throws
        // NoSuchElementException if none was sent.
        Map<String, String> lessons = server.requests().stream()
                .filter(p -> "lessonList".equals(p.get("m"))).findFirst().get();
        assertEquals("101", lessons.get("courseId"));
        assertEquals("10001", lessons.get("userId"));
        assertEquals("2000", lessons.get("pageSize"));

        // Positions 0 and 2 are lessons 1011 and 1013, and the button label then counts the two
        // choices.
        clickRow(list, 0, R.id.choice_download_item);
        clickRow(list, 2, R.id.choice_download_item);
        Button confirm = (Button) activity.findViewById(R.id.download_confirm_btn);
        assertEquals("下载（2）", confirm.getText().toString());
        confirm.performClick();

        // Only the confirmed chapters get store rows; 1012 was not chosen and has none.
        await(() -> row("1011") != null && row("1013") != null);
        Chapter first = row("1011");
        assertEquals("101", first.getCourseId());
        assertEquals("10001", first.getUser_id());
        // Save path "2" matches the device storage choice that DownloadPathTest starts from.
        assertEquals("2", first.getFileSavePath());
        assertEquals("高效团队管理", first.getCourseName());
        assertNull(row("1012"));
        // the queued chapters can no longer be chosen
        await(() -> !rowView(list, 0, R.id.choice_download_item).isEnabled()
                && !rowView(list, 2, R.id.choice_download_item).isEnabled());
        assertTrue(rowView(list, 1, R.id.choice_download_item).isEnabled());
    }
}
