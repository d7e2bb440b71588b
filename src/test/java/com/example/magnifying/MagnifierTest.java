/*
 * Drives the magnifier activity under Robolectric and checks what it changes in the camera, the
 * stored settings and its own views. Each test first sets the install state with installed, frozen
 * or savedPhoto and launches the activity. It then acts on widgets through setProgress or
 * performClick. The results are read back from CameraController.instance, numbered SettingsStore
 * slots and view visibility or text. The static helpers zoom and imageOf are shared with the other
 * test classes.
 */
package com.example.magnifying;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import app.common.util.MessageDialog;
import app.common.util.SettingsStore;

import camera.CameraController;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the magnifier screen itself.
 */
public class MagnifierTest extends AppRun {
    /**
     * Reads the zoom index back from the open camera's parameters. It throws a
     * NullPointerException while CameraController.instance.camera is null, so call it only after a
     * launch with the camera available.
     */
    public static int zoom() {
        return CameraController.instance.camera.getParameters().getZoom();
    }

    /**
     * Returns the resource id that Robolectric recorded when the drawable was created, so a
     * button's current image can be compared with R.drawable ids.
     */
    public static int imageOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void liveMagnifierZoomsTheCameraAndKeepsItsZoom() {
        installed(CAMERA);
        Magnifying activity = launch();
        assertTrue(CameraController.instance.previewing);
        // The surface must take the preview size with its axes swapped: the surface width equals
        // the preview's y and its height the preview's x.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.surfaceView.getLayoutParams();
        assertEquals(CameraController.instance.configManager.previewSize.y, params.width);
        assertEquals(CameraController.instance.configManager.previewSize.x, params.height);

        // setProgress fires the seek bar listener, so this one call must both set camera zoom
        // index 12 and store the string "12" in slot 15.
        activity.zoomSeekBar.setProgress(12);
        assertEquals(12, zoom());
        assertEquals("12", SettingsStore.getSetting(15));
    }

    @Test
    public void withoutCameraTheMessageShows() {
        installed(CAMERA);
        // Removing the camera feature after installed(CAMERA) keeps the permission but leaves no
        // camera. The launch must then open nothing and show the nocamera text.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        Magnifying activity = launch();
        assertNull(CameraController.instance.camera);
        assertEquals(View.VISIBLE, activity.messageText.getVisibility());
        assertEquals(activity.getString(R.string.nocamera), activity.messageText.getText().toString());
    }

    @Test
    public void brightnessIsSetStoredAndRestoredClamped() {
        installed(CAMERA);
        Magnifying activity = launch();
        // Progress 40 maps to window brightness 40 / 100 = 0.4, and the raw progress is stored as
        // "40" in slot 13.
        activity.brightnessSeekBar.setProgress(40);
        assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals("40", SettingsStore.getSetting(13));

        // A stored value outside the range is clamped on the next launch: 150 comes back as
        // progress 100 and 5 as 20, so 20 is the lowest brightness that is restored.
        SettingsStore.putSetting("150", 13);
        assertEquals(100, launch().brightnessSeekBar.getProgress());
        SettingsStore.putSetting("5", 13);
        assertEquals(20, launch().brightnessSeekBar.getProgress());
    }

