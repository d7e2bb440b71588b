/*
 * Base for tests: before each test it puts the app's statics back to their starting values, then
 * helpers prepare the install, launch Magnifying, freeze its preview or take a photo. openScreen
 * and answer go as a pair: openScreen remembers the intent in started, and answer sends the
 * screen's result back for that intent.
 */
package com.example.magnifying;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.provider.MediaStore;

import app.common.util.AdManager;
import app.common.util.AppDatabase;
import app.common.util.AppInfo;
import app.common.util.SettingsStore;

import camera.CameraController;

import device.Phone;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import view.ViewfinderView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the start does: the phone's stand-ins, Magnifying launched from its layout, and
 * each screen's answer fed back to Magnifying as Android would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppRun {
    public static final String CAMERA = "android.permission.CAMERA";
    public static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    public Application application;
    public ShadowActivity.IntentForResult started;

    @Before
    public void resetApp() {
        // Robolectric keeps the app's statics between tests
        Magnifying.firstRun = true;
        Magnifying.cameraStarted = false;
        Magnifying.orientation = 0;
        CameraController.instance = null;
        CameraController.orientation = 0;
        ViewfinderView.frameStyle = 1;
        ViewfinderView.maskColor = 0x80000000;
        AppInfo.upgradeFlag = "";
        AppInfo.upgraded = false;
        AdManager.adListener = null;
        application = RuntimeEnvironment.getApplication();
        Phone.setUp();
    }

    /**
     * An existing install: the database has its zoomsetup table and the agreement is accepted.
     */
    public void installed(String... permissions) {
        // dbPath must be set before open, which creates the database file under it.
        AppDatabase.dbPath = application.getFilesDir().getPath();
        AppDatabase database = new AppDatabase();
        database.open();
        // Only the create matters; the trivial query just satisfies createAndQuery, and its cursor
        // is closed at once.
        database.createAndQuery("create table if not exists zoomsetup(ID integer primary key,value integer)", "select 1").close();
        // The same row Agree writes on accepting.
        SettingsStore.putSetting("1", 10);
        // With no arguments nothing is granted.
        shadowOf(application).grantPermissions(permissions);
    }

    /**
     * Launches Magnifying and creates its preview surface.
     */
    public Magnifying launch() {
        Magnifying activity = Robolectric.buildActivity(Magnifying.class).setup().get();
        // surfaceCreated is called directly with the activity's own holder, as the system would
        // once the surface exists.
        activity.surfaceCreated(activity.surfaceHolder);
        return activity;
    }

    /**
     * Launches Magnifying and freezes its preview.
     */
    public Magnifying frozen(String... permissions) {
        installed(permissions);
        Magnifying activity = launch();
        activity.previewButton.performClick();
        return activity;
    }

    /**
     * Launches Magnifying, freezes its preview and saves the photo.
     */
    public Magnifying savedPhoto() {
        Magnifying activity = frozen(CAMERA, STORAGE);
        activity.photoButton.performClick();
        return activity;
    }

    /**
     * Takes the started activities up to the next one of type, or null when there is none.
     */
    public static ShadowActivity.IntentForResult findStarted(Activity activity, Class<?> type) {
        ShadowActivity.IntentForResult next;
        // Each call consumes the queue: activities started before the match, and the match itself,
        // are no longer returned by later calls. Intents with no component are passed over.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(type.getName()))
                return next;
        }
        return null;
    }

    /**
     * Opens the screen of type that activity started.
     */
    public <T extends Activity> T openScreen(Activity activity, Class<T> type) {
        started = findStarted(activity, type);
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /**
     * Hands the answer of the screen opened last back to activity, as Android does when it
     * finishes.
     */
    public void answer(Activity activity, Activity screen) {
        // The screen's result code and data are read back through its shadow; a screen that never
        // called setResult answers RESULT_CANCELED.
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    public boolean inGallery(String name) {
        Cursor cursor = application.getContentResolver().query(SettingsStore.imagesUri(), null, MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[]{name}, null);
        // Exactly one row counts; no row or duplicate names give false.
        boolean found = cursor.getCount() == 1;
        cursor.close();
        return found;
    }
}
