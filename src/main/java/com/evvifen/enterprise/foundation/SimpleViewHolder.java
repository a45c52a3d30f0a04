/*
 * Holds an item view with no bindings, for rows that need no view lookups.
 */
package com.evvifen.enterprise.foundation;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SimpleViewHolder extends RecyclerView.ViewHolder {

    public SimpleViewHolder(View itemView) {
        super(itemView);
    }
}
