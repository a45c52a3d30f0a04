/*
 * Feeds a ViewPager from a ready-built list of ImageViews, one page per view, with each page
 * object being the view itself.
 */
package com.evvifen.enterprise.course.index;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

class ImagePagerAdapter extends PagerAdapter {

	private ArrayList<ImageView> imageViews;

	ImagePagerAdapter(ArrayList<ImageView> imageViews) {
		this.imageViews = imageViews;
	}

	public void setImages(ArrayList<ImageView> imageViews) {
		this.imageViews = imageViews;
		// Makes the pager call getCount again and rebuild its pages from the new list.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return imageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A view can have only one parent, so destroyItem must remove it before the same ImageView
		// is added again.
		container.addView(imageViews.get(position));
		return imageViews.get(position);
	}
}
