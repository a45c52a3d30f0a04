/*
 * Shows the offline-download screen as two levels of list, a course list and a chapter list, by
 * swapping one RecyclerView between a course adapter and a chapter adapter. The chapter list
 * covers one course when currentCourseId is set, or all courses when it is null. The fragment is
 * the view half of a presenter contract: the presenter created in onCreate loads data and calls
 * back the show and status methods, while user actions such as item taps, long-press deletes,
 * start and pause, and edit-mode selection are forwarded to it. currentMode, currentCourseId and
 * editMode are shared state that most methods read to decide which adapter or button to act on.
 * The presenter binds the download service and event receiver in onResume, unbinds them in
 * onPause, and releases its handler in onDestroy.
 */
package com.evvifen.enterprise.download;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvifen.enterprise.BaseFragment;
import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.foundation.activities.MainActivity;
import com.evvifen.enterprise.utils.FormatUtils;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.dimen.ViewUtils;
import com.evvifen.enterprise.utils.file.AppPreferences;
import com.evvifen.enterprise.utils.file.StorageUtils;
import com.evvifen.enterprise.views.dialog.ConfirmDialog;
import com.evvifen.enterprise.views.dialog.DialogUtils;
import com.evvifen.enterprise.views.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Acts as the view interface the presenter drives, and as the single click listener for the edit
 * bar, top buttons, fixed item and finish text, which onClick tells apart by view id.
 */
public class DownloadFragment extends BaseFragment implements View.OnClickListener, DownloadContract.DownloadView {

    /**
     * Argument key written by newInstance and read in onCreate, where a missing value counts as
     * false.
     */
    public static final String FROM_COURSE_DETAIL_KEY = "is_from_course_detail";

    private RecyclerView recyclerView;

    private boolean isFromCourseDetail;

    /**
     * Only COURSE_LIST_MODE is tested for directly in most places, so setSelectMode,
     * getSelectedIdMap, clearSelection and selectAll treat any other value as chapter mode.
     */
    private static final int COURSE_LIST_MODE = 1;
    private static final int CHAPTERS_CHILD_LIST_MODE = 2;

    /**
     * onViewCreated always replaces it through one of the adapter init methods.
     */
    private int currentMode = COURSE_LIST_MODE;

    /**
     * Null both at the course level and in the all-courses chapter list; isSingleCourse is just
     * the non-null test.
     */
    private String currentCourseId;

    private View topLabel;
    private Button otherButton;
    private Button startStopAllButton;
    private TextView storageSpaceText;

    /**
     * Summary row above the list showing the downloading count, progress and title; tapping it
     * opens the all-courses chapter list through onItemAction(null, -1).
     */
    private View fixedItemRoot;
    private TextView fixedItemCountText;
    private TextView fixedItemProgressText;
    private TextView fixedItemNameText;
    private ProgressBar fixedItemProgress;

    private DownloadCourseAdapter courseAdapter;
    private DownloadChapterAdapter chapterAdapter;

    private View editLabel;
    private CheckBox editCheckBox;

    /**
     * Read by the presenter through isScrollIdle and updated by the scroll listener set in
     * onViewCreated.
     */
    private boolean scrollIdle = true;
    /**
     * Set in onAttach and cleared in onDetach, and exposed through isAttached.
     */
    private boolean attached;
    /**
     * Set true in onResume and otherwise follows setUserVisibleHint; onPause does not clear it.
     */
    private boolean visibleToUser;
    /**
     * Flipped by the finish text in onClick and forced back to false by resetEditMode.
     */
    private boolean editMode;

    private LoadingDialog loadingDialog;
    private View emptyView;
    private TextView finishText;
    private View backButton;
    /**
     * Copied from the host activity by readFromNotification, so it stays false under any other
     * host.
     */
    private boolean fromNotification;

