/*
 * Shows the two password-recovery fragments as swipeable tabs under a toolbar, phone first and
 * email second. It closes itself when a screen it launched reports a finished reset. The toolbar
 * back action finishes the activity, and the other toolbar callbacks do nothing.
 */
package com.evvifen.enterprise.personal.account.find_pwd;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.foundation.TabStateAdapter;
import com.evvifen.enterprise.foundation.activities.BaseActivity;
import com.evvifen.enterprise.views.ToolbarHelper;

public class FindPwdActivity extends BaseActivity implements ToolbarHelper.ToolbarListener {
    /**
     * Result code this activity hands back to its own caller after a reset completes.
     */
    public static final int RESULT_FIND_PWD = 17;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_find_pwd);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_common);
        ToolbarHelper helper = new ToolbarHelper(toolbar, this);
        helper.setTitle(R.string.find_pwd_text);

        ViewPager viewPager = (ViewPager) findViewById(R.id.activity_find_pwd_viewpager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.activity_find_pwd_tabs);
        setupPager(viewPager);
        // setupPager must run first so the tab layout finds an adapter to build its tabs from.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupPager(ViewPager viewPager){
        TabStateAdapter adapter = new TabStateAdapter(getSupportFragmentManager());
        // Insertion order fixes tab order: index 0 is the phone fragment and index 1 is the email
        // fragment.
        adapter.addFragment(MobileFindPwdFragment.newInstance(), getString(R.string.find_pwd_by_phone));
        adapter.addFragment(EmailFindPwdFragment.newInstance(), getString(R.string.find_pwd_by_email));
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onBack() {
        finish();
    }

    @Override
    public void onTitleClick() {

    }

    @Override
    public void onRightTextClick() {

    }

    @Override
    public void onRightClick() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to result code 1 with a RESULT_KEY extra that is non-zero; a missing extra
        // reads as 0 and is ignored. The incoming intent is forwarded unchanged under
        // RESULT_FIND_PWD (17), and then the activity finishes.
        if (resultCode == 1 && data != null) {
            int result = data.getIntExtra("RESULT_KEY", 0);
            if (result != 0) {
                setResult(RESULT_FIND_PWD, data);
                finish();
            }
        }
    }
}
