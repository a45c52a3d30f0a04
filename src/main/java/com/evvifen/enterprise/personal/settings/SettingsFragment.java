/*
 * Runs the settings tab: it shows the signed-in user's header, three switches saved to
 * preferences, cache clearing, update checks, store rating, a customer-service chat and sign-out.
 * onViewCreated binds the views and listeners first, and initData can only run after that;
 * setUserVisibleHint calls it each time the tab becomes visible. Cache clearing hands work to a
 * background pool, and SettingsMessageHandler brings the result back to the UI thread through
 * progressDialog. Sign-in runs as an activity-for-result, and onActivityResult rebinds the header
 * from the returned user. UpdateCheckPresenter reports back through the UpdateListener methods,
 * which toggle the update marker.
 */
package com.evvifen.enterprise.personal.settings;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.evvifen.enterprise.BaseFragment;
import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.foundation.ThreadPools;
import com.evvifen.enterprise.personal.UserInfoBean;
import com.evvifen.enterprise.personal.account.SignInActivity;
import com.evvifen.enterprise.personal.profile.ProfileActivity;
import com.evvifen.enterprise.utils.ActivityLauncher;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.FormatUtils;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.file.FileUtils;
import com.evvifen.enterprise.views.CircleImageView;
import com.evvifen.enterprise.views.ToolbarHelper;
import com.evvifen.enterprise.views.dialog.DialogUtils;
import com.evvifen.enterprise.views.dialog.UpdateDialog;
import com.sobot.chat.SobotApi;
import com.sobot.chat.api.model.ConsultingContent;
import com.sobot.chat.api.model.Information;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Acts as the single click, switch and update-result listener for every control it registers,
 * dispatching on the view id.
 */
