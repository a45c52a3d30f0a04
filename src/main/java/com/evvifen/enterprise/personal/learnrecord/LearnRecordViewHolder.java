/*
 * Fills one RecordItemView row from a LearnRecord and exposes the check-mode, check, date-label
 * and divider setters that the adapter calls on each bind. lastTime and duration are parsed as
 * numbers and shown through FormatUtils.formatSecondsDuration.
 */
package com.evvifen.enterprise.personal.learnrecord;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.utils.FormatUtils;
import com.evvifen.enterprise.views.customitem.RecordItemView;

class LearnRecordViewHolder extends RecyclerView.ViewHolder {
    private final RecordItemView recordItemView;

    LearnRecordViewHolder(View view) {
        super(view);
        recordItemView = (RecordItemView) view.findViewById(R.id.record_favourite_item_view);
    }

    void bindRecord(LearnRecord record, int index, RecordItemView.RecordItemCallback callback) {
        // Index and callback are set again on every bind because holders are recycled and the
        // callbacks must report the current row.
        recordItemView.setIndex(index);
        recordItemView.setRecordViewCallback(callback);
        recordItemView.setRecordData(record);
        recordItemView.setChapterId(record.getChapterId());
        recordItemView.setCourseImageUrl(record.getImgUrl());
        recordItemView.setChapterTitle(record.getChapterName());
        recordItemView.setCourseTitle(record.getCourseTitle());

        // An unparsable value shows as 0: lastTime abc with duration 600 passes 0 and 600 to
        // formatSecondsDuration.
        long lastWatchTime = 0L;
        try {
            lastWatchTime = Long.parseLong(record.getLastTime());
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        long totalTime = 0L;
        try {
            totalTime = Long.parseLong(record.getDuration());
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        recordItemView.setTimeProgress(
                FormatUtils.formatSecondsDuration(lastWatchTime),
                FormatUtils.formatSecondsDuration(totalTime)
        );
    }

    void setCheckMode(boolean isEditMode) {
        recordItemView.setOpenCheckMode(isEditMode);
    }

    public void setChecked(boolean isChecked) {
        recordItemView.setChecked(isChecked);
    }

    void updateTimeLabel(boolean showLabel, String dateLabel) {
        recordItemView.setTimeLabelVisibility(showLabel);
        // The text is written only when the label is shown; a hidden label keeps whatever text it
        // had.
        if (showLabel) {
            recordItemView.setTimeLabelText(dateLabel);
        }
    }

    void setDividerVisible(boolean visible) {
        recordItemView.setDividerVisibility(visible);
    }
}
