package com.evvifen.enterprise.personal.account.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.foundation.Callbacks;
import com.evvifen.enterprise.personal.AccountService;
import com.evvifen.enterprise.personal.AccountServiceImpl;
import com.evvifen.enterprise.personal.MiscService;
import com.evvifen.enterprise.personal.PersonalTestBase;
import com.evvifen.enterprise.personal.UserInfoBean;
import com.evvifen.enterprise.personal.account.SignInActivity;
import com.evvifen.enterprise.personal.account.SmsCodeRequest;
import com.evvifen.enterprise.personal.account.bindphone.BindPhoneActivity;
import com.evvifen.enterprise.personal.profile.ProfileActivity;
import com.evvifen.enterprise.personal.settings.SettingsFragment;
import com.evvifen.enterprise.utils.http.JsBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** J10 to J13: third-party sign-in, bind phone, profile and avatar, the account and misc calls without a screen. */
public class ThirdPartyProfileServicesTest extends PersonalTestBase {

    /** Collects what a public call delivers to its callback. */
    private static class Answer<T> implements Callbacks.Callback<T> {
        final AtomicReference<T> value = new AtomicReference<>();
        volatile String failure;
        volatile String failureCode;
        volatile boolean done;

        @Override
        public void onSuccess(T result) {
            value.set(result);
            done = true;
        }

        @Override
        public void onFailure(String message, String code) {
            failure = message;
            failureCode = code;
            done = true;
        }

        T await() {
            PersonalTestBase.await(() -> done);
            return value.get();
        }
    }

