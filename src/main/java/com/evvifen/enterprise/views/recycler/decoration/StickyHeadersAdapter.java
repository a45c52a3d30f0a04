/*
 * Contract that StickyHeadersDecoration uses to learn which rows start a group and to build and
 * bind their header views.
 */
package com.evvifen.enterprise.views.recycler.decoration;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.evvifen.enterprise.course.chapter.Chapter;

import java.util.ArrayList;

/**
 * Adapter of a chapter list whose rows are grouped under headers. getItemId gives a row's group
 * (header) id; a negative id means the row has no header.
 */
public interface StickyHeadersAdapter {

    void setChapters(ArrayList<Chapter> chapters);

    /**
     * When true, the decoration treats the last position as a footer and gives it no header.
     */
    boolean hasFooter();

    RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent);

    RecyclerView.ViewHolder createFooterViewHolder2(ViewGroup container);

    /**
     * Called with the position of the row whose header is built first; the bound view is then
     * cached for the whole group.
     */
    void bindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position);

    void bindChapterViewHolder(RecyclerView.ViewHolder viewHolder, int position);

    long getItemId(int position);

    int getItemCount();
}
