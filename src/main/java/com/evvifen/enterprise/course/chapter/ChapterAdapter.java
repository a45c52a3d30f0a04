/*
 * Shows a course's chapters in a RecyclerView, with sticky group headers and a loading footer row.
 * Rows come from setChapters or the inherited resetData. Group names come from setChapterGroups
 * and are keyed by group id parsed as a long. The header decoration reads each row's group through
 * getItemId and fills headers through bindHeaderViewHolder. Downloaded-chapter state is copied
 * onto the rows by mergeLocalState, which runs after both setChapters and setLocalChapters, so the
 * merge happens whichever list arrives last. The playing id and the sortAscending flag are handed
 * to every row when it is bound.
 */
package com.evvifen.enterprise.course.chapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.foundation.LoadMoreAdapter;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.views.recycler.decoration.StickyHeadersAdapter;

import java.util.ArrayList;
import java.util.List;

class ChapterAdapter extends LoadMoreAdapter<ArrayList<Chapter>> implements StickyHeadersAdapter {
	/**
	 * Grows as groups are added and is never cleared, so a repeated group id overwrites its name.
	 * A header's displayed number is its key's index in this map plus one.
	 */
	private final android.support.v4.util.ArrayMap<Long, String> groupNames = new android.support.v4.util.ArrayMap<>();

	private final ChapterFragment.OnChapterSelectedListener listener;
	private String playingChapterId;
	/**
	 * Passed to each row as its canAccess flag. It decides whether a chapter whose isLook is
	 * non-zero is shown unlocked, and whether tapping it reports the chapter or null.
	 */
	private boolean sortAscending;
	private List<Chapter> localChapters;

	ChapterAdapter(Context context, ChapterFragment.OnChapterSelectedListener listener) {
		super(context);
		this.listener = listener;

	}

	@Override
	public void setChapters(ArrayList<Chapter> chapters) {
		data = chapters;
		// Merging before the notify means the first draw already shows local download state.
		mergeLocalState();
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return super.getItemCount();
	}

	@Override
	public boolean hasFooter() {
		return showFooter;
	}
	
    /**
     * Returns the row's group id for the sticky header decoration, or -1 when no groups are known
     * or the position is negative. Every group id must parse as a long. With 10 rows and the
     * footer shown, position 10 becomes 9, so the footer reports the last row's group.
     */
    @Override
    public long getItemId(int position) {
        if(groupNames.size()> 0 && position >= 0){
            // While the footer is shown, the footer position (after the last row) is moved back by
            // one before data is read.
            if(showFooter){
                if(position < data.size()){
                    // content rows keep their own position
                } else {
                    position--;
                }
            }
            return Long.parseLong((data.get(position).getChapterGroupId()));
        } else {
            return -1;
        }

    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.view_header, parent, false);
		return new GroupHeaderViewHolder(view);
	}

    @Override
    public RecyclerView.ViewHolder createFooterViewHolder2(ViewGroup container) {
        View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.footer_loading_view_ll, container, false);

        return new RecyclerView.ViewHolder(view) {
        };
    }
    //覆写绑定数据---Header
    @Override
    public void bindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // A cast failure, a non-numeric group id or a position past the data is printed and leaves
        // the header unchanged. If a row's group id sits at map index 1, the index text is
        // formatted with 2.
        if(null != viewHolder){
        try {
            GroupHeaderViewHolder headerViewHolder = (GroupHeaderViewHolder)viewHolder;
            long id = Long.parseLong(data.get(position).getChapterGroupId());
            String name = groupNames.get(id);
            headerViewHolder.setTitle(name);
            int groupIndex = groupNames.indexOfKey(id);
            headerViewHolder.setIndex(String.format(context.getString(R.string.chapter_group_index_format_text), groupIndex + 1));
            } catch (Exception e) {
            e.printStackTrace();
            }
        }
    }

    @Override
    protected int getHeaderCount() {
        // With no leading header rows, adapter positions equal data indices, which getItemViewType
        // and bind rely on.
        return 0;
    }

    /**
     * Any position at or past data.size() is the footer, so the footer always follows the last
     * chapter.
     */
    @Override
    public int getItemViewType(int position) {
        // 最后一个item设置为footerView
        return (position < data.size())?labelViewType:loadingViewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == labelViewType) {
            return createContentViewHolder(parent);
        } else if (viewType == loadingViewType) {
            return createFooterViewHolder(parent);
        }

        // Only the two known view types get a holder; any other type yields null.
        return null;
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup container) {
        return new ChapterItemViewHolder(LayoutInflater.from(context)
						.inflate(R.layout.chapter_dir_item_ll, container, false), listener, this);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		bindChapterViewHolder(viewHolder, position);
	}

	@Override
	public void bindChapterViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Footer holders are skipped here, so only chapter rows are bound to data.
        if(viewHolder.getItemViewType() == labelViewType){
            ChapterItemViewHolder holder = (ChapterItemViewHolder)viewHolder;
            holder.bind(data.get(position), playingChapterId, position, sortAscending);
        }
	}

	/**
	 * The loop stops at the first group whose id does not parse as a long; groups put before it
	 * stay in the map.
	 */
	void setChapterGroups(ArrayList<ChapterGroup> groups) {
		// Maps each group id to its name.
        try {
            if(groups!=null){
                for (ChapterGroup group : groups) {
                    groupNames.put(Long.parseLong(group.getChapterId()), group.getName());
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	void setPlayingChapterId(String chapterId) {
		playingChapterId = chapterId;
		notifyDataSetChanged();
	}

	/**
	 * Sends an item-range notice rather than a full refresh, so the fragment's onChanged observer
	 * does not reset the sticky headers for a footer change.
	 */
	@Override
	public void setShowFooter(boolean show) {
		showFooter = show;
		if(show) {
			notifyItemInserted(itemCount);
		} else {
			notifyItemRemoved(itemCount - 1);
		}
	}

	void setSortOrder(boolean ascending, boolean refresh) {
		sortAscending = ascending;
		if(refresh) notifyDataSetChanged();

	}

	void setLocalChapters(List<Chapter> localChapters) {
		this.localChapters = localChapters;
		mergeLocalState();
		notifyDataSetChanged();
	}

	/**
	 * Compares every local chapter with every remote one by id; each remote row with a matching id
	 * gets the local state, save path, low URL and timeout, plus the current user id. Remote rows
	 * with no local match keep their values.
	 */
	private void mergeLocalState() {
		if (data != null && localChapters != null) {
			for (Chapter local : localChapters) {
				for (Chapter remote : data) {
					if (remote.getId().equals(local.getId())) {
						remote.setState(local.getState());
						remote.setFileSavePath(local.getFileSavePath());
						remote.setUser_id(Constant.getUserId());
						remote.setLowUrl(local.getLowUrl());
						remote.setTime_out_date(local.getTime_out_date());
					}
				}
			}
		}
	}

	/**
	 * Matching uses Chapter's equals through List.indexOf. An empty or null list gives -1, the
	 * same as no match.
	 */
	public int indexOfChapter(Chapter chapter) {
		if (data != null && data.size() > 0) {
			return data.indexOf(chapter);
		};
		return -1;
	}
}
