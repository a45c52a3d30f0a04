/*
 * Fetches one course package's detail over an asynchronous POST and hands it to a DetailView.
 * loadDetail builds the sorted request parameters with the common ones added. The callback parses
 * the JSON reply with Gson into a PackageDetail and gives the view the detail through showDetail,
 * then the package's courses through onBusinessSuccess. Any exception while parsing is routed to
 * onBusinessFailed with a null message and code.
 */
package com.evvifen.enterprise.course_package;

import android.util.Log;

import com.evvifen.enterprise.course.course_list.ICourseItem;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.http.HttpUtils;
import com.evvifen.enterprise.utils.http.JsonResultCallback;
import com.evvifen.enterprise.utils.http.JsonResultHandler;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

class DetailPresenterImpl implements PackageContract.DetailPresenter {
    private final PackageContract.DetailView detailView;

    DetailPresenterImpl(PackageContract.DetailView detailView) {
        this.detailView = detailView;
    }

    @Override
    public void loadDetail(String id) {
        final TreeMap<String, String> params = new TreeMap<>();
        params.put("do", "course");
        params.put("m", "packIntro");
        params.put("packId", id);
        params.put("userId", Constant.getUserId());
        HttpUtils.addCommonParams(params);

        final JsonResultCallback callback = new JsonResultCallback(new JsonResultHandler.ResultCallback() {

            @Override
            public void onSuccess(JSONObject jsonObject, String msg) {
                try {
                    Log.e("obj",jsonObject.toString());
                    // The results are discarded: these reads only require that status and expire
                    // exist, since a missing key throws and the catch below turns it into a
                    // failure.
                    jsonObject.getInt("status");
                    jsonObject.getString("expire");
                    Gson gson = new Gson();

                    PackageDetail detail = gson.fromJson(jsonObject.toString(), PackageDetail.class);

                    List<PackageDetail.PackCourseEntity> packCourse = detail.getPackCourse();
                    ArrayList<ICourseItem> courseItems = new ArrayList<>();
                    // Copies the package's courses into an ICourseItem list; a null packCourse
                    // throws here and ends up in onFailure(null, null).
                    courseItems.addAll(packCourse);
                    // showDetail runs before onBusinessSuccess, so the view already holds the
                    // detail when the course list arrives.
                    detailView.showDetail(detail);
                    detailView.onBusinessSuccess(courseItems);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(null, null);
                }
            }

            @Override
            public void onFailure(String msg, String code) {
                detailView.onBusinessFailed(msg, code);
            }
        });

        HttpUtils.postAsync("https://app.example/api/app.php",params,callback);
    }
}
