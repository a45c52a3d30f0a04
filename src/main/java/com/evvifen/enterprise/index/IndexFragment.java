/*
 * Runs a two-tab home screen: one tab lists courses and the other lists packages. Each tab has its
 * own swipe-refresh list, loading view, paging counters, filter check boxes and filter panel, and
 * the panel is hosted in a CourseFilterFragment. Taps, pulls, scrolls and filter picks all lead to
 * loadFirstPage or loadMore*. These call the shared resource presenter with the shown tab's
 * category, sub-category, sort and difficulty. Results come back through the CourseListView
 * callbacks, filter lists arrive through CategoryFilterCallback, and panel choices arrive through
 * FilterListener. The type strings "1" and "2" pick course or package state, and many methods read
 * viewPager.getCurrentItem(), so onViewCreated must wire the views before anything else runs.
 */
package com.evvifen.enterprise.index;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evvifen.enterprise.BaseFragment;
import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.course_list.CourseListAdapter;
import com.evvifen.enterprise.course.course_list.ICourseItem;
import com.evvifen.enterprise.course.course_list.filter.CourseFilterContract;
import com.evvifen.enterprise.course.course_list.filter.CourseFilterFragment;
import com.evvifen.enterprise.course.course_list.filter.CourseFilterPresenter;
import com.evvifen.enterprise.course.course_list.filter.Category;
import com.evvifen.enterprise.foundation.activities.BaseActivity;
import com.evvifen.enterprise.personal.UserInfoBean;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.file.KeyValueStore;
import com.evvifen.enterprise.views.LoadingView;
import com.evvifen.enterprise.views.RoundedCornersTransformation;

import java.util.ArrayList;
import java.util.HashMap;

public class IndexFragment extends BaseFragment implements View.OnClickListener, CourseContract.CourseListView, CourseFilterFragment.FilterListener, CourseFilterContract.CategoryFilterCallback<ArrayList<Category>> {
    /**
     * Type code for the course tab. The package tab uses the literal "2" throughout, and getType
     * maps pager position 0 to this value and any other position to "2".
     */
    private final String filter_1 = "1";
    /**
     * Filled by refreshUserInfo from the encrypted system prefs key "bus_img" and loaded into
     * userIconView.
     */
    private String busImageUrl;
    /**
     * Read by refreshUserInfo from the encrypted chapter prefs. The welcome text is only set when
     * this is non-null.
     */
    private String realName;
    private TabLayout tabLayout;

    /**
     * Serves a fixed list of prebuilt page views in the order they were added: position 0 is the
     * course page and position 1 the package page. Titles come from pageTitleIds by position, so
     * only two pages can have titles.
     */
    private static class TabPagerAdapter extends PagerAdapter {
        private final ArrayList<View> pageViews = new ArrayList<>();

        /**
         * Each title is a format string that takes one argument, the item count passed through
         * setTitleArgs.
         */
        private final int[] pageTitleIds = new int[]{
                R.string.tab_course_format,
                R.string.tab_pack_format,
        };
        /**
         * Both counts show as "0" until setCounts supplies real values.
         */
        private String courseTitleArg = "0";
        private String packTitleArg = "0";
        public void addPage(View view) {
            pageViews.add(view);
        }

        void setTitleArgs(String courseTitleArg, String packTitleArg) {
            this.courseTitleArg = courseTitleArg;
            this.packTitleArg = packTitleArg;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position indexes pageTitleIds directly, so any position above 1 throws
            // ArrayIndexOutOfBoundsException. For example, with a count of "12" the course title
            // is this string formatted with "12".
            String title = CtoApplication.getInstance().getString(pageTitleIds[position]);
            if (position == 0) {
                return String.format(title, courseTitleArg);
            } else {
                return String.format(title, packTitleArg);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page view is only detached here, never discarded. instantiateItem reattaches the
            // same instance, so list scroll position and adapters survive.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The stored view is added and also returned as the page key, which is why
            // isViewFromObject can compare by identity.
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity works because instantiateItem returns the view itself as the key object.
            return view == object;
        }
    }
    private ViewPager viewPager;
    private FrameLayout courseListPage;
    private FrameLayout packListPage;
    private CourseListAdapter courseAdapter;
    /**
     * Page counters are 1-based. loadFirstPage resets them to 1, load-more adds one, and a failed
     * load-more subtracts one again.
     */
    private int coursePage = 1;
    private int packPage = 1;
    /**
     * Set by setPageTotal. They stay 0 until the first response, so canLoadMore* is false before
     * then.
     */
    private int courseTotalPages;
    private int packTotalPages;
    /**
     * True while a load-more request is in flight. This blocks repeated requests from further
     * scroll events and tells show*List to hide the footer.
     */
    private boolean courseLoadingMore;
    private boolean packLoadingMore;
    private CourseListAdapter packAdapter;
    /**
     * Kept so that BaseActivity.showEmptyView can reuse it and removeEmptyView can take it off the
     * page again.
     */
    private View courseEmptyView;
    private View packEmptyView;

    /**
     * Only hides the list footer that load-more showed. Any type other than "1" is treated as the
     * package list.
     */
    private void stopLoading(String mType) {
        if (filter_1.equals(mType)) {

            courseAdapter.setShowFooter(false);

        } else {
            packAdapter.setShowFooter(false);
        }

    }

