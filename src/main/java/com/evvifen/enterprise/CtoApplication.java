/*
 * Application subclass that publishes itself as a static singleton and owns the app's preference
 * stores. Values such as sign, channel, client id and user info are cached in fields backed by
 * those stores. onCreate installs the crash handler, sets the singleton, builds the stores, reads
 * a video setting, and starts the log writer with network state and client address, then the chat
 * SDK. Getters load lazily: a cached field that is null or empty is read again from its store.
 * Most setters write both the field and the store, so the value outlives a restart.
 */
package com.evvifen.enterprise;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.support.annotation.StringRes;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evvifen.enterprise.personal.UserInfoBean;
import com.evvifen.enterprise.foundation.encoding.Base64Util;
import com.evvifen.enterprise.foundation.log.LogWriterManager;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.CrashHandler;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.file.AppPreferences;
import com.evvifen.enterprise.utils.file.EncryptedPreferences;
import com.evvifen.enterprise.utils.file.KeyValueStore;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.gson.Gson;
import com.sobot.chat.SobotApi;
import com.umeng.analytics.AnalyticsConfig;

import java.util.Random;

public class CtoApplication extends Application {
    /**
     * Set in onCreate; null before that runs.
     */
    private static CtoApplication instance;
    /**
     * Created in onCreate or on first use by their getters; encryptSystemPrefs is only ever
     * created on first use.
     */
    private KeyValueStore encryptSystemPrefs, encryptChapterPrefs;
    private AppPreferences normalPrefs, chapterConfigPrefs, configPrefs;
    private String sign, sysVer, channel, uuid, clientId;
    private UserInfoBean userInfo;
    /**
     * "0" marks the channel as not yet fetched.
     */
    private String umengChannel = "0";

    private long timestamp;
    /**
     * null means not yet loaded from preferences.
     */
    private String clientAddress = null;

    private Toast toast;

