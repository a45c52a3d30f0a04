/*
 * Same one-pixel row divider as DividerDecoration, only drawn in the play_list_divider colour.
 */
package com.evvifen.enterprise.views.recycler.decoration;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.evvifen.enterprise.R;

/**
 * Row divider of the player's play list, which lies over the dark video area.
 */
public class PlayListDivider extends DividerDecoration {

    public PlayListDivider(Context context) {
        super(ContextCompat.getColor(context, R.color.play_list_divider));
    }
}
