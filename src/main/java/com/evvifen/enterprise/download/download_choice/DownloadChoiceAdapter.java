/*
 * Backs a list of course chapters where the user picks which ones to download. Picks are kept in a
 * map keyed by position, and each change is reported through SelectionCallback. For each row, the
 * chapter's download state, its published status (duration not "0"), its isLook flag and whether
 * the course is purchased decide three things: whether the row can be clicked, what tag it shows
 * and whether select-all includes it. resetChapters loads a new list and recounts the selectable
 * rows. applyUpdatedChapters takes fresh chapter states, drops matching picks and recounts.
 * Toggling compares the selection size against selectableCount to keep allChecked current.
 */
package com.evvifen.enterprise.download.download_choice;

import android.support.annotation.DrawableRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.utils.dimen.ViewUtils;
import com.evvifen.enterprise.views.customitem.DownloadChoiceView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class DownloadChoiceAdapter extends RecyclerView.Adapter<DownloadChoiceAdapter.ChoiceViewHolder> {
    private final String titleFormat;
    /**
     * Keyed by adapter position, so iterating the map yields chapters in list order, and each
     * position holds at most one chapter.
     */
    private TreeMap<Integer, Chapter> selectedChapters;
    /**
     * True when the selection is meant to cover every selectable row; toggleSelectAll reads it to
     * choose between filling and clearing the selection.
     */
    private boolean allChecked;
    private List<Chapter> chapters;
    /**
     * Rows that can still be picked: the list size minus unpublished rows and minus rows whose
     * state is not -1, as computed in initSelectionState.
     */
    private int selectableCount = 0;
    private SelectionCallback callback;
    private boolean purchased; // 是否已经购买
    /**
     * Latest chapter states from applyUpdatedChapters; on every recount they are matched by id and
     * copied onto the list's chapters.
     */
    private List<Chapter> updatedChapters;

    DownloadChoiceAdapter(List<Chapter> chapters) {
        this.chapters = chapters;
        selectedChapters = new TreeMap<>();
        titleFormat = CtoApplication.getInstance().getString(R.string.index_and_title);
    }


    // reset data and repaint new data.
    void resetChapters(List<Chapter> chapters, boolean isPurchased) {
        this.chapters = chapters;
        this.purchased = isPurchased;
        // The fields are set first because the recount syncs states from updatedChapters into this
        // new list before counting.
        initSelectionState(chapters);
        notifyDataSetChanged();
    }

    private void initSelectionState(List<Chapter> chapters) {
        if (chapters != null && chapters.size() > 0) {
            // Starts from the full size and subtracts. For example, 5 chapters with 1 unpublished
            // and 2 whose state is not -1 give 2, and a chapter matching both rules is subtracted
            // twice. A null or empty list leaves the previous count in place.
            selectableCount = chapters.size();
            for (Chapter chapter : chapters) {
                if (isNotPublished(chapter)) {
                    selectableCount--;
                }
                // State is synced before it is tested, so a chapter whose updated state is no
                // longer -1 stops counting as selectable.
                syncChapterState(chapter);
                if (chapter.getState() != -1) {
                    selectableCount--;
                }
            }
        }
    }

    private void syncChapterState(Chapter chapter) {
        try {
            if (updatedChapters != null) {
                for (Chapter updatedChapter : updatedChapters) {
                    // Every updated chapter with the same id overwrites the state, so when there
                    // are several matches the last one wins. A null id throws, the catch below
                    // prints it, and later updates for this chapter are not applied.
                    if (updatedChapter.getId().equals(chapter.getId()))
                        chapter.setState(updatedChapter.getState());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // select all
    void toggleSelectAll() {
        try {
            // Fills the selection when allChecked is false and clears it otherwise, so repeated
            // calls alternate between the two.
            if (!allChecked) {
                if (chapters != null) {
                    for (int i = 0, size = chapters.size(); i < size; i++) {
                        Chapter chapter = chapters.get(i);
                        // Only rows with state -1 are candidates; rows in other states are shown
                        // as downloading or downloaded and are skipped.
                        if (chapter.getState() != -1)
                            continue;
                        boolean canLookDefault = isNotLookable(chapter);
                        // Taken together, the two branches add a row when it is published and
                        // either isNotLookable holds or the course is purchased. Putting an index
                        // that is already selected just stores the same chapter again.
                        if (!isNotPublished(chapter) && canLookDefault) {
                            // 可以看的, 且不是未发布的
                            selectedChapters.put(i, chapter);
                        } else if (!canLookDefault && purchased && (!isNotPublished(chapter))) {
                            selectedChapters.put(i, chapter);
                        }
                    }
                    notifyDataSetChanged();
                    // Set even if no row qualified for selection.
                    allChecked = true;
                }
            } else {
                clearSelection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after either branch, and also after a caught exception, so the listener is always
        // told the current flag and map.
        notifyCallback();
    }

    private void clearSelection() {
        if (selectedChapters != null) {
            selectedChapters.clear();
            allChecked = false;
            notifyDataSetChanged();
        }
    }

    @Override
    public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final ChoiceViewHolder holder, final int position) {
        bindItemView(holder, position);
    }

    public ChoiceViewHolder inflateItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_choice_item, parent, false);
        return new ChoiceViewHolder(view);
    }

    /**
     * Fills a reused row from the chapter at position and installs a click listener that captures
     * this chapter and position. Any exception, such as a position outside the list, is printed
     * and the row is left as it was.
     */
    public void bindItemView(ChoiceViewHolder holder, final int position) {
        try {
            final int[] positionRef = {position};
            final Chapter chapter = chapters.get(position);
            final DownloadChoiceView choiceView = holder.getChoiceView();
            final boolean notPublished = isNotPublished(chapter);
            final boolean notLookable = isNotLookable(chapter);

            // The index is one-based: position 0 is shown as item 1.
            choiceView.setTitle(String.format(titleFormat, position + 1, chapter.getTitle()));
            choiceView.setLength(chapter.getDuration());
            choiceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checks run in this order: unpublished rows only show a toast; rows where
                    // isNotLookable holds, or any row once the course is purchased, toggle; all
                    // others show a toast asking for purchase.
                    if (notPublished) {
                        ViewUtils.showToastText(CtoApplication.getInstance(), "该课程还未发布,请耐心等待");
                    } else if (notLookable) {
                        toggleSelection();
                    } else if (purchased) {
                        toggleSelection();
                    } else {
                        ViewUtils.showToastText(CtoApplication.getInstance(), "该课时为付费课时，请购买后操作");
                    }
                }

                private void toggleSelection() {
                    // Flips the view and the map together. allChecked becomes true when the map
                    // size reaches selectableCount, for example on the third pick when
                    // selectableCount is 3, and false again after any removal.
                    boolean checked = choiceView.isChecked();
                    choiceView.setCheck(!checked);
                    if (selectedChapters.containsKey(positionRef[0])) {
                        removeSelected(positionRef[0]);
                    } else {
                        selectedChapters.put(positionRef[0], chapter);
                    }
                    allChecked = selectedChapters.size() == selectableCount;

                    notifyCallback();
                }
            });

            // The checked state comes from the map on every bind because holders are reused for
            // other positions.
            choiceView.setCheck(selectedChapters.containsKey(position));

            int state = chapter.getState();
            // Inside updateItemState the download state takes precedence; these enable flags and
            // tips apply only when state is -1.
            if (notPublished) {
                // 未发布处理
                updateItemState(false, true, choiceView, state, "未发布");
            } else if (notLookable) {
                // 可以看
                updateItemState(true, false, choiceView, state, "");
            } else {
                if (purchased) {
                    updateItemState(true, false, choiceView, state, "");
                } else {
                    updateItemState(true, true, choiceView, state, "未购买");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateItemState(boolean enable, boolean showState, DownloadChoiceView choiceView, int videoState, String tip) {
        // States 0 to 2 and 4 to 8 show a downloading tag and state 3 shows a downloaded tag, and
        // both disable the row whatever the flags say. Only -1 uses enable, showState and tip, and
        // any other value leaves the view untouched.
        switch (videoState) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                choiceView.setEnabled(false);
                choiceView.showStateText(true, "下载中");
                break;

            case 3:
                choiceView.setEnabled(false);
                choiceView.showStateText(true, "已下载");
                break;

            case -1:
                choiceView.setEnabled(enable);
                choiceView.showStateText(showState, tip);
                break;
            default:
                break;
        }
    }

    private boolean isNotLookable(Chapter chapter) {
        // True only when isLook is exactly the string "0"; null or any other value gives false.
        return "0".equals(chapter.getIsLook());
    }

    private boolean isNotPublished(Chapter chapter) {
        // A duration of exactly "0" marks a chapter as unpublished.
        return "0".equals(chapter.getDuration());
    }

    private void notifyCallback() {
        if (callback != null) {
            // Passes the adapter's live map, not a copy.
            callback.onSelectionChanged(allChecked, selectedChapters);
        }
    }

    public int getSelectableCount() {
        return selectableCount;
    }

    @Override
    public int getItemCount() {
        return chapters == null ? 0 : chapters.size();
    }

    public static class ChoiceViewHolder extends RecyclerView.ViewHolder {
        private final DownloadChoiceView choiceView;

        public ChoiceViewHolder(View itemView) {
            super(itemView);
            // The chapter view is looked up once here so that every bind reuses it.
            choiceView = (DownloadChoiceView) itemView.findViewById(R.id.choice_download_item);
        }

        public DownloadChoiceView getChoiceView() {
            return choiceView;
        }

        public void setItemBackground(@DrawableRes int resId) {
            choiceView.setBackgroundResource(resId);
        }
    }

    private void removeSelected(int i) {
        try {
            Set<Map.Entry<Integer, Chapter>> entrySet = selectedChapters.entrySet();
            Iterator<Map.Entry<Integer, Chapter>> iterator = entrySet.iterator();
            // Walks every entry and removes the one whose key equals i through the iterator, which
            // avoids a concurrent-modification error; a key that is not present changes nothing.
            while (iterator.hasNext()) {
                Map.Entry<Integer, Chapter> entry = iterator.next();
                if (entry.getKey() == i) {
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the adapter's own map, so changes made by the caller change the selection.
     */
    TreeMap<Integer, Chapter> getSelectedChapters() {
        return selectedChapters;
    }

    // sync chapter state and refresh list.
    void applyUpdatedChapters(List<Chapter> updatedChapters) {
        // Stored even when null or empty; later recounts, such as the one in resetChapters, sync
        // from whatever list is stored.
        this.updatedChapters = updatedChapters;
        try {
            if (this.updatedChapters != null && this.updatedChapters.size() > 0) {
                allChecked = false;
                // Any selected chapter whose id appears in the update is dropped. For example,
                // selection {0:A, 2:B} with update [B] leaves {0:A}.
                if (selectedChapters.size() > 0) {
                    for (Chapter updated : this.updatedChapters) {
                        Set<Map.Entry<Integer, Chapter>> entrySet = selectedChapters.entrySet();
                        Iterator<Map.Entry<Integer, Chapter>> iterator = entrySet.iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<Integer, Chapter> next = iterator.next();
                            Chapter selected = next.getValue();
                            if (selected.getId().equals(updated.getId())) {
                                iterator.remove();
                            }
                        }
                    }
                }
                // The listener is told before selectableCount is recounted on the next line.
                notifyCallback();
                initSelectionState(chapters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Refreshes every row, even when the update list is null or empty.
        notifyDataSetChanged();
    }

    public void setSelectionCallback(SelectionCallback callback) {
        this.callback = callback;
    }

    /**
     * Sets only the flag: the map and rows stay unchanged and no callback fires.
     */
    void setAllChecked(boolean allChecked) {
        this.allChecked = allChecked;
    }

    interface SelectionCallback {
        void onSelectionChanged(boolean isAllSelected, TreeMap<Integer, Chapter> chapters);
    }
}
