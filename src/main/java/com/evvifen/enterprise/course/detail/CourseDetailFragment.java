/*
 * Shows one course's detail screen: a three-page tab pager (intro, chapters, and packages holding
 * the course) above a bottom bar whose buttons depend on the course status. onViewCreated binds
 * the views, builds the pager and calls initData, which asks the presenter for the details when
 * the network is up. The details arrive in showCourseDesc (onBusinessSuccess also routes there),
 * which stores courseDesc and courseStatus, picks the bar layout, pushes the details into the
 * pages and forwards them to the host activity. Click handlers read courseStatus and regOpenState,
 * and apply requests go through applyPresenter, whose onSuccess reloads the details.
 */
package com.evvifen.enterprise.course.detail;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvifen.enterprise.BaseFragment;
import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.course.chapter.ChapterFragment;
import com.evvifen.enterprise.course.review.ReviewActivity;
import com.evvifen.enterprise.course_package.PackageListFragment;
import com.evvifen.enterprise.download.download_choice.DownloadChoiceActivity;
import com.evvifen.enterprise.personal.UserInfoBean;
import com.evvifen.enterprise.utils.ActivityLauncher;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.dimen.ViewUtils;
import com.evvifen.enterprise.views.CountdownView;
import com.evvifen.enterprise.views.LoadingView;
import com.evvifen.enterprise.views.dialog.DialogUtils;
import com.evvifen.enterprise.views.network.ApiCallbacks;
import com.evvifen.enterprise.views.network.CourseRequesterImpl;
import com.sobot.chat.api.model.ConsultingContent;
import com.sobot.chat.api.model.Information;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 详情页面
 * Use the {@link CourseDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CourseDetailFragment extends BaseFragment implements OnClickListener,
        CourseDetailContract.CourseDetailView, Constant.LoginCallback, CountdownView.OnTimerFinishListener, ApiCallbacks.ResultCallback {
    /**
     * 课程id
     */
    private static final String ARG_COURSE_ID = "arg_param_course_id";
    /**
     * Request code checked in onActivityResult; a matching result reloads the details when the
     * user is logged in.
     */
    private static final int REQUEST_LOGIN = 0x92;
    /**
     * Read from the arguments in onCreate and null when there are none; it is passed as is to the
     * presenter, the apply requester and every child page.
     */
    private String courseId;
    private CourseDescListener descListener;
    private CourseActionListener actionListener;
    private CourseStateListener stateListener;
    /**
     * Last details given to showCourseDesc and null until then; the consult and download handlers
     * read it inside try blocks.
     */
    private CourseDesc courseDesc;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ChapterFragment chapterFragment;
    private CourseIntroFragment introFragment;
    private Dialog loadingDialog;
    private LoadingView loadingView;
    private TextView expireTextView;
    private CountdownView countdownView;
    private Button packageTimeButton;
    private Button packageBuyButton;
    private Button buyButton;
    private View bottomBarContainer;
    private LinearLayout bottomVisibleLayout;
    /**
     * False only when courseStatus is 1, and sent inverted as is_buy to the download chooser.
     */
    private boolean notPurchased;
    /**
     * Built with this view at construction, so it exists before onCreate; it loads the details and
     * the coupons.
     */
    private final CourseDetailContract.CourseDetailPresenter presenter = new CourseDetailPresenterImpl(this);
    private DetailPagerAdapter pagerAdapter;
    /**
     * Status from the last details and 0 until they arrive. With 0 the download button shows the
     * expired toast and the package button does nothing.
     */
    private int courseStatus;
    /**
     * Raw is_open_reg preference, null when unset. "1" blocks apply requests with a toast, "2" and
     * "4" choose the status-2 layouts, and "4" also triggers an automatic apply request.
     */
    private String regOpenState;
    private TextView consultPopView;
    /**
     * Sends course apply requests; the replies come back to onSuccess and onFailure.
     */
    private CourseRequesterImpl applyPresenter = new CourseRequesterImpl(this);
    /**
     * Reply text of the last successful apply request. showCourseDesc compares it with the success
     * message literal to decide whether to refresh the apply button.
     */
    private String applyMessage;

    public CourseDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @param courseId 课程id
     * @return A new instance of fragment CourseDetailFragment.
     */
    public static CourseDetailFragment newInstance(String courseId) {
        // The id travels in the arguments bundle so it survives re-creation; onCreate reads it
        // back.
        CourseDetailFragment fragment = new CourseDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_COURSE_ID, courseId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each listener is set only if the host activity implements that interface, so any of them
        // may stay null; descListener and actionListener are null-checked where they are used.
        Bundle bundle = getArguments();
        if (bundle != null) {
            courseId = bundle.getString(ARG_COURSE_ID);
        }
        if (getActivity() instanceof CourseDescListener) {
            descListener = (CourseDescListener) getActivity();
        }

        if (getActivity() instanceof CourseActionListener) {
            actionListener = (CourseActionListener) getActivity();
        }
        if (getActivity() instanceof CourseStateListener) {
            stateListener = (CourseStateListener) getActivity();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read in onCreateView, so each new view takes the current stored value; showCourseDesc
        // and onClick depend on it.
        regOpenState = CtoApplication.getInstance().getEncryptChapterPrefs().getString("is_open_reg", null);
        return inflater.inflate(R.layout.fragment_course_detail_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs first so loadingView exists before initData can pass it to showNetWorkState.
        initLoadingView(view);
        tabLayout = (TabLayout) view.findViewById(R.id.course_detail_tabs);
        viewPager = (ViewPager) view.findViewById(R.id.course_detail_view_pager);
        view.findViewById(R.id.course_bar_download_btn).setOnClickListener(this);
        view.findViewById(R.id.course_bar_review_tv).setOnClickListener(this);
        buyButton = (Button) view.findViewById(R.id.course_bar_buy_btn);
        View consultContainer = view.findViewById(R.id.course_bar_consult_container);
        bottomBarContainer = view.findViewById(R.id.course_detail_bottom_bar_container);
        bottomVisibleLayout = (LinearLayout) view.findViewById(R.id.bottom_is_visible);
        packageTimeButton = (Button) view.findViewById(R.id.package_show_time);
        packageBuyButton = (Button) view.findViewById(R.id.package_bar_buy_btn);
        packageBuyButton.setOnClickListener(this);
        consultContainer.setOnClickListener(this);
        consultPopView = (TextView) view.findViewById(R.id.course_consult_pop);
        // The pager is built before initData, because showCourseDesc later pushes the details into
        // pagerAdapter.
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        // Shown on every view creation; dismissLoadingDialog closes it when the details arrive or
        // fail, or when the network is down.
        loadingDialog = DialogUtils.showLoading(getActivity());
        expireTextView = (TextView) view.findViewById(R.id.course_detail_expire_tv);
        countdownView = (CountdownView) view.findViewById(R.id.course_detail_countdown);
        // When the countdown hits its target, onTimerFinish reloads the details so the bar can
        // switch state.
        countdownView.setOnTimerFinishListener(this);
        initData();
    }

    @Override
    protected void initLoadingView(View view) {
        super.initLoadingView(view);
        loadingView = (LoadingView) view.findViewById(R.id.LoadingView);
        // Tapping the error view retries the whole load, including the network check.
        loadingView.setClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                initData();
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        // With no network the dialog is closed and the error state shown, and loadCourseData is
        // not called, so no result follows.
        try {
            if (SystemUtils.isNetworkAvailable(getActivity())) {
                loadCourseData();
            } else {
                dismissLoadingDialog();
                showNetWorkState(loadingView, viewPager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void loadCourseData() {
        // Called again after login, after a successful apply request and on retries; the results
        // come back through showCourseDesc or the error callbacks.
        presenter.loadCourseDetail(courseId);
    }


    private void dismissLoadingDialog() {
        // The isShowing guard lets every result path call this whether or not the dialog is still
        // up.
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }


    private void setupViewPager(@NonNull ViewPager viewPager) {
        // The child fragment manager ties the pages to this fragment. Page order matters:
        // DetailPagerAdapter.setCourseDesc looks for the intro at index 0 and the chapters at
        // index 1.
        pagerAdapter = new DetailPagerAdapter(getChildFragmentManager());
        chapterFragment = ChapterFragment.newInstance(courseId, ChapterFragment.TAG_DEFAULT);
        introFragment = CourseIntroFragment.newInstance(courseId);

        pagerAdapter.addFragment(introFragment);
        pagerAdapter.addFragment(chapterFragment);
        // The packages that hold this course: onCreate reads the filter type from the arguments.
        PackageListFragment packageFragment = PackageListFragment.newInstance(courseId);
        packageFragment.getArguments().putInt("package_filter_type", PackageListFragment.FILTER_TYPE_COURSE);
        pagerAdapter.addFragment(packageFragment);

        viewPager.setAdapter(pagerAdapter);
        // With three pages, a limit of 2 or 3 keeps all of them alive either way.
        viewPager.setOffscreenPageLimit(SystemUtils.isLowMemory() ? 2 : 3);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDetach() {
        // Clears the activity references so later callbacks skip them.
        super.onDetach();
        descListener = null;
        actionListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Removes any fragment in the activity's pop_up_content_frag container so it does not
            // outlive this view; failures are only logged.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Fragment fd = fm.findFragmentById(R.id.pop_up_content_frag);
            if(fd != null) {
                fm.beginTransaction().remove(fd).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // DownloadChoiceActivity.REQUEST_CODE is the request code openDownloadChoice starts with. A return
        // from it is reported as logged in, going to the package page.
        if (REQUEST_LOGIN == requestCode || 33 == requestCode) {
            refreshAfterLogin();

        } else if (DownloadChoiceActivity.REQUEST_CODE == requestCode) {
            notifyLogin(true, true);
        }
    }

    private void refreshAfterLogin() {
        // If logged in, reload so the status reflects the account; otherwise tell the activity
        // that login is still missing, with fromPackage true.
        if (Constant.isLogin()) {
            loadCourseData();
        } else {
            notifyLogin(false, true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Statuses 2 and 3 send the same apply request unless regOpenState is "1", in which
            // case a fixed toast is shown; any other status does nothing.
            case R.id.package_bar_buy_btn:
                switch (courseStatus) {
                    case 2:
                        if (!"1".equals(regOpenState)) {
                            // The reply arrives in onSuccess or onFailure.
                            applyPresenter.requestCourse(courseId, "1");
                        } else {
                            CtoApplication.getInstance().showToast("企业未开放课程申请功能");
                        }
                        break;
                    case 3:
                        if (!"1".equals(regOpenState)) {
                            applyPresenter.requestCourse(courseId, "1");
                        } else {
                            CtoApplication.getInstance().showToast("企业未开放课程申请功能");
                        }
                        break;
                }
                break;
            case R.id.course_bar_download_btn:
                if (isNetCon()) {
                    // Downloads need status 1. Any other status, including 0 before the details
                    // load, shows the expired-course toast.
                    if (1 == courseStatus) {
                        openDownloadChoice();
                        notifyActionComplete();
                    } else {
                        CtoApplication.getInstance().showToastRes(R.string.expired_course);
                    }
                } else {
                    CtoApplication.getInstance().showToastRes(R.string.network_not_connected);
                }
                break;
            case R.id.course_bar_review_tv:
                // Needs only courseId, so it works before the details load.
                startActivity(new Intent(getActivity(), ReviewActivity.class)
                        .putExtra(ReviewActivity.COURSE_ID_EXTRA, courseId));
                break;
            case R.id.course_bar_consult_container:
                try {
                    // The activity is told first; the catch logs any failure from reading
                    // courseDesc before the details exist.
                    notifyActionComplete();
                    ConsultingContent content = new ConsultingContent();
                    content.setSobotGoodsTitle(courseDesc.getName());
                    content.setSobotGoodsImgUrl(courseDesc.getImgUrl());
                    content.setSobotGoodsDescribe(courseDesc.getDesc());
                    startConsult(getActivity(), null, content);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
        }
    }

    public void startConsult(Context context, View view, ConsultingContent content) {
        // With no network, a snackbar is shown if a view was passed and a toast otherwise; onClick
        // passes null, so it gets the toast.
        if (!SystemUtils.isNetworkAvailable(context)) {
            if (view != null) {
                showSnackbar(getView(), Snackbar.LENGTH_SHORT, getString(R.string.network_not_connected), null);
            } else {
                showToast(R.string.network_not_connected, null);
            }
            return;
        }
        // Builds the chat session with the user id, adds name, avatar, email and phone when user
        // info is cached, and attaches the course as the consulting card.
        Information information = new Information();
        information.setAppkey("YOUR_SOBOT_APP_KEY");
        information.setUid(Constant.getUserId());
        UserInfoBean infoBean = CtoApplication.getInstance().getUserInfo();
        if (infoBean != null) {
            information.setUname(infoBean.getUserName());
            information.setFace(infoBean.getAvater());
            information.setEmail(infoBean.getEmail());
            information.setTel(infoBean.getMobile());
        }
        information.setConsultingContent(content);
        information.setShowSatisfaction(true);
        ActivityLauncher.startSobotChat(context, information);
    }



    private void requestOrderStatus() {
        presenter.loadCoupons(courseId);
    }

    /**
     * Packs the course fields the chooser needs, with is_free always false here; a null courseDesc
     * throws and is only logged.
     */
    private void openDownloadChoice() {
        try {
            Intent intent = new Intent(getActivity(), DownloadChoiceActivity.class);
            intent.putExtra("course_name", courseDesc.getName());
            intent.putExtra("course_author", courseDesc.getLecturerInfo() != null ? courseDesc.getLecturerInfo().getName() : null);
            intent.putExtra("img_url", courseDesc.getImgUrl());
            intent.putExtra("course_id", courseDesc.getId());
            intent.putExtra("course_desc", courseDesc);
            intent.putExtra("isfrom_detail", true);
            intent.putExtra("is_free", false);
            intent.putExtra("is_buy", !notPurchased);
            // The result comes back as request code DownloadChoiceActivity.REQUEST_CODE in onActivityResult.
            getActivity().startActivityFromFragment(this, intent, DownloadChoiceActivity.REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasCoupons() {
        return doPvOrVv;
    }

    /**
     * Both helpers forward only when the host implements CourseActionListener and the fragment has
     * not detached.
     */
    private void notifyActionComplete() {
        if (null != actionListener) {
            actionListener.onActionComplete();
        }
    }

    private void notifyLogin(boolean isLogin, boolean fromPackage) {
        if (null != actionListener) {
            actionListener.notifyLogin(isLogin, fromPackage);
        }
    }

    @Override
    public void showPrice(String formatPrice) {

    }

    @Override
    public void showCoupons(ArrayList list) {
    }

    @Override
    public void showError(String message, String errorCode) {
        // Auth errors show nothing here. Other errors toast the message, or a generic
        // network-failure text when it is empty.
        if (!isAuthError(errorCode)) {
            if (!TextUtils.isEmpty(message)) {
                ViewUtils.showToastText(getActivity(), message);
            } else {
                Toast.makeText(getActivity(), R.string.dlg_network_fail_content,
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void showCourseTitle(String courseName) {

    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void showPurchaseError(String message, String errorCode) {

    }


    @Override
    public void onPayResult(String message, String errorCode) {
        try {
            // Closes the loading dialog. Except for auth errors, it shows the message, or a retry
            // text when empty, as a snackbar.
            cancelLoadingDialog(loadingDialog);
            if (!isAuthError(errorCode)) {
                String tips = message;
                if (TextUtils.isEmpty(tips)) {
                    tips = getString(R.string.faile_try_again_later);
                }
                showSnackbar(getView(), Snackbar.LENGTH_SHORT, tips, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void showCourseDesc(CourseDesc courseDesc) {
        try {
            // The loading/error state is hidden first, so even a null courseDesc clears it.
            setWaitGone(loadingView,viewPager);
            this.courseDesc = courseDesc;
            if (this.courseDesc != null) {
                // The activity hears the new status before the layout changes.
                stateListener.onStatusChanged(this.courseDesc.getStatus());
                this.courseStatus = this.courseDesc.getStatus();
                if (1 == courseStatus) {
                    notPurchased = false;
                } else {
                    notPurchased = true;
                }
                // Status 1 uses the regular bottom bar with expiry text and countdown; -1, 2 and 3
                // hide it and use the package bar instead. Any other value leaves both bars as
                // they were.
                switch (courseStatus) {
                    case -1:
                        bottomVisibleLayout.setVisibility(View.VISIBLE);
                        bottomBarContainer.setVisibility(View.GONE);
                        packageTimeButton.setVisibility(View.VISIBLE);
                        // The expiry date goes in the time button, and the buy button gets the
                        // has_expired label and the gray background.
                        packageTimeButton.setText(String.format(getString(R.string.course_expire_format), courseDesc.getExpire()));
                        packageBuyButton.setText(R.string.has_expired);
                        packageBuyButton.setBackgroundColor(getResources().getColor(R.color.color_cacaca));
                        break;
                    case 1:
                        bottomVisibleLayout.setVisibility(View.GONE);
                        bottomBarContainer.setVisibility(View.VISIBLE);
                        expireTextView.setText(String.format(getString(R.string.course_expire_format), courseDesc.getExpire()));
                        // The target is the seconds left until the end of the expiry day, or 0
                        // when the date is past or unparseable.
                        countdownView.setTargetSeconds(secondsLeft(courseDesc.getExpire()));

                        buyButton.setText(R.string.has_not_expired);
                        break;
                    case 2:
                        bottomVisibleLayout.setVisibility(View.VISIBLE);
                        bottomBarContainer.setVisibility(View.GONE);
                        // Only states "2" and "4" keep the button's own background; any other
                        // state, null and "1" included, gets the gray one.
                        if ("2".equals(regOpenState)) {
                            packageTimeButton.setVisibility(View.GONE);
                            packageBuyButton.setVisibility(View.VISIBLE);
                            packageBuyButton.setText(R.string.apply_study);
                        } else if ("4".equals(regOpenState)) {
                            // Sends the apply request until one succeeds. onSuccess reloads details,
                            // so this method runs again with applyMessage set.
                            if (applyMessage == null) applyPresenter.requestCourse(courseId, "1");
                            // Once the stored reply equals the success message literal, the button
                            // keeps whatever an earlier call or the layout set.
                            if (!"申请成功，您现在可以开始学习".equals(applyMessage)) {
                                packageTimeButton.setVisibility(View.GONE);
                                packageBuyButton.setVisibility(View.VISIBLE);
                                packageBuyButton.setText(R.string.apply_study);
                            }
                        } else {
                            packageTimeButton.setVisibility(View.GONE);
                            packageBuyButton.setVisibility(View.VISIBLE);
                            packageBuyButton.setText(R.string.apply_study);
                            packageBuyButton.setBackgroundColor(getResources().getColor(R.color.color_cacaca));
                        }

                        break;
                    case 3:
                        bottomVisibleLayout.setVisibility(View.VISIBLE);
                        bottomBarContainer.setVisibility(View.GONE);
                        // Status 3 shows the expiry date and the apply_delay label. State "1" also
                        // grays the button, and "4" first triggers the automatic request and skips
                        // the update once the success text is stored.
                        if (!"1".equals(regOpenState)) {
                            if ("4".equals(regOpenState)) {
                                if (applyMessage == null) applyPresenter.requestCourse(courseId, "1");
                                if (!"申请成功，您现在可以开始学习".equals(applyMessage)) {
                                    packageBuyButton.setVisibility(View.VISIBLE);
                                    packageTimeButton.setVisibility(View.VISIBLE);
                                    packageTimeButton.setText(String.format(getString(R.string.course_expire_format), courseDesc.getExpire()));
                                    packageBuyButton.setText(R.string.apply_delay);
                                }
                            } else {
                                packageBuyButton.setVisibility(View.VISIBLE);
                                packageTimeButton.setVisibility(View.VISIBLE);
                                packageTimeButton.setText(String.format(getString(R.string.course_expire_format), courseDesc.getExpire()));
                                packageBuyButton.setText(R.string.apply_delay);
                            }
                        } else {
                            packageBuyButton.setVisibility(View.VISIBLE);
                            packageTimeButton.setVisibility(View.VISIBLE);
                            packageTimeButton.setText(String.format(getString(R.string.course_expire_format), courseDesc.getExpire()));
                            packageBuyButton.setText(R.string.apply_delay);
                            packageBuyButton.setBackgroundColor(getResources().getColor(R.color.color_cacaca));
                        }
                        break;
                    default:

                }
                if (!TextUtils.isEmpty(courseDesc.getNotice())) {
                }
                // Runs on every delivery, so a reload after apply or login also refreshes the
                // intro and the chapter order.
                pagerAdapter.setCourseDesc(this.courseDesc);
                if (null != descListener) {
                    descListener.onCourseDescUpdated(this.courseDesc);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the dialog even when the layout update throws.
            dismissLoadingDialog();
        }
    }


    @Override
    public void onBusinessSuccess(Object data) {
        // data must be a CourseDesc; the cast throws otherwise.
        showCourseDesc((CourseDesc) data);
    }

    @Override
    public void onBusinessFailed(String message, String errorCode) {
        try {
            // An auth error logs out and reloads at once. Other errors show the network-error
            // state plus a toast with the message, or a retry text when the message is empty.
            dismissLoadingDialog();
            if (TextUtils.isEmpty(message)) {
                message = getString(R.string.faile_try_again_later);
            }
            if (isAuthError(errorCode)) {
                logout();
                initData();
            } else {
                showNetWorkState(loadingView, viewPager);
                showToast(-1, message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seconds from now to the end of the expiry day (yyyy-MM-dd), 0 when it has passed.
     */
    private static long secondsLeft(String expire) {
        try {
            // Parsed with the default time zone. If the expiry day began 10 hours ago, end is 14
            // hours ahead, giving 14 × 3600 = 50400 seconds; a day already over gives a negative
            // difference, clamped to 0.
            long end = new SimpleDateFormat("yyyy-MM-dd").parse(expire).getTime() + 24 * 3600 * 1000L;
            return Math.max(0, (end - System.currentTimeMillis()) / 1000);
        } catch (ParseException e) {
            return 0;
        }
    }

    @Override
    public void onTimerFinish() {
        // Reloads when the countdown ends, so the status and bar come from fresh details.
        initData();

    }

    public void updateChapter(Chapter chapter) {
        // chapterFragment exists from setupViewPager onward, so this works once the view is
        // created.
        if (null != chapterFragment) {
            chapterFragment.selectChapter(chapter);
        }

    }

    @Override
    public void onLoginResult(boolean loginSuccess) {
        // Login reported through this callback uses fromPackage false, unlike the activity-result
        // path.
        notifyLogin(loginSuccess, false);
    }

    @Override
    public void onDismiss() {
        notifyActionComplete();
    }

    /**
     * After a successful apply, this stores the reply, reloads the chapters ascending from page 1,
     * reloads the details and reports status 1 plus a refresh to the activity. applyMessage is set
     * before loadCourseData so the reloaded details do not trigger the automatic request again.
     */
    @Override
    public void onSuccess(String s) {
        try {
            CtoApplication.getInstance().showToast("" + s);
            applyMessage = s;
            chapterFragment.setSortAscending(true);
            chapterFragment.loadData(1, true);
            loadCourseData();
            stateListener.onStatusChanged(1);
            stateListener.onRefreshCourse();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(String s) {
        // Only a toast; applyMessage stays unchanged, so a later showCourseDesc in state "4"
        // checks it again.
        CtoApplication.getInstance().showToast("" + s);
    }

    /**
     * Keeps its own page list in insertion order. The list is created on the first addFragment, so
     * getCount is 0 before that.
     */
    private static class DetailPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<BaseFragment> fragments;

        /**
         * @param fm The FragmentManager that will be used to manage fragments.
         */
        DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        void setCourseDesc(CourseDesc desc) {
            // Each page is updated only if it has the expected type, so a reordered list skips a
            // page rather than miscasting it.
            BaseFragment fragment = fragments.get(0);
            if (fragment != null && (fragment instanceof CourseIntroFragment)) {
                ((CourseIntroFragment) fragment).showCourseDesc(desc);
            }

            try {
                fragment = fragments.get(1);
                // Chapters sort descending when getIsExpired is "1", and ascending for any other
                // value, null included.
                if (fragment != null && (fragment instanceof ChapterFragment)) {
                    ((ChapterFragment) fragment).setSortAscending("1".equals(desc.getIsExpired()) ? false : true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        void addFragment(BaseFragment fragment) {
            if (null == fragments) {
                fragments = new ArrayList<>();
            }
            fragments.add(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return null == fragments ? 0 : fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // setupWithViewPager reads these titles for the tab labels, so each page's getTitle
            // becomes its tab text.
            return fragments.get(position).getTitle();
        }
    }

    /**
     * Optional host-activity callbacks; onCreate casts the activity to each one it implements.
     */
    interface CourseDescListener {
        /**
         * 将课程详情消息转发给Acitivity
         *
         * @param courseDesc 课程详情
         */
        void onCourseDescUpdated(CourseDesc courseDesc);
    }

    interface CourseActionListener {
        /**
         * 当触发点击操作时
         */
        void onActionComplete();

        /**
         * 通知用户在当前课程下是否已经登录, 并且转发到父Activity 操作
         *
         * @param isLogin     在当前课程下是否已经登录
         * @param fromPackage 是否要转到包月页面
         */
        void notifyLogin(boolean isLogin, boolean fromPackage);
    }

    /**
     * Told the status each time details arrive and on a successful apply, which also calls
     * onRefreshCourse.
     */
    interface CourseStateListener {
        void onStatusChanged(int status);

        void onRefreshCourse();
    }
}
