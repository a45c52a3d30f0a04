/*
 * Draws a tab strip's decorations under and between its child tab views: a full-width baseline, a
 * thick indicator under the selected tab, and short vertical dividers at each child's right edge.
 * Colours come from a caller-set TabColorizer, or from the built-in IndicatorColors when that is
 * null. Setting explicit indicator or divider colours clears the colorizer. setScroll stores the
 * selected position and a fractional offset towards the next tab and requests a redraw, and onDraw
 * interpolates the indicator's edges and colour from those two values.
 */
package com.evvifen.enterprise.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class TabIndicatorLayout extends LinearLayout {

    /**
     * Alphas are scaled from 256, so 0.15 truncates to 38 and the 0.125 below gives 32; both fit
     * in a positive byte.
     */
    private static final byte TEXT_ALPHA = (byte) (256 * 0.15f);
    private static final byte SECONDARY_ALPHA = (byte) (256 * 0.125f);

    private static final float DEFAULT_DIVIDER_RATIO = 0.5f;

    private static final int DEFAULT_HEIGHT_DP = 2;
    private static final int DEFAULT_BAR_DP = 8;
    private static final int STROKE_DP = 1;

    private static final int DEFAULT_COLOR = 0xFF33B5E5;

    private final int baseColor;
    private final int baselineHeight;
    private final int indicatorHeight;

    private final float dividerRatio;
    private final IndicatorColors defaultColors;

    private final Paint baselinePaint;
    private final Paint indicatorPaint;
    private final Paint dividerPaint;

    private SlidingTabLayout.TabColorizer colorProvider;
    private int selectedPosition;
    private float positionOffset;

    TabIndicatorLayout(Context context) {
        this(context, null);
    }

    TabIndicatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // View groups skip onDraw by default; clearing this flag is what lets the decorations
        // paint at all.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;
        TypedValue outValue = new TypedValue();
        // The theme foreground is resolved once and tinted here for both the baseline and the
        // default dividers, so the final fields keep these colours for the life of the view.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;

        baseColor = withAlpha(themeForegroundColor, TEXT_ALPHA);

        defaultColors = new IndicatorColors();
        // A one-entry array makes the modulo lookup in IndicatorColors return that colour for
        // every position.
        defaultColors.setIndicatorColors(DEFAULT_COLOR);
        defaultColors.setDividerColors(withAlpha(themeForegroundColor, SECONDARY_ALPHA));

        baselineHeight = (int) (DEFAULT_HEIGHT_DP * density);
        baselinePaint = new Paint();
        baselinePaint.setColor(baseColor);

        indicatorHeight = (int) (DEFAULT_BAR_DP * density);
        indicatorPaint = new Paint();

        dividerRatio = DEFAULT_DIVIDER_RATIO;
        dividerPaint = new Paint();
        // Only the divider paint needs a stroke width, because the baseline and indicator are
        // drawn as filled rectangles.
        dividerPaint.setStrokeWidth((int) (STROKE_DP * density));
    }

    void setColorProvider(SlidingTabLayout.TabColorizer color) {
        colorProvider = color;
        invalidate();
    }

    /**
     * At least one colour is required, since lookups take the position modulo the array length.
     */
    void setIndicatorColors(int... colors) {
        colorProvider = null;
        defaultColors.setIndicatorColors(colors);
        invalidate();
    }

    void setDividerColors(int... colors) {
        colorProvider = null;
        defaultColors.setDividerColors(colors);
        invalidate();
    }

    /**
     * position is the tab the scroll starts from and positionOffset the fraction moved towards
     * position + 1; for example, 2 and 0.25 place the indicator a quarter of the way from tab 2 to
     * tab 3.
     */
    void setScroll(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // The ratio is clamped to 0..1 of the height; with the 0.5 default and a 96 px strip,
        // dividers are 48 px long and, per separatorTop below, start 24 px from the top.
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerRatio), 1f) * height);
        // Chosen once per frame so every indicator and divider lookup in this draw uses the same
        // source.
        final SlidingTabLayout.TabColorizer colorProvider = this.colorProvider != null ? this.colorProvider : defaultColors;

        if (childCount > 0) {
            // selectedPosition must be a valid child index whenever there is at least one child,
            // because setScroll stores it unchecked.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = colorProvider.getIndicatorColor(selectedPosition);

            // Interpolation only happens mid-scroll and when a next tab exists; on the last tab
            // the indicator stays where it is.
            if (positionOffset > 0f && selectedPosition < getChildCount() - 1) {
                int nextColor = colorProvider.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // blendColors weights its first argument by the ratio, so the next tab's
                    // colour takes over as the offset approaches 1.
                    color = blendColors(nextColor, color, positionOffset);
                }

                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear interpolation of the edges: with left 0, next left 200 and offset 0.25,
                // the new left is 0.25 × 200 + 0.75 × 0 = 50.
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            indicatorPaint.setColor(color);
            canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
        }

        // Drawn after the indicator, so the 2 dp baseline paints over the bottom rows of the 8 dp
        // indicator where they overlap.
        canvas.drawRect(0, height - baselineHeight, getWidth(), height, baselinePaint);

        int separatorTop = (height - dividerHeightPx) / 2;
        // Dividers go only between children, so n tabs get n − 1 lines, each at the right edge of
        // tab i and coloured by index i.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(colorProvider.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                    separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    private static int withAlpha(int color, byte alpha) {
        // Keeps the colour's RGB channels and replaces its alpha.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Per-channel weighted average with the ratio applied to color1; for example, red 255 against
     * 0 at ratio 0.25 gives 63.75, truncated to 63. Alpha is not blended, so the result is always
     * opaque.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Default colorizer that cycles each array by position modulo its length; with colours {A, B},
     * tabs 0, 1 and 2 get A, B and A.
     */
    private static class IndicatorColors implements SlidingTabLayout.TabColorizer {

        private int[] indicatorColors;
        private int[] dividerColors;

        @Override
        public final int getIndicatorColor(int position) {
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

         void setIndicatorColors(int... colors) {
            indicatorColors = colors;
        }

         void setDividerColors(int... colors) {
            dividerColors = colors;
        }
    }
}
