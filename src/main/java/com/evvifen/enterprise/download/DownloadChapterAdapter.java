/*
 * Shows a list of chapters with their download progress in a RecyclerView and keeps a
 * multi-selection for edit mode. bindChapter draws each row from the chapter's state and sizes. It
 * also wires click, long-press and pause-button handlers that report through the one
 * DownloadListener given to setListener. Selection lives in selectedIds, keyed by adapter position
 * with the chapter id as value, together with the allSelected and inEditMode flags. setSelectMode,
 * toggleSelectAll, deselectAll and row taps change these and then rebind, so keys name rows by
 * place rather than by chapter.
 */
package com.evvifen.enterprise.download;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.utils.file.FileUtils;
import com.evvifen.enterprise.views.customitem.DownloadChapterView;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class DownloadChapterAdapter extends RecyclerView.Adapter
		implements DownloadController {

	private List<Chapter> chapters;

	private boolean inEditMode = false;

	private boolean allSelected = false;

	/**
	 * Checked rows as position to chapter id; TreeMap keeps keys in ascending position order.
	 * getSelectedIds returns this same instance, so holders of it see every later change.
	 */
	private final TreeMap<Integer, String> selectedIds;
	
	/**
	 * Stays null until setListener; every callback path checks it and does nothing while it is
	 * null.
	 */
	private DownloadListener listener = null;

	DownloadChapterAdapter(List<Chapter> chapters) {
		this.chapters = chapters;
		selectedIds = new TreeMap<>();
	}

    /**
     * Replaces the list reference and rebinds all rows; the selection map and flags are left as
     * they are.
     */
    public void setChapters(List<Chapter> chapters){
        this.chapters = chapters;
        notifyDataSetChanged();
    }

    void updateChapter(Chapter chapter){
        try {
            if(chapters == null || chapters.isEmpty()){
                return;
            }
            // Matching uses List.indexOf, so it depends on Chapter.equals; -1 means no listed
            // chapter matches and nothing changes.
            int index = chapters.indexOf(chapter);
            if(index != -1){
                chapters.set(chapters.indexOf(chapter), chapter);
                // The chapter is passed as the change payload for this one row.
                notifyItemChanged(index,chapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Linear scan that parses each chapter's string id as an integer and compares it with
     * chapterId. A null list, or an id that fails to parse at any row, is caught and ends the scan
     * with -1, the same result as no match.
     */
    public int findPositionById(int chapterId) {

	    try {
            for (int i = 0; i < chapters.size(); i++) {
                if (chapterId == Integer.valueOf(chapters.get(i).getId())) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

	@Override
	public int getItemCount() {
		// A null list counts as empty, so the RecyclerView shows no rows.
		return chapters == null ? 0 : chapters.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(
			ViewGroup parent, int viewType) {
		return inflateHolder(parent, viewType);
	}

	@Override
	@SuppressLint("DefaultLocale")
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindChapter((ChapterViewHolder) holder, position);
	}

	public ChapterViewHolder inflateHolder(ViewGroup parent,
										   int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.my_downloading_item_ll, parent, false);
		return new ChapterViewHolder(view);
	}

	@SuppressLint("DefaultLocale")
	public void bindChapter(ChapterViewHolder holder, final int position) {
		final Chapter chapter = chapters.get(position);
		final DownloadChapterView view = holder.getChapterView();
        // Holders are recycled, so the tick is reset first; otherwise a row reused from a checked
        // position would keep its tick.
        view.setCheckItem(false);
		if (inEditMode) {
			if (allSelected) {
				view.setCheckItem(true);
			} else {
				// Without select-all, a row is ticked only if its position is a key in
				// selectedIds.
				view.setCheckItem(selectedIds.containsKey(position));
			}
		}

		final int state = chapter.getState();

		try {
			// State 3 shows a full bar and a size label: the stored file length if non-zero, else
			// the size measured on disk. Example: 5242880 bytes divided by 1048576 gives 5.00,
			// shown as 5.00M.
			if (state == 3) {

				view.setProgressOfBar(100);
				long len = chapter.getFileLength();
                if(len != 0){
                    float fileLenM = (float) len / (float) (1024 * 1024);
                    view.setProgressTv(String.format("%.2fM",
                            fileLenM));
                    view.setProgressTvVisibility(true);
                }else{
                    File file = new File(DownloadManager.getSavePath(chapter,chapter.getFileSavePath()));
                    if (file.exists()) {
                        showFileSize(view, file);
                    }
                }


			} else {
				view.setProgressTvVisibility(false);
				float percent = 0;
				try {
					// Percent is size over total times 100, 0 when the total is not positive,
					// capped at 100 below; for example size 30 of total 120 gives 25.
					percent = chapter.getTotalsize() > 0 ? (((float) chapter
							.getSize() / chapter.getTotalsize()) * 100)
							: 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
				view.setProgressOfBar(percent > 100 ? 100 : percent);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			view.setDownloadState(state);

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			view.setCheckBoxVisibility(inEditMode);
			view.setTitleText(chapter.getTitle());
			// Rows are numbered from 1 for display.
			view.setIndexInList(position + 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The state captured at bind time picks the action, so a later state change takes effect
		// only after the row is rebound.
		view.setPauseBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// States 1 and 4 pause. States 5, 7, 8 and 2 start through onChapterAction, and 0
				// starts through onWaitingChapterAction. Any other state does nothing.
				if (state == 1 || state == 4) {
					fireChapterAction(chapter, DownloadListener.ChapterAction.PAUSE);
				} else if (state == 5 || state == 7 || state == 8 || state == 2 ) {
					fireChapterAction(chapter, DownloadListener.ChapterAction.START);

				} else if (state == 0) {
					fireWaitingChapterAction(chapter, DownloadListener.ChapterAction.START);
				}

			}
		});

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (inEditMode) {
						try {
							// position is the bind-time position, the same key bindChapter used to
							// decide the tick.
							toggleSelection(view, position, chapter.getId());
						} catch (Exception e) {
							e.printStackTrace();
						}
				} else {
					// Outside edit mode a tap reports the chapter id and the bind-time state.
					notifyItemState(chapter.getId(), state);
				}
			}
		});

		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (listener != null && !inEditMode) {
					listener.onItemLongClick(chapter.getId());
				}
					// A handled long press is consumed, so the click does not fire as well.
					return listener != null && !inEditMode;
			}
		});

	}

	@SuppressLint("DefaultLocale")
	private void showFileSize(DownloadChapterView view, File file)
			throws Exception {

		// Shows the byte total from FileUtils.getDirectorySize in units of 1048576 with two
		// decimals.
		long directorySize = FileUtils.getDirectorySize(file);
		float fileLenM = (float) directorySize / (float) (1024 * 1024);
		view.setProgressTv(String.format("%.2fM",
				fileLenM));
		view.setProgressTvVisibility(true);
	}

	@Override
	public void setSelectMode(boolean inEdit) {
		// Entering or leaving edit mode always starts from an empty selection, and the full rebind
		// shows or hides every checkbox.
		this.inEditMode = inEdit;
		this.allSelected = false;
		this.selectedIds.clear();
		notifyDataSetChanged();
	}

	@Override
	public void toggleSelectAll() {
		// Forces edit mode on. The first call puts every position into selectedIds and sets
		// allSelected; the next clears through clearSelection. A null list returns early with only
		// edit mode changed. Unlike row taps and deselectAll, neither branch notifies the
		// listener.
		inEditMode = true;
		if (!allSelected) {
			if (chapters == null) {
				return;
			}
			int size = chapters.size();

			for (int i = 0; i < size; i++) {

				String chapterId = chapters.get(i).getId();
				selectedIds.put(i, chapterId);
			}
			allSelected = true;

			notifyDataSetChanged();
		} else {
			clearSelection();
		}
	}

	@Override
	public void setListener(DownloadController.DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	public TreeMap<Integer, String> getSelectedIds() {
		return selectedIds;
	}

	/**
	 * Clears the selection, rebinds so visible checkboxes are unticked, and notifies the listener.
	 */
	@Override
	public void deselectAll() {
		try {
			selectedIds.clear();
			allSelected = false;
			notifyDataSetChanged();
			dispatchSelectionChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public boolean isSelectMode() {
		return inEditMode;
	}
	
	/**
	 * The same reset as deselectAll, without the listener call.
	 */
	private void clearSelection(){
		selectedIds.clear();
		allSelected = false;
		notifyDataSetChanged();
	}

	private void notifyItemState(String chapterId, int state) {
		if (listener != null) {
			listener.onItemClick(chapterId, state);
		}

	}

	private void toggleSelection(DownloadChapterView view, int position,
			String chapterId) throws Exception {
		// The checkbox flips from its own current state, then selectedIds is made to match.
		view.setCheckItem(!view.isChecked());
		if (selectedIds.containsKey(position)) {
			removeSelection(position);
		} else {
			selectedIds.put(position, chapterId);
		}
		// allSelected is true once the map size equals the list size; with 4 chapters, checking
		// the fourth row sets it and unchecking any row clears it.
		allSelected = (selectedIds.size() != chapters.size()) ? false : true;

		dispatchSelectionChanged();
	}

	private void dispatchSelectionChanged() {
		if (listener != null) {
			listener.onSelectionChanged(allSelected, selectedIds);
		}
	}

	private void removeSelection(int position) {
		try {
			// Walks the entries and removes the one whose key equals position through
			// Iterator.remove, which avoids the ConcurrentModificationException a direct map
			// removal during the walk would cause.
			Iterator<Map.Entry<Integer, String>> iter = selectedIds.entrySet()
			.iterator();
			while (iter.hasNext()) {
			int key = iter.next().getKey();
				if (key == position) {
					iter.remove();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}


	
	/**
	 * Looks up the row's DownloadChapterView and divider once at creation, so binding does no view
	 * lookups.
	 */
	public static class ChapterViewHolder extends RecyclerView.ViewHolder {

		private final DownloadChapterView chapterView;

		private final View divider;

		public ChapterViewHolder(View itemView) {
			super(itemView);
			chapterView = (DownloadChapterView) itemView
					.findViewById(R.id.my_downloading_item_view);
			divider = itemView.findViewById(R.id.my_downloading_list_divider);

		}

		public DownloadChapterView getChapterView() {
			return chapterView;
		}

		private View getDivider() {
			return divider;
		}
	}

	private void fireChapterAction(Chapter chapter, DownloadListener.ChapterAction action) {
		if (listener != null) {
			listener.onChapterAction(chapter, action);
		}
	}
	/**
	 * Used for the state-0 start in place of fireChapterAction, so the listener receives it
	 * through onWaitingChapterAction.
	 */
	private void fireWaitingChapterAction(Chapter chapter,DownloadListener.ChapterAction action){
		if (listener != null) {
			listener.onWaitingChapterAction(chapter, action);
		}
	
	}
}
