/*
 * Row for a downloaded course, with a checkbox, cover image, title, author, and counts of finished
 * and total chapters. initView inflates the layout into this view, caches the children, and then
 * applies the matching styled attributes. The cover is exposed only through getImgView, so callers
 * load the image themselves. Most setters catch and print their own exceptions;
 * setFinishAndTotalCount does not, and neither does isChecked.
 */
package com.evvifen.enterprise.views.customitem;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvifen.enterprise.R;

public class DownloadCourseView extends LinearLayout {
    private CustomCheckBox checkBox;
    private ImageView coverView;
    private TextView titleView;
    private TextView authorView;
    private TextView totalCountView;
    private TextView finishCountView;

    public DownloadCourseView(Context context) {
        super(context);
        initView(null, 0);
    }

    public DownloadCourseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public DownloadCourseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle);
    }

    private void initView(AttributeSet attrs, int defStyle) {
        TypedArray typedArray = null;
        try {
            View root = LayoutInflater.from(getContext()).inflate(R.layout.download_item_custom_view_layout, this, true);
            checkBox = ((CustomCheckBox) root.findViewById(R.id.download_item_custom_view_checkbox));
            // findViewById on this view matches searching root, since inflate with attachToRoot
            // true returns this view.
            coverView = (ImageView) findViewById(R.id.download_item_custom_view_img);
            titleView = (TextView) findViewById(R.id.download_item_custom_view_title);
            authorView = (TextView) findViewById(R.id.download_item_custom_view_author);
            totalCountView = (TextView) findViewById(R.id.download_item_custom_view_totalcount);
            finishCountView = (TextView) findViewById(R.id.download_item_custom_view_finishcount);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // An exception in any setter skips the ones after it.
            typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.DownloadCourseView, defStyle, 0);
            setTitle(typedArray.getString(R.styleable.DownloadCourseView_download_course_title));
            setChecked(typedArray.getBoolean(R.styleable.DownloadCourseView_download_course_checked, false));
            // With the attribute absent, the default false hides the checkbox.
            setCheckVisibility(typedArray.getBoolean(R.styleable.DownloadCourseView_download_course_checkVisible, false));
            setAuthor(typedArray.getString(R.styleable.DownloadCourseView_download_course_author));
            String finishCount = typedArray.getString(R.styleable.DownloadCourseView_download_course_finishCount);
            typedArray.getString(R.styleable.DownloadCourseView_download_course_size);
            setFinishAndTotalCount(finishCount);
            setChapterTotalCount(typedArray.getString(R.styleable.DownloadCourseView_download_course_totalCount));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (typedArray != null) typedArray.recycle();
        }
    }

    /**
     * Non-null text fills the total label and shows it, so "12" becomes 共12课时; null clears and
     * hides the label.
     */
    public void setChapterTotalCount(String chapterTotalCount) {
        try {
            if (chapterTotalCount != null) {
                totalCountView.setText(String.format("共%s课时", chapterTotalCount));
                totalCountView.setVisibility(VISIBLE);
            } else {
                totalCountView.setText("");
                totalCountView.setVisibility(GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFinishAndTotalCount(String finishCount) {
        // Null becomes an empty string, so the label still shows 已下载课时. With no catch here, a
        // missing view throws to the caller.
        finishCountView.setText(String.format("已下载%s课时", finishCount == null ? "" : finishCount));
    }

    public void setAuthor(String author) {
        try {
            authorView.setText(author);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCheckVisibility(boolean visibility) {
        try {
            // Hiding uses GONE, so the row lays out as if the checkbox were absent.
            checkBox.setVisibility(visibility ? VISIBLE : GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setChecked(boolean checked) {
        try {
            // The checked state can be set here even though CustomCheckBox ignores touches.
            checkBox.setChecked(checked);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    public void setTitle(String title) {
        try {
            titleView.setText(title);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean isChecked() {
        // This has no catch, so it throws if the checkbox was not found during initView.
        return checkBox.isChecked();
    }

    public ImageView getImgView() {
        // Callers load the cover into this view themselves; nothing in this class sets an image.
        return coverView;
    }
}