    private DownloadContract.DownloadPresenter presenter;
    /**
     * One listener instance is given to both adapters; it reads currentMode when an event fires,
     * so the same code serves whichever list is shown.
     */
    private final DownloadController.DownloadListener itemListener =
            new DownloadController.DownloadListener() {

                @Override
                public void onSelectionChanged(boolean allSelected, TreeMap<Integer, String> selectedIds) {
                    // Keeps the header checkbox in step with the adapter's selection; the selected
                    // id map is not used here.
                    editCheckBox.setChecked(allSelected);
                }

                @Override
                public void onItemClick(String id, int state) {
                    onItemAction(id, state);
                }

                @Override
                public void onItemLongClick(final String id) {
                    // The confirmation text is picked from currentMode at the moment of the long
                    // press, and the OK branch checks the mode again when it runs.
                    new ConfirmDialog(getActivity(),
                            getString(R.string.confirm),
                            getString(currentMode == COURSE_LIST_MODE ? R.string.notice_delete_downloaded_course : R.string.sure_delete_cahpter),
                            getString(R.string.ok),
                            getString(R.string.not),
                            new ConfirmDialog.ButtonListener() {
                                @Override
                                public void onClickOKButton() {
                                    if (currentMode == COURSE_LIST_MODE) {
                                        presenter.deleteCourse(id);
                                    } else {
                                        // In chapter mode the chapter is stopped before it is
                                        // deleted; at the course level deleteCourse is the only
                                        // call.
                                        presenter.stopChapter(id);
                                        presenter.deleteChapter(id);
                                    }
                                }

                                @Override
                                public void onClickCancelButton() {
                                    //ignore
                                }
                            }
                    ).show();
                }

                @Override
                public void onChapterAction(Chapter chapter, ChapterAction action) {
                    // Actions other than START and PAUSE fall through the switch with no effect.
                    switch (action) {
                        case START:
                            // isStorageUnavailable returns true only when it has found and toasted
                            // a storage problem, so this call runs when no problem was reported.
                            if (!isStorageUnavailable(chapter)) {
                                presenter.resumeChapter(chapter.getId());
                            }
                            break;
                        case PAUSE:
                            presenter.stopChapter(chapter.getId());
                            break;
                    }
                }

                @Override
                public void onWaitingChapterAction(Chapter chapter, ChapterAction action) {
                    // The storage check runs before the action is tested, so it can toast for any
                    // action, and only START then leads to startChapter.
                    if (!isStorageUnavailable(chapter)) {
                        if (action == ChapterAction.START) {
                            presenter.startChapter(chapter.getId());
                        }
                    }
                }
            };

