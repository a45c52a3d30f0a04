/*
 * Checks the error-log cycle from end to end. The test points app.server at a port nobody listens
 * on and launches LoadingActivity, so the key request fails and lands in the REQUEST log. It then
 * writes a DOWNLOAD log entry directly the way the download code does. After restoring the real
 * server URL it launches again and waits until neither log holds these entries. Finally it checks
 * that the server received errorlogs requests carrying each log. keyRequestFailure parses the
 * REQUEST log's JSON logList and picks the entry by address, port, path and m=getKey.
 */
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

/** Failed requests and downloads are written to the month's logs; the next launch uploads them (do=other&m=errorlogs) and deletes them. */
public class ErrorLogTest extends ServerTestBase {

    private static String log(LogWriterManager.LogType type) {
        try {
            return LogWriterManager.getInstance().readErrorLogs(type);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The logged failure of the key request made to that port, or null. */
    private static JSONObject keyRequestFailure(int port) {
        try {
            String log = log(LogWriterManager.LogType.REQUEST);
            // A null log is treated as an empty list, so the lookup gives null rather than
            // failing.
            JSONArray list = log == null ? new JSONArray() : new JSONObject(log).getJSONArray("logList");
            for (int i = 0; i < list.length(); i++) {
                String url = list.getJSONObject(i).getString("errorUrl");
                // Requiring the unused port in the URL separates this test's failure from any
                // entry logged against the real server.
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
    public void failuresAreLoggedThenUploadedAndDeletedAtTheNextLaunch() throws Exception {
        // Granted so the launch does not stop at the phone-state prompt, which closes the splash
        // when refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        int down;
        // The socket binds any free port and is closed at once, so connections to that port are
        // refused.
        try (ServerSocket s = new ServerSocket(0)) {
            down = s.getLocalPort();
        }
        System.setProperty("app.server", "http://127.0.0.1:" + down);
        try {
            // the key request fails: the launch goes on and the failure is logged
            LoadingActivity first = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            // The first launch still reaches the guide despite the failed key request.
            assertEquals(GuideActivity.class.getName(), LaunchTest.nextScreen(first).getComponent().getClassName());
            await(() -> keyRequestFailure(down) != null);
        } finally {
            // Restored in finally, so a failed wait does not leave later requests aimed at the
            // dead port.
            System.setProperty("app.server", server.getUrl());
        }
        JSONObject entry = keyRequestFailure(down);
        assertEquals("-1", entry.getString("errorCode"));
        // the url as requested: do and m once, in its query
        assertEquals(1, entry.getString("errorUrl").split("\\?", -1).length - 1);
        assertTrue(entry.getString("errorDesc").contains("ConnectException"));

        // a segment download failed too (written as the download code writes it)
        String segment = "http://127.0.0.1:" + down + "/media/101/1011/low/seg-0.ts";
        // Writes error code "404", the segment URL and the message, then closes the download log.
        LogWriterManager.getInstance().writeDownloadLog("404", segment, "Not Found").closeDownloadLog();
        assertTrue(log(LogWriterManager.LogType.DOWNLOAD).contains("seg-0.ts"));

        // online again: the next launch sends both logs and deletes each once the server took it
        Robolectric.buildActivity(LoadingActivity.class).setup();
        // Both reads must come back without the entries, the REQUEST one by no longer matching
        // this port and the DOWNLOAD one as null.
        await(() -> keyRequestFailure(down) == null && log(LogWriterManager.LogType.DOWNLOAD) == null);
        boolean requestLogReceived = false, downloadLogReceived = false;
        for (Map<String, String> request : server.requests()) {
            if ("errorlogs".equals(request.get("m"))) {
                // The |= lets either log arrive in any of several errorlogs requests.
                requestLogReceived |= request.get("log").contains("m=getKey");
                downloadLogReceived |= request.get("log").contains("seg-0.ts");
            }
        }
        assertTrue(requestLogReceived && downloadLogReceived);
    }
}
