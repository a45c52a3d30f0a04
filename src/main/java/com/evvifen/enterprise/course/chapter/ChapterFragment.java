/*
 * Shows one course's chapter list. onCreate reads the course id and start tag and loads downloaded
 * chapters for this user from the local database. onViewCreated builds the refresh layout,
 * adapter, sticky-header decoration and loading view, then requests page 1. Scrolling to the end
 * raises the inherited page counter, shows the footer and requests the next page. The presenter
 * reads paging values back through the ChapterView getters and answers through onBusinessSuccess
 * or onBusinessFailed. The inherited mPageCurrent, mPageTotal and mLoading fields carry paging
 * state between these steps, and handleLoadError undoes a failed page step.
 */
package com.evvifen.enterprise.course.chapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evvifen.enterprise.BaseFragment;
import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.foundation.activities.BaseActivity;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.file.ChapterStore;
import com.evvifen.enterprise.views.LoadingView;
import com.evvifen.enterprise.views.recycler.decoration.StickyHeadersDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程目录
 */

public class ChapterFragment extends BaseFragment implements ChapterContract.ChapterView {
    public static final String START_TAG = "start_tag";
    public static final int TAG_FIRST = 1;
    public static final int TAG_DEFAULT = 2;
    public static final String COURSE_ID = "course_id";

    private SwipeRefreshLayout swipeRefresh;
    //RecyclerView
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private LoadingView loadingView;
    private View footerView;

    /**
     * Created with the fragment itself as its view, so the presenter can read this fragment's
     * getters as soon as loadChapters is called.
     */
    private ChapterContract.Presenter presenter = new ChapterPresenter(this);
    private OnChapterSelectedListener listener;

    private String courseId;
    private int startTag;

    private List<Chapter> localChapters;
    private ChapterAdapter adapter;
    private RecyclerView.AdapterDataObserver observer;

    private boolean autoSelect;
    private Chapter currentChapter;
    private boolean sortAscending;

    public interface OnChapterSelectedListener {
        void onChapterSelected(Chapter chapter, boolean autoSelect);
    }

