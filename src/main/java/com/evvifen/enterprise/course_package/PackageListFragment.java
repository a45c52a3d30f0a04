/*
 * Shows a pull-to-refresh, paged list of course packages and acts as the view for
 * ListPresenterImpl. Arguments read in onCreate fix the filter, pull-down and instant-load
 * settings. requestData starts page 1 with a progress bar or refresh spinner, and scrolling to the
 * end asks for the next page while mPageCurrent is below mPageTotal. The presenter answers through
 * onBusinessSuccess or onBusinessFailed, which reset the loading state, re-enable pull-down and
 * notify the optional OnLoadCompleteListener.
 */
package com.evvifen.enterprise.course_package;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.LazyFragment;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.course_list.CourseFilterListAdapter;
import com.evvifen.enterprise.course.course_list.CourseProgressItemViewHolder;
import com.evvifen.enterprise.course.course_list.ICourseItem;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.views.LoadingView;

import java.util.ArrayList;

/**
 * 课程的包片列表
 */
public class PackageListFragment extends LazyFragment implements PackageContract.PackageListView {
    /**
     * Lazy loading is switched on by the same argument that makes loadContentData fetch, so a fragment
     * built with init_data_instant false neither lazy-loads nor fetches by itself.
     */
    public static final String TAG = PackageListFragment.class.getSimpleName();
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private CourseFilterListAdapter adapter;
    private LoadingView loadingView;
    private boolean enablePullDown;
    private ProgressBar progressBar;

    /**
     * FILTER_TYPE_COURSE asks for the packs of the course in filterKey, FILTER_TYPE_PACKAGE for
     * the package list of category filterKey.
     */
    public static final int FILTER_TYPE_COURSE = 1;
    public static final int FILTER_TYPE_PACKAGE = 3;

    /**
     * 过滤/分类值
     *
     * @see PackageListFragment#FILTER_TYPE_COURSE
     * @see PackageListFragment#FILTER_TYPE_PACKAGE
     */
    private int filterType;

    /**
     * 过滤/分类值
     */
    private String filterKey = "-1";

    /**
     * 过滤条件：讲师 ID
     * 可以为 {@code null}
     */
    private String lecturerId;

    /**
     * Built with this fragment as its view, so results come back through onBusinessSuccess and
     * onBusinessFailed.
     */
    private final PackageContract.ListPresenter presenter
            = new ListPresenterImpl(this);
    /**
     * These three flags are read by requestData, loadContentData and hasLoadedData. reloadRequested is
     * set by reloadData and never cleared in this class.
     */
    private boolean initDataInstant = false;
    private boolean reloadRequested = false;
    private boolean dataLoaded = false;

    /**
     * 构造一个包片列表数据
     *
     * @param catId 分类 ID
     * @return 课程包列表 Fragment
     */
    public static PackageListFragment newInstance(String catId) {
        // Keys here must match those read in onCreate; the lecturer is left null, and instant
        // loading and pull-down are on.
        Bundle args = new Bundle();
        args.putString("package_filter_key", catId);
        args.putString("lecturer_id", null);
        args.putInt("package_filter_type", FILTER_TYPE_PACKAGE);
        args.putBoolean("enable_pull_down", true);
        args.putBoolean("init_data_instant", true);
        PackageListFragment fragment = new PackageListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();
        // Without arguments the field defaults stay: filter key "-1", filter type 0, which matches
        // neither filter constant, pull-down false and initDataInstant false.
        if (bundle != null) {
            filterKey = bundle.getString("package_filter_key", "-1");
            lecturerId = bundle.getString("lecturer_id", null);
            filterType = bundle.getInt("package_filter_type");
            enablePullDown = bundle.getBoolean("enable_pull_down", true);
            initDataInstant = bundle.getBoolean("init_data_instant", true);
        }
    }

    @Override
    public CharSequence getTitle() {
        return CtoApplication.getInstance().getString(R.string.pack_of_course_title);
    }

