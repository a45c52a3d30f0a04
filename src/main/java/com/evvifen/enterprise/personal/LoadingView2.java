package com.evvifen.enterprise.personal;

public interface LoadingView2 {

    /**
     * show or hide the loading view
     */
    void setLoadingVisible(boolean visible);

    /**
     * set the loading view state enabled
     */
    void setEnabled(boolean enabled);

    void hideLoading();
}
