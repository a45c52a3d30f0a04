/*
 * Wraps a label row inside a RecyclerView: a text view with optional top and bottom split lines
 * and a spacer view, found by id in the constructor. Setters restyle the text, lines and spacer in
 * place, so a reused holder keeps whatever was last set until it is changed. Clicks on the text,
 * not on the whole row, are forwarded to an optional ClickListener.
 */
package com.evvifen.enterprise.foundation;

import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.utils.dimen.ViewUtils;

public class LabelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final TextView labelText;
    private final View bottomLine;
    private final View topLine;
    private final View spaceView;
    private ClickListener listener;

    public LabelViewHolder(View itemView) {
        super(itemView);
        labelText = (TextView) itemView.findViewById(R.id.label_text_tv);
        bottomLine = itemView.findViewById(R.id.label_split_line_bottom);
        topLine = itemView.findViewById(R.id.label_split_line_top);
        spaceView = itemView.findViewById(R.id.item_space);
        // Setting the listener also makes the text view clickable; calling setClickable(false)
        // later stops clicks from reaching onClick.
        labelText.setOnClickListener(this);
    }

    public void setTextRes(@StringRes int resId) {
        labelText.setText(resId);
    }

    public void setText(@NonNull String value) {
        labelText.setText(value);
    }

    public void setClickable(boolean clickable) {
        labelText.setClickable(clickable);
    }

    public void setTextColorRes(@ColorRes int resId) {
        labelText.setTextColor(labelText.getResources().getColor(resId));
    }

    public void setTextSizeRes(@DimenRes int resId) {
        // The dimension from ViewUtils.getDimen is applied as pixels, so no further scaling takes
        // place.
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.getDimen(labelText.getContext(), resId));
    }

    public void setDrawableLeft(@DrawableRes int resId) {
        // Zero for the other three sides removes any top, right or bottom drawable.
        labelText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public void setDrawablePadding(int padding) {
        labelText.setCompoundDrawablePadding(padding);
    }

    public void setOnLabelClickListener(ClickListener listener) {
        this.listener = listener;
    }

    public void setSplitLinesVisible(boolean showTopSplitLine, boolean showBottomSplitLine) {
        // Lines are set to GONE rather than INVISIBLE, so hidden lines take no space in the
        // layout.
        topLine.setVisibility(showTopSplitLine ? View.VISIBLE : View.GONE);
        bottomLine.setVisibility(showBottomSplitLine ? View.VISIBLE : View.GONE);
    }

    public void setGravity(int gravity) {
        labelText.setGravity(gravity);
    }

    /**
     * 左对齐。
     */
    public void alignLeft() {
        labelText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    public void setLabelPadding(int left, int top, int right, int bottom) {
        labelText.setPadding(left, top, right, bottom);
    }

    public void setDefaultPadding() {
        int paddingValue = ViewUtils.getDimen(labelText.getContext(), R.dimen.dip_10);
        labelText.setPadding(paddingValue, paddingValue, paddingValue, paddingValue);
    }

    public void setBottomLineMargin(@DimenRes int resId) {
        // Only width and height are copied from the current params, because the plain LayoutParams
        // overload of the copy constructor is the one chosen.
        ViewGroup.MarginLayoutParams originParams = new ViewGroup.MarginLayoutParams(bottomLine.getLayoutParams());
        // A resId of 0 clears the margins. Any other resId sets equal left and right margins with
        // zero top and bottom; for example, 10 px gives (10, 0, 10, 0).
        if (resId == 0) {
            originParams.setMargins(0, 0, 0, 0);
        } else {
            int dimenEdge = ViewUtils.getDimen(bottomLine.getContext(), resId);
            originParams.setMargins(dimenEdge, 0, dimenEdge, 0);
        }
        applyBottomLineParams(originParams);
    }

    private void applyBottomLineParams(ViewGroup.MarginLayoutParams originParams) {
        // LinearLayout params are set with gravity cleared, so the line is laid out as a
        // LinearLayout child.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(originParams);
        params.gravity = Gravity.NO_GRAVITY;
        bottomLine.setLayoutParams(params);
    }

    /**
     * Has the same effect as setBottomLineMargin(0).
     */
    public void resetBottomLineMargin() {
        // margins reset to zero.
        ViewGroup.MarginLayoutParams originParams = new ViewGroup.MarginLayoutParams(bottomLine.getLayoutParams());
        originParams.setMargins(0, 0, 0, 0);
        applyBottomLineParams(originParams);
    }

    public void setSpaceVisible(boolean visible) {
        spaceView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTopLinePadding(int left,int top, int right,int bottom){
        topLine.setPadding(left, top, right, bottom);
    }

    public void setTopLineMargin(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        try {
            // Edits the line's existing params object in place. If the params are null or not
            // MarginLayoutParams, the exception is caught and printed, and nothing changes.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) topLine.getLayoutParams();
            layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks before a listener is set, or after it is set to null, are ignored.
        if (listener != null) {
            listener.onClicked();
        }
    }

    public interface ClickListener {

        void onClicked();
    }
}