    public static ChapterFragment newInstance(String courseId, int startTag) {
        ChapterFragment chapterFragment = new ChapterFragment();
        Bundle args = new Bundle();
        args.putString(COURSE_ID, courseId);
        args.putInt(START_TAG, startTag);
        chapterFragment.setArguments(args);
        return chapterFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            this.courseId = args.getString(COURSE_ID, null);
            this.startTag = args.getInt(START_TAG, TAG_DEFAULT);
            //本地缓存
            loadLocalChapters();
        }
    }

    /**
     * Marks the current chapter as playing only when it was not auto-selected. It then scrolls to
     * it after 200 ms, or stops if the adapter does not contain it.
     */
    private void scrollToCurrentChapter() {
        if (adapter == null) {
            return;
        }
        if (!autoSelect) {
            adapter.setPlayingChapterId(currentChapter.getId());
        }
        final int index = adapter.indexOfChapter(currentChapter);
        if (index == -1) {
            return;
        }
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(index);
            }
        }, 200);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.common_swiprefresh_recycler,
                container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initSwipView(view);
        initRecyclerView(view);
        initLoadingView(view);
        initData();//初始化数据
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // onAttach runs before onViewCreated, so the adapter built in initRecyclerView gets
            // this listener. If the host does not implement the interface, the listener stays null
            // and row taps report to no one.
            if (activity instanceof OnChapterSelectedListener) {
                this.listener = (OnChapterSelectedListener) activity;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initSwipView(View view) {
        super.initSwipView(view);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.common_swiperefresh);
        swipeRefresh.setColorSchemeResources(COLOR_SCHEME);
        swipeRefresh.setOnRefreshListener(mOnRefreshListener);
    }

    @Override
    protected void initRecyclerView(View view) {
        super.initRecyclerView(view);
        recyclerView = (RecyclerView) view.findViewById(R.id.common_recyclerview);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ChapterAdapter(getActivity(), listener);
        final StickyHeadersDecoration wrapperAdapter = new StickyHeadersDecoration(adapter);
        recyclerView.addItemDecoration(wrapperAdapter);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        final Drawable drawable = this.getResources().getDrawable(R.drawable.horizontal_divider);
        itemDecoration.setDrawable(drawable);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnScrollListener(mRecyclerScrollListener);

        // notifyDataSetChanged ends in onChanged, and the decoration's cached headers are thrown
        // away there. Item-range notices such as the footer do not reach this override.
        observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                wrapperAdapter.invalidateHeaders();
            }
        };
        adapter.registerAdapterDataObserver(observer);
        if (localChapters != null && localChapters.size() > 0 && adapter != null) {
            adapter.setLocalChapters(localChapters);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (null != observer && null != adapter) {
                adapter.unregisterAdapterDataObserver(observer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the fragment's reference is cleared; the adapter and its rows keep their own copy.
        listener = null;
    }

    @Override
    protected void onSwipeRefresh() {
        initData();
    }

    @Override
    protected void showSwipRefresh(boolean show) {
        super.showSwipRefresh(show);
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(show);
    }

    }

    @Override
    protected void initLoadingView(View view) {
        super.initLoadingView(view);
        loadingView = (LoadingView) view.findViewById(R.id.LoadingView);

        try {
            loadingView.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initData();
                }
            });
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initData() {
        try {
            if (SystemUtils.isNetworkAvailable(getActivity())) {
                showSwipRefresh(true);
                // Every refresh restarts at page 1; loadData passes nothing on, so the presenter
                // reads mPageCurrent through getPageCurrent.
                mPageCurrent = 1;
                loadData(mPageCurrent, false);
            } else {
                showNetWorkState(loadingView, recyclerView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onScrollLoading(int dx, int dy) {
        super.onScrollLoading(dx, dy);
        // 当前屏幕所看到的child的个数
        mChildCount = layoutManager.getChildCount();
        // 当前RecyclerView的所有子项个数
        mItemCount = layoutManager.getItemCount();
        // 当前RecyclerView的已经滚动过的项目
        mFirstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        // Loads the next page when no load is running, pages remain and the last visible row
        // reaches the item count. Example: 20 items, first visible 12 and 8 children gives 20 >=
        // 20, so page 2 loads if mPageTotal is at least 2.
        if (!mLoading && (mPageCurrent < mPageTotal) && (mChildCount + mFirstVisibleItemPosition) >= mItemCount) {
            mLoading = true;
            try {
                mPageCurrent++;
                adapter.setShowFooter(true);//加载布局
                loadData(mPageCurrent,mLoading);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void loadData(int pageNo, boolean isLoadMore) {
        // The paging arguments are not passed on. The presenter pulls course id, page, tag and
        // page size through the ChapterView getters.
        presenter.loadChapters();
    }

    /**
     * A failed load-more hides the footer and undoes the page step, so the next scroll retries the
     * same page. An auth error restarts from page 1. Otherwise the network-state view appears only
     * when the list is empty.
     */
    private void handleLoadError(String errorCode) {
        if (mLoading) {
            removeFooterView();
            mPageCurrent--;
            mLoading = false;
        }

        showSwipRefresh(false);
        if (isAuthError(errorCode)) {
            initData();
        } else if (adapter == null || adapter.getItemCount() < 1) {
            showNetWorkState(loadingView, recyclerView);
        }
    }

    @Override
    protected void removeFooterView() {
        super.removeFooterView();
        if (adapter.isShowFooter()) {
            adapter.setShowFooter(false);
        }
    }

    private void loadLocalChapters() {
        try {
            final String userId = Constant.getUserId();
            // Selects this course's chapters for the current user with state 3. The same value 3
            // lets a row open without network checks. On any exception, localChapters stays null.
            localChapters = ChapterStore.getInstance().getDbHelper(getActivity())
                    .findAll(com.lidroid.xutils.db.sqlite.Selector.from(Chapter.class)
                            .where("courseId", "=", courseId)
                            .and("user_id", "=", userId)
                            .and("state", "=", 3));//已经下载完成
            if (localChapters != null && localChapters.size() > 0 && adapter != null) {
                adapter.setLocalChapters(localChapters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null chapter does not clear currentChapter; only the adapter highlight is changed, to the
     * id "-1".
     */
    public void selectChapter(Chapter chapter) {
        if (chapter != null) {
            currentChapter = chapter;
            if (adapter != null) {
                adapter.setPlayingChapterId(currentChapter.getId());
            }
        } else {
            // Clear any playing highlight.
            if (adapter != null) {
                adapter.setPlayingChapterId("-1");
            }
        }
    }

    public void setSortAscending(boolean ascending) {
        sortAscending = ascending;
        if (adapter != null) {
            adapter.setSortOrder(sortAscending, true);
        }
    }

    // === Implementations for ChapterContract.ChapterView ====
    @Override
    public int getPageCurrent() {
        return mPageCurrent;
    }

    @Override
    public String getCourseId() {
        return courseId;
    }

    @Override
    public String getStartTag() {
        return String.valueOf(startTag);
    }

    /**
     * Fixed page size sent with every request.
     */
    @Override
    public String getPageSize() {
        //单页加载数据数目
        return "20";
    }

    @Override
    public void setPageTotal(int totalPage) {
        this.mPageTotal = totalPage;
    }

    /**
     * A size of 1 sets ascending, and any other value clears it. The flag also reaches each row as
     * canAccess, and the list is redrawn at once.
     */
    @Override
    public void setPageSize(int size) {
        if (1 == size) {
            sortAscending = true;
        } else {
            sortAscending = false;
        }
        if (adapter != null) {
            adapter.setSortOrder(sortAscending, true);
        }
    }

    @Override
    public boolean isLoadingMore() { return mLoading; }

    /**
     * Reports the inherited doPvOrVv flag, which onChaptersLoaded clears after each result.
     */
    @Override
    public boolean hasNextPage() {
        return doPvOrVv;
    }

    @Override
    public void onBusinessSuccess(Object data) {
        onChaptersLoaded((ChapterBox) data);
    }

    /**
     * isLoadingMore reads mLoading, so it must be checked before mLoading is reset at the end. The
     * sort flag is set without a refresh because the later setChapters or resetData notifies. A
     * load-more passes the new list to setChapters. A fresh load calls resetData, merges the local
     * chapters again and shows the empty view when the list is null or empty.
     */
    public void onChaptersLoaded(ChapterBox chapterBox) {
        setWaitGone (loadingView, recyclerView);
        if(adapter!=null){
            adapter.setSortOrder(sortAscending, false);
        }
        ArrayList<Chapter> chapters = chapterBox.getBaseChapter();
        ArrayList<ChapterGroup> chapterGroups = chapterBox.getGroupChapter();
        if (isLoadingMore()) {
            removeFooterView();

            if (chapterGroups != null) {
                // Grouped chapters are returned.
                adapter.setChapterGroups(chapterGroups);
            }
            adapter.setChapters(chapters);
        } else {
            if (chapterGroups != null) {
                // Grouped chapters are returned.
                adapter.setChapterGroups(chapterGroups);
            }
            adapter.resetData(chapters);
            adapter.setLocalChapters(localChapters);
            if (getActivity() instanceof BaseActivity) {
                if (chapters == null || chapters.size() == 0) {
                    footerView = ((BaseActivity)getActivity()).showEmptyView((FrameLayout) getView(), footerView, -1);
                } else {
                    ((BaseActivity)getActivity()).removeEmptyView((FrameLayout) getView(), footerView);
                }
            }
        }

        // On the first page, select the first chapter automatically
        // when no chapter is selected yet.
        if (currentChapter == null && chapters != null && chapters.size() > 0 && listener != null && mPageCurrent == 1) {
            currentChapter = chapters.get(0);
            if ("0".equals(currentChapter.getDuration())) {
                // Nothing to play for this chapter.
                listener.onChapterSelected(null, true);
            } else {
                prepareCurrentChapter();
                listener.onChapterSelected(currentChapter, true);
            }
        } else if (listener != null) {
            if (currentChapter != null) {
                prepareCurrentChapter();
            }
            listener.onChapterSelected(null, true);
        }
        // Reset last so that load-more detection above sees the old value.
        doPvOrVv = false;
        mLoading = false;
        showSwipRefresh(false);
    }

    private void prepareCurrentChapter() {
        // Sets index 0 on the selected chapter itself. The chapter is highlighted only when
        // sortAscending is set; otherwise the highlight is cleared with a null id.
        currentChapter.setIndexInCoursedetail(0);
        if (sortAscending) {
            adapter.setPlayingChapterId(currentChapter.getId());
        } else {
            adapter.setPlayingChapterId(null);
        }
    }

    @Override
    public void onBusinessFailed(String errMsg, String errorCode) {
        // The empty view is removed before error handling, which may show the network-state view
        // instead.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).removeEmptyView((FrameLayout) getView(), footerView);
        }
        handleLoadError(errorCode);
    }

    @Override
    public CharSequence getTitle() {
        return CtoApplication.getInstance().getString(R.string.directory);
    }

}
