/*
 * Loads pages of course packages from the server and keeps the pages fetched so far in one list.
 * loadPackages picks the request parameters by filter type and posts them with the common
 * parameters added. The callback first passes pageTotal, when present, to the view. It then parses
 * packList with Gson and appends it to the accumulated list, which is cleared when page 1 arrives,
 * and passes that list to the PackageListView.
 */
package com.evvifen.enterprise.course_package;

import android.text.TextUtils;

import com.evvifen.enterprise.course.course_list.ICourseItem;
import com.evvifen.enterprise.utils.http.HttpUtils;
import com.evvifen.enterprise.utils.http.JsonResultCallback;
import com.evvifen.enterprise.utils.http.JsonResultHandler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONObject;

class ListPresenterImpl implements PackageContract.ListPresenter {

    private final PackageContract.PackageListView listView;
    /**
     * Accumulates results across pages; the same instance is passed to the view on every success.
     */
    private final ArrayList<ICourseItem> packages = new ArrayList<>();

    ListPresenterImpl(final PackageContract.PackageListView listView) {
        this.listView = listView;
    }

    @Override
    public void loadPackages(final int page, final int filterType, final String key,
                             final String lecId) {
        final TreeMap<String, String> params = new TreeMap<>();
        // Only the package filter sends a page number. The course filter asks for the packs of one
        // course and sends a null lecturer as an empty string. Any other filter type sends no do
        // or m keys at all.
        if (filterType == PackageListFragment.FILTER_TYPE_PACKAGE) {
            params.put("do", "package");
            params.put("m", "packagelist");
            params.put("page", String.valueOf(page));
            params.put("cid", key);
            params.put("ord","1");
            params.put("o","ASC");
        } else if (filterType == PackageListFragment.FILTER_TYPE_COURSE) {
            params.put("do", "course");
            params.put("m", "pack");
            params.put("courseId", key);
            params.put("lecId", lecId == null ? "" : lecId);
        }

        final JsonResultCallback callback = new JsonResultCallback(new JsonResultHandler.ResultCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject, String msg) {
                try {
                    ArrayList<ICourseItem> result = new ArrayList<>();
                    if (jsonObject.has("pageTotal")) {
                        // pageTotal arrives as a string; a non-numeric value throws
                        // NumberFormatException, which the catch reports as a failure.
                        listView.setPageTotal(Integer.parseInt(jsonObject.getString("pageTotal")));
                    }
                    final String data;
                    if (jsonObject.has("packList")) {
                        data = jsonObject.getString("packList");
                    } else {
                        data = null;
                    }

                    // A missing or empty packList adds nothing but still reports success with the
                    // list accumulated so far.
                    if (!TextUtils.isEmpty(data)) {
                        final Gson gson = new Gson();
                        result.addAll(gson.<ArrayList<Package>>fromJson(data,
                                new TypeToken<ArrayList<Package>>() {
                                }.getType()));
                    }
                    // Page 1 starts a new list, so a refresh replaces old results; later pages
                    // append, e.g. page 2 with 10 items after page 1 with 10 gives the view 20.
                    if (page == 1) {
                        packages.clear();
                    }
                    packages.addAll(result);
                    listView.onBusinessSuccess(packages);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(null, null);
                }
            }

            @Override
            public void onFailure(String msg, String code) {
                listView.onBusinessFailed(msg, code);
            }
        });
        HttpUtils.postAsync("https://app.example/api/app.php",
                HttpUtils.addCommonParams(params), callback);
    }
}
