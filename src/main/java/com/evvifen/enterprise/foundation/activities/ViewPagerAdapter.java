/*
 * Pages a fixed list of prebuilt views in a ViewPager. Each view is added to the pager when its
 * position is instantiated and removed when it is destroyed. The view itself is the page key, so
 * isViewFromObject is an identity check, and no page state is saved or restored.
 */
package com.evvifen.enterprise.foundation.activities;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {

	/**
	 * Shared by reference with the caller, and getCount reads its size on each call, so it must be
	 * non-null.
	 */
	public ArrayList<View> views;
	
	public ViewPagerAdapter(ArrayList<View> vlist) {
		super();
		views = vlist;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		try {
			// Skips positions beyond the list, which can occur if the list shrinks while pages are
			// still attached.
			if(views != null && position < views.size()){
				((ViewPager) container).removeView(views.get(position));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void finishUpdate(View container) {
		
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(views.get(position), 0);
		return views.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

}
