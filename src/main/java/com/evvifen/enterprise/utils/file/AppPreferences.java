/*
 * Keeps app settings in one private SharedPreferences file, named by the constructor argument, and
 * also serves as a KeyValueStore over that file. Most typed accessors store their value as
 * Base64Util-encoded text under a fixed key. On read they decode it and fall back to a default
 * when the key is absent or decoding or parsing throws. The KeyValueStore methods also encode the
 * key name, while the raw accessors read and write keys and values unchanged. One Editor is
 * created at construction and reused, and every setter applies it asynchronously except
 * putRawString, which commits synchronously.
 */
package com.evvifen.enterprise.utils.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evvifen.enterprise.foundation.encoding.Base64Util;

public class AppPreferences implements KeyValueStore {
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * FileUtils.hasEnoughSpace maps PRIMARY to external storage and SECONDARY to internal storage.
     */
    public final static int STORAGE_LOCATION_PRIMARY = 1;
    public final static int STORAGE_LOCATION_SECONDARY = 2;

    public AppPreferences(Context context, String coursesCode) {
        preferences = context.getSharedPreferences(coursesCode, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * Because the Editor is shared, this apply also writes any puts that other methods staged on
     * it and have not yet applied.
     */
    private void commitEdits() {
        editor.apply();
    }

    /**
     * Returns 0 when the key is unset or when decoding or number parsing throws. For example,
     * after setDrawbackDate(12345) the stored text is encode("12345"), which decodes and parses
     * back to 12345.
     */
    public long getDrawbackDate() {
        long result = 0;
        String value = preferences.getString("drawbackDate", null);
        if (value != null) {
            try {
                value = Base64Util.decode(value);
                try {
                    Long longResult = Long.valueOf(value);
                    if (longResult != null) {
                        result = longResult;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void setDrawbackDate(long timestamp) {
        String value = Base64Util.encode(String.valueOf(timestamp));
        editor.putString("drawbackDate", value);
        commitEdits();
    }

    /**
     * An unset key passes the empty default through decode, and any exception yields "".
     * getMachineId behaves differently: it returns null when decoding throws.
     */
    public String getUserId() {
        String userId = "";

        userId = preferences.getString("user_id", "");
        try {
            userId = Base64Util.decode(userId);
        } catch (Exception e) {
            try {
                e.printStackTrace();
                userId = "";
            } catch (Exception e2) {
                e2.printStackTrace();
                userId = "";
            }
        }
        return userId;
    }

    public void setUserId(String userId) {
        try {
            editor.putString("user_id", Base64Util.encode(userId));
            commitEdits();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSoftVersionCode(int versionCode) {
        String value = Base64Util.encode(String.valueOf(versionCode));
        editor.putString("Soft_Ver_Code", value);
        commitEdits();
    }

    /**
     * The default is the unencoded text "false". When decoding gives an empty string, the stored
     * text is parsed directly as a boolean instead of the decoded text. Any exception leaves the
     * result false.
     */
    public boolean isLoggedIn() {
        String result = preferences.getString("isLogin", String.valueOf(false));
        boolean isLoggedIn = false;
        try {
            String temp = Base64Util.decode(result);
            if (TextUtils.isEmpty(temp)) {
                isLoggedIn = Boolean.valueOf(result);
            } else {
                isLoggedIn = Boolean.valueOf(temp);
            }
        } catch (Exception e) {
        }
        return isLoggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        String value = Base64Util.encode(String.valueOf(loggedIn));
        editor.putString("isLogin", value);
        commitEdits();
    }

    public int getStorageLocation() {
        // Defaults to STORAGE_LOCATION_SECONDARY, both when unset and when decoding or parsing
        // fails.
        int result = STORAGE_LOCATION_SECONDARY;
        try {
            // The default is encoded before lookup so that it survives the decode step the same
            // way a stored value does.
            String resultTmp = preferences.getString("storage_location", Base64Util.encode(String.valueOf(STORAGE_LOCATION_SECONDARY)));
            String value = Base64Util.decode(resultTmp);

            result = Integer.valueOf(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setStorageLocation(int location) {
        String value = Base64Util.encode(String.valueOf(location));
        editor.putString("storage_location", value);
        commitEdits();
    }

    /**
     * Returns null only when decode throws. Otherwise it returns the decoded stored value, or the
     * decoded empty default when the key is unset.
     */
    public String getMachineId() {
        String result = null;
        try {
            String value = preferences.getString("mach_id", "");
            result = Base64Util.decode(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setMachineId(String machineId) {
        String value = Base64Util.encode(machineId);
        editor.putString("mach_id", value);
        commitEdits();
    }

    /**
     * Uses commit instead of apply, so the value is written to disk before the method returns.
     */
    public void putRawString(String key, String value) {
        try {
            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getRawString(String key) {
        String result = null;
        result = preferences.getString(key, "");
        return result;
    }

    /**
     * 获取离线的下载设置
     */
    public boolean isSettingsDownload() {
        return preferences.getBoolean("settingsDownload", false);
    }

    /**
     * 设置设置的离线下载设置
     */
    public void setSettingsDownload(boolean isAllowed) {
        try {
            editor.putBoolean("settingsDownload", isAllowed);
            commitEdits();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取服务器缓存的设置
     */
    public boolean isSettingsPull() {
        // Unlike the other settings flags, this one defaults to true when it has never been set.
        return preferences.getBoolean("settingsPull", true);
    }

    /**
     * 设置缓存设置
     */
    public void setSettingsPull(boolean isAllowed) {
        editor.putBoolean("settingsPull", isAllowed);
        commitEdits();
    }

    /**
     * 获取查看某开的设置
     */
    public boolean isSettingLook() {
        return preferences.getBoolean("settingLook", false);
    }

    /**
     * 设置查看某开的设置
     */
    public void setSettingLook(boolean isAllowed) {
        editor.putBoolean("settingLook", isAllowed);
        commitEdits();
    }

    public String getStringValue(String key) {
        return preferences.getString(key, "");
    }

    public void putStringValue(String key, String value) {
        editor.putString(key, value);
        commitEdits();
    }

    public boolean getRawBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putRawBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        commitEdits();
    }

    /**
     * The value is passed through Base64Util.encode and stored under the key exactly as given.
     * getEncryptedString reverses this.
     */
    public void putEncryptedString(@NonNull String key, String value) {
        editor.putString(key, Base64Util.encode(value));
        commitEdits();
    }

    /**
     * Reads through getStringValue, so an unset key decodes the empty default. A decoding failure
     * returns "".
     */
    public String getEncryptedString(@NonNull String key) {
        String valueEncode = getStringValue(key);
        try {
            return Base64Util.decode(valueEncode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public boolean isFirstFullScreen() {
        return preferences.getBoolean("first_full_screen", true);
    }

    public void setFirstFullScreen(boolean firstFullScreen) {
        editor.putBoolean("first_full_screen", firstFullScreen);
        commitEdits();
    }

    public void setAutoPlayVideo(boolean isAuto) {
        editor.putBoolean("auto_play_video", isAuto);
        commitEdits();
    }

    public boolean isAutoPlayVideo() {
        return preferences.getBoolean("auto_play_video", false);
    }

    /**
     * Both the key and the default are encoded, so a missing key hands back the encoded default,
     * which decode turns into the default again. If anything throws, the unencoded default is
     * returned.
     */
    @Override
    @Nullable
    public String getString(String keyName,
                            @Nullable String defaultValue) {
        String result = defaultValue;
        try {
            String value = preferences.getString(Base64Util.encode(keyName), Base64Util.encode(defaultValue));
            result = Base64Util.decode(value);
        } catch (Exception ex) {
        }
        return result;
    }


    /**
     * The default is encoded as decimal text so that a missing key parses back to it. For example,
     * getInt("k", 5) on an empty store looks up encode("5"), decodes it to "5" and returns 5. A
     * stored value that is not an int falls back to the default.
     */
    @Override
    public int getInt(String keyName, int defaultValue) {
        int result = defaultValue;
        try {
            String value = preferences.getString(Base64Util.encode(keyName), Base64Util.encode(String.valueOf(defaultValue)));
            value = Base64Util.decode(value);
            result = Integer.parseInt(value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    public long getLong(String keyName, long defaultValue) {
        long result = defaultValue;
        try {
            String value = preferences.getString(Base64Util.encode(keyName), Base64Util.encode(String.valueOf(defaultValue)));
            value = Base64Util.decode(value);
            result = Long.parseLong(value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    public float getFloat(String keyName, float defaultValue) {
        float result = defaultValue;
        try {
            String value = preferences.getString(Base64Util.encode(keyName), Base64Util.encode(String.valueOf(defaultValue)));
            value = Base64Util.decode(value);
            result = Float.parseFloat(value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean getBoolean(String keyName, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            String value = preferences.getString(Base64Util.encode(keyName), Base64Util.encode(String.valueOf(defaultValue)));
            value = Base64Util.decode(value);
            result = Boolean.parseBoolean(value);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean contains(String keyName) {
        return preferences.contains(Base64Util.encode(keyName));
    }

    @Override
    public void putString(String keyName, @Nullable String value) {
        // The typed putters below all route through here, so every KeyValueStore value is stored
        // as encoded text under an encoded key name.
        editor.putString(Base64Util.encode(keyName), Base64Util.encode(value));
        commitEdits();
    }

    @Override
    public void putInt(String keyName, int value) {
        // Values are stored as decimal text, so a number written by putInt can be read by getLong
        // or getFloat. For example, putInt("k", 7) followed by getLong("k", 0) returns 7.
        putString(keyName, String.valueOf(value));
    }

    @Override
    public void putLong(String keyName, long value) {
        putString(keyName, String.valueOf(value));
    }

    @Override
    public void putFloat(String keyName, float value) {
        putString(keyName, String.valueOf(value));
    }

    @Override
    public void putBoolean(String keyName, boolean value) {
        putString(keyName, String.valueOf(value));
    }

    @Override
    public void remove(String keyName) {
        try {
            editor.remove(keyName);
            commitEdits();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void clear() {
        // Removes every entry in this preferences file, including the fixed-key settings above.
        editor.clear();
        commitEdits();
    }

    // Settings read as their negation.

    public boolean isMobileNetworkPlayAllowed() {
        // The settingLook flag defaults to false, so playback over mobile networks is allowed
        // until that flag is set to true.
        return !isSettingLook();
    }

    public boolean isMobileDownloadAllowed() {
        // The settingsDownload flag defaults to false, so downloading over mobile networks is
        // allowed until that flag is set to true.
        return !isSettingsDownload();
    }
}
