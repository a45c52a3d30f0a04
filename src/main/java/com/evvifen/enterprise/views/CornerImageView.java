/*
 * Draws its image as a rounded rectangle: the current image becomes a Bitmap in a clamped
 * BitmapShader on a shared Paint, and onDraw fills a round rect with that paint instead of letting
 * ImageView draw the drawable. Each image setter converts the new drawable with toBitmap and calls
 * updateShader, which sizes contentRect from the view minus padding and has updateMatrix place the
 * bitmap for one of three centering scale types. Work requested before init has run is deferred
 * through pendingUpdate, and no shader is built while the view has no size, so the first real
 * build usually comes from onSizeChanged.
 */
package com.evvifen.enterprise.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.evvifen.enterprise.R;

public class CornerImageView extends AppCompatImageView {

    private final Paint paint = new Paint();
    private final Matrix matrix = new Matrix();

    private final RectF contentRect = new RectF();
    private final RectF drawRect = new RectF();

    /**
     * Drives updateMatrix only; it is not passed to ImageView, and getScaleType still reports
     * CENTER_CROP whatever is stored here.
     */
    private ScaleType scaleType;
    private Bitmap bitmap;
    private BitmapShader shader;

    private float radius;
    private int bitmapHeight;
    private int bitmapWidth;
    /**
     * Both flags have no initializer, so they keep values set by image setters that run while the
     * superclass constructor is still executing, before paint and matrix exist; init then replays
     * the deferred update.
     */
    private boolean viewReady;
    private boolean pendingUpdate;


    private static final ScaleType defaultScaleType = ScaleType.CENTER_CROP;

    public CornerImageView(Context context) {
        super(context);
        scaleType = defaultScaleType;
        init();
    }

    public CornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleType = defaultScaleType;
        readAttributes(context, attrs, 0);
        init();
    }

    public CornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaleType = defaultScaleType;
        readAttributes(context, attrs, defStyleAttr);
        init();
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CornerImageView, defStyleAttr, 0);
        // The fallback 5 is taken as pixels, not dp.
        radius = array.getDimensionPixelOffset(R.styleable.CornerImageView_corner_radius, 5);
        array.recycle();
    }

    private void init() {
        setScaleType(defaultScaleType);
        viewReady = true;

        // Width and height are normally still 0 here, so the replayed update returns early and
        // onSizeChanged builds the shader later.
        if (pendingUpdate) {
            updateShader();
            pendingUpdate = false;
        }
    }

    /**
     * Only records the type for updateMatrix; ImageView's own scale type is left alone, and the
     * matrix is not rebuilt until the next updateShader, such as on a size or image change.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    private void updateShader() {
        if (!viewReady) {
            pendingUpdate = true;
            return;
        }

        // Returns only when both sides are 0; a view with just one zero side still builds a
        // shader.
        if (getWidth() == 0 && getHeight() == 0) {
            return;
        }

        // Invalidating lets a cleared image disappear, since onDraw draws nothing without a
        // bitmap.
        if (bitmap == null) {
            invalidate();
            return;
        }

        // A new shader is made on every call, so updateMatrix always has one to give its matrix
        // to. CLAMP repeats edge pixels wherever the drawn rect extends past the mapped bitmap, as
        // in CENTER_INSIDE letterboxing.
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        paint.setShader(shader);
        paint.setAntiAlias(true);

        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();

        // Same size as drawRect in onDraw, both anchored at 0,0, so the matrix computed from this
        // rect lines up with the area that is filled.
        contentRect.set(
                0,
                0,
                getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()
        );

        updateMatrix();
        invalidate();

    }

    public void setRadius(float newRadius) {
        if (newRadius == radius) {
            return;
        }

        radius = newRadius;
        updateShader();
    }

    @Override
    public ScaleType getScaleType() {
        // Always CENTER_CROP, even after setScaleType stores another type.
        return defaultScaleType;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is never called, so the ImageView drawable itself is not painted; without a
        // bitmap the view shows only its background.
        if (bitmap == null) return;

        drawRect.set(0, 0,
                getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());

        canvas.drawRoundRect(drawRect, radius, radius, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        updateShader();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        bitmap = toBitmap(drawable);
        updateShader();
    }

    @Override
    public void setImageResource(@DrawableRes int resId) {
        super.setImageResource(resId);
        bitmap = toBitmap(getDrawable());
        updateShader();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        // A null uri clears the bitmap; otherwise the drawable that ImageView loaded from the uri
        // is read back and converted.
        bitmap = uri != null ? toBitmap(getDrawable()) : null;
        updateShader();
    }

    /**
     * A BitmapDrawable's own bitmap is returned directly; other drawables are rendered into a new
     * ARGB_8888 bitmap, with a ColorDrawable getting 2x2 since the shader only needs its color. A
     * drawable without intrinsic size reports -1, createBitmap throws, and the caught exception
     * leaves the result null, as does a null drawable.
     */
    private Bitmap toBitmap(Drawable drawable) {
        Bitmap b = null;

        if (null != drawable) {
            if (drawable instanceof BitmapDrawable) {
                b = ((BitmapDrawable) drawable).getBitmap();
            } else {
                try {
                    Bitmap created;
                    if (drawable instanceof ColorDrawable) {
                        created = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
                    } else {
                        created = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    }

                    Canvas canvas = new Canvas(created);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                    b = created;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return b;
    }

    /**
     * Resets the matrix to identity before mapping bitmap pixels into contentRect; any scale type
     * other than the three handled keeps the identity, drawing the bitmap unscaled from the
     * top-left.
     */
    private void updateMatrix() {
        float dx = 0;
        float dy = 0;

        final float viewH = contentRect.height();
        final float viewW = contentRect.width();
        final float bw = bitmapWidth;
        final float bh = bitmapHeight;
        matrix.set(null);

        // Example: a 60x40 bitmap in a 100x100 rect is shifted by (20, 30) with no scaling; a
        // larger bitmap gets negative offsets and is cropped.
        if (ScaleType.CENTER == scaleType) {
            matrix.setTranslate(
                    Math.round((viewW - bw) * 0.5f),
                    Math.round((viewH - bh) * 0.5f)
            );

        } else if (ScaleType.CENTER_INSIDE == scaleType) {
            // Scale Down!
            float scale;

            // Never scales up. Example: 200x100 in 100x100 gives scale min(0.5, 1.0) = 0.5, a
            // 100x50 image, dx 0 and dy 25.
            if (bw <= viewW && bh <= viewH) {
                scale = 1.0f;
            } else {
                scale = Math.min(viewW / bw, viewH / bh);
            }

            dx = Math.round((viewW - bw * scale) * 0.5f);
            dy = Math.round((viewH - bh * scale) * 0.5f);

            matrix.setScale(scale, scale);
            matrix.postTranslate(dx, dy);

        } else if (ScaleType.CENTER_CROP == scaleType) {
            // Scale Down or Up!
            float scale;
            // Cross-multiplied aspect test, true when the bitmap is relatively wider than the
            // rect, so height is matched and the sides are cropped. Example: 200x100 in 100x100
            // gives 20000 > 10000, scale 1 and dx -50.
            if (bw * viewH > viewW * bh) {
                scale = viewH / bh;
                dx    = (viewW - bw * scale) * 0.5f;
            } else {
                scale = viewW / bw;
                dy    = (viewH - bh * scale) * 0.5f;
            }

            matrix.setScale(scale, scale);
            matrix.postTranslate(Math.round(dx), Math.round(dy));
        }

        shader.setLocalMatrix(matrix);
    }
}
