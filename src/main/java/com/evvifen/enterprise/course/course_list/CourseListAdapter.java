/*
 * Shows a course list in a RecyclerView with the same row plan as the filter list. A header at
 * position 0 shows a colored summary of the filter name and total, items fill positions 1 to
 * dataCount, a bottom row sits at position totalCount + 1, and a loading row appears otherwise.
 * Items bind through CourseItemViewHolder, which shows counts instead of progress, with type 1,
 * the keyword as source and the shared item listener. setFilter and setKeyword must be called
 * before binding for the header and the sources to be right.
 */
package com.evvifen.enterprise.course.course_list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.foundation.LoadMoreAdapter;

import java.util.ArrayList;

public class CourseListAdapter extends LoadMoreAdapter<ArrayList<ICourseItem>> {

    private String keyword;

    private CourseItemViewHolder.CourseItemListener itemListener;

    private int totalCount;
    private int filterMode;

    /**
     * Type ids for the bottom and header rows, kept apart from the base adapter's content and
     * loading ids so onCreateViewHolder can tell the rows apart.
     */
    private int footerViewType2 = 4;
    private int headerViewType = 5;

    private String filterName = "全部";


    public CourseListAdapter(Context context) {
        super(context);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == loadingViewType) {
            return this.inflateLoadingViewHolder(parent, R.layout.footer_loading_view_ll);
        } else if (viewType == footerViewType2) {
            View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_layout, parent, false);
            return new CourseListFooterHolder(footerView);
        } else if (viewType == headerViewType) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.head_layout, parent, false);
            return new CourseListHeaderHolder(headerView);
        } else {
            return createContentViewHolder(parent);
        }
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent) {
        return new CourseItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.course_custom_item_view_ll, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        int type = holder.getItemViewType(); // 获取布局的类型
        // position - 1 skips the header row at position 0.
        if (type == labelViewType) {
            ((CourseItemViewHolder) holder).bind(data.get(position - 1), keyword, 1);
            ((CourseItemViewHolder) holder).setContext(context);
            ((CourseItemViewHolder) holder).setItemListener(itemListener);
        } else if (type == footerViewType2) {
            ((CourseListFooterHolder) holder).bottomLayout.setVisibility(View.VISIBLE);
        } else if (type == headerViewType) {
            ForegroundColorSpan motherColor = new ForegroundColorSpan(context.getResources().getColor(R.color.blue_0086ff));
            // filterMode 0 picks course_filter_label and any other value picks
            // subject_filter_label; both are formatted with the filter name and the total.
            int resStrId = filterMode == 0 ? R.string.course_filter_label : R.string.subject_filter_label;
            String wholeString = context.getString(resStrId);
            wholeString = String.format(wholeString, filterName, String.valueOf(totalCount));
            SpannableString str = new SpannableString(wholeString);
            // Colors indices 1 up to 1 + name length + 2, exclusive; the default two-character
            // name gives 1 to 4. The formatted label must be at least that long, or setSpan
            // throws.
            str.setSpan(motherColor,1 ,1 +filterName.length() + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ((CourseListHeaderHolder)holder).titleView.setText(str);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Tests the header before the bottom row, in the opposite order to the filter adapter.
        // Both give the same result because the bottom-row test also excludes position 0. Example
        // with totalCount 20 and 20 loaded: position 0 is the header, 1 to 20 are items, and 21 is
        // the bottom row.
        int type;
        if (position <= dataCount && position != 0) {
            type = labelViewType;
        } else if (position == 0) {
            type = headerViewType;
        } else if (((position - 1) == totalCount) && position != 0 && totalCount != 0) {
            type = footerViewType2;
        } else {
            type = loadingViewType;
        }
        return type;
    }

    @Override
    protected int getHeaderCount() {
        // Gives 2 only when a nonzero dataCount equals a nonzero totalCount; otherwise 1.
        return dataCount == totalCount && dataCount != 0 && totalCount != 0 ? 2 : 1;
    }

    public void setItemListener(CourseItemViewHolder.CourseItemListener listener) {
        this.itemListener = listener;
    }

    public void setFilter(String total, String filterName, int filterMode) {
        // A null or non-numeric total throws NumberFormatException before any field changes.
        this.totalCount = Integer.valueOf(total);
        this.filterName = filterName;
        this.filterMode = filterMode;
    }

    public void setSubtitle(String whole) {

    }

    private static class CourseListHeaderHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        public CourseListHeaderHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.text_names);
        }

    }

    private static class CourseListFooterHolder extends RecyclerView.ViewHolder {


        private LinearLayout bottomLayout;

        public CourseListFooterHolder(View itemView) {
            super(itemView);
            bottomLayout = (LinearLayout) itemView.findViewById(R.id.bottom_re);
        }

    }



}
