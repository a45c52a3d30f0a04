/*
 * Base fragment with empty hooks that subclasses override for loading pages of data, refreshing
 * and setting up views, plus helpers for toasts, snackbars, a loading dialog, network error views
 * and stored settings. The scroll and refresh listeners drive the paging state: pull-to-refresh
 * resets to page 1, and scrolling to the last item requests the next page while no load is running
 * and pages remain. For that paging to work a subclass has to return a layout manager from
 * getLayoutManager(), set mPageTotal, and set mLoading back to false after each load.
 */
package com.evvifen.enterprise;

import android.app.Dialog;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.dimen.ViewUtils;
import com.evvifen.enterprise.views.LoadingView;
import com.evvifen.enterprise.views.dialog.DialogUtils;
import com.evvifen.enterprise.views.dialog.LoadingDialog;
import com.evvifen.enterprise.foundation.activities.BaseActivity;

/**
 * Fragment基类
 */
public class BaseFragment extends Fragment {
    /**
     * Ids of the shared swipe-refresh and recycler layout, for subclasses that inflate it.
     */
    protected static final int COMMON_SWIP_REFRESH_ID = R.id.common_swiperefresh;
    protected static final int COMMON_RECYCLER_VIEW_ID = R.id.common_recyclerview;
    protected static final int COMMON_LOADING_VIEW_ID = R.id.LoadingView;
    protected static final int SWIPREFRESH_RECYCLER_LAYOUT = R.layout.common_swiprefresh_recycler;

    protected final int[] COLOR_SCHEME = new int[]{
            R.color.color_scheme_1_1, R.color.color_scheme_1_2, R.color.color_scheme_1_3, R.color.color_scheme_1_4
    };

    /**
     * Paging state. mPageCurrent starts at 1; mPageTotal defaults to 0, so no next page loads
     * until a subclass sets it. The remaining three are refreshed on each scroll by
     * onSimplestScrollLoading.
     */
    protected int mPageCurrent = 1, mChildCount, mItemCount, mFirstVisibleItemPosition, mPageTotal;
    protected boolean mLoading;
    /**
     * Reset to false on every resume; nothing in this class sets it to true.
     */
    protected boolean doPvOrVv = false;