    /**
     * The layout manager is returned because each list's scroll listener needs it to read visible
     * positions.
     */
    private LinearLayoutManager setupLayoutManager(RecyclerView recyclerView) {
        recyclerView.setVerticalScrollBarEnabled(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        return layoutManager;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void setCounts(String courseCount, String packCount) {
        // The counts are stored first, and then each tab's text is set directly from getPageTitle
        // so the new numbers appear without rebuilding the tabs.
        tabAdapter.setTitleArgs(courseCount, packCount);
        int currentItem = viewPager.getCurrentItem();
        try {
            tabLayout.getTabAt(0).setText(tabAdapter.getPageTitle(0));
            tabLayout.getTabAt(1).setText(tabAdapter.getPageTitle(1));
            // The label passed to the visible tab's adapter is the sub-category name if one is
            // chosen, otherwise the level-one name. For example, on the course tab with
            // courseCateName null and courseCateDefault "全部", this calls setFilter(courseCount,
            // "全部", 0).
            if (currentItem == 0) {
                if (courseCateName == null) {
                    currentCateName = courseCateDefault;
                } else {
                    currentCateName = courseCateName;
                }
                courseAdapter.setFilter(courseCount, currentCateName, 0);
            } else {
                if (packCateName == null) {
                    currentCateName = packCateDefault;
                } else {
                    currentCateName = packCateName;
                }

                packAdapter.setFilter(packCount, currentCateName, 1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A single presenter serves both tabs. It gets this fragment as its view, and requestResources
     * takes no page argument; the page is exposed separately through getPage.
     */
    private final CourseContract.ResourceRequester coursePresenter = new CourseResourcePresenter(this);
    @Override
    public void showPackages(Object data) {
        // Unchecked cast: the data must be an ArrayList of ICourseItem, or showPackList fails with
        // ClassCastException.
        showPackList((ArrayList<ICourseItem>) data);
    }

    @Override
    public void onBusinessSuccess(Object data) {
        // Successful results are routed to the course list; package results arrive through
        // showPackages.
        showCourseList((ArrayList<ICourseItem>) data);
    }

    @Override
    public void showAdvertises(ArrayList list) {

    }



    @Override
    public void setPageTotal(int pageTotal) {
        // The total is stored under whichever tab is shown when this is called.
        if (getType().equals(filter_1)) {
            courseTotalPages = pageTotal;
        } else {
            packTotalPages = pageTotal;
        }
    }

    /**
     * Hides the loading view, then shows or removes the empty view by list size. The list must be
     * non-null because size() is called on it.
     */
    public void showCourseList(ArrayList<ICourseItem> list) {
        setWaitGone(courseLoadingView, courseRefresh);
        if (list.size() == 0) {
            courseEmptyView = ((BaseActivity) getActivity()).showEmptyView(courseListPage, courseEmptyView, R.string.course_data_empty);
        } else {
            ((BaseActivity) getActivity()).removeEmptyView(courseListPage, courseEmptyView);
        }
        courseAdapter.setData(list);
        // When this response answers a load-more request, the footer is hidden and the flag is
        // cleared so canLoadMoreCourse can allow the next page.
        if (isLoadMoreCourses()) {
            stopLoading(filter_1);
            courseLoadingMore = false;
        }
        // The pull-to-refresh spinner is stopped for both first-page and load-more responses.
        courseRefresh.setRefreshing(false);
    }

    /**
     * Mirrors showCourseList for the package page, using type "2" to hide the package footer.
     */
    public void showPackList(ArrayList<ICourseItem> list) {
        setWaitGone(packLoadingView, packRefresh);
        if (list.size() == 0) {
            packEmptyView = ((BaseActivity) getActivity()).showEmptyView(packListPage, packEmptyView, R.string.pack_data_empty);
        } else {
            ((BaseActivity) getActivity()).removeEmptyView(packListPage, packEmptyView);
        }
        packAdapter.setData(list);
        if (isLoadMorePackages()) {
            stopLoading("2");
            packLoadingMore = false;
        }
        packRefresh.setRefreshing(false);
    }

    @Override
    public boolean isLoadMoreCourses() {
        return courseLoadingMore;
    }
    @Override
    public boolean isLoadMorePackages() {
        return packLoadingMore;
    }

    /**
     * Stops the spinner and shows the network state on the failing tab. Any type other than "1" is
     * handled as the package tab.
     */
    @Override
    public void onBusinessFailed(String desc, String type) {
        if (filter_1.equals(type)) {
            courseRefresh.setRefreshing(false);
            showNetWorkState(courseLoadingView, courseRefresh);
            ((BaseActivity)getActivity()).removeEmptyView(courseListPage, courseEmptyView);
            // loadMore* increments the page before requesting, so a failed load-more rolls it
            // back. For example, coursePage 3 becomes 2, and the next scroll to the bottom asks
            // for page 3 again.
            if (courseLoadingMore) {
                coursePage -= 1;
            }
            courseLoadingMore = false;
        } else {
            packRefresh.setRefreshing(false);
            showNetWorkState(packLoadingView, packRefresh);
            ((BaseActivity)getActivity()).removeEmptyView(packListPage, packEmptyView);
            if (packLoadingMore) {
                packPage -= 1;
            }
            packLoadingMore = false;
        }
    }

    @Override
    public boolean isRefreshing() {
        return false;
    }

    @Override
    public String getType() {
        // Before onViewCreated sets viewPager, this defaults to the course type.
        if (viewPager != null) {
            return viewPager.getCurrentItem() == 0 ? filter_1 : "2";
        }
        return filter_1;
    }

    @Override
    public int getPage() {
        // Returns the counter for the shown tab, which the presenter can read through this view.
        return filter_1.equals(getType()) ? coursePage : packPage;
    }

    //课程
    private FrameLayout courseFilterContainer;
    private FrameLayout packFilterContainer;
    private CheckBox courseCateCheck, courseSortCheck, courseFilterCheck;
    private View rootView;
    private Bundle savedBundle;
    private CheckBox packCateCheck, packSortCheck;
    /**
     * A CheckBox toggles itself before its click listener runs, so isChecked() here already holds
     * the new state. Each button unchecks its siblings so only one panel mode is active per tab.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.course_list_cate_btn:
                // Categories arrive asynchronously in onCategoryList, which fills both levels of
                // the panel once they are loaded.
                if (cateList == null) {
                    filterPresenter.loadFilters(filter_1);
                    courseFilter.setCateOneList(cateList);
                }
                //点击分类按钮，将排序按钮状态修改
                courseSortCheck.setChecked(false);
                // courseSortType is only ever set to "1" or String.valueOf(id), so Integer.valueOf
                // always gets a decimal string here.
                updateCourseSortArrow(Integer.valueOf(courseSortType), false);

                courseFilterCheck.setChecked(false);
                if (courseCateCheck.isChecked()) {
                    // true means category mode, which gives the panel half the screen height; sort
                    // and difficulty use wrap-content height.
                    showFilterPanel(true);
                    courseFilter.showCate();
                } else { //隐藏
                    hideFilterPanels();
                }
                break;
            case R.id.course_list_sort_btn:
                courseCateCheck.setChecked(false);
                courseFilterCheck.setChecked(false);
                if (courseSortCheck.isChecked()) {
                    showFilterPanel(false);
                    courseFilter.showSort();
                    // An open sort panel is marked by a blue arrow; closing it turns the arrow
                    // grey again.
                    updateCourseSortArrow(Integer.valueOf(courseSortType), true);


                } else { //隐藏
                    hideFilterPanels();
                    updateCourseSortArrow(Integer.valueOf(courseSortType), false);
                }

                break;
            case R.id.course_list_filter_btn:
                // Difficulty options arrive asynchronously in onDiffList, which pushes them into
                // the course filter.
                if (filterCateList == null) {
                    filterPresenter.loadFilters("1");
                    courseFilter.setDifficultList(filterCateList);
                }
              //难度按钮
                courseSortCheck.setChecked(false);
                updateCourseSortArrow(Integer.valueOf(courseSortType), false);
                courseCateCheck.setChecked(false);
                if (courseFilterCheck.isChecked()) {
                    showFilterPanel(false);
                    courseFilter.showDifficulty();
                } else { //隐藏
                    hideFilterPanels();
                }

                break;

            case R.id.pack_list_cate_btn:
                //点击分类按钮，将排序按钮状态修改
                packSortCheck.setChecked(false);
                updatePackSortArrow(Integer.valueOf(packSortType), false);
                if (packCateCheck.isChecked()) {
                    showFilterPanel(true);
                    packFilter.showCate();
                } else { //隐藏
                    hideFilterPanels();
                }
                break;
            case R.id.pack_list_sort_btn:
                if (cateList == null) {
                    packFilter.setCateOneList(cateList);
                }
                packCateCheck.setChecked(false);
                if (packSortCheck.isChecked()) {
                    showFilterPanel(false);
                    packFilter.showSort();
                    updatePackSortArrow(Integer.valueOf(packSortType), true);


                } else { //隐藏
                    updatePackSortArrow(Integer.valueOf(packSortType), false);
                    hideFilterPanels();
                }
                break;
            // A tap that reaches the course panel's container clears the sub-category, reloads the
            // first page, closes the panel and resets all three course buttons.
            case R.id.filter_container:
                courseSubCateId = "";
                loadCurrentTab();

                hideFilterPanels();
                courseCateCheck.setChecked(false);
                courseSortCheck.setChecked(false);
                courseFilterCheck.setChecked(false);
                updateCourseSortArrow(Integer.valueOf(courseSortType), false);
                break;
            // The package version reloads without clearing packSubCateId.
            case R.id.filter_pack_container:
                loadCurrentTab();
                hideFilterPanels();
                packSortCheck.setChecked(false);
                packCateCheck.setChecked(false);
                updatePackSortArrow(Integer.valueOf(packSortType), false);
                break;
            default:
                break;
        }
    }

    /**
     * Sub-category names. They are null when no level-two choice is active, and setCounts then
     * falls back to the level-one name below.
     */
    private String courseCateName;
    private String packCateName;
    /**
     * Level-one category names. They start as "全部" and are replaced by the value from
     * onCateOneChanged.
     */
    private String courseCateDefault = "全部";
    private String packCateDefault = "全部";
    /**
     * Holds the last list from onCategoryList. It stays null until the first category load
     * completes, and is set even when the filters are not yet created.
     */
    private ArrayList<Category> cateList;

    @Override
    public void onCateOneChanged(String id, String value) {
        // Only a non-null value changes course state. Any value clears the sub-category; choosing
        // "全部" also closes the panel. Any other value leaves the panel and checks as they are.
        if (viewPager.getCurrentItem() == 0) {
            if (value != null) {
                courseCateDefault = value;
                courseCateName = null;
                if ("全部".equals(value)) {
                    courseCateId = id;
                    courseSubCateId = "";
                    loadCurrentTab();
                    resetChecks();
                    courseCateCheck.setText(value);
                } else {
                    courseSubCateId = "";
                    courseCateId = id;
                    loadCurrentTab();
                    courseCateCheck.setText(value);
                }
            }
        } else {
            // Unlike the course branch, these two assignments run before the null check, so a null
            // value clears both the level-one name and the sub-category name.
            packCateDefault = value;
            packCateName = null;
            if (value != null) {
                if ("全部".equals(value)) {
                    packCateId = id;
                    packSubCateId = "";
                    loadCurrentTab();
                    resetChecks();
                    packCateCheck.setText(value);
                } else {
                    packSubCateId = "";
                    packCateId = id;
                    loadCurrentTab();
                    packCateCheck.setText(value);
                }
            }
        }
    }

    /**
     * The sub-category name is stored even when null. Only a non-null value sets the sub-category
     * id, reloads the first page and closes the panel. For example, choosing id "12" reloads with
     * the current level-one id and sub-category "12".
     */
    @Override
    public void onCateTwoChanged(String id, String value) {
        if (viewPager.getCurrentItem() == 0) {
            courseCateName = value;
            if (value != null) {
                courseSubCateId = id;
                loadCurrentTab();
                resetChecks();
                courseCateCheck.setText(value);
            }
        } else {
            packCateName = value;
            if (value != null) {
                packSubCateId = id;
                loadCurrentTab();
                resetChecks();
                packCateCheck.setText(value);
            }
        }
    }

    /**
     * Request parameters for each tab, passed to requestResources exactly as stored.
     * resetAllFilters restores these same defaults.
     */
    private String courseCateId = "";
    private String courseSubCateId = "";
    private String courseSortType = "1";
    private String packCateId = "";
    private String packSubCateId = "";
    private String packSortType = "1";

    /**
     * The sort id becomes the tab's sort type. A value of 2 later shows an up arrow and any other
     * value a down arrow. A null value leaves everything unchanged.
     */
    @Override
    public void onSortChanged(int id, String value) {
        if (viewPager.getCurrentItem() == 0) {
            if (value != null) {
                courseSortType = String.valueOf(id);
                loadCurrentTab();
                resetChecks();
            }
        } else {
            if (value != null) {
                packSortType = String.valueOf(id);
                loadCurrentTab();
                resetChecks();
            }
        }
    }

    @Override
    public void onHardChanged(int id) {

    }

    /**
     * Difficulty exists only for the course tab. On the package tab, courseDifficulty is set to
     * "0" without reloading or changing the course label.
     */
    @Override
    public void onDifficultSortChanged(int id, String value) {
        if (viewPager.getCurrentItem() == 0) {
            if (value != null) {
                courseDifficulty = String.valueOf(id);
                loadCurrentTab();
                resetChecks();
                courseFilterCheck.setText(value);
            }
        } else {
            courseDifficulty = "0";
        }
    }

    @Override
    public void onConditionChanged(int id) {

    }

    @Override
    public void onConfirm() {

    }
    /**
     * Starts at "1", and resetAllFilters sets it back to "1". Package requests always send "0"
     * instead.
     */
    private String courseDifficulty = "1";
    /**
     * Picks one of four arrows from two inputs: clicked gives blue text and arrow, otherwise grey;
     * sortType 2 points up, anything else down. For example, sortType 1 and clicked true gives
     * ic_arrow_down_blue_9dp. The arrow sits to the right of the text with 5 px padding.
     */
    private void updatePackSortArrow(int sortType, boolean clicked) {
        if (clicked) {
            packSortCheck.setTextColor(Color.parseColor("#0086ff"));
            if (2 == sortType) {
                packArrowRes = R.drawable.ic_arrow_up_blue_9dp;
            } else {
                packArrowRes = R.drawable.ic_arrow_down_blue_9dp;
            }
        } else {
            packSortCheck.setTextColor(Color.parseColor("#333333"));
            if (2 == sortType) {
                packArrowRes = R.drawable.ic_arrow_up_grey_9dp;
            } else {
                packArrowRes = R.drawable.ic_arrow_down_grey_9dp;
            }
        }
        Drawable mDrawable = getResources().getDrawable(packArrowRes);
        packSortCheck.setCompoundDrawablesWithIntrinsicBounds(null, null, mDrawable, null);
        packSortCheck.setCompoundDrawablePadding(5);

    }

    /**
     * The list is cached before the early returns so click handlers can tell it has arrived even
     * if the panels do not exist yet.
     */
    @Override
    public void onCategoryList(ArrayList<Category> data) {
        cateList = data;
        if (courseFilter == null || packFilter == null) {
            return;
        }
        if (data == null || data.size() == 0) {
            return;
        }
        // Maps each parent cate_id to its child list, and only parents with at least one child get
        // an entry. For example, two parents where only one has three children give a map of size
        // 1.
        HashMap<String, ArrayList<Category>> map = new HashMap<>();
        for (Category o : data) {
            ArrayList<Category> childList = o.getChildList();
            if (childList != null && childList.size() > 0) {
                map.put(o.getCate_id(), childList);
            }
        }
        // Only the visible tab's panel receives the lists.
        if (viewPager.getCurrentItem() == 0) {
            courseFilter.setCateOneList(data);
            courseFilter.setCateTwoMap(map);
        } else {
            packFilter.setCateOneList(data);
            packFilter.setCateTwoMap(map);
        }

    }
    private ArrayList<Category> filterCateList;
    @Override
    public void onDiffList(ArrayList<Category> data) {
        filterCateList = data;
        if (courseFilter != null) {
            courseFilter.setDifficultList(data);
        }
    }
   @Override
    public void onStatusList(ArrayList<Category> data) {
        }
    @Override
    public void onCourseTypeList(ArrayList<Category> data) {
        }
    /**
     * Builds two fixed sort entries, id "1" first and then id "2". These ids come back through
     * onSortChanged as sort types, and 2 is the one drawn with an up arrow.
     */
    public void initSortItems() {
        ArrayList<Category> sortList = new ArrayList<>();
        Category descending = new Category();
        descending.setName("倒序");
        descending.setId("1");
        Category ascending = new Category();
        ascending.setName("正序");
        ascending.setId("2");
        sortList.add(descending);
        sortList.add(ascending);

        // The list is built before this check but dropped if either panel is missing, which is why
        // onViewCreated calls this only after both filters exist.
        if (courseFilter == null || packFilter == null) {
            return;
        }
        if (viewPager.getCurrentItem() == 0) {
            courseFilter.setCateTwoList(sortList);
        } else {
            packFilter.setCateTwoList(sortList);
        }
    }

    //课程筛选
    private void initCourseFilter(Bundle savedInstanceState, View rootView) {
        // Binds the three course check boxes and the panel container to this fragment's click
        // handler, then puts a new panel into the container.
        courseFilterContainer = (FrameLayout) rootView.findViewById(R.id.filter_container);

        courseCateCheck = (CheckBox) rootView.findViewById(R.id.course_list_cate_btn);
        courseSortCheck = (CheckBox) rootView.findViewById(R.id.course_list_sort_btn);
        courseFilterCheck = (CheckBox) rootView.findViewById(R.id.course_list_filter_btn);

        courseCateCheck.setOnClickListener(this);
        courseSortCheck.setOnClickListener(this);
        courseFilterCheck.setOnClickListener(this);

        courseFilterContainer.setOnClickListener(this);


        courseFilter = CourseFilterFragment.newInstance(0, 0, "", 0);
        courseFilter.setListener(this);
        // replace swaps out any earlier panel in this container, so resetAllFilters can call this
        // again to get a fresh one. This uses the activity's fragment manager, and both panels
        // share the same tag.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.filter_container, courseFilter, "CourseFilterFragment").commit();
    }

    private void initPackFilter(Bundle savedInstanceState, View rootView) {
        // Mirrors initCourseFilter for the package panel, which has only category and sort
        // buttons. It also looks up the package header row that tab selection shows and hides.
        packFilterContainer = (FrameLayout) rootView.findViewById(R.id.filter_pack_container);

        packCateCheck = (CheckBox) rootView.findViewById(R.id.pack_list_cate_btn);
        packSortCheck = (CheckBox) rootView.findViewById(R.id.pack_list_sort_btn);
        myPackSelect = (LinearLayout) rootView.findViewById(R.id.my_pack_select);
        packCateCheck.setOnClickListener(this);
        packSortCheck.setOnClickListener(this);
        packFilterContainer.setOnClickListener(this);


        packFilter = CourseFilterFragment.newInstance(0, 0, "", 0);
        packFilter.setListener(this);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.filter_pack_container, packFilter, "CourseFilterFragment").commit();
    }
    private CourseFilterFragment courseFilter;
    private CourseFilterFragment packFilter;
    /**
     * Category mode uses half the device's pixel height, for example 960 px on a 1920 px tall
     * display; other modes wrap their content. The other tab's container is always hidden so only
     * one panel shows.
     */
    private void showFilterPanel(boolean isCate) {
        if (viewPager.getCurrentItem() == 0) {
            if (isCate) {
                courseFilter.setContainerHeight(Resources.getSystem().getDisplayMetrics().heightPixels/2);
            } else {
                courseFilter.setContainerHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            courseFilterContainer.setVisibility(FrameLayout.VISIBLE);
            packFilterContainer.setVisibility(FrameLayout.GONE);
        } else {
            if (isCate) {
                packFilter.setContainerHeight(Resources.getSystem().getDisplayMetrics().heightPixels/2);
            } else {
                packFilter.setContainerHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            packFilterContainer.setVisibility(FrameLayout.VISIBLE);
            courseFilterContainer.setVisibility(FrameLayout.GONE);
        }
    }
    /**
     * Only the shown tab's panel is hidden; the other tab's panel is handled by hideOtherPanels on
     * tab switch.
     */
    private void hideFilterPanels() {
        if (viewPager.getCurrentItem() == 0) {
            courseFilterContainer.setVisibility(FrameLayout.GONE);
        } else {//隐藏
            packFilterContainer.setVisibility(FrameLayout.GONE);
        }
    }
    /**
     * Called after a filter choice: it closes the panel, unchecks the tab's buttons and greys its
     * sort arrow. Button labels set by the caller stay.
     */
    private void resetChecks() {
        int currentItem = viewPager.getCurrentItem();
        hideFilterPanels();
        if (currentItem == 0) {
            courseCateCheck.setChecked(false);
            courseSortCheck.setChecked(false);
            updateCourseSortArrow(Integer.valueOf(courseSortType), false);
            courseFilterCheck.setChecked(false);
        } else {
            packCateCheck.setChecked(false);
            updatePackSortArrow(Integer.valueOf(packSortType), false);
            packSortCheck.setChecked(false);
        }

    }

    /**
     * Called from onTabSelected after the pager has moved, so the current item is the new tab. Any
     * panel still open on the tab being left is closed and its buttons unchecked.
     */
    private void hideOtherPanels() {
        int courseVisiable = courseFilterContainer.getVisibility();
        int packVisiable = packFilterContainer.getVisibility();
        int currentItem = viewPager.getCurrentItem();
        if (courseVisiable == View.VISIBLE && currentItem == 1) {
            courseFilterContainer.setVisibility(View.GONE);
            courseCateCheck.setChecked(false);
            courseSortCheck.setChecked(false);
            courseFilterCheck.setChecked(false);
        }
        if (packVisiable == View.VISIBLE && currentItem == 0) {
            packFilterContainer.setVisibility(View.GONE);
            packCateCheck.setChecked(false);
            packSortCheck.setChecked(false);
        }
    }

    /**
     * Passes the shown tab's type, so spinner, page reset and request all target the same tab.
     */
    private void loadCurrentTab() {
        if (viewPager.getCurrentItem() == 0) {
            loadFirstPage(filter_1);
        } else {
            loadFirstPage("2");
        }
    }

    /**
     * Same four-way choice as updatePackSortArrow, applied to the course sort button. The result
     * is stored in courseArrowRes.
     */
    private void updateCourseSortArrow(int sortType, boolean clicked) {
        if (clicked) {
            courseSortCheck.setTextColor(Color.parseColor("#0086ff"));     //设置字体颜色
            if (2 == sortType) {
                courseArrowRes = R.drawable.ic_arrow_up_blue_9dp;
            } else {
                courseArrowRes = R.drawable.ic_arrow_down_blue_9dp;
            }
        } else {
            courseSortCheck.setTextColor(Color.parseColor("#333333"));
            if (2 == sortType) {
                courseArrowRes = R.drawable.ic_arrow_up_grey_9dp;
            } else {
                courseArrowRes = R.drawable.ic_arrow_down_grey_9dp;
            }
        }
        Drawable mDrawable = getResources().getDrawable(courseArrowRes);
        courseSortCheck.setCompoundDrawablesWithIntrinsicBounds(null, null, mDrawable, null);
        courseSortCheck.setCompoundDrawablePadding(5);

    }

    /**
     * Scratch value that setCounts fills before handing it to the adapter.
     */
    private String currentCateName = null;
    private SwipeRefreshLayout packRefresh;
    private RecyclerView packRecycler;
    private LoadingView packLoadingView;
    private int packArrowRes;
    private int courseArrowRes;

    /**
     * Looks up the views inside the package page rather than the root, because both pages inflate
     * the same layout with the same ids. Retry and pull-to-refresh both reload page 1.
     */
    private void initPackList() {
        packRefresh = (SwipeRefreshLayout) packListPage.findViewById(R.id.common_swiperefresh);
        packRecycler = (RecyclerView) packListPage.findViewById(R.id.common_recyclerview);

        packLoadingView = (LoadingView) packListPage.findViewById(R.id.LoadingView);
        packLoadingView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFirstPage("2");
            }
        });
        packAdapter = new CourseListAdapter(getContext());
        packRecycler.setAdapter(packAdapter);


        packRefresh.setColorScheme(COLOR_SCHEME);
        packRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFirstPage("2");
            }
        });

        // 设置布局管理器
        final LinearLayoutManager layoutManager = setupLayoutManager(packRecycler);

        //分割线
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.horizontal_divider));
        packRecycler.addItemDecoration(itemDecoration);


