/*
 * Loads learning-record pages and deletes records through asynchronous API calls, reporting each
 * outcome to the view. Page results are parsed from the response's lessonList with Gson and kept
 * in one list. While the view reports it is loading more, the page is appended; otherwise the list
 * is replaced. The whole list then goes to onBusinessSuccess. The statistics, and the page total
 * when present, are passed on with every page.
 */
package com.evvifen.enterprise.personal.learnrecord;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.http.HttpUtils;
import com.evvifen.enterprise.utils.http.JsonResultCallback;
import com.evvifen.enterprise.utils.http.JsonResultHandler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONObject;

class LearnRecordPresenterImpl implements LearnRecordContract.LearnRecordPresenter {
    private final LearnRecordContract.LearnRecordView<ArrayList<LearnRecord>> view;
    /**
     * Grows across pages and is replaced on each fresh load; it becomes null when that load has no
     * list.
     */
    private ArrayList<LearnRecord> records = new ArrayList();


    LearnRecordPresenterImpl(LearnRecordContract.LearnRecordView<ArrayList<LearnRecord>> learnRecordView) {
        view = learnRecordView;
    }

    @Override
    public void loadRecords(int page) {
        // A TreeMap keeps the request parameters ordered by key.
        TreeMap<String, String> treeMap = new TreeMap<>();
        treeMap.put("do", "user");
        treeMap.put("m", "studyRecord");
        treeMap.put("userId", Constant.getUserId());
        treeMap.put("deviceId", CtoApplication.getInstance().getSysVer());
        treeMap.put("page", String.valueOf(page));
        HttpUtils.addCommonParams(treeMap);

        JsonResultCallback jsonResultCallback = new JsonResultCallback(new JsonResultHandler.ResultCallback() {
            @Override
            public void onSuccess(JSONObject object, String tips) {
                try {
                    if(object.has("pageTotal")){
                        // A pageTotal that is not a number throws and ends in the catch below.
                        view.setPageTotal(Integer.parseInt(object.getString("pageTotal")));
                    }
                    String json = null;
                    if (object.has("lessonList")) {
                        json = object.getString("lessonList");
                    }
                    // optString gives an empty string for an absent key, which the fragment treats
                    // as no update.
                    view.showStatistics(object.optString("courseNums"),
                            object.optString("finishNums"), object.optString("learnTime"));
                    ArrayList<LearnRecord> learnRecords = null;
                    // A missing list, or one that SystemUtils.isValidString rejects, leaves
                    // learnRecords null.
                    if (SystemUtils.isValidString(json)) {
                        learnRecords = new Gson().fromJson(json, new TypeToken<ArrayList<LearnRecord>>() {
                        }.getType());
                    }
                    // Page 1 with 10 records, then page 2 with 10, gives one list of 20. A
                    // load-more page without a list keeps the current list, while a fresh load
                    // without one sets it to null.
                    if (view.isLoadingMore()) {
                        if (learnRecords != null) {
                            records.addAll(learnRecords);
                        }
                    } else {
                        records = learnRecords;
                    }
                    view.onBusinessSuccess(records);
                } catch (Exception e) {
                    // Any parsing error reports a failure with no message or code, so the fragment
                    // shows its generic text.
                    view.onBusinessFailed(null, null);
                }
            }

            @Override
            public void onFailure(String msg, String code) {
                view.onBusinessFailed(msg, code);
            }
        });
        HttpUtils.getAsync("https://api.example/api/app.php", treeMap, jsonResultCallback);
    }


    @Override
    public void deleteRecord(String chapterIds) {
        TreeMap<String, String> treeMap = new TreeMap<>();
        treeMap.put("do", "user");
        treeMap.put("m", "delRecord");
        treeMap.put("userId", Constant.getUserId());
        // chapterIds is one id or several joined with commas. The reply's content is not read;
        // only success or failure reaches the view.
        treeMap.put("chapterId", chapterIds);
        JsonResultCallback jsonResultCallback = new JsonResultCallback(new JsonResultHandler.ResultCallback() {
            @Override
            public void onSuccess(JSONObject object, String tips) {
                view.onDeleteSuccess();
            }

            @Override
            public void onFailure(String msg, String code) {
                view.onDeleteFailed();
            }
        });
        HttpUtils.getAsync("https://api.example/api/app.php", HttpUtils.addCommonParams(treeMap), jsonResultCallback);
    }
}
