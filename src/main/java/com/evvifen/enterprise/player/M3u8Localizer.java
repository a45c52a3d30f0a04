/*
 * Finds a chapter's downloaded playlist on disk, downloads it from the chapter's lowUrl when it is
 * missing or empty, rewrites its lines so segment references become relative, and then reports the
 * local playlist path through the callback. rewriteChapter copies the course id, chapter id and
 * URL into fields that processSavePath and processDirectory read later, so it must run first. If
 * the chapter's own save path fails, the path strings "2" and then "1" are tried through
 * DownloadManager.getCorrectPath. An exception that escapes every attempt, including a null save
 * path, goes to callback.onFailure with its message.
 */
package com.evvifen.enterprise.player;

import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.download.DownloadManager;
import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.file.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

class M3u8Localizer {

    /**
     * Set by rewriteChapter and read by processSavePath and processDirectory; each new
     * rewriteChapter call overwrites them.
     */
    private String courseId;
    private String chapterId;
    private String lowUrl;

    private Callbacks.Callback<String> callback;

    /**
     * Matched as a prefix: any line that begins with it is replaced whole by EXT_X_KEY_AES128, so
     * every attribute after the method is dropped.
     */
    private final static String EXT_X_KEY = "#EXT-X-KEY";
    private final static String EXT_X_KEY_AES128 = "#EXT-X-KEY:METHOD=AES-128";

    M3u8Localizer(Callbacks.Callback<String> callback) {
        this.callback = callback;
    }

    void rewriteChapter(Chapter chapter) throws Exception {
        courseId = chapter.getCourseId();
        chapterId = chapter.getId();
        lowUrl = chapter.getLowUrl();
        String path = chapter.getFileSavePath();
        rewriteFromPath(path);
    }

    /**
     * Every exception from the lookup chain stops here and is reported through callback.onFailure;
     * with a null callback the failure is silent.
     */
    private void rewriteFromPath(String path) throws Exception {
        try {
            tryPathOrFallback(path);
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e.getMessage(), null);
            }
        }
    }

    /**
     * Only the first attempt is guarded, so an exception from the "1" attempt propagates to
     * rewriteFromPath.
     */
    private void tryFallbackPaths() throws Exception {
        try {
            processSavePath(String.valueOf(2));
        } catch (Exception ex2) {
            processSavePath(String.valueOf(1));
        }
    }

    /**
     * The null check throws outside the try block, so a null path never reaches the fallback
     * attempts.
     */
    private void tryPathOrFallback(String path) throws Exception {
        if (path == null) {
            throw new Exception("fileSavePath == null");
        }
        try {
            processSavePath(path);
        } catch (Exception e) {
            tryFallbackPaths();
        }
    }

    /**
     * 处理路径
     */
    private void processSavePath(String path) throws Exception {
        String correctPath = DownloadManager.getCorrectPath(courseId, chapterId, path);
        processDirectory(correctPath);
    }

    /**
     * Picks the first ".m3u8" entry in listing order; if there is none, it takes the first entry
     * whose name does not end in ".ts". If neither exists, the NullPointerException makes the
     * caller move on to its next fallback path.
     */
    private void processDirectory(String correctPath) throws Exception {
        final File file = new File(correctPath);
        File[] files = file.listFiles();
        String localPath;
        localPath = null;

        for (File f : files) {
            if (f.getName().endsWith(".m3u8")) {
                localPath = f.getAbsolutePath();
                break;
            }
        }
        if (localPath == null) {
            for (File f : files) {
                if (f.getName().endsWith(".ts")) {
                    continue;
                }
                localPath = f.getAbsolutePath();
                break;
            }
        }
        if (!SystemUtils.isValidString(localPath)) {
            throw new NullPointerException();
        }
        File playlistFile = new File(localPath);
        // An existing non-empty playlist is reused as is; only an absent or zero-length file is
        // fetched from lowUrl.
        if (playlistFile.exists()) {
            if (playlistFile.length() <= 0L) {
                FileUtils.downloadFile(localPath, lowUrl);
            }
        } else {
            FileUtils.downloadFile(localPath, lowUrl);
        }
        // The rewrite runs on reused files too, so it is applied again on every call.
        rewriteM3u8Lines(localPath, lowUrl);
        if (callback != null) {
            callback.onSuccess(localPath);
        }
    }

    /**
     * Reads the whole file into memory and then overwrites the same file, ending each line with
     * CRLF. An IOException is only printed, so processDirectory still calls onSuccess.
     */
    private void rewriteM3u8Lines(String path, String url) {
        try {
            File file = new File(path);
            FileInputStream inputStream = new FileInputStream(file);
            InputStreamReader inputstreamreader = new InputStreamReader(inputStream);
            BufferedReader bufferedreader = new BufferedReader(inputstreamreader);

            StringBuffer result = new StringBuffer();
            String parentPath = parentPath(url);
            String basePath = parentPath + "/";


            String line;
            while ((line = bufferedreader.readLine()) != null) {
                String rewrittenLine;
                rewrittenLine = line;
                if (!rewrittenLine.startsWith("http") && !rewrittenLine.startsWith("https")) {
                    rewrittenLine = rewrittenLine.replace(basePath, "");
                } else {
                    rewrittenLine = rewrittenLine.replace(rewrittenLine.substring(0, rewrittenLine.lastIndexOf("/")) + "/", "");
                }
                if (line.startsWith(EXT_X_KEY)) {
                    rewrittenLine = EXT_X_KEY_AES128;
                }
                // Only the exact line with the underscore spelling and value 0 is rewritten to the
                // hyphenated tag; other sequence lines are kept.
                if ("#EXT-X-MEDIA_SEQUENCE:0".equals(line)) {
                    rewrittenLine = "#EXT-X-MEDIA-SEQUENCE:0";
                }
                result = result.append(rewrittenLine).append("\r\n");
            }
            bufferedreader.close();

            FileOutputStream fileoutputstream = new FileOutputStream(file);
            PrintWriter printWriter = new PrintWriter(fileoutputstream);
            printWriter.write(result.toString().toCharArray());
            printWriter.flush();
            printWriter.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String parentPath(String localPath) {
        int length = localPath.length();
        char separatorChar = System.getProperty("file.separator", "/").charAt(0);
        int offset;
        {
            offset = 0;
            if (separatorChar == '\\'
                    && length > 2
                    && localPath.charAt(1) == ':') {
                offset = 2;
            }
        }

        int index = localPath.lastIndexOf(separatorChar, length - 1);

        if (index == -1 && offset > 0) {
            index = offset;
        }

        if (index != -1
                && localPath.charAt(length - 1) != separatorChar) {
            if (localPath.indexOf(separatorChar) == index && localPath.charAt(offset) == separatorChar) {
                return localPath.substring(0, index + 1);
            }
            return localPath.substring(0, index);
        }

        return null;
    }
}