        // Every scroll event checks for the bottom of the list. Exceptions are printed so that a
        // failed check does not propagate out of scrolling.
        packRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                try {
                    onListScrolled(layoutManager, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    private SwipeRefreshLayout courseRefresh;
    private RecyclerView courseRecycler;
    private LoadingView courseLoadingView;

    /**
     * type only picks which tab's spinner, network state and page counter are touched.
     * requestCurrentData() builds the request from the tab currently shown.
     */
    private void loadFirstPage(String type) {
        try {
            // When offline, the spinner stops and the network state is shown. No request is made,
            // and the page counter is left as it was.
            if (!SystemUtils.isNetworkAvailable(getActivity())) {
                if (filter_1.equals(type)) {
                    courseRefresh.setRefreshing(false);
                    showNetWorkState(courseLoadingView, courseRefresh);
                } else {
                    showNetWorkState(packLoadingView, packRefresh);
                    packRefresh.setRefreshing(false);
                }
                return;
            }
            // The page is reset to 1 before the request because the presenter reads the page from
            // this view rather than from an argument.
            if (filter_1.equals(type)) {
                courseRefresh.setRefreshing(true);
                coursePage = 1;
            } else {
                packRefresh.setRefreshing(true);
                packPage = 1;
            }
            requestCurrentData();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The page number is not an argument here; this view exposes it through getPage. Package
     * requests always send difficulty "0".
     */
    private void requestCurrentData() {
        if (viewPager.getCurrentItem() == 0) {
            coursePresenter.requestResources(courseCateId, courseSubCateId, courseSortType, courseDifficulty);
        } else {
            coursePresenter.requestResources(packCateId, packSubCateId, packSortType, "0");
        }
    }

    private void initCourseList() {
        // Mirrors initPackList for the course page, using type "1" for retry and refresh and
        // passing true to onListScrolled.
        courseRefresh = (SwipeRefreshLayout) courseListPage.findViewById(R.id.common_swiperefresh);
        courseRecycler = (RecyclerView) courseListPage.findViewById(R.id.common_recyclerview);

        courseLoadingView = (LoadingView) courseListPage.findViewById(R.id.LoadingView);
        courseLoadingView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFirstPage(filter_1);
            }
        });
        courseAdapter = new CourseListAdapter(getContext());
        courseRecycler.setAdapter(courseAdapter);


        courseRefresh.setColorScheme(COLOR_SCHEME);
        courseRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFirstPage(filter_1);
            }
        });

