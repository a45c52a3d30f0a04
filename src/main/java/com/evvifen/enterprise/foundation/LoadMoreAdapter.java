/*
 * Base for RecyclerView adapters that show a data list with an optional loading footer. Subclasses
 * supply content holders and a header count, and can use the helper factories for footer, loading
 * and label rows; the view-type fields hold the default type numbers 0 to 3. getItemCount adds up
 * data, footer and header rows and caches the total. setShowFooter uses that cached total to tell
 * the list where the footer appears or disappears.
 */
package com.evvifen.enterprise.foundation;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvifen.enterprise.R;

import java.util.ArrayList;

/**
 * 加载更多Adapter
 */
public abstract class LoadMoreAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final Context context;
    protected int dataViewType = 0;
    protected int footerViewType = 1;
    protected int labelViewType = 2;
    protected int loadingViewType = 3;

    protected boolean showFooter = false; // 是否显示 footer view. 默认不显示
    protected boolean hasMore = false; // 是否加载更多
    /**
     * Caches the last getItemCount result. setShowFooter derives the footer position from it.
     */
    protected int itemCount;
    protected int dataCount;
    protected int extraCount;

    /**
     * Only an ArrayList is counted by getDataCount; data of any other type counts as zero rows.
     */
    protected T data;

    public LoadMoreAdapter(Context context) {
        this.context = context;
    }

    public void setData(T data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void resetData(T data) {
        // The footer is hidden before the full refresh so that the new count excludes it.
        showFooter = false;
        setData(data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // For example, 10 data rows, one header and a shown footer give 12.
        itemCount = getDataCount() + getFooterCount() + getHeaderCount();
        return itemCount;
    }

    protected abstract RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent);

    protected abstract int getHeaderCount();

    protected RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent) {
        View footerView = LayoutInflater.from(context).inflate(R.layout.footer_loading_view_ll, parent, false);
        return new SimpleViewHolder(footerView);
    }

    protected RecyclerView.ViewHolder inflateLoadingViewHolder(ViewGroup parent, @LayoutRes int resId) {
        View footerView = LayoutInflater.from(context).inflate(resId, parent, false);
        return new SimpleViewHolder(footerView);
    }

    protected RecyclerView.ViewHolder createLabelViewHolder(ViewGroup parent) {
        View labelView = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_label_layout, parent, false);
        return new LabelViewHolder(labelView);
    }

    protected RecyclerView.ViewHolder inflateLabelViewHolder(ViewGroup parent, @LayoutRes int resId) {
        View labelView = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
        return new LabelViewHolder(labelView);
    }

    protected int getDataCount() {
        if (data != null && data instanceof ArrayList) {
            dataCount = ((ArrayList) data).size();
        } else {
            dataCount = 0;
        }
        return dataCount;
    }

    protected int getFooterCount() {
        return showFooter ? 1 : 0;
    }

    /**
     * Uses the count cached by the last getItemCount. With 10 rows cached, the footer is inserted
     * at 10; once shown the count is 11, and removal targets 10. A data change since that call
     * shifts the position.
     */
    public void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
        if (showFooter) {
            notifyItemInserted(itemCount);
        } else {
            notifyItemRemoved(itemCount - 1);
        }
    }

    public boolean isShowFooter() {
        return showFooter;
    }

}
