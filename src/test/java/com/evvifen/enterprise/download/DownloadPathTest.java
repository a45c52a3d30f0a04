/*
 * Checks that choosing the SD card in the download path setting stores the choice and moves the
 * chapters not yet begun to the card, while finished files stay on the device. Three chapters are
 * queued, two are stopped, and the first one completes. The setting screen is then opened from the
 * settings tab, and the test drives it through choosing the card, ejecting it, tapping its row
 * while it is gone, and mounting it again. The sdCard helper rebuilds the storage volume list and
 * broadcasts the mount change.
 */
package com.evvifen.enterprise.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.widget.TextView;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.personal.settings.SettingDownloadPathActivity;
import com.evvifen.enterprise.personal.settings.SettingsFragment;
import com.evvifen.enterprise.views.customitem.CustomCheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.util.Arrays;

/** The download path setting - the SD card chosen and stored, the chapters not begun moved there. */
public class DownloadPathTest extends DownloadTestBase {

    @Test
    public void theSdCardChosenIsStoredAndThePendingChaptersGoThere() throws Exception {
        // 1012 and 1013 are stopped right away, so they sit in state 2 when the path changes. 1011
        // runs to state 3 and keeps its place.
        queue("1011", "1012", "1013");
        binder().multiStop(Arrays.asList(row("1012"), row("1013")));
        await(() -> row("1011").getState() == 3);
        assertEquals(2, row("1012").getState());

        // opened from the settings tab of the main screen, which listens to mounts
        SettingsFragment settings = tab(SettingsFragment.class, 3);
        // The path row starts the setting screen; the intent it started is built into a live
        // activity.
        settings.getView().findViewById(R.id.set_save_path).performClick();
        Intent intent = shadowOf(settings.getActivity()).getNextStartedActivity();
        SettingDownloadPathActivity activity = Robolectric.buildActivity(SettingDownloadPathActivity.class, intent).setup().get();
        CustomCheckBox sdSwitch = (CustomCheckBox) activity.findViewById(R.id.switches_storage_sdcard);
        CustomCheckBox internalSwitch = (CustomCheckBox) activity.findViewById(R.id.switches_storage_external);
        // The device switch is checked when the screen opens, which matches save path "2".
        assertTrue(internalSwitch.isChecked());

        // Tapping the card row asks for confirmation. After confirming, both switches flip and the
        // stored location becomes 1.
        activity.findViewById(R.id.storage_sdcard_ll).performClick();
        confirmDialog();

        assertTrue(sdSwitch.isChecked());
        assertFalse(internalSwitch.isChecked());
        assertEquals(1, CtoApplication.getInstance().getNormalPrefs().getStorageLocation());
        // The stopped chapters move to save path "1", while the finished 1011 keeps "2".
        await(() -> "1".equals(row("1012").getFileSavePath()) && "1".equals(row("1013").getFileSavePath()));
        assertEquals("2", row("1011").getFileSavePath());

        // The resumed 1012 writes its segments under the SD root, and the files of 1011 stay under
        // the internal root.
        binder().resume("1012");
        await(() -> row("1012").getState() == 3);
        assertFiles(chapterDir(sdRoot, "101", "1012"), "index.m3u8", "seg0.ts", "seg3.ts");
        assertFiles(chapterDir(internalRoot, "101", "1011"), "index.m3u8", "seg2.ts");

        // the card taken out and put back: the notice of no storage goes again
        TextView notice = (TextView) activity.findViewById(R.id.change_storage_notice);
        sdCard(Environment.MEDIA_UNMOUNTED, Intent.ACTION_MEDIA_EJECT);
        await(() -> activity.getString(R.string.not_mount_any_device_notice).equals(notice.getText().toString()));
        // its row tapped then: the choice falls back to the device, the chapters not begun with it
        activity.findViewById(R.id.storage_sdcard_ll).performClick();
        awaitAnswers();
        // 1012 has finished by now, so 1013 is the chapter left to move back to "2".
        assertEquals(2, CtoApplication.getInstance().getNormalPrefs().getStorageLocation());
        assertEquals("2", row("1013").getFileSavePath());
        sdCard(Environment.MEDIA_MOUNTED, Intent.ACTION_MEDIA_MOUNTED);
        // Mounting the card again clears the notice.
        await(() -> notice.getText().length() == 0);
    }

    /**
     * Rebuilds the storage manager's volume list as the internal volume plus a removable SD volume
     * in the given state, then broadcasts the action with the SD root as its data. The internal
     * volume is read before the reset, because the reset empties the list it comes from.
     */
    private void sdCard(String state, String action) {
        StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume internal = shadowOf(sm).getStorageVolume(internalRoot);
        shadowOf(sm).resetStorageVolumeList();
        shadowOf(sm).addStorageVolume(internal);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd", sdRoot, "sd",
                android.os.Process.myUserHandle(), state).setIsRemovable(true).build());
        app.sendBroadcast(new Intent(action, Uri.fromFile(sdRoot)));
    }
}
