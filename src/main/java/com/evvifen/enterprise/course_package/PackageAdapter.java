/*
 * Shows a course package as a RecyclerView list: a header with the package's detail, a label row,
 * then the package's courses. When there are more than three courses, an arrow row expands or
 * collapses the rest. getItemCount recomputes totalCount and collapsedCount on each call, and
 * getItemViewType reads them to map positions to row types, so the two must agree. Nothing is
 * shown until setDetail supplies a detail. onToggle flips the expanded flag and notifies the rows
 * inserted or removed from position 5 on.
 */
package com.evvifen.enterprise.course_package;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.course_list.CourseProgressItemViewHolder;
import com.evvifen.enterprise.course.course_list.ICourseItem;
import com.evvifen.enterprise.foundation.ExpandArrowViewHolder;
import com.evvifen.enterprise.foundation.LabelViewHolder;
import com.evvifen.enterprise.foundation.LoadMoreAdapter;
import com.evvifen.enterprise.utils.dimen.ViewUtils;
import com.evvifen.enterprise.views.text.ExpandableTextView;

import java.util.ArrayList;

class PackageAdapter extends LoadMoreAdapter<ArrayList<ICourseItem>>
        implements ExpandArrowViewHolder.ExpandListener {
    private static final int VIEW_TYPE_HEADER = 4;
    private static final int VIEW_TYPE_BOTTOM_LABEL = 5;
    private static final int VIEW_TYPE_ARROW_LABEL = 6;

    /**
     * Shared with the header's ExpandableTextView, which keys the description's expanded state by
     * adapter position.
     */
    private final SparseBooleanArray expandedStates = new SparseBooleanArray();
    /**
     * 是否展开状态
     */
    private boolean expanded;
    private int courseCount;
    private int totalCount;
    /**
     * 课程包详情
     */
    private PackageDetail detail;
    private int detailPosition;

    /**
     * Whether a bottom label item is part of the list.
     */
    private boolean hasBottomLabel;
    private int collapsedCount;

    PackageAdapter(Context context) {
        super(context);
    }

    void setDetail(PackageDetail detail, int detailPosition) {
        this.detail = detail;
        this.detailPosition = detailPosition;
    }

    void setCourseCount(int courseCount) {
        this.courseCount = courseCount;
    }

    @Override
    public void setData(ArrayList<ICourseItem> data) {
        // A new data set always starts collapsed.
        expanded = false;
        super.setData(data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            return new PackageHeaderHolder(LayoutInflater.from(context).inflate(R.layout.package_detail_header, parent, false));
        } else if (viewType == footerViewType) {
            return createLabelViewHolder(parent);
        } else if (viewType == VIEW_TYPE_ARROW_LABEL) {
            return new ExpandArrowViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.arrow_label_layout, parent, false), this);
        }
        return createContentViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        final int viewType = holder.getItemViewType();
        if (viewType == VIEW_TYPE_HEADER) {
            ((PackageHeaderHolder) holder).bind(detail, position, expandedStates);
        } else if (viewType == footerViewType) {
            bindLabelHolder((LabelViewHolder) holder);
        } else if (viewType == labelViewType) {
            // labelViewType marks the course rows (see getItemViewType), which are bound as
            // courses.
            bindCourseHolder((CourseProgressItemViewHolder) holder, position);
        } else if (viewType == VIEW_TYPE_ARROW_LABEL) {
            bindArrowHolder((ExpandArrowViewHolder) holder);
        }
    }

    private void bindArrowHolder(ExpandArrowViewHolder holder) {
        holder.setExpanded(expanded);
    }

    private void bindCourseHolder(CourseProgressItemViewHolder holder, int position) {
        // Offsets by 2 for the header and label rows, so position 2 shows data item 0;
        // detail.getStatus() is passed to every course row.
        holder.bindWithoutSource(data.get(position - 2), detail.getStatus());
    }

    private void bindLabelHolder(LabelViewHolder holder) {
        holder.setClickable(false);
        holder.setTextRes(R.string.package_contain_course);
        holder.setSpaceVisible(true);
        holder.setTopLineMargin(0, 0, 0, 0);
        final int dimen = ViewUtils.getDimen(context, R.dimen.dip_10);
        holder.setLabelPadding(dimen, dimen, dimen, ViewUtils.getDimen(context, R.dimen.dip_5));
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent) {
        return new CourseProgressItemViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.course_custom_item_view_ll, parent, false));
    }

    @Override
    protected int getHeaderCount() {
        // The header row exists only once setDetail has supplied a detail.
        return detail != null ? 1 : 0;
    }

    private int getBottomLabelCount() {
        if (hasBottomLabel) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header and 1 the label; counting from the end come the bottom label,
        // when present, then the arrow row, when there are more than three items. Example: 5 items
        // collapsed with no bottom label gives totalCount 6, so position 5 is the arrow and 2 to 4
        // are courses.
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        } else if (position == 1) {
            return footerViewType;
        } else if (hasBottomLabel && position == totalCount - 1) {
            return VIEW_TYPE_BOTTOM_LABEL;
        } else if (collapsedCount > 0 && position == totalCount -
                (hasBottomLabel ? 2 : 1)) {
            return VIEW_TYPE_ARROW_LABEL;
        }
        return labelViewType;
    }

    @Override
    public int getItemCount() {
        if (detail == null) {
            return 0;
        } else {
            // Counts data, header and bottom label, then adds 1 for the label row at position 1.
            totalCount = computeItemCount();
            totalCount += 1;
            collapsedCount = dataCount > 3 ? 1 : 0;
            if (collapsedCount > 0) {
                // Example with 5 items: 5 + 1 + 0 + 1 = 7; collapsed adds 3 - 5, leaving 5, and
                // the arrow row makes 6; expanded skips the subtraction and gives 8.
                if (!expanded) {
                    // Collapsed: only the first 3 data items are shown
                    totalCount += 3 - dataCount;
                }
            }
            totalCount += collapsedCount;
            itemCount = totalCount;
            return itemCount;
        }
    }

    private int computeItemCount() {
        return getDataCount() + getHeaderCount() + getBottomLabelCount();
    }

    @Override
    public void onToggle() {
        expanded = !expanded;
        try {
            if (expanded) {
                // Hidden courses start at position 5, after the header, the label and three shown
                // courses, and number dataCount - 3; if the notification throws, the catch falls
                // back to a full refresh.
                notifyItemRangeInserted(5, dataCount - 3);
            } else {
                notifyItemRangeRemoved(5, dataCount - 3);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            notifyDataSetChanged();
        }
    }

    private static class PackageHeaderHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView baseInfoView;
        private final TextView lecturerView;
        private final ExpandableTextView descView;

        PackageHeaderHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.package_detail_header_name);
            baseInfoView = (TextView) itemView.findViewById(R.id.package_detail_header_base_info);
            lecturerView = (TextView) itemView.findViewById(R.id.package_detail_header_lec);
            descView = (ExpandableTextView) itemView.findViewById(R.id.expand_text_view);
        }

        void bind(PackageDetail detail, int position, SparseBooleanArray expandedStates) {
            nameView.setText(detail.getPackTitle());
            final String durationNums = detail.getDurationNums();
            // Fills the format with course number, lesson count and duration in that order, so the
            // string resource's placeholders must follow it.
            final String baseInfo = String.format(itemView.getContext().getString(R.string.package_detail_base_info_format),
                    detail.getCourseNum(), detail.getLessonNums(), durationNums);
            baseInfoView.setText(baseInfo);
            lecturerView.setText(detail.getLecName());
            descView.setTextWithState(detail.getPackDesc(), expandedStates, position);
        }
    }
}
