/*
 * Part of the replacement of the app's backend (see AppServer): the api/app.php actions, answered from
 * data.json and the state kept in memory. Not the real backend.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** The actions of api/app.php. Every reply is {"success": "0" | code, "msg": text, "result": payload}. */
class Backend {

    /** The key the app scrambles the login fields with (LoginFragment, LoadingPresenter). */
    private static final String LOGIN_KEY = "LOGIN_SIGN_KEY";
    private static final long DAY = 24 * 3600;
    private static final String APPLY_OK = "申请成功，您现在可以开始学习";

    // ---- data (data.json) ---------------------------------------------------------------------
    static class Data {
        Company company; Version version; List<Cat> categories; List<Cat> difficulties; List<Lecturer> lecturers;
        List<Course> courses; List<Pack> packages; List<User> users; List<Review> reviews;
        List<Map<String, String>> wechat, weibo;
    }
    static class Company { String name, imgUrl, isOpenReg, creditOpen, appSecret, about; }
    static class Version { String latest, minimum, updateInfo, downUrl; }
    static class Cat { String id, name; List<Cat> children = new ArrayList<>(); }
    static class Lecturer { String id, name, imgUrl, desc, level; }
    static class Course {
        String id, title, cate, diff, lecturer, imgUrl, desc, teachingAims, targetAudience, notice;
        int validDays, createdDaysAgo; boolean extendable = true; List<Section> sections;
    }
    static class Section { String id, name; List<Lesson> lessons; }
    static class Lesson { String id, title, duration; boolean free; }
    static class Pack {
        String id, title, cate, lecturer, imgUrl, desc; List<String> courses;
        int validDays, createdDaysAgo; boolean extendable = true;
    }
    static class User {
        String userId, userName, password, mobile, email, realName, avatar = "", device = "";
        boolean isVip, mobileDownloadEnabled; int createdDaysAgo; long createTime;
        Map<String, String> thirdParty = new HashMap<>();
        List<Grant> grants = new ArrayList<>(); List<Rec> records = new ArrayList<>();
        Set<String> signDays = new HashSet<>(); int credit;
    }
    /** An application granted: type "1" course or "2" package, expiry in unix seconds. */
    static class Grant { String type, id, tradeNumber; int expireDays; long expire, applied; }
    static class Rec { String lessonId, lastTime = "0", finishRate = "0", device = "Android"; long learnSeconds, time; int daysAgo; }
    static class Review {
        String userId, courseId, content, realScore, showScore, serviceScore, speedScore; int daysAgo; long time;
    }

    private final Data data;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, String[]> smsCodes = new HashMap<>();     // mobile -> {code, expiry}
    private final Map<String, String> resetTokens = new HashMap<>();    // token -> userId
    private final Map<String, Long> heartbeatPt = new HashMap<>();      // uuid -> last pt
    private final Map<String, byte[]> avatars = new HashMap<>();        // userId/fileName -> JPEG
    private final List<JsonElement> errorLogs = new ArrayList<>();
    private final Random random = new Random();
    private int counter = 1000;                                        // trade numbers, avatar names

    static Data loadData() {
        try (InputStreamReader in = new InputStreamReader(AppServer.class.getResourceAsStream("data.json"),
                StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, Data.class);
        } catch (Exception e) {
            throw new IllegalStateException("data.json", e);
        }
    }

    Backend(Data data) {
        this.data = data;
        long now = now();
        for (User u : data.users) {
            u.createTime = now - u.createdDaysAgo * DAY;
            for (Grant g : u.grants) {
                g.expire = now + g.expireDays * DAY;
                g.applied = now - 30 * DAY;
            }
            for (Rec r : u.records) {
                r.time = now - r.daysAgo * DAY;
            }
        }
        for (Review r : data.reviews) {
            r.time = now - r.daysAgo * DAY;
        }
    }

    /** A failed action: its code ("-3" = session or user not valid) and message. */
    static class ApiError extends RuntimeException {
        final String code;
        ApiError(String code, String msg) { super(msg); this.code = code; }
    }

    private static ApiError fail(String msg) {
        return new ApiError("1", msg);
    }

    private static void failIf(boolean condition, String msg) {
        if (condition) {
            throw fail(msg);
        }
    }

    // ---- dispatch ------------------------------------------------------------------------------

