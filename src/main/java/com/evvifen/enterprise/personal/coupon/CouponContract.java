/*
 * Pairs a coupon presenter, which loads pages by cursor and handles load results, with a paged
 * view that shows errors and hides loading.
 */
package com.evvifen.enterprise.personal.coupon;

import com.evvifen.enterprise.PagedCallback;

public interface CouponContract {

    interface CouponPresenter {

        void loadCoupons(String cursor);
        void onLoadResult(boolean success, String errorCode);
    }

    interface CouponView<T> extends PagedCallback<T> {
        void showError(String msg);

        void hideLoading();
    }
}
