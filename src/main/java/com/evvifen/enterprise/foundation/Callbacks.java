package com.evvifen.enterprise.foundation;

/**
 * 定义回调.
 */
public interface Callbacks {

    interface Callback<T> {

        /**
         * The result type is chosen per use, and some callers pass null.
         */
        void onSuccess(T t);

        void onFailure(String code, String message);
    }

    interface VarargsCallback<T> extends Callback<T> {

        /**
         * Adds a varargs overload; implementers must still provide the single-value onSuccess.
         */
        void onSuccess(T... ts);
    }

    interface ProgressCallback<T> extends Callback<T> {

        /**
         * A single progress value; onPageInfo reports paging (current, total, page count).
         */
        void onProgress(int progress);

        void onPageInfo(int current, int total, int percent);
    }
}
