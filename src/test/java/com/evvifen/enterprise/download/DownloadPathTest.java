package com.evvifen.enterprise.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.personal.settings.SettingDownloadPathActivity;
import com.evvifen.enterprise.views.customitem.CustomCheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** J26: the download path setting - the SD card chosen and stored, the chapters not begun moved there. */
public class DownloadPathTest extends DownloadTestBase {

    @Test
    public void theSdCardChosenIsStoredAndThePendingChaptersGoThere() throws Exception {
        queue("1011", "1012", "1013");
        binder().multiStop(Arrays.asList(row("1012"), row("1013")));
        await(() -> row("1011").getState() == 3);
        assertEquals(2, row("1012").getState());

        SettingDownloadPathActivity activity = Robolectric.buildActivity(SettingDownloadPathActivity.class).setup().get();
        CustomCheckBox sdSwitch = (CustomCheckBox) activity.findViewById(R.id.switches_storage_sdcard);
        CustomCheckBox internalSwitch = (CustomCheckBox) activity.findViewById(R.id.switches_storage_external);
        assertTrue(internalSwitch.isChecked());

        activity.findViewById(R.id.storage_sdcard_ll).performClick();
        confirmDialog();

        assertTrue(sdSwitch.isChecked());
        assertFalse(internalSwitch.isChecked());
        assertEquals(1, CtoApplication.getInstance().getNormalPrefs().getStorageLocation());
        await(() -> "1".equals(row("1012").getFileSavePath()) && "1".equals(row("1013").getFileSavePath()));
        assertEquals("2", row("1011").getFileSavePath());

        binder().resume("1012");
        await(() -> row("1012").getState() == 3);
        assertFiles(chapterDir(sdRoot, "101", "1012"), "index.m3u8", "seg0.ts", "seg3.ts");
        assertFiles(chapterDir(internalRoot, "101", "1011"), "index.m3u8", "seg2.ts");
    }
}
