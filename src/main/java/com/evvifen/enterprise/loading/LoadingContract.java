/*
 * Pairs the splash screen's view callbacks with the presenter operations that trigger them, so
 * each side reaches the other only through these methods.
 */
package com.evvifen.enterprise.loading;

public interface LoadingContract {

    interface View {
        void showAd(String imgUrl, String url, int period);

        void jumpToMain();

        void goNextPage();

        void reportLaunchTime();
    }

    interface Presenter {
        void startLaunch();

        void reportStartup(String width, String height);

        void requestAppKey();
    }


}
