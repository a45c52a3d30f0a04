/*
 * Builds and sends the app's HTTP requests with OkHttp and prepares their parameter maps. Callers
 * fill a TreeMap, add the shared fields and a signature with addCommonParams or one of the sign
 * helpers, then hand the map to postAsync, postSync or postWithTimeout, which send it as a form
 * body, or to getAsync or getSync, which put it in the query string. Every URL first passes
 * through serverUrl, so the app.server property can redirect the fixed hosts. One lazily built
 * client with 60-second timeouts serves every call except postWithTimeout. Signatures rely on
 * TreeMap's sorted key order, which toQueryString follows.
 */
package com.evvifen.enterprise.utils.http;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.foundation.CommonParams;
import com.evvifen.enterprise.foundation.encoding.Base64Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class HttpUtils {

    public static final int TIMEOUT_MS = 1000 * 60;
    public static final String KEY_DO = "do";
    public static final String KEY_METHOD = "m";
    private static final String USER_ID_KEY = "userId";
    private static final String SIGN_SECRET = "YOUR_SIGN_SECRET";

    private static final String VERSION_KEY = "ver";
    private static final String TIME_KEY = "time";
    private static final String DEVICE_NUMBER_KEY = "deviceNumber";
    private static final String DEVICES_KEY = "devices";
    private static final String PLATFORM_ANDROID = "Android";
    private static final String SIGN_KEY = "sign";

    private static OkHttpClient client;
    /**
     * The deprecated, refer, course and video signing entry points below all delegate to this one
     * CommonParams instance.
     */
    private static final CommonParams signer = new CommonParams();

    /**
     * The client is built on first use and kept, so later calls reuse the same client and its
     * connection pool.
     */
    private static OkHttpClient getClient() {
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Connect, read and write each get TIMEOUT_MS (60000 ms), and failed connections are
            // retried.
            builder.connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(true)
                    .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .writeTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            client = builder.build();
        }
        return client;
    }

    @Deprecated
    public static TreeMap<String, String> commonParams(TreeMap<String, String> params) {
        return signer.commonParams(params);
    }

    public static TreeMap<String, String> signParamsWithExtras(TreeMap<String, String> params, String... extraValues) {
        return signer.withRefer(params, extraValues);
    }

    public static TreeMap<String, String> buildSignedParams(String courseId, String userId, TreeMap<String, String> params) {
        return signer.withCourse(courseId, userId, params);
    }

    public static TreeMap<String, String> buildSignedParamsFor(String courseId, String chapterId, String videoId, String userId, TreeMap<String, String> params) {
        return signer.withVideo(courseId, chapterId, videoId, userId, params);
    }

    private static String computeSign(String param, String userid) {
        String sign;
        // An empty or null query string signs as "0".
        if (TextUtils.isEmpty(param)) {
            sign = "0";
        } else {
            // The hash of SIGN_SECRET is appended to the query string, and the result is hashed
            // twice.
            param = param + Md5Utils.md5(SIGN_SECRET);
            param = Md5Utils.md5(param);
            param = Md5Utils.md5(param);
            // An odd-length digest also gives "0". An even one is split in half, so a 32-character
            // digest becomes 16 and 16, and userid is placed between the halves before Base64
            // encoding.
            if (param != null && param.length() % 2 != 0) {
                sign = "0";
            } else {
                String first = param.substring(0, param.length() / 2);
                String last = param.substring(param.length() / 2,param.length());
                sign = first + userid + last;
                sign = Base64Util.encode(sign);
            }
        }
        return sign;
    }

    /**
     * Keys come out in the TreeMap's sorted order, so {b=2, a=1} gives "a=1&b=2". Values are not
     * URL-encoded, a null value is written as "null", and an empty map gives "".
     */
    private static String toQueryString(TreeMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        Set<String> treeKey = params.keySet();
        Iterator<String> it = treeKey.iterator();

        String key;
        String value;
        while(it.hasNext()) {
            key = it.next();
            value = params.get(key);
            if (it.hasNext()) {
                sb.append(key).append("=").append(value).append("&");
            } else {
                sb.append(key).append("=").append(value);
            }
        }
        return sb.toString();
    }

    private static String generateSign(TreeMap<String, String> params) {
        String sign;
        // Null or empty params sign as "1".
        if (params != null && params.size() > 0) {
            sign = toQueryString(params);
            // The app's sign value is hashed before it is appended, and the whole string is then
            // hashed twice.
            sign = sign + Md5Utils.md5(CtoApplication.getInstance().getSign());
            sign = Md5Utils.md5(sign);
            sign = Md5Utils.md5(sign);
            sign = Base64Util.encode(sign);
            // After Base64 the text is lower-cased and made URL-safe: "/" becomes "_", "+" becomes
            // "-" and "=" padding is dropped, so "Ab+/==" ends as "ab-_".
            sign = sign.toLowerCase();
            sign = sign.replaceAll("/", "_");
            sign = sign.replaceAll("\\+", "-");
            sign = sign.replaceAll("=", "");
        } else {
            sign = "1";
        }
        return sign;
    }

    public static String computeRawSign(TreeMap<String, String> params) {
        String sign;
        if (params != null && params.size() > 0) {
            sign = toQueryString(params);
            // Unlike generateSign, the app sign is appended unhashed and the result is hashed
            // once, with no Base64 step.
            sign = sign + CtoApplication.getInstance().getSign();
            sign = Md5Utils.md5(sign);
        } else {
            sign = "1";
        }
        return sign;
    }

    public static String computeUserSign(TreeMap<String, String> params) {
        try {
             // Null or empty params give "1". If signing throws, the unsigned query string is
             // returned instead, and "" is returned only when building the query string itself
             // fails.
             if (params != null && params.size() > 0) {
                 String param = toQueryString(params);
                 try {
                     String userid = params.get(USER_ID_KEY);
                     return computeSign(param, userid);
                 } catch (Exception e){
                     return param;
                 }
             } else {
                 return "1";
             }
        } catch (Exception e){

        }
        return "";
    }

    private static String hashSubstring(String userid) {
        // Only characters 2 to 7 of userid (six characters) are hashed; a null userid, or one
        // shorter than 8 characters, throws.
        userid = userid.substring(2, 8);
        userid = Md5Utils.md5(userid);
        return userid;
    }

    public static TreeMap<String, String> addCommonParams(TreeMap<String, String> params) {
        // The version, and a time in seconds, are set before signing; a time the caller already
        // supplied is kept.
        params.put(VERSION_KEY, "1.2.0");
        if (!params.containsKey(TIME_KEY)) {
            params.put(TIME_KEY, currentTimestamp());
        }

        params.put(DEVICES_KEY, PLATFORM_ANDROID);
        params.put(DEVICE_NUMBER_KEY, CtoApplication.getInstance().getSysVer());
        // The sign is added last, so it covers every other field, including ver, time, devices and
        // deviceNumber, but not itself.
        params.put(SIGN_KEY, generateSign(params));
        return params;
    }

    public static TreeMap<String, String> addCommonParamsWithUser(TreeMap<String, String> params, String userid) {
        params.put(DEVICES_KEY, PLATFORM_ANDROID);
        params.put(VERSION_KEY, "1.2.0");
        params.put(DEVICE_NUMBER_KEY, CtoApplication.getInstance().getSysVer());

        // This variant adds no time field, and its sign comes only from userid, not from the other
        // parameters.
        String sign = hashSubstring(userid);
        params.put(SIGN_KEY, sign);

        return params;
    }


    @Deprecated
    public static ArrayList<Param> buildParamList(String[] parameters, String time) {
        ArrayList<Param> list = null;
        try {
            list = new ArrayList<>();
            // fillParamList returns true only for a null or empty array. The time Param is
            // therefore added only when parameters were given, and an empty input yields an empty
            // list.
            if (!fillParamList(list, parameters)) {
                list.add(new Param(TIME_KEY, time));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @Deprecated
    private static boolean fillParamList(ArrayList<Param> list, String[] parameters)
            throws UnsupportedEncodingException {
        boolean success = false;
        if (parameters == null || parameters.length == 0) {
            success = true;
        } else {
            int len = parameters.length;
            // An odd number of entries adds nothing, not even the version, so the list then holds
            // only the time.
            if (len % 2 == 0) {
                list.add(new Param(VERSION_KEY, URLEncoder.encode("1.2.0", "UTF-8")));
                for (int i = 0; i < len; i += 2) {
                    // Spaces, ideographic spaces and "|" are stripped from names and values. Only
                    // values are URL-encoded as UTF-8, and pairs whose value is "-1" are dropped,
                    // so {"page","2","type","-1"} gives ver and page=2.
                    String name = parameters[i].replaceAll("[\u0020|\u3000| ]", "").trim();
                    String value = parameters[i + 1].replaceAll("[\u0020|\u3000| ]", "").trim();
                    if (!value.equals("-1"))
                        list.add(new Param(name, URLEncoder.encode(value, "UTF-8")));
                }
            }
        }
        return success;
    }

    public static void postAsync(String url, TreeMap<String, String> params, Callback callback) {
        Request.Builder builder = buildPostRequest(url, params);
        // The request runs on OkHttp's dispatcher threads, and the callback is invoked there
        // unless it posts elsewhere, as ResponseCallback does.
        getClient().newCall(builder.build()).enqueue(callback);
    }

    public static Call postWithTimeout(long timeout, String url, TreeMap<String, String> params, Callback callback) {
        // A new client is built for each call, so the given timeout in milliseconds applies to
        // connect, read and write for this request alone. The returned Call lets the caller cancel
        // it.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS);
        OkHttpClient client = clientBuilder.build();
        Request.Builder builder = buildPostRequest(url, params);
        Call call = client.newCall(builder.build());
        call.enqueue(callback);
        return call;
    }

    /**
     * The host setting: when the system property app.server (e.g. http://127.0.0.1:8765) is set, a
     * request to one of the app's fixed hosts (*.example, api.weixin.qq.com, api.weibo.com) goes to
     * that scheme, host and port with the same path and query. Unset, the url stands.
     */
    private static String serverUrl(String url) {
        String server = System.getProperty("app.server");
        HttpUrl target = HttpUrl.parse(url);
        HttpUrl base = TextUtils.isEmpty(server) ? null : HttpUrl.parse(server);
        // An unparseable url, or an unparseable app.server value, also leaves the url unchanged.
        if (target == null || base == null) {
            return url;
        }
        String host = target.host();
        if (host.endsWith(".example") || host.equals("api.weixin.qq.com") || host.equals("api.weibo.com")) {
            // Only the base's scheme, host and port are used; any path in app.server is ignored.
            return target.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build().toString();
        }
        return url;
    }

    @NonNull
    private static Request.Builder buildPostRequest(String url, TreeMap<String, String> params) {
        Request.Builder builder = new Request.Builder();
        builder.url(serverUrl(url));
        FormBody.Builder formBuilder = new FormBody.Builder();
        // Fields go into a form body in key order, and FormBody encodes keys and values itself.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            formBuilder.add(entry.getKey(),entry.getValue());
        }
        builder.post(formBuilder.build());
        return builder;
    }

    public static Response postSync(String url, TreeMap<String,String> params) throws IOException {
        Request.Builder builder = buildPostRequest(url, params);
        // Blocks the calling thread until the response arrives; the caller owns the returned
        // Response and must close it.
        return getClient().newCall(builder.build()).execute();
    }

    public static String currentTimestamp() {
        // Whole seconds since the epoch, so 1700000000123 ms gives "1700000000".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public static void getAsync(String url, Map<String, String> params, Callback callback) {
        Request.Builder builder = buildGetRequest(url, params);
        getClient().newCall(builder.get().build()).enqueue(callback);
    }

    public static Response getSync(String url, Map<String, String> params) throws IOException {
        Request.Builder builder = buildGetRequest(url, params);
        OkHttpClient okHttpClient = getClient();
        Request request = builder.get().build();
        Call call = okHttpClient.newCall(request);
        return call.execute();
    }

    @NonNull
    private static Request.Builder buildGetRequest(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(serverUrl(url));
        // "?" is always appended, so empty params leave a URL ending in "?"; keys are appended
        // without encoding.
        sb.append("?");
        Set<Map.Entry<String, String>> entries = params.entrySet();
        int size = entries.size();
        int i = 0;
        for(Map.Entry<String, String> entry : entries){
            // values are percent-encoded, so JSON, URLs and '+' in them reach the server intact
            sb.append(entry.getKey()).append("=").append(Uri.encode(entry.getValue()));
            // "&" goes only between entries, never after the last one.
            if(i < size - 1){
                sb.append("&");
            }
            i++;
        }
        Request.Builder builder = new Request.Builder();
        builder.url(sb.toString());
        return builder;
    }
}
