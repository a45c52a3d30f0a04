/*
 * Shows three ViewPager pages: a paged course list, a paged pack list, and a download page whose
 * tab opens AddDownloadActivity. One IndexPresenter serves both lists. On a request it calls back
 * into the IndexView getters, and each of those picks course or pack state from the ViewPager's
 * current item, so the page on screen decides what is fetched. Two PackFilterFragment menus sit in
 * overlay containers. Their callbacks write per-tab filter fields and reload the visible tab, and
 * CourseFilterPresenter fills the menus with their option lists. Results come back through
 * showCourseList/showPackList, showCounts, setTotalPage and onBusinessFailed.
 */
package com.evvifen.enterprise.course.index;

import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.evvifen.enterprise.BaseFragment;
import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.course.course_list.CourseFilterListAdapter;
import com.evvifen.enterprise.course.course_list.ICourseItem;
import com.evvifen.enterprise.course.course_list.filter.Category;
import com.evvifen.enterprise.course.course_list.filter.CourseFilterContract;
import com.evvifen.enterprise.course.course_list.filter.CourseFilterPresenter;
import com.evvifen.enterprise.course.course_list.packfilter.PackFilterFragment;
import com.evvifen.enterprise.download.AddDownloadActivity;
import com.evvifen.enterprise.foundation.activities.BaseActivity;
import com.evvifen.enterprise.personal.UserInfoBean;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.DateUtils;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.file.ChapterStore;
import com.evvifen.enterprise.utils.file.KeyValueStore;
import com.evvifen.enterprise.views.CornerImageView;
import com.evvifen.enterprise.views.LoadingView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Acts as click handler for the filter check boxes and backdrops, listener for both filter menus,
 * receiver of the filter option lists, and the IndexView the list presenter reads parameters from
 * and writes results to.
 */
