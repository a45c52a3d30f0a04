/*
 * Holds a sticky group header's title and index text views. ChapterAdapter's bindHeaderViewHolder
 * fills them with the group name and its formatted 1-based number.
 */
package com.evvifen.enterprise.course.chapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evvifen.enterprise.R;

/**
 * ViewHolder for group header.
 */
class GroupHeaderViewHolder extends RecyclerView.ViewHolder {
	private final TextView titleView;
	private final TextView indexView;

	GroupHeaderViewHolder(View container) {
		super(container);
		titleView = (TextView) container.findViewById(R.id.chapter_group_header_tv);
		indexView = (TextView) container.findViewById(R.id.chapter_group_header_index_tv);
	}

	void setTitle(@NonNull String title) {
		titleView.setText(title);
	}

	void setIndex(@NonNull String index) {
		indexView.setText(index);
	}
}
