/*
 * Wraps a Toolbar that holds four child views with fixed ids: a back image, a title text, a right
 * image and a right text. Taps on them are forwarded to one ToolbarListener. The constructor looks
 * the views up once and registers this object as their click listener, so onClick routes each tap
 * by view id to the matching callback. The remaining methods change the visibility, text, images,
 * clickability and colours of those cached views. EmptyToolbarListener lets callers override only
 * the callbacks they need.
 */
package com.evvifen.enterprise.views;

import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvifen.enterprise.R;

/**
 * 操作Toolbar的封装类
 */
public class ToolbarHelper implements View.OnClickListener {


    /**
     * Used only by setToolbarColor for the background and elevation.
     */
    private Toolbar toolbar;

    private final ImageView backImage, rightImage;

    private final TextView rightText;

    private final TextView titleText;

    private final ToolbarListener listener;

    public ToolbarHelper(@NonNull Toolbar toolbar, @NonNull ToolbarListener listener) {
        this.toolbar = toolbar;

        // The toolbar layout must contain all four ids, because each looked-up view is
        // dereferenced below without a null check.
        backImage = (ImageView) this.toolbar.findViewById(R.id.toolbar_back_img_common);
        rightImage = (ImageView) this.toolbar.findViewById(R.id.toolbar_right_img_common);
        rightText = (TextView) this.toolbar.findViewById(R.id.toolbar_right_tv_common);
        titleText = (TextView) this.toolbar.findViewById(R.id.toolbar_title_text_common);

        rightImage.setOnClickListener(this);
        rightText.setOnClickListener(this);

        titleText.setOnClickListener(this);
        backImage.setOnClickListener(this);

        this.listener = listener;
    }


    @Override
    public void onClick(View v) {
        // Only the four ids registered in the constructor reach a callback; default covers any
        // other view this object gets attached to.
        switch (v.getId()) {
            case R.id.toolbar_back_img_common: {
                if (listener != null) {
                    listener.onBack();
                }
            }
            break;
            case R.id.toolbar_right_img_common: {
                if (listener != null) {
                    listener.onRightClick();
                }

            }
            break;
            case R.id.toolbar_right_tv_common: {
                if (listener != null) {
                    listener.onRightTextClick();
                }
            }
            break;
            case R.id.toolbar_title_text_common: {
                if (listener != null) {
                    listener.onTitleClick();
                }
            }
            break;

            default:
                break;
        }

    }


    /**
     * Hidden views use GONE rather than INVISIBLE, so they take up no layout space.
     */
    public void setBackVisible(boolean isVisible) {
        setVisible(backImage, isVisible);
    }


    public void setTitleVisible(boolean isVisible) {
        setVisible(titleText, isVisible);
    }

    public void setRightImageVisible(boolean isVisible) {
        setVisible(rightImage, isVisible);
    }

    public void setRightTextVisible(boolean isVisible) {
        setVisible(rightText, isVisible);
    }


    public void setTitle(@StringRes int resId) {
        setText(titleText, resId);
    }

    public void setTitle(@NonNull String title) {
        setText(titleText, title);

    }

    public void setRightText(@NonNull String text) {
        setText(rightText, text);
    }

    public void setRightText(@StringRes int textRes) {
        setText(rightText, textRes);
    }

    private void setText(@NonNull TextView itemView, @NonNull String title) {
        itemView.setText(title);
    }


    private void setText(@NonNull TextView itemView, @StringRes int textRes) {
        itemView.setText(textRes);
    }


    private void setVisible(View view, boolean isVisible) {
        if (view != null) {
            view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * setOnClickListener in the constructor made these views clickable; passing false here stops
     * touch taps on them from reaching onClick.
     */
    public void setRightTextClickable(boolean isClickable) {
        rightText.setClickable(isClickable);
    }

    public void setTitleClickable(boolean isClickable) {
        titleText.setClickable(isClickable);
    }

    public void setRightImageClickable(boolean isClickable) {
        rightImage.setClickable(isClickable);
    }


    public void setBackImage(@DrawableRes int drawRes) {
        backImage.setImageResource(drawRes);
    }

    /**
     * Takes a colour resource id, not a colour value, and resolves it through the toolbar's
     * resources. On Lollipop and later it also sets elevation to 0, which removes the toolbar's
     * shadow.
     */
    public void setToolbarColor(@ColorRes int color) {
        toolbar.setBackgroundColor(toolbar.getResources().getColor(color));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(0);
        }
    }

    public void setRightTextColor(@ColorRes int colorRes) {
        rightText.setTextColor(rightText.getResources().getColor(colorRes));
    }

    public void setRightImage(@DrawableRes int image) {
        rightImage.setImageResource(image);
    }


    /**
     * Each method is called from onClick for one specific view: back image, right image, title
     * text or right text.
     */
    public static interface ToolbarListener {
        void onBack();

        void onRightClick();

        void onTitleClick();

        void onRightTextClick();
    }

    /**
     * No-op base to subclass when only some callbacks matter.
     */
    public static class EmptyToolbarListener implements ToolbarListener {

        @Override
        public void onBack() {

        }

        @Override
        public void onTitleClick() {

        }

        @Override
        public void onRightTextClick() {

        }

        @Override
        public void onRightClick() {

        }
    }

}
