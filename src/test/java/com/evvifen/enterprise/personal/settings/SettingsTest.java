/*
 * Exercises the settings tab of the main screen. Every test opens it through openTab, which also
 * waits for the main screen's start-up update check to clear settingsIsUpdate, so later flag
 * checks start from false. Switch tests set a SwitchCompat and read back the preference objects
 * that the rest of the app reads; the cache test puts a file in Glide's cache folder and checks
 * the size label and the clear action. The other tests click rows and inspect the launched
 * Intents, the SobotApi state, the about page's WebView and the update dialog, with the network
 * type set through Robolectric's ConnectivityManager shadow.
 */
package com.evvifen.enterprise.personal.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.personal.PersonalTestBase;
import com.evvifen.enterprise.utils.FormatUtils;
import com.evvifen.enterprise.utils.file.AppPreferences;
import com.evvifen.enterprise.utils.file.FileUtils;
import com.sobot.chat.SobotApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;

/** The settings tab's switches, cache, rating, customer service, about and update check. */
public class SettingsTest extends PersonalTestBase {

    /**
     * Replaced by every openTab call, so view() always reads from the newest tab instance.
     */
    private SettingsFragment settings;

    private void openTab() {
        settings = tab(SettingsFragment.class, 3);
        // the main screen's own update check on start has answered (no update)
        await(() -> !CtoApplication.getInstance().getConfigPrefs().getBoolean("settingsIsUpdate", true));
    }

    private View view(int id) {
        return settings.getView().findViewById(id);
    }

    private static void onMobileData() {
        ConnectivityManager cm = (ConnectivityManager) CtoApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected mobile network, the condition under which turning on the download
        // switch stops running downloads.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static long stopBroadcasts() {
        // Counts every matching broadcast sent in the test so far; the count is cumulative, so a
        // second assertion of 1 shows no new broadcast was sent.
        return shadowOf(CtoApplication.getInstance()).getBroadcastIntents().stream()
                .filter(i -> "cto51.enterprise.action_stop_from_setting".equals(i.getAction())
                        && i.getBooleanExtra("only_stop_all", false)).count();
    }

    @Test
    public void switchesAreStoredWhereTheirReadersLook() {
        onMobileData();
        openTab();
        AppPreferences config = CtoApplication.getInstance().getConfigPrefs();
        ((SwitchCompat) view(R.id.settings_look)).setChecked(true);
        assertTrue(config.isSettingLook());
        ((SwitchCompat) view(R.id.settings_auto_play)).setChecked(!CtoApplication.getInstance().getNormalPrefs().isAutoPlayVideo());
        assertEquals(((SwitchCompat) view(R.id.settings_auto_play)).isChecked(),
                CtoApplication.getInstance().getNormalPrefs().isAutoPlayVideo());
        // turned on on mobile data: downloads running now are stopped; turned off, none is
        ((SwitchCompat) view(R.id.settings_download)).setChecked(true);
        // On mobile data, turning the switch on must both store true and send exactly one stop
        // broadcast with only_stop_all set.
        assertTrue(config.isSettingsDownload());
        assertEquals(1, stopBroadcasts());
        ((SwitchCompat) view(R.id.settings_download)).setChecked(false);
        assertFalse(config.isSettingsDownload());
        assertEquals(1, stopBroadcasts());
        // a new tab shows what was stored
        openTab();
        assertTrue(((SwitchCompat) view(R.id.settings_look)).isChecked());
        assertFalse(((SwitchCompat) view(R.id.settings_download)).isChecked());
    }

    @Test
    public void cacheSizeAndClearCache() throws Exception {
        // a picture in Glide's cache folder, which lies inside the cache folder, counts once
        File cached = new File(Glide.getPhotoCacheDir(CtoApplication.getInstance()), "page.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // 300 KiB is large enough to change the formatted size, so the label after clearing
            // differs from the one before.
            out.write(new byte[300 * 1024]);
        }
        openTab();
        TextView size = (TextView) view(R.id.image_cache_size_tv);
        String before = size.getText().toString();
        // The label must equal the formatted size of the whole cache directory, which already
        // contains Glide's folder, so the file is not counted twice.
        assertEquals(FormatUtils.formatFileSize(FileUtils.getDirectorySize(CtoApplication.getInstance().getCacheDir())), before);
        view(R.id.settings_clear_cache).performClick();
        // The wait ends once the clear reports success through its toast.
        await(() -> settings.getString(R.string.clear_cache_success).equals(toast()));
        assertFalse(cached.exists());
        assertNotEquals(before, size.getText().toString());
    }

    @Test
    public void rateAppCustomerServiceAndAbout() {
        signIn("demo", "demo123");
        openTab();
        view(R.id.settings_rating).performClick();
        Intent market = started(settings.getActivity());
        // The rating row opens the market page for the app's own package id.
        assertEquals("market://details?id=com.evvifen.enterprise", market.getDataString());

        view(R.id.setting_kefu).performClick();
        assertTrue(SobotApi.isChatStarted());
        // The chat is started with the signed-in user's id and name.
        assertEquals("10001", SobotApi.getLastInformation().getUid());
        assertEquals("demo", SobotApi.getLastInformation().getUname());

        view(R.id.settings_about_us).performClick();
        Intent about = started(settings.getActivity());
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The started Intent is given to a fresh AboutActivity so its WebView content can be read;
        // the check only requires the page to contain markup.
        AboutActivity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        String html = shadowOf((WebView) page.findViewById(R.id.about_web)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("</"));
    }

    @Test
    public void checkUpdateSaysLatestOrOffersTheNewVersion() {
        openTab();
        view(R.id.check_update).performClick();
        await(() -> settings.getString(R.string.its_lastest_version).equals(toast()));
        // With no newer version the update marker on the row stays hidden.
        assertEquals(View.GONE, view(R.id.settings_update).getVisibility());

        server.publishVersion("1.3.0", "1.0.0");
        view(R.id.check_update).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.update_dialog_message)).getText().toString().contains("离线下载"));
        // The dialog can be dismissed, so this offer does not force the update.
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals(View.VISIBLE, view(R.id.settings_update).getVisibility());
        // A found update both shows the marker and stores settingsIsUpdate as true.
        assertTrue(CtoApplication.getInstance().getConfigPrefs().getBoolean("settingsIsUpdate", false));
    }

    @Test
    public void failingUpdateCheckCountsAsNoUpdate() {
        openTab();
        // The flag is set to true first so the final assertion shows that the failing check
        // cleared it.
        CtoApplication.getInstance().getConfigPrefs().putBoolean("settingsIsUpdate", true);
        // With the server stopped the request fails, and the tab answers as if there were no
        // update.
        server.stop();
        view(R.id.check_update).performClick();
        await(() -> settings.getString(R.string.its_lastest_version).equals(toast()));
        assertFalse(CtoApplication.getInstance().getConfigPrefs().getBoolean("settingsIsUpdate", true));
    }
}
