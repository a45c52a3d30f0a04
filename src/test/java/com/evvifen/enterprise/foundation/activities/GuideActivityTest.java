/*
 * Drives GuideActivity through Robolectric. The first test pages to the last of four pages, where
 * the start button appears, and checks that start opens SignInActivity for a result with request
 * code 1. It then hands back a result produced by ServerTestBase's signIn and expects MainActivity
 * to open and the guide to finish. The second test builds the real sign-in screen from the started
 * intent and presses back twice on it. It then feeds that screen's own result code and intent to
 * the guide, which must finish without starting anything.
 */
package com.evvifen.enterprise.foundation.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.ServerTestBase;
import com.evvifen.enterprise.personal.account.SignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The first-run guide's pages, and "start" opening the sign-in screen. */
public class GuideActivityTest extends ServerTestBase {

    @Test
    public void startOnTheLastPageOpensSignInAndASignedInUserGoesOnToMain() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager);
        View start = guide.findViewById(R.id.btn_start);
        assertEquals(4, pager.getAdapter().getCount());
        // On the first page the start button is hidden; it must appear only on the last page.
        assertEquals(View.GONE, start.getVisibility());
        // seen once: the next launch skips the guide
        assertEquals(3, CtoApplication.getInstance().getConfigPrefs().getInt("isFirstLoad", 0));

        // Index 3 is the last of the four pages counted above.
        pager.setCurrentItem(3);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(1, signIn.requestCode);

        Intent result = signIn(signIn.intent, "demo", "demo123");
        // 33 is passed as the result code, together with the intent returned by signIn.
        shadowOf(guide).receiveResult(signIn.intent, 33, result);
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void leavingTheSignInScreenClosesTheGuide() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ((ViewPager) guide.findViewById(R.id.view_pager)).setCurrentItem(3);
        guide.findViewById(R.id.btn_start).performClick();
        Intent signInIntent = shadowOf(guide).getNextStartedActivity();
        // back twice on the sign-in screen leaves the app
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        signIn.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // A single back press does not close the sign-in screen; only the second one does.
        assertFalse(signIn.isFinishing());
        signIn.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The guide gets the result the sign-in screen actually set, rather than a made-up one, so
        // its handling of a real back-out is what gets checked.
        shadowOf(guide).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        assertTrue(guide.isFinishing());
        assertNull(shadowOf(guide).getNextStartedActivity());
    }
}
