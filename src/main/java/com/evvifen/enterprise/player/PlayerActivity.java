/*
 * Full-screen host for playback. It reads the chapter and playback options from the launching
 * Intent and places a PlayerFragment built from them into player_container. Back presses go to the
 * fragment first, and the activity closes only when the fragment agrees.
 */
package com.evvifen.enterprise.player;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;

public class PlayerActivity extends AppCompatActivity {
    public static final String CONTENT_KEY = "content_key";
    public static final String CONTENT_LOCAL = "content_local";
    public static final String IS_FROM_STUDY_RECORD = "is_from_study_record";
    public static final String CHAPTER_PLAY_ENABLE = "CHAPTER_PLAY_ENABLE";
    /**
     * Senders must use this constant, because the key string is not spelled the same as the
     * constant's name.
     */
    public static final String LAST_POSITION = "LAST_POSTION";
    public static final String CHAPTER_KEY = "CHAPTER_KEY";
    public static final String TAG = "PlayerActivity";
    private String contentKey;
    private boolean contentLocal;
    private int lastPosition;
    private Chapter chapter;
    private boolean chapterPlayEnable;
    private PlayerFragment playerFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen flag is set before setContentView, so the layout is first drawn without
        // the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        readIntentExtras();
        setContentView(R.layout.player_activity_parent);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        playerFragment = PlayerFragment.newInstance(contentKey, contentLocal, lastPosition, chapter, chapterPlayEnable, false, true);
        transaction.replace(R.id.player_container, playerFragment);
        transaction.commit();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // Missing extras fall back to null for the chapter and content key, false for the two
        // flags and 0 for the last position.
        chapter = intent.getParcelableExtra(CHAPTER_KEY);
        contentKey = intent.getStringExtra(CONTENT_KEY);
        contentLocal = intent.getBooleanExtra(CONTENT_LOCAL, false);
        lastPosition = intent.getIntExtra(LAST_POSITION, 0);
        chapterPlayEnable = intent.getBooleanExtra(CHAPTER_PLAY_ENABLE, false);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }



    @Override
    public void onBackPressed() {
        // When onExitByBack returns false, the press is ignored here and the activity stays open.
        if (playerFragment.onExitByBack()) {
            super.onBackPressed();
            finish();
        }
    }
}
