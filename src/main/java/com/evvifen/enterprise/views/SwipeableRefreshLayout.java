/*
 * Pull-to-refresh is allowed or blocked by checking several registered children instead of a
 * single one. setSwipeableChildren looks the children up by id, and canChildScrollUp permits
 * refreshing when any shown child is at its top. Each child is tested with ViewCompat on API 14
 * and later, and on older releases by list position or scroll offset.
 */
package com.evvifen.enterprise.views;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

public class SwipeableRefreshLayout extends SwipeRefreshLayout {
    private View[] swipeableChildren;

    public SwipeableRefreshLayout(Context context) {
        super(context);
    }

    public SwipeableRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren (int... ids) {
        assert ids != null;
        // Must run after the children exist; ids that are not found give null entries, which are
        // skipped later. Calling it with no ids leaves an empty array, which blocks refreshing.
        swipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            swipeableChildren[i] = findViewById(ids[i]);
        }
    }

    /**
     * Refreshing is allowed as soon as one shown swipeable child is scrolled to its top.
     */
    @Override
    public boolean canChildScrollUp () {
        // Returning true tells SwipeRefreshLayout that content can still scroll up, which blocks
        // the refresh; that is the result when nothing is registered or no shown child is at its
        // top.
        if (swipeableChildren != null && swipeableChildren.length > 0) {
            // Scrolling up test
            for (View v : swipeableChildren) {
                if (v != null && v.isShown() && !canViewScrollUp(v)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean canViewScrollUp(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // A direction of -1 asks whether the view can scroll upward.
            return ViewCompat.canScrollVertically(view, -1);
        } else {
            if (view instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) view;
                // A list counts as scrolled when its first visible item is not position 0 or its
                // first child's top sits above the top padding; an empty list counts as being at
                // its top.
                return absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                        .getTop() < absListView.getPaddingTop());
            } else {
                // Other views count as scrolled when their vertical scroll offset is positive.
                return view.getScrollY() > 0;
            }
        }
    }
}