public class CourseIndexFragment extends BaseFragment implements View.OnClickListener,
        PackFilterFragment.FilterListener,
        CourseFilterContract.CategoryFilterCallback<ArrayList<Category>>, IndexContract.IndexView {

    /**
     * Values restored by resetFilters. The empty ids are sent through the getters as they are.
     * Sort "1" matches the first option built in initSortOptions, which updateSortArrow draws with
     * a down arrow.
     */
    private static final String COURSE_CATE_LABEL_DEFAULT = "全部";
    private static final String PACK_CATE_LABEL_DEFAULT = "全部";
    private static final String COURSE_CATE_ID_DEFAULT = "";
    private static final String COURSE_SORT_ID_DEFAULT = "1";
    private static final String COURSE_FILTER_ID_DEFAULT = "";
    private static final String COURSE_DIFFICULTY_ID_DEFAULT = "1";
    private static final String COURSE_STATUS_ID_DEFAULT = "";
    private static final String PACK_CATE_ID_DEFAULT = "";
    private static final String PACK_SORT_ID_DEFAULT = "1";
    private static final String PACK_FILTER_ID_DEFAULT = "";
    private static final String PACK_STATUS_ID_DEFAULT = "";

    private View rootView;
    private TextView titleView;
    private TextView userNameView;

    private LinearLayout courseSelectLayout;
    private LinearLayout packSelectLayout;

    private TextView downloadCountView;
    private View contentView;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;

    private FrameLayout coursePage;
    private FrameLayout packPage;
    private FrameLayout downloadPage;

    private RecyclerView courseRecycler;
    private RecyclerView packRecycler;

    private SwipeRefreshLayout courseRefresh;
    private SwipeRefreshLayout packRefresh;
    private SwipeRefreshLayout downloadRefresh;

    private LoadingView courseLoadingView;
    private LoadingView packLoadingView;

    private CourseFilterListAdapter courseAdapter;
    /**
     * coursePageIndex is 1-based. loadFirstPage sets it back to 1, loadMoreCourse increments it,
     * and onBusinessFailed undoes a failed increment. While courseMaxPage is still 0,
     * canLoadMoreCourse returns false.
     */
    private int coursePageIndex = 1;
    private int courseMaxPage;
    /**
     * Set while a next-page request is pending so that repeated scroll events don't ask again. It
     * is cleared in showCourseList or onBusinessFailed.
     */
    private boolean courseLoadingMore;
    /**
     * Mirrors the course paging fields for the pack tab, with the same reset, increment and
     * rollback rules.
     */
    private CourseFilterListAdapter packAdapter;
    private int packPageIndex = 1;
    private int packMaxPage;
    private boolean packLoadingMore;

    private CheckBox courseCateCheck;
    private CheckBox courseSortCheck;
    private CheckBox courseFilterCheck;
    private FrameLayout courseFilterContainer;

    private CheckBox packCateCheck;
    private CheckBox packSortCheck;
    private CheckBox packFilterCheck;
    private FrameLayout packFilterContainer;

    // 筛选菜单中设置的状态
    private String courseCateLabel = COURSE_CATE_LABEL_DEFAULT;
    /**
     * Label of the chosen sub-category. When it is non-null, showCounts prefers it over
     * courseCateLabel. Picking a top category sets it back to null.
     */
    private String courseCateTempLabel;
    private String courseCateId = COURSE_CATE_ID_DEFAULT;
    private String courseSubCateId = COURSE_CATE_ID_DEFAULT;
    private String courseSortType = COURSE_SORT_ID_DEFAULT;
    private String courseFilterType = COURSE_FILTER_ID_DEFAULT;
    private String courseStatusFlag = COURSE_STATUS_ID_DEFAULT;
    private String courseDifficulty = COURSE_DIFFICULTY_ID_DEFAULT;

    private String packCateLabel = PACK_CATE_LABEL_DEFAULT;
    private String packCateTempLabel;
    private String packCateId = PACK_CATE_ID_DEFAULT;
    private String packSubCateId = PACK_CATE_ID_DEFAULT;
    private String packSortType = PACK_SORT_ID_DEFAULT;
    private String packFilterType = PACK_FILTER_ID_DEFAULT;
    private String packStatusFlag = PACK_STATUS_ID_DEFAULT;

    /**
     * Both menus are created together in initCourseFilter/initPackFilter and stay null until then.
     * The menu callbacks and option-list callbacks test for that null.
     */
    private PackFilterFragment courseFilterFragment;
    private PackFilterFragment packFilterFragment;
    /**
     * Passed as the saved state when resetFilters rebuilds both filter menus.
     */
    private Bundle pendingState;

    /**
     * Drawable id last chosen by updateSortArrow for the course sort check box.
     */
    private int sortArrowRes;
    /**
     * userVisible mirrors setUserVisibleHint. pendingRefresh is raised there and lowered after a
     * tab selection reloads that tab's filter options. onViewCreated builds the filter menus only
     * when the first is true and the second is false.
     */
    private boolean userVisible = false;
    private boolean pendingRefresh = false;
    private CornerImageView userIcon;
    private String createTime;
    private String realName;
    /**
     * Passed this fragment as its view. It serves both lists, because every parameter is read back
     * through getType, getPage and the filter getters.
     */
    private final IndexContract.IndexPresenter coursePresenter = new MyCoursePresenter(this);
    private final CourseFilterPresenter filterPresenter = new CourseFilterPresenter(this);
    private View courseEmptyView;
    private View packEmptyView;
    /**
     * Record that each tab's first page was requested for the current view. onDestroyView and
     * resetAndReload clear them so that the next view or tab selection loads again.
     */
    private boolean courseLoaded;
    private boolean packLoaded;
    private Bundle savedState;
    private DbUtils dbManager;
    /**
     * Category label last handed to an adapter by showCounts.
     */
    String currentCateLabel;

    /**
     * The presenter delivers pack results as Object. Because of type erasure, the cast checks only
     * that the value is an ArrayList, not what its elements are.
     */
    @Override
    public void showPackages(Object packs) {
        ArrayList<ICourseItem> packages = (ArrayList<ICourseItem>) packs;
        showPackList(packages);
    }

    /**
     * Course results arrive here. Pack results arrive through showPackages.
     */
    @Override
    public void onBusinessSuccess(Object courses) {
        showCourseList((ArrayList<ICourseItem>) courses);
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Fetched before the layout is inflated. updateDownloadBadge queries it from onResume,
        // which runs after this method.
        dbManager = ChapterStore.getInstance().getDbHelper(getActivity());
        View rootLayout = inflater.inflate(R.layout.index_fragment, container, false);
        return rootLayout;
    }

    @Override
    public void onDestroyView() {
        // Clearing both flags makes the next onViewCreated or tab selection request first pages
        // for the new view.
        super.onDestroyView();
        this.courseLoaded = false;
        this.packLoaded = false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = (TabLayout) view.findViewById(R.id.index_tab);
        viewPager = (ViewPager) view.findViewById(R.id.index_vp);
        titleView = (TextView) view.findViewById(R.id.index_title);
        userNameView = (TextView) view.findViewById(R.id.index_user_name_tv);
        courseSelectLayout = (LinearLayout) view.findViewById(R.id.my_course_select);
        packSelectLayout = (LinearLayout) view.findViewById(R.id.my_pack_select);
        downloadCountView = (TextView) view.findViewById(R.id.tab_img_id);
        userIcon = (CornerImageView) view.findViewById(R.id.user_icon);

        // Must be set before loadUserInfo: when logged in, that call reaches resetFilters, which
        // passes rootView to initCourseFilter and initPackFilter.
        rootView = view;
        loadUserInfo();
        initTabs();
        contentView = view;
        this.savedState = savedInstanceState;
        // The filter menus are built here only when the fragment is visible and no refresh is
        // pending. Otherwise they come from resetFilters.
        if (this.userVisible && !this.pendingRefresh) {
            initCourseFilter(savedInstanceState, view);
            initPackFilter(savedInstanceState, view);
            this.initSortOptions();
        }
        // A fresh pager starts at item 0, so getType reports "1" and this request fetches the
        // first course page along with the course filter options.
        if (!this.courseLoaded) {
            this.loadFirstPage("1");
            this.courseLoaded = true;
            this.filterPresenter.loadFilters("1");
        }
    }

    /**
     * Loads the first page of the selected tab if it has not been loaded yet. Because the outer
     * test needs courseLoaded to be false, the pack branch runs only when the course tab has not
     * been loaded either.
     */
    public void refreshCurrentTab() {

        if (this.tabLayout != null && !this.courseLoaded) {
            if (this.tabLayout.getSelectedTabPosition() == 0) {
                this.loadFirstPage("1");
                this.courseLoaded = true;
            } else if (!this.packLoaded) {
                this.loadFirstPage("2");
                this.packLoaded = true;
            }
        }
    }

    /**
     * Clears both loaded flags and rereads the profile. When logged in, that resets every filter
     * and reloads the visible tab; the other tab reloads on its next selection because its flag is
     * now false.
     */
    public void resetAndReload() {
        this.courseLoaded = false;
        this.packLoaded = false;
        this.loadUserInfo();
    }

    /**
     * Fills the header from stored profile values and then, when logged in, resets all filters.
     * Any exception stops the remaining steps and is dropped without logging.
     */
    private void loadUserInfo() {

        try {
            if (Constant.isLogin()) {
                UserInfoBean userInfo = CtoApplication.getInstance().getUserInfo();
                KeyValueStore encryptChapterPrefs = CtoApplication.getInstance().getEncryptChapterPrefs();
                this.createTime = CtoApplication.getInstance().getEncryptSystemPrefs().getString("createTime", null);
                this.realName = encryptChapterPrefs.getString("real_name", null);
                if (userInfo != null) {
                    String avater = userInfo.getAvater();
                    String sign = CtoApplication.getInstance().getEncryptSystemPrefs()
                            .getString("user_head_signature", "user_head_signature_default");
                    // A Glide signature is part of the image cache key. The stored value keeps the
                    // cached avatar until that value changes; when the value is null, a random
                    // UUID forces a fresh fetch on every load.
                    StringSignature signature = null;
                    if (sign != null) {
                        signature = new StringSignature(sign);
                    }
                    Glide.with(this.getActivity().getBaseContext()).load(avater).placeholder(R.drawable.ic_personal_default_66dp).signature(signature == null ? new StringSignature(UUID.randomUUID().toString()) : signature).dontAnimate().override(200, 200).into(this.userIcon);

                    if (this.realName != null) {
                        this.titleView.setText(this.realName);
                    }
                    // The subtitle is set only when formatYearMonth returns a value for the stored
                    // creation time.
                    String time = DateUtils.formatYearMonth(this.createTime);
                    if (time != null) {
                        this.userNameView.setText(String.format(this.getString(R.string.user_comment), time));
                    }
                }
                // Runs for any logged-in user, even when userInfo is null.
                this.resetFilters();
            }
        } catch (Exception e) {
        }
    }

    private void initTabs() {
        // With three pages, a limit of 3 keeps every page attached, so the lists keep their scroll
        // position and adapters while the user switches tabs.
        this.viewPager.setOffscreenPageLimit(3);
        this.pagerAdapter = new TabPagerAdapter();

        this.coursePage = (FrameLayout) LayoutInflater.from(this.getContext()).inflate(
                R.layout.common_swiprefresh_recycler, null);
        this.packPage = (FrameLayout) LayoutInflater.from(this.getContext()).inflate(
                R.layout.common_swiprefresh_recycler, null);
        this.downloadPage = (FrameLayout) LayoutInflater.from(this.getContext()).inflate(
                R.layout.common_swiprefresh_recycler, null);
        // The order in which pages are added fixes the positions 0 = course, 1 = pack and 2 =
        // download. The tab switch and every getter depend on these positions.
        this.pagerAdapter.addPage(this.coursePage);
        this.pagerAdapter.addPage(this.packPage);
        this.pagerAdapter.addPage(this.downloadPage);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.tabLayout.setupWithViewPager(this.viewPager);
        this.tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(this.viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The super call moves the pager to the chosen tab before the extra work runs, so
                // later getCurrentItem calls already see the new position.
                super.onTabSelected(tab);


                switch (tab.getPosition()) {
                    case 0:             // 课程选项卡
                        hideOtherFilter();
                        courseSelectLayout.setVisibility(View.VISIBLE);
                        packSelectLayout.setVisibility(View.GONE);
                        break;
                    case 1:             // 课程包选项卡
                        hideOtherFilter();
                        courseSelectLayout.setVisibility(View.GONE);
                        packSelectLayout.setVisibility(View.VISIBLE);
                        break;
                    case 2:             // 下载选项卡
                        downloadRefresh.setEnabled(false);
                        courseSelectLayout.setVisibility(View.GONE);
                        packSelectLayout.setVisibility(View.GONE);
                        // Request code 1 is matched in onActivityResult, which then moves the
                        // pager to the pack page.
                        Intent intent = new Intent(getActivity(), AddDownloadActivity.class);
                        startActivityForResult(intent, 1);
                        break;
                }


                // First selection of each list tab after the view is created loads its first page
                // and its filter options.
                if (tab.getPosition() == 0 && !courseLoaded) {
                    loadFirstPage("1");
                    courseLoaded = true;
                    filterPresenter.loadFilters("1");
                }

                if (tab.getPosition() == 1 && !packLoaded) {
                    loadFirstPage("2");
                    packLoaded = true;
                    filterPresenter.loadFilters("2");
                }

                // After setUserVisibleHint raised pendingRefresh, the next selection of a list tab
                // reloads that tab's filter options and clears the flag.
                if (tab.getPosition() == 0 && pendingRefresh) {
                    // load course filters
                    filterPresenter.loadFilters("1");
                    pendingRefresh = false;
                }

                if (tab.getPosition() == 1 && pendingRefresh) {
                    // load pack filters
                    filterPresenter.loadFilters("2");
                    pendingRefresh = false;
                }
            }

        });

        initCourseList();
        initPackList();

        // Only the download page's refresh layout is kept, so that selecting the download tab can
        // disable it.
        downloadRefresh = (SwipeRefreshLayout) downloadPage.findViewById(R.id.common_swiperefresh);

    }

    /**
     * Binds the pack page's refresh layout, list and loading view. Pull-to-refresh and the retry
     * tap both reload the first page, and scrolling near the end triggers the next page.
     */
    private void initPackList() {

        this.packRefresh = (SwipeRefreshLayout) this.packPage.findViewById(R.id.common_swiperefresh);
        this.packRecycler = (RecyclerView) this.packPage.findViewById(R.id.common_recyclerview);
        this.packLoadingView = (LoadingView) this.packPage.findViewById(R.id.LoadingView);
        this.packLoadingView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFirstPage("2");
            }
        });

        this.packAdapter = new CourseFilterListAdapter(this.getContext());
        this.packRecycler.setAdapter(this.packAdapter);
        this.packRefresh.setColorScheme(COLOR_SCHEME);
        this.packRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFirstPage("2");
            }
        });

        // createLayoutManager also attaches the manager, and the scroll listener keeps this
        // reference to measure visible rows.
        final LinearLayoutManager layoutManager = this.createLayoutManager(this.packRecycler);
        // 给RecycleView设置分割线
        DividerItemDecoration itemDecoration =
                new DividerItemDecoration(CourseIndexFragment.this.getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(CourseIndexFragment.this.getResources().getDrawable(R.drawable.horizontal_divider));
        this.packRecycler.addItemDecoration(itemDecoration);
        // 在这里监听滑动到底部刷新数据
        this.packRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                try {
                    // Runs on every scroll event; checkLoadMore and canLoadMorePack filter out the
                    // calls that should not load.
                    CourseIndexFragment.this.checkLoadMore(layoutManager, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

    }

    /**
     * Offline, the tab shows the network state on its loading view and makes no request. Online,
     * it resets only the named tab's page index and spinner; the request itself follows the
     * visible page through the getters.
     */
    private void loadFirstPage(String type) {
        try {
            if (SystemUtils.isNetworkAvailable(this.getActivity())) {
                if ("1".equals(type)) {
                    // The page index returns to 1 before the request so that getPage sends the
                    // first page.
                    this.courseRefresh.setRefreshing(true);
                    this.coursePageIndex = 1;
                } else {
                    this.packRefresh.setRefreshing(true);
                    this.packPageIndex = 1;
                }
                this.requestData();
            } else {
                if ("1".equals(type)) {
                    this.courseRefresh.setRefreshing(false);
                    this.showNetWorkState(this.courseLoadingView, this.courseRefresh);
                } else {
                    this.showNetWorkState(this.packLoadingView, this.packRefresh);
                    this.packRefresh.setRefreshing(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The type passed to loadFirstPage is not forwarded. The presenter reads type, page and every
     * filter through the getters below, and those follow whichever ViewPager page is showing when
     * the request is made.
     */
    private void requestData() {
        this.coursePresenter.load();
    }

    private void initCourseList() {
        // Same wiring as initPackList, but for the course page, with checkLoadMore told it is the
        // course list.
        this.courseRefresh = (SwipeRefreshLayout) this.coursePage.findViewById(R.id.common_swiperefresh);
        this.courseRecycler = (RecyclerView) this.coursePage.findViewById(R.id.common_recyclerview);
        this.courseLoadingView = (LoadingView) this.coursePage.findViewById(R.id.LoadingView);
        this.courseLoadingView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFirstPage("1");
            }
        });

        this.courseAdapter = new CourseFilterListAdapter(this.getContext());
        this.courseRecycler.setAdapter(this.courseAdapter);
        this.courseRefresh.setColorScheme(COLOR_SCHEME);
        this.courseRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFirstPage("1");
            }
        });

        final LinearLayoutManager layoutManager = this.createLayoutManager(this.courseRecycler);
        // 给RecycleView设置分割线
        DividerItemDecoration itemDecoration =
                new DividerItemDecoration(CourseIndexFragment.this.getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(CourseIndexFragment.this.getResources().getDrawable(R.drawable.horizontal_divider));
        this.courseRecycler.addItemDecoration(itemDecoration);
        // 在这里监听滑动到底部刷新数据
        this.courseRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                try {
                    CourseIndexFragment.this.checkLoadMore(layoutManager, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Loads more once the last laid-out row reaches the end of the adapter. Example: 6 attached
     * rows, first visible at 14, 20 items gives 6 + 14 >= 20, so the next page loads. Without the
     * flag test this would fire on every scroll at the bottom.
     */
    private void checkLoadMore(LinearLayoutManager layoutManager, boolean isCourse) throws Exception {
        int childCount = layoutManager.getChildCount();
        // 总数量
        int itemCount = layoutManager.getItemCount();
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        if (isCourse) {
            if (this.canLoadMoreCourse()) {
                if (childCount + firstVisiblePosition >= itemCount) {
                    this.loadMoreCourse();
                }
            }
        } else if (this.canLoadMorePack()) {
            if (childCount + firstVisiblePosition >= itemCount) {
                this.loadMorePack();
            }
        }
    }

    /**
     * The loading flag is set before the page index moves so that scroll events during the request
     * fail canLoadMorePack. The footer stays visible until showPackList or onBusinessFailed.
     */
    private void loadMorePack() {
        this.packLoadingMore = true;
        try {
            ++this.packPageIndex;
            this.packAdapter.setShowFooter(true);
            // Fetches pack data only when the pack page is visible, because the presenter reads
            // getType and getPage.
            this.coursePresenter.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean canLoadMorePack() {
        // Example: index 3 with max 3 gives false, so nothing more is requested after the last
        // page.
        return !this.packLoadingMore && this.packPageIndex < this.packMaxPage;
    }

    private void loadMoreCourse() {
        this.courseLoadingMore = true;
        try {
            ++this.coursePageIndex;
            this.courseAdapter.setShowFooter(true);
            this.coursePresenter.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean canLoadMoreCourse() {
        return !this.courseLoadingMore && this.coursePageIndex < this.courseMaxPage;
    }

    /**
     * Any type other than "1" hides the pack footer.
     */
    private void stopLoadMore(String type) {
        if ("1".equals(type)) {
            this.courseAdapter.setShowFooter(false);
        } else {
            this.packAdapter.setShowFooter(false);
        }
    }

    /**
     * Creates a vertical LinearLayoutManager, sets it on the list, and returns it for the scroll
     * checks.
     */
    private LinearLayoutManager createLayoutManager(RecyclerView recyclerView) {
        recyclerView.setVerticalScrollBarEnabled(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        recyclerView.setLayoutManager(layoutManager);
        return layoutManager;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.userVisible = isVisibleToUser;
        if (isVisibleToUser && this.getActivity() != null) {
            this.pendingRefresh = true;
            this.initSortOptions();
            if (this.viewPager.getCurrentItem() == 0) {
                this.filterPresenter.loadFilters("1");
            } else {
                this.filterPresenter.loadFilters("2");
            }
        }
    }

    @Override
    public void showCounts(String courseCount, String packCount) {
        this.pagerAdapter.setTabCounts(courseCount, packCount);
        int currentPos = this.viewPager.getCurrentItem();

        try {
            TabLayout.Tab courseTab = this.tabLayout.getTabAt(0);
            courseTab.setText(this.pagerAdapter.getPageTitle(0));

            TabLayout.Tab packTab = this.tabLayout.getTabAt(1);
            packTab.setText(this.pagerAdapter.getPageTitle(1));

            TabLayout.Tab downloadTab = this.tabLayout.getTabAt(2);
            downloadTab.setText(R.string.download_title);

            // The visible list's adapter gets its count plus the sub-category label when one is
            // set, otherwise the top label. Every position other than 0, including the download
            // page, updates the pack adapter.
            if (currentPos == 0) {
                currentCateLabel = this.courseCateTempLabel == null ? this.courseCateLabel
                        : this.courseCateTempLabel;
                this.courseAdapter.setFilter(courseCount, currentCateLabel, 0);
            } else {
                currentCateLabel = this.packCateTempLabel == null ? this.packCateLabel : this
                        .packCateTempLabel;
                this.packAdapter.setFilter(packCount, currentCateLabel, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showAds(ArrayList ads) {
    }

    @Override
    public void setTotalPage(int totalPage) {
        if (this.getType().equals("1")) {
            this.courseMaxPage = totalPage;
        } else {
            this.packMaxPage = totalPage;
        }
    }

    /**
     * Hides the loading view, shows or removes the empty view, then hands the items to the
     * adapter. The empty view is kept so it can be removed later. The host activity must be a
     * BaseActivity for these casts.
     */
    public void showCourseList(ArrayList<ICourseItem> courseItems) {
        this.setWaitGone(this.courseLoadingView, this.courseRefresh);

        if (courseItems.size() == 0) {
            this.courseEmptyView = ((BaseActivity) this.getActivity()).showEmptyView(this.coursePage,
                    this.courseEmptyView, R.string.course_data_empty);
        } else {
            ((BaseActivity) this.getActivity()).removeEmptyView(this.coursePage, this.courseEmptyView);
        }

        this.courseAdapter.setData(courseItems);
        // A finished next-page load removes the footer and allows the next one.
        if (this.isCourseLoadMore()) {
            this.stopLoadMore("1");
            this.courseLoadingMore = false;
        }
        this.courseRefresh.setRefreshing(false);
    }

    public void showPackList(ArrayList<ICourseItem> coursePackItems) {
        // Same sequence as showCourseList, applied to the pack page, adapter and flags.
        this.setWaitGone(this.packLoadingView, this.packRefresh);
        if (coursePackItems.size() == 0) {
            this.packEmptyView = ((BaseActivity) this.getActivity()).showEmptyView(this.packPage,
                    this.packEmptyView, R.string.pack_data_empty);
        } else {
            ((BaseActivity) this.getActivity()).removeEmptyView(this.packPage, this.packEmptyView);
        }

        this.packAdapter.setData(coursePackItems);
        // 判断当前是下拉还是上拉
        if (this.isPackageLoadMore()) {
            this.stopLoadMore("2");
            this.packLoadingMore = false;
        }
        this.packRefresh.setRefreshing(false);
    }

    @Override
    public boolean isCourseLoadMore() {
        return this.courseLoadingMore;
    }

    @Override
    public boolean isPackageLoadMore() {
        return this.packLoadingMore;
    }

    @Override
    public void onBusinessFailed(String msg, String type) {

        if ("1".equals(type)) {
            this.courseRefresh.setRefreshing(false);
            this.showNetWorkState(this.courseLoadingView, this.courseRefresh);
            ((BaseActivity) this.getActivity()).removeEmptyView(this.coursePage, this.courseEmptyView);
            if (this.courseLoadingMore) {
                --this.coursePageIndex;
            }
            this.courseLoadingMore = false;
        } else {
            this.packRefresh.setRefreshing(false);
            this.showNetWorkState(this.packLoadingView, this.packRefresh);
            ((BaseActivity) this.getActivity()).removeEmptyView(this.packPage, this.packEmptyView);
            if (this.packLoadingMore) {
                --this.packPageIndex;
            }
            this.packLoadingMore = false;
        }
    }

    /**
     * Returns the visible tab's top-category id, or "" on the download page.
     */
    @Override
    public String getPackId() {
        int currentPos = this.viewPager.getCurrentItem();
        return currentPos == 0 ? this.courseCateId : (1 == currentPos ? this.packCateId : "");
    }

    /**
     * Returns the visible tab's sub-category id, or null on the download page.
     */
    @Override
    public String getCourseId() {
        int currentPos = this.viewPager.getCurrentItem();
        return currentPos == 0 ? this.courseSubCateId : (1 == currentPos ? this.packSubCateId
                : null);
    }

    /**
     * Returns the visible tab's sort type as set by onSortChanged.
     */
    @Override
    public String getStudyId() {
        int currentPos = this.viewPager.getCurrentItem();
        return currentPos == 0 ? this.courseSortType : (1 == currentPos ? this.packSortType : null);
    }

    /**
     * Returns the value written by onHardChanged for the visible tab.
     */
    @Override
    public String getStatus() {
        int currentPos = this.viewPager.getCurrentItem();
        return currentPos == 0 ? this.courseFilterType : (1 == currentPos ? this.packFilterType
                : null);
    }

    /**
     * Returns the "0"/"1" flag written by onConditionChanged for the visible tab.
     */
    @Override
    public String getCourseType() {
        int currentPos = this.viewPager.getCurrentItem();
        return currentPos == 0 ? this.courseStatusFlag : (1 == currentPos ? this.packStatusFlag
                : null);
    }

    /**
     * The difficulty filter exists only for courses. The pack tab always sends null.
     */
    @Override
    public String getDiffId() {
        int currentPos = this.viewPager.getCurrentItem();
        return currentPos == 0 ? this.courseDifficulty : null;
    }

    @Override
    public boolean isRefreshing() {
        return false;
    }

    /**
     * Gives "1" for position 0 and "2" for positions 1 and 2. Before the pager exists, it gives
     * "1".
     */
    @Override
    public String getType() {

        String ret = "1";
        if (this.viewPager != null) {
            int currentPos = this.viewPager.getCurrentItem();
            ret = (currentPos == 0 ? "1" : "2");
        }
        return ret;
    }

    @Override
    public int getPage() {
        return "1".equals(this.getType()) ? this.coursePageIndex : this.packPageIndex;
    }

    @Override
    public void onCategoryList(ArrayList<Category> categoryList) {
        if (this.courseFilterFragment == null || this.packFilterFragment == null || categoryList == null
                || categoryList.size() == 0) {
            return;
        }

        HashMap<String, ArrayList<Category>> map = new HashMap<String, ArrayList<Category>>();
        for (Category category : categoryList) {
            ArrayList<Category> list = category.getChildList();
            if (list != null && list.size() > 0) {
                String id = category.getCate_id();
                map.put(id, list);
            }
        }

        if (this.viewPager.getCurrentItem() == 0) {
            this.courseFilterFragment.setCateOneList(categoryList);
            this.courseFilterFragment.setCateTwoMap(map);
        } else {
            this.packFilterFragment.setCateOneList(categoryList);
            this.packFilterFragment.setCateTwoMap(map);
        }
    }

    @Override
    public void onDiffList(ArrayList<Category> difficultList) {
        if (this.courseFilterFragment == null || this.viewPager.getCurrentItem() != 0) {
            return;
        }

        this.courseFilterFragment.setDifficultList(difficultList);
    }

    /**
     * The same list is handed to both menus, regardless of the visible page.
     */
    @Override
    public void onStatusList(ArrayList<Category> hardList) {
        if (this.courseFilterFragment == null || this.packFilterFragment == null) {
            return;
        }
        this.courseFilterFragment.setHardList(hardList);
        this.packFilterFragment.setHardList(hardList);
    }

    @Override
    public void onCourseTypeList(ArrayList<Category> conditionList) {
        if (this.courseFilterFragment == null || this.packFilterFragment == null) {
            return;
        }
        this.courseFilterFragment.setConditionList(conditionList);
        this.packFilterFragment.setConditionList(conditionList);
    }

    /**
     * Builds two sort options with ids "1" and "2". The menus are created in pairs, so testing the
     * course menu also guards the pack menu.
     */
    public void initSortOptions() {
        ArrayList<Category> list = new ArrayList<Category>();
        Category cate;
        cate = new Category();
        cate.setName("倒序");
        cate.setId("1");
        Category cate2 = new Category();
        cate2.setName("正序");
        cate2.setId("2");
        list.add(cate);
        list.add(cate2);

        if (this.courseFilterFragment != null) {
            this.courseFilterFragment.setCateTwoList(list);
            this.packFilterFragment.setCateTwoList(list);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.course_list_cate_btn:
                this.courseSortCheck.setChecked(false);
                this.courseFilterCheck.setChecked(false);
                this.updateSortArrow(Integer.valueOf(this.courseSortType), false);
                if (this.courseCateCheck.isChecked()) {
                    this.showFilterPanel(true);
                    this.courseFilterFragment.showCate();
                } else {
                    this.hideFilterPanel();
                }
                break;
            case R.id.course_list_sort_btn:
                this.courseCateCheck.setChecked(false);
                this.courseFilterCheck.setChecked(false);
                if (this.courseSortCheck.isChecked()) {
                    this.showFilterPanel(false);
                    this.courseFilterFragment.showSort();
                    this.updateSortArrow(Integer.valueOf(this.courseSortType), true);

                } else {
                    this.updateSortArrow(Integer.valueOf(this.courseSortType), false);
                    this.hideFilterPanel();
                }
                break;
            case R.id.course_list_filter_btn:
                this.courseSortCheck.setChecked(false);
                this.courseCateCheck.setChecked(false);
                this.updateSortArrow(Integer.valueOf(this.courseSortType), false);

                if (this.courseFilterCheck.isChecked()) {
                    this.showFilterPanel(false);
                    this.courseFilterFragment.showFinal();
                } else {
                    this.hideFilterPanel();
                }
                break;
            case R.id.pack_list_cate_btn:
                this.packSortCheck.setChecked(false);
                if (this.packCateCheck.isChecked()) {
                    this.showFilterPanel(true);
                    this.packFilterFragment.showCate();
                } else {
                    this.hideFilterPanel();
                }
                break;
            case R.id.pack_list_sort_btn:
                this.packCateCheck.setChecked(false);
                if (this.packSortCheck.isChecked()) {
                    this.showFilterPanel(false);
                    this.packFilterFragment.showSort();
                } else {
                    this.hideFilterPanel();
                }
                break;
            case R.id.pack_list_filter_btn:
                this.packSortCheck.setChecked(false);
                this.packCateCheck.setChecked(false);
                if (this.packFilterCheck.isChecked()) {
                    this.showFilterPanel(false);
                    this.packFilterFragment.showFinal();
                } else {
                    this.hideFilterPanel();
                }
                break;
            // A tap on the backdrop container drops the chosen sub-category, reloads the visible
            // tab and closes the menu.
            case R.id.bus_filter_container:
                this.courseSubCateId = "";
                this.reloadCurrentTab();
                this.hideFilterPanel();
                this.updateSortArrow(Integer.valueOf(courseSortType), false);
                this.courseCateCheck.setChecked(false);
                this.courseSortCheck.setChecked(false);
                this.courseFilterCheck.setChecked(false);

                break;
            case R.id.bus_filter_pack_container:
                this.packSubCateId = "";
                this.reloadCurrentTab();
                this.hideFilterPanel();
                this.packCateCheck.setChecked(false);
                this.packSortCheck.setChecked(false);
                this.packFilterCheck.setChecked(false);
                break;
        }
    }

    /**
     * cateId goes to courseCateId or packCateId, and label to the check box.
     */
    @Override
    public void onCateOneChanged(String cateId, String label) {

        int currentPos = this.viewPager.getCurrentItem();
        if (currentPos == 0) {
            if (label != null) {
                this.courseCateLabel = label;
                this.courseCateTempLabel = null;
                // Picking the "全部" label means no category. Any pick clears the sub-category;
                // "全部" also closes the panel.
                if (COURSE_CATE_LABEL_DEFAULT.equals(label)) {
                    this.courseCateId = cateId;
                    this.courseSubCateId = COURSE_CATE_ID_DEFAULT;
                    this.reloadCurrentTab();
                    this.resetFilterChecks();
                    this.courseCateCheck.setText(label);
                } else {
                    this.courseCateId = cateId;
                    this.courseSubCateId = COURSE_CATE_ID_DEFAULT;
                    this.reloadCurrentTab();
                    this.courseCateCheck.setText(label);
                }
            }
        } else {

            // The pack branch stores the label and clears the sub-category label before testing
            // for null, so a null label is saved too.
            this.packCateLabel = label;
            this.packCateTempLabel = null;
            if (label != null) {
                if (PACK_CATE_LABEL_DEFAULT.equals(label)) {
                    this.packCateId = cateId;
                    this.packSubCateId = COURSE_CATE_ID_DEFAULT;
                    this.reloadCurrentTab();
                    this.resetFilterChecks();
                    this.packCateCheck.setText(label);
                } else {
                    this.packCateId = cateId;
                    this.packSubCateId = COURSE_CATE_ID_DEFAULT;
                    this.reloadCurrentTab();
                    this.packCateCheck.setText(label);
                }
            }
        }
    }

    @Override
    public void onCateTwoChanged(String cateId, String label) {

        if (this.viewPager.getCurrentItem() == 0) {
            this.courseCateTempLabel = label;
            if (label != null) {
                this.courseSubCateId = cateId;
                this.reloadCurrentTab();
                this.resetFilterChecks();
                this.courseCateCheck.setText(label);
            }
        } else {
            this.packCateTempLabel = label;
            if (label != null) {

                this.packSubCateId = cateId;
                this.reloadCurrentTab();
                this.resetFilterChecks();
                this.packCateCheck.setText(label);
            }
        }
    }

    @Override
    public void onSortChanged(int index, String label) {
        if (this.viewPager.getCurrentItem() == 0) {
            if (label != null) {
                this.courseSortType = String.valueOf(index);
                this.reloadCurrentTab();
                this.resetFilterChecks();
            }
        } else {
            if (label != null) {
                this.packSortType = String.valueOf(index);
                this.reloadCurrentTab();
                this.resetFilterChecks();
            }
        }
    }

    @Override
    public void onHardChanged(int index) {

        if (this.viewPager.getCurrentItem() == 0) {
            this.courseFilterType = String.valueOf(index);
            this.reloadCurrentTab();
        } else {
            this.packFilterType = String.valueOf(index);
            this.reloadCurrentTab();
        }
    }

    @Override
    public void onConditionChanged(int index) {

        if (this.viewPager.getCurrentItem() == 0) {
            if (index == 0) {
                this.courseStatusFlag = "0";
            } else {
                this.courseStatusFlag = "1";
            }
            this.reloadCurrentTab();
        } else {

            if (index == 0) {
                this.packStatusFlag = "0";
            } else {
                this.packStatusFlag = "1";
            }
            this.reloadCurrentTab();
        }
    }

    @Override
    public void onConfirm() {
        this.hideFilterPanel();
        if (this.viewPager.getCurrentItem() == 0) {
            this.courseCateCheck.setChecked(false);
            this.courseSortCheck.setChecked(false);
            this.courseFilterCheck.setChecked(false);
        } else {
            this.packCateCheck.setChecked(false);
            this.packSortCheck.setChecked(false);
            this.packFilterCheck.setChecked(false);
        }
    }

    /**
     * Only the course tab has a difficulty filter, so a change while the pack tab shows is ignored.
     */
    @Override
    public void onDifficultChanged(int index) {

        // Like the other filter changes, this leaves the panel open.
        if (this.viewPager.getCurrentItem() == 0) {
            this.courseDifficulty = String.valueOf(index);
            this.reloadCurrentTab();
        }
    }

    /**
     * Counts Chapter rows whose state is not "3" for the current client id. The badge shows the
     * count when it is above zero and is hidden otherwise. A query error leaves the badge as it
     * was.
     */
    private void updateDownloadBadge() {
        try {
            Selector selector = Selector.from(Chapter.class);
            long count = this.dbManager.count(selector.where("state", "!=", "3")
                    .and("user_id", "=", CtoApplication.getInstance().getClientId()));
            if (count > 0) {
                this.downloadCountView.setVisibility(View.VISIBLE);
                this.downloadCountView.setText(String.valueOf(count));
            } else {
                this.downloadCountView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recounts each time the fragment resumes, such as on return from the download screen.
        this.updateDownloadBadge();
    }

    /**
     * Binds the course check boxes and backdrop to onClick, then places a new PackFilterFragment
     * in the container. Replace removes any menu already there, so calling this again from
     * resetFilters swaps in a fresh one. The commit is queued, not run at once.
     */
    private void initCourseFilter(Bundle savedInstanceState, View rootView) {

        this.courseFilterContainer = (FrameLayout) rootView.findViewById(R.id.bus_filter_container);
        this.courseCateCheck = (CheckBox) rootView.findViewById(R.id.course_list_cate_btn);
        this.courseSortCheck = (CheckBox) rootView.findViewById(R.id.course_list_sort_btn);
        this.courseFilterCheck = (CheckBox) rootView.findViewById(R.id.course_list_filter_btn);
        this.courseCateCheck.setOnClickListener(this);
        this.courseSortCheck.setOnClickListener(this);
        this.courseFilterCheck.setOnClickListener(this);
        this.courseFilterContainer.setOnClickListener(this);

        this.courseFilterFragment = PackFilterFragment.newInstance(0, 0, "", 0);
        this.courseFilterFragment.setListener(this);
        this.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.bus_filter_container,
                this.courseFilterFragment, "PackFilterFragment").commit();
    }

    /**
     * Pack counterpart of initCourseFilter, using the pack container and check boxes.
     */
    private void initPackFilter(Bundle savedInstanceState, View rootView) {
        this.packFilterContainer = (FrameLayout) rootView.findViewById(R.id.bus_filter_pack_container);
        this.packCateCheck = (CheckBox) rootView.findViewById(R.id.pack_list_cate_btn);
        this.packSortCheck = (CheckBox) rootView.findViewById(R.id.pack_list_sort_btn);
        this.packFilterCheck = (CheckBox) rootView.findViewById(R.id.pack_list_filter_btn);
        this.packCateCheck.setOnClickListener(this);
        this.packSortCheck.setOnClickListener(this);
        this.packFilterCheck.setOnClickListener(this);
        this.packFilterContainer.setOnClickListener(this);

        this.packFilterFragment = PackFilterFragment.newInstance(0, 0, "", 0);
        this.packFilterFragment.setListener(this);
        this.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.bus_filter_pack_container,
                this.packFilterFragment, "CourseFilterFragment").commit();
    }

    /**
     * Hides only the visible tab's panel.
     */
    private void hideFilterPanel() {
        if (this.viewPager.getCurrentItem() == 0) {
            this.courseFilterContainer.setVisibility(View.GONE);
        } else {
            this.packFilterContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The half-height option passes half the display height in pixels. Example: 1920 gives 960.
     * Otherwise it passes WRAP_CONTENT. Showing one tab's panel always hides the other tab's
     * panel.
     */
    private void showFilterPanel(boolean isHeightHalf) {
        if (this.viewPager.getCurrentItem() == 0) {
            if (isHeightHalf) {
                this.courseFilterFragment.setContainerHeight(Resources.getSystem().getDisplayMetrics().heightPixels / 2);
            } else {
                this.courseFilterFragment.setContainerHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            this.courseFilterContainer.setVisibility(View.VISIBLE);
            this.packFilterContainer.setVisibility(View.GONE);
        } else {
            if (isHeightHalf) {
                this.packFilterFragment.setContainerHeight(Resources.getSystem().getDisplayMetrics().heightPixels / 2);
            } else {
                this.packFilterFragment.setContainerHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            this.packFilterContainer.setVisibility(View.VISIBLE);
            this.courseFilterContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads the first page of the visible tab. The download page counts as the pack tab.
     */
    private void reloadCurrentTab() {
        if (this.viewPager.getCurrentItem() == 0) {
            this.loadFirstPage("1");
        } else {
            this.loadFirstPage("2");
        }
    }

    /**
     * Closes the visible tab's panel and unchecks its buttons. For courses it also redraws the
     * sort arrow in grey.
     */
    private void resetFilterChecks() {
        int currentPos = this.viewPager.getCurrentItem();
        this.hideFilterPanel();
        if (currentPos == 0) {
            this.courseCateCheck.setChecked(false);
            this.courseSortCheck.setChecked(false);
            this.updateSortArrow(Integer.valueOf(this.courseSortType), false);
            this.courseFilterCheck.setChecked(false);
        } else {
            this.packCateCheck.setChecked(false);
            this.packSortCheck.setChecked(false);
            this.packFilterCheck.setChecked(false);
        }
    }

    /**
     * Runs on tab selection after the pager has moved. When the panel of the tab just left is
     * open, it is hidden and that tab's buttons are unchecked. It returns at once while the menus
     * are not built yet.
     */
    private void hideOtherFilter() {
        if (this.courseFilterContainer == null || this.packFilterContainer == null) {
            return;
        }
        int courseFilterFragmentVisibility = this.courseFilterContainer.getVisibility();
        int packFilterFragmentVisibility = this.packFilterContainer.getVisibility();
        int currentPos = this.viewPager.getCurrentItem();
        if (courseFilterFragmentVisibility == View.VISIBLE && currentPos == 1) {
            this.courseFilterContainer.setVisibility(View.GONE);
            this.courseCateCheck.setChecked(false);
            this.courseSortCheck.setChecked(false);
            this.courseFilterCheck.setChecked(false);
        }
        if (packFilterFragmentVisibility == View.VISIBLE && currentPos == 0) {
            this.packFilterContainer.setVisibility(View.GONE);
            this.packCateCheck.setChecked(false);
            this.packSortCheck.setChecked(false);
            this.packFilterCheck.setChecked(false);
        }
    }

    /**
     * Resets the fields before anything reloads, so the first request after a reset sends default
     * values. The filter menus are rebuilt, the visible tab's options and sort list are reloaded,
     * and the labels and checks are reset before the visible list reloads.
     */
    private void resetFilters() {
        this.courseCateId = COURSE_CATE_ID_DEFAULT;
        this.courseSubCateId = COURSE_CATE_ID_DEFAULT;
        this.courseSortType = COURSE_SORT_ID_DEFAULT;
        this.courseFilterType = COURSE_FILTER_ID_DEFAULT;
        this.courseStatusFlag = COURSE_STATUS_ID_DEFAULT;
        this.courseDifficulty = COURSE_DIFFICULTY_ID_DEFAULT;
        this.courseCateLabel = "全部";
        this.courseCateTempLabel = null;

        this.packCateLabel = PACK_CATE_LABEL_DEFAULT;
        this.packCateTempLabel = null;
        this.packCateId = PACK_CATE_ID_DEFAULT;
        this.packSubCateId = PACK_CATE_ID_DEFAULT;
        this.packSortType = PACK_SORT_ID_DEFAULT;
        this.packFilterType = PACK_FILTER_ID_DEFAULT;
        this.packStatusFlag = PACK_STATUS_ID_DEFAULT;

        this.initCourseFilter(this.pendingState, this.rootView);
        this.initPackFilter(this.pendingState, this.rootView);

        if (this.viewPager.getCurrentItem() == 0) {
            this.filterPresenter.loadFilters("1");
        } else {
            this.filterPresenter.loadFilters("2");
        }

        this.initSortOptions();
        this.courseCateCheck.setText("全部分类");
        this.packCateCheck.setText("全部分类");
        this.updateSortArrow(Integer.valueOf(this.courseSortType), false);
        this.courseFilterCheck.setText("筛选");
        this.hideFilterPanel();
        this.resetFilterChecks();
        this.reloadCurrentTab();

        // Both adapters are put in check mode after every reset.
        this.courseAdapter.setCheckMode(true);
        this.packAdapter.setCheckMode(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the download screen uses code 1. Any result code then moves the pager to the pack
        // page, away from the download tab.
        if (requestCode == 1) {
            this.viewPager.setCurrentItem(1);
        }
    }

    /**
     * Blue when selected and grey otherwise. Type 2 gives the up arrow and every other type the
     * down arrow. It always styles the course sort check box, with 5 px between text and arrow.
     */
    private void updateSortArrow(int type, boolean select) {

        if (select) {
            this.courseSortCheck.setTextColor(Color.parseColor("#0086ff"));
            if (2 == type) {
                this.sortArrowRes = R.drawable.ic_arrow_up_blue_9dp;
            } else {
                this.sortArrowRes = R.drawable.ic_arrow_down_blue_9dp;
            }

        } else {
            this.courseSortCheck.setTextColor(Color.parseColor("#333333"));
            if (2 == type) {
                this.sortArrowRes = R.drawable.ic_arrow_up_grey_9dp;
            } else {
                this.sortArrowRes = R.drawable.ic_arrow_down_grey_9dp;
            }
        }

        Drawable drawable = this.getResources().getDrawable(this.sortArrowRes);
        this.courseSortCheck.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        this.courseSortCheck.setCompoundDrawablePadding(5);
    }


    /**
     * Static, so it holds no reference to the fragment. It stores the three page views itself and
     * shows tab titles formatted with the latest counts.
     */
    private static class TabPagerAdapter extends PagerAdapter {

        private final ArrayList<View> pages = new ArrayList<>();

        /**
         * Both counts show "0" until setTabCounts is called from showCounts.
         */
        private String courseCountLabel = "0";
        private String packCountLabel = "0";

        private final int[] tabTitleRes = {
                R.string.tab_course_format,
                R.string.tab_pack_format,
                R.string.download_title
        };

        void setTabCounts(String course, String pack) {
            this.courseCountLabel = course;
            this.packCountLabel = pack;
        }

        public void addPage(View page) {
            this.pages.add(page);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String format = CtoApplication.getInstance().getString(this.tabTitleRes[position]);
            return position == 0 ? String.format(format, this.courseCountLabel) : (position == 1 ? String.format(format, this.packCountLabel) : "下载");
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view here lets instantiateItem add the same instance again later, since
            // every view is built only once.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(this.pages.get(position));
            return this.pages.get(position);
        }

        @Override
        public int getCount() {
            return this.pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are their own keys, so the match is by identity.
            return view == object;
        }
    }

}
