/*
 * Shows the chapters of one course so the user can tick some of them and queue them with a bound
 * download service. Chapters already stored in the local database are shown first on each load.
 * The list is then replaced by the server's answer, fetched either directly or after the course
 * description when the screen was not opened from the course detail. The selection lives in the
 * adapter, which reports changes back here so the select-all and download buttons can relabel
 * themselves. Before queueing, free space, the per-user queue limit and the network type are
 * checked, in that order, and the selection may be cut to fit the limit.
 */
package com.evvifen.enterprise.download.download_choice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.course.detail.CourseDesc;
import com.evvifen.enterprise.download.DownloadService;
import com.evvifen.enterprise.foundation.activities.BaseActivity;
import com.evvifen.enterprise.receiver.DownloadEventBroadcaster;
import com.evvifen.enterprise.utils.ActivityLauncher;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.Logger;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.dimen.ViewUtils;
import com.evvifen.enterprise.utils.file.AppPreferences;
import com.evvifen.enterprise.utils.file.ChapterStore;
import com.evvifen.enterprise.utils.file.FileUtils;
import com.evvifen.enterprise.utils.file.StorageUtils;
import com.evvifen.enterprise.views.LoadingView;
import com.evvifen.enterprise.views.dialog.ConfirmDialog;
import com.evvifen.enterprise.views.dialog.DialogUtils;
import com.evvifen.enterprise.views.dialog.LoadingDialog;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 选择课时进行下载 包含全选 反选
 */