    @Test
    public void ledSwitchesTheTorchAndItsImage() {
        installed(CAMERA);
        Magnifying activity = launch();
        // Each click toggles between torch and off, and the button image follows: the first click
        // gives torch with ledon, the second gives off with ledoff.
        activity.ledButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, CameraController.instance.camera.getParameters().getFlashMode());
        assertEquals(R.drawable.ledon, imageOf(activity.ledButton.getDrawable()));
        activity.ledButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, CameraController.instance.camera.getParameters().getFlashMode());
        assertEquals(R.drawable.ledoff, imageOf(activity.ledButton.getDrawable()));

        // With the flash feature removed, a click must show the noled message and leave the flash
        // mode off rather than turning the torch on.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        activity.ledButton.performClick();
        assertEquals(activity.getString(R.string.noled), activity.messageText.getText().toString());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, CameraController.instance.camera.getParameters().getFlashMode());
    }

    @Test
    public void cameraSwitchKeepsEachSidesZoom() {
        installed(CAMERA);
        Magnifying activity = launch();
        // Zoom 10 is set while camera id 0 is open. The switch must open camera id 1 and hide the
        // LED button, and the zoom set there goes to slot 14 instead of 15.
        activity.zoomSeekBar.setProgress(10);
        activity.selfieButton.performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.INVISIBLE, activity.ledButton.getVisibility());
        activity.zoomSeekBar.setProgress(4);
        assertEquals("4", SettingsStore.getSetting(14));

        // Switching back must restore 10 on camera 0, and switching again must restore 4 on camera
        // 1, so each side keeps its own zoom.
        activity.selfieButton.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(10, zoom());
        activity.selfieButton.performClick();
        assertEquals(4, zoom());
    }

    @Test
    public void freezeShowsTheFrameOneScreenWideAndZoomsIt() {
        // Freezing stops the preview and shows the frame in the view pager, scaled to exactly one
        // screen width.
        Magnifying activity = frozen(CAMERA);
        assertFalse(CameraController.instance.previewing);
        assertEquals(View.VISIBLE, activity.viewPager.getVisibility());
        assertEquals(View.VISIBLE, activity.zoomHintLayout.getVisibility());
        assertEquals(Magnifying.screenWidth, activity.getImageRect(activity.imageview).width(), 0.5f);

        // While frozen the same seek bar scales the image, following width = screenWidth × (1 +
        // progress / 100): progress 150 gives 2.5 screen widths.
        activity.zoomSeekBar.setProgress(150);
        assertEquals(2.5f * Magnifying.screenWidth, activity.getImageRect(activity.imageview).width(), 0.5f);

        // The preview button toggles. The first click resumes the live preview and hides the
        // pager, the second freezes again, and after that the zoom hint must be hidden.
        activity.previewButton.performClick();
        assertTrue(CameraController.instance.previewing);
        assertEquals(View.INVISIBLE, activity.viewPager.getVisibility());
        activity.previewButton.performClick();
        assertEquals(View.INVISIBLE, activity.zoomHintLayout.getVisibility());
    }

    @Test
    public void saveStoresTheVisiblePartAndShowsTheThumbnail() {
        Magnifying activity = savedPhoto();
        assertEquals(View.VISIBLE, activity.savedImageView.getVisibility());
        // The thumbnail's tag holds the saved file's name, which inGallery must find.
        assertTrue(inGallery(activity.savedImageView.getTag().toString()));
    }

    @Test
    public void saveWithoutStorageAsksFirst() {
        Magnifying activity = frozen(CAMERA);
        // Without the storage permission the photo button saves nothing yet; it first starts a
        // MessageDialog for result with request code 90.
        activity.photoButton.performClick();
        MessageDialog dialog = openScreen(activity, MessageDialog.class);
        assertEquals(90, started.requestCode);
        assertEquals(View.GONE, activity.savedImageView.getVisibility());
        // Cancelling the dialog must lead to no permission request, while OK (below) must lead to
        // one with request code 70.
        dialog.findViewById(R.id.cancelbutton).performClick();
        answer(activity, dialog);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        activity.photoButton.performClick();
        dialog = openScreen(activity, MessageDialog.class);
        dialog.findViewById(R.id.okbutton).performClick();
        answer(activity, dialog);
        assertEquals(70, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void panelsAndBackKey() {
        installed(CAMERA);
        Magnifying activity = launch();
        // The overlay toggle hides both the bottom panel and the viewfinder, and a second click
        // shows them again.
        activity.overlayToggleButton.performClick();
        assertEquals(View.INVISIBLE, activity.bottomLayout.getVisibility());
        assertEquals(View.INVISIBLE, activity.viewfinder.getVisibility());
        activity.overlayToggleButton.performClick();
        assertEquals(View.VISIBLE, activity.bottomLayout.getVisibility());

        // Order of back presses with the panels hidden: the first shows them again, the second
        // only shows the exit hint, and the third finishes the activity.
        activity.overlayToggleButton.performClick();
        pressBack(activity);
        assertEquals(View.VISIBLE, activity.bottomLayout.getVisibility());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertEquals(View.VISIBLE, activity.exitHint.getVisibility());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends both the down and the up event of one back press through dispatchKeyEvent, the path a
     * real key press takes.
     */
    public static void pressBack(Magnifying activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void cameraPermissionHintGrantAndFastDeny() {
        // With no permission installed, the launch must show the permission panel and open no
        // camera.
        installed();
        Magnifying activity = launch();
        assertEquals(View.VISIBLE, activity.permissionLayout.getVisibility());
        assertNull(CameraController.instance.camera);

        // The grant button requests the permission with code 60. A denial must not ask again; it
        // must open the app's details page in system settings for result with code 63.
        activity.grantButton.performClick();
        assertEquals(60, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] camera = {CAMERA};
        activity.onRequestPermissionsResult(60, camera, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(63, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());

        // Once the permission is granted at system level, a granted result for code 60 must open
        // the camera and start the preview.
        shadowOf(application).grantPermissions(CAMERA);
        activity.onRequestPermissionsResult(60, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(CameraController.instance.camera);
        assertTrue(CameraController.instance.previewing);
    }
}
