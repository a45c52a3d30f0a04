/*
 * Vertical layout that shows a text child cut to a line limit, plus a toggle button that expands
 * or collapses it with a height animation. setText flags a fresh measurement. onMeasure then
 * measures the full text, records the full and collapsed heights, and shows the button only when
 * the text has more lines than the limit. A click flips the collapsed flag, rotates the indicator
 * and runs an ExpandAnimation that resizes the layout each frame, blocking touches and toggles
 * until it ends. setTextWithState keeps each list row's flag in a caller-owned SparseBooleanArray
 * keyed by position.
 */
package com.evvifen.enterprise.views.text;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvifen.enterprise.R;

/**
 * @NOTE: Orientation only supported vertical!
 */

public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

    /**
     * Used when no maxCollapsedLines attribute is given, so the text then collapses only past 1000
     * lines; loadAttributes always overwrites the field's initial 2.
     */
    private static final int DEFAULT_MAX_LINES = 1000;
    private static final int DEFAULT_ANIM_DURATION = 300;
    /**
     * Text alpha at the start of an animation; ExpandAnimation raises it linearly to 1.
     */
    private static final float DEFAULT_ALPHA = 0.7f;

    protected TextView textView;
    protected ImageButton toggleButton;
    private boolean collapsed = true;
    private boolean needMeasure;
    private int position;
    private int maxLines = 2;
    private int collapsedHeight;
    private int fullHeight;
    /**
     * Height of the collapsed layout minus its text view, which is the space around the text; it
     * is subtracted when the animation sets the text's maximum height.
     */
    private int offset;
    private int animDuration;
    private float alpha;
    private Drawable indicatorDrawable;
    private boolean canToggle = true;
    /**
     * True while an animation runs; onInterceptTouchEvent uses it to keep touches from the
     * children.
     */
    private boolean isAnimating;
    private SparseBooleanArray collapsedStates;
    private OnExpandStateChangeListener expandListener;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs);
    }

    @Override
    public void setOrientation(int orientation) {
        if (LinearLayout.HORIZONTAL == orientation) {
            throw new IllegalArgumentException("ExpandableTextView only supports Vertical Orientation.");
        }
        super.setOrientation(orientation);
    }

    @Override
    public void onClick(View view) {
        if (toggleButton.getVisibility() != View.VISIBLE || !canToggle) {
            // toggle button hidden or animation running
            return;
        }
        collapsed = !collapsed;
        setIndicatorState(collapsed);

        if (collapsedStates != null) {
            // Stores the new flag under this row's position, so that setTextWithState restores it
            // when the view is reused.
            collapsedStates.put(position, collapsed);
        }
        isAnimating = true;

        Animation animation;
        if (collapsed) {
            // Collapsing animates back to the height recorded in onMeasure.
            animation = new ExpandAnimation(this, getHeight(), collapsedHeight);
        } else {
            // Expanding grows the layout by the hidden part of the text: a layout of 120, a text
            // view of 80 and a full text of 200 give an end height of 240.
            animation = new ExpandAnimation(this, getHeight(), getHeight() + fullHeight - textView.getHeight());
        }
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                canToggle = false;
                setViewAlpha(textView, alpha);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                /* clear the animation after completion */
                clearAnimation();
                isAnimating = false;
                if (expandListener != null) {
                    // The listener receives the expanded state, which is the opposite of
                    // collapsed.
                    expandListener.onExpandStateChanged(textView, !collapsed);
                }
                if (collapsed) {
                    // The animation only limited the text's max height, so the line limit is
                    // restored after collapsing.
                    textView.setMaxLines(maxLines);
                }
                canToggle = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Cancels any animation still attached before the new one starts.
        clearAnimation();
        startAnimation(animation);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true while animating routes touches to this layout instead of its children.
        return isAnimating;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // textView and toggleButton are ready now
        findViews();
    }

    /* not access child views until onFinishInflate is called */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // if no new text was set or this View is GONE, measure normally
        if (!needMeasure || getVisibility() == View.GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // measure this layout as needed
        needMeasure = false;
        // Hiding the button first makes this measure reflect the text alone.
        toggleButton.setVisibility(View.GONE);
        // unlimit the lines of textView for its original height
        textView.setMaxLines(Integer.MAX_VALUE);
        // measure this layout
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // no need to collapse
        if (textView.getLineCount() <= maxLines) {
            // Short text returns with the button still hidden, so onClick ignores clicks.
            return;
        }
        // remember to show full lines
        fullHeight = getTextHeight(textView);
        // NOW, we need to limit the lines for collapsed state of textView
        if (collapsed) {
            textView.setMaxLines(maxLines);
        }
        // lines of textView reached maxLines
        toggleButton.setVisibility(View.VISIBLE);
        // re-measure as the textView need to be collapsed now
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (collapsed) {
            // re-calculate after textView show limited lines
            textView.post(new Runnable() {
                @Override
                public void run() {
                    // Posted because the collapsed layout's height is only known after layout
                    // completes.
                    offset = getHeight() - textView.getHeight();
                }
            });
            // collapsedHeight is the measured height with the line limit applied and the button
            // visible.
            collapsedHeight = getMeasuredHeight();
        }
        textView.setMaxLines(collapsed ? maxLines : Integer.MAX_VALUE);
    }

    public void setOnExpandStateChangeListener(@Nullable OnExpandStateChangeListener listener) {
        this.expandListener = listener;
    }

    public void setText(@Nullable CharSequence text) {
        // needMeasure makes the next onMeasure redo the full and collapsed measurement; empty or
        // null text hides the whole view.
        needMeasure = true;
        textView.setText(String.valueOf(text));
        setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void setTextWithState(@Nullable CharSequence text, @NonNull SparseBooleanArray collapsedStates, int position) {
        this.collapsedStates = collapsedStates;
        this.position = position;

        // Positions with no stored flag start collapsed.
        boolean isCollapsed = collapsedStates.get(position, true);
        clearAnimation();

        this.collapsed = isCollapsed;
        setIndicatorState(isCollapsed);
        toggleButton.setImageDrawable(indicatorDrawable);

        setText(text);
        // ExpandAnimation leaves a fixed height in the layout params, so it is reset to wrap
        // content before the new text is measured.
        getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        requestLayout();
    }

    @Nullable
    public CharSequence getText() {
        // Before onFinishInflate finds the children, textView is null and an empty string is
        // returned.
        return null == textView ? "" : textView.getText();
    }

    private void loadAttributes(AttributeSet attrs) {
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);

        maxLines = typedArray.getInt(R.styleable.ExpandableTextView_expandable_maxCollapsedLines, DEFAULT_MAX_LINES);
        animDuration = typedArray.getInt(R.styleable.ExpandableTextView_expandable_animDuration, DEFAULT_ANIM_DURATION);
        alpha = typedArray.getFloat(R.styleable.ExpandableTextView_expandable_animAlphaStart, DEFAULT_ALPHA);
        indicatorDrawable = typedArray.getDrawable(R.styleable.ExpandableTextView_expandable_indicator);
        if (null == indicatorDrawable) {
            // Falls back to the btn_down drawable when no indicator attribute is set.
            indicatorDrawable = getCompatDrawable(getContext(), R.drawable.btn_down);
        }
        // The whole layout toggles on click, in addition to the text and button wired in
        // findViews.
        setOnClickListener(this);
        typedArray.recycle();
        /* enforce vertical */
        setOrientation(LinearLayout.VERTICAL);

        // Hidden until setText supplies non-empty text.
        setVisibility(GONE);
    }

    private void findViews() {
        // The inflated content must contain children with the ids expandable_text and
        // expand_collapse.
        textView = (TextView) findViewById(R.id.expandable_text);
        textView.setOnClickListener(this);
        toggleButton = (ImageButton) findViewById(R.id.expand_collapse);
        setIndicatorState(collapsed);
        toggleButton.setImageDrawable(indicatorDrawable);
        toggleButton.setOnClickListener(this);
    }

    private static boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    private static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void setViewAlpha(View view, float alpha) {
        if (isHoneycomb()) {
            view.setAlpha(alpha);
        } else {
            // Before Honeycomb, a zero-duration AlphaAnimation kept by setFillAfter holds the
            // alpha in place of setAlpha.
            AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
            alphaAnimation.setDuration(0);
            alphaAnimation.setFillAfter(true);
            view.startAnimation(alphaAnimation);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Drawable getCompatDrawable(@NonNull Context context, @DrawableRes int resId) {
        final Resources resources = context.getResources();
        // On Lollipop and later, the drawable is resolved against the context's theme.
        return isLollipop() ? resources.getDrawable(resId, context.getTheme()) : resources.getDrawable(resId);
    }

    private static int getTextHeight(@NonNull TextView textView) {
        final Layout layout = textView.getLayout();
        // getLineTop at the line count is the bottom of the last line, and adding the compound top
        // and bottom padding gives the full text height; the text must already have a layout,
        // which onMeasure ensures by measuring first.
        int desired = layout.getLineTop(textView.getLineCount());
        int padding = textView.getCompoundPaddingTop() + textView.getCompoundPaddingBottom();
        return desired + padding;
    }

    private void setIndicatorState(boolean isCollapsed) {
        // Flag true shows 0 degrees; false rotates the indicator 180.
        rotateIndicator(isCollapsed ? 0f : 180f);
    }

    private void rotateIndicator(float rotation) {
        // The rotation animates with a decelerating curve, and 180 degrees flips the indicator.
        toggleButton.animate()
                .rotation(rotation)
                .setInterpolator(new DecelerateInterpolator(2))
                .start();
    }

    public interface OnExpandStateChangeListener {
        void onExpandStateChanged(TextView textView, boolean isExpanded);
    }

    class ExpandAnimation extends Animation {
        private final int startHeight;
        private final int endHeight;
        private final View target;

        public ExpandAnimation(View target, int startHeight, int endHeight) {
            this.target = target;
            this.startHeight = startHeight;
            this.endHeight = endHeight;
            // The duration comes from the animDuration attribute, 300 ms by default.
            setDuration(animDuration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // Linear interpolation: a start of 120 and an end of 240 at interpolatedTime 0.5 give
            // 180.
            final int newHeight = (int) (startHeight + (endHeight - startHeight) * interpolatedTime);
            /* When maxLines is set, use setMaxHeight instead of setHeight for TextView */
            textView.setMaxHeight(newHeight - offset);
            // With a start alpha of 0.7, the text reaches 0.85 halfway and 1 at the end; a start
            // of exactly 1 skips the alpha updates.
            if (Float.compare(alpha, 1f) != 0) {
                setViewAlpha(textView, alpha + ((1f - alpha) * interpolatedTime));
            }
            // Setting the layout's own height each frame and requesting layout is what resizes the
            // view during the animation.
            target.getLayoutParams().height = newHeight;
            target.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the animation system that the view's bounds change while this animation runs.
            return true;
        }
    }
}
