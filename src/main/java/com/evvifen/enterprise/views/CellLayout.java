/*
 * Lays out the children of a RadioGroup in wrapped rows. onMeasure measures each child at its
 * natural size and places children left to right with gap pixels between them, starting a new row
 * when the running width exceeds the parent width. Each completed row is then widened to fill the
 * leftover space. The final widths go into childWidths in child order, and onLayout replays the
 * same wrapping test with those widths and rowHeight, so it depends on a preceding onMeasure for
 * the current children.
 */
package com.evvifen.enterprise.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.utils.dimen.ViewUtils;

import java.util.ArrayList;

/**
 * 自定义标签真正实现类
 */
public class CellLayout extends RadioGroup {

    private int rowCount = 1; // 初始行数
    private int itemsInRow = 0; // 每行的元素数
    private int childCount; // 子元素总数
    private float extraSpace = 0f;
    private int parentWidth; //容器总宽
    private int measuredHeight;
    private float rowWidth; //基准行宽
    private float rowHeight = 0f;
    private float childWidth = 0f;
    /**
     * Pixel spacing used both between items in a row and between rows; setGap takes a dp value
     * instead.
     */
    private int gap = ViewUtils.getDimen(getContext(), R.dimen.compat_dip_10);

    //记录每一行的元素宽度
    private ArrayList<Float> rowChildWidths = new ArrayList<>();
    //记录每一个元素最终的宽度
    private ArrayList<Float> childWidths = new ArrayList<>();

    public CellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CellLayout(Context context) {
        super(context);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //每次计算之前清空数据
        rowChildWidths.clear();
        childWidths.clear();
        rowHeight = 0f;
        childWidth = 0f;
        itemsInRow = 0;
        rowWidth = 0f;
        rowCount = 1;

        childCount = getChildCount();
        parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);

        //一次for搞定，每个子项的宽度，需要的整体高度
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            // Zero specs are UNSPECIFIED, so each child reports its natural size.
            view.measure(0, 0);
            childWidth = view.getMeasuredWidth();
            // Only the last child's height survives the loop, and every row uses that height.
            rowHeight = view.getMeasuredHeight();
            rowChildWidths.add(childWidth);
            rowWidth += childWidth;
            if (i > 0) {
                rowWidth += gap;
            }
            if (rowWidth > parentWidth) {
                //到这里，说明即将要换行了，先把上一行子项的宽度算出来
                rowWidth -= (childWidth + gap);
                // When the very first child is wider than the parent, itemsInRow is still 0; the
                // guard avoids dividing by zero, and no widths are added for the empty row.
                extraSpace = (parentWidth - rowWidth) / ensureAtLeastOne(itemsInRow);
                rowChildWidths.remove(rowChildWidths.size() - 1);
                for (int j = 0, length = rowChildWidths.size(); j < length; j++) {
                    float width = rowChildWidths.get(j);
                    childWidths.add(width + extraSpace);
                }
                rowChildWidths.clear();

                //行数加一，把这个子项放在新的行里面
                rowCount++;
                itemsInRow = 1;
                rowWidth = childWidth;
                rowChildWidths.add(childWidth);
            } else {//没达到换行宽度，累积到指定的容器里面
                itemsInRow++;
            }

            //如果已经到最后一项，把当前行的子项宽度放进去
            if (i >= childCount - 1) {

                // The last row is not stretched; its children keep their natural widths.
                for (int j = 0, length = rowChildWidths.size(); j < length; j++) {
                    float width = rowChildWidths.get(j);
                    childWidths.add(width);
                }
                rowChildWidths.clear();
            }

        }

        //主动设置自定义流式布局的高度 = 子项总行数 * (子元素高度+间距)
        if (rowHeight > 0) {
            // Two rows of height 40 with gap 10 give 2 × (40+10) = 100. With no children,
            // rowHeight stays 0 and measuredHeight keeps its previous value.
            measuredHeight = (int) (rowCount * (rowHeight + gap));
        }

        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            // childWidths holds one final width per child, in child order.
            float width = childWidths.get(i);
            // Each child is re-measured at its stretched width and the shared row height.
            measureChild(view, width, rowHeight);
        }

        //以上各项完成后，可以设置整个自定义流式布局的高度了
        setMeasuredDimension(parentWidth, measuredHeight);
    }

    private void measureChild(View child, float w, float h) {

        ViewGroup.MarginLayoutParams param = new ViewGroup.MarginLayoutParams((int) w, (int) h);
        final int childWidthSpec = getChildMeasureSpec((int) w,
                getPaddingLeft() + getPaddingRight() + param.leftMargin + param.rightMargin, param.width);

        final int childHeightSpec = getChildMeasureSpec((int) h,
                this.getPaddingTop() + this.getPaddingBottom() + param.topMargin + param.bottomMargin, param.height);
        child.measure(childWidthSpec, childHeightSpec);

    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Tracks the right edge of the current child; its left edge is right minus its width.
        float right = 0f; //右边轴的位置
        int row = 0; //表示行数
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            float width = childWidths.get(i);
            float height = rowHeight;
            right += width;
            if (i > 0) { //除第一个子项外，前面留出间距
                right += gap;
            }
            // 如果此控件到达右边界就换行
            if (right > r - l) {
                row++;
                right = width;
            }

            //真正把每个子项摆放好
            float bottom = row * (gap + height) + height;
            child.layout((int) (right - width), (int) (bottom - height), (int) right, (int) bottom);

        }

    }

    private int ensureAtLeastOne(int n) {
        return n > 0 ? n : 1;
    }

    public void setGap(int gap) {
        // No new layout is requested here, so the new spacing takes effect on the next measure
        // pass.
        this.gap = ViewUtils.dp2px(this.getContext(), gap);
    }
}
