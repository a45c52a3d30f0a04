/*
 * Adapts the paged list of learning records to a RecyclerView: one record row per data entry, then
 * the base class's loading footer. Each row is bound through LearnRecordViewHolder with a
 * callback. Outside edit mode a tap opens the lesson player; in edit mode it toggles a check box,
 * and the checked state lands in a set of chapter ids. Rows are grouped by dateCategory, and a row
 * shows its date label only where its date differs from the row above. The owning fragment
 * switches edit mode, reads the selected ids for bulk delete and removes rows after a single
 * delete.
 */
package com.evvifen.enterprise.personal.learnrecord;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.foundation.LoadMoreAdapter;
import com.evvifen.enterprise.utils.ActivityLauncher;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.dimen.ViewUtils;
import com.evvifen.enterprise.utils.file.ChapterStore;
import com.evvifen.enterprise.views.customitem.RecordItemView;
import com.lidroid.xutils.DbUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

class LearnRecordAdapter extends LoadMoreAdapter<ArrayList<LearnRecord>> {
    /**
     * Chapter ids of checked rows. Records that share an id count once, so the size can fall short
     * of the row count even when every row is checked.
     */
    private final Set<String> selectedIds;
    private boolean editMode = false;
    /**
     * Set by refreshSelectAllState after each check-box change: true when the selection is smaller
     * than the list. clearSelection acts only while it is false.
     */
    private boolean notAllSelected = false;
    /**
     * Local chapter store, queried in playRecord for a saved copy of the chapter being opened.
     */
    private final DbUtils dbManager = ChapterStore.getInstance().getDbHelper(CtoApplication.getInstance());
    private final AdapterListener listener;

    LearnRecordAdapter(Context context, AdapterListener listener) {
        super(context);
        dbManager.configAllowTransaction(true);
        selectedIds = new HashSet<>();
        this.listener = listener;
    }

