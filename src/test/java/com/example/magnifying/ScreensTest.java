/*
 * Follows the jobs that leave the magnifier screen and come back: the agreement, the photo viewer,
 * the delayed photo countdown, settings, the ad splash and the upgrade notice. The usual pattern
 * is to act on the activity and take the screen it started with openScreen. The test then clicks
 * in that screen and hands its result back with answer before checking the activity. delayChosen
 * is shared setup that picks delay 3 in Delayphoto and leaves the countdown running.
 */
package com.example.magnifying;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import app.common.util.AdManager;
import app.common.util.AppInfo;
import app.common.util.MessageDialog;
import app.common.util.SettingsStore;

import camera.CameraController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.Calendar;

import view.ViewfinderView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs that run through the screens Magnifying starts.
 */
public class ScreensTest extends AppRun {
    @Test
    public void acceptedAgreementStartsTheMagnifierAndIsNotAskedAgain() {
        // The permission is granted but installed() is not called, so no camera opens until the
        // agreement is accepted. Afterwards the preview must run, and the next launch must keep
        // slot 10 at "1".
        shadowOf(application).grantPermissions(CAMERA);
        Magnifying activity = launch();
        assertNull(CameraController.instance.camera);
        Agree agree = openScreen(activity, Agree.class);
        agree.findViewById(R.id.agreebtn).performClick();
        answer(activity, agree);
        assertFalse(Magnifying.firstRun);
        assertTrue(CameraController.instance.previewing);

        launch();
        assertFalse(Magnifying.firstRun);
        assertEquals("1", SettingsStore.getSetting(10));
    }

