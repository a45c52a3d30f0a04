/*
 * Shows a filtered course list with progress in a RecyclerView. A header row sits at position 0
 * with a colored filter summary, the loaded items at positions 1 to dataCount, a bottom row at
 * position totalCount + 1, and a loading row elsewhere. getItemViewType picks the row kind,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it from the keyword,
 * filter name, total and mode set by setKeyword and setFilter. Items bind through
 * CourseProgressItemViewHolder with type 1 and share the adapter's item listener.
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

public class CourseFilterListAdapter extends LoadMoreAdapter<ArrayList<ICourseItem>> {
    private CourseProgressItemViewHolder.CourseProgressItemListener itemListener;

    private String keyword;

    private int totalCount;
    /**
     * Shown in the header until setFilter supplies a name.
     */
    private String filterName = "全部";
    private int filterMode;

    /**
     * Type ids for the bottom and header rows; they must differ from the base adapter's content
     * and loading ids so onCreateViewHolder can tell the rows apart.
     */
    private int footerViewType3 = 4;
    private int headerViewType = 5;
    private boolean checkMode;

    public CourseFilterListAdapter(Context context) {
        super(context);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == loadingViewType) {
            return this.inflateLoadingViewHolder(parent, R.layout.footer_loading_view_ll);
        } else if (viewType == footerViewType3) {
            View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_layout, parent, false);
            return new FilterListFooterHolder(footerView);
        } else if (viewType == headerViewType) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.head_layout, parent, false);
            return new FilterListHeaderHolder(headerView);
        } else {
            return createContentViewHolder(parent);
        }
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent) {
        return new CourseProgressItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.course_custom_item_view_ll, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        int type = holder.getItemViewType(); // 获取布局的类型
        // Item rows sit one below their data index because position 0 is the header. The keyword
        // is handed to the holder as its click source.
        if (type == labelViewType) {
            ((CourseProgressItemViewHolder) holder).bind(data.get(position - 1), keyword, 1);
            ((CourseProgressItemViewHolder) holder).setContext(context);
            ((CourseProgressItemViewHolder) holder).setItemListener(itemListener);
        } else if (type == footerViewType3) {
            ((FilterListFooterHolder) holder).bottomLayout.setVisibility(View.VISIBLE);
        } else if (type == headerViewType) {
            // filterMode 0 picks course_filter_label and any other value picks
            // subject_filter_label; both are formatted with the filter name and the total.
            ForegroundColorSpan motherColor = new ForegroundColorSpan(context.getResources().getColor(R.color.blue_0086ff));
            int resStrId = filterMode == 0 ? R.string.course_filter_label : R.string.subject_filter_label;
            String wholeString = context.getString(resStrId);
            wholeString = String.format(wholeString, filterName, String.valueOf(totalCount));
            SpannableString str = new SpannableString(wholeString);
            // Colors from index 1 up to, but not including, 1 + name length + 2; with the default
            // two-character name that is indices 1 to 4. The formatted label must be at least that
            // long, or setSpan throws.
            str.setSpan(motherColor, 1, 1 + filterName.length() + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ((FilterListHeaderHolder) holder).titleView.setText(str);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // Example with totalCount 20: with 20 loaded, positions 1 to 20 are items and 21 is the
        // bottom row; with 10 loaded, 11 gets the loading type. A totalCount of 0 never yields the
        // bottom row.
        if (position <= dataCount && position != 0) {
            type = labelViewType;
        } else if (((position - 1) == totalCount) && position != 0 && totalCount != 0) {
            type = footerViewType3;
        } else if (position == 0) {
            type = headerViewType;
        } else {
            type = loadingViewType;
        }
        return type;
    }

    @Override
    protected int getHeaderCount() {
        // Gives 2 when a nonzero dataCount equals a nonzero totalCount, otherwise 1; for example
        // 20 of 20 gives 2 and 10 of 20 gives 1.
        return dataCount == totalCount && dataCount != 0 && totalCount != 0 ? 2 : 1;
    }

    public void setItemListener(CourseProgressItemViewHolder.CourseProgressItemListener listener) {
        this.itemListener = listener;
    }

    public void setFilter(String total, String filterName, int filterMode) {
        // Integer.valueOf throws NumberFormatException for a null or non-numeric total before any
        // of the three fields changes.
        this.totalCount = Integer.valueOf(total);
        this.filterName = filterName;
        this.filterMode = filterMode;
    }

    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
    }

    private static class FilterListHeaderHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        public FilterListHeaderHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.text_names);
        }

    }

    private static class FilterListFooterHolder extends RecyclerView.ViewHolder {


        private LinearLayout bottomLayout;

        public FilterListFooterHolder(View itemView) {
            super(itemView);
            bottomLayout = (LinearLayout) itemView.findViewById(R.id.bottom_re);
        }

    }


}
