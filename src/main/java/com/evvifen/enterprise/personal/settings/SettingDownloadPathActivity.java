/*
 * Lets the user pick where downloads are saved: device storage (stored location 2) or an external
 * SD card (stored location 1). onCreate checks the card's mount state, shows both storages' sizes,
 * checks the matching switch from the saved preference, and registers with MediaMountMonitor. Each
 * mount event posts a delayed message to RefreshHandler, which repeats the refresh and sync on the
 * main thread. Tapping a storage row checks its switch, and a pool thread then rewrites the save
 * path on matching chapter rows and queued downloads. The sdcardAvailable flag, set in
 * checkSdcardMounted, is read by most methods.
 */
package com.evvifen.enterprise.personal.settings;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.download.DownloadQueue;
import com.evvifen.enterprise.foundation.ThreadPools;
import com.evvifen.enterprise.foundation.activities.BaseActivity;
import com.evvifen.enterprise.receiver.MediaMountMonitor;
import com.evvifen.enterprise.utils.FormatUtils;
import com.evvifen.enterprise.utils.file.ChapterStore;
import com.evvifen.enterprise.utils.file.StorageUtils;
import com.evvifen.enterprise.utils.dimen.ViewUtils;
import com.evvifen.enterprise.views.customitem.CustomCheckBox;
import com.evvifen.enterprise.views.dialog.ConfirmDialog;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.lang.ref.WeakReference;