    /**
     * RecyclerView滑动监听
     */
    protected final RecyclerView.OnScrollListener mRecyclerScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // All three hooks run on every scroll event; the first two are empty here.
            onScrollLoading();
            onScrollLoading(dx, dy);
            onSimplestScrollLoading();
        }
    };

    /**
     * SwipeRefreshLayout刷新监听
     */
    protected final SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            onSwipeRefresh();
        }
    };

    /**
     * Swip下拉刷新
     */
    protected void onSwipeRefresh() {
        // When offline, the spinner is hidden and a toast shown, and the current page number is
        // left unchanged.
        if (SystemUtils.isNetworkAvailable(getActivity())) {
            mPageCurrent = 1;
            // false marks a refresh, as opposed to the true passed for a scroll load.
            loadData(mPageCurrent, false);
        } else {
            showSwipRefresh(false);
            Toast.makeText(getContext(), R.string.network_not_connected, Toast.LENGTH_SHORT).show();
        }
    }

    protected void initData() {
    }

    protected void loadData(int page, boolean isScrollingUp) {
    }

    protected void onScrollLoading() {
    }

    protected void onScrollLoading(int dx, int dy) {
    }

    protected void initToolBar(View rootView) {
    }

    protected void initLoadingView(View rootView) {
    }

    protected void initRecyclerView(View rootView) {
    }

    protected void initSwipView(View rootView) {
    }

    protected void showSwipRefresh(boolean isShow) {
    }

    /**
     * 简洁通用的滑动加载更多，依赖子类通过getLayoutManager提供layoutManager
     */
    protected void onSimplestScrollLoading() {
        LinearLayoutManager layoutManager = getLayoutManager();
        if (layoutManager != null) {
            mChildCount = layoutManager.getChildCount();
            mItemCount = layoutManager.getItemCount();
            mFirstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            // Fires when the visible children reach the last item. With 10 visible children
            // starting at position 40 of 50 items, 40 + 10 >= 50, so on page 2 of 5 page 3 is
            // requested. mLoading blocks repeats until a subclass resets it.
            if (!mLoading && mPageCurrent < mPageTotal && (mChildCount + mFirstVisibleItemPosition) >= mItemCount) {
                mLoading = true;
                try {
                    mPageCurrent++;
                    showFooterView();
                    loadData(mPageCurrent, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取到layoutManager，默认返回null
     */
    protected LinearLayoutManager getLayoutManager() {
        // Returning null turns onSimplestScrollLoading into a no-op.
        return null;
    }

    protected void showFooterView() {

    }

    protected void removeFooterView() {
    }

    protected void showToast(int mode, String msg) {
        ViewUtils.showToast(getContext(), mode, msg);
    }

    /**
     * 自用的Fragment显示Snackbar
     *
     * @param view             root view
     * @param duration         展示的时间
     * @param msg              消息内容
     * @param snackbarCallback 回调
     */
    protected void showSnackbar(@NonNull View view, int duration, String msg, Snackbar.Callback snackbarCallback) {
        ViewUtils.showSnackbar(view, duration, msg, snackbarCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        doPvOrVv = false;
    }

    /**
     * 保存配置信息
     */
    protected void setConfigString(String key, String value) {
        CtoApplication.getInstance().getConfigPrefs().putStringValue(key, value);
    }

    protected boolean getConfigBoolean(String key) {
        return CtoApplication.getInstance().getConfigPrefs().getBoolean(key, false);
    }

    protected void showNetWorkState(LoadingView loadingView, View waitView) {
        if (SystemUtils.isNetworkAvailable(getActivity())) {
            // A working connection means the request itself failed, so the response-failure image
            // is shown; otherwise the not-connected image.
            SetNetError(LoadingView.ErrorType.RESPONSE_FAILURE, loadingView, waitView);
        } else {
            SetNetError(LoadingView.ErrorType.NOTCONNECTED, loadingView, waitView);
        }
    }

    /**
     * Hides the wait view and shows the loading view in its error state; any exception, such as
     * from a null view, is only printed.
     */
    protected void SetNetError(LoadingView.ErrorType errType, LoadingView loadingView, View waitView) {
        try {
            waitView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.setImageOnNetChange(errType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null-checked reverse of SetNetError: shows the wait view and hides the loading view.
     */
    protected void setWaitGone(LoadingView loadingView, View waitView) {
        if (loadingView != null)
            loadingView.setVisibility(View.GONE);
        if (waitView != null)
            waitView.setVisibility(View.VISIBLE);
    }

    public CharSequence getTitle() {
        return null;
    }
    protected LoadingDialog mLoadingDialog;

    /**
     * The parameter hides the field, so this cancels whichever dialog is passed, not necessarily
     * mLoadingDialog.
     */
    protected void cancelLoadingDialog(Dialog mLoadingDialog){
        if (mLoadingDialog != null && mLoadingDialog.isShowing()){
            mLoadingDialog.cancel();
        }
    }
    /**
     * Creates the dialog on the first call; a dialog already showing is cancelled first, and the
     * check below then shows it again.
     */
    protected void showLoadingDialog(){
        if (mLoadingDialog == null) {
            mLoadingDialog = DialogUtils.showLoading(getActivity());
        } else if (mLoadingDialog.isShowing()) {
            mLoadingDialog.cancel();
        }
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    /**
     * 是否为登录认证错误
     *
     * @param errorCode 错误码
     * @return 错误码为"-3"时返回true
     */
    protected boolean isAuthError(String errorCode) {
        if ("-3".equals(errorCode)) {
            return true;
        }
        return false;
    }

    protected void logout() {
        // Delegates only when hosted by a BaseActivity; otherwise it does nothing.
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).logout();
        }
    }

    protected boolean isNetCon() {
        // Checks through the application instance rather than getActivity(), which onSwipeRefresh
        // and showNetWorkState use.
        return SystemUtils.isNetworkAvailable(CtoApplication.getInstance());
    }

}
