/*
 * Compound course row that inflates its layout into itself, caches each child view once, and then
 * lets callers fill it through independent setters. All three constructors lead into initView,
 * which also reads the optional checkMode attribute to show or hide the checkbox. Each setter
 * touches only its own child, so they can run in any order after construction. Null hours, a null
 * study count and an empty image URL leave the previous content in place. The cover image loads
 * asynchronously through Glide, while the progress bar and text fields update at once.
 */
package com.evvifen.enterprise.views.customitem;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.views.RoundedCornersTransformation;

public class CourseItemView extends LinearLayout {
    private CheckBox checkBox;
    private ImageView courseImage;
    private TextView titleView;
    private TextView authorView;
    private TextView periodView;
    private ProgressBar progressBar;
    private TextView progressDesc;
    private TextView busHours;
    private TextView studyNum;

    public CourseItemView(Context context) {
        super(context);
        initView(null, 0);
    }

    public CourseItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public CourseItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle);
    }

    private void initView(AttributeSet attrs, int defStyle) {
        // With attachToRoot true, inflate returns this view itself, so the cast to LinearLayout
        // holds and the layout's children become direct content of this row.
        LinearLayout root = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.course_custom_item_rl, this, true);
        checkBox = ((CheckBox) root.findViewById(R.id.course_custom_item_cb));
        courseImage = (ImageView) root.findViewById(R.id.course_custom_item_iv);
        titleView = ((TextView) root.findViewById(R.id.course_custom_item_title));
        authorView = ((TextView) root.findViewById(R.id.course_custom_item_author_tv));
        periodView = ((TextView) root.findViewById(R.id.course_custom_item_period_tv));
        progressBar = ((ProgressBar) root.findViewById(R.id.course_custom_item_pb));
        progressDesc = ((TextView) root.findViewById(R.id.course_custom_item_pb_desc));
        busHours = ((TextView) root.findViewById(R.id.bus_hours));
        studyNum = ((TextView) root.findViewById(R.id.bus_study_num));
        TypedArray a = null;
        try {
            // When the attribute is absent, the default of false hides the checkbox.
            a = getContext().obtainStyledAttributes(attrs, R.styleable.CourseItemView, defStyle, 0);
            setCheckMode(a.getBoolean(R.styleable.CourseItemView_course_item_checkMode, false));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (a != null) {
                // The TypedArray is recycled whether or not reading succeeded, which returns its
                // style data to the framework's pool.
                a.recycle();
            }
        }
    }

    public void setCourseTitle(@NonNull String title) {
        titleView.setText(title);
    }
    public void setCheckMode(boolean mode) {
        checkBox.setVisibility(mode ? VISIBLE : GONE);
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public void setCourseImageUrl(@NonNull String imageUrl) {
        // An empty or null URL starts no load, so the ImageView keeps whatever drawable it already
        // shows.
        if (!TextUtils.isEmpty(imageUrl)) {
            // The request shows the default course icon while loading, decodes to 267 by 200
            // pixels, center-crops, and then applies the rounded-corner transformation with the
            // argument 3.
            Glide.with(getContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.ico_course_default)
                    .crossFade()
                    .override(267, 200)
                    .centerCrop()
                    .transform(new RoundedCornersTransformation(getContext(), 3))
                    .into(courseImage);
        }
    }

    public void setCourseAuthor(@NonNull String author) {
        authorView.setText(author);
    }

    public void setCoursePeriod(@NonNull String period) {
        // The course_course resource acts as the format pattern and period fills its first
        // placeholder; a pattern without one simply drops the argument.
        periodView.setText(String.format(getResources().getString(R.string.course_course), period));
    }
    public void setAuthorVisibility(boolean isVisibility) {
        authorView.setVisibility(isVisibility ? VISIBLE : GONE);
    }

    public void setPeriodVisibility(boolean isVisibility) {
        periodView.setVisibility(isVisibility ? VISIBLE : GONE);
    }

    public void setProgressAndMax(int progress, int max) {
        // setProgress(int, boolean) exists only from API 24, so older devices get the unanimated
        // call. The max is set first, so the progress is not clamped to the old one.
        progressBar.setMax(max);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(progress, true);
        } else {
            progressBar.setProgress(progress);
        }
    }

    /**
     * A Spanned keeps its styling spans, so callers can color or size parts of the description.
     */
    public void setProgressDesc(Spanned progressDesc) {
        this.progressDesc.setText(progressDesc);
    }


    public void hideProgress() {
        progressBar.setVisibility(GONE);
    }

    public void showProgress() {
        progressBar.setVisibility(VISIBLE);
    }

    public void setBusHours(String hours) {
        // Null leaves the previous text unchanged.
        if (hours != null) {
            busHours.setText(hours);
        }
    }

    public void setBusHoursColor(String color) {
        // Color.parseColor takes forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException on anything it cannot parse, and this method lets that
        // propagate.
        busHours.setTextColor(Color.parseColor(color));
    }



    /**
     * Only the hours label is affected; the study count keeps its own visibility.
     */
    public void setBusVisiable(boolean isVisiable){
        if (isVisiable){
            busHours.setVisibility(VISIBLE);
        }else{
            busHours.setVisibility(GONE);
        }
    }

    public void setStudyNum(String num){
        // Null keeps the previous count.
        if (num != null){
            studyNum.setText(num);
        }
    }
}