public class SettingDownloadPathActivity extends BaseActivity implements View.OnClickListener,
        MediaMountMonitor.MediaStateListener {
    private TextView externalStorageText;
    private TextView sdcardStorageText;
    private CustomCheckBox sdcardSwitch, externalSwitch;
    private TextView storageNoticeText;
    private RefreshHandler refreshHandler;
    /**
     * Starts true but is overwritten by checkSdcardMounted on the first refreshStorage call.
     */
    private boolean sdcardAvailable = true;
    private DbUtils dbManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_download_path);
        initTitleBar(getString(R.string.title_activity_change_download_directory), true, false);
        externalStorageText = (TextView) findViewById(R.id.storage_external);
        sdcardStorageText = (TextView) findViewById(R.id.storage_sdcard);
        View externalStorageBtn = findViewById(R.id.storage_external_ll);
        View sdcardStorageBtn = findViewById(R.id.storage_sdcard_ll);
        externalStorageBtn.setOnClickListener(this);
        sdcardStorageBtn.setOnClickListener(this);
        sdcardSwitch = (CustomCheckBox) findViewById(R.id.switches_storage_sdcard);
        externalSwitch = (CustomCheckBox) findViewById(R.id.switches_storage_external);

        refreshHandler = new RefreshHandler(this);

        try {
            // The switches must already be found by this point, because showStorageInfo unchecks
            // them when a storage is missing.
            refreshStorage(externalStorageText, sdcardStorageText);
            // The SD card row's enabled state is decided only here; later refreshes from
            // RefreshHandler don't change it.
            if (!sdcardAvailable) {
                sdcardStorageBtn.setEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This runs before the listener is attached below, so the initial setChecked calls don't
        // reach onSdcardSwitchChanged.
        syncStorageSwitches();
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton
                .OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checking acts: the other switch is unchecked, and that unchecking re-enters
                // this listener with isChecked false and does nothing. Example: checking the SD
                // switch with no card makes onSdcardSwitchChanged show a toast and check the
                // device switch. That re-entry unchecks the SD switch and stores 2.
                if (isChecked) {
                    //避免同时选中两个。
                    boolean sdcardChecked = (sdcardSwitch == buttonView);
                    boolean externalChecked = (externalSwitch == buttonView);
                    sdcardSwitch.setChecked(sdcardChecked);
                    externalSwitch.setChecked(externalChecked);
                    onSdcardSwitchChanged(sdcardChecked);
                }
            }
        };
        sdcardSwitch.setOnCheckedChangeListener(listener);
        externalSwitch.setOnCheckedChangeListener(listener);
        // dbManager is read later by the pool thread started in changeDownloadPath.
        dbManager = ChapterStore.getInstance().getDbHelper(this);
        MediaMountMonitor.getInstance().addListener(this);
    }

    private void refreshStorage(TextView deviceText, TextView sdcardText) throws Exception {
        checkSdcardMounted();
        if (!sdcardAvailable) {
            // The notice view is looked up only the first time a card is missing; until then, a
            // mounted card leaves nothing to clear.
            if (storageNoticeText == null) {
                storageNoticeText = (TextView) findViewById(R.id.change_storage_notice);
            }
            assert (storageNoticeText != null);
            storageNoticeText.setText(R.string.not_mount_any_device_notice);
        } else if (storageNoticeText != null) {
            storageNoticeText.setText(null);
        }
        showStorageInfo(sdcardAvailable, deviceText, sdcardText);
    }

    /**
     * 检查是否挂载了外置SD卡
     */
    private void checkSdcardMounted() {
        // A mounted card means StorageUtils.getExternalState() returned non-null.
        sdcardAvailable = StorageUtils.getExternalState() != null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering and clearing queued messages stop mount events and delayed refreshes from
        // reaching this destroyed activity.
        MediaMountMonitor.getInstance().removeListener(this);
        try {
            refreshHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sdcardSwitch = null;
        externalSwitch = null;
        refreshHandler = null;
    }

    /**
     * 根据存储选项来勾选
     */
    private void syncStorageSwitches() {
        // Stored values: 1 means SD card, 2 means device, -1 means unset. Any value other than 1
        // checks the device switch and saves 2. Example: stored 1 with the card removed unchecks
        // the device switch and leaves the SD switch as refreshStorage set it (unchecked), so
        // neither switch is checked and 1 stays stored.
        int storage = CtoApplication.getInstance().getNormalPrefs().getStorageLocation();
        switch (storage) {
            case 1: //sdcard
                externalSwitch.setChecked(false);
                if (sdcardAvailable) {
                    sdcardSwitch.setChecked(true);
                }
                break;
            case 2://external
                externalSwitch.setChecked(true);
                sdcardSwitch.setChecked(false);
                break;
            case -1://the default settings not select any storage path,then set the internal storage as default.
                externalSwitch.setChecked(true);
                sdcardSwitch.setChecked(false);
                CtoApplication.getInstance().getNormalPrefs().setStorageLocation(2);
                break;
            default:
                externalSwitch.setChecked(true);
                sdcardSwitch.setChecked(false);
                CtoApplication.getInstance().getNormalPrefs().setStorageLocation(2);
                break;
        }
    }

    /**
     * Called by the switch listener only after a switch became checked; false means the device
     * switch was the one checked.
     */
    private void onSdcardSwitchChanged(boolean sdcardChecked) {
        if (sdcardChecked) {
            if (sdcardAvailable) {
                CtoApplication.getInstance().getNormalPrefs().setStorageLocation(1);
            } else {
                ViewUtils.showToastText(getApplicationContext(), "您的设备未挂载外置SD卡,无法切换！");
                externalSwitch.setChecked(true);
            }
        } else {
            CtoApplication.getInstance().getNormalPrefs().setStorageLocation(2);
        }
    }

    /**
     * 显示存储信息
     */
    private void showStorageInfo(boolean sdcardAvailable, TextView deviceText, TextView sdcardText) {
        try {
            if (sdcardAvailable) {
                // Sizes come from StorageUtils and are formatted by FormatUtils.formatFileSize
                // into a total/free line.
                sdcardText.setText(String.format("外置存储:总共%s,剩余:%s", FormatUtils.formatFileSize(StorageUtils.getExternalTotalSize()),
                        FormatUtils.formatFileSize(StorageUtils.getExternalAvailableSize())));
            } else {
                sdcardText.setText("外置存储:未挂载");
                // Unchecking doesn't write the preference, because the listener acts only on
                // isChecked true.
                sdcardSwitch.setChecked(false);
            }

            // Device storage counts as available only when the primary external storage state
            // equals MEDIA_MOUNTED.
            boolean isExternalAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (!isExternalAvailable) {
                deviceText.setText("机身存储:未挂载");
                externalSwitch.setChecked(false);
            } else {
                deviceText.setText(String.format("机身存储:总共%s,剩余:%s", FormatUtils.formatFileSize(StorageUtils.getInternalTotalSize()),
                        FormatUtils.formatFileSize(StorageUtils.getInternalAvailableSize())));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(final View view) {
        // A confirmation dialog appears only while a card is mounted; it can't be dismissed by
        // back or outside touch, and its cancel button does nothing. Without a card the tap goes
        // straight through.
        if (sdcardAvailable) {
            ConfirmDialog cdg = new ConfirmDialog(this, getString(R.string.confirm),
                    getString(R.string.change_storage_dialog_notice),
                    getString(R.string.switch_btn_text), getString(R.string.dismiss_text), new ConfirmDialog.ButtonListener() {
                @Override
                public void onClickOKButton() {
                    onStorageOptionSelected(view);
                }

                @Override
                public void onClickCancelButton() {
                }
            });
            cdg.setCancelable(false);
            cdg.show();
        } else {
            onStorageOptionSelected(view);
        }
    }

    private void onStorageOptionSelected(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.storage_external_ll:
                try {
                    // Checking the device switch makes the listener store 2 before the saved paths
                    // are rewritten to 2.
                    externalSwitch.setChecked(true);
                    changeDownloadPath(2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.storage_sdcard_ll:
                try {
                    sdcardSwitch.setChecked(true);
                    // With no card, the path written is 2, and the listener has already reverted
                    // to the device switch with a toast.
                    changeDownloadPath(sdcardAvailable ? 1 : 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * 更改下载路径
     */
    private void changeDownloadPath(final int type) {
        // The database query and update run on ThreadPools.EXECUTOR, off the main thread.
        ThreadPools.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // This Chapter only carries the two values for the bulk update below; only
                    // localVersion and fileSavePath are written.
                    final Chapter chapter = new Chapter();
                    chapter.setLocalVersion("1.2.0");
                    chapter.setFileSavePath(String.valueOf(type));
                    // Matches rows for the current user with size 0 and state neither 3 nor 4; the
                    // same filter drives both the queue update and the table update.
                    WhereBuilder fileType = WhereBuilder.b("user_id", "=", CtoApplication.getInstance().getNormalPrefs().getUserId())
                            .and("size", "=", 0).and("state", "!=", 3).and("state", "!=", 4);

                    try {
                        // For each matching row, the in-memory DownloadQueue is given the same
                        // path. A failure here, such as a lessonId that isn't an integer, stops
                        // the remaining queue updates, but the table update still runs.
                        for (com.lidroid.xutils.db.table.DbModel row : dbManager.findDbModelAll(com.lidroid.xutils.db.sqlite.Selector.from(Chapter.class).where(fileType).select(new String[]{"lessonId"}))) {
                            String lessonId = row.getString("lessonId");
                            DownloadQueue.getInstance().setChapterSavePath(Integer.parseInt(lessonId), String.valueOf(type));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dbManager.update(chapter, fileType, "localVersion", "fileSavePath");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onMediaState(int status) {
        try {
            // Every mount event queues a what=0 message 400 ms ahead. After the first one is
            // handled, removeMessages drops the rest, so a burst of events inside the delay yields
            // one refresh.
            refreshHandler.sendMessageDelayed(refreshHandler.obtainMessage(0), 400);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, with only a weak reference to the activity, so queued messages don't keep a
     * destroyed activity alive.
     */
    private static class RefreshHandler extends Handler {

        final WeakReference<SettingDownloadPathActivity> activityRef;

        RefreshHandler(SettingDownloadPathActivity activity) {
            activityRef = new WeakReference<SettingDownloadPathActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // If the activity has been collected, get() returns null; the resulting exception
                // is caught and only printed.
                activityRef.get().refreshStorage(activityRef.get().externalStorageText,
                        activityRef.get().sdcardStorageText);
                activityRef.get().syncStorageSwitches();
                removeMessages(msg.what);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