    public static CtoApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run before providers and onCreate so secondary dex classes can be found. From API 21
        // on the runtime loads them itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        CrashHandler.getInstance().init();
        // Must precede the store construction below, which passes getInstance().
        instance = this;
        normalPrefs = new AppPreferences(getInstance(), "cto51_normal");
        chapterConfigPrefs = new AppPreferences(getInstance(), "chapter_config");
        configPrefs = new AppPreferences(getInstance(), "config");
        encryptChapterPrefs = new EncryptedPreferences(getInstance(), "encrypt_chapter_perfercence");
        // Static flag read once at startup, so a later change to the stored value applies only
        // from the next launch.
        DefaultLoadControl.workaroundVideo = normalPrefs.getBoolean("video_workaround", false);
        final String networkType;
        // Network label for the log writer: "wifi", "mobile" or "disconnected".
        if (SystemUtils.isNetworkAvailable(this)) {
            networkType = SystemUtils.isWifiConnected(this) ? "wifi" : "mobile";
        } else {
            networkType = "disconnected";
        }
        LogWriterManager.getInstance().init(networkType, SystemUtils.isRooted(), getClientAddress(), Constant.getUserId());
        //初始化在线客服系统
        SobotApi.initSobotSDK(this, "YOUR_SOBOT_APP_KEY", "");
    }

    /**
     * Each store getter builds its store on first use under the same file name onCreate uses, so
     * callers get a store even when the field is still null.
     */
    public KeyValueStore getEncryptChapterPrefs() {
        if (null == encryptChapterPrefs) {
            encryptChapterPrefs = new EncryptedPreferences(getInstance(), "encrypt_chapter_perfercence");
        }
        return encryptChapterPrefs;
    }

    public AppPreferences getNormalPrefs() {
        if (null == normalPrefs) {
            normalPrefs = new AppPreferences(getInstance(), "cto51_normal");
        }
        return normalPrefs;
    }

    public AppPreferences getChapterConfigPrefs() {
        if (null == chapterConfigPrefs) {
            chapterConfigPrefs = new AppPreferences(getInstance(), "chapter_config");
        }
        return chapterConfigPrefs;
    }


    public AppPreferences getConfigPrefs() {
        if (null == configPrefs) {
            configPrefs = new AppPreferences(getInstance(), "config");
        }
        return configPrefs;
    }

    public KeyValueStore getEncryptSystemPrefs() {
        if (null == encryptSystemPrefs) {
            encryptSystemPrefs = new EncryptedPreferences(getInstance(), "encrypt_system_perfercence");
        }
        return encryptSystemPrefs;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            Glide.get(this).clearMemory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getSign() {
        // Null or empty triggers a re-read, so an empty stored sign is read from the store on
        // every call.
        if (TextUtils.isEmpty(sign)) {
            sign = getInstance().getEncryptSystemPrefs().getString("key_sign", "");
        }
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
        getInstance().getEncryptSystemPrefs().putString("key_sign", sign);
    }

    public String getSysVer() {
        if (TextUtils.isEmpty(sysVer)) {
            sysVer = getInstance().getNormalPrefs().getMachineId();
        }
        return sysVer;
    }

    public void setSysVer(String sysVer) {
        this.sysVer = sysVer;
        getInstance().getNormalPrefs().setMachineId(sysVer);
    }

    /**
     * Writes under "key_sys_ver", a key getSysVer does not read; getSysVer uses getMachineId
     * instead.
     */
    public void saveSysVer(String sysVer) {
        getInstance().getNormalPrefs().putEncryptedString("key_sys_ver", sysVer);

    }

    public String getVersion() {
        return "1.2.0";
    }

    public String getChannel() {
        if (TextUtils.isEmpty(channel))
            channel = getInstance().getNormalPrefs().getEncryptedString("key_channel");
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
        getInstance().getNormalPrefs().putEncryptedString("key_channel", channel);
    }

    public UserInfoBean getUserInfo() {
        // Rebuilt on each call until a non-null value is cached; each stored value is looked up
        // first in the encrypted store, then in the config store.
        if (null == userInfo) {
            try {
                boolean isLoggedIn;
                String settingsUsername = getEncryptSystemPrefs().getString("settingsUsername", null);
                if (settingsUsername == null) {
                    settingsUsername = configPrefs.getStringValue("settingsUsername");
                }
                String settingsPassword = getEncryptSystemPrefs().getString("settingsPassword", null);
                if (settingsPassword == null) {
                    settingsPassword = configPrefs.getStringValue("settingsPassword");
                }
                String info = getEncryptSystemPrefs().getString("info", null);
                if (info == null) {
                    info = configPrefs.getStringValue("info");
                }
                isLoggedIn = getNormalPrefs().getBoolean("third_platform_login", false);
                boolean loggedIn = getNormalPrefs().isLoggedIn();
                // Parses info only when username and info are valid and there is a valid password
                // or either login flag is set. Otherwise userInfo stays null, and any exception,
                // including a parse error, is printed with null returned.
                if (SystemUtils.isValidString(settingsUsername) && (SystemUtils.isValidString(settingsPassword) || isLoggedIn || loggedIn) && SystemUtils.isValidString(info)) {
                    Gson jsonObj = new Gson();
                    userInfo = jsonObj.fromJson(info, UserInfoBean.class);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return userInfo;
    }

    public void setUserInfo(UserInfoBean userInfo) {
        // Kept in memory only; no store is written.
        this.userInfo = userInfo;
    }

    public String getClientId() {
        if (TextUtils.isEmpty(clientId))
            clientId = getInstance().getNormalPrefs().getUserId();
        return clientId;
    }

    public void setClientId(String clientId) {
        // The store is written before the log writer is updated; a log writer failure is printed
        // and does not undo the store write.
        this.clientId = clientId;
        getInstance().getNormalPrefs().setUserId(clientId);
        try {
            LogWriterManager.getInstance().setUserId(clientId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String generateUuid(String header) {
        // Built once and cached; later calls return the same value whatever header they pass,
        // until setUuid replaces it with null or an empty string.
        if (TextUtils.isEmpty(uuid)) {
            Random random = new Random(Integer.MAX_VALUE);
            int size = random.nextInt(100000);
            String raw = header + String.valueOf(System.currentTimeMillis()) + String.valueOf(size);
            uuid = Base64Util.encode(raw);
        }
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * get Umeng Channel from AnalyticsConfig, cached after the first call
     */
    public String getUmengChannel() {
        if ("0".equals(umengChannel)) {
            umengChannel = AnalyticsConfig.getChannel(instance);
        }
        return umengChannel;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * save client address to the normal preferences and the log writer
     */
    public void setClientAddress(String clientAddress) throws Exception {
        // Declared to throw, but log writer errors are caught and printed here; the field and
        // store are updated before that call.
        this.clientAddress = clientAddress;
        getNormalPrefs().putString("client-address", clientAddress);
        try {
            LogWriterManager.getInstance().setIpAddress(clientAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get ClientAddress from AppPreference
     *
     * @return "unknown" as default value
     */
    public String getClientAddress() {
        // Loads once from preferences with "unknown" as the default; an exception also returns
        // "unknown" and leaves the field uncached.
        try {
            if (clientAddress == null) {
                clientAddress = getNormalPrefs().getString("client-address", "unknown");
            }
            return clientAddress;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unknown";
    }

    /**
     * 显示一个Toast
     *
     * @param text 提示文字
     * @return 返回此实例创建的实例Toast
     */
    @Deprecated
    public Toast showToast(String text) {
        // Reuses one Toast, so repeated calls change its text instead of creating a new toast each
        // time.
        if (toast == null) {
            toast = Toast.makeText(instance, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
        return toast;
    }

    /**
     * 显示一个Toast
     *
     * @param resId 资源id
     * @return 返回此实例创建的实例Toast
     */
    @Deprecated
    public Toast showToastRes(@StringRes int resId) {
        if (toast == null) {
            toast = Toast.makeText(instance, resId, Toast.LENGTH_SHORT);
        } else {
            toast.setText(resId);
        }
        toast.show();
        return toast;
    }

}
