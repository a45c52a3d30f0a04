/*
 * Hosts the download manager screen in a full-screen FrameLayout built in code. On first creation
 * it adds a DownloadFragment made with the intent's course-detail flag. On recreation it takes the
 * fragment back from the saved state under SAVED_FRAGMENT_KEY, which onSaveInstanceState writes.
 * The back key goes to the fragment first, and the activity finishes when the fragment does not
 * handle it.
 */
package com.evvifen.enterprise.download;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.foundation.activities.BaseActivity;

/**
 * 下载管理
 */
public class DownloadActivity extends BaseActivity {

    /**
     * Bundle key under which the fragment reference is saved by onSaveInstanceState and read back
     * in onCreate.
     */
    public static final String SAVED_FRAGMENT_KEY = "DownloadActivity";
    public static final String IS_FROM_COURSE_DETAIL_KEY = "is_from_course_detail";
    public static final String COURSE_ID_KEY = "course_id_key";

    private DownloadFragment downloadFragment;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container needs an id so fragment transactions and the fragment manager can find it
        // through R.id.download_content_view_id.
        FrameLayout frameLayout = new FrameLayout(this);
        //为FrameLayout设置Id
        frameLayout.setId(R.id.download_content_view_id);
        // A missing extra defaults to false and is passed on to DownloadFragment.newInstance.
        boolean fromDetail = getIntent().getBooleanExtra(IS_FROM_COURSE_DETAIL_KEY, false);
        setContentView(frameLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        //创建该fragment
        if (savedInstanceState == null) {
            downloadFragment = DownloadFragment.newInstance(fromDetail);
            transaction.add(R.id.download_content_view_id, downloadFragment).commit();
        } else {
            try {
                // Restoring can leave downloadFragment null, and a thrown error is only printed;
                // with a null fragment, onKeyDown passes the back key to the base class.
                downloadFragment = (DownloadFragment) getSupportFragmentManager().getFragment(savedInstanceState, SAVED_FRAGMENT_KEY);
                transaction.show(downloadFragment);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (downloadFragment != null) {
            getSupportFragmentManager().putFragment(outState, SAVED_FRAGMENT_KEY, downloadFragment);
        }
    }


    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && downloadFragment != null) {
            // When handleBackKey returns false, the activity finishes and this returns true; when
            // it returns true, this returns false.
            boolean handled = downloadFragment.handleBackKey(keyCode);
            if (!handled) {
                finish();
            }
            return !handled;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override protected void onPause() {
        super.onPause();
    }
}