    /**
     * Stores the flag in the fragment arguments, where onCreate reads it back, so it survives the
     * fragment being recreated by the system.
     */
    public static DownloadFragment newInstance(boolean isFromCourseDetail) {
        DownloadFragment fragment = new DownloadFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(FROM_COURSE_DETAIL_KEY, isFromCourseDetail);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isFromCourseDetail = getArguments().getBoolean(FROM_COURSE_DETAIL_KEY, false);
        }
        // Created in onCreate so it already exists when onViewCreated and onResume call into it.
        presenter = new DownloadPresenter(getActivity(), this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; every view looked up in onViewCreated comes
        // from this layout.
        return inflater.inflate(R.layout.fragment_download_root, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding order matters: setupToolbar calls updateEditUi, which needs editLabel from
        // bindEditViews, and the adapter init methods below need topLabel, otherButton and
        // startStopAllButton from bindTopViews.
        bindEditViews(view);
        bindTopViews(view);
        setupToolbar(view, getString(R.string.title_activity_my_download), true);

        emptyView = view.findViewById(R.id.download_empty_view);
        storageSpaceText = (TextView) view.findViewById(R.id.my_download_storage_space);
        // The storage line starts visible and is hidden only while edit mode is on.
        storageSpaceText.setVisibility(View.VISIBLE);
        recyclerView = (RecyclerView) view.findViewById(R.id.download_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // scrollIdle is true only while scrolling is idle; a drag or fling makes it false.
                scrollIdle = (newState == RecyclerView.SCROLL_STATE_IDLE);
            }
        });
        // fromNotification must be read before choosing the initial list, since it decides which
        // adapter is created.
        readFromNotification();
        // currentCourseId is still null at this point, so a start at the chapter level first loads
        // the all-courses chapter list until showChapterList sets an id.
        if (isFromCourseDetail || fromNotification) { //显示单个课程缓存提示面板(即第二层)
            initChapterAdapter();
        } else { //显示整体课程缓存提示界面(即第一层)
            initCourseAdapter();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume refreshes the storage line, binds the service, registers for events and
        // reloads the list that is currently shown.
        visibleToUser = true;
        MobclickAgent.onPageStart("DownloadFragment");
        showStorageSpace();
        presenter.bindDownloadService();
        presenter.registerEventReceiver();
        // The reload follows the list on screen: course counts and courses at the course level,
        // otherwise the chapters for currentCourseId, which may be null.
        if (currentMode == COURSE_LIST_MODE) {
            refreshData();
        } else {
            loadChapterList();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
    }

    /**
     * Three course-level loads: the counts, the first downloading chapter that fills the fixed
     * item, and the course list itself.
     */
    public void refreshData() {
        presenter.loadCourseCounts();
        presenter.showFirstDownloadingChapter();
        presenter.loadCourses();
    }

    /**
     * Passes currentCourseId as it stands, so a null id asks for the chapters of all courses.
     */
    private void loadChapterList() {
        presenter.loadChapters(currentCourseId);
        presenter.loadChapterCounts();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("DownloadFragment");
        // Undoes the binding and registration made in onResume, keeping the two calls paired
        // across pause and resume.
        presenter.unbindDownloadService();
        presenter.unregisterEventReceiver();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handler is released only here, so it stays alive across pause and resume.
        presenter.releaseHandler();
    }

    /**
     * Dismisses any loading dialog, then returns to the course list with edit mode off.
     */
    public void refreshAll() {
        dismissLoadingDialog();
        resetView();
    }

    /**
     * Edit mode is left first so that select mode is cleared on the adapter being left; a return
     * to the course list happens only from chapter mode, and any exception is only logged.
     */
    public void resetView() {
        exitEditMode();
        try {
            if (currentMode != COURSE_LIST_MODE) {
                showCourseList();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showStorageSpace() {
        try {
            // The stored location picks the size pair: SECONDARY shows internal total and
            // available sizes, PRIMARY shows external sizes, and any other value shows the
            // not-mounted message.
            int userSelectStorageType = CtoApplication.getInstance()
                    .getNormalPrefs().getStorageLocation();
            if (userSelectStorageType == AppPreferences.STORAGE_LOCATION_SECONDARY) {
                storageSpaceText.setText(String.format("总空间：%s/可用空间：%s",
                        FormatUtils.formatFileSize(StorageUtils
                                .getInternalTotalSize()),
                        FormatUtils.formatFileSize(StorageUtils
                                .getInternalAvailableSize())));
            } else if (userSelectStorageType == AppPreferences.STORAGE_LOCATION_PRIMARY) {
                storageSpaceText.setText(String.format("总空间：%s/可用空间：%s",
                        FormatUtils.formatFileSize(StorageUtils
                                .getExternalTotalSize()),
                        FormatUtils.formatFileSize(StorageUtils
                                .getExternalAvailableSize())));
            } else {
                storageSpaceText.setText(R.string.storage_not_mounted);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * isEditMode, isScrollIdle, isAttached and getMode expose the fragment's state flags to the
     * presenter.
     */
    @Override
    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public boolean isScrollIdle() {
        return scrollIdle;
    }

    @Override
    public boolean isAttached() {
        return attached;
    }

    @Override
    public int getMode() {
        return currentMode;
    }

    @Override
    public void showCourseList() {
        showStorageSpace();
        // Clearing the id makes isSingleCourse false and marks the course level.
        currentCourseId = null;
        // As in showChapterList, this acts on the adapter of the mode being left, because
        // currentMode is only switched below.
        setSelectMode(false);
        // On first use the init method builds the adapter and sets the mode itself; otherwise the
        // existing adapter is reattached with its old data until refreshData reloads it.
        if (courseAdapter == null) {
            initCourseAdapter();
        } else {
            recyclerView.setAdapter(courseAdapter);
            setOtherVisibility(false);
            currentMode = COURSE_LIST_MODE;
        }
        // Edit mode is reset after the switch so the edit labels match the new list.
        resetEditMode();
        // Hides the start/stop-all button and top label, which belong to the chapter level only.
        setTopVisibility(false);
        backButton.setVisibility(View.VISIBLE);
        refreshData();
    }

    @Override
    public void showChapterList(String courseId) {
        showStorageSpace();
        // TextUtils.equals counts two nulls as equal: going from course A to B clears the cached
        // chapters, while going from the all-courses list back to it keeps them.
        final boolean isTheSame = TextUtils.equals(currentCourseId, courseId);
        this.currentCourseId = courseId;
        // setSelectMode runs before currentMode changes, so it leaves select mode on the adapter of
        // the list being left.
        setSelectMode(false);
        if (chapterAdapter == null) {
            initChapterAdapter();
        } else {
            //当前adapter存在，但是之前对应的课程和当前点击的item所对应的不一致
            if (!isTheSame) {
                //清除当前课程下chapter缓存数据
                chapterAdapter.setChapters(null);
            }
            recyclerView.setAdapter(chapterAdapter);
            currentMode = CHAPTERS_CHILD_LIST_MODE;
            setTopVisibility(true);
            backButton.setVisibility(View.VISIBLE);
            setFixedItemVisible(false);
        }
        resetEditMode();
        // A single course hides start/stop-all; the all-courses list shows it, and showStatus may
        // later change its text or hide it.
        if (courseId != null) {
            startStopAllButton.setVisibility(View.GONE);
        } else {
            startStopAllButton.setVisibility(View.VISIBLE);
        }
        // Loads the chapters and counts for the id just stored.
        loadChapterList();
    }

    @Override
    public void showChapter(Chapter chapter) {
        // Needs chapterAdapter to exist, which holds only after chapter mode has been entered at
        // least once.
        chapterAdapter.updateChapter(chapter);
    }

    @Override
    public void showChapters(List<Chapter> chapters) {
        // A null list is also passed in by showChapterList to clear cached chapters.
        chapterAdapter.setChapters(chapters);
    }

    @Override
    public void showCourses(List<DownloadCourse> courses) {
        // Needs courseAdapter to exist, which holds only after the course level has been shown
        // once.
        courseAdapter.updateCourses(courses);
    }

    @Override
    public void showCount(int count) {
        // The count fills the format string, and the fixed item is shown only for a positive
        // count: 0 hides it, 2 fades it in.
        fixedItemCountText.setText(String.format(getString(R.string.downloading_format_text), count));
        setFixedItemVisible(count > 0);
    }

    @Override
    public void setProgress(float percent) {
        // -1 is shown as 0; for example 37.456 displays as "37.46%" while the bar gets 37, because
        // the int cast drops the fraction.
        if (percent == -1) {
            percent = 0;
        }
        try {
            fixedItemProgressText.setText(String.format("%.2f", percent) + "%");
            fixedItemProgress.setProgress((int) percent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showStatus(DownloadContract.DownloadStatus status) {
        // The status matters only in the all-courses chapter list; the course level and
        // single-course lists always hide the button.
        if (currentMode == COURSE_LIST_MODE) {
            startStopAllButton.setVisibility(View.GONE);
        } else if (currentMode == CHAPTERS_CHILD_LIST_MODE) {
            if (currentCourseId == null) {
                switch (status) {
                    case NO_DOWNLOADING:
                        startStopAllButton.setText(R.string.start_all_downloading);
                        startStopAllButton.setVisibility(View.VISIBLE);
                        break;
                    case HAS_DOWNLOADING:
                        startStopAllButton.setText(R.string.stop_all_downloading);
                        startStopAllButton.setVisibility(View.VISIBLE);
                        break;
                    case ALL_SUCCESS:
                        startStopAllButton.setVisibility(View.GONE);
                        break;
                }
            } else {
                startStopAllButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setSelectMode(boolean selectMode) {
        // Chooses the adapter from currentMode; the private overload below takes the mode as an
        // argument instead.
        if (currentMode == COURSE_LIST_MODE) {
            courseAdapter.setSelectMode(selectMode);
        } else {
            chapterAdapter.setSelectMode(selectMode);
        }
    }

    @Override
    public void showLoadingDialog(@StringRes int messageId, boolean cancelable) {
        // The reference is kept so dismissLoadingDialog can dismiss this dialog later.
        loadingDialog = DialogUtils.showLoading(getActivity(), getString(messageId), cancelable);
    }

    @Override
    public TreeMap<Integer, String> getSelectedIdMap() {
        // The keys are integers; deleteSelected treats chapter keys as positions into the
        // presenter's chapter list.
        return currentMode == COURSE_LIST_MODE
                ? courseAdapter.getSelectedIds()
                : chapterAdapter.getSelectedIds();
    }

    @Override
    public void dismissLoadingDialog() {
        try {
            // The null check covers the case where no loading dialog has been shown yet; any
            // exception is only logged.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showTitle(String title) {
        try {
            // A null title hides the name line; otherwise the text is set only when it differs
            // from what is shown.
            if (title == null) {
                fixedItemNameText.setVisibility(View.GONE);
            } else {
                fixedItemNameText.setVisibility(View.VISIBLE);
                if (!title.equals(fixedItemNameText.getText())) {
                    fixedItemNameText.setText(title);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBadgeCount(int count) {
        try {
            if (getActivity() != null && getActivity() instanceof MainActivity) {
                // -1 hides the badge and any other count updates it; a host other than
                // MainActivity gets no badge change.
                if (count == -1) {
                    ((MainActivity) getActivity()).hideLearnRecordBadge();
                } else {
                    ((MainActivity) getActivity()).updateLearnRecordBadge(count);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the back key is consumed. At the course level it is consumed only to leave
     * edit mode; at the chapter level edit mode is left first, a start from course detail is left
     * to the host, and otherwise the view returns to the course list. Other keys return false.
     */
    public boolean handleBackKey(int key) {
        if (key == KeyEvent.KEYCODE_BACK) {
            if (currentMode == COURSE_LIST_MODE) {
                if (editMode) {
                    exitEditMode();
                    return true;
                } else {
                    return false;
                }
            } else if (currentMode == CHAPTERS_CHILD_LIST_MODE) {
                if (editMode) {
                    exitEditMode();
                    return true;
                } else if (isFromCourseDetail) {
                    return false;
                } else if (fromNotification) {
                    showCourseList();
                } else {
                    showCourseList();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void exitEditMode() {
        // Select mode is cleared before editMode is reset, and editMode is false by the time the
        // storage line is shown again; any exception is only logged.
        try {
            setSelectMode(false);
            resetEditMode();
            storageSpaceText.setVisibility(editMode ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setStartStopAllText(@StringRes int textId) {
        startStopAllButton.setText(textId);
    }

    @Override
    public void setFixedItemVisible(boolean visible) {
        // Showing fades in over 500 ms and makes the row visible when the animation starts; hiding
        // is immediate and sets alpha to 0, so the next fade-in starts from transparent.
        if (visible) {
            fixedItemRoot.animate()
                    .alpha(1)
                    .setDuration(500)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            fixedItemRoot.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            fixedItemRoot.setAlpha(0);
            fixedItemRoot.setVisibility(View.GONE);
        }
    }

    @Override
    public String getCourseId() {
        return currentCourseId;
    }

    @Override
    public void showToastRes(@StringRes int messageId) {
        CtoApplication.getInstance().showToastRes(messageId);
    }

    @Override
    public boolean isVisibleToUser() {
        return visibleToUser;
    }

    @Override
    public void setEmptyViewVisible(boolean empty) {
        try {
            // The empty view and the list are shown one at a time, never both.
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showDownloadCounts(int unfinishedCount, int listedCount, int chapterTotal) {
        // The badge always reflects unfinishedCount, whatever list is shown.
        setBadgeCount(unfinishedCount); //没下载完课时数

        if (currentMode == COURSE_LIST_MODE) { //显示整体课程缓存提示界面(即第一层)
            // At the course level the fixed item takes the unfinished count and the edit label
            // needs at least one listed item.
            showCount(unfinishedCount); //当前未下载完的课程数
            finishText.setVisibility(listedCount > 0 ? View.VISIBLE : View.GONE); //是否显示编辑标签
        } else { //显示单个课程缓存提示面板(即第二层)
            // A non-null course id means a single course is shown. There, the other button is
            // visible unless every chapter is counted in listedCount.
            if (isSingleCourse()) {
                setOtherVisibility(listedCount == chapterTotal ? false : true);
                finishText.setVisibility(listedCount > 0 ? View.VISIBLE : View.GONE); //是否显示编辑标签
            } else {
                // In the all-courses chapter list the other button is always hidden and the edit
                // label always shown.
                setOtherVisibility(false);
                finishText.setVisibility(View.VISIBLE); //是否显示编辑标签
            }
        }
    }

    @Override
    public void clearSelection() {
        try {
            // Clears the selection on the adapter of the current mode; exceptions are only logged.
            if (currentMode == COURSE_LIST_MODE) {
                courseAdapter.deselectAll();
            } else {
                chapterAdapter.deselectAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isSingleCourse() {
        return currentCourseId != null;
    }

    /**
     * 检查章节所在存储是否不可用，不可用时提示并返回 true
     */
    private boolean isStorageUnavailable(Chapter chapter) {
        try {
            // The chapter's save path is parsed as a storage-location number; a non-numeric value
            // throws, is caught, and the method returns false so the action goes ahead.
            int type = Integer.parseInt(chapter.getFileSavePath());
            if (type == AppPreferences.STORAGE_LOCATION_SECONDARY) {
                // For the chosen location, a total size of 0 gives the storage-removed toast and
                // an available size of 0 gives the space-shortage toast; both return true, and any
                // other location returns false.
                if (StorageUtils.getInternalTotalSize() == 0) {
                    CtoApplication.getInstance().showToastRes(R.string.notice_download_faile_by_storage_removed);
                } else if (StorageUtils.getInternalAvailableSize() == 0) {
                    CtoApplication.getInstance().showToastRes(R.string.notice_download_faile_by_space_shortage);
                } else {
                    return false;
                }
                return true;
            } else if (type == AppPreferences.STORAGE_LOCATION_PRIMARY) {
                if (StorageUtils.getExternalTotalSize() == 0) {
                    CtoApplication.getInstance().showToastRes(R.string.notice_download_faile_by_storage_removed);
                } else if (StorageUtils.getExternalAvailableSize() == 0) {
                    CtoApplication.getInstance().showToastRes(R.string.notice_download_faile_by_space_shortage);
                } else {
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void onItemAction(String id, int state) {
        // In the course list, or with a null id, this opens the chapter list for that id, and null
        // means all courses. Otherwise state is a chapter status: 3 plays the chapter, 0, 1 and 4
        // toast a waiting notice, 2 and 5 toast a finished notice, and any other value does
        // nothing.
        if (currentMode == COURSE_LIST_MODE || id == null) {
            showChapterList(id);
        } else { //当前是课时缓存列表
            // State 3 is handled before the switch, which returns early so no toast follows the
            // play request.
            if (state == 3) {
                presenter.playChapter(id);
                return;
            }
            switch (state) {
                case 0:
                case 1:
                case 4:
                    ViewUtils.showToastText(getContext(),getString(R.string.waiting_for_download_notice));
                    break;
                case 2:
                case 5:
                    ViewUtils.showToastText(getContext(),getString(R.string.to_download_finish_notice));
                    break;
            }
        }
    }

    private void initChapterAdapter() {
        // Each call builds a fresh adapter with no data, so chapters appear only after the
        // presenter delivers them.
        chapterAdapter = new DownloadChapterAdapter(null);
        chapterAdapter.setListener(itemListener);
        recyclerView.setAdapter(chapterAdapter);
        // Sets chapter mode, shows the top bar and hides the fixed item; the other button is
        // changed here only for a notification or course-detail start, and otherwise keeps the
        // hidden state set by bindTopViews.
        currentMode = CHAPTERS_CHILD_LIST_MODE;
        setTopVisibility(true);
        backButton.setVisibility(View.VISIBLE);
        topLabel.setVisibility(View.VISIBLE);
        // The other button stays hidden when entered from a notification or from course detail.
        if (fromNotification || isFromCourseDetail) {
            otherButton.setVisibility(View.GONE);
        }
        setFixedItemVisible(false);
    }

    private void initCourseAdapter() {
        // Starts with no courses until loadCourses delivers them; startStopAllButton is not
        // touched here and stays as bindTopViews left it.
        courseAdapter = new DownloadCourseAdapter(null);
        courseAdapter.setListener(itemListener);
        recyclerView.setAdapter(courseAdapter);
        setOtherVisibility(false);
        currentMode = COURSE_LIST_MODE;
        topLabel.setVisibility(View.GONE);
    }

    private void readFromNotification() {
        try {
            // Reading the flag is guarded by the host type, and any exception is only logged,
            // leaving the flag false.
            if (getActivity() != null && getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    // Other hosts leave fromNotification false.
                    fromNotification = mainActivity.fromNotification;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindEditViews(View view) {
        editLabel = view.findViewById(R.id.my_download_edit_label);
        editCheckBox = (CheckBox) view.findViewById(R.id.my_download_edit_check);
        // The delete button is kept only as a local; its clicks reach onClick, which matches its
        // id.
        Button deleteButton = (Button) view.findViewById(R.id.my_download_edit_delete_btn);

        editCheckBox.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    private void bindTopViews(View view) {
        topLabel = view.findViewById(R.id.my_download_top_label);
        otherButton = (Button) view.findViewById(R.id.my_download_other_tv);
        otherButton.setVisibility(View.GONE);
        otherButton.setOnClickListener(this);
        startStopAllButton = (Button) view.findViewById(R.id.my_download_start_stop_all);
        startStopAllButton.setVisibility(View.GONE);
        startStopAllButton.setOnClickListener(this);
        fixedItemRoot = view.findViewById(R.id.download_fixed_item_root);
        fixedItemRoot.setOnClickListener(this);
        fixedItemCountText = (TextView) view.findViewById(R.id.download_fixed_item_count_tv);
        fixedItemProgressText = (TextView) view.findViewById(R.id.download_fixed_item_progress_tv);
        fixedItemProgress = (ProgressBar) view.findViewById(R.id.download_fixed_item_progress);
        fixedItemNameText = (TextView) view.findViewById(R.id.download_fixed_item_name_tv);
    }

    private void setTopVisibility(boolean visible) {
        // The start/stop-all button and top label always share one visibility.
        startStopAllButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        topLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setOtherVisibility(boolean visible) {
        // Public so the mode-switching code and showDownloadCounts share one place for the other
        // button.
        otherButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setupToolbar(View view, String tittle, boolean setting) {
        TextView titleText = (TextView) view.findViewById(R.id.tv_title);
        // The title is set only for a string SystemUtils accepts as valid; otherwise the layout's
        // text stays.
        if (SystemUtils.isValidString(tittle)) {
            titleText.setText(tittle);
        }

        // backButton must be assigned here before setupBackButton attaches its handler and before
        // the mode-switching methods change its visibility.
        backButton = view.findViewById(R.id.btn_back);
        if (setting) {
            if (!isFromCourseDetail) {
                backButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (isFromCourseDetail) {
                backButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.VISIBLE);
            }
        }

        setupBackButton();

        // finishText must be assigned before updateEditUi uses it. It then stays hidden until
        // showDownloadCounts shows it.
        finishText = (TextView) view.findViewById(R.id.tv_finish);

        updateEditUi();
        // Hidden after updateEditUi has set its label, and showDownloadCounts decides later
        // whether it appears.
        finishText.setVisibility(View.GONE);
        finishText.setOnClickListener(this);
    }

    private void setupBackButton() {
        // Each tap runs onBackPressed, which works from currentMode.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFromCourseDetail) {
                    backButton.setVisibility(View.VISIBLE);
                }
                onBackPressed();
            }
        });
    }

    private void onBackPressed() {
        // At the course level the host activity is finished. At the chapter level a course-detail
        // start finishes the host, and any other start returns to the course list.
        if (currentMode == COURSE_LIST_MODE) {
            if (isFromCourseDetail) {
                getActivity().finish();
            }
            getActivity().finish();
        } else if (currentMode == CHAPTERS_CHILD_LIST_MODE) {
            if(isFromCourseDetail){
                getActivity().finish();
            }else{
                showCourseList();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The ids cover the other button, start/stop-all, the fixed item, the finish text, the
        // delete button and the select-all checkbox.
        switch (v.getId()) {
            case R.id.my_download_other_tv:
                // The other button acts only in a single-course chapter list, where
                // currentCourseId names the course to open choices for.
                if (currentMode == CHAPTERS_CHILD_LIST_MODE && currentCourseId != null) {
                    presenter.openDownloadChoice(currentCourseId);
                }
                break;
            case R.id.my_download_start_stop_all:
                // Start/stop-all is ignored at the course level, where the button is hidden.
                if (currentMode == CHAPTERS_CHILD_LIST_MODE) {
                    presenter.toggleAllDownloads();
                }
                break;
            case R.id.download_fixed_item_root:
                // A null id opens the all-courses chapter list; the state -1 is not read on that
                // path.
                onItemAction(null, -1);
                break;
            case R.id.tv_finish:
                // Toggling edit mode updates the labels, sets select mode on the current adapter,
                // clears the header checkbox and hides the storage line while editing.
                editMode = !editMode;
                updateEditUi();
                setSelectMode(currentMode, editMode);
                editCheckBox.setChecked(false);
                storageSpaceText.setVisibility(editMode ? View.GONE : View.VISIBLE);
                break;
            case R.id.my_download_edit_delete_btn:
                deleteSelected();
                break;
            case R.id.my_download_edit_check:
                selectAll();
                break;

        }
    }


    private void resetEditMode() {
        // Resets only the flag and labels; the adapter's select mode is changed by the callers.
        editMode = false;
        updateEditUi();
    }

    private void updateEditUi() {
        try {
            // In edit mode the finish text shows the finish label and the edit bar appears;
            // otherwise it shows the edit label and the bar is hidden. Exceptions are only logged.
            if (editMode) {
                finishText.setText(R.string.finish_text);
                editLabel.setVisibility(View.VISIBLE);
            } else {
                finishText.setText(R.string.edit_text);
                editLabel.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the mode explicitly instead of reading currentMode, as onClick passes it.
     */
    private void setSelectMode(int mode, boolean selectMode) {
        if (mode == COURSE_LIST_MODE) {
            courseAdapter.setSelectMode(selectMode);
        } else {
            chapterAdapter.setSelectMode(selectMode);
        }
    }

    private void deleteSelected() {
        // At the course level a non-empty selection asks for confirmation and then calls
        // presenter.deleteSelected; an empty or null selection only toasts.
        if (currentMode == COURSE_LIST_MODE) {
            try {
                TreeMap<Integer, String> selectedIds = courseAdapter.getSelectedIds();
                if (selectedIds != null && selectedIds.size() > 0) {
                    new ConfirmDialog(getActivity(),
                            getString(R.string.confirm),
                            getString(R.string.delete_notice_choice_course),
                            getString(R.string.ok),
                            getString(R.string.not),
                            new ConfirmDialog.ButtonListener() {
                                @Override
                                public void onClickOKButton() {
                                    try {
                                        presenter.deleteSelected();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ViewUtils.showToastText(getContext(),getString(R.string.delete_course_faile));
                                    }
                                }

                                @Override
                                public void onClickCancelButton() {
                                    //ignore
                                }
                            }
                    ).show();
                } else {
                    ViewUtils.showToastText(getContext(),getString(R.string.delete_has_not_choice));
                }
            } catch (Exception e) {
                e.printStackTrace();
                ViewUtils.showToastText(getContext(),getString(R.string.delete_course_faile));
            }
        } else {
            // With no chapter adapter yet, nothing happens.
            if (chapterAdapter != null) {
                try {
                    final TreeMap<Integer, String> selectedIds = chapterAdapter.getSelectedIds();
                    if (selectedIds != null && selectedIds.size() > 0) {
                        // Each selected key is used as a position in the presenter's chapter list,
                        // and TreeMap iterates keys in ascending order, so keys {0, 2} give the
                        // chapters at positions 0 and 2 in list order. A key out of range throws
                        // and ends in the outer catch with a toast.
                        List<Chapter> allChapters = presenter.getChapters();
                        // Final so the dialog callback can read it when OK is pressed.
                        final ArrayList<Chapter> currentChapters = new ArrayList<>();
                        for (Map.Entry<Integer, String> item : selectedIds.entrySet()) {
                            currentChapters.add(allChapters.get(item.getKey()));
                        }
                        new ConfirmDialog(getActivity(),
                                getString(R.string.confirm),
                                getString(R.string.delete_notice_choice_chapter),
                                getString(R.string.ok),
                                getString(R.string.not),
                                new ConfirmDialog.ButtonListener() {
                                    @Override
                                    public void onClickOKButton() {
                                        try {
                                            // The chosen chapters are handed to the presenter
                                            // before deleteSelected runs.
                                            presenter.stopChapters(currentChapters);
                                            presenter.deleteSelected();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ViewUtils.showToastText(getContext(),getString(R.string.delete_course_faile));
                                        }
                                    }

                                    @Override
                                    public void onClickCancelButton() {
                                        //ignore
                                    }
                                }
                        ).show();
                    } else {
                        ViewUtils.showToastText(getContext(),"您还未选择要删除的课时");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ViewUtils.showToastText(getContext(),"删除课程失败");
                }
            }
        }
    }

    private void selectAll() {
        // Toggles select-all on the adapter of the current mode; exceptions are only logged.
        if (currentMode == COURSE_LIST_MODE) {
            try {
                courseAdapter.toggleSelectAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                chapterAdapter.toggleSelectAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