    private static Response tokenReply(String json) {
        return new Response.Builder()
                .request(new Request.Builder().url("https://api.weixin.qq.com/sns/oauth2/access_token").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), json)).build();
    }

    @Test
    public void weChatTokenSignsTheBoundUserInThroughThirdRegister() throws Exception {
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        LoginFragment login = (LoginFragment) a.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG);
        ThirdPartyLoginPresenter presenter = new ThirdPartyLoginPresenter(login);
        Thread okhttpThread = new Thread(() -> {
            try {
                presenter.onResponse(null, tokenReply("{\"access_token\":\"wx-token-10001\",\"openid\":\"wx-openid-10001\"}"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        okhttpThread.start();
        await(a::isFinishing);
        UserInfoBean user = shadowOf(a).getResultIntent().getParcelableExtra("user_info_bean");
        assertEquals("10001", user.getUserId());
        assertTrue(CtoApplication.getInstance().getNormalPrefs().getBoolean("third_platform_login", false));
        assertTrue(CtoApplication.getInstance().getNormalPrefs().isLoggedIn());
    }

    @Test
    public void unknownThirdPartyUserIsAskedToBindThenRegistered() throws Exception {
        AccountService service = new AccountServiceImpl();
        JSONObject weibo = service.fetchThirdPartyUser(AccountService.ThirdPartyPlatform.WeiBo, "wb-token-1", "5550001");
        assertEquals("1", weibo.getString("success"));
        assertEquals("微博用户甲", weibo.getString("localNickName"));
        assertNull(service.fetchThirdPartyUser(AccountService.ThirdPartyPlatform.QQ, "qq-token", "qq-openid"));

        JSONObject wechat = service.fetchThirdPartyUser(AccountService.ThirdPartyPlatform.WeChat, "wx-token-new", "wx-openid-new");
        assertEquals("1", wechat.getString("success"));
        assertEquals(4, wechat.getInt("localPlatform"));
        new SmsCodeRequest().sendCode("13700000008", new Answer<>());
        await(() -> server.smsCode("13700000008") != null);
        TreeMap<String, String> map = new TreeMap<>();
        map.put("nickName", wechat.getString("localNickName"));
        map.put("userImg", wechat.getString("localUserImg"));
        map.put("token", wechat.getString("localToken"));
        map.put("platform", wechat.getString("localPlatform"));
        map.put("openid", wechat.getString("localOpenid"));
        map.put("mobile", "13700000008");
        map.put("code", server.smsCode("13700000008"));
        Answer<UserInfoBean> registered = new Answer<>();
        service.submitThirdPartyRegister(map, registered);
        assertEquals("13700000008", registered.await().getMobile());
        assertTrue(CtoApplication.getInstance().getNormalPrefs().isLoggedIn());
        // bound now: the same WeChat user signs in at once
        assertEquals("0", service.fetchThirdPartyUser(AccountService.ThirdPartyPlatform.WeChat, "wx-token-new", "wx-openid-new")
                .getString("success"));
    }

    private static BindPhoneActivity bindPhoneScreen(Activity from) {
        Intent intent = started(from);
        assertEquals(BindPhoneActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BindPhoneActivity.class, intent).setup().get();
    }

    @Test
    public void bindAnotherPhoneFromTheProfile() {
        signIn("demo", "demo123");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("13800000001", ((TextView) profile.findViewById(R.id.profile_mobile_tv)).getText().toString());
        profile.findViewById(R.id.profile_mobile_ll).performClick();
        Intent request = shadowOf(profile).peekNextStartedActivityForResult().intent;
        BindPhoneActivity bind = bindPhoneScreen(profile);
        setText(bind, R.id.bind_phone_tv, "13700000007");
        bind.findViewById(R.id.send_vcode_btn).performClick();
        await(() -> server.smsCode("13700000007") != null && bind.getString(R.string.vcode_has_send).equals(toast()));
        setText(bind, R.id.common_vcode_tv, server.smsCode("13700000007"));
        bind.findViewById(R.id.bind_phone_commit_btn).performClick();
        await(bind::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        shadowOf(profile).receiveResult(request, Activity.RESULT_OK, shadowOf(bind).getResultIntent());
        assertEquals("13700000007", ((TextView) profile.findViewById(R.id.profile_mobile_tv)).getText().toString());
        assertEquals("13700000007", CtoApplication.getInstance().getUserInfo().getMobile());
        // the server signs the user in by the new mobile
        assertEquals("10001", signIn("13700000007", "demo123").getUserId());
    }

    @Test
    public void bindPhoneReportsAWrongSmsCodeAndTheWebPageOpensIt() {
        signIn("demo", "demo123");
        WebView web = new WebView(Robolectric.buildActivity(Activity.class).setup().get());
        Activity page = (Activity) web.getContext();
        JsBridge.attach(page, web);
        ((JsBridge) shadowOf(web).getJavascriptInterface("WebViewJavascriptBridge")).goBindingMobile();
        BindPhoneActivity bind = bindPhoneScreen(page);
        setText(bind, R.id.bind_phone_tv, "13700000009");
        bind.findViewById(R.id.send_vcode_btn).performClick();
        await(() -> server.smsCode("13700000009") != null && bind.getString(R.string.vcode_has_send).equals(toast()));
        setText(bind, R.id.common_vcode_tv, "000000".equals(server.smsCode("13700000009")) ? "111111" : "000000");
        bind.findViewById(R.id.bind_phone_commit_btn).performClick();
        await(() -> "验证码错误或已过期".equals(toast()));
        assertFalse(bind.isFinishing());
    }

    @Test
    public void profileFromTheSettingsHeaderUploadsAPickedAvatar() throws Exception {
        signIn("demo", "demo123");
        SettingsFragment settings = tab(SettingsFragment.class, 3);
        settings.getView().findViewById(R.id.settings_header_container).performClick();
        Intent intent = started(settings.getActivity());
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        assertEquals("demo", ((TextView) profile.findViewById(R.id.profile_user_name_tv)).getText().toString());
        assertEquals("demo@example.com", ((TextView) profile.findViewById(R.id.profile_email_tv)).getText().toString());

        profile.findViewById(R.id.profile_avatar_iv).performClick();
        Intent pick = shadowOf(profile).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // the gallery hands back a content uri of a 40 x 30 picture
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        Uri picked = Uri.parse("content://media/external/images/media/42");
        shadowOf(profile.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo.toByteArray()));
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        await(() -> profile.getString(R.string.modify_success).equals(toast()));
        String avatar = CtoApplication.getInstance().getUserInfo().getAvater();
        assertTrue(avatar, avatar.startsWith(server.getUrl() + "/avatar/10001/"));
        HttpURLConnection c = (HttpURLConnection) new URL(avatar).openConnection();
        try (InputStream in = c.getInputStream()) {
            assertEquals(200, c.getResponseCode());
            BufferedImage uploaded = ImageIO.read(in);
            assertEquals(40, uploaded.getWidth());
            assertEquals(30, uploaded.getHeight());
        }
    }

    @Test
    public void dailySignInAndUserIndexDeliverTheServersAnswer() throws Exception {
        AccountService service = new AccountServiceImpl();
        String device = CtoApplication.getInstance().getSysVer();
        Answer<JSONObject> sign = new Answer<>();
        service.signIn("10001", device, "Android", sign);
        assertEquals("1", sign.await().getString("isSign"));
        assertEquals("5", sign.value.get().getString("credit"));
        Answer<JSONObject> again = new Answer<>();
        service.signIn("10001", device, "Android", again);
        again.await();
        assertEquals("今天已经签到过了", again.failure);

        Answer<JSONObject> index = new Answer<>();
        service.loadUserIndex("10001", device, false, index);
        assertEquals("demo", index.await().getString("userName"));
        assertEquals("1", index.value.get().getString("isSign"));
        Answer<JSONObject> stale = new Answer<>();
        service.loadUserIndex("99999", device, false, stale);
        stale.await();
        assertEquals("-3", stale.failureCode);
    }

    @Test
    public void creditOpenAndAboutDeliverTheServersAnswer() {
        Answer<String> credit = new Answer<>();
        new MiscService().getCreditOpenStatus(credit);
        assertEquals("1", credit.await());
        Answer<String> about = new Answer<>();
        new MiscService().getAbout(about);
        assertTrue(about.await().startsWith("示例企业学院"));
    }
}