    @Override
    public boolean isLazyLoadEnabled() {
        return initDataInstant;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.common_swiprefresh_recycler, container, false);
    }

    @Override
    public void initView(View contentView) {
        initSwipView(contentView);
        initRecyclerView(contentView);
        initLoadingView(contentView);
        initProgressBar(contentView);
    }

    @Override
    public void loadContentData() {
        // With instant loading off, a fetch starts only from reloadData, a pull-down or the
        // loading view's retry click.
        if (initDataInstant) {
            requestData(true);
        }
    }

    @Override
    public boolean hasLoadedData() {
        return dataLoaded;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that hasLoadedData reports false for the next view.
        dataLoaded = false;
    }

    private void initProgressBar(View contentView) {
        progressBar = (ProgressBar) contentView.findViewById(R.id.content_loading_view);
    }

    private void setProgressVisible(boolean visible) {
        // The catch covers a call before initProgressBar, when progressBar is still null.
        try {
            if (visible) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initLoadingView(View contentView) {
        loadingView = (LoadingView) contentView.findViewById(R.id.LoadingView);
        //重新加载
        try {
            loadingView.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestData(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initRecyclerView(View contentView) {
        recyclerView = (RecyclerView) contentView.findViewById(R.id.common_recyclerview);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CourseFilterListAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(mRecyclerScrollListener);
    }

    @Override
    protected void initSwipView(View contentView) {
        swipeRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.common_swiperefresh);
        swipeRefreshLayout.setEnabled(enablePullDown);
        swipeRefreshLayout.setColorSchemeResources(COLOR_SCHEME);
        swipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
    }

    @Override
    protected void showSwipRefresh(boolean refresh) {
        if (null != swipeRefreshLayout) {
            swipeRefreshLayout.setRefreshing(refresh);
        }
    }

    @Override
    protected void onSwipeRefresh() {
        // Pull-down always restarts at page 1, and the presenter clears its accumulated list when
        // page 1 returns.
        mPageCurrent = 1;
        presenter.loadPackages(mPageCurrent, filterType, filterKey, lecturerId);
    }

    protected void requestData(boolean showLoading) {
        try {
            if (SystemUtils.isNetworkAvailable(getActivity())) {
                mPageCurrent = 1;
                // The progress bar appears only on a non-reload load with showLoading. If the bar
                // is not shown, the swipe spinner shows instead, unless a reload was requested,
                // and pull-down is enabled. While the bar is up, pull-down stays disabled until
                // onDataLoaded or onBusinessFailed re-enables it.
                setProgressVisible(!reloadRequested && showLoading);
                if (!progressBar.isShown()) {
                    showSwipRefresh(!reloadRequested);
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
                loadData(mPageCurrent, false);
            } else {
                // Offline, no request is made, but the listener is still told the load is
                // complete.
                showNetWorkState(loadingView, recyclerView);
                notifyLoadComplete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            setProgressVisible(false);
            notifyLoadComplete();
        }
    }

    @Override
    protected void loadData(int pageNum, boolean loadMore) {
        // loadMore is unused; the page number alone tells the presenter whether to replace or
        // append.
        presenter.loadPackages(pageNum, filterType, filterKey, lecturerId);
    }

    @Override
    protected void onScrollLoading() {
        mChildCount = layoutManager.getChildCount();
        mItemCount = layoutManager.getItemCount();
        mFirstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        // Loads the next page when none is in flight, more pages remain and the last item is
        // visible. E.g. 8 visible children from position 32 with 40 items gives 40 >= 40, so page
        // mPageCurrent + 1 is requested, and mLoading blocks repeats until a reply.
        if (!mLoading && (mPageCurrent < mPageTotal)) {
            if ((mChildCount + mFirstVisibleItemPosition) >= mItemCount) {
                mLoading = true;
                try {
                    mPageCurrent++;
                    adapter.setShowFooter(true);
                    loadData(mPageCurrent, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void removeFooterView() {
        if (adapter.isShowFooter()) {
            adapter.setShowFooter(false);
        }
    }

    @Override
    public boolean isLoadingMore() {
        return mLoading;
    }

    @Override
    public void setPageSize(int pageSize) {

    }

    @Override
    public void setPageTotal(int count) {
        this.mPageTotal = count;
    }

    @Override
    public boolean hasNextPage() {
        // Reports the inherited doPvOrVv flag, which onDataLoaded sets to false.
        return doPvOrVv;
    }

    public void onDataLoaded(ArrayList<ICourseItem> items) {
        setWaitGone(loadingView, recyclerView);
        setProgressVisible(false);
        // The count shown is the size of the list received, which after several pages is the total
        // accumulated by the presenter.
        adapter.setFilter(String.valueOf(items.size()), "全部", 1);
        // During a load-more the footer is removed and setData is used; otherwise resetData
        // replaces the contents, as after a refresh.
        if (isLoadingMore()) {
            removeFooterView();
            adapter.setData(items);
        } else {
            adapter.resetData(items);
        }
        doPvOrVv = false;
        mLoading = false;
        showSwipRefresh(false);
        notifyLoadComplete();
        // Marks data as loaded for hasLoadedData; onBusinessFailed sets it too, so a failed load
        // also counts as loaded.
        dataLoaded = true;
        swipeRefreshLayout.setEnabled(true);
    }

    private void notifyLoadComplete() {
        if (loadCompleteListener != null) {
            loadCompleteListener.onLoadComplete();
        }
    }

    /**
     * ListPresenterImpl passes an ArrayList of ICourseItem.
     */
    @Override
    public void onBusinessSuccess(ArrayList<ICourseItem> data) {
        onDataLoaded(data);
    }

    @Override
    public void onBusinessFailed(String error, String errorCode) {
        notifyLoadComplete();
        setProgressVisible(false);
        showSwipRefresh(false);
        // A failed load-more drops the footer and clears mLoading so scrolling can request again.
        if (mLoading) {
            removeFooterView();
            mLoading = false;
        }
        dataLoaded = true;
        swipeRefreshLayout.setEnabled(true);
        // An auth error logs out and requests page 1 again without the progress bar. Other errors
        // show the network state and, if the fragment was visible to the user, a snackbar with the
        // server message or a default one.
        if (isAuthError(errorCode)) {
            logout();
            requestData(false);
        } else {
            showNetWorkState(loadingView, recyclerView);
            if (TextUtils.isEmpty(error)) {
                error = getString(R.string.faile_try_again_later);
            }
            if (getWasUserVisible()) {
                showSnackbar(recyclerView, Snackbar.LENGTH_SHORT, error, null);
            }
        }
    }

    public void setFilterKey(String filterKey) {
        this.filterKey = filterKey;
    }

    public void setLecturerId(String lecturerId) {
        this.lecturerId = lecturerId;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public void setEnablePullDown(boolean enablePullDown) {
        this.enablePullDown = enablePullDown;
    }

    public void reloadData() {
        // Because the flag stays set, this call and every later requestData show neither the
        // progress bar nor the swipe spinner.
        reloadRequested = true;
        requestData(false);
    }

    public void setItemListener(CourseProgressItemViewHolder.CourseProgressItemListener listener) {
        // adapter is created in initRecyclerView, so calling this before initView throws
        // NullPointerException.
        adapter.setItemListener(listener);
    }

    private OnLoadCompleteListener loadCompleteListener;

    public void setLoadCompleteListener(OnLoadCompleteListener listener) {
        loadCompleteListener = listener;
    }

    public interface OnLoadCompleteListener {

        void onLoadComplete();
    }
}