    /**
     * Rebinds every row so check boxes appear or hide. Leaving edit mode also drops the selection,
     * so the next edit session starts empty.
     */
    void setEditMode(boolean editing) {
        editMode = editing;
        if (!editing) {
            selectedIds.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the selection from every loaded record; it leaves notAllSelected unchanged and does
     * not notify the listener.
     */
    void selectAll() {
        selectedIds.clear();
        int i = 0;
        while (i < data.size()) {
            selectedIds.add(data.get(i).getChapterId());
            ++i;
        }
        notifyDataSetChanged();
    }

    /**
     * Clears only while notAllSelected is false. That holds until a check-box change leaves some
     * row unchecked, and holds again once a change makes every row checked.
     */
    void clearSelection() {
        if (!notAllSelected) {
            notAllSelected = false;
            selectedIds.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Errors such as an out-of-range index are printed and swallowed. The rows from position
     * on are bound again, so each holds its new index.
     */
    void removeItem(int position) {
        try {
            data.remove(position);
            notifyItemRemoved(position);
            // With 5 rows and position 2 removed, the list has 4 entries, so rows 2 and 3 are
            // rebound.
            notifyItemRangeChanged(position, data.size() - position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getHeaderCount() {
        // There are no header rows, so an adapter position equals the index into data.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Record rows and the loading footer get their own holders; any other type falls back to
        // the base adapter.
        if (viewType == labelViewType) {
            return createContentViewHolder(viewGroup);
        }
        if (viewType == loadingViewType) {
            return createFooterViewHolder(viewGroup);
        }
        return super.onCreateViewHolder(viewGroup, viewType);
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup viewGroup) {
        return new LearnRecordViewHolder(LayoutInflater.from(context).inflate(R.layout.record_item_layout, viewGroup, false));
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the data are the footer: with 10 records, position 10 is the loading row.
        return position < data.size() ? labelViewType : loadingViewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Base binding runs first; only record rows get the record-specific binding below.
        super.onBindViewHolder(viewHolder, position);
        if (viewHolder.getItemViewType() == labelViewType) {
            bindRecordItem((LearnRecordViewHolder) viewHolder, position);
        }
    }

    private void bindRecordItem(LearnRecordViewHolder viewHolder, int index) {
        LearnRecord record = data.get(index);
        viewHolder.bindRecord(record, index, new RecordItemView.RecordItemCallback() {
            @Override
            public void onRecordClick(LearnRecord record, boolean isChecked) {
                // An unparsable lastTime leaves time at 0, which is below the 300 needed for the
                // login prompt below.
                long time = 0L;
                try {
                    time = Long.parseLong(record.getLastTime());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (editMode) {
                    // In edit mode a tap toggles the check box instead of opening the lesson.
                    // isChecked is the current checked state.
                    viewHolder.setChecked(!isChecked);
                } else if (SystemUtils.isNetworkAvailable(context)) {
                    // When logged out, a record with lastTime of 300 or more asks the user to log
                    // in, and anything shorter does nothing. Only logged-in users reach
                    // playRecord.
                    if (!Constant.isLogin()) {
                        if (time >= 300L) {
                            Constant.isLogin((Activity) context);
                        }
                    } else {
                        playRecord(record);
                    }
                } else {
                    CtoApplication.getInstance().showToastRes(R.string.network_not_connected);
                }
            }

            @Override
            public void onChapterLongClick(String chapterId, int index) {
                // A long press is ignored in edit mode; otherwise the listener gets the id and row
                // index for a single delete.
                if (listener != null && !editMode) {
                    listener.onRecordLongClicked(chapterId, index);
                }
            }

            @Override
            public void onChapterChecked(String chapterId, boolean isChecked) {
                updateSelection(isChecked, chapterId);
            }
        });
        // Check mode is set on every bind in both branches, because a recycled holder may still
        // show the state of a row bound in the other mode.
        bindDateLabel(index, viewHolder, record);
        if (editMode) {
            bindRecordState(viewHolder, record);
        } else {
            viewHolder.setCheckMode(false);
        }
    }

    private void bindRecordState(LearnRecordViewHolder viewHolder, LearnRecord record) {
        // The check box mirrors the selection set, so checks survive scrolling and rebinding.
        viewHolder.setChecked(selectedIds.contains(record.getChapterId()));
        viewHolder.setCheckMode(editMode);
    }

    private void bindDateLabel(int index, LearnRecordViewHolder viewHolder, LearnRecord record) {
        String dateCategory = record.getDateCategory();
        // The first row always shows its date label. Dates A, A, B give: row 0 labelled A; row 1
        // unlabelled, with its divider hidden because row 2 starts B; row 2 labelled B, with its
        // divider shown as the last row.
        if (index == 0) {
            viewHolder.updateTimeLabel(true, dateCategory);
        } else {
            boolean isDateChanged = isDateChanged(dateCategory, data.get(index - 1));
            viewHolder.updateTimeLabel(isDateChanged, dateCategory);
            // The divider stays visible on the last row and whenever the footer is showing.
            if (itemCount > index + 1 && !showFooter) {
                viewHolder.setDividerVisible(!isDateChanged(dateCategory, data.get(index + 1)));
            } else {
                viewHolder.setDividerVisible(true);
            }
        }
    }

    private boolean isDateChanged(String oldDate, LearnRecord record) {
        boolean isOldValid = SystemUtils.isValidString(oldDate);
        boolean isNewValid = SystemUtils.isValidString(record.getDateCategory());
        // A date that SystemUtils.isValidString rejects on either side counts as unchanged, so
        // that row joins the group above without a label.
        return isOldValid && isNewValid && !oldDate.equals(record.getDateCategory());
    }

    private void playRecord(LearnRecord record) {
        // Nothing opens when ViewUtils.isFastClick reports true.
        if (!ViewUtils.isFastClick()) {
            // A Chapter built from the record is the default thing to play.
            Chapter chapter = new Chapter();
            chapter.setTitle(record.getChapterName());
            chapter.setId(record.getChapterId());
            chapter.setUser_id(Constant.getUserId());
            chapter.setCourse_id(record.getCourseId());
            chapter.setCourseName(record.getCourseTitle());
            chapter.setImg_url(record.getImgUrl());
            chapter.setLastTime(String.valueOf(record.getLastTime()));
            chapter.setFinishRate(record.getFinishRate());
            chapter.setIsLook("0");
            chapter.setDuration(String.valueOf(record.getDuration()));

            try {
                Chapter cacheChapter = null;
                // The local store is consulted only for logged-in users.
                if (Constant.isLogin()) {
                    cacheChapter = dbManager.findById(Chapter.class, chapter.getId());
                }

                // The stored copy is played instead when it has state 3 and belongs to the current
                // user; it first takes the record's duration.
                if (cacheChapter != null && cacheChapter.getState() == 3 && cacheChapter.getUser_id().equals(Constant.getUserId())) {
                    cacheChapter.setDuration(String.valueOf(record.getDuration()));
                    ActivityLauncher.startCoursePlayWithRecord(context, record.getCourseId(), true, cacheChapter);
                } else {
                    ActivityLauncher.startCoursePlayWithRecord(context, record.getCourseId(), true, chapter);
                }
            } catch (Exception ignored) {
                // 静默处理异常
            }
        }
    }

    /**
     * Returns the live set, not a copy: the fragment joins it into the delete request and clears
     * it after a bulk delete.
     */
    Set<String> getSelectedIds() {
        return selectedIds;
    }

    private void updateSelection(boolean isChecked, String chapterId) {
        if (isChecked) {
            selectedIds.add(chapterId);
        } else {
            selectedIds.remove(chapterId);
        }
        refreshSelectAllState();
    }

    private void refreshSelectAllState() {
        // Compares sizes only: 3 rows with 3 checked ids reports all selected, and 3 rows with 2
        // reports not all.
        if (selectedIds.size() == data.size()) {
            notAllSelected = false;
            notifySelectAllChanged(true);
        } else {
            notAllSelected = true;
            notifySelectAllChanged(false);
        }
    }

    private void notifySelectAllChanged(boolean allSelected) {
        if (listener != null) {
            listener.onSelectAllChanged(allSelected);
        }
    }

    /**
     * Implemented by the fragment to hear selection changes and long presses.
     */
    interface AdapterListener {
        void onSelectAllChanged(boolean allSelected);

        void onRecordLongClicked(String chapterId, int position);
    }
}
