/*
 * Reports a request's result: data on success, message and request type on failure.
 */
package com.evvifen.enterprise;

public interface BusinessCallback<T> {
    void onBusinessSuccess(T data);
    /**@param type 用于区分不同的请求类型*/
    void onBusinessFailed(String errMsg, String type);
}
