/*
 * Shows one course package. It reads the package id from the launching Intent and asks
 * DetailPresenterImpl to load it. Results come back through the DetailView callbacks: showDetail
 * sets the apply and expiry buttons from the status and the stored registration mode,
 * onBusinessSuccess fills the course list, and onBusinessFailed handles errors. Applying for study
 * or an extension goes through CourseRequesterImpl, and its onSuccess triggers another detail
 * request so the new status shows.
 */
package com.evvifen.enterprise.course_package;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.course_list.ICourseItem;
import com.evvifen.enterprise.foundation.activities.BaseActivity;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.dimen.ViewUtils;
import com.evvifen.enterprise.views.LoadingView;
import com.evvifen.enterprise.views.ToolbarHelper;
import com.evvifen.enterprise.views.network.ApiCallbacks;
import com.evvifen.enterprise.views.network.CourseRequesterImpl;

import java.util.ArrayList;

/**
 * 打包详情
 */
public class PackageDetailActivity extends BaseActivity implements View.OnClickListener, PackageContract.DetailView, ApiCallbacks.ResultCallback {

    /**
     * showDetail copies this from the loaded detail and onClick reads it. Until a detail arrives
     * it stays 0, so the button does nothing.
     */
    private int status;//学习状态（1：有效学习，2：可申请，-1：已过期，3：可延期）
    /**
     * Read once in onCreate and not reread on reload. showDetail and onClick compare it with "1",
     * "2" and "4". A null value, when the preference is unset, falls into the else branches.
     */
    private String isOpenReg;//课程申请方式（1：未开放）


    private SwipeRefreshLayout refreshLayout;
    private LoadingView loadingView;

    private LinearLayoutManager mLayoutManager;
    private PackageAdapter mAdapter;
    private Button buyButton;
    private Button showTimeButton;
    /**
     * Stays null if the Intent has no "package_id" extra, and is then passed to the presenter as
     * it stands.
     */
    private String packageId = null;

    /**
     * The constructor creates the presenter and applyHelper with this activity as their callback,
     * before onCreate runs, so both exist for the whole life of the activity.
     */
    private final PackageContract.DetailPresenter presenter;
    private CourseRequesterImpl applyHelper;
    /**
     * Null until the first successful application. showDetail auto-requests an application only
     * while this is null and isOpenReg is "4".
     */
    private String applyMessage;

    public PackageDetailActivity() {
        presenter = new DetailPresenterImpl(this);
        applyHelper = new CourseRequesterImpl(this);
    }

    /**
     * Keeps "0" unless the Intent carries a non-null "pv_refer_key". getPackageIds reports it.
     */
    private String pvReferKey = "0";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_detail);
        // Read before the first request so that showDetail already sees the registration mode.
        isOpenReg = CtoApplication.getInstance().getEncryptChapterPrefs().getString("is_open_reg", null);
        buyButton = (Button) findViewById(R.id.package_bar_buy_btn);
        showTimeButton = (Button) findViewById(R.id.package_show_time);
        buyButton.setOnClickListener(this);
