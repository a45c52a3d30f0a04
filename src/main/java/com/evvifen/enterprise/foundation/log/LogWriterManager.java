/*
 * Keeps two append-only monthly log files on external storage, one for request errors and one for
 * download errors, and reads the current month's file back as JSON. A single shared instance holds
 * device facts set by init (network, root flag, address, user id), and every entry repeats them.
 * Each write checks init and skips a repeat of the same url within 16 seconds. It then opens the
 * month's file lazily through prepareLogFile and ensureFileExists, and writeEntry appends a block
 * of tag and value lines. readErrorLogs parses those blocks with readFieldValue, and deleteLogs
 * closes the matching writer before removing the file; the reading, writing, closing and deleting
 * methods all synchronize on the instance.
 */
package com.evvifen.enterprise.foundation.log;

import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 日志写入类：统一管理{@link LogType#DOWNLOAD}与{@link LogType#REQUEST}日志，
 * 使用步骤：
 * <b>1.</b> 调用{@link #init(String, boolean, String, String)}进行初始化
 * <b>2.</b> 调用{@link #writeDownloadLog(String, String, String)}或{@link #writeRequestLog(String, String, String)} 写入日志
 * <b>3.</b> 需要关闭日志，需要分别调用{@link #closeDownloadLog()}或{@link #closeRequestLog()}
 */
public class LogWriterManager {

    /**
     * Base directory shared by both log types; file names add the type, the year and a 1-based
     * month, e.g. Calendar month index 0 gives a name ending in "_1.log".
     */
    private static final String LOG_DIR = Environment.getExternalStorageDirectory()
            + "/Android/data/com.example.enterprise/edu_example/logs/";


    /**
     * Created when the class loads, so getInstance never returns null and all callers share the
     * fields below.
     */
    private static LogWriterManager INSTANCE = new LogWriterManager();

    /**
     * Time and url of the last request entry actually written, compared by isDuplicateRequest;
     * they start at 0 and null, so the first call is never skipped.
     */
    private long requestTime;
    private String requestUrl;

    /**
     * True only after a FileWriter was created for requestFile; openRequestWriter returns early
     * while it is set, and closeRequestLog clears it.
     */
    private boolean requestWriterOpen;


    /**
     * The month's file is chosen when the writer opens and stays fixed while it is open, so a new
     * month's file is used only after closeRequestLog or deleteLogs.
     */
    private File requestFile;


    /**
     * These defaults go into entries until init replaces them; init assigns its arguments as
     * given, while the two setters ignore empty values.
     */
    private String networkType = "unknown";
    private boolean isRoot = false;
    private String ipAddress = "unknown";
    private String userId = "unknown";

    /**
     * Append-mode writer kept open between entries; it is null before the first write and after
     * closing.
     */
    private FileWriter requestWriter;


    /**
     * Private, so INSTANCE is the only object.
     */
    private LogWriterManager() {
    }


    /**
     * 单例模式
     *
     * @return 唯一实例
     */
    public static LogWriterManager getInstance() {
        return INSTANCE;
    }


    /**
     * {@link #writeDownloadLog(String, String, String)}、{@link #writeRequestLog(String, String, String)}所写入的内容需要所需参数，
     * 比较固定，所以要求初始化
     *
     * @param networkType 当前网络
     * @param isRoot      是否"root"
     * @param ipWithPort  ip地址
     * @param userId      用户"id"
     */
    public void init(String networkType, boolean isRoot, String ipWithPort, String userId) {
        this.networkType = networkType;
        this.isRoot = isRoot;

        this.ipAddress = ipWithPort;

        this.userId = userId;

        // Every read and write method throws until this flag is set; nothing resets it, so a later
        // init only replaces the values.
        this.initialized = true;
    }

    /**
     * 设置ip地址
     *
     * @param url
     */
    public void setIpAddress(String url) {
        // Null or empty input keeps whatever init or an earlier call stored.
        if (!TextUtils.isEmpty(url)) {
            this.ipAddress = url;
        }
    }

    /**
     * 用户id
     *
     * @param userId 用户id，为空时不设置
     */
    public void setUserId(String userId) {
        if (!TextUtils.isEmpty(userId)) {
            this.userId = userId;
        }
    }

    /**
     * 读取相关日志
     *
     * @return the JSONObject string;
     * <p/>
     * <code><br/>
     *          {<br/>
     *          &nbsp;&nbsp;"logList": [<br/>
     *          &nbsp;&nbsp;&nbsp;&nbsp;{<br/>
     *          &nbsp;&nbsp;&nbsp;&nbsp;"errorTime": 发生错误时间戳 <br/>
     *          &nbsp;&nbsp;&nbsp;&nbsp;"errorCode": "错误码" <br/>
     *          &nbsp;&nbsp;&nbsp;&nbsp;"userId":"用户id" <br/>
     *          &nbsp;&nbsp;&nbsp;&nbsp;"systemVersion": "系统版本" <br/>
     *          &nbsp;&nbsp;&nbsp;&nbsp;"isRoot": "1或0" <br/>
     *          &nbsp;&nbsp;&nbsp;&nbsp;"network": "当前网络" <br/>
     *          &nbsp;&nbsp;&nbsp;&nbsp;"IP": "IP 地址" <br/>
     *          &nbsp;&nbsp;&nbsp;&nbsp;"errorUrl": "请求地址" <br/>
     *          &nbsp;&nbsp;&nbsp;&nbsp;"errorDesc": "错误描述" <br/>
     *          &nbsp;&nbsp;&nbsp;&nbsp;}, <br/>
     *          &nbsp;&nbsp;&nbsp;&nbsp;{ <br/>
     *          &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;.... <br/>
     *          &nbsp;&nbsp;&nbsp;&nbsp;} <br/>
     *          &nbsp;&nbsp;] <br/>
     *          } <br/>
     *          </code>
     * @throws Exception 未调用init时抛出
     */
    public synchronized String readErrorLogs(LogType type) throws Exception {
        // Stays null unless a full parse succeeds, so a missing file, an exception or an empty
        // list all give the caller null.
        String s = null;

        if (!this.initialized) {
            throw new Exception("The LogWriterManager has not initialized!");
        }


        BufferedReader br = null;
        try {

            // Only the current month's file is read; entries from earlier months sit in files this
            // method never opens.
            Calendar c = Calendar.getInstance(Locale.CHINESE);


            //确认读取的日志文件在未创建情况下，防止创建空文件
            File file = null;
            if (type == LogType.DOWNLOAD) {
                file = new File(LOG_DIR + "DOWNLOAD_" + c.get(Calendar.YEAR) + "_" + (c.get(Calendar.MONTH) + 1) + ".log");
            } else if (type == LogType.REQUEST) {
                file = new File(LOG_DIR + "REQUEST_" + c.get(Calendar.YEAR) + "_" + (c.get(Calendar.MONTH) + 1) + ".log");
            }
            // A null type or a missing file skips parsing and returns null.
            if (file != null && file.exists()) {
                String line;
                JSONObject result;
                JSONObject errorInfo;
                JSONArray logList;
                result = new JSONObject();
                logList = new JSONArray();
                br = new BufferedReader(new FileReader(file));
                // The outer loop only skips lines until the first start tag; the inner loop then
                // consumes the rest of the file, so the outer loop ends right after it.
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) {
                        continue;
                    }

                    if (line.startsWith("#EDU-START")) {
                        errorInfo = new JSONObject();
                        // Reads the line after the start tag; later start tags are handled inside
                        // the inner loop by replacing errorInfo.
                        line = br.readLine();
                        while (line != null) {
                            line = line.trim();
                            if (line.isEmpty()) {
                                line = br.readLine();
                                continue;
                            }

                            // Each tag line hands the following value lines to readFieldValue,
                            // which leaves the reader either just past a blank line or just before
                            // the next tag, so the readLine at the bottom of this loop lands on
                            // that tag.
                            if (line.startsWith(LogTags.START_TAG)) {
                                errorInfo = new JSONObject();
                            } else if (line.startsWith(LogTags.TIME_TAG)) {
                                errorInfo.put("errorTime", readFieldValue(br, false));
                            } else if (line.startsWith(LogTags.HTTP_STATUS_CODE_TAG)) {
                                errorInfo.put("errorCode", readFieldValue(br, false));
                            } else if (line.startsWith(LogTags.UID_TAG)) {
                                errorInfo.put("userId", readFieldValue(br, false));
                            } else if (line.startsWith(LogTags.SYS_VERSION_TAG)) {
                                errorInfo.put("systemVersion", readFieldValue(br, false));
                            } else if (line.startsWith(LogTags.IS_ROOT_TAG)) {
                                errorInfo.put("isRoot", readFieldValue(br, false));
                            } else if (line.startsWith(LogTags.NETWORK_TAG)) {
                                errorInfo.put("network", readFieldValue(br, false));
                            } else if (line.startsWith(LogTags.IP_TAG)) {
                                errorInfo.put("IP", readFieldValue(br, false));
                            } else if (line.startsWith(LogTags.URL_TAG)) {
                                errorInfo.put("errorUrl", readFieldValue(br, false));
                            } else if (line.startsWith(LogTags.DESC_TAG)) {
                                // The description is the only field read in multi-line mode, so
                                // blank lines inside it are dropped and its lines are joined with
                                // newlines until the end tag.
                                errorInfo.put("errorDesc", readFieldValue(br, true));
                            } else if (line.startsWith(LogTags.END_TAG)) {
                                // errorInfo is added as it stands when the end tag appears; fields
                                // missing from the block are simply absent from its JSON object.
                                logList.put(errorInfo);
                            }

                            line = br.readLine();
                        }
                    }
                }


                // A file with no complete block returns null rather than an empty list; the
                // finally block still closes the reader.
                if (logList.length() == 0) {
                    return null;
                }


                result.put("logList", logList);

                s = result.toString();
            }
        } catch (Exception e) {
            // Read and JSON failures are printed and swallowed, and null is returned because s is
            // set only after a full parse.
            e.printStackTrace();
        } finally {
            if (br != null) {
                //进行关闭
                try {
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return s;
    }


    /**
     * 读取字段值，直到空行或下一个标签；遇到标签时回退到该标签行之前
     */
    private String readFieldValue(BufferedReader br, boolean multiLine) throws IOException {

        // Relies on the reader's mark: the mark set after each value line, or after a skipped
        // blank line in multi-line mode, is where reset() returns when a tag is reached. Example:
        // for the lines "#EDU-UID", "u1", "#EDU-SYS-V", the caller consumed the tag; this reads
        // "u1", marks, reads "#EDU-SYS-V", resets to just before it and returns "u1".
        StringBuilder result = new StringBuilder();
        String line;
        line = br.readLine();
        while (line != null) {
            line = line.trim();

            // In single-line mode a blank line ends the value and is consumed, so a field whose
            // value was written as an empty line returns "".
            if (line.isEmpty()) {
                // Blank lines inside a multi-line value are skipped, and marking here keeps
                // reset() pointing past them when the next tag follows.
                if (multiLine) {
                    br.mark(1024);
                    line = br.readLine();
                    continue;
                }

                break;
            }

            // Every field tag and the end tag stop the value; reset() rewinds to the last mark so
            // the caller reads that tag line again.
            if (line.startsWith(LogTags.TIME_TAG)) {
                br.reset();
                break;
            } else if (line.startsWith(LogTags.HTTP_STATUS_CODE_TAG)) {
                br.reset();
                break;
            } else if (line.startsWith(LogTags.UID_TAG)) {
                br.reset();
                break;
            } else if (line.startsWith(LogTags.SYS_VERSION_TAG)) {
                br.reset();
                break;
            } else if (line.startsWith(LogTags.IS_ROOT_TAG)) {
                br.reset();
                break;
            } else if (line.startsWith(LogTags.NETWORK_TAG)) {
                br.reset();
                break;
            } else if (line.startsWith(LogTags.IP_TAG)) {
                br.reset();
                break;
            } else if (line.startsWith(LogTags.URL_TAG)) {
                br.reset();
                break;
            } else if (line.startsWith(LogTags.DESC_TAG)) {
                br.reset();
                break;
            } else if (line.startsWith(LogTags.END_TAG)) {
                br.reset();
                break;
            }

            // Lines of one value are joined with "\n", e.g. a description written as "a\nb" comes
            // back as "a\nb".
            if (result.length() > 0) {
                result.append("\n");
            }
            result.append(line);

            // Marks the point just after this value line, for the reset() above when the following
            // line turns out to be a tag. The limit covers reading that tag line, also across a
            // buffer refill.
            br.mark(1024);
            line = br.readLine();
        }

        // At end of file the text gathered so far is returned.
        return result.toString();
    }

    /**
     * 针对 {@link #readErrorLogs(LogType)}
     * <p/>
     * 删除已上传的日志
     *
     * @param type 删除指定的日志
     */
    public synchronized boolean deleteLogs(LogType type) {
        // Only the file for the current month is deleted, and false is returned when it does not
        // exist. An open writer for that type is closed first; the next write opens it again.
        boolean result = false;

        Calendar c = Calendar.getInstance(Locale.CHINESE);

        File file = null;
        try {
            // Closing first releases the writer on the file about to be deleted and clears the
            // open flag, so the next write recreates the file instead of using the closed writer.
            if (type == LogType.DOWNLOAD) {
                closeDownloadLog();
                file = new File(LOG_DIR + "DOWNLOAD_" + c.get(Calendar.YEAR) + "_" + (c.get(Calendar.MONTH) + 1) + ".log");
            } else if (type == LogType.REQUEST) {
                closeRequestLog();
                file = new File(LOG_DIR + "REQUEST_" + c.get(Calendar.YEAR) + "_" + (c.get(Calendar.MONTH) + 1) + ".log");
            }

            // The result is whatever delete() reports.
            if (file != null && file.exists()) {
                result = file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return result;
    }

    /**
     * Set by init; readErrorLogs and both write methods check it.
     */
    private boolean initialized;

    /**
     * <p/>
     * 写入请求日志
     *
     * @param errorCode  可能出现的错误码Http状态码或错误信息
     * @param requestUrl 请求地址相对路径
     * @param errorDesc  错误描述
     */
    public synchronized LogWriterManager writeRequestLog(String errorCode, String requestUrl, String errorDesc) throws Exception {
        // Throws before anything is opened or written.
        if (!this.initialized) {
            throw new Exception("The LogWriterManager has not initialized!");
        }

        //检测重复请求
        if (isDuplicateRequest(this.requestUrl, this.requestTime, requestUrl)) {
            return this;
        }

        // Opens the current month's file only if no writer is open yet; if opening fails,
        // requestWriter stays null and the failed write below is caught and printed inside
        // writeEntry.
        openRequestWriter();
        try {
            // The url and time are stored before writing, so they count in the next duplicate
            // check even if this write fails.
            this.requestUrl = requestUrl;
            this.requestTime = System.currentTimeMillis();
            // The time written is epoch milliseconds, the same value kept for the duplicate check.
            writeEntry(this.requestWriter,
                    String.valueOf(this.requestTime), /* UTC时间 */
                    errorCode, /* 可能出现的错误码或错误信息 */
                    this.userId, /* 用户id */
                    String.valueOf(Build.VERSION.SDK_INT), /* 设备版本 */
                    this.isRoot ? "1" : "0", /* 是否进行"root" */
                    getNetworkType(), /* 当前网络 */
                    this.ipAddress, /* ip地址 */
                    requestUrl, /* 请求的URL */
                    errorDesc); /* 错误消息 */
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns the instance so calls can be chained.
        return this;
    }


    /**
     * Example: after a write for "/a" at 100000 ms, a call for "/a" at 110000 ms differs by 10000
     * < 16000 and is skipped, while one at 120000 ms differs by 20000 and is written. A different
     * or null url is never a duplicate, and skipped calls do not move the stored time, so they do
     * not extend the window.
     */
    private boolean isDuplicateRequest(String lastUrl, long lastRequestTime, String url) {
        /*
            1.当前请求URL不为null；
            2.上一次请求 url equals 当前请求url；
            3.距上一次记录的时间间隔小于16 * 1000 毫秒
            如果以上条件同时满足，则判定为重复请求，不进行日志记录
         */
        return url != null
                && url.equals(lastUrl)
                && (System.currentTimeMillis() - lastRequestTime) < 16 * 1000;
    }

    @NonNull
    private String getNetworkType() {
        // Returns the value from init, or "unknown" before init runs.
        return this.networkType;
    }


    /**
     * Writes one block in a fixed order: the start tag, then each tag followed by its value on the
     * next line, then the end tag; readErrorLogs depends on that order. The first two literals
     * equal START_TAG and TIME_TAG. Writer.append writes a null value as the text "null", and a
     * value containing newlines spans several lines.
     */
    private void writeEntry(FileWriter writer, String time, String statusCode, String uid, String sysVersion, String isRoot, String network, String ip, String url, String desc) {
        try {
            writer.append("#EDU-START").append('\n')
                    .append("#EDU-TIME").append('\n')
                    .append(time).append('\n')
                    .append(LogTags.HTTP_STATUS_CODE_TAG).append('\n')
                    .append(statusCode).append('\n')
                    .append(LogTags.UID_TAG).append('\n')
                    .append(uid).append('\n')
                    .append(LogTags.SYS_VERSION_TAG).append('\n')
                    .append(sysVersion).append('\n')
                    .append(LogTags.IS_ROOT_TAG).append('\n')
                    .append(isRoot).append('\n')
                    .append(LogTags.NETWORK_TAG).append('\n')
                    .append(network).append('\n')
                    .append(LogTags.IP_TAG).append('\n')
                    .append(ip).append('\n')
                    .append(LogTags.URL_TAG).append('\n')
                    .append(url).append('\n')
                    .append(LogTags.DESC_TAG).append('\n')
                    .append(desc).append('\n')
                    .append(LogTags.END_TAG).append('\n');
            // Flushing after every block puts each entry in the file at once, so readErrorLogs
            // sees it while the writer is still open.
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 结束请求日志
     *
     * @see #openRequestWriter()
     */
    public synchronized void closeRequestLog() {
        try {
            if (this.requestWriter != null) {
                this.requestWriter.flush();
                this.requestWriter.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared in finally so that even after a close that throws, the next write opens a
            // fresh writer.
            this.requestWriter = null;
            this.requestWriterOpen = false;
            this.requestFile = null;
        }
    }

    private synchronized void openRequestWriter() {
        // One writer per type is kept across writes, and the file name is computed only here.
        if (this.requestWriterOpen) {
            return;
        }

        Calendar c = Calendar.getInstance(Locale.CHINESE);
        this.requestFile = new File(LOG_DIR + "REQUEST_" + c.get(Calendar.YEAR) + "_" + (c.get(Calendar.MONTH) + 1) + ".log");
        prepareLogFile(this.requestFile);

        try {
            // Append mode keeps earlier entries; if the constructor throws, the open flag stays
            // false and the next write tries again.
            this.requestWriter = new FileWriter(this.requestFile, true);
            this.requestWriterOpen = true;
        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    /**
     * Creates the file and its directories when missing, and starts it over once it reaches 1 GiB
     * (1024 * 1024 * 1024 = 1073741824 bytes); any Exception or Error is printed and opening
     * continues.
     */
    private synchronized void prepareLogFile(File file) {
        try {
            ensureFileExists(file);
            if (file.length() >= (1024 * 1024 * 1024L)) {
                //文件过大时删除并重新创建
                if (file.delete()) {
                    ensureFileExists(file);
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when it created the file; it returns false when the file already existed
     * or the directories could not be made, and prepareLogFile ignores the result.
     */
    private synchronized boolean ensureFileExists(File f) throws IOException {
        if (!f.exists()) {
            File parentFile = f.getParentFile();
            if (!parentFile.exists()) {
                //parent mkdirs
                if (parentFile.mkdirs()) {
                    return f.createNewFile();
                }
            } else {
                return f.createNewFile();
            }
        }
        return false;
    }

    /**
     * Chooses the monthly file for readErrorLogs and deleteLogs; the names match the DOWNLOAD_ and
     * REQUEST_ file prefixes.
     */
    enum LogType {
        DOWNLOAD, REQUEST
    }

    /**
     * Markers for the lines of a block; the parser matches them with startsWith, so a value line
     * that begins with one of them is taken as a tag.
     */
    interface LogTags {
        String START_TAG = "#EDU-START";
        String END_TAG = "#EDU-END";

        String TIME_TAG = "#EDU-TIME";
        String HTTP_STATUS_CODE_TAG = "#EDU-HTTP-STATUS-CODE";
        String UID_TAG = "#EDU-UID";
        String SYS_VERSION_TAG = "#EDU-SYS-V";
        String IS_ROOT_TAG = "#EDU-IS-ROOT";
        String NETWORK_TAG = "#EDU-NETWORK";
        String IP_TAG = "#EDU-IP";
        String URL_TAG = "#EDU-URL";
        String DESC_TAG = "#EDU-DESC";
    }

    /**
     * Download counterparts of the request fields: last written url and time for the duplicate
     * check, the open flag, and the month's file, fixed while the writer is open.
     */
    private long downloadTime;
    private String downloadUrl;
    private boolean downloadWriterOpen;
    private File downloadFile;


    /**
     * Also shared through getDownloadPrintWriter.
     */
    private FileWriter downloadWriter;

    /**
     * 写入下载日志
     *
     * @param errorCode   错误码或错误信息
     * @param downloadUrl 下载的相对路径
     * @param errorDesc   错误描述
     * @throws Exception Exception
     * @see #writeRequestLog(String, String, String)
     */
    public synchronized LogWriterManager writeDownloadLog(String errorCode, String downloadUrl, String errorDesc) throws Exception {
        if (!this.initialized) {
            throw new Exception("The LogWriterManager has not initialized!");
        }

        //检测重复请求
        if (isDuplicateRequest(this.downloadUrl, this.downloadTime, downloadUrl)) {
            return this;
        }

        // Mirrors writeRequestLog with the download writer and file; the two types keep separate
        // duplicate state, so the same url can be logged once in each within 16 seconds.
        openDownloadWriter();
        try {
            this.downloadUrl = downloadUrl;
            this.downloadTime = System.currentTimeMillis();
            writeEntry(this.downloadWriter,
                    String.valueOf(this.downloadTime), 	/* UTC 时间 */
                    errorCode,             /* 可能出现的错误码或错误信息 */
                    this.userId, 		/* 用户id */
                    String.valueOf(Build.VERSION.SDK_INT),	/* 设备版本 */
                    this.isRoot ? "1" : "0",    /* 是否进行"root" */
                    getNetworkType(),           /* 当前网络 */
                    this.ipAddress,             /* 地址 */
                    downloadUrl,		/* 下载请求的URL */
                    errorDesc);            /* 错误消息 */
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public synchronized PrintWriter getDownloadPrintWriter() {
        // The PrintWriter wraps the same FileWriter, so text written through it lands in the
        // current download file between entries; the result is null before the first download
        // write opens the writer, and again after closeDownloadLog or deleteLogs.
        return (this.downloadWriter == null ? null : new PrintWriter(this.downloadWriter));
    }

    /**
     * 下载完成或出现异常，关闭下载日志
     *
     * @see #getDownloadPrintWriter()
     */
    public synchronized void closeDownloadLog() {
        try {
            if (this.downloadWriter != null) {
                this.downloadWriter.flush();
                this.downloadWriter.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared in finally so that even after a close that throws, the next download write
            // reopens the file.
            this.downloadWriter = null;
            this.downloadWriterOpen = false;
            this.downloadFile = null;
        }
    }

    private synchronized void openDownloadWriter() {
        if (this.downloadWriterOpen) {
            return;
        }

        try {
            // Unlike openRequestWriter, the file setup sits inside the try, but prepareLogFile
            // catches its own errors, so both behave the same when setup fails.
            Calendar c = Calendar.getInstance(Locale.CHINESE);
            this.downloadFile = new File(LOG_DIR + "DOWNLOAD_" + c.get(Calendar.YEAR) + "_" + (c.get(Calendar.MONTH) + 1) + ".log");
            prepareLogFile(this.downloadFile);
            // Append mode keeps earlier entries, and the open flag is set only once the writer
            // exists.
            this.downloadWriter = new FileWriter(this.downloadFile, true);
            this.downloadWriterOpen = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
