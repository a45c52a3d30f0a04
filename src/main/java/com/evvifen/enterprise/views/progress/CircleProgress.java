/*
 * Draws a circular progress indicator. onDraw paints an outline ring, then a clockwise arc from
 * twelve o'clock whose sweep is progress / max * 360 degrees, then a glyph in the middle chosen by
 * the mode. All steps share one Paint and one RectF, so each step sets the paint state it needs.
 * The rectangle is allocated by the arc step, which onDraw runs before the glyph step that reuses
 * it. The setters for max, progress and mode store the value and invalidate to schedule a redraw.
 */
package com.evvifen.enterprise.views.progress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.evvifen.enterprise.R;

public class CircleProgress extends View {
    public static final int MODE_PAUSE = 1;
    public static final int MODE_PLAY = 2;
    public static final int MODE_CROSS = 3;

    /**
     * Default ARGB color for the ring, arc and glyphs when the layout gives no
     * circle_progress_color attribute.
     */
    private int color = 0xff00b9f1;

    private Paint paint = new Paint();

    private int defaultMax = 100;
    private float progress = 0;
    private float strokeWidth;
    private float borderWidth;
    /**
     * Glyph drawn until setMode is called; any value other than the MODE_ constants draws no
     * glyph.
     */
    private int mode = MODE_CROSS;
    private RectF rect;
    private int max;

    public CircleProgress(Context context) {
        super(context);
        loadAttributes(null,0);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs,0);
    }

    public CircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs,defStyleAttr);
    }

    private void loadAttributes(AttributeSet attrs, int defStyleAttr){
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CircleProgress, defStyleAttr, 0);
        // Both widths default to 2 px.
        color = typedArray.getColor(R.styleable.CircleProgress_circle_progress_color,color);
        strokeWidth = typedArray.getDimensionPixelSize(R.styleable.CircleProgress_circle_progress_strokeWidth,2);
        borderWidth = typedArray.getDimensionPixelSize(R.styleable.CircleProgress_circle_progress_borderWidth,2);

        // max always starts at 100 here; only setMax changes it, and no layout attribute sets it.
        max = defaultMax;
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawRing(canvas);
        drawProgressArc(canvas);
        drawByMode(canvas);
    }

    private void drawByMode(Canvas canvas) {
        if(getMode()==MODE_PAUSE){
        //画暂停符号
            drawPauseBars(canvas);
        }else if(getMode()==MODE_PLAY){
        //画三角形
            drawPlayTriangle(canvas);
        }else if(getMode()==MODE_CROSS){
        //画叉
            drawCross(canvas);
        }
    }

    private void drawCross(Canvas canvas) {
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        // Vertical stroke at x = width/2 - borderWidth, from a fifth of the height down to the
        // middle, drawn with the stroke width and round cap that the arc step left on the paint.
        canvas.drawLine(getWidth()/2-borderWidth,getHeight()/5+borderWidth,getWidth()/2-borderWidth,getHeight()/2+borderWidth,paint);
        // Horizontal stroke from the end of the first one rightwards to 80% of the width, so the
        // two strokes meet near the center.
        canvas.drawLine(getWidth()/2-borderWidth-0.2f,getHeight()/2+borderWidth-0.2f,getWidth()*0.8f-borderWidth*1.5f,getHeight()/2+borderWidth,paint);
    }


    private void drawPauseBars(Canvas canvas) {
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(20);

        // With width 100 and borderWidth 2, the first bar spans x 32 to 36, running from 20% of
        // the height plus the border down to 80% minus it.
        rect.left=getWidth()*0.3f+borderWidth;
        rect.top=getHeight()/5+borderWidth;
        rect.right=rect.left+borderWidth*2;
        rect.bottom=getHeight()*0.8f-borderWidth;
        canvas.drawRoundRect(rect,1.5f,1.5f,paint);

        paint.setColor(color);
        // Mirrors the first bar about the vertical center: left = 100 - 36 = 64 and right = 68 in
        // the same example.
        rect.left=getWidth()-rect.right;
        rect.top=getHeight()/5+borderWidth;
        rect.right=rect.left+borderWidth*2;
        rect.bottom=getHeight()*0.8f-borderWidth;
        canvas.drawRoundRect(rect,1.5f,1.5f,paint);

    }

    private void drawPlayTriangle(Canvas canvas) {
        paint.setColor(color);

        //初始化Path
        Path path = new Path();
        paint.setStyle(Paint.Style.FILL);

        // The triangle's left edge is vertical at a third of the width, the value named right is
        // the bottom y of that edge, and the apex sits at two thirds of the width on the
        // horizontal center line.
        float left=getWidth()/3+borderWidth;
        float right=getHeight()*0.8f-borderWidth;
        float top=getHeight()/5+borderWidth;
        float rightTriangle=getWidth()*2f/3f+borderWidth;

        path.moveTo(left, top);
        path.lineTo(left,right);
        path.lineTo(rightTriangle,getHeight()/2);

        //设置路径为封闭，这样就绘制一个三角形
        path.close();

        //绘制实心三角形
        canvas.drawPath(path, paint);
    }

    private void drawPlus(Canvas canvas) {
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(20);

        rect.left=getWidth()/2-3;
        rect.right=getWidth()/2+3;
        rect.top=getHeight()/5+borderWidth;
        rect.bottom=getHeight()/2+borderWidth;
        canvas.drawRoundRect(rect,2,2,paint);

        rect.top=getHeight()/2-0.5f;
        rect.bottom=getHeight()/2+5;
        rect.right=getWidth()*0.8f-borderWidth;
        rect.left=getWidth()/2-2;
        canvas.drawRoundRect(rect,2,2,paint);
    }

    private void drawRing(Canvas canvas) {
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);

        // The radius comes from the width alone, inset by borderWidth so the stroke stays inside
        // the view.
        canvas.drawCircle(getWidth()/2,getHeight()/2,(getWidth()/2)-borderWidth,paint);
    }

    private void drawProgressArc(Canvas canvas){
        // reset drops the FILL style and stroke width that the previous frame's glyph left on the
        // shared paint.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        if(rect==null){
            rect = new RectF();
        }
        rect.left = borderWidth;
        rect.top = borderWidth;
        rect.right = getWidth()-borderWidth;
        rect.bottom = getHeight()-borderWidth;
        // -90 starts the arc at twelve o'clock, positive sweeps run clockwise, and false leaves
        // out lines to the center.
        canvas.drawArc(rect,-90,getSweepAngle(),false,paint);
    }

    private float getSweepAngle(){
        // Progress 25 of max 100 gives 25/100*360 = 90 degrees; progress is a float, so the
        // division keeps fractions.
        return progress/max*360;
    }

    public void setMax(int max){
        this.max=max;
        invalidate();
    }

    public int getMax(){
        return max;
    }

    public void setProgress(float progress){
        this.progress=progress;
        // Values above max wrap around: 130 with max 100 becomes 30, while a value of exactly max
        // is kept and draws a full ring.
        if(this.progress>getMax()){
            this.progress=this.progress%getMax();
        }
        invalidate();
    }

    public void setMode(int mode){
        // Invalidates so the new glyph is drawn on the next frame.
        this.mode=mode;
        invalidate();
    }

    public int getMode(){
        return this.mode;
    }
}
