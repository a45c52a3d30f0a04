/*
 * Loads a course's chapter list page by page for a chapter view and hands merged results back to
 * it. loadChapters sends the user id, the view's course id, page, start tag and page size through
 * ChapterApi, and one shared callback answers. Progress calls update the view's paging numbers, a
 * success either appends the page to the kept lists or replaces them, and a failure passes the
 * code and message on. getCurrentChapter reads the first kept base chapter.
 */
package com.evvifen.enterprise.course.chapter;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.utils.Constant;

import java.util.ArrayList;

class ChapterPresenter implements ChapterContract.Presenter {

    private final ChapterContract.ChapterView<ChapterBox> view;
    private final ChapterApi request;

    private ArrayList<Chapter> chapters = new ArrayList<>();
    private ArrayList<ChapterGroup> groupChapters = new ArrayList<>();

    ChapterPresenter(ChapterContract.ChapterView<ChapterBox> view) {
        this.view = view;
        request = new ChapterApi();
    }

    @Override
    public void loadChapters() {
        request.requestChapters(Constant.getUserId(), view.getCourseId(), CtoApplication.getInstance().getSysVer(), view.getPageCurrent() + "",
                "Android", view.getStartTag(), view.getPageSize(), callback);
    }

    /**
     * The anonymous callback reads view only when it fires, so it does no harm that this field
     * initializer runs before the constructor assigns view.
     */
    private final Callbacks.ProgressCallback<ChapterBox> callback = new Callbacks.ProgressCallback<ChapterBox>() {

        @Override
        public void onProgress(int currentpage, int totalpage, int pagesize) {
            view.setPageTotal(pagesize);
        }

        @Override
        public void onSuccess(ChapterBox data) {
            ArrayList<Chapter> baseChapter = data.getBaseChapter();
            ArrayList<ChapterGroup> groupChapter = data.getGroupChapter();
            // When the view reports a load-more, this page is appended to the lists kept so far.
            // Otherwise the kept lists are replaced by the response's lists, which may be null.
            if (view.isLoadingMore()) {
                // An earlier full load may have stored null lists, so they are rebuilt before
                // appending.
                if (chapters == null) chapters = new ArrayList<>();
                if (groupChapters == null) groupChapters = new ArrayList<>();
                if (baseChapter != null) chapters.addAll(baseChapter);
                if (groupChapter != null) groupChapters.addAll(groupChapter);
            } else {
                chapters = baseChapter;
                groupChapters = groupChapter;
            }
            // The response is rewritten to carry the kept lists, so the view receives every
            // chapter loaded so far, not only this page.
            data.setBaseChapter(chapters);
            data.setGroupChapter(groupChapters);
            view.onBusinessSuccess(data);
        }

        @Override
        public void onProgress(int progress) {
            view.setPageSize(progress);
        }

        @Override
        public void onFailure(String code, String msg) {
            view.onBusinessFailed(code, msg);
        }
    };

    @Override
    public Chapter getCurrentChapter() {
        // Null before any load or after a load with no base chapters; otherwise the first kept
        // chapter.
        if (chapters == null || chapters.size() == 0) return null;
        return chapters.get(0);
    }
}
