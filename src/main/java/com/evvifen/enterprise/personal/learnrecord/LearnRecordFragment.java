/*
 * Shows the user's learning records with summary counts, pull-to-refresh, paging on scroll and
 * deletion, acting as the view for LearnRecordPresenterImpl. initData restarts at page 1. The
 * result comes back through onBusinessSuccess into showRecords, which replaces the rows, or
 * appends them while a scroll-triggered load has mLoading set. A long press deletes one row and
 * deleteSelected deletes the checked rows. confirmDelete records which case applies in
 * deletePosition, and onDeleteSuccess removes the row in place or reloads. Failures roll back the
 * page counter and show the network state or a message.
 */
package com.evvifen.enterprise.personal.learnrecord;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvifen.enterprise.BaseFragment;
import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.foundation.activities.BaseActivity;
import com.evvifen.enterprise.personal.LoadingView2;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.views.LoadingView;
import com.evvifen.enterprise.views.ToolbarHelper;
import com.evvifen.enterprise.views.dialog.ConfirmDialog;
import com.evvifen.enterprise.views.dialog.DialogUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * LoadingView2 callbacks carry edit actions.
 */
public class LearnRecordFragment extends BaseFragment implements LoadingView2, LearnRecordAdapter.AdapterListener, LearnRecordContract.LearnRecordView {

