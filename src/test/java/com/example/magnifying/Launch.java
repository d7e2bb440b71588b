/*
 * Launches whatever activity the manifest marks as launcher, fires surfaceCreated on every surface
 * in its view tree, and runs the tasks posted to the main looper. It then builds at most the first
 * activity that was started, prints the visible view tree of whichever is on top and writes a
 * picture of it as PNG.
 */
package com.example.magnifying;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import device.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): Robolectric stands for the phone. Launches the manifest's launcher activity,
 * fires its preview surface's surfaceCreated, and prints what the screen on top shows, with a
 * picture of it in target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        Phone.setUp();
        Application application = RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("launched " + activity.getClass().getName());
        // The surface callbacks are fired by hand, once per callback registered on each
        // SurfaceView's holder.
        for (SurfaceView view : findAll(activity.getWindow().getDecorView(), SurfaceView.class)) {
            for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
                callback.surfaceCreated(view.getHolder());
        }
        // Runs what the main looper has queued, so activities started from posted tasks show up in
        // the next step.
        ShadowLooper.idleMainLooper();

        // Only the first started activity is opened; any later ones are ignored.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("on top: " + activity.getClass().getName());
        }
        View root = activity.getWindow().getDecorView();
        print(root, "");
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // FileOutputStream does not create directories, so target must already exist.
        FileOutputStream out = new FileOutputStream("target/screen.png");
        screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("picture of the screen: target/screen.png");
    }

    static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Only positive ids have a resource name; View.NO_ID is -1.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        // Buttons and edit fields are TextViews too, so their labels print as well.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    /**
     * Depth-first, parent before children, including view itself when it matches.
     */
    static <T extends View> java.util.List<T> findAll(View view, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<T>();
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