public class DownloadChoiceActivity extends BaseActivity implements View.OnClickListener,
        DownloadChoiceAdapter.SelectionCallback,
        DownloadChoiceContract.CourseDescViewCallback, DownloadEventBroadcaster.DownloadEventListener {

    /**
     * Keys for the launching Intent; parseIntent reads the name, author, image URL, id,
     * from-detail flag and bought flag from these.
     */
    public static final String EXTRA_COURSE_NAME = "course_name";
    public static final String EXTRA_COURSE_DESC = "course_desc";
    public static final String EXTRA_COURSE_AUTHOR = "course_author";
    public static final String EXTRA_IMG_URL = "img_url";
    public static final String EXTRA_COURSE_ID = "course_id";
    public static final String EXTRA_IS_FREE = "is_free";
    public static final String EXTRA_FROM_DETAIL = "isfrom_detail";
    public static final String EXTRA_IS_BUY = "is_buy";

    public static final int REQUEST_CODE = 0x95;

    private SwipeRefreshLayout swipeRefreshLayout;
    private Button allButton;
    private Button confirmButton;
    private String courseName;
    private String courseAuthor;
    private String imgUrl;
    private String courseId;
    private DownloadChoiceAdapter chapterAdapter;

    private LoadingDialog progressDialog;
    private boolean isFromDetail;
    private boolean isBought;
    /**
     * Binder handed over by the download service; it is set only while the service is bound, and
     * startDownload refuses to queue while it is null.
     */
    private DownloadService.MyBinder downloadBinder;
    private DbUtils dbHelper;

    /**
     * True between onServiceConnected and either a disconnect or onStop; the download event
     * callbacks skip their reload while it is false.
     */
    private boolean serviceBound;
    /**
     * The presenter gets this activity as its view, so it reads getCourseId and the paging getters
     * from here and answers through onCourseDescLoaded, onBusinessSuccess and onBusinessFailed.
     */
    private DownloadChoiceContract.DownloadChoicePresenter presenter = new DownloadChoicePresenterImpl(this);
    private LoadingView loadingView;
    private View emptyView;
    private DownloadEventBroadcaster eventReceiver;
    private RecyclerView recyclerView;
    private LinearLayout rootLayout;

    /**
     * True from the start of each load until a course description or chapter result arrives;
     * hasNextPage reports it to the presenter.
     */
    private boolean loading = true;

    /**
     * Binding is asynchronous, so the binder and flag are filled in here some time after
     * bindService in onStart returns.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            downloadBinder = (DownloadService.MyBinder) service;
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; onStop is where the binder reference is dropped as
            // well.
            serviceBound = false;
        }
    };

    /**
     * The event receiver is only created here; it is registered in onStart and unregistered in
     * onStop, matching the service binding.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_choice_list);
        rootLayout = (LinearLayout) findViewById(R.id.choice_download_root);
        parseIntent();
        setupViews();
        eventReceiver = new DownloadEventBroadcaster(this, getApplicationContext());
    }

    /**
     * Runs after parseIntent, so the refresh listener set up here sees the isFromDetail value read
     * from the Intent when it fires.
     */
    private void setupViews() {
        setupTitleBar(getString(R.string.title_activity_choice_download_list), true);
        initSwipeRefresh();
        initData();
        initButtons();
        initListeners();
    }

    /**
     * Wires the error view's retry tap to a full reload, the same path onResume takes.
     */
    @Override
    protected void initListeners() {
        loadingView = (LoadingView) findViewById(R.id.LoadingView);
        try {
            loadingView.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        startLoading();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View chooseRootView;
    /**
     * The chooser bar held in chooseRootView is hidden by showChapters when the list is empty and
     * shown again once chapters arrive.
     */
    private void initButtons() {
        chooseRootView = findViewById(R.id.download_choice_root);
        allButton = (Button) findViewById(R.id.download_choice_all_btn);
        allButton.setOnClickListener(this);
        confirmButton = (Button) findViewById(R.id.download_confirm_btn);
        confirmButton.setOnClickListener(this);
    }

    /**
     * The adapter starts with no data; loadLocalChapters fills it from the database and
     * showChapters later replaces it with the server list.
     */
    @Override
    protected void initData() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView_download_choice);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        chapterAdapter = new DownloadChoiceAdapter(null);
        chapterAdapter.setSelectionCallback(this);
        recyclerView.setAdapter(chapterAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * A pull-to-refresh only repeats the network request; unlike startLoading it shows no loading
     * dialog and does not reload local chapters first. The spinner is stopped here only when the
     * request throws, otherwise showChapters or onBusinessFailed stops it.
     */
    private void initSwipeRefresh() {
        try {
            swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.choice_download_swiperefresh);
            swipeRefreshLayout.setColorSchemeResources(R.color.color_scheme_1_1,
                    R.color.color_scheme_1_2, R.color.color_scheme_1_3, R.color.color_scheme_1_4);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    try {
                        if (isFromDetail) {
                            requestChapterList();
                        } else {
                            requestCourseInfo();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing boolean extras default to false, so a plain launch fetches the course description
     * first and treats the course as not bought until that description says otherwise.
     */
    private void parseIntent() {
        try {
            Intent intent = getIntent();
            courseName = intent.getStringExtra(EXTRA_COURSE_NAME);
            courseAuthor = intent.getStringExtra(EXTRA_COURSE_AUTHOR);
            imgUrl = intent.getStringExtra(EXTRA_IMG_URL);
            courseId = intent.getStringExtra(EXTRA_COURSE_ID);
            isFromDetail = intent.getBooleanExtra(EXTRA_FROM_DETAIL, false);
            isBought = intent.getBooleanExtra(EXTRA_IS_BUY, false);
            // The database helper is fetched here; if anything in this block throws, the exception
            // is only printed, and dbHelper may stay null for the later queries.
            dbHelper = ChapterStore.getInstance().getDbHelper(this);
            dbHelper.configAllowTransaction(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binding and receiver registration happen on every start and are undone in onStop, so
     * download events reach this screen only while it is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindDownloadService();
        try {
            eventReceiver.register();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads every time the screen comes back to the foreground, so returning from the download
     * list shows fresh local state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startLoading();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Unbinding is guarded by serviceBound so a stop before the connection arrived does not unbind
     * a service that never connected.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (serviceBound) {
                unbindService(serviceConnection);
                downloadBinder = null;
                serviceBound = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            eventReceiver.unregister();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the loading dialog, fills the list from the database at once, then starts the network
     * request whose callbacks close the dialog. If any step throws, the dialog and refresh spinner
     * are closed here instead.
     */
    private void startLoading() {
        loading = true;
        try {
            progressDialog = DialogUtils.showLoading(this, getString(R.string.loading_source), true);
            loadLocalChapters();
            if (isFromDetail) {
                requestChapterList();
            } else {
                requestCourseInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            dismissLoadingDialog();
        }
    }

    private void bindDownloadService() {
        try {
            Intent intent = new Intent(this, DownloadService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The description arrives in onCourseDescLoaded, which then asks for the chapter list, so this
     * path makes two requests in a row.
     */
    private void requestCourseInfo() {
        presenter.loadCourseDesc();
    }

    private void dismissLoadingDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects stored chapters matching both this course id and the current user id, so chapters
     * saved under another account are not shown; a database error leaves the adapter unchanged.
     */
    private void loadLocalChapters() {
        try {
            List<Chapter> list = dbHelper.findAll(Selector.from(Chapter.class)
                    .where("courseId", "=", courseId)
                    .and("user_id", "=", CtoApplication.getInstance().getNormalPrefs().getUserId()));
            chapterAdapter.applyUpdatedChapters(list);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * These views are cleared here, which is why several callbacks check swipeRefreshLayout for
     * null before using it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        swipeRefreshLayout = null;
        confirmButton = null;
        allButton = null;
    }

    /**
     * tv_finish is the title-bar text set up in setupTitleBar; from the detail screen it opens the
     * download list for this course, otherwise it just closes this screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_finish:
                if (isFromDetail) {
                    ActivityLauncher.startDownload(this, true, courseId);
                } else {
                    finish();
                }
                break;
            //全选 反选
            case R.id.download_choice_all_btn:
                if (chapterAdapter != null) {
                    chapterAdapter.toggleSelectAll();
                }

                break;
            //下载
            case R.id.download_confirm_btn:
                downloadSelected();
                break;
            default:
                break;
        }
    }

    /**
     * Checks, in order, login, a non-empty selection, free space and the user's queue limit before
     * handing over to the network check.
     */
    private void downloadSelected() {
        try {
            final TreeMap<Integer, Chapter> downloadEntities = chapterAdapter.getSelectedChapters();
            // When the user is not logged in this returns without a toast.
            if (!Constant.isLogin(this)) {
                return;
            }

            int size = downloadEntities.size();
            if (size > 0) {
                try {
                    // A space shortage stops the download; the message tells apart primary storage
                    // reporting a total size of 0 from plain lack of space.
                    if (!FileUtils.hasEnoughSpace(CtoApplication.getInstance().getNormalPrefs().getStorageLocation())) {
                        if (CtoApplication.getInstance().getNormalPrefs().getStorageLocation() == AppPreferences.STORAGE_LOCATION_PRIMARY && StorageUtils.getExternalTotalSize() == 0) {
                            CtoApplication.getInstance().showToastRes(R.string.notice_download_faile_by_storage_removed);
                        } else {
                            CtoApplication.getInstance().showToastRes(R.string.notice_download_faile_by_space_shortage);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Counts this user's chapters in the database whose state column is not 3,
                    // which is the number the service limit is measured against.
                    long count = dbHelper.count(Selector.from(Chapter.class)
                            .where("user_id", "=", Constant.getUserId())
                            .and("state", "!=", 3));

                    // Example: if the limit were 20 and 15 such chapters exist, left is 5, so at
                    // most 5 of the selected chapters are queued.
                    long left = DownloadService.MAX_DONWLOAD_ADDING_COUNT - count;
                    if (left > 0) {
                        limitChapters(left, size, downloadEntities);
                    } else if (count == 0) {
                        limitChapters(DownloadService.MAX_DONWLOAD_ADDING_COUNT, size, downloadEntities);
                    } else {
                        Toast.makeText(this, String.format(getResources().getString(R.string.download_count_over_than_limit_notice), DownloadService.MAX_DONWLOAD_ADDING_COUNT),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    // Every outcome of the limit check returns here, so the closing toast below is
                    // skipped.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ViewUtils.showToastText(getApplicationContext(), getString(R.string.notice_choice_chapter_null));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception was caught above, in which case the empty-selection
        // toast is shown and any loading dialog closed.
        ViewUtils.showToastText(getApplicationContext(), getString(R.string.notice_choice_chapter_null));
        dismissLoadingDialog();
    }

    /**
     * Example: with count 3 and 5 chapters selected under keys 1, 4, 6, 7 and 9, the TreeMap
     * iterates in ascending key order, so keys 1, 4 and 6 are queued and 7 and 9 are dropped. When
     * count is at least size the whole selection goes through unchanged.
     */
    private void limitChapters(long count, int size, final TreeMap<Integer, Chapter> downloadEntities) {
        // 选择的章节数量大于Left

        if (count < size) {
            final TreeMap<Integer, Chapter> limitedChapters = new TreeMap<>();
            int index = 0;
            for (Map.Entry<Integer, Chapter> entry : downloadEntities.entrySet()) {
                if (index >= count) {
                    break;
                }
                limitedChapters.put(entry.getKey(), entry.getValue());
                index++;
            }
            if (limitedChapters.size() <= count) {
                Logger.error("tempTreemapSize===" + limitedChapters.size());
                checkNetworkAndDownload(limitedChapters);
            }


        } else {
            checkNetworkAndDownload(downloadEntities);
        }
    }

    /**
     * On Wi-Fi the chapters are queued at once; on mobile data the user sees a dialog whose
     * content depends on the mobile-download setting; with no connection only a toast is shown.
     */
    private void checkNetworkAndDownload(final TreeMap<Integer, Chapter> downloadEntities) {
        if (SystemUtils.isWifiConnected(CtoApplication.getInstance())) {
            progressDialog = DialogUtils.showLoading(this, getString(R.string.adding_to_download_queue), true);
            startDownload(downloadEntities);
        } else if (SystemUtils.isMobileConnected(CtoApplication.getInstance())) {
            if (!CtoApplication.getInstance().getConfigPrefs().isMobileDownloadAllowed()) {
                // Mobile downloads are switched off in the settings, so this dialog only informs
                // the user and both buttons do nothing.
                new ConfirmDialog(this, getString(R.string.confirm), getString(R.string.config_unable_download_in_mobile_network),
                        getString(R.string.sure_text), null, new ConfirmDialog.ButtonListener() {

                    @Override
                    public void onClickOKButton() {
                    }

                    @Override
                    public void onClickCancelButton() {
                    }
                }).show();
            } else {
                // Mobile downloads are allowed, but the user must still confirm before the
                // chapters are queued.
                new ConfirmDialog(this, getString(R.string.confirm), getString(R.string.download_in_mobile_network),
                        getString(R.string.continue_download), getString(R.string.dismiss_text), new ConfirmDialog.ButtonListener() {

                    @Override
                    public void onClickOKButton() {
                        progressDialog = DialogUtils.showLoading(DownloadChoiceActivity.this, getString(R.string.adding_to_download_queue), true);
                        startDownload(downloadEntities);
                    }

                    @Override
                    public void onClickCancelButton() {
                    }
                }).show();
            }
        } else {
            // network not connected
            ViewUtils.showToastText(getApplicationContext(), getString(R.string.network_not_connected));
        }
    }

    /**
     * Login is checked again here because the mobile-network dialog can be confirmed some time
     * after downloadSelected ran.
     */
    private void startDownload(TreeMap<Integer, Chapter> downloadEntities) {
        if (Constant.isLogin(this)) {
            if (downloadBinder != null) {
                try {
                    downloadBinder.multiDownload(downloadEntities);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Sitting in finally, this toast appears whether or not multiDownload throws.
                    ViewUtils.showToastText(getApplicationContext(), "已加入下载队列");
                }
            } else {
                ViewUtils.showToastText(getApplicationContext(), getString(R.string.notice_unbind_filetransfer_service));
            }
        } else {
            ViewUtils.showToastText(getApplicationContext(), getString(R.string.dlg_login_content));
        }
    }

    /**
     * Declared to throw, so each caller wraps it in its own error handling.
     */
    public void requestChapterList() throws Exception {
        presenter.loadChapters();
    }

    /**
     * Besides the title and back button, this sets up the right-hand text that opens the download
     * list, handled by the tv_finish case of onClick.
     */
    protected void setupTitleBar(String title, boolean showBackButton) {
        TextView titleTV = (TextView) findViewById(R.id.tv_title);
        if (SystemUtils.isValidString(title)) {
            titleTV.setText(title);
        }

        View btnBack = findViewById(R.id.btn_back);
        if (showBackButton) {
            btnBack.setVisibility(View.VISIBLE);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            btnBack.setVisibility(View.GONE);
        }

        TextView finishTV = (TextView) findViewById(R.id.tv_finish);
        finishTV.setText(R.string.check_download_list);
        finishTV.setVisibility(View.VISIBLE);
        finishTV.setOnClickListener(this);
    }


    /**
     * Called by the adapter whenever the selection changes. Example: with 4 selectable chapters
     * and all 4 selected, the button shows the invert label and the adapter is marked all-checked;
     * with 3 of 4 it shows the select-all label again. An empty selection never counts as all
     * selected.
     */
    @Override
    public void onSelectionChanged(boolean selectedAll, TreeMap<Integer, Chapter> selectedChapters) {
        try {
            if (allButton != null) {

                if (selectedAll || (selectedChapters.size() != 0 && selectedChapters.size() == chapterAdapter.getSelectableCount())) {
                    allButton.setText("反选");
                    chapterAdapter.setAllChecked(true);
                } else {
                    chapterAdapter.setAllChecked(false);
                    allButton.setText("全选");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The download button always shows how many chapters are currently selected.
        if (selectedChapters != null) {
            confirmButton.setText(String.format("下载（%d）", selectedChapters.size()));
        }
    }

    /**
     * Tells a server failure apart from having no network, so the error view can show the matching
     * picture.
     */
    private void showErrorState() {
        if (SystemUtils.isNetworkAvailable(getApplicationContext())) {
            showLoadingError(LoadingView.ErrorType.RESPONSE_FAILURE);
        } else {
            showLoadingError(LoadingView.ErrorType.NOTCONNECTED);
        }

    }

    /**
     * Hides the list and shows the error view, whose retry tap calls startLoading.
     */
    private void showLoadingError(LoadingView.ErrorType errorType) {
        try {
            swipeRefreshLayout.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.setImageOnNetChange(errorType);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reverses showLoadingError once a chapter result arrives.
     */
    private void showContentState() {
        try {
            loadingView.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null description ends this path without asking for chapters.
     */
    @Override
    public void onCourseDescLoaded(CourseDesc courseDesc) {
        loading = false;
        if (courseDesc != null) {
            this.courseName = courseDesc.getName();
            // The author falls back to null when the description has no lecturer info.
            this.courseAuthor = courseDesc.getLecturerInfo() != null ? courseDesc.getLecturerInfo().getName() : null;
            this.imgUrl = courseDesc.getImgUrl();
            // Only the string "1" counts as expired; any other value, including null, marks the
            // course as bought.
            this.isBought = !"1".equals(courseDesc.getIsExpired());
            try {
                requestChapterList();
            } catch (Exception e) {
                e.printStackTrace();
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                showErrorState();
            }
        }
    }


    /**
     * Always asks for the first page; together with the large page size this gives the presenter
     * one request for the whole course.
     */
    @Override
    public int getPageCurrent() {
        return 1;
    }

    @Override
    public String getCourseId() {
        return courseId;
    }

    /**
     * No start tag is sent with the chapter request.
     */
    @Override
    public String getStartTag() {
        return null;
    }

    @Override
    public String getPageSize() {
        // With page 1 and size 2000, all chapters come in a single request. Because of this,
        // setPageTotal and setPageSize are ignored.
        return "2000";
    }

    @Override
    public void setPageTotal(int pageIndex) {

    }

    @Override
    public void setPageSize(int pageSize) {

    }

    @Override
    public boolean isLoadingMore() {
        return false;
    }

    /**
     * Stays true until onCourseDescLoaded or showChapters clears it.
     */
    @Override
    public boolean hasNextPage() {
        return loading;
    }

    /**
     * The presenter's result is cast to a chapter list without a check, so any other type would
     * throw here.
     */
    @Override
    public void onBusinessSuccess(Object result) {
        showChapters((ArrayList<Chapter>) result);
    }

    /**
     * Handles the server's chapter list: shows or removes the empty view, stamps course details on
     * each chapter, hands the list to the adapter, and always stops the spinner and closes the
     * dialog.
     */
    public void showChapters(ArrayList<Chapter> result) {

        loading = false;

        showContentState();

        try {
            // An empty or null result hides the chooser bar and keeps the view returned by
            // showEmptyView so a later result can remove it.
            if (result == null || result.size() == 0) {
                chooseRootView.setVisibility(View.GONE);
                emptyView = showEmptyView(rootLayout,emptyView,-1);
            } else {

                // A non-null emptyView means the previous result was empty. The chooser bar is
                // shown again and the empty view is taken out of the root layout.
                if (emptyView != null) {
                    chooseRootView.setVisibility(View.VISIBLE);
                    removeEmptyView(rootLayout,emptyView);
                }

                int size = result.size();

                // Example: for 3 chapters, each gets the total count "3" and indices 0, 1 and 2 in
                // list order, along with the course name, author and image from the Intent or the
                // course description.
                for (int i = 0; i < size; i++) {
                    result.get(i).setCourseName(courseName);
                    result.get(i).setCourseAuthor(courseAuthor);
                    result.get(i).setImg_url(imgUrl);
                    result.get(i).setChapterTotalCount(String.valueOf(size));
                    result.get(i).setIndexInCoursedetail(i);
                }
            }

            // Runs for empty results too, so the adapter is cleared rather than left showing the
            // local chapters; the bought flag is passed along with the list.
            chapterAdapter.resetChapters(result,isBought);
        } catch (Exception e) {
            Logger.logThrowable(e);
            showErrorState();
        } finally {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            dismissLoadingDialog();
        }

    }

    /**
     * Removes any empty view and shows the chooser bar again, then stops the spinner and dialog; a
     * blank message is replaced by a default retry text.
     */
    @Override
    public void onBusinessFailed(String message, String errorCode) {
        if (emptyView != null) {
            chooseRootView.setVisibility(View.VISIBLE);
            removeEmptyView(rootLayout,emptyView);
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        dismissLoadingDialog();
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.faile_try_again_later);
        }
        // When isErrorCode accepts the code the user is logged out and the screen closes; any
        // other failure only shows a snackbar.
        if (isErrorCode(errorCode)) {
            logout();
            finish();
        } else {
            showSnackbar(swipeRefreshLayout, Snackbar.LENGTH_SHORT, message, null);
        }
    }

    /**
     * Only passes the result on to the parent class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Per-chapter progress events are ignored; this screen reacts only to full updates and
     * completed chapters.
     */
    @Override
    public void onProgressUpdate(Chapter chapter) {

    }

    /**
     * Reloads the list from the database so finished or newly queued chapters show their new
     * state, then closes the dialog opened while adding to the queue; while unbound it returns
     * early and the dialog stays open.
     */
    @Override
    public void onFullUpdate() {
        try {
            if (!serviceBound) {
                return;
            } else {
                loadLocalChapters();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dismissLoadingDialog();
    }

    /**
     * A finished chapter triggers the same database reload, but only while the service is bound.
     */
    @Override
    public void onSuccess(Chapter chapter) {
        try {
            if (serviceBound) {
                loadLocalChapters();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
