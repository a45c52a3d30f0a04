/*
 * Static helpers for the media cache: building and deleting cache paths, measuring directory size,
 * saving a URL to a file, expanding an m3u8 playlist into its segment URLs, copying content URIs
 * and checking free space. A remote playlist is read through a chain of calls: getPlaylistUrls
 * calls parsePlaylist, which calls openStreamWithRetry, then openStreamFollowingRedirects, which
 * uses openHttpConnection and resolveRedirect. A local playlist path is read with a
 * FileInputStream instead. Network reads use 60-second connect and read timeouts and block the
 * calling thread.
 */
package com.evvifen.enterprise.utils.file;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.evvifen.enterprise.download.DownloadManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
    /**
     * build cache directory path
     * <p/>
     * app_media/{$folder}/{$app_id}/
     *
     * @param coursePath a custom path
     * @param folder     type folder
     * @param app_id     app_id
     * @return full path
     */
    public static String buildDirectoryPath(final String coursePath, final String folder, final String app_id) {
        // coursePath is appended with no separator, so it must end with "/". For example,
        // ("/data/c/", "video", "42") gives "/data/c/app_media/video/42/".
        StringBuilder sb = new StringBuilder();
        sb.append(coursePath).append("app_media").append("/").
                append(folder).append("/").
                append(app_id).append("/");
        return sb.toString();
    }

    /**
     * delete file and folder
     */
    public static void deletePath(String dirPath) throws IOException {
        // A directory is deleted recursively, including itself. A path that does not exist does
        // nothing.
        File f = new File(dirPath);
        if (f.isDirectory()) { // 判断是否是目录
            deleteDirectoryContents(f);
        } else if (f.isFile()) { // 判断是否是文件
            f.delete();
        }
    }

    /**
     * clear offline video and screen video
     */
    public static void clearDownloadCache(String dirPath, String fileId) {
        // Clears the two path variants that DownloadManager.getCorrectPath builds for "1" and "2".
        // Each deletion has its own try, so a failure on the first still lets the second run.
        try {
            String saveFilePath = DownloadManager.getCorrectPath(
                    dirPath, fileId, String.valueOf(1));
            deletePath(saveFilePath);
        } catch (Exception e) {
        }
        try {
            String fileSavePath = DownloadManager.getCorrectPath(
                    dirPath, fileId, String.valueOf(2));
            FileUtils.deletePath(fileSavePath);
        } catch (Exception e) {
        }
    }


    public static long getDirectorySize(File f) throws Exception {
        long size = 0;
        // listFiles returns null when f is not a directory or cannot be listed, and that case
        // counts as 0 bytes.
        File flist[] = f.listFiles();
        if (flist == null) {
            return size;
        }
        for (File aFlist : flist) {
            if (aFlist.isDirectory()) {
                size = size + getDirectorySize(aFlist);
            } else {
                size = size + aFlist.length();
            }
        }
        return size;
    }

    public static void downloadFile(String fileSavePath, String fileUrl) throws Exception {
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        try {
            URL url = new URL(fileUrl);
            URLConnection urlConn = url.openConnection();
            urlConn.setConnectTimeout(60 * 1000);
            urlConn.setReadTimeout(60 * 1000);
            bis = new BufferedInputStream(urlConn.getInputStream());
            File saveFile = new File(fileSavePath);

            // Any existing file is deleted first, and then the response body is written in 8 KB
            // chunks. Failures propagate to the caller after both streams are closed.
            if (saveFile.exists()) {
                saveFile.delete();
            }
            fos = new FileOutputStream(saveFile);
            int size = 0;
            byte[] buf = new byte[8192];
            while ((size = bis.read(buf)) != -1) {
                fos.write(buf, 0, size);
            }
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    public static void deleteDirectoryContents(File f) {
        if (!f.exists() || !f.isDirectory()) {
            return;
        }
        // Children are deleted before their parent because File.delete fails on a non-empty
        // directory. The directory f itself is removed at the end.
        for (File file : f.listFiles()) {
            if (file.isDirectory()) {
                deleteDirectoryContents(file);
            }
            file.delete();
        }
        f.delete();
    }

    /**
     * 获取m3u8链接的ts文件链接信息。
     *
     * @param url m3u8链接地址
     * @return ts文件链接信息
     */
    @WorkerThread
    public synchronized static List<String> getPlaylistUrls(String url) throws Exception {
        List<String> urlList = new ArrayList<>();
        String baseUri = url.substring(0, url.lastIndexOf("/") + 1);
        List<String> tsUrlList = parsePlaylist(baseUri, url);
        // The playlist URL comes first, followed by the segment URLs in the order they appear in
        // the file. The method is synchronized on the class, so only one playlist is expanded at a
        // time.
        urlList.add(url);
        urlList.addAll(tsUrlList);

        return urlList;
    }

    @WorkerThread
    private static List<String> parsePlaylist(final String baseUri, final String url) throws Exception {
        InputStream input;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            //media source is URL locate.
            input = openStreamWithRetry(url);
        } else {
            input = new FileInputStream(url);//media source is SD card locate.
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        List<String> urlList = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            // Only lines ending in ".ts" are kept. Tags, nested playlists and segment lines with
            // text after ".ts" are skipped.
            if (!TextUtils.isEmpty(line) && line.endsWith(".ts")) {
                if (line.startsWith("http://") || line.startsWith("https://")) {
                    //ts segment source is ts url address.
                    urlList.add(line);
                } else {
                    urlList.add(baseUri + line);
                }
            }
        }
        reader.close();
        return urlList;
    }

    private static InputStream openStreamWithRetry(String url) throws Exception {
        InputStream input = null;
        int retry = 0;
        int repeatTime = 0;
        // The loop runs with repeatTime 0 through 3, giving four attempts. Failed attempts sleep
        // 5, 10, 15 and 20 seconds in turn, and the method returns null if every attempt fails.
        while (repeatTime++ <= 3) {
            retry++;
            try {
                input = openStreamFollowingRedirects(url);
                if (input != null) {
                    break;
                } else {
                    Thread.sleep(retry * 5000);
                    openStreamFollowingRedirects(url);
                }
            } catch (IOException | com.lidroid.xutils.exception.HttpException e) {
                Thread.sleep(retry * 5000);
            }
        }
        return input;
    }

    private static InputStream openStreamFollowingRedirects(String url)
            throws IOException, com.lidroid.xutils.exception.HttpException {
        URL urlIns = new URL(url);
        HttpURLConnection conn;
        int redirectCount = 0;
        // Allows up to 21 requests. A status of 400 or above throws HttpException carrying that
        // code. The listed 3xx codes are followed through the Location header. Any other code
        // returns the body stream, and exhausting the redirects returns null.
        while (redirectCount++ <= 20) {
            conn = openHttpConnection(urlIns);
            int responseCode = conn.getResponseCode();
            if (responseCode >= 400) {
                throw new com.lidroid.xutils.exception.HttpException(responseCode, conn.getResponseMessage());
            }
            if (responseCode != 300 && responseCode != 301
                    && responseCode != 302 && responseCode != 303
                    && responseCode != 307 && responseCode != 308) {
                return conn.getInputStream();
            }
            String fieldLoc = conn.getHeaderField("Location");
            conn.disconnect();
            urlIns = resolveRedirect(urlIns, fieldLoc);
        }
        return null;
    }

    /**
     * Resolves a redirect, standardizing the various ways Location headers are formatted.
     *
     * @param original      Original request URL used. reference to resolve new location.
     * @param location      New location.
     * @return The resolved URL.
     * @throws IOException
     * @throws ProtocolException
     */
    private static URL resolveRedirect(URL original, String location)
            throws IOException {
        if (location == null) {
            throw new ProtocolException("Null location redirect");
        }

        // Form the URL object directly on the redirect.
        URL url = new URL(original, location);

        final String protocol = url.getProtocol();
        if (!"https".equals(protocol) && !"http".equals(protocol)) {
            throw new ProtocolException("Unsupported protocol redirect: " + protocol);
        }

        return url;
    }

    private static HttpURLConnection openHttpConnection(URL url) throws IOException, com.lidroid.xutils.exception.HttpException {
        // The cast requires an http or https URL. connect() is called here so that the caller can
        // read the response code right away.
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        if (urlConn == null) {
            throw new com.lidroid.xutils.exception.HttpException(-1, "TimeOut");
        }
        urlConn.setConnectTimeout(60 * 1000);
        urlConn.setReadTimeout(60 * 1000);
        urlConn.connect();
        return urlConn;
    }

    /**
     * Failures are only printed, so the caller gets no sign that the copy failed or was partial.
     */
    public static void copyUriContent(Context context, Uri srcUri, Uri targetUri) {
        InputStream in = null;
        OutputStream out = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            in = resolver.openInputStream(srcUri);
            out = resolver.openOutputStream(targetUri);
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
                out.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //check that the chosen storage location has at least 1 MB available
    public static boolean hasEnoughSpace(int location) {
        long spaceSize = 0L;
        if (location == AppPreferences.STORAGE_LOCATION_PRIMARY) {
            spaceSize = StorageUtils.getExternalAvailableSize();
        } else if (location == AppPreferences.STORAGE_LOCATION_SECONDARY) {
            spaceSize = StorageUtils.getInternalAvailableSize();
        }
        // Exactly 1048576 bytes passes the check. An unrecognised location leaves the size at 0
        // and returns false.
        return !(spaceSize < 1024 * 1024);
    }
}
