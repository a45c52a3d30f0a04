/*
 * Defines the link between the course list presenter and its view: the requester sends a filtered
 * request, and the view supplies type, page, refresh and load-more state and receives counts,
 * advertisements and results.
 */
package com.evvifen.enterprise.index;

import com.evvifen.enterprise.BusinessCallback;
import com.evvifen.enterprise.course.index.Advertise;

import java.util.ArrayList;

/**
 * 约定，类型主要包括两种：课程，课程包
 *
 */
interface CourseContract {
    interface ResourceRequester{
        void requestResources(String cateId, String subCateId, String sortType, String diffId);
    }
    interface CourseListView<T> extends BusinessCallback<T>{
        String TYPE_COURSE = "1";
        String TYPE_PACKAGE = "2";
        boolean isLoadMoreCourses(); // 是否是加载更多.
        boolean isLoadMorePackages();
        /**
         * Returns TYPE_COURSE or TYPE_PACKAGE; the presenter delivers courses for the first and
         * packages otherwise.
         */
        String getType();
        int getPage();
        boolean isRefreshing();
        void setPageTotal(int pageTotal);
        void setCounts(String courseCount, String packCount);
        void showAdvertises(ArrayList<Advertise> advertises);
        void showPackages(T packages);

        @Override
        void onBusinessFailed(String errMsg, String type);
    }
}
