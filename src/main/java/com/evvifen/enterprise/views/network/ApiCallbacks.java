/*
 * Callback contracts for the network layer: a success/failure message callback and a requester for
 * a course by course id and type id.
 */
package com.evvifen.enterprise.views.network;

public interface ApiCallbacks {

    interface ResultCallback {
        void onSuccess(String message);

        void onFailure(String message);
    }


    interface CourseRequester {
        void requestCourse(String courseId, String typeId);
    }
}