        // 设置布局管理器
        final LinearLayoutManager layoutManager = setupLayoutManager(courseRecycler);

        //分割线
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.horizontal_divider));
        courseRecycler.addItemDecoration(itemDecoration);


        courseRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                try {
                    onListScrolled(layoutManager, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
    /**
     * The bottom is reached when the visible child count plus the first visible position covers
     * all items. For example, 10 items with the first visible at 4 and 6 children gives 6 + 4 >=
     * 10, so the next page loads.
     */
    private void onListScrolled(LinearLayoutManager layoutManager, boolean isCourse) throws Exception {
        int childCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        if (isCourse) {
            if (canLoadMoreCourse() && childCount + firstVisiblePosition >= totalItemCount) { //判断是否滚动到底部
                loadMoreCourse();
            }
        } else {
            if (canLoadMorePack() && childCount + firstVisiblePosition >= totalItemCount) { //判断是否滚动到底部
                loadMorePack();
            }
        }
    }

    /**
     * The flag is set first so the scroll events that follow cannot start a second request. The
     * page is incremented before requesting, and onBusinessFailed undoes it if the request fails.
     */
    private void loadMorePack() {
         packLoadingMore = true;
        try {
            packPage += 1;
            packAdapter.setShowFooter(true);
            coursePresenter.requestResources(packCateId, packSubCateId, packSortType, "0");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Allows the next page only when none is in flight and pages remain. For example, packPage 3
     * with packTotalPages 3 returns false.
     */
    private boolean canLoadMorePack() {
        return !packLoadingMore && packPage < packTotalPages;
    }
    private void loadMoreCourse() {
         courseLoadingMore = true;
        try {
            coursePage += 1;
            courseAdapter.setShowFooter(true);
            coursePresenter.requestResources(courseCateId, courseSubCateId, courseSortType, courseDifficulty);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private boolean canLoadMoreCourse() {
        return !courseLoadingMore && coursePage < courseTotalPages;
    }

    private boolean courseLoaded;

    private boolean packLoaded;

    private boolean courseRefreshing;

    private boolean packRefreshing;

    private boolean courseEmptyShown;

    private boolean packEmptyShown;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout; all wiring happens in onViewCreated.
        return inflater.inflate(R.layout.fragment_index_root, container, false);
    }

    @Override
    public void onDestroyView() {
        // The requested flags are cleared so a recreated view loads its tabs again.
        super.onDestroyView();
        courseRequested = false;
        packRequested = false;
    }

    ImageView userIconView;
    LinearLayout myCourseSelect;
    LinearLayout myPackSelect;
    private TextView companyNameView;
    private TextView userNameView;
   private LinearLayout diffLine;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        savedBundle = savedInstanceState;
        tabLayout = (TabLayout) view.findViewById(R.id.index_tab);
        viewPager = (ViewPager) view.findViewById(R.id.index_vp);
        companyNameView = (TextView) view.findViewById(R.id.index_title);
        userNameView = (TextView) view.findViewById(R.id.index_user_name_tv);
        myCourseSelect = (LinearLayout) view.findViewById(R.id.my_course_select);
        userIconView = (ImageView) view.findViewById(R.id.user_icon);
        diffLine = (LinearLayout) view.findViewById(R.id.diff_line);
        refreshUserInfo();
        // Tabs and pages come before the filters, because the panel helpers read viewPager.
        // initSortItems runs after both filters exist, since it returns early otherwise.
        initCourseTab();
        initCourseFilter(savedInstanceState, view);
        initPackFilter(savedInstanceState, view);
        initSortItems();
        // courseRequested stops the first course load and category load from repeating when the
        // view is created again before onDestroyView clears it.
        if (!courseRequested) {
            loadFirstPage(filter_1);
            filterPresenter.loadFilters(filter_1);
            courseRequested = true;
        }
    }

    /**
     * Acts only when the view exists and the course tab has not been requested. The package branch
     * sits under the same check, so once courses are requested this method does nothing.
     */
    public void loadIfNeeded() {
        if (tabLayout != null && !courseRequested) {

            if (tabLayout.getSelectedTabPosition() == 0) {
            loadFirstPage("1");
            courseRequested = true;
            } else if (!packRequested){
                loadFirstPage("2");
                packRequested = true;
            }
        }
    }
    private TabPagerAdapter tabAdapter;
    /**
     * An offscreen limit of 2 keeps both pages alive. Both pages are inflated without a parent,
     * and the adapter attaches them.
     */
    private void initCourseTab() {
        viewPager.setOffscreenPageLimit(2);
        tabAdapter = new TabPagerAdapter();

        courseListPage = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.common_swiprefresh_recycler, null);
        packListPage = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.common_swiprefresh_recycler, null);

        tabAdapter.addPage(courseListPage);
        tabAdapter.addPage(packListPage);


        viewPager.setAdapter(tabAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // This listener replaces the one set by setupWithViewPager. The super call keeps the pager
        // in step with the selected tab.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                switch (tab.getPosition()) {
                    case 0:
                        hideOtherPanels();
                        myCourseSelect.setVisibility(View.VISIBLE);
                        myPackSelect.setVisibility(View.GONE);
                        break;
                    case 1:
                        hideOtherPanels();
                        myCourseSelect.setVisibility(View.GONE);
                        myPackSelect.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                // The first visit to each tab loads its first page, its filter lists and its sort
                // entries once; the requested flags stop later visits from reloading.
                if (tab.getPosition() == 0) {
                    if (!courseRequested) {
                        filterPresenter.loadFilters(filter_1);
                        loadFirstPage(filter_1);
                        initSortItems();
                        courseRequested = true;
                    }
                }
                if (tab.getPosition() == 1) {
                    if (!packRequested) {
                        loadFirstPage("2");
                        filterPresenter.loadFilters("2");
                        initSortItems();
                        packRequested = true;
                    }
                }
            }
        });
        // The lists are set up after the pages are inflated, because they look up views inside
        // those pages.
        initCourseList();
        initPackList();



    }
    private boolean courseRequested;
    private boolean packRequested;

    /**
     * Clearing the flags lets the next tab selection or loadIfNeeded reload. refreshUserInfo also
     * resets filters and requests data when logged in.
     */
    public void resetLoadState() {
        courseRequested = false;
        packRequested = false;
        refreshUserInfo();
    }

    /**
     * Does nothing unless logged in. The header needs user info to be present, and the welcome
     * text additionally needs a real name.
     */
    private void refreshUserInfo() {
        try {
            if (Constant.isLogin()) {
                UserInfoBean userInfo = CtoApplication.getInstance().getUserInfo();
                KeyValueStore prefs = CtoApplication.getInstance().getEncryptChapterPrefs();
                busImageUrl = CtoApplication.getInstance().getEncryptSystemPrefs().getString("bus_img", null);
                    realName = prefs.getString("real_name", null);

                if (userInfo != null) {

                    String companyName = userInfo.getCompanyName();
                    String userName = userInfo.getUserName();
                    // The icon comes from the stored image URL with 3-unit rounded corners.
                    // Animation is turned off.
                    Glide.with(getActivity().getBaseContext()).load(busImageUrl).dontAnimate().transform(new RoundedCornersTransformation(getContext(), 3)).into(userIconView);
                    companyNameView.setText(companyName + "");
                    if (realName != null) {
                        userNameView.setText(String.format(getString(R.string.user_welcome), realName));
                    }
                }
                // Runs whenever logged in, even without user info. It rebuilds the filters and
                // issues a request for the shown tab.
                resetAllFilters();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Filter lists come back from this presenter through onCategoryList and onDiffList.
     */
    private CourseFilterPresenter filterPresenter = new CourseFilterPresenter(this);

    /**
     * Restores every request parameter and label to its default, then recreates both panels. It
     * loads the filter lists for the shown tab and resets both page counters to 1.
     */
    private void resetAllFilters(){
        courseCateDefault = "全部";
        courseCateName = null;
        packCateDefault = "全部";
        packCateName = null;
        courseCateId = "";
        courseSubCateId = "";
        courseSortType = "1";
        courseDifficulty = "1";

        packCateId = "";
        packSubCateId = "";
        packSortType = "1";

        initCourseFilter(savedBundle, rootView);
        initPackFilter(savedBundle, rootView);
        if (viewPager.getCurrentItem() == 0) {
            filterPresenter.loadFilters(filter_1);
        } else {
            filterPresenter.loadFilters("2");
        }
        initSortItems();
        courseCateCheck.setText("全部分类");
        packCateCheck.setText("全部分类");
        updateCourseSortArrow(Integer.valueOf(courseSortType), false);
        updatePackSortArrow(Integer.valueOf(packSortType), false);
        courseFilterCheck.setText("难度");
        hideFilterPanels();
        coursePage = 1;
        packPage = 1;
        // Requests the shown tab's first page directly, without the spinner or the network check
        // that loadFirstPage applies.
        requestCurrentData();
        courseAdapter.setSubtitle("全部");
        packAdapter.setSubtitle("全部");
        courseCateCheck.setChecked(false);
        courseSortCheck.setChecked(false);
        courseFilterCheck.setChecked(false);
        packCateCheck.setChecked(false);
        packSortCheck.setChecked(false);

    }
}
