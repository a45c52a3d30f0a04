/*
 * Shows the add-offline-download screen by inflating a layout that holds download_frame and
 * placing a DownloadFragment in it; the back key gets the default activity handling.
 */
package com.evvifen.enterprise.download;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.foundation.activities.BaseActivity;

/**
 * 添加离线下载界面
 */
public class AddDownloadActivity extends BaseActivity {

    private FrameLayout downloadFrame;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_download);
        downloadFrame = (FrameLayout) findViewById(R.id.download_frame);
        DownloadFragment df = new DownloadFragment();
        // replace swaps out any fragment already in the frame, so each onCreate ends with one
        // fresh DownloadFragment there.
        getSupportFragmentManager().beginTransaction().replace(R.id.download_frame, df).commit();
    }


    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