public class SettingsFragment extends BaseFragment
        implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        UpdateCallbacks.UpdateListener {

    /**
     * Message what-code that the background cache clear posts to messageHandler when it finishes,
     * whether it succeeded or failed.
     */
    private static final int CLEAR_CACHE_DONE = 1;
    /**
     * Request code for the sign-in activity; onActivityResult ignores results with any other code.
     */
    private static final int SIGN_IN_REQUEST = 33;
    private TextView versionText;
    private TextView cacheSizeText;
    /**
     * Created in onViewCreated on the UI thread, so its messages are handled on the main looper
     * where views may be touched.
     */
    private SettingsMessageHandler messageHandler;
    private SwitchCompat lookSwitch;
    private SwitchCompat downloadSwitch;
    private SwitchCompat autoPlaySwitch;
    /**
     * Loading dialog shown during cache clearing; both clearCache and the handler cancel it only
     * when it is showing.
     */
    private Dialog progressDialog;
    private CircleImageView avatarView;
    private TextView userNameText;
    private TextView companyNameText;
    /**
     * Real name read from encrypted prefs; when absent the name text keeps whatever it had before.
     */
    private String userRealName;
    private ImageView updateIcon;
    private RelativeLayout kefuLayout;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolBar(view);

        view.findViewById(R.id.settings_header_container).setOnClickListener(this);
        avatarView = (CircleImageView) view.findViewById(R.id.settings_user_iv);
        userNameText = (TextView) view.findViewById(R.id.settings_user_name);
        companyNameText = (TextView) view.findViewById(R.id.settings_user_company_name);

        lookSwitch = (SwitchCompat) view.findViewById(R.id.settings_look);
        downloadSwitch = (SwitchCompat) view.findViewById(R.id.settings_download);
        autoPlaySwitch = (SwitchCompat) view.findViewById(R.id.settings_auto_play);
        kefuLayout = (RelativeLayout) view.findViewById(R.id.setting_kefu);
        updateIcon = (ImageView) view.findViewById(R.id.settings_update);
        versionText = (TextView) view.findViewById(R.id.sa_version);
        // The version row is display-only, unlike the neighbouring rows that get click listeners.
        versionText.setClickable(false);
        cacheSizeText = (TextView) view.findViewById(R.id.image_cache_size_tv);

        view.findViewById(R.id.set_save_path).setOnClickListener(this);
        view.findViewById(R.id.check_update).setOnClickListener(this);
        view.findViewById(R.id.settings_about_us).setOnClickListener(this);
        view.findViewById(R.id.settings_rating).setOnClickListener(this);
        view.findViewById(R.id.settings_clear_cache).setOnClickListener(this);
        view.findViewById(R.id.my_sign_in_btn).setOnClickListener(this);

        // Listeners are attached after the views are bound, so later setChecked calls from
        // initData reach onCheckedChanged.
        messageHandler = new SettingsMessageHandler(SettingsFragment.this);
        lookSwitch.setOnCheckedChangeListener(this);
        downloadSwitch.setOnCheckedChangeListener(this);
        autoPlaySwitch.setOnCheckedChangeListener(this);
        kefuLayout.setOnClickListener(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView; initData dereferences the switches bound in
        // onViewCreated, so it must wait until a view exists.
        if (isVisibleToUser && getView() != null) {
            initData();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (messageHandler != null) {
            try {
                // A null token removes every pending message, so a cache clear finishing after
                // onStop neither refreshes the size nor cancels the dialog or shows the toast.
                messageHandler.removeCallbacksAndMessages(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pulls stored preferences into the switches and refreshes the update marker, cache size and,
     * when logged in, the header. setChecked only fires onCheckedChanged when the state actually
     * changes, and that handler writes the same value back to the prefs.
     */
    @Override
    protected void initData() {
        //初始化各选项
        lookSwitch.setChecked(CtoApplication
                .getInstance()
                .getConfigPrefs()
                .isSettingLook());
        downloadSwitch.setChecked(CtoApplication
                .getInstance()
                .getConfigPrefs()
                .isSettingsDownload());
        autoPlaySwitch.setChecked(CtoApplication
                .getInstance()
                .getNormalPrefs()
                .isAutoPlayVideo());
        // The update marker shows only when the stored "settingsIsUpdate" flag is true;
        // onUpdateAvailable and onNoUpdate later set it directly.
        updateIcon.setVisibility(getConfigBoolean("settingsIsUpdate") ?
                View.VISIBLE : View.GONE);
        versionText.setText("V1.2.0");
        updateCacheSize();
        if (Constant.isLogin()) {
            bindUserInfo(CtoApplication.getInstance().getUserInfo());
        }
    }

    private void bindUserInfo(UserInfoBean info) {
        // Glide signature for the avatar; it stays null when info is null, and in that case
        // nothing is loaded.
        StringSignature signature = null;
        if (info != null) {
            userRealName = CtoApplication
                    .getInstance()
                    .getEncryptChapterPrefs()
                    
                    .getString("real_name", null);

            // A missing real name leaves the name view untouched rather than blanking it.
            if (userRealName!= null) {
                userNameText.setText(userRealName);
            }
            companyNameText.setText(info.getCompanyName());

            String userHeadSignature = CtoApplication
                    .getInstance()
                    .getEncryptSystemPrefs()
                    
                    .getString("user_head_signature", "user_head_signature_default");

            // A stored signature keeps Glide's cached avatar valid until the stored value changes.
            if (userHeadSignature != null) {
                signature = new StringSignature(userHeadSignature);
            }

            // With no signature, a random UUID gives a cache key that has never been used, so the
            // avatar is fetched fresh each time. The image is resized to 200x200 and animation is
            // skipped, so the placeholder swaps straight to the photo.
            Glide.with(getActivity().getBaseContext())
                    .load(info.getAvater())
                    .placeholder(R.drawable.ic_personal_default_66dp)
                    .signature(signature == null ? new StringSignature(UUID.randomUUID().toString()) : signature)
                    .dontAnimate()
                    .override(200, 200)
                    .into(avatarView);
        }

    }

    /**
     * 初始化工具条
     */
    @Override
    protected void initToolBar(View container) {
        super.initToolBar(container);
        Toolbar toolbar = (Toolbar) container.findViewById(R.id.toolbar_common);
        ToolbarHelper helper = new ToolbarHelper(toolbar, new ToolbarHelper.EmptyToolbarListener());
        // The settings tab has no back arrow, only the title.
        helper.setBackVisible(false);
        helper.setTitle(R.string.setting_text);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.settings_header_container:
                // Taps on the header open sign-in when logged out, and the profile when logged in.
                if (!Constant.isLogin()) {
                    startSignInActivity();
                } else {
                    startActivity(new Intent(getActivity(), ProfileActivity.class));
                }
                break;
            case R.id.set_save_path:
                openDownloadPath();
                break;
            case R.id.settings_clear_cache:
                clearCache();
                break;
            case R.id.check_update:
                checkUpdate();
                break;
            case R.id.settings_rating:
                openAppMarket();
                break;
            case R.id.setting_kefu:
                try {
                    // Passing the fragment's view makes startKefuChat report a missing network
                    // with a snackbar instead of a toast.
                    startKefuChat(getContext(), getView(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.settings_about_us:
                openAboutUs();
                break;
            case R.id.my_sign_in_btn:
                onSignButtonClick();
                break;
        }
    }

    /**
     * 清除应用缓存,包括用户头像的缓存。更新提示
     *
     */
    public void clearCache() {
        try {
            // Cancels a dialog left from an earlier clear so that only one loading dialog is on
            // screen.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            try {
                progressDialog = DialogUtils.showLoading(getActivity());
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Glide requires the memory cache to be cleared on the main thread, so this runs
                // before the work moves to the pool.
                Glide.get(getContext().getApplicationContext()).clearMemory();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Disk cache clearing must stay off the main thread; the avatar dir and the app cache
            // dir are deleted in the same task.
            ThreadPools.EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Glide.get(getContext().getApplicationContext()).clearDiskCache();
                        FileUtils.deletePath(Constant.IMAGE_HEAD_FILE_PATH);
                        FileUtils.deletePath(getContext().getCacheDir().getPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Running this in finally makes sure the dialog is closed and the size
                        // refreshed even when a deletion throws.
                        if (messageHandler != null) {
                            messageHandler.sendEmptyMessage(CLEAR_CACHE_DONE);
                        }
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
        }
    }

    /**
     * 打开应用商店的Android应用
     * .点击此功能时，检查用户手机是否安装应用商店，（如果没有，给出提示）
     * 否则，打开应用商店并展现Android的应用。
     */
    public void openAppMarket() {
        Uri uri;
        Intent intent;
        String packageName = getActivity().getPackageName();
        try {
            // Asks any installed store app to open this package's page by its package name.
            uri = Uri.parse("market://details?id=" + packageName);
            intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CtoApplication.getInstance().showToastRes(R.string.has_no_appstore);
        }
    }

    /**
     * 开启关于我们页面
     */
    public void openAboutUs() {
        Intent aboutus = new Intent(getActivity(), AboutActivity.class);
        startActivity(aboutus);
    }

    /**
     * 请求检查新版本
     */
    private void startUpdateCheck() {
        new UpdateCheckPresenter(this).checkForUpdate();
    }

    /**
     * 检查更新
     */
    public void checkUpdate() {
        // Without a network it only shows a toast, and no presenter is created.
        if (SystemUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
            startUpdateCheck();
        } else {
            CtoApplication.getInstance().showToastRes(R.string.network_not_connected);
        }
    }

    public void openDownloadPath() {
        Intent settingDownloadPath = new Intent(getActivity(), SettingDownloadPathActivity.class);
        startActivity(settingDownloadPath);
    }

    public void onSignButtonClick() {
        // When already logged out it only shows a toast and opens nothing.
        if (Constant.isLogin()) {
            signOut();
        } else {
            CtoApplication.getInstance().showToastRes(R.string.you_has_already_logout);
        }
    }

    private void signOut() {
        try {
            // Stops running work through the same broadcast action the Wi-Fi switch uses, but
            // without the only_stop_all extra.
            sendLogoutBroadcast();
        }catch (Exception e){
            e.printStackTrace();
            CtoApplication.getInstance().getNormalPrefs().setLoggedIn(false);
            CtoApplication.getInstance().getNormalPrefs().putBoolean("third_platform_login",false);
            CtoApplication.getInstance().setClientId(CtoApplication.getInstance().getSysVer());
            CtoApplication.getInstance().setUserInfo(null);
        }
        //sobot登出
        SobotApi.exitSobotChat(CtoApplication.getInstance());
        // Clears the stored password and info in both the encrypted system prefs and the config
        // strings, along with the uid, local user and content info.
        CtoApplication.getInstance().getEncryptSystemPrefs().putString("settingsPassword", null);
        CtoApplication.getInstance().getEncryptSystemPrefs().putString("info", "");
        setConfigString("settingsPassword", null);
        setConfigString("info", "");
        setConfigString("uid", null);
        setConfigString("userLocal", null);
        setConfigString("contentInfo", "");
        CtoApplication.getInstance().showToastRes(R.string.logout_success);
        // Each sign-out ends on the sign-in screen, whose result comes back through
        // onActivityResult with SIGN_IN_REQUEST.
        startSignInActivity();
    }

    private void startSignInActivity() {
        Intent intent = new Intent(getActivity(), SignInActivity.class);
        // Extras open the sign-in screen in login mode with back navigation allowed.
        intent.putExtra("sign_start_tag_key", SignInActivity.MODE_LOGIN);
        intent.putExtra("sign_back_tag_key", true);
        // CLEAR_TOP brings an existing sign-in activity forward and drops the activities above it
        // instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, SIGN_IN_REQUEST);
    }

    /**
     * 发送登出广播
     */
    protected void sendLogoutBroadcast() {
        try {
            Intent intent = new Intent();
            intent.setAction("cto51.enterprise.action_stop_from_setting");
            getActivity().sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data changes nothing; the header keeps its previous binding.
        if (requestCode == SIGN_IN_REQUEST) {
            if (data != null) {
                // The sign-in screen can ask for the whole host activity to close, for example
                // when the user backs out of it.
                boolean exitApp = data.getBooleanExtra("exit_app", false);
                if (exitApp) {
                    getActivity().finish();
                }else {
                    // Binds directly from the returned bean, so the header updates without reading
                    // the application's stored user.
                    UserInfoBean bean = data.getParcelableExtra("user_info_bean");
                    if (bean != null) {
                        bindUserInfo(bean);
                    }
                }
            }
        }
    }

    @Override
    public void onUpdateAvailable(String newVersion, String url, boolean isStrong) {
        // Shows the marker even when the dialog is dismissed, so the update stays flagged on the
        // row.
        updateIcon.setVisibility(View.VISIBLE);
        // isStrong is passed through to the dialog along with the version and download URL.
        UpdateDialog dialog = new UpdateDialog(getActivity(), newVersion, url, isStrong);
        dialog.setDismissListener(new UpdateDialog.DismissListener() {
            @Override
            public void onDismiss(String version) {
            }
        });
        dialog.show();
    }

    @Override
    public void onNoUpdate() {
        // Hides the marker even if the stored flag had turned it on in initData.
        updateIcon.setVisibility(View.GONE);
        CtoApplication.getInstance().showToastRes(R.string.its_lastest_version);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.settings_look) {//仅Wi-Fi下可浏览
            CtoApplication
                    .getInstance()
                    .getConfigPrefs()
                    .setSettingLook(isChecked);

        } else if (id == R.id.settings_download) {//仅Wi-Fi下可下载
            CtoApplication
                    .getInstance()
                    .getConfigPrefs()
                    .setSettingsDownload(isChecked);
            //打开时如果此时正在使用移动网络下载，则直接取消所有下载
            if (isChecked) {
                // Stops downloads only when mobile data is in use with no Wi-Fi; on Wi-Fi, or when
                // turning the switch off, only the pref changes.
                if (!SystemUtils.isWifiConnected(CtoApplication.getInstance())
                        && SystemUtils.isMobileConnected(CtoApplication.getInstance())) {
                    Intent intent = new Intent();
                    intent.setAction("cto51.enterprise.action_stop_from_setting");
                    // Tells receivers of the shared stop action to stop all downloads, as opposed
                    // to the sign-out broadcast, which carries no extra.
                    intent.putExtra("only_stop_all", true);
                    getActivity().sendBroadcast(intent);
                }
            }

        } else if (id == R.id.settings_auto_play) {//视频自动播放
            CtoApplication
                    .getInstance()
                    .getNormalPrefs()
                    .setAutoPlayVideo(isChecked);

        }
    }

    /**
     * 启动客服聊天
     */
    public void startKefuChat(Context contex, View container, ConsultingContent consultingContent) {
        if (!SystemUtils.isNetworkAvailable(contex)) {
            if (container != null) {
                // Shows the snackbar on the fragment's own view whenever a container was passed
                // in.
                showSnackbar(getView(), Snackbar.LENGTH_SHORT, getString(R.string.network_not_connected), null);
            } else {
                showToast(R.string.network_not_connected, null);
            }
        } else {
            Information info = new Information();
            info.setAppkey("YOUR_SOBOT_APP_KEY");
            // The user id is always set; name, avatar, email and phone are added only when a user
            // profile is loaded.
            info.setUid(Constant.getUserId());
            UserInfoBean userInfo = CtoApplication.getInstance().getUserInfo();

            if (userInfo != null) {
                info.setUname(userInfo.getUserName());
                info.setFace(userInfo.getAvater());
                info.setEmail(userInfo.getEmail());
                info.setTel(userInfo.getMobile());
            }

            info.setConsultingContent(consultingContent);
            // Turns on the satisfaction survey for the chat session.
            info.setShowSatisfaction(true);
            ActivityLauncher.startSobotChat(contex, info);
        }

    }

    /**
     * Static and holding a weak reference, so queued messages do not keep a destroyed fragment
     * alive.
     */
    private static final class SettingsMessageHandler extends Handler {
        private final WeakReference<SettingsFragment> fragmentRef;

        public SettingsMessageHandler(SettingsFragment fragment) {
            fragmentRef = new WeakReference<SettingsFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // This code is sent by the background cache clear in clearCache. It refreshes the
                // size, closes the loading dialog and shows the success toast.
                case CLEAR_CACHE_DONE:
                    SettingsFragment fragment = fragmentRef.get();
                    // The fragment may already have been collected, in which case the message is
                    // dropped without a toast.
                    if (fragment == null) {
                        break;
                    }
                    fragment.updateCacheSize();
                    if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                        fragment.progressDialog.cancel();
                    }
                    CtoApplication.getInstance().showToastRes(R.string.clear_cache_success);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * 更新缓存大小
     */
    private void updateCacheSize() {
        // The total is the app cache dir (Glide's photo cache dir lies inside it) plus the avatar
        // dir. For example, 3,000 + 500 bytes passes 3,500 to formatFileSize. Any exception leaves
        // the previous text.
        try {
            // Uses the activity's cache dir, which is the same directory clearCache deletes
            // through the context.
            long appDirSize = FileUtils.getDirectorySize(getActivity().getCacheDir());

            long userAvatarSize = FileUtils.getDirectorySize(new File(Constant.IMAGE_HEAD_FILE_PATH));
            long totalSize = appDirSize + userAvatarSize;
            cacheSizeText.setText(FormatUtils.formatFileSize(totalSize));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