//        再申请状态下设置点击申请去购买的点击事件
        readIntent();
        initViews();
        initToolbar();
        initData();
        initListeners();
        loadData(true);
    }

    /**
     * showLoading false, as used by reload and the error-code path, skips showLoading(). Without
     * network only the error view is shown and nothing is requested. Any exception is printed and
     * swallowed.
     */
    private void loadData(boolean showLoading) {
        try {
            if (SystemUtils.isNetworkAvailable(this)) {
                if (showLoading) {
                    showLoading();
                }
                // Starts the swipe spinner. showCourses or onBusinessFailed turns it off again.
                onNetworkChanged(true);
                requestDetail();
            } else {
                showNetworkError(loadingView, refreshLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initViews() {
        try {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_common);
            // View.setElevation exists only from API 21, so older devices skip this call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                toolbar.setElevation(0);
            }
            // Back finishes the activity. The right-side action does nothing, and its image is
            // hidden below.
            ToolbarHelper toolbarHelper = new ToolbarHelper(toolbar, new ToolbarHelper.EmptyToolbarListener() {
                @Override
                public void onBack() {
                    PackageDetailActivity.this.finish();
                }

                @Override
                public void onRightClick() {
                }
            });
            toolbarHelper.setTitle(R.string.course_package_detail);
            toolbarHelper.setRightImageVisible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initToolbar() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.common_swiperefresh);
        refreshLayout.setColorSchemeResources(colorSchemes);
        // A pull to refresh requests the detail directly, with no network check and no loading
        // view.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestDetail();
            }
        });
    }

    @Override
    protected void initData() {
        RecyclerView mRecycler = (RecyclerView) findViewById(R.id.common_recyclerview);
        mAdapter = new PackageAdapter(this);
        mAdapter.setCourseCount(ViewUtils.getScreenWidth(this));
        mLayoutManager = new LinearLayoutManager(this);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        mRecycler.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    protected void initListeners() {
        loadingView = (LoadingView) findViewById(R.id.LoadingView);
        try {
            // Tapping the loading or error view retries with the loading view shown.
            loadingView.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadData(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (null != intent) {
            packageId = intent.getStringExtra("package_id");
            // The default, or a value from an earlier Intent, is kept when the new Intent lacks
            // the extra.
            if (intent.getStringExtra("pv_refer_key") != null){
                pvReferKey = intent.getStringExtra("pv_refer_key");
            }
        }
    }

    private void requestDetail(){
        presenter.loadDetail(packageId);
    }

    @Override
    protected void onNetworkChanged(boolean connected) {
        refreshLayout.setRefreshing(connected);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The same package id only scrolls back to the top. Any other id resets and loads the new
        // package.
        if (packageId.equals(getIntent().getStringExtra("package_id"))) {
            mLayoutManager.scrollToPosition(0);
        } else {
            reload();
        }
    }

    /**
     * Scrolls to the top, rereads the Intent for the new package id, then fetches without showing
     * the loading view.
     */
    private void reload() {
        try {
            mLayoutManager.scrollToPosition(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        readIntent();
        loadData(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void hideDetail() {

    }

    @Override
    public void showDetail(PackageDetail detail) {
        mAdapter.setDetail(detail,status);
        try {
            status = detail.getStatus();
            String expire = detail.getExpire();
            // Status -1 shows both buttons, with a grey buy button labelled expired. Status 1
            // hides both. Statuses 3 and 2 depend on isOpenReg. Any other status leaves the
            // buttons as they were.
            switch (status) {
                case -1://已過期
                    buyButton.setVisibility(View.VISIBLE);
                    showTimeButton.setVisibility(View.VISIBLE);
                    showTimeButton.setText(String.format(getString(R.string.course_indate),expire));
                    buyButton.setBackgroundColor(getResources().getColor(R.color.color_cacaca));
                    buyButton.setText(R.string.has_expired);
                    break;
                case 1://有效
                    buyButton.setVisibility(View.GONE);
                    showTimeButton.setVisibility(View.GONE);
                    break;
                case 3://延期
                    // Mode "1" shows the extension button in grey. onClick answers a click in this
                    // mode with a toast instead of a request.
                    if ("1".equals(isOpenReg)){
                        buyButton.setVisibility(View.VISIBLE);
                        showTimeButton.setVisibility(View.VISIBLE);
                        showTimeButton.setText(String.format(getString(R.string.course_indate),expire));
                        buyButton.setText(R.string.apply_delay);
                        buyButton.setBackgroundColor(getResources().getColor(R.color.color_cacaca));
                    }else if ("4".equals(isOpenReg)){
                        // With isOpenReg "4", the apply request goes out when the detail shows,
                        // until one succeeds. The buttons are updated unless applyMessage, set in onSuccess,
                        // equals the success text.
                        if (applyMessage == null) applyHelper.requestCourse(packageId,"2");
                        if (!"申请成功，您现在可以开始学习".equals(applyMessage)){
                            buyButton.setVisibility(View.VISIBLE);
                            showTimeButton.setVisibility(View.VISIBLE);
                            showTimeButton.setText(String.format(getString(R.string.course_indate),expire));
                            buyButton.setText(R.string.apply_delay);
                        }
                    }else {
                        // Every other mode, null included, shows the extension button with its
                        // default background.
                        buyButton.setVisibility(View.VISIBLE);
                        showTimeButton.setVisibility(View.VISIBLE);
                        showTimeButton.setText(String.format(getString(R.string.course_indate),expire));
                        buyButton.setText(R.string.apply_delay);
                    }
                    break;
                case 2://可申请
                    // Mode "2" shows only the apply button, with its default background.
                    if ("2".equals(isOpenReg)){
                        showTimeButton.setVisibility(View.GONE);
                        buyButton.setVisibility(View.VISIBLE);
                        buyButton.setText(R.string.apply_study);
                    }else if ("4".equals(isOpenReg)){
                        // Follows the same rule as status 3 with mode "4": request until one
                        // succeeds, and keep the apply button until applyMessage equals the
                        // success text.
                        if (applyMessage == null) applyHelper.requestCourse(packageId,"2");
                        if (!"申请成功，您现在可以开始学习".equals(applyMessage)){
                            showTimeButton.setVisibility(View.GONE);
                            buyButton.setVisibility(View.VISIBLE);
                            buyButton.setText(R.string.apply_study);
                        }
                    }else {
                        // Other modes, null included, show the apply button in grey. A click still
                        // sends a request unless the mode is "1".
                        showTimeButton.setVisibility(View.GONE);
                        buyButton.setVisibility(View.VISIBLE);
                        buyButton.setText(R.string.apply_study);
                        buyButton.setBackgroundColor(getResources().getColor(R.color.color_cacaca));
                    }
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean isDetailShown() {
        // dataLoaded is an inherited flag. showCourses sets it to false.
        return dataLoaded;
    }

    @Override
    public String[] getPackageIds() {
        // Returns the screen name and the refer key. With no refer key extra the result is
        // {"PackageDetailActivity", "0"}.
        return new String[]{PackageDetailActivity.class.getSimpleName(), pvReferKey};
    }

    /**
     * Runs on each successful list load: it closes the dialog, swaps the loading view for content,
     * hands the items to the adapter and stops the spinner.
     */
    public void showCourses(ArrayList<ICourseItem> courseList) {
        dismissDialog(loadingDialog);
        showContent(loadingView, refreshLayout);
        mAdapter.setData(courseList);
        dataLoaded = false;
        onNetworkChanged(false);
    }

    @Override
    public void onBusinessFailed(String message, String code) {
        dismissDialog(loadingDialog);
        onNetworkChanged(false);

        // For codes that isErrorCode accepts, logout runs and the detail is requested again
        // without the loading view. Other failures show the error view and a snackbar, using a
        // generic text when message is empty.
        if (isErrorCode(code)) {
            logout();
            loadData(false);
        } else {
            showNetworkError(loadingView, refreshLayout);
            if (TextUtils.isEmpty(message)) {
                message = getString(R.string.faile_try_again_later);
            }
            showSnackbar(refreshLayout, Snackbar.LENGTH_SHORT, message, null);
        }
    }

    @Override
    public void onBusinessSuccess(ArrayList<ICourseItem> businessInfo) {
        showCourses(businessInfo);
    }

    @Override
    public void onClick(View v) {
        // Only statuses 2 and 3 act. Any mode except "1" sends an application of type "2" for the
        // current package, and mode "1" only shows a toast. Any other status ignores the click.
        switch (status) {
            case 2:
                if (!"1".equals(isOpenReg)){
                    applyHelper.requestCourse(packageId,"2");
                }else {
                    CtoApplication.getInstance().showToast("企业未开放课程申请功能");
                }
                break;
            case 3:
                if (!"1".equals(isOpenReg)){
                    applyHelper.requestCourse(packageId,"2");
                }else {
                    CtoApplication.getInstance().showToast("企业未开放课程申请功能");
                }
                break;
        }
    }

    @Override
    public void onSuccess(String message) {
        // Requests the detail again so that the changed status redraws the buttons. The message is
        // stored last, and showDetail compares it with the success text.
        requestDetail();
        // Concatenating with "" turns a null message into the text "null" instead of passing null
        // to the toast.
        CtoApplication.getInstance().showToast(""+message);
        applyMessage = message;
    }

    @Override
    public void onFailure(String errorMsg) {
        // The same "" concatenation applies, so a null error shows as "null". Nothing is retried.
        CtoApplication.getInstance().showToast(""+errorMsg);
    }
}
