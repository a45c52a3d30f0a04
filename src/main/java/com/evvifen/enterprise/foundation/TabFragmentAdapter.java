/*
 * Backs a ViewPager with fragments and titles added at runtime, serving each position from two
 * parallel lists.
 */
package com.evvifen.enterprise.foundation;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态生成 fragment 适配器.
 */
public class TabFragmentAdapter extends FragmentPagerAdapter {

    /**
     * The two lists are separate. A null title is stored as an empty string, so titles match
     * fragment positions.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Positions index straight into the list; a position outside 0..getCount()-1 throws
        // IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles == null ? "" : titles.get(position);
    }

    /**
     * Adding does not call notifyDataSetChanged, unlike clear.
     */
    public void addFragment(@NonNull Fragment fragment, String title) {
        fragments.add(fragment);
        if (title != null) {
            titles.add(title);
        } else {
            titles.add("");
        }
    }

    public void clear() {
        fragments.clear();
        titles.clear();
        // Notifying after both lists are emptied makes the pager see a count of zero.
        notifyDataSetChanged();
    }
}
