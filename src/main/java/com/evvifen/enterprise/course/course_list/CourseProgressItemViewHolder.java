/*
 * Binds one course or package into a CourseItemView row with a learning progress bar and opens it
 * when tapped. bind fills the image, title and author, shows a course count for packages and a
 * gray lesson count for type 2. It then derives a percentage from the learned count over the
 * course or lesson total. Tapping works as in the plain item holder: packages notify the listener
 * and open the detail page, courses start playback, and offline taps only show a toast.
 */
package com.evvifen.enterprise.course.course_list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.utils.ActivityLauncher;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.views.customitem.CourseItemView;

public class CourseProgressItemViewHolder extends RecyclerView.ViewHolder {
    private final CourseItemView itemView;

    private ICourseItem courseItem;

    private boolean checkMode = false;
    private int viewType = 0;
    private CourseProgressItemListener itemListener;

    private Context context;


    public CourseProgressItemViewHolder(View itemView) {
        super(itemView);
        this.itemView = (CourseItemView) itemView;
    }

    void bind(final ICourseItem res, final String source, final int type) {
        this.courseItem = res;
        this.viewType = type;
        bindImage(res.getImgUrl());
        bindTitle(res.getTitle());
        itemView.setAuthorVisibility(true);
        bindAuthor(res.getAuthor());
        // Period text appears only for packages; for other items it is hidden and left unset.
        itemView.setPeriodVisibility(res.isPackage());
        if (res.isPackage()) {
            bindPeriod(res.getCourseNum());
        }
        // Type 2 rows show the lesson count in gray and hide the progress bar further down; other
        // types hide the lesson count.
        if (2 == type) {
            itemView.setBusVisiable(true);
            itemView.setBusHours(res.getLessonNum() + "课时");
            itemView.setBusHoursColor("#999999");
        } else {
            itemView.setBusVisiable(false);
        }
        // These defaults stand if parsing fails: an exception after progress is read leaves total
        // at 100 and skips the description text.
        int progress = 0;
        int total = 100;
        try {
            // Only a non-empty, all-digit learned count is parsed, and anything else counts as 0
            // progress. A digit string too large for int throws and leaves progress at 0.
            progress = (!TextUtils.isEmpty(res.getLearnedNum()) && TextUtils.isDigitsOnly(res.getLearnedNum())) ? Integer.parseInt(res.getLearnedNum()) : 0;
            // Packages measure progress against their course count, type 2 rows against 100, and
            // other courses against their lesson count; an empty count gives a total of 0.
            if (res.isPackage()) {
                total = !TextUtils.isEmpty(res.getCourseNum()) ? Integer.parseInt(res.getCourseNum()) : 0;
                itemView.setProgressDesc(Html.fromHtml(String.format(itemView.getResources().getString(R.string.progress_desc_pack), "<font color=#00B9F1>" + progress + "</font>", total)));
            } else if (2 == type) {
                itemView.hideProgress();
                total = 100;
            } else {
                itemView.showProgress();
                total = !TextUtils.isEmpty(res.getLessonNum()) ? Integer.parseInt(res.getLessonNum()) : 0;
                itemView.setProgressDesc(Html.fromHtml(String.format(itemView.getResources().getString(R.string.progress_desc_course), "<font color=#00B9F1>" + progress + "</font>", total)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Percentage of learned over total; for example 3 of 12 gives 25. Because the division is
        // in float, a total of 0 gives Infinity, cast to Integer.MAX_VALUE, and 0 of 0 gives NaN,
        // cast to 0.
        itemView.setProgressAndMax((int) (((float)progress/total)*100), 100);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network state is read on each tap; an offline tap only shows a toast.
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
        // Called only with isSearch false, so the second value of each case applies, e.g.
        // "full-list" gives "19"; null gives "0" and other sources pass through unchanged.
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

    public void setChecked3(boolean checked) {
        itemView.getCheckBox().setChecked(checked);
    }

    void setItemListener(CourseProgressItemListener listener) {
        this.itemListener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public interface CourseProgressItemListener {
        void onPackageClick();
    }

}
