/*
 * Defines the index screen's MVP contract: a view that supplies paging and filter values and
 * receives counts, ads and lists, and a presenter driven by a single load().
 */
package com.evvifen.enterprise.course.index;

import com.evvifen.enterprise.BusinessCallback;

import java.util.ArrayList;

/**
 * MVP契约
 * <p/>
 * IndexView
 * IndexPresenter
 */
interface IndexContract {

	/**
	 * 管理View
	 */
	interface IndexView<T> extends BusinessCallback<T> {

		/**
		 * MyCoursePresenter compares getType() with TYPE_COURSE to choose the success callback;
		 * any other value takes the package path.
		 */
		String TYPE_COURSE = "1";
		String TYPE_PACKAGE = "2";

		@Override
		void onBusinessFailed(String errInfo, String type);

		boolean isRefreshing();

		int getPage();

		void showAds(ArrayList<Advertise> advertiseList);

		void showCounts(String courseCount, String packageCount);

		boolean isCourseLoadMore();

		boolean isPackageLoadMore();

		void showPackages(T packageList);

		void setTotalPage(int totalPage);

		String getCourseType();

		String getCourseId();

		String getPackId();

		String getStudyId();

		String getDiffId();

		String getStatus();

		String getType();
	}

	/**
	 * 管理Model
	 */
	interface IndexPresenter {
		void load();
	}
}
