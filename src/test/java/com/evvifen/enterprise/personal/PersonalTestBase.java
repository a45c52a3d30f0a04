/*
 * Drives the account and profile screens on Robolectric against the inherited backend, which is
 * restarted before each test so password or user changes never reach the next one. The helpers
 * cover what every test repeats: typing into a field by id, reading the latest toast, taking the
 * next intent a screen started, and searching the visible view tree for a text.
 */
package com.evvifen.enterprise.personal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvifen.enterprise.ServerTestBase;

import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

/** Account and personal tests: a fresh backend for every test (each may change users), and the steps they share. */
public abstract class PersonalTestBase extends ServerTestBase {

    @Before
    public void freshServer() throws Exception {
        // Runs before every test of every subclass, since JUnit runs inherited @Before methods
        // first.
        restartServer();
    }

    /**
     * The cast assumes the id names an EditText in the activity's layout; any other widget throws
     * ClassCastException, and an id missing from the layout throws NullPointerException.
     */
    protected static void setText(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static String toast() {
        // Only the most recent toast is reported, so after two toasts a check sees the second one.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next activity the screen started, or fails. */
    protected static Intent started(Activity a) {
        // getNextStartedActivity removes the intent from Robolectric's queue, so each call hands
        // back the following one; callers that must keep it for receiveResult peek first.
        Intent intent = shadowOf(a).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity started");
        }
        return intent;
    }

    /** Whether a view showing this text is on the screen (snackbars sit in the window's views). */
    protected static boolean shows(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    private static boolean find(View v, String text) {
        // isShown also needs every ancestor to be visible, so matching text in a hidden view does
        // not count; contentEquals compares the CharSequence as it is, spans included.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            // Depth-first over the children, returning at the first match.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (find(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