    synchronized String api(Map<String, String> p, String base, String ip) {
        String action = p.get("do") + "&" + p.get("m");
        Map<String, Object> envelope = new LinkedHashMap<>();
        try {
            Object result;
            String msg = "";
            switch (action) {
                case "index&getKey": result = getKey(p, ip); break;
                case "other&checkVersion": result = checkVersion(p, base); break;
                case "other&errorlogs": result = errorLogs(p); break;
                case "other&creditOpen": result = map("open", data.company.creditOpen); break;
                case "other&about": result = data.company.about; break;
                case "other&category": result = categories(p); break;
                case "user&login": result = login(p, base); msg = "登录成功"; break;
                case "user&sendCode": result = sendCode(p); msg = "验证码已发送"; break;
                case "api&register": result = register(p); msg = "注册成功"; break;
                case "user&findPass": result = findPass(p); break;
                case "user&resetPassword": result = resetPassword(p); msg = "密码已重置"; break;
                case "api&updatePass": result = updatePass(p); msg = "密码已修改"; break;
                case "api&third-register": return thirdRegister(p, base);
                case "api&bindMobile": result = bindMobile(p); msg = "绑定成功"; break;
                case "api&upAvatar": result = upAvatar(p, base); break;
                case "user&sign": result = sign(p); msg = "签到成功"; break;
                case "user&index": result = userIndex(p, base); break;
                case "resource&course": result = resources(p, base); break;
                case "user&mycourse": result = myCourses(p, base); break;
                case "course&courseIntro": result = courseIntro(p, base); break;
                case "course&lessonList": result = lessonList(p, base); break;
                case "course&regstudy": result = regStudy(p); msg = APPLY_OK; break;
                case "course&packIntro": result = packIntro(p, base); break;
                case "package&packagelist": result = packageList(p, base); break;
                case "course&pack": result = packsOfCourse(p, base); break;
                case "course&appraiseList": result = appraiseList(p, base); break;
                case "course&addAppraise": result = addAppraise(p); msg = "评价成功"; break;
                case "package&appraise": result = packageAppraise(p, base); break;
                case "video&courseVerify": result = courseVerify(p); break;
                case "video&video": result = video(p, base); break;
                case "user&saveStudyRecord": result = saveStudyRecord(p); break;
                case "user&saveStudyRecordOffline": result = saveOffline(p); break;
                case "user&studyRecord": result = studyRecords(p, base); break;
                case "user&delRecord": result = delRecord(p); msg = "删除成功"; break;
                default: throw fail("未知接口: do=" + p.get("do") + "&m=" + p.get("m"));
            }
            envelope.put("success", "0");
            envelope.put("msg", msg);
            envelope.put("result", result);
        } catch (ApiError e) {
            envelope.put("success", e.code);
            envelope.put("msg", e.getMessage());
        }
        return gson.toJson(envelope);
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** The server's own wall clock in seconds (java.time, whatever clock the app's process is given). */
    static long now() {
        return java.time.Instant.now().getEpochSecond();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String s(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    private static int intParam(Map<String, String> p, String key, int def) {
        try {
            return Math.max(1, Integer.parseInt(s(p, key)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Password fields are URL-encoded by the app before the form encodes them again. */
    private static String pwd(Map<String, String> p, String key) {
        try {
            return URLDecoder.decode(s(p, key), "UTF-8");
        } catch (Exception e) {
            return s(p, key);
        }
    }

    private static String abs(String base, String path) {
        return path == null ? "" : path.startsWith("/") ? base + path : path;
    }

    private static String date(long seconds, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
    }

    private static <T> List<T> page(List<T> list, int page, int size) {
        int from = Math.min(list.size(), (page - 1) * size);
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }

    private static String pageTotal(int count, int size) {
        return String.valueOf((count + size - 1) / size);
    }

    static byte[] md5Bytes(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : md5Bytes(s)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Base64 as the app may write it: standard or URL-safe, with or without padding and line breaks. */
    static byte[] b64(String s) {
        String t = s.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
        while (t.length() % 4 != 0) {
            t += "=";
        }
        return Base64.getDecoder().decode(t);
    }

    private User userById(String id) {
        return data.users.stream().filter(u -> u.userId.equals(id)).findFirst().orElse(null);
    }

    private User userByAccount(String a) {
        return data.users.stream().filter(u -> a.equals(u.userName) || a.equals(u.mobile)
                || a.equalsIgnoreCase(u.email == null ? "" : u.email)).findFirst().orElse(null);
    }

    /** The user of a request: a userId the server does not know is a session that is no longer valid. */
    private User optionalUser(Map<String, String> p) {
        String id = s(p, "userId");
        if (id.isEmpty() || id.equals("0") || id.equals("null")) {
            return null;
        }
        User u = userById(id);
        if (u == null) {
            throw new ApiError("-3", "登录已失效，请重新登录");
        }
        return u;
    }

    private User requireUser(Map<String, String> p) {
        User u = optionalUser(p);
        if (u == null) {
            throw new ApiError("-3", "请先登录");
        }
        return u;
    }

    private Course course(String id) {
        return data.courses.stream().filter(c -> c.id.equals(id)).findFirst().orElseThrow(() -> fail("课程不存在"));
    }

    private Pack pack(String id) {
        return data.packages.stream().filter(k -> k.id.equals(id)).findFirst().orElseThrow(() -> fail("课程包不存在"));
    }

    private Lecturer lecturer(String id) {
        return data.lecturers.stream().filter(l -> l.id.equals(id)).findFirst().orElseGet(Lecturer::new);
    }

    private static List<Lesson> lessons(Course c) {
        return c.sections.stream().flatMap(sec -> sec.lessons.stream()).collect(Collectors.toList());
    }

    private static boolean published(Lesson l) {
        return !"".equals(l.duration) && !"0".equals(l.duration);
    }

    private Course courseOfLesson(String lessonId) {
        return data.courses.stream().filter(c -> lessons(c).stream().anyMatch(l -> l.id.equals(lessonId)))
                .findFirst().orElse(null);
    }

    private static Lesson lesson(Course c, String lessonId) {
        return lessons(c).stream().filter(l -> l.id.equals(lessonId)).findFirst().orElseThrow(() -> fail("章节不存在"));
    }

    private static Rec record(User u, String lessonId) {
        return u == null ? null : u.records.stream().filter(r -> r.lessonId.equals(lessonId)).findFirst().orElse(null);
    }

    /** Latest expiry the user holds for a course (directly or through a package), 0 when none. */
    private long courseExpiry(User u, Course c) {
        long expiry = 0;
        if (u != null) {
            for (Grant g : u.grants) {
                boolean covers = g.type.equals("1") ? g.id.equals(c.id)
                        : data.packages.stream().anyMatch(k -> k.id.equals(g.id) && k.courses.contains(c.id));
                if (covers) {
                    expiry = Math.max(expiry, g.expire);
                }
            }
        }
        return expiry;
    }

    private static long packExpiry(User u, Pack k) {
        return u == null ? 0 : u.grants.stream().filter(g -> g.type.equals("2") && g.id.equals(k.id))
                .mapToLong(g -> g.expire).max().orElse(0);
    }

    /** 1 = valid, 2 = may apply, 3 = expired and may extend, -1 = expired. */
    private static int status(long expiry, boolean extendable) {
        return expiry == 0 ? 2 : expiry > now() ? 1 : extendable ? 3 : -1;
    }

    private int finishedLessons(User u, Course c) {
        return (int) lessons(c).stream().filter(l -> record(u, l.id) != null
                && Double.parseDouble(record(u, l.id).finishRate) >= 100).count();
    }

    private int publishedLessons(Course c) {
        return (int) lessons(c).stream().filter(Backend::published).count();
    }

    private boolean courseFinished(User u, Course c) {
        return finishedLessons(u, c) >= publishedLessons(c);
    }

    private boolean studied(User u, Course c) {
        return lessons(c).stream().anyMatch(l -> record(u, l.id) != null);
    }

    private int learners(Predicate<User> p) {
        return (int) data.users.stream().filter(p).count();
    }

    private String parentCate(String cateId) {
        return data.categories.stream().filter(c -> c.id.equals(cateId) || c.children.stream().anyMatch(ch -> ch.id.equals(cateId)))
                .map(c -> c.id).findFirst().orElse("");
    }

    /** pid/cid filter: "" or "0" is every category; a cid equal to its pid is the whole first level. */
    private boolean inCategory(String cate, String pid, String cid) {
        if (!cid.isEmpty() && !cid.equals("0") && !cid.equals(pid)) {
            return cid.equals(cate);
        }
        return pid.isEmpty() || pid.equals("0") || pid.equals("-1") || pid.equals(parentCate(cate));
    }

    private static boolean allDifficulties(String diffId) {
        return diffId.isEmpty() || diffId.equals("0") || diffId.equals("1");
    }

    // ---- start, version, logs ------------------------------------------------------------------

    /**
     * The app key, encoded so the app's CompositeCipher (mode 1, key = time[2..8]) hands it to
     * KeyedDecryptCipher and so to CtoDecrytion.ctoDecKey: the character at 13 must be 'p', 'l' or 'a'.
     */
    private Object getKey(Map<String, String> p, String ip) {
        String time = s(p, "time");
        failIf(time.length() < 8 || !time.matches("\\d+"), "参数错误");
        int key = Integer.parseInt(time.substring(2, 8));
        return map("appKey", ctoEncode(routedPlain(data.company.appSecret, key), key), "ip", ip);
    }

    /** The inverse of the CtoDecrytion replacement: XOR byte i with (key * 31 + i) & 0xFF, then Base64. */
    static String ctoEncode(String plain, int key) {
        byte[] b = plain.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            b[i] ^= (byte) ((key * 31 + i) & 0xFF);
        }
        return Base64.getEncoder().encodeToString(b);
    }

    /**
     * A secret (md5 of the seed) whose encoding under key routes to CtoDecrytion. Base64 character 13
     * is made of bytes 9 and 10, so those two characters are chosen: a hex digit, then a letter or
     * digit if one fits, else another printable character (for a few keys only a two-byte UTF-8 one).
     */
    static String routedPlain(String seed, int key) {
        String base = md5(seed);
        StringBuilder tenth = new StringBuilder("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
        for (char c = 0x21; c < 0x800; c = c == 0x7e ? 0xa0 : (char) (c + 1)) {
            tenth.append(c);
        }
        for (char c10 : tenth.toString().toCharArray()) {
            for (char c9 : "0123456789abcdef".toCharArray()) {
                String plain = base.substring(0, 9) + c9 + c10 + base.substring(11);
                String encoded = ctoEncode(plain, key);
                if ("pla".indexOf(encoded.charAt(13)) >= 0) {
                    return plain;
                }
            }
        }
        throw new IllegalStateException("no key for " + key);
    }

    /** The chapter's content key; its segments are AES-128 encrypted under md5(content key) (16 bytes). */
    String videoKeyPlain(String lessonId) {
        return routedPlain(data.company.appSecret + ":video:" + lessonId, Integer.parseInt(lessonId));
    }

    private Object checkVersion(Map<String, String> p, String base) {
        String app = s(p, "appVersion");
        Version v = data.version;
        String status = compareVersions(app, v.minimum) < 0 ? "2" : compareVersions(app, v.latest) < 0 ? "1" : "0";
        return map("status", status, "version", v.latest, "updateInfo", v.updateInfo, "downUrl", abs(base, v.downUrl));
    }

    /** A whole release: its notes and download link name the published version. */
    synchronized void publishVersion(String latest, String minimum) {
        data.version.updateInfo = data.version.updateInfo.replace(data.version.latest, latest);
        data.version.downUrl = data.version.downUrl.replace(data.version.latest, latest);
        data.version.latest = latest;
        data.version.minimum = minimum;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? parseIntOr(x[i]) : 0, i < y.length ? parseIntOr(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int parseIntOr(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Object errorLogs(Map<String, String> p) {
        JsonElement log;
        try {
            log = new JsonParser().parse(s(p, "log"));
        } catch (Exception e) {
            throw fail("日志格式错误");
        }
        JsonArray list = log.isJsonObject() && log.getAsJsonObject().has("logList")
                ? log.getAsJsonObject().getAsJsonArray("logList") : new JsonArray();
        list.forEach(errorLogs::add);
        System.out.println("[errorlogs] received " + list.size() + " entries (" + errorLogs.size() + " kept)");
        return map("count", String.valueOf(list.size()));
    }

    // ---- account -------------------------------------------------------------------------------

    Map<String, Object> userPayload(User u, String base) {
        return map("userId", u.userId, "userName", u.userName, "avater", abs(base, u.avatar),
                "email", u.email == null ? "" : u.email, "mobile", u.mobile == null ? "" : u.mobile,
                "companyName", data.company.name, "realName", u.realName, "isVip", u.isVip,
                "mobileDownloadEnabled", u.mobileDownloadEnabled,
                "userInfo", map("create_time", String.valueOf(u.createTime), "real_name", u.realName),
                "busInfo", map("img_url", abs(base, data.company.imgUrl), "is_open_reg", data.company.isOpenReg));
    }

    /** Reverses KeyedDecryptCipher mode 2: Base64, then the 32 md5(nonce + key) characters taken out last first; null if they do not match. */
    static String unscramble(String sent, String nonce) {
        StringBuilder d = new StringBuilder(new String(b64(sent), StandardCharsets.UTF_8));
        String idx = md5(nonce + LOGIN_KEY);
        for (int i = idx.length() - 1; i >= 0; i--) {
            int pos = d.length() > 1 ? idx.charAt(i) % (d.length() - 1) : -1;
            if (pos < 0 || d.charAt(pos) != idx.charAt(i)) {
                return null;
            }
            d.deleteCharAt(pos);
        }
        return d.toString();
    }

    private Object login(Map<String, String> p, String base) {
        String nonce = s(p, "t").isEmpty() ? s(p, "time") : s(p, "t");
        String account = null, password = null;
        try {
            String a = unscramble(s(p, "username"), nonce);
            account = a == null ? null : new String(b64(a), StandardCharsets.UTF_8).trim();
            password = unscramble(s(p, "password"), nonce);
        } catch (IllegalArgumentException e) {
            // not Base64: falls through to the failure below
        }
        User u = account == null ? null : userByAccount(account);
        failIf(u == null || password == null || !password.equals(u.password), "用户名或密码错误");
        u.device = s(p, "deviceNumber");
        return userPayload(u, base);
    }

    private Object sendCode(Map<String, String> p) {
        String mobile = s(p, "mobile");
        failIf(!mobile.matches("1\\d{10}"), "手机号码格式不正确");
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, new String[]{code, String.valueOf(now() + 600)});
        // No SMS is sent: the code is only printed to the console and kept in smsCodes, where it
        // expires after 600 seconds and is removed once checkCode accepts it.
        System.out.println("[sms] code for " + mobile + ": " + code);
        return map();
    }

    synchronized String smsCode(String mobile) {
        String[] sent = smsCodes.get(mobile);
        return sent == null ? null : sent[0];
    }

    private void checkCode(String mobile, String code) {
        String[] sent = smsCodes.get(mobile);
        if (sent == null || !sent[0].equals(code) || Long.parseLong(sent[1]) < now()) {
            throw fail("验证码错误或已过期");
        }
        smsCodes.remove(mobile);
    }

    private Object register(Map<String, String> p) {
        String name = s(p, "username"), password = pwd(p, "password"), mobile = s(p, "mobile"), email = s(p, "email");
        boolean byEmail = "email".equals(s(p, "registerType"));
        failIf(name.isEmpty() || password.isEmpty(), "用户名和密码不能为空");
        if (userByAccount(name) != null || (!byEmail && userByAccount(mobile) != null)
                || (byEmail && userByAccount(email) != null)) {
            throw fail("该账号已注册");
        }
        if (byEmail) {
            failIf(!email.contains("@"), "邮箱格式不正确");
        } else {
            checkCode(mobile, s(p, "code"));
        }
        return map("userId", newUser(name, password, byEmail ? "" : mobile, byEmail ? email : "").userId);
    }

    private User newUser(String name, String password, String mobile, String email) {
        User u = new User();
        u.userId = String.valueOf(data.users.stream().mapToInt(x -> Integer.parseInt(x.userId)).max().orElse(10000) + 1);
        u.userName = name;
        u.password = password;
        u.mobile = mobile;
        u.email = email;
        u.realName = name;
        u.createTime = now();
        data.users.add(u);
        return u;
    }

    private Object findPass(Map<String, String> p) {
        if ("email".equals(s(p, "type"))) {
            User u = userByAccount(s(p, "email"));
            failIf(u == null || s(p, "email").isEmpty(), "该邮箱未注册");
            String token = md5(u.userId + ":" + random.nextLong());
            resetTokens.put(token, u.userId);
            // No mail is sent: the reset token is only printed to the console. The email branch
            // returns an empty result, so a user can only take the token from the console to
            // resetPassword.
            System.out.println("[mail] password reset code for " + u.email + ": " + token);
            return map();
        }
        String mobile = s(p, "mobile");
        User u = mobile.isEmpty() ? null : userByAccount(mobile);
        failIf(u == null, "该手机号未注册");
        checkCode(mobile, s(p, "code"));
        String token = md5(u.userId + ":" + random.nextLong());
        resetTokens.put(token, u.userId);
        return map("code", token);
    }

    private static void checkNewPassword(String newPwd, String again) {
        failIf(newPwd.isEmpty(), "新密码不能为空");
        failIf(!newPwd.equals(again), "两次输入的密码不一致");
    }

    private Object resetPassword(Map<String, String> p) {
        String userId = resetTokens.get(s(p, "code"));
        failIf(userId == null, "验证信息已失效，请重新找回密码");
        checkNewPassword(pwd(p, "newpwd"), pwd(p, "newrepwd"));
        userById(userId).password = pwd(p, "newpwd");
        resetTokens.remove(s(p, "code"));
        return map();
    }

    private Object updatePass(Map<String, String> p) {
        User u = userByAccount(s(p, "username"));
        if (u == null) {
            throw new ApiError("-3", "登录已失效，请重新登录");
        }
        failIf(!u.password.equals(pwd(p, "oldpwd")), "原密码错误");
        checkNewPassword(pwd(p, "newpwd"), pwd(p, "newrepwd"));
        u.password = pwd(p, "newpwd");
        return map();
    }

    /** The identity behind a third-party token, from the WeChat/Weibo stand-in data, or null. */
    private Map<String, String> thirdIdentity(String platform, String token, String openid) {
        List<Map<String, String>> list = "4".equals(platform) ? data.wechat : "1".equals(platform) ? data.weibo : new ArrayList<>();
        String idKey = "4".equals(platform) ? "unionid" : "idstr";
        for (Map<String, String> m : list) {
            if (m.get("access_token").equals(token) && m.get(idKey).equals(openid)) {
                return m;
            }
        }
        return null;
    }

    /** Known binding: "0" with the user; unknown without a mobile: "1" (the app goes to binding); with mobile+code: binds. */
    private String thirdRegister(Map<String, String> p, String base) {
        Map<String, Object> reply = new LinkedHashMap<>();
        try {
            String platform = s(p, "platform"), openid = s(p, "openid");
            failIf(thirdIdentity(platform, s(p, "token"), openid) == null, "第三方授权无效");
            User user = null;
            for (User u : data.users) {
                if (openid.equals(u.thirdParty.get(platform))) {
                    user = u;
                }
            }
            if (user == null && s(p, "mobile").isEmpty()) {
                reply.put("success", "1");
                reply.put("msg", "请绑定手机号");
                return gson.toJson(reply);
            }
            if (user == null) {
                checkCode(s(p, "mobile"), s(p, "code"));
                user = userByAccount(s(p, "mobile"));
                if (user == null) {
                    user = newUser("u" + s(p, "mobile"), md5(openid + random.nextLong()).substring(0, 12), s(p, "mobile"), "");
                    user.realName = s(p, "nickName").isEmpty() ? user.userName : s(p, "nickName");
                    user.avatar = s(p, "userImg");
                }
                user.thirdParty.put(platform, openid);
            }
            user.device = s(p, "deviceNumber");
            reply.put("success", "0");
            reply.put("msg", "登录成功");
            reply.put("result", userPayload(user, base));
        } catch (ApiError e) {
            // "1" is the app's "not bound yet" answer here, so other failures say "2"
            reply.put("success", "1".equals(e.code) ? "2" : e.code);
            reply.put("msg", e.getMessage());
        }
        return gson.toJson(reply);
    }

    /** WeChat's code-for-token swap: the WeChat sign-in stand-in (stubs/signin) hands out "code-<openid>". */
    synchronized String wechatToken(Map<String, String> q) {
        // Only a code of the form "code-" plus an openid listed in data.wechat is accepted, and
        // the same code can be swapped any number of times; WeChat's own token endpoint accepts
        // only codes issued by its authorization page, and each of them once.
        for (Map<String, String> m : data.wechat) {
            if (("code-" + m.get("openid")).equals(q.get("code"))) {
                return gson.toJson(map("access_token", m.get("access_token"), "expires_in", 7200, "openid", m.get("openid"),
                        "scope", "snsapi_userinfo", "unionid", m.get("unionid")));
            }
        }
        return gson.toJson(map("errcode", 40029, "errmsg", "invalid code"));
    }

    synchronized String wechatUser(Map<String, String> q, String base) {
        // Only five fields come back, and sex is always 0; WeChat's userinfo reply also carries
        // province, city, country and privilege, and it honours the lang parameter, which is
        // ignored here.
        for (Map<String, String> m : data.wechat) {
            if (m.get("access_token").equals(q.get("access_token")) && m.get("openid").equals(q.get("openid"))) {
                return gson.toJson(map("openid", m.get("openid"), "nickname", m.get("nickname"), "sex", 0,
                        "headimgurl", abs(base, m.get("headimgurl")), "unionid", m.get("unionid")));
            }
        }
        return gson.toJson(map("errcode", 40003, "errmsg", "invalid openid or access_token"));
    }

    synchronized String weiboUser(Map<String, String> q, String base) {
        // Only id, idstr, screen_name and avatar_large come back; Weibo's users/show reply carries
        // the full user object (name, location, description, counts and more).
        for (Map<String, String> m : data.weibo) {
            if (m.get("access_token").equals(q.get("access_token")) && m.get("idstr").equals(q.get("uid"))) {
                return gson.toJson(map("id", Long.parseLong(m.get("idstr")), "idstr", m.get("idstr"),
                        "screen_name", m.get("screen_name"), "avatar_large", abs(base, m.get("avatar_large"))));
            }
        }
        return gson.toJson(map("error", "invalid_access_token", "error_code", 21332));
    }

    private Object bindMobile(Map<String, String> p) {
        User u = requireUser(p);
        String newMobile = s(p, "newMobile");
        failIf(u.mobile != null && !u.mobile.isEmpty() && !u.mobile.equals(s(p, "oldMobile")), "原手机号不正确");
        User other = userByAccount(newMobile);
        failIf(other != null && other != u, "该手机号已被其他账号绑定");
        checkCode(newMobile, s(p, "code"));
        u.mobile = newMobile;
        return map("mobile", newMobile);
    }

    private Object upAvatar(Map<String, String> p, String base) {
        User u = requireUser(p);
        byte[] img;
        try {
            img = b64(s(p, "fileStream"));
        } catch (IllegalArgumentException e) {
            img = new byte[0];
        }
        failIf(img.length == 0, "图片为空，请重新选择");
        String name = (++counter) + "-" + s(p, "fileName").replaceAll("[^\\w.-]", "");
        avatars.put(u.userId + "/" + name, img);
        u.avatar = "/avatar/" + u.userId + "/" + name;
        return map("avatarUrl", abs(base, u.avatar));
    }

    synchronized byte[] avatar(String userId, String name) {
        return avatars.get(userId + "/" + name);
    }

    private Object sign(Map<String, String> p) {
        User u = requireUser(p);
        String today = date(now(), "yyyy-MM-dd");
        failIf(!u.signDays.add(today), "今天已经签到过了");
        u.credit += 5;
        return map("isSign", "1", "signDays", String.valueOf(u.signDays.size()), "credit", String.valueOf(u.credit));
    }

    private Object userIndex(Map<String, String> p, String base) {
        User u = requireUser(p);
        Map<String, Object> m = userPayload(u, base);
        m.put("credit", String.valueOf(u.credit));
        m.put("isSign", u.signDays.contains(date(now(), "yyyy-MM-dd")) ? "1" : "0");
        m.put("courseNums", String.valueOf(data.courses.stream().filter(c -> courseExpiry(u, c) > 0).count()));
        m.put("learnTime", String.valueOf(u.records.stream().mapToLong(r -> r.learnSeconds).sum() / 60));
        return m;
    }

    // ---- catalogue -----------------------------------------------------------------------------

    private Object categories(Map<String, String> p) {
        boolean packs = "2".equals(s(p, "type"));
        List<Object> cats = new ArrayList<>();
        cats.add(map("cate_id", "0", "cate_name", "全部", "count",
                String.valueOf(packs ? data.packages.size() : data.courses.size()), "cates", new ArrayList<>()));
        for (Cat c : data.categories) {
            List<Object> children = new ArrayList<>();
            children.add(map("cate_id", c.id, "cate_name", "全部", "count", String.valueOf(countIn(packs, c.id, ""))));
            for (Cat ch : c.children) {
                children.add(map("cate_id", ch.id, "cate_name", ch.name, "count", String.valueOf(countIn(packs, c.id, ch.id))));
            }
            cats.add(map("cate_id", c.id, "cate_name", c.name, "count", String.valueOf(countIn(packs, c.id, "")), "cates", children));
        }
        List<Object> diff = data.difficulties.stream().map(d -> map("id", d.id, "name", d.name)).collect(Collectors.toList());
        List<Object> status = new ArrayList<>();
        String[] statusNames = {"全部", "未学习", "学习中", "已学完"};
        for (int i = 0; i < statusNames.length; i++) {
            status.add(map("id", String.valueOf(i), "name", statusNames[i]));
        }
        List<Object> types = new ArrayList<>();
        types.add(map("id", "0", "name", "全部"));
        types.add(map("id", "1", "name", "有效期内"));
        return map("category", cats, "diff", diff, "status", status, "courseType", types);
    }

    private long countIn(boolean packs, String pid, String cid) {
        return packs ? data.packages.stream().filter(k -> inCategory(k.cate, pid, cid)).count()
                : data.courses.stream().filter(c -> inCategory(c.cate, pid, cid)).count();
    }

    private Map<String, Object> courseItem(Course c, String base, String learned) {
        return map("courseId", c.id, "courseTitle", c.title, "imageUrl", abs(base, c.imgUrl),
                "lecName", lecturer(c.lecturer).name, "lessonNums", String.valueOf(publishedLessons(c)), "learnedNums", learned);
    }

    private Map<String, Object> packItem(Pack k, String base, String learned) {
        int lessonNums = k.courses.stream().mapToInt(id -> publishedLessons(course(id))).sum();
        return map("specialId", k.id, "specialTitle", k.title, "courseNums", String.valueOf(k.courses.size()),
                "learnedNums", learned, "lessonNums", String.valueOf(lessonNums), "imageUrl", abs(base, k.imgUrl),
                "lecName", lecturer(k.lecturer).name);
    }

    /** Sort "1" = newest first (倒序), "2" = oldest first (正序). */
    private static <T> void sortByCreated(List<T> list, java.util.function.ToIntFunction<T> daysAgo, String order) {
        Comparator<T> newestFirst = Comparator.comparingInt(daysAgo);
        list.sort("2".equals(order) ? newestFirst.reversed() : newestFirst);
    }

    private Object resources(Map<String, String> p, String base) {
        optionalUser(p);
        int page = intParam(p, "page", 1), size = intParam(p, "pageSize", 20);
        String pid = s(p, "pid"), cid = s(p, "cid"), diff = s(p, "diffId");
        Map<String, Object> m = new LinkedHashMap<>();
        if ("2".equals(s(p, "type"))) {
            List<Pack> list = data.packages.stream().filter(k -> inCategory(k.cate, pid, cid)).collect(Collectors.toList());
            sortByCreated(list, k -> k.createdDaysAgo, s(p, "buyId"));
            m.put("pageTotal", pageTotal(list.size(), size));
            m.put("courseCount", String.valueOf(data.courses.size()));
            m.put("packCount", String.valueOf(list.size()));
            m.put("packetList", page(list, page, size).stream().map(k -> packItem(k, base,
                    String.valueOf(learners(u -> packExpiry(u, k) > 0)))).collect(Collectors.toList()));
        } else {
            List<Course> list = data.courses.stream().filter(c -> inCategory(c.cate, pid, cid)
                    && (allDifficulties(diff) || diff.equals(c.diff))).collect(Collectors.toList());
            sortByCreated(list, c -> c.createdDaysAgo, s(p, "buyId"));
            m.put("pageTotal", pageTotal(list.size(), size));
            m.put("courseCount", String.valueOf(list.size()));
            m.put("packCount", String.valueOf(data.packages.size()));
            m.put("courseList", page(list, page, size).stream().map(c -> courseItem(c, base,
                    String.valueOf(learners(u -> courseExpiry(u, c) > 0 || studied(u, c))))).collect(Collectors.toList()));
        }
        return m;
    }

    /** The user's courses (applied directly or through a package) or packages, with progress. */
    private Object myCourses(Map<String, String> p, String base) {
        User u = requireUser(p);
        int page = intParam(p, "page", 1), size = intParam(p, "pageSize", 20);
        String pid = s(p, "pid"), cid = s(p, "cid"), status = s(p, "status"), diff = s(p, "diffId");
        boolean validOnly = "1".equals(s(p, "courseType"));
        List<Course> mine = data.courses.stream().filter(c -> courseExpiry(u, c) > 0).collect(Collectors.toList());
        List<Pack> myPacks = data.packages.stream().filter(k -> packExpiry(u, k) > 0).collect(Collectors.toList());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("courseCount", String.valueOf(mine.size()));
        m.put("packCount", String.valueOf(myPacks.size()));
        m.put("adList", new ArrayList<>());
        if ("2".equals(s(p, "type"))) {
            List<Pack> list = myPacks.stream().filter(k -> inCategory(k.cate, pid, cid)
                    && (!validOnly || packExpiry(u, k) > now())
                    && progressMatches(status, k.courses.stream().map(this::course).collect(Collectors.toList()), u))
                    .collect(Collectors.toList());
            sortByCreated(list, k -> k.createdDaysAgo, s(p, "studyId"));
            m.put("pageTotal", pageTotal(list.size(), size));
            m.put("packCount", String.valueOf(list.size()));
            m.put("packetList", page(list, page, size).stream().map(k -> packItem(k, base, String.valueOf(
                    k.courses.stream().filter(id -> courseFinished(u, course(id))).count()))).collect(Collectors.toList()));
        } else {
            List<Course> list = mine.stream().filter(c -> inCategory(c.cate, pid, cid)
                    && (allDifficulties(diff) || diff.equals(c.diff))
                    && (!validOnly || courseExpiry(u, c) > now())
                    && progressMatches(status, java.util.Collections.singletonList(c), u)).collect(Collectors.toList());
            sortByCreated(list, c -> c.createdDaysAgo, s(p, "studyId"));
            m.put("pageTotal", pageTotal(list.size(), size));
            m.put("courseCount", String.valueOf(list.size()));
            m.put("courseList", page(list, page, size).stream().map(c -> courseItem(c, base,
                    String.valueOf(finishedLessons(u, c)))).collect(Collectors.toList()));
        }
        return m;
    }

    synchronized void addCourses(int count) {
        Course first = data.courses.get(0);
        for (int i = 1; i <= count; i++) {
            Course c = gson.fromJson(gson.toJson(first), Course.class);
            c.id = String.valueOf(9000 + data.courses.size());
            c.title = first.title + " " + i;
            c.createdDaysAgo = first.createdDaysAgo + i;
            int n = 0;
            for (Lesson l : lessons(c)) {
                l.id = c.id + (++n);
            }
            data.courses.add(c);
        }
    }

    /** Status filter: "" or 0 all, 1 not started, 2 in progress, 3 finished. */
    private boolean progressMatches(String status, List<Course> courses, User u) {
        boolean finished = courses.stream().allMatch(c -> courseFinished(u, c));
        boolean started = courses.stream().anyMatch(c -> studied(u, c));
        switch (status) {
            case "1": return !started;
            case "2": return started && !finished;
            case "3": return finished;
            default: return true;
        }
    }

    private Object courseIntro(Map<String, String> p, String base) {
        User u = optionalUser(p);
        Course c = course(s(p, "courseId"));
        long expiry = courseExpiry(u, c);
        int status = status(expiry, c.extendable);
        Lecturer l = lecturer(c.lecturer);
        return map("courseId", c.id, "courseTitle", c.title, "imgUrl", abs(base, c.imgUrl), "desc", c.desc,
                "lessonNums", String.valueOf(publishedLessons(c)), "teachingAims", c.teachingAims,
                "targetAudience", c.targetAudience, "notice", c.notice,
                "expire", expiry == 0 ? "" : date(expiry, "yyyy-MM-dd"), "isExpired", status == 1 ? "0" : "1",
                "status", status, "lecturerInfo", map("name", l.name, "imgUrl", abs(base, l.imgUrl), "desc", l.desc, "level", l.level));
    }

    private Map<String, Object> chapterItem(Course c, Lesson l, User u, boolean access, String base) {
        Rec r = record(u, l.id);
        boolean open = published(l) && (access || l.free);
        String media = base + "/media/" + c.id + "/" + l.id;
        long expiry = courseExpiry(u, c);
        return map("lessonId", l.id, "lessonTitle", l.title, "duration", l.duration, "courseId", c.id,
                "courseName", c.title, "courseAuthor", lecturer(c.lecturer).name, "img_url", abs(base, c.imgUrl),
                "isFree", l.free ? "1" : "0", "isLook", l.free ? "0" : "1", "isRead", r == null ? "0" : "1",
                "lastTime", r == null ? "0" : r.lastTime, "finishRate", r == null ? "0" : r.finishRate,
                "download_url", open ? media + "/low/index.m3u8" : "",
                "download_url_high_quality", open ? media + "/high/index.m3u8" : "",
                "time_out_date", expiry == 0 ? "" : String.valueOf(expiry), "chapterTotalCount", String.valueOf(lessons(c).size()));
    }

    /** tag "2": grouped by section (chapterId, chapterName, classList); otherwise a flat list. */
    private Object lessonList(Map<String, String> p, String base) {
        User u = optionalUser(p);
        Course c = course(s(p, "courseId"));
        int page = intParam(p, "page", 1), size = intParam(p, "pageSize", 20);
        int status = status(courseExpiry(u, c), c.extendable);
        List<Lesson> all = lessons(c);
        List<Lesson> shown = page(all, page, size);
        List<Object> list = new ArrayList<>();
        if ("2".equals(s(p, "tag"))) {
            for (Section sec : c.sections) {
                List<Object> items = new ArrayList<>();
                for (Lesson l : sec.lessons) {
                    if (shown.contains(l)) {
                        items.add(chapterItem(c, l, u, status == 1, base));
                    }
                }
                if (!items.isEmpty()) {
                    list.add(map("chapterId", sec.id, "chapterName", sec.name, "classList", items));
                }
            }
        } else {
            for (Lesson l : shown) {
                list.add(chapterItem(c, l, u, status == 1, base));
            }
        }
        return map("pageTotal", pageTotal(all.size(), size), "itemTotal", String.valueOf(all.size()),
                "status", status, "chapterList", list);
    }

    /** Apply for a course (typeId 1) or package (typeId 2), or extend an expired one: granted at once. */
    private Object regStudy(Map<String, String> p) {
        User u = requireUser(p);
        failIf("1".equals(data.company.isOpenReg), "企业未开放课程申请功能");
        String type = "2".equals(s(p, "typeId")) ? "2" : "1", id = s(p, "courseId");
        int validDays;
        int status;
        if (type.equals("1")) {
            Course c = course(id);
            validDays = c.validDays;
            status = status(courseExpiry(u, c), c.extendable);
        } else {
            Pack k = pack(id);
            validDays = k.validDays;
            status = status(packExpiry(u, k), k.extendable);
        }
        failIf(status == 1, "已在有效学习期内，无需重复申请");
        failIf(status == -1, "学习期已结束，不能延期");
        Grant g = null;
        for (Grant x : u.grants) {
            if (x.type.equals(type) && x.id.equals(id)) {
                g = x;
            }
        }
        if (g == null) {
            g = new Grant();
            g.type = type;
            g.id = id;
            g.tradeNumber = "T" + date(now(), "yyyyMMdd") + (++counter);
            u.grants.add(g);
        }
        g.applied = now();
        g.expire = now() + validDays * DAY;
        return map("status", 1, "expire", date(g.expire, "yyyy-MM-dd"), "tradeNumber", g.tradeNumber);
    }

    private Object packIntro(Map<String, String> p, String base) {
        User u = optionalUser(p);
        Pack k = pack(s(p, "packId"));
        long expiry = packExpiry(u, k);
        List<Course> cs = k.courses.stream().map(this::course).collect(Collectors.toList());
        long seconds = cs.stream().flatMap(c -> lessons(c).stream()).mapToLong(l -> parseIntOr(l.duration)).sum();
        List<Object> packCourse = cs.stream().map(c -> map("courseId", c.id, "courseTitle", c.title,
                "imgUrl", abs(base, c.imgUrl), "lessonNums", String.valueOf(publishedLessons(c)),
                "lecName", lecturer(c.lecturer).name, "learnedNums", String.valueOf(finishedLessons(u, c))))
                .collect(Collectors.toList());
        return map("status", status(expiry, k.extendable), "expire", expiry == 0 ? "" : date(expiry, "yyyy-MM-dd"),
                "packId", k.id, "packTitle", k.title, "packDesc", k.desc, "courseNum", String.valueOf(cs.size()),
                "imgUrl", abs(base, k.imgUrl), "lessonNums", String.valueOf(cs.stream().mapToInt(this::publishedLessons).sum()),
                "durationNums", (seconds / 3600) + "小时" + (seconds % 3600 / 60) + "分钟", "lecName", lecturer(k.lecturer).name,
                "packCourse", packCourse);
    }

    private Object packageList(Map<String, String> p, String base) {
        int page = intParam(p, "page", 1), size = 20;
        String cid = s(p, "cid");
        List<Pack> list = data.packages.stream().filter(k -> inCategory(k.cate, cid, "")).collect(Collectors.toList());
        sortByCreated(list, k -> k.createdDaysAgo, "DESC".equalsIgnoreCase(s(p, "o")) ? "1" : "2");
        return map("pageTotal", pageTotal(list.size(), size), "packList", page(list, page, size).stream()
                .map(k -> packItem(k, base, String.valueOf(learners(u -> packExpiry(u, k) > 0)))).collect(Collectors.toList()));
    }

    private Object packsOfCourse(Map<String, String> p, String base) {
        String courseId = s(p, "courseId"), lecId = s(p, "lecId");
        List<Object> list = data.packages.stream().filter(k -> k.courses.contains(courseId)
                && (lecId.isEmpty() || lecId.equals("0") || lecId.equals(k.lecturer)))
                .map(k -> packItem(k, base, String.valueOf(learners(u -> packExpiry(u, k) > 0)))).collect(Collectors.toList());
        return map("pageTotal", "1", "packList", list);
    }

    // ---- reviews -------------------------------------------------------------------------------

    private Object appraiseList(Map<String, String> p, String base) {
        optionalUser(p);
        Course c = course(s(p, "courseId"));
        int page = intParam(p, "page", 1), size = 10;
        List<Review> list = data.reviews.stream().filter(r -> r.courseId.equals(c.id))
                .sorted(Comparator.comparingLong((Review r) -> r.time).thenComparingInt(data.reviews::indexOf).reversed())
                .collect(Collectors.toList());
        List<Object> items = new ArrayList<>();
        for (Review r : page(list, page, size)) {
            User w = userById(r.userId);
            double score = (parseIntOr(r.realScore) + parseIntOr(r.showScore) + parseIntOr(r.serviceScore) + parseIntOr(r.speedScore)) / 4.0;
            items.add(map("userId", r.userId, "userName", w == null ? "" : w.realName, "avatar", w == null ? "" : abs(base, w.avatar),
                    "content", r.content, "realScore", r.realScore, "showScore", r.showScore, "serviceScore", r.serviceScore,
                    "speedScore", r.speedScore, "score", String.format("%.1f", score), "addTime", date(r.time, "yyyy-MM-dd HH:mm")));
        }
        return map("pageTotal", pageTotal(list.size(), size), "count", String.valueOf(list.size()), "comentList", items);
    }

    private Object addAppraise(Map<String, String> p) {
        User u = requireUser(p);
        Course c = course(s(p, "courseId"));
        Review r = new Review();
        r.userId = u.userId;
        r.courseId = c.id;
        r.content = s(p, "content");
        r.realScore = s(p, "realScore");
        r.showScore = s(p, "showScore");
        r.serviceScore = s(p, "serviceScore");
        r.speedScore = s(p, "speedScore");
        for (String score : new String[]{r.realScore, r.showScore, r.serviceScore, r.speedScore}) {
            failIf(!score.matches("[1-5]"), "请为每一项打分");
        }
        failIf(r.content.isEmpty(), "评价内容不能为空");
        r.time = now();
        data.reviews.add(r);
        return map("count", String.valueOf(data.reviews.stream().filter(x -> x.courseId.equals(c.id)).count()));
    }

    /** The courses of the package the user applied for under tradeNumber (the package id also finds it). */
    private Object packageAppraise(Map<String, String> p, String base) {
        User u = requireUser(p);
        String trade = s(p, "tradeNumber");
        Grant g = u.grants.stream().filter(x -> x.type.equals("2") && (trade.equals(x.tradeNumber) || trade.equals(x.id)))
                .findFirst().orElseThrow(() -> fail("订单不存在"));
        List<Object> items = pack(g.id).courses.stream().map(this::course).map(c -> map("courseId", c.id,
                "courseTitle", c.title, "imgUrl", abs(base, c.imgUrl), "lecName", lecturer(c.lecturer).name,
                "isAppraise", data.reviews.stream().anyMatch(r -> r.courseId.equals(c.id) && r.userId.equals(u.userId)) ? "1" : "0"))
                .collect(Collectors.toList());
        return map("itemList", items);
    }

    // ---- video ---------------------------------------------------------------------------------

    private Object courseVerify(Map<String, String> p) {
        User u = optionalUser(p);
        Course c = course(s(p, "courseId"));
        long expiry = courseExpiry(u, c);
        return map("isExpired", expiry > now() ? "0" : "1", "endDate", String.valueOf(expiry),
                "status", status(expiry, c.extendable));
    }

    /** The play link and the encrypted content key of a chapter the user may watch (access, or a free chapter). */
    private Object video(Map<String, String> p, String base) {
        User u = optionalUser(p);
        Course c = courseOfLesson(s(p, "videoId"));
        failIf(c == null, "章节不存在");
        Lesson l = lesson(c, s(p, "videoId"));
        failIf(!published(l), "该章节暂未发布");
        failIf(!l.free && courseExpiry(u, c) <= now(), "没有该课程的学习权限");
        String device = s(p, "deviceNumber");
        failIf(u != null && !u.device.isEmpty() && !device.isEmpty() && !u.device.equals(device),
                "您已经在其它设备登录，请退出其他设备后重新登录才能在该设备观看视频");
        String media = base + "/media/" + c.id + "/" + l.id;
        String key = ctoEncode(videoKeyPlain(l.id), Integer.parseInt(l.id));
        return map("key", key, "lowUrl", media + "/low/index.m3u8", "highUrl", media + "/high/index.m3u8",
                "imgUrl", abs(base, c.imgUrl), "chapterIndex", String.valueOf(lessons(c).indexOf(l) + 1),
                "totalCount", String.valueOf(lessons(c).size()), "lecName", lecturer(c.lecturer).name);
    }

    /** Duration in seconds of a published chapter of the course, 0 otherwise (for the media paths). */
    synchronized int publishedDuration(String courseId, String lessonId) {
        Course c = courseOfLesson(lessonId);
        if (c == null || !c.id.equals(courseId)) {
            return 0;
        }
        return parseIntOr(lesson(c, lessonId).duration);
    }

    // ---- study records -------------------------------------------------------------------------

    /** One heartbeat: position htime of duration dt, pt seconds watched in session uuid. */
    private void track(User u, String lessonId, String dt, String htime, String pt, String uuid, String device, long time) {
        Course c = courseOfLesson(lessonId);
        failIf(c == null, "章节不存在");
        Rec r = record(u, lessonId);
        if (r == null) {
            r = new Rec();
            r.lessonId = lessonId;
            u.records.add(r);
        }
        int duration = parseIntOr(dt) > 0 ? parseIntOr(dt) : parseIntOr(lesson(c, lessonId).duration);
        int position = parseIntOr(htime);
        r.lastTime = String.valueOf(position);
        int rate = duration <= 0 ? 0 : position >= duration - 1 ? 100 : position * 100 / duration;
        r.finishRate = String.valueOf(Math.max(rate, parseIntOr(r.finishRate)));
        long watched = parseIntOr(pt);
        Long before = heartbeatPt.put(u.userId + ":" + uuid, watched);
        r.learnSeconds += before != null && watched >= before ? watched - before : watched;
        r.device = device.isEmpty() ? "Android" : device;
        r.time = Math.max(r.time, time);
    }

    private Object saveStudyRecord(Map<String, String> p) {
        User u = requireUser(p);
        track(u, s(p, "videoId"), s(p, "dt"), s(p, "htime"), s(p, "pt"), s(p, "uuid"), s(p, "devices"), now());
        return map();
    }

    private Object saveOffline(Map<String, String> p) {
        User u = requireUser(p);
        JsonArray list;
        try {
            list = new JsonParser().parse(s(p, "pointInfoList")).getAsJsonArray();
        } catch (Exception e) {
            throw fail("记录格式错误");
        }
        int saved = 0;
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            long time = parseIntOr(str(o, "logTime"));
            if (courseOfLesson(str(o, "videoId")) != null) {
                track(u, str(o, "videoId"), str(o, "dt"), str(o, "htime"), str(o, "pt"), str(o, "uuid"),
                        s(p, "devices"), time > 0 ? time : now());
                saved++;
            }
        }
        return map("count", String.valueOf(saved));
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private Object studyRecords(Map<String, String> p, String base) {
        if (s(p, "userId").equals(s(p, "deviceId"))) {
            // signed out: the app sends its device number as the user, which has no records here
            return map("pageTotal", "0", "lessonList", new ArrayList<>(), "courseNums", "0", "finishNums", "0", "learnTime", "0");
        }
        User u = requireUser(p);
        int page = intParam(p, "page", 1), size = 20;
        List<Rec> list = new ArrayList<>(u.records);
        list.sort(Comparator.comparingLong((Rec r) -> r.time).reversed());
        List<Object> items = new ArrayList<>();
        for (Rec r : page(list, page, size)) {
            Course c = courseOfLesson(r.lessonId);
            Lesson l = lesson(c, r.lessonId);
            items.add(map("lessonId", l.id, "lessonTitle", l.title, "finishRate", r.finishRate, "studyDevice", r.device,
                    "imgUrl", abs(base, c.imgUrl), "courseId", c.id, "courseTitle", c.title,
                    "dateCategory", date(r.time, "yyyy-MM-dd"), "lastTime", r.lastTime, "duration", l.duration));
        }
        List<Course> studiedCourses = data.courses.stream().filter(c -> studied(u, c)).collect(Collectors.toList());
        return map("pageTotal", pageTotal(list.size(), size), "lessonList", items,
                "courseNums", String.valueOf(studiedCourses.size()),
                "finishNums", String.valueOf(studiedCourses.stream().filter(c -> courseFinished(u, c)).count()),
                "learnTime", String.valueOf(u.records.stream().mapToLong(r -> r.learnSeconds).sum() / 60));
    }

    private Object delRecord(Map<String, String> p) {
        User u = requireUser(p);
        Set<String> ids = new HashSet<>(java.util.Arrays.asList(s(p, "chapterId").split(",")));
        int before = u.records.size();
        u.records.removeIf(r -> ids.contains(r.lessonId));
        failIf(before == u.records.size(), "记录不存在");
        return map("count", String.valueOf(before - u.records.size()));
    }
}
