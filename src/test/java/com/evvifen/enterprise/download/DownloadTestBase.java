/*
 * Builds a fresh simulated device before each download test and takes it down afterwards.
 * setUpDevice first clears three static singletons. It then creates two folders under the app's
 * cache and registers them as a primary internal volume and a removable SD volume. Next it reports
 * free space for both, initialises StorageUtils, selects Wi-Fi and signs in. Last, it creates
 * DownloadService and registers that instance's binder, so bindService calls made by app code
 * reach the same object the tests inspect. The helpers then queue chapters through that binder,
 * read the chapter database, pump the main looper, and check dialogs, list rows and files on disk.
 */
package com.evvifen.enterprise.download;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;

import com.evvifen.enterprise.ServerTestBase;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.utils.file.ChapterStore;
import com.evvifen.enterprise.utils.file.StorageUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.TreeMap;

/**
 * The device the download tests run on: a signed-in user "demo", an internal volume and an SD card
 * (each with free space), Wi-Fi, and the download service started as the launch screen starts it.
 */
public abstract class DownloadTestBase extends ServerTestBase {

    protected Application app;
    protected File internalRoot;
    protected File sdRoot;
    protected ServiceController<DownloadService> service;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The download singletons outlive one test's application: each test starts from its own.
        reset(ChapterStore.class, "instance");
        reset(DownloadManager.class, "downloadManager");
        reset(DownloadQueue.class, "instance");

        // Both roots sit under this test's cache directory and must exist on disk, because tests
        // later look for downloaded files beneath them through chapterDir and assertFiles.
        internalRoot = new File(app.getCacheDir(), "internal");
        sdRoot = new File(app.getCacheDir(), "sdcard1");
        internalRoot.mkdirs();
        sdRoot.mkdirs();
        StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("internal", internalRoot, "internal",
                android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd", sdRoot, "sd",
                android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        // The arguments are block count, free blocks and available blocks: 100000, 50000 and
        // 50000, so each volume reports half its blocks free and available.
        ShadowStatFs.registerStats(internalRoot, 100000, 50000, 50000);
        ShadowStatFs.registerStats(sdRoot, 100000, 50000, 50000);
        StorageUtils.init(app);

        setNetwork(ConnectivityManager.TYPE_WIFI);
        signIn("demo", "demo123");

        // startCommand(0, 1) delivers onStartCommand with flags 0 and start id 1, after create has
        // already run.
        service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
        // Without this registration a bindService for DownloadService would not be connected to
        // this instance, and the app's code would never reach the service the test controls.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.get().onBind(new Intent(app, DownloadService.class)));
    }

    @After
    public void stopService() {
        // The service is destroyed after every test, so its work and state do not spill into the
        // next one.
        service.destroy();
    }

    /**
     * Sets a static field to null by reflection. getDeclaredField looks only at the named class
     * itself, so a misspelt or inherited field fails setup with NoSuchFieldException.
     */
    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Replaces the active network with a connected one of the given ConnectivityManager type.
     * Tests call it after setup to change from the Wi-Fi chosen there.
     */
    protected void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Each call asks the service for a binder again rather than caching one; the cast fails if
     * onBind returns another type.
     */
    protected DownloadService.MyBinder binder() {
        return (DownloadService.MyBinder) service.get().onBind(new Intent(app, DownloadService.class));
    }

    /** Queues chapters of course 101 as the choice screen hands them to the service. */
    protected void queue(String... lessonIds) throws Exception {
        // Keys are the zero-based positions, and each chapter's indexInCoursedetail is the same
        // number. For example, queue("1011", "1012") hands over {0: 1011, 1: 1012}, and the first
        // chapter's title is built from "1011".
        TreeMap<Integer, Chapter> chosen = new TreeMap<>();
        for (int i = 0; i < lessonIds.length; i++) {
            Chapter chapter = new Chapter();
            chapter.setId(lessonIds[i]);
            chapter.setCourse_id("101");
            chapter.setTitle("第" + lessonIds[i] + "课时");
            chapter.setCourseName("高效团队管理");
            chapter.setIndexInCoursedetail(i);
            chosen.put(i, chapter);
        }
        binder().multiDownload(chosen);
    }

    /** Runs the main looper for a while (1.5 s), for what should not happen to have had its chance. */
    protected static void settle() throws InterruptedException {
        // The deadline is wall-clock time, and each round sleeps 20 ms while advancing the
        // looper's clock by 100 ms. That gives up to about 75 rounds, so the simulated clock can
        // move several seconds, well past 1.5 s, giving timers and background posts their chance.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The latest dialog (the app's ConfirmDialog), its positive button pressed. */
    protected static void confirmDialog() {
        // The cast fails with ClassCastException if the latest dialog is not an AlertDialog.
        // Idling after the click runs whatever the button's handler posted to the main thread.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays a list out so its rows exist, then clicks the view id of a row. */
    protected static void clickRow(RecyclerView list, int position, int viewId) {
        rowView(list, position, viewId).performClick();
    }

    protected DbUtils db() {
        return ChapterStore.getInstance().getDbHelper(app);
    }

    protected Chapter row(String lessonId) {
        try {
            // A DbException becomes an AssertionError, so tests fail at once without declaring the
            // checked exception.
            return db().findById(Chapter.class, lessonId);
        } catch (DbException e) {
            throw new AssertionError(e);
        }
    }

    protected List<DownInfo> pendingUrls(String lessonId) {
        try {
            // Selects every DownInfo row whose course_small_id column equals the lesson id.
            return db().findAll(Selector.from(DownInfo.class).where("course_small_id", "=", lessonId));
        } catch (DbException e) {
            throw new AssertionError(e);
        }
    }

    /** The folder a chapter's files go to on a volume. */
    protected File chapterDir(File volume, String courseId, String lessonId) {
        // For example, chapterDir(sdRoot, "101", "1011") gives
        // sdRoot/Android/data/<package>/app_media/101/1011.
        return new File(volume, "Android/data/" + app.getPackageName() + "/app_media/" + courseId + "/" + lessonId);
    }

    protected static void assertFiles(File dir, String... names) {
        for (String name : names) {
            // File.length() is 0 for a missing file, so this single check requires each file both
            // to exist and to be non-empty.
            assertTrue(name + " in " + dir, new File(dir, name).length() > 0);
        }
    }
}
