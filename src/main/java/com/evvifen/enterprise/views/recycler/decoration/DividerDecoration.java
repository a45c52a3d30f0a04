/*
 * Item decoration that reserves a thin gap below each row of a RecyclerView and paints it in one
 * colour. The colour comes from the divider resource or from a subclass.
 */
package com.evvifen.enterprise.views.recycler.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evvifen.enterprise.R;

/**
 * Draws a one-pixel line under every row of a vertical list.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    /**
     * Line thickness in pixels, used both for the reserved gap and the drawn rect.
     */
    private final int height = 1;

    public DividerDecoration(Context context) {
        this(ContextCompat.getColor(context, R.color.divider));
    }

    /**
     * Package-private so subclasses in this package can choose the colour.
     */
    DividerDecoration(int color) {
        paint.setColor(color);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Reserving the space below each row keeps the line from being drawn over the next row.
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        // The line runs inside the list's horizontal padding.
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The line fills the reserved gap just below the child.
            int top = child.getBottom();
            c.drawRect(left, top, right, top + height, paint);
        }
    }
}
