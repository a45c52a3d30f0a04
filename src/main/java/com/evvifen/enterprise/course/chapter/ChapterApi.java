/*
 * Requests one page of a course's lesson list with the shared HTTP helper and parses the JSON
 * reply into a ChapterBox. On success the callback first gets the page total as onProgress(-1, -1,
 * total) when present, then the status when present, then the box. Any exception thrown while
 * parsing or inside those callbacks is reported as onFailure with a null message and code. A reply
 * whose first chapterList element has a classList is read as grouped; any other reply is read as a
 * flat chapter list.
 */
package com.evvifen.enterprise.course.chapter;

import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.utils.http.HttpUtils;
import com.evvifen.enterprise.utils.http.JsonResultCallback;
import com.evvifen.enterprise.utils.http.JsonResultHandler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChapterApi {
	public void requestChapters(String userId, String courseId,
								String deviceId, String page, String devices, String tag, String pageSize,
								final Callbacks.ProgressCallback<ChapterBox> callback) {
		// A TreeMap keeps the parameters ordered by key. Optional tag, page size and devices are
		// left out when null, but page and deviceId are always put.
		TreeMap<String, String> params = new TreeMap<>();
		params.put("do", "course");
		params.put("m", "lessonList");
		params.put("userId", userId);
		params.put("courseId", courseId);
		if (tag != null) {
			params.put("tag", tag);
		}
		if (pageSize != null) {
			params.put("pageSize", pageSize);
		}
		params.put("page", page);
		params.put("deviceId", deviceId);
		if (devices != null) {
			params.put("devices", devices);
		}

		JsonResultCallback jsonCallback = new JsonResultCallback(new JsonResultHandler.ResultCallback() {
			@Override
			public void onSuccess(JSONObject result, String message) {
				try {
					if (result.has("pageTotal")) {
						// pageTotal must be a numeric string; anything else goes to the catch and
						// ends in onFailure.
						callback.onProgress(-1, -1, Integer.parseInt(result.getString("pageTotal")));
					}
					// The raw string is what Gson parses; the JSONArray is only used to detect the
					// format. Without chapterList both stay null, and Gson's null result leaves
					// the box's base list null.
					String chapterList = null;
					JSONArray chapters = null;
					if (result.has("chapterList")) {
						chapterList = result.getString("chapterList");
						chapters = result.getJSONArray("chapterList");
					}

					ChapterBox chapterBox = parseChapters(chapterList,chapters);
					// The status is delivered before the result. Any exception from parsing or
					// from these callbacks goes to onFailure with a null code and message.
					if(result.has("status")){
						callback.onProgress(result.getInt("status"));
					}

					callback.onSuccess(chapterBox);

				} catch (Exception e) {
					e.printStackTrace();
					onFailure(null, null);
				}
			}

			@Override
			public void onFailure(String msg, String code) {
				callback.onFailure(msg, code);
			}
		});

		// Common parameters are added to the same map just before the request is sent.
		HttpUtils.addCommonParams(params);
		HttpUtils.getAsync("https://app.example/api/app.php", params,
				jsonCallback);
	}

	private ChapterBox parseChapters(String chapterList, JSONArray chapters) throws Exception{
		boolean isGrouped = false;
		if(chapters!=null){
			//grouped chapters
			if (!chapters.isNull(0)) {
				isGrouped = chapters.getJSONObject(0).has("classList");
			}
		}
		Gson gson = new Gson();

		if (isGrouped) {
			return parseGroupedChapters(chapterList, gson);
		}else{
			return parseBaseChapters(chapterList, gson);
		}
	}

	private ChapterBox parseBaseChapters(String chapterList,Gson gson) throws Exception {
		ChapterBox box = new ChapterBox();
		box.setBaseChapter(gson.fromJson(chapterList,
                new TypeToken<ArrayList<Chapter>>() {}
                .getType()));
		return box;
	}

	/**
	 * Each chapter is tagged with its group's id, and the lists are flattened in group order. The
	 * adapter later reads that id for its headers. A group with a null classList throws and ends
	 * in onFailure.
	 */
	private ChapterBox parseGroupedChapters(String chapterList, Gson gson) throws Exception {
		ChapterBox chapterBox = new ChapterBox();

		ArrayList<Chapter> tempChapters = new ArrayList<>();
		ArrayList<ChapterGroup> chapterGroups = gson.fromJson(chapterList,
                new TypeToken<ArrayList<ChapterGroup>>(){}
                .getType());
		for (ChapterGroup group : chapterGroups) {
			ArrayList<Chapter> list = group.getClassList();
			for(Chapter chapter:list){
				chapter.setChapterGroupId(group.getChapterId());
			}
			tempChapters.addAll(list);
		}

		chapterBox.setGroupChapter(chapterGroups);
		chapterBox.setBaseChapter(tempChapters);
		return chapterBox;
	}
}
