/*
 * Groups the callback shapes used for async results: a success value or a failure code and
 * message, plus varargs and progress variants.
 */
package com.evvifen.enterprise.foundation;

/**
 * 定义回调.
 */
public interface Callbacks {

    interface Callback<T> {

        void onSuccess(T t);

        void onFailure(String code, String message);
    }

    interface VarargsCallback<T> extends Callback<T> {

        void onSuccess(T... ts);
    }

    interface ProgressCallback<T> extends Callback<T> {

        void onProgress(int progress);

        void onProgress(int current, int total, int percent);
    }
}
