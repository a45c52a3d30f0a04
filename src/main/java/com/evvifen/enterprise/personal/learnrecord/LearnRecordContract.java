/*
 * Pairs the record screen's view callbacks (paging, statistics, delete results) with the presenter
 * calls that load pages and delete records.
 */
package com.evvifen.enterprise.personal.learnrecord;

import com.evvifen.enterprise.PagedCallback;

interface LearnRecordContract {
    interface LearnRecordView<T> extends PagedCallback<T> {
        void showStatistics(String courses, String finished, String hours);

        void onDeleteSuccess();

        void onDeleteFailed();
    }

    interface LearnRecordPresenter {
        void loadRecords(int page);

        void deleteRecord(String chapterIds);
    }
}