    @Test
    public void declinedAgreementClosesTheApp() {
        Magnifying activity = launch();
        Agree agree = openScreen(activity, Agree.class);
        // Disagreeing must finish the magnifier activity itself, not only the agreement screen.
        agree.findViewById(R.id.disagreebtn).performClick();
        answer(activity, agree);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void viewerShowsThePhotoAndItsDeleteHidesTheThumbnail() {
        Magnifying activity = savedPhoto();
        String name = activity.savedImageView.getTag().toString();
        // Brightness 30 is set first, and the viewer must apply the same 0.3 to its own window. It
        // receives the file name as the "imageslist" extra.
        activity.brightnessSeekBar.setProgress(30);
        activity.savedImageView.performClick();
        Bitimageform viewer = openScreen(activity, Bitimageform.class);
        assertEquals(name, viewer.getIntent().getStringExtra("imageslist"));
        assertEquals(0.3f, viewer.getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue(((ImageView) viewer.findViewById(R.id.photoview)).getDrawable() instanceof BitmapDrawable);

        // Deleting in the viewer must remove the file from the media store. Once the result is
        // handed back, the thumbnail must be hidden.
        viewer.findViewById(R.id.deletebtn).performClick();
        answer(activity, viewer);
        assertFalse(inGallery(name));
        assertEquals(View.INVISIBLE, activity.savedImageView.getVisibility());
    }

    @Test
    public void missingPhotoGivesTheMessage() {
        Magnifying activity = savedPhoto();
        // A tag naming a file that does not exist must give the imageisnoexists message and hide
        // the thumbnail, and no viewer may be started.
        activity.savedImageView.setTag("IMG_missing.jpg");
        activity.savedImageView.performClick();
        assertEquals(activity.getString(R.string.imageisnoexists), activity.messageText.getText().toString());
        assertEquals(View.INVISIBLE, activity.savedImageView.getVisibility());
        assertNull(findStarted(activity, Bitimageform.class));
    }

    /**
     * Needs both permissions so the photo can be saved. The option tagged "3" is picked, and the
     * countdown must be shown starting at 3.
     */
    public Magnifying delayChosen() {
        installed(CAMERA, STORAGE);
        Magnifying activity = launch();
        activity.saveButton.performClick();
        Delayphoto delay = openScreen(activity, Delayphoto.class);
        delay.findViewById(R.id.delaylayout).findViewWithTag("3").performClick();
        answer(activity, delay);
        assertEquals("3", activity.timerText.getText().toString());
        assertEquals(View.VISIBLE, activity.timerLayout.getVisibility());
        return activity;
    }

    @Test
    public void delayedPhotoIsTakenUprightAndTheMagnifierGoesOn() {
        Magnifying activity = delayChosen();
        // The zoom is changed during the countdown and must still be 7 after the photo.
        activity.zoomSeekBar.setProgress(7);
        // 3.5 s covers the countdown of 3. By then the LED button's first tag must be "1", the
        // thumbnail must show a saved file, and the photo must be taller than it is wide.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertEquals("1", activity.ledButton.getTag(R.id.tag_first));
        assertEquals(View.VISIBLE, activity.savedImageView.getVisibility());
        assertTrue(inGallery(activity.savedImageView.getTag().toString()));
        Bitmap photo = ((BitmapDrawable) activity.savedImageView.getDrawable()).getBitmap();
        assertTrue(photo.getHeight() > photo.getWidth());

        // One more second must find the preview running again with zoom 7 and the LED tag back at
        // "0".
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(CameraController.instance.previewing);
        assertEquals(7, MagnifierTest.zoom());
        assertEquals("0", activity.ledButton.getTag(R.id.tag_first));
    }

    @Test
    public void cancelledCountdownTakesNoPhoto() {
        Magnifying activity = delayChosen();
        // After a cancel, even 5 s of idling must save no photo, and the preview must keep
        // running.
        activity.findViewById(R.id.cancelbtn).performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.savedImageView.getVisibility());
        assertTrue(CameraController.instance.previewing);
    }

    @Test
    public void settingsReachTheViewfinderAndTheButtons() {
        installed(CAMERA);
        Magnifying activity = launch();
        activity.findViewById(R.id.menubtn).performClick();
        Setting setting = openScreen(activity, Setting.class);
        // Frame style 1 is the checked default. Choosing frame0 and color3 must set the static
        // frameStyle to 0, and both the mask colour and the button bar background to the Purple
        // resource.
        assertTrue(((RadioButton) setting.findViewById(R.id.frame1)).isChecked());
        setting.findViewById(R.id.frame0).performClick();
        setting.findViewById(R.id.color3).performClick();
        answer(activity, setting);
        int purple = activity.getResources().getColor(R.color.Purple);
        assertEquals(0, ViewfinderView.frameStyle);
        assertEquals(purple, ViewfinderView.maskColor);
        assertEquals(purple, ((ColorDrawable) activity.buttonLayout.getBackground()).getColor());
    }

    @Test
    public void adSplashAfterTheIntervalAsksPermissionsOncePerDay() {
        installed(CAMERA);
        // The launch must start the splash with Permissionapply true and store today's day of the
        // month in slot 16. The splash then requests two permissions and finishes after 3 s.
        Intent splash = findStarted(launch(), LogoActivity.class).intent;
        assertTrue(splash.getBooleanExtra("Permissionapply", false));
        assertEquals("" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH), SettingsStore.getSetting(16));
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class, splash).setup().get();
        assertEquals(2, shadowOf(logo).getLastRequestedPermission().requestedPermissions.length);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(logo.isFinishing());

        // A second launch at once shows no splash because the interval has not passed. Backdating
        // slot 4 by 61 minutes brings the splash back, but on the same day Permissionapply is
        // false and no permission is requested.
        assertNull(findStarted(launch(), LogoActivity.class));
        SettingsStore.putSetting("" + (System.currentTimeMillis() - 1000 * 60 * 61), 4);
        splash = findStarted(launch(), LogoActivity.class).intent;
        assertFalse(splash.getBooleanExtra("Permissionapply", true));
        logo = Robolectric.buildActivity(LogoActivity.class, splash).setup().get();
        assertNull(shadowOf(logo).getLastRequestedPermission());
    }

    @Test
    public void upgradeNoticeLeadsToTheStorePage() {
        installed(CAMERA);
        Magnifying activity = launch();
        // Setting upgradeFlag to "Y" and firing ad event 1 by hand must light the red dot and open
        // a MessageDialog. Its OK leads to the Update screen, which must open the store page for
        // this package and finish.
        AppInfo.upgradeFlag = "Y";
        AdManager.adListener.onAdEvent(1, "");
        assertEquals(View.VISIBLE, activity.redPointView.getVisibility());
        MessageDialog dialog = openScreen(activity, MessageDialog.class);
        dialog.findViewById(R.id.okbutton).performClick();
        answer(activity, dialog);

        Update screen = openScreen(activity, Update.class);
        assertEquals("market://details?id=com.example.magnifying", shadowOf(screen).getNextStartedActivity().getData().toString());
        assertTrue(screen.isFinishing());
    }
}
