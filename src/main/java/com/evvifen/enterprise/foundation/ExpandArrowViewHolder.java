/*
 * A list row that flips an expanded flag when tapped and then informs its ExpandListener. An arrow
 * image is rotated to 180 degrees when expanded and 0 when collapsed. setExpanded applies the
 * rotation at once for binding, while a tap animates it.
 */
package com.evvifen.enterprise.foundation;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.evvifen.enterprise.R;

public class ExpandArrowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final ImageView arrowView;
    private final ExpandListener listener;
    private boolean expanded;

    public ExpandArrowViewHolder(View itemView, ExpandListener expandListener) {
        super(itemView);
        listener = expandListener;
        itemView.setOnClickListener(this);
        arrowView = (ImageView) itemView.findViewById(R.id.arrow_label_iv);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        arrowView.setRotation(this.expanded ? 180 : 0);
    }

    private void animateArrow(float rotation) {
        arrowView.animate()
                .rotation(rotation)
                .setInterpolator(new DecelerateInterpolator(2))
                .start();
    }

    @Override
    public void onClick(View view) {
        // The target comes from the state before flipping, so a collapsed row rotates to 180.
        float rotation = expanded ? 0f : 180f;
        animateArrow(rotation);
        expanded = !expanded;
        listener.onToggle();
    }

    public interface ExpandListener {
        void onToggle();
    }
}
