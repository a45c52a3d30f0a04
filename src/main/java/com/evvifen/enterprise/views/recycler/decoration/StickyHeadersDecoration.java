/*
 * Works from the adapter's group ids: a row starts a group when its id differs from the row above.
 * getItemOffsets reserves room above each group's first row, and onDrawOver paints headers in that
 * room. getHeader builds, measures and caches one header view per id. The cache is shared by both
 * passes, so invalidateHeaders must be called after the data changes, or old headers stay drawn.
 */
package com.evvifen.enterprise.views.recycler.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws a header above the first row of each group of a vertical list, and keeps the header of
 * the topmost visible group pinned to the top until the next group's header pushes it away.
 * Header views are built once per group id and kept until invalidateHeaders.
 */
public class StickyHeadersDecoration extends RecyclerView.ItemDecoration {

    private final StickyHeadersAdapter adapter;
    /**
     * Keyed by group id, not position, so scrolling reuses a header instead of rebinding it.
     */
    private final Map<Long, RecyclerView.ViewHolder> headers = new HashMap<>();

    public StickyHeadersDecoration(StickyHeadersAdapter adapter) {
        this.adapter = adapter;
    }

    public void invalidateHeaders() {
        headers.clear();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (isFirstInGroup(position)) {
            // The gap equals the cached header's height, so the header drawn over it covers it
            // exactly.
            outRect.set(0, getHeader(parent, position).itemView.getHeight(), 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // The top child is always handled, so its group's header shows even mid-group; lower
            // children only draw a header when they start a group.
            if (!hasHeader(position) || (i > 0 && !isFirstInGroup(position))) {
                continue;
            }
            View header = getHeader(parent, position).itemView;
            // Unpinned, a header sits right above its group's first row.
            int top = child.getTop() - header.getHeight();
            if (i == 0) {
                // the topmost group's header sticks to the top, and is pushed up by the next one
                top = Math.max(0, top);
                for (int j = 1; j < childCount; j++) {
                    View next = parent.getChildAt(j);
                    int nextPosition = parent.getChildAdapterPosition(next);
                    if (isFirstInGroup(nextPosition)) {
                        int nextHeaderTop = next.getTop() - getHeader(parent, nextPosition).itemView.getHeight();
                        // Example: a header 40 tall, and the next group's first row at top 60, so
                        // the next header starts at 20; the pinned one moves to min(0, 20 - 40) =
                        // -20 and slides off as the next arrives.
                        top = Math.min(top, nextHeaderTop - header.getHeight());
                        break;
                    }
                }
            }
            canvas.save();
            // Headers were laid out at 0,0, so this translation alone places them.
            canvas.translate(parent.getPaddingLeft(), top);
            header.draw(canvas);
            canvas.restore();
        }
    }

    private boolean hasHeader(int position) {
        if (position == RecyclerView.NO_POSITION || position >= adapter.getItemCount()) {
            return false;
        }
        // The footer row never gets a header.
        if (adapter.hasFooter() && position == adapter.getItemCount() - 1) {
            return false;
        }
        // A negative id opts the row out of headers.
        return adapter.getItemId(position) >= 0;
    }

    private boolean isFirstInGroup(int position) {
        if (!hasHeader(position)) {
            return false;
        }
        // Position 0 always starts a group when it has a header.
        return position == 0 || adapter.getItemId(position - 1) != adapter.getItemId(position);
    }

    private RecyclerView.ViewHolder getHeader(RecyclerView parent, int position) {
        long headerId = adapter.getItemId(position);
        RecyclerView.ViewHolder holder = headers.get(headerId);
        if (holder == null) {
            holder = adapter.createHeaderViewHolder(parent);
            View header = holder.itemView;
            // Bound with the row that first asked, so a header's content must depend only on its
            // group, not on the row.
            adapter.bindHeaderViewHolder(holder, position);
            ViewGroup.LayoutParams params = header.getLayoutParams();
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            // Before the list has a width, UNSPECIFIED lets the header take its own width, and
            // that measurement stays cached.
            int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            // Only a fixed positive height is enforced; wrap_content or match_parent let the
            // header pick its height.
            int heightSpec = params != null && params.height > 0
                    ? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            header.measure(widthSpec, heightSpec);
            // Layout is needed because the view is drawn by hand and is never added to the list.
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            headers.put(headerId, holder);
        }
        return holder;
    }
}
