package com.evvifen.enterprise.foundation.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.evvifen.enterprise.ServerTestBase;
import com.evvifen.enterprise.foundation.activities.GuideActivity;
import com.evvifen.enterprise.loading.LaunchTest;
import com.evvifen.enterprise.loading.LoadingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Map;

/** J29: a failed request is written to the month's request log; the next launch uploads it (do=other&m=errorlogs) and deletes it. */
public class ErrorLogTest extends ServerTestBase {

    private static String requestLog() {
        try {
            return LogWriterManager.getInstance().readErrorLogs(LogWriterManager.LogType.REQUEST);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The logged failure of the key request made to that port, or null. */
    private static JSONObject keyRequestFailure(int port) {
        try {
            String log = requestLog();
            JSONArray list = log == null ? new JSONArray() : new JSONObject(log).getJSONArray("logList");
            for (int i = 0; i < list.length(); i++) {
                String url = list.getJSONObject(i).getString("errorUrl");
                if (url.startsWith("http://127.0.0.1:" + port + "/api/app.php?") && url.contains("m=getKey")) {
                    return list.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aFailedRequestIsLoggedThenUploadedAndDeletedAtTheNextLaunch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        int down;
        try (ServerSocket s = new ServerSocket(0)) {
            down = s.getLocalPort();
        }
        System.setProperty("app.server", "http://127.0.0.1:" + down);
        try {
            // the key request fails: the launch goes on and the failure is logged
            LoadingActivity first = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            assertEquals(GuideActivity.class.getName(), LaunchTest.nextScreen(first).getComponent().getClassName());
            await(() -> keyRequestFailure(down) != null);
        } finally {
            System.setProperty("app.server", server.getUrl());
        }
        JSONObject entry = keyRequestFailure(down);
        assertEquals("-1", entry.getString("errorCode"));
        // the url as requested: do and m once, in its query
        assertEquals(1, entry.getString("errorUrl").split("\\?", -1).length - 1);
        assertTrue(entry.getString("errorDesc").contains("ConnectException"));

        // online again: the next launch sends the log and deletes it once the server took it
        Robolectric.buildActivity(LoadingActivity.class).setup();
        await(() -> keyRequestFailure(down) == null);
        boolean received = false;
        for (Map<String, String> request : server.requests()) {
            received |= "errorlogs".equals(request.get("m")) && request.get("log").contains("127.0.0.1:" + down);
        }
        assertTrue(received);
    }
}