    private static final String TAG = LearnRecordFragment.class.getSimpleName();
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private LoadingView loadingView;
    private LearnRecordAdapter adapter;
    /**
     * Row index for a single delete from a long press, or -1 for a bulk delete of checked rows;
     * only the latest confirmation is remembered.
     */
    private int deletePosition;
    private TextView learningCourseView;
    private TextView learnedCourseView;
    private TextView learnedDurationView;
    private FrameLayout rootLayout;
    private View emptyView;
    private View topLabelView;
    /**
     * True once refreshOnVisible has loaded. It is cleared when the fragment is hidden or by
     * resetDataLoaded, so the next refreshOnVisible reloads.
     */
    private boolean dataLoaded;
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Every scroll event checks again whether the next page should be fetched.
            loadMoreIfNeeded();
        }
    };
    /**
     * The presenter keeps this fragment and calls back into it from its request callbacks.
     */
    private final LearnRecordContract.LearnRecordPresenter presenter = new LearnRecordPresenterImpl(this);
    private boolean isEditing = false;

    @Override
    public void onBusinessSuccess(Object object) {
        // The presenter passes its accumulated record list here.
        showRecords((ArrayList<LearnRecord>) object);
    }

    private void loadMoreIfNeeded() {
        mChildCount = layoutManager.getChildCount();
        mItemCount = layoutManager.getItemCount();
        mFirstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        // Fetches only when idle, when pages remain and when the last child reaches the end. For
        // example, 5 visible children starting at position 15 of 20 items gives 20 ≥ 20.
        if (!mLoading && mPageCurrent < mPageTotal && mChildCount + mFirstVisibleItemPosition >= mItemCount) {
            // mLoading is set before the request so further scroll events don't start another. The
            // presenter also reads it through isLoadingMore to append rather than replace.
            mLoading = true;
            try {
                // The page is advanced before loading; onBusinessFailed steps it back if the fetch
                // fails.
                ++mPageCurrent;
                adapter.setShowFooter(true);
                loadData(mPageCurrent, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        // Each resume while visible reloads from page 1.
        if (getUserVisibleHint()) {
            initData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.record_layout, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The toolbar setup also finds the statistic text views. initRecyclerView creates the
        // adapter that initData, retry clicks and the edit callbacks use.
        initToolBar(view);
        initSwipView(view);
        initRecyclerView(view);
        initLoadingView(view);
        topLabelView = view.findViewById(R.id.learned_top_label);
    }

    @Override
    protected void initToolBar(View view) {
        super.initToolBar(view);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_common);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setElevation exists only from Lollipop on.
            toolbar.setElevation(0.0f);
        }
        ToolbarHelper toolbarHelper = new ToolbarHelper(toolbar, new ToolbarHelper.EmptyToolbarListener() {
            @Override
            public void onBack() {
                super.onBack();
                // handleBack returns false and does nothing else.
                handleBack();
            }

            @Override
            public void onRightTextClick() {
                super.onRightTextClick();
            }
        });
        toolbarHelper.setTitle(R.string.learn_record_text);
        toolbarHelper.setBackVisible(false);
        toolbarHelper.setRightTextVisible(false);

        learningCourseView = (TextView) view.findViewById(R.id.learning_course_value);
        learnedCourseView = (TextView) view.findViewById(R.id.learned_course_value);
        learnedDurationView = (TextView) view.findViewById(R.id.learned_duration_value);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hiding the page clears dataLoaded, so refreshOnVisible loads again next time.
        if (!isVisibleToUser) {
            dataLoaded = false;
        }
    }

    public boolean handleBack() {
        return false;
    }

    public void refreshOnVisible() {
        // Loads at most once per visible period.
        if (!dataLoaded) {
            initData();
            dataLoaded = true;
        }
    }

    @Override
    protected void initData() {
        try {
            if (SystemUtils.isNetworkAvailable(getActivity())) {
                // With a network connection the list restarts at page 1 as a fresh load.
                showSwipRefresh(true);
                mPageCurrent = 1;
                loadData(mPageCurrent, false);
            } else if (adapter.getItemCount() < 1) {
                showNetWorkState(loadingView, recyclerView);
                ((BaseActivity) getActivity()).removeEmptyView(rootLayout, emptyView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initLoadingView(View view) {
        super.initLoadingView(view);
        loadingView = (LoadingView) view.findViewById(R.id.LoadingView);
        try {
            loadingView.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry on the loading view shows the loading dialog and reloads page 1.
                    showLoadingDialog();
                    initData();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void showSwipRefresh(boolean show) {
        super.showSwipRefresh(show);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(show);
        }
    }

    @Override
    protected void initSwipView(View view) {
        super.initSwipView(view);
        rootLayout = (FrameLayout) view.findViewById(R.id.common_swipe_recycler_root_fl);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.common_swiperefresh);
        swipeRefreshLayout.setColorSchemeResources(COLOR_SCHEME);
        // Pull to refresh uses the base class's mOnRefreshListener.
        swipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
    }

    @Override
    protected void initRecyclerView(View view) {
        super.initRecyclerView(view);
        recyclerView = (RecyclerView) view.findViewById(R.id.common_recyclerview);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new LearnRecordAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);

        // Clearing first leaves scrollListener as the only scroll listener on this RecyclerView.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    protected void loadData(int pageIndex, boolean loadMore) {
        // loadMore is not passed on. The presenter chooses append or replace from isLoadingMore.
        presenter.loadRecords(pageIndex);
    }

    @Override
    protected void removeFooterView() {
        // Runs before a page is appended and after a failed page load, so the footer row goes away
        // with the request.
        if (adapter.isShowFooter()) {
            adapter.setShowFooter(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSelectAllChanged(boolean allSelected) {
    }

    @Override
    public void onRecordLongClicked(String id, int position) {
        // A long press starts a single-row delete with the row's index.
        confirmDelete(id, position);
    }

    @Override
    public void setAllSelected(boolean allSelected) {
        // Selection and edit-mode actions arrive through LoadingView2. An exception, such as from
        // a null adapter before the view exists, is printed and ignored.
        try {
            if (allSelected) {
                adapter.selectAll();
            } else {
                adapter.clearSelection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setEditMode(boolean editMode) {
        try {
            adapter.setEditMode(editMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteSelected() {
        // With ids 12 and 7 the set prints as [12, 7] and the request gets 12,7, in the set's
        // iteration order.
        if (adapter != null && adapter.getSelectedIds().size() != 0) {
            // the selected ids joined with commas, without brackets or spaces
            confirmDelete(adapter.getSelectedIds().toString().replaceAll("\\[|\\]| ", ""), -1);
        } else {
            // An empty selection sends nothing and only shows a toast.
            DialogUtils.showToast(getActivity(), getString(R.string.please_select_which_to_delete));
        }
    }

    private void confirmDelete(String id, int position) {
        // Stored before the dialog so onDeleteSuccess knows which delete finished. Cancel leaves
        // it set, but nothing reads it until a delete succeeds.
        deletePosition = position;
        DialogUtils.showConfirm(getActivity(), getString(R.string.sure_delete_notice), new ConfirmDialog.ButtonListener() {
            @Override
            public void onClickOKButton() {
                // The network is checked when OK is pressed, not when the dialog opens.
                if (SystemUtils.isNetworkAvailable(getContext())) {
                    presenter.deleteRecord(id);
                } else {
                    CtoApplication.getInstance().showToastRes(R.string.network_not_connected);
                }
            }

            @Override
            public void onClickCancelButton() {
            }
        });
    }

    @Override
    public void onDeleteSuccess() {
        // A single delete removes just that row locally; a bulk delete clears the selection and
        // reloads page 1 from the server.
        if (deletePosition >= 0) {
            adapter.removeItem(deletePosition);
        } else {
            adapter.getSelectedIds().clear();
            initData();
        }
    }

    @Override
    public void onDeleteFailed() {
        // The list is left as it was on failure.
        showSnackbar(recyclerView, Snackbar.LENGTH_SHORT, getString(R.string.delete_failure), null);
    }

    @Override
    public void showStatistics(String courseCount, String finishedCount, String learnTime) {
        // Empty values keep the previous text, so a response without these keys leaves the last
        // counts in place.
        if (!TextUtils.isEmpty(courseCount)) {
            learningCourseView.setText(courseCount);
        }

        if (!TextUtils.isEmpty(finishedCount)) {
            learnedCourseView.setText(finishedCount);
        }

        if (!TextUtils.isEmpty(learnTime)) {
            learnedDurationView.setText(learnTime);
        }
    }

    @Override
    public void setPageTotal(int totalPages) {
        // Upper bound that loadMoreIfNeeded compares mPageCurrent against.
        this.mPageTotal = totalPages;
    }

    @Override
    public void setPageSize(int size) {
    }

    @Override
    public boolean isLoadingMore() {
        // The presenter uses this to choose between appending a page and replacing its list.
        return mLoading;
    }

    @Override
    public boolean hasNextPage() {
        return doPvOrVv;
    }

    public void showRecords(ArrayList<LearnRecord> records) {
        // The loading view and dialog are hidden for every outcome.
        setWaitGone(loadingView, recyclerView);
        cancelLoadingDialog(mLoadingDialog);

        if (records != null) {
            // The presenter appends into one list, so records already holds every page fetched so
            // far.
            if (isLoadingMore()) {
                removeFooterView();
                adapter.setData(records);
            } else {
                adapter.resetData(records);
            }

            // An empty list shows the empty view over the list area; any rows remove it.
            if (records.size() > 0) {
                ((BaseActivity) getActivity()).removeEmptyView(rootLayout, emptyView);
            } else {
                emptyView = ((BaseActivity) getActivity()).showEmptyView(rootLayout, emptyView, R.string.data_empty);
            }
        } else if (mPageCurrent == 1) {
            adapter.resetData(null);
            showSnackbar(recyclerView, Snackbar.LENGTH_SHORT, getString(R.string.study_record_empty_notice), null);
            emptyView = ((BaseActivity) getActivity()).showEmptyView(rootLayout, emptyView, R.string.data_empty);
        }

        doPvOrVv = false;
        // Clearing mLoading lets the next scroll fetch another page.
        mLoading = false;
        showSwipRefresh(false);
    }

    @Override
    public void onBusinessFailed(String msg, String code) {
        ((BaseActivity) getActivity()).removeEmptyView(rootLayout, emptyView);
        // A failed page load hides the footer and steps the page back. If page 3 fails,
        // mPageCurrent returns to 2 and the next scroll asks for page 3 again.
        if (mLoading) {
            removeFooterView();
            mLoading = false;
            --mPageCurrent;
        }
        showSwipRefresh(false);
        // The network-state view appears only when there are no rows to keep showing.
        if (adapter == null || adapter.getItemCount() < 1) {
            showNetWorkState(loadingView, recyclerView);
        }
        cancelLoadingDialog(mLoadingDialog);

        // An auth error logs out and reloads. Any other failure shows its message, or a generic
        // retry text when the message is empty.
        if (isAuthError(code)) {
            logout();
            initData();
        } else {
            String displayMsg = TextUtils.isEmpty(msg) ? getString(R.string.faile_try_again_later) : msg;
            showSnackbar(recyclerView, Snackbar.LENGTH_SHORT, displayMsg, null);
        }
    }

    public void resetDataLoaded(){
        // Lets the owner force the next refreshOnVisible to reload.
        dataLoaded = false;
    }
}
