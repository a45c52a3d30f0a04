/*
 * Binds one course or package into a CourseItemView row and opens it when tapped. bind fills the
 * image, title, author and count texts from an ICourseItem. It also installs a click listener
 * that, when the network is available, either starts the package detail page with a mapped source
 * code or starts course playback. setContext and setItemListener supply the launch context and the
 * package-click callback; without a context, the row view's own context is used.
 */
package com.evvifen.enterprise.course.course_list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.utils.ActivityLauncher;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.views.customitem.CourseItemView;

public class CourseItemViewHolder extends RecyclerView.ViewHolder {

    private final CourseItemView itemView;

    private ICourseItem courseItem;

    private boolean checkMode = false;
    private int viewType = 0;
    private CourseItemListener itemListener;

    private Context context;


    public CourseItemViewHolder(View itemView) {
        super(itemView);
        this.itemView = (CourseItemView) itemView;
    }

    /**
     * The title goes through a guarded call and the image is set only when a URL is present, so an
     * empty URL makes no image call here.
     */
    void bind(final ICourseItem res, final String source, final int type) {
        this.courseItem = res;
        this.viewType = type;
        bindImage(res.getImgUrl());
        bindTitle(res.getTitle());
        // Made visible first; bindAuthor hides it again when the author is empty.
        itemView.setAuthorVisibility(true);
        bindAuthor(res.getAuthor());
        // Counts are joined as strings, so a null count prints as "null". A package shows its
        // course count with 课程, other items their lesson count with 课时.
        if (!res.isPackage()) {
            itemView.setBusHours(res.getLessonNum() + "课时");
            itemView.setStudyNum(res.getLearnedNum() + "人学习");
        } else if (res.isPackage()) {
            itemView.setBusHours(res.getCourseNum() + "课程");
            itemView.setStudyNum(res.getLearnedNum() + "人学习");
        }
        itemView.hideProgress();
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked at tap time, not bind time; an offline tap only shows a
                // toast.
                if (SystemUtils.isNetworkAvailable(CtoApplication.getInstance())) {
                    openCourse(source, type);
                } else {
                    CtoApplication.getInstance().showToastRes(R.string.network_not_connected);
                }
            }
        });
    }

    public void bindWithoutSource(ICourseItem res, final int type) {
        bind(res, null, type);
    }

    private void openCourse(String source, int type) {
        // For a package tap, the listener is told before the detail page launches; course taps
        // skip the listener.
        if (courseItem.isPackage()) {
            if (itemListener != null) itemListener.onPackageClick();
            String realSource = getSourceCode(source, false);
            ActivityLauncher.startPackageDetail(context == null ? itemView.getContext() : context, courseItem.getId(), realSource);
        } else {
            ActivityLauncher.startCoursePlay(context == null ? itemView.getContext() : context, courseItem.getId());
        }
    }

    // Maps the list source to the numeric source code passed on to the package detail page
    private String getSourceCode(String source, boolean isSearch) {
        // openCourse always passes isSearch false, so only the second value of each case is used,
        // e.g. "lecturer" gives "14"; unknown sources pass through unchanged.
        if(source==null) return "0";
        switch (source) {
            case "lecturer":
                return isSearch ? "15" : "14";
            case "search_course":
                return isSearch ? "11" : "12";
            case "search_package":
                return isSearch ? "16" : "13";
            case "full-list":
                return isSearch ? "18" : "19";
            default:
                return source;
        }
    }

    private void bindTitle(String title) {
        try {
            itemView.setCourseTitle(title);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void bindImage(String url) {
        if (!TextUtils.isEmpty(url)) {
            itemView.setCourseImageUrl(url);
        }
    }

    private void bindPeriod(String period) {
        if (!TextUtils.isEmpty(period)) {
            itemView.setCoursePeriod(period);
        }
    }

    /**
     * Empty or null text hides the author field instead of showing it blank.
     */
    private void bindAuthor(String hour) {
        if (!TextUtils.isEmpty(hour)) {
            itemView.setAuthorVisibility(true);
            itemView.setCourseAuthor(hour);
        } else {
            itemView.setAuthorVisibility(false);
        }
    }

    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
        if (itemView != null) {
            itemView.setCheckMode(checkMode);
        }
    }

    public void setChecked2(boolean checked) {
        itemView.getCheckBox().setChecked(checked);
    }

    void setItemListener(CourseItemListener listener){
        this.itemListener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public interface CourseItemListener {
        void onPackageClick();
    }

}
