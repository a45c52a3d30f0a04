/*
 * Prepares course tests on top of the server base: before each test the server is restarted, the
 * chapter store is cleared, Wi-Fi is reported and the demo user signs in. The helpers work on the
 * view tree directly. layOut forces a RecyclerView to lay out its rows; rows, titles, find and
 * clickRow walk the children that layout produced; click, quiet and settle advance the main
 * looper. requests and lastRequest read the parameter maps the server recorded, filtered by their
 * do and m values.
 */
package com.evvifen.enterprise.course;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.ServerTestBase;
import com.evvifen.enterprise.utils.file.ChapterStore;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The course tests' device: a fresh backend for every test (applications change it), Wi-Fi, and the
 * user "demo" signed in on the sign-in screen.
 */
public abstract class CourseTestBase extends ServerTestBase {

    /**
     * Set in signedInOnWifi before any test body runs.
     */
    protected Application app;

    /**
     * Runs after the base class's screen tracking. The order matters: the server is restarted and
     * the store is reset before signIn, whose request must reach the fresh server.
     */
    @Before
    public void signedInOnWifi() throws Exception {
        restartServer();
        app = RuntimeEnvironment.getApplication();
        // The chapter store outlives one test's application: each test opens its own.
        Field f = ChapterStore.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports connected Wi-Fi as the active network; a test that needs to be offline later
        // sets this to null.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The returned user is not needed; only the signed-in state that sign-in leaves behind is.
        signIn("demo", "demo123");
    }

    /** The texts of a list's rows as laid out (each row's TextViews joined by "|"). */
    protected static List<String> rows(RecyclerView list) {
        layOut(list);
        List<String> rows = new ArrayList<>();
        // Only the children the layout actually created are read.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            texts(list.getChildAt(i), sb);
            rows.add(sb.toString());
        }
        return rows;
    }

    private static void texts(View v, StringBuilder sb) {
        // Only the view's own visibility is checked, not its parents', and empty texts are
        // appended too: a row with a title, a lecturer, an empty TextView and a progress label
        // gives "A|B||C".
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            sb.append(sb.length() > 0 ? "|" : "").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** The titles of a course list's rows (course and package rows), top to bottom. */
    protected static List<String> titles(RecyclerView list) {
        layOut(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without this view, such as a header row, are skipped rather than failing the
            // lookup.
            TextView title = list.getChildAt(i).findViewById(R.id.course_custom_item_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** Taps the row (a child of the list) that shows the text. */
    protected static void clickRow(RecyclerView list, String text) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The whole row is tapped, not the matching TextView; the looper is then idled without
            // moving its clock.
            if (find(list.getChildAt(i), text) != null) {
                list.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Taps the shown view with this text under root. */
    protected static void click(View root, String text) {
        // Settles first because find matches only views whose isShown() is true, so views from the
        // previous action need to be laid out.
        settle();
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("nothing shows " + text);
        }
        v.performClick();
        settle();
    }

    /** Lets answers on their way arrive: the main looper runs for about half a second, then until all are in. */
    protected static void quiet() {
        // Ten rounds of a 20 ms real sleep and 50 ms of looper time give 200 ms of wall time and
        // 500 ms of looper time; awaitAnswers then waits out whatever those rounds sent.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        awaitAnswers();
    }

    /** Lets the main looper run a few frames (layout passes, posted work). */
    protected static void settle() {
        // Moves the looper 200 ms without waiting on any background thread.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    protected static TextView find(View v, String text) {
        // contentEquals compares characters, so a styled CharSequence matches as well as a String.
        // The search is depth-first and returns the first hit in child order, or null when nothing
        // shown matches.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lays a list out tall enough for all its rows; the list reports the scroll to its listeners. */
    protected static void layOut(RecyclerView list) {
        // Exactly 1080 by 30000 pixels; a list taller than that would still leave its lower rows
        // unbound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
    }

    /** The api/app.php requests of one action (do, m) the server has received, in order. */
    protected static List<Map<String, String>> requests(String action, String method) {
        List<Map<String, String>> list = new ArrayList<>();
        // Each recorded request is a map of its parameters. A request without do or m never
        // matches, because equals on null returns false.
        for (Map<String, String> p : server.requests()) {
            if (action.equals(p.get("do")) && method.equals(p.get("m"))) {
                list.add(p);
            }
        }
        return list;
    }

    protected static Map<String, String> lastRequest(String action, String method) {
        List<Map<String, String>> list = requests(action, method);
        // null when no such request was sent, which tests use to show that nothing was sent.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The next activity the screen started, or null. */
    protected static Intent started(Activity a) {
        // Each call consumes one started intent, so repeated calls walk the started screens in
        // order and return null once none remain.
        return shadowOf(a).getNextStartedActivity();
    }
}
