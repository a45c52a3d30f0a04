/*
 * Covers binding another mobile from the profile and changing the avatar from the settings header.
 * Each flow steps through the activities by hand: it takes the intent a screen started, builds the
 * next screen from it, and hands the result back with receiveResult. The avatar test feeds a
 * generated JPEG through the shadow content resolver as a picked image, then fetches the uploaded
 * file over HTTP from the JVM and decodes it with ImageIO to check its size.
 */
package com.evvifen.enterprise.personal.account.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.personal.PersonalTestBase;
import com.evvifen.enterprise.personal.account.bindphone.BindPhoneActivity;
import com.evvifen.enterprise.personal.profile.ProfileActivity;
import com.evvifen.enterprise.personal.settings.SettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

/** Bind phone, profile and avatar. */
public class ProfileBindPhoneTest extends PersonalTestBase {

    /**
     * Takes and removes the next started intent, checks that it targets BindPhoneActivity, and
     * builds the screen from it so its extras carry over.
     */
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
        // The request intent is captured with peek before bindPhoneScreen takes it, since
        // receiveResult needs it later.
        Intent request = shadowOf(profile).peekNextStartedActivityForResult().intent;
        BindPhoneActivity bind = bindPhoneScreen(profile);
        setText(bind, R.id.bind_phone_tv, "13700000007");
        bind.findViewById(R.id.send_vcode_btn).performClick();
        await(() -> server.smsCode("13700000007") != null && bind.getString(R.string.vcode_has_send).equals(toast()));
        setText(bind, R.id.common_vcode_tv, server.smsCode("13700000007"));
        bind.findViewById(R.id.bind_phone_commit_btn).performClick();
        await(bind::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        // Hands the bind result back by hand; the profile must then show the new number and the
        // app's stored user must hold it.
        shadowOf(profile).receiveResult(request, Activity.RESULT_OK, shadowOf(bind).getResultIntent());
        assertEquals("13700000007", ((TextView) profile.findViewById(R.id.profile_mobile_tv)).getText().toString());
        assertEquals("13700000007", CtoApplication.getInstance().getUserInfo().getMobile());
        // the server signs the user in by the new mobile
        assertEquals("10001", signIn("13700000007", "demo123").getUserId());
    }

    @Test
    public void profileFromTheSettingsHeaderUploadsAPickedAvatar() throws Exception {
        signIn("demo", "demo123");
        // Opens the settings tab through the inherited tab helper, using index 3.
        SettingsFragment settings = tab(SettingsFragment.class, 3);
        settings.getView().findViewById(R.id.settings_header_container).performClick();
        Intent intent = started(settings.getActivity());
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        assertEquals("demo", ((TextView) profile.findViewById(R.id.profile_user_name_tv)).getText().toString());
        assertEquals("demo@example.com", ((TextView) profile.findViewById(R.id.profile_email_tv)).getText().toString());

        profile.findViewById(R.id.profile_avatar_iv).performClick();
        // Tapping the avatar must start an ACTION_PICK request for a result.
        Intent pick = shadowOf(profile).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // the gallery hands back a content uri of a 40 x 30 picture
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // An empty 40 x 30 ARGB bitmap compressed to JPEG at quality 90 serves as the picked
        // picture.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        Uri picked = Uri.parse("content://media/external/images/media/42");
        // Registering the stream makes the profile's content resolver return these bytes when it
        // opens the uri.
        shadowOf(profile.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo.toByteArray()));
        // The pick result carries the uri as its data, the way a gallery result does.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        await(() -> profile.getString(R.string.modify_success).equals(toast()));
        String avatar = CtoApplication.getInstance().getUserInfo().getAvater();
        // The avatar URL must sit under the backend's /avatar/10001/ path; passing it as the
        // message shows the actual value on failure.
        assertTrue(avatar, avatar.startsWith(server.getUrl() + "/avatar/10001/"));
        // The file is fetched with a plain JVM HttpURLConnection and decoded with ImageIO, so a 40
        // x 30 result shows the picked picture was uploaded at its size.
        HttpURLConnection c = (HttpURLConnection) new URL(avatar).openConnection();
        try (InputStream in = c.getInputStream()) {
            assertEquals(200, c.getResponseCode());
            BufferedImage uploaded = ImageIO.read(in);
            assertEquals(40, uploaded.getWidth());
            assertEquals(30, uploaded.getHeight());
        }
    }
}
