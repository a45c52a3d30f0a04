package com.evvifen.enterprise.course_package;

import com.evvifen.enterprise.BusinessCallback;
import com.evvifen.enterprise.PagedCallback;
import com.evvifen.enterprise.course.course_list.ICourseItem;

import java.util.ArrayList;

/**
 * Contract between the course package views and their presenters.
 */
interface PackageContract {
    /**
     * The list view receives paged package results; setPageTotal carries the total page count.
     */
    interface PackageListView extends PagedCallback<ArrayList<ICourseItem>> {

    }

    /**
     * The detail view receives the package detail via showDetail before the course items arrive
     * through onBusinessSuccess.
     */
    interface DetailView extends BusinessCallback<ArrayList<ICourseItem>> {

        void showDetail(PackageDetail detail);

        void hideDetail();

        String[] getPackageIds();

        boolean isDetailShown();
    }

    interface ListPresenter {
        void loadPackages(int page, int filterType, String filterKey, String lecturerId);
    }

    interface DetailPresenter {
        void loadDetail(String id);
    }

    interface FinishCallback {
        void onFinish();
    }
}
