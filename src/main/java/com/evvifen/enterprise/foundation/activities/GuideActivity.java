/*
 * Runs a four-page image walkthrough in a ViewPager, with pages built by createGuidePage and a
 * start button that appears only once the last page is selected. Page selection calls
 * updateIndicators, which keeps one indicator disabled as the current-page marker and toggles the
 * button; the button hands off to startSignIn. Every launch from this screen, and its finish, are
 * paired with a slide-from-bottom transition. When a result with code 33 arrives, onActivityResult
 * either closes the walkthrough or opens MainActivity and finishes.
 */
package com.evvifen.enterprise.foundation.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.dimen.ViewUtils;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private View startButton;
    private ImageView[] indicatorViews;

    /**
     * Inflates with a null parent, so the container gets its layout params from whichever pager
     * adds it. With fitXY the image is stretched to fill both dimensions regardless of aspect
     * ratio; otherwise the layout's own scale type and size are kept. Every call in onCreate
     * passes false.
     */
    public static View createGuidePage(Context context, int imageRes, boolean fitXY) {
        View guideImgContainer = LayoutInflater.from(context).inflate(R.layout.guide_image_container, null, false);
        ImageView imgView = (ImageView) guideImgContainer.findViewById(R.id.guide_image_container_iv);
        if (fitXY) {
            LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            imgView.setScaleType(ImageView.ScaleType.FIT_XY);
            imgView.setLayoutParams(containerLayoutParams);
        }
        imgView.setImageResource(imageRes);
        return guideImgContainer;
    }

    private void navigateToMain(boolean showNewUserDialog) {
        Intent intent = new Intent(this, MainActivity.class);
        // Finishing right after the launch keeps the walkthrough out of the back stack, so Back
        // from the main screen does not return here.
        intent.putExtra("show_new_user_dialog", showNewUserDialog);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        updateIndicators(position);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called right after super.onCreate so the entering animation applies to this screen's own
        // appearance.
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.activity_stay);
        setContentView(R.layout.guide_activity);
        // Translucent system bars are requested only from API 21, letting the guide images draw
        // behind the status and navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        ArrayList<View> views = new ArrayList<>();
        views.add(createGuidePage(this, R.drawable.guide_1_front, false));
        views.add(createGuidePage(this, R.drawable.guide_2_front, false));
        views.add(createGuidePage(this, R.drawable.guide_3_front, false));
        views.add(createGuidePage(this, R.drawable.guide_4_front, false));
        startButton = findViewById(R.id.btn_start);
        startButton.setOnClickListener(this);
        ViewPagerAdapter adaptor = new ViewPagerAdapter(views);
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(adaptor);
        viewPager.setOnPageChangeListener(this);
        // One indicator per page, so adding a page to the list also adds a dot. Example: four
        // pages give four dots, with the left margin applied to the three after the first.
        indicatorViews = new ImageView[views.size()];
        try {
            int mWidth = ViewUtils.getDimen(this, R.dimen.guide_indicator_size);
            int leftMargin = ViewUtils.getDimen(this, R.dimen.guide_indicator_margin);
            for (int i = 0; i < indicatorViews.length; i++) {
                ImageView imageView = new ImageView(this);
                LinearLayout.LayoutParams guideLayoutParams = new LinearLayout.LayoutParams(mWidth, mWidth);
                imageView.setLayoutParams(guideLayoutParams);
                imageView.setImageResource(R.drawable.page_indicator_bg);
                if (i != 0) {
                    guideLayoutParams.leftMargin = leftMargin;
                }
                indicatorViews[i] = imageView;
                indicatorViews[i].setEnabled(true);
            }

            // The pager starts on page 0, so its dot begins disabled to match what
            // updateIndicators would set.
            indicatorViews[0].setEnabled(false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_stay, R.anim.slide_out_to_bottom);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        // Overriding both start methods means every activity launched from here, including
        // MainActivity through navigateToMain, slides in from the bottom.
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, storing 3 under "isFirstLoad" through BaseActivity's saveInt.
        saveInt("isFirstLoad", 3);
    }

    /**
     * Resets all dots to enabled, then disables only the one at position. Example: with four
     * pages, position 3 disables the last dot and counts as the last page, while position 1 leaves
     * the button hidden.
     */
    public void updateIndicators(int position) {
        boolean isLastPage = false;
        for (int i = 0; i < indicatorViews.length; i++) {
            indicatorViews[i].setEnabled(true);
        }
        indicatorViews[position].setEnabled(false);
        if (position == indicatorViews.length - 1) {
            isLastPage = true;
        }
        // the start button is shown only on the last page
        startButton.setVisibility(isLastPage ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code is ignored. With data, an exit_app extra of true closes the
        // walkthrough; otherwise it moves on to MainActivity only if Constant.isLogin reports a
        // login, and stays here if not. Without data it always moves on. MainActivity's double
        // Back sets this same code with exit_app true.
        if (resultCode == 33) {
            if (data != null) {
                if (data.getBooleanExtra("exit_app", false)) {
                    finish();
                }
                else if (Constant.isLogin()) {
                    navigateToMain(false);
                }
            }
            else {
                navigateToMain(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start:
                startSignIn(this, true);
                break;
        }
    }

}
