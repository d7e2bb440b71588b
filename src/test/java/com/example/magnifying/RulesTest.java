/*
 * Checks the numeric rules under the magnifier's behaviour: orientation rounding, the ad splash
 * interval, zoom clamping, keeping a zoomed image on screen, pinch limits, cropping on save, the
 * agreement flag and the viewfinder mask. Most tests set the app up through installed, launch or
 * frozen and then call the activity's methods directly with chosen numbers. The assertions use
 * exact values at the borders of each rule. splashAfter, pinch and pixel are helpers: they
 * backdate the last splash, fake a pinch factor and read one drawn pixel.
 */
package com.example.magnifying;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.ScaleGestureDetector;

import app.common.util.SettingsStore;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;

import view.ViewfinderView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the jobs rest on.
 */
public class RulesTest extends AppRun {
    @Test
    public void orientationRoundsToQuarterTurnsAndKeepsTheLastOnUnknown() {
        installed(CAMERA);
        Magnifying.OrientationListener listener = launch().orientationListener;
        // Rounds to the nearest multiple of 90: 46 gives 90 and 44 gives 0, while -1 (unknown)
        // keeps the previous value. 316 rounds to 360, which must wrap to 0.
        listener.onOrientationChanged(46);
        assertEquals(90, Magnifying.orientation);
        listener.onOrientationChanged(-1);
        assertEquals(90, Magnifying.orientation);
        listener.onOrientationChanged(44);
        assertEquals(0, Magnifying.orientation);
        listener.onOrientationChanged(200);
        listener.onOrientationChanged(316);
        assertEquals(0, Magnifying.orientation);
    }

    @Test
    public void orientationIsFollowedAgainAfterReturningFromTheBackground() {
        installed(CAMERA);
        Magnifying activity = launch();
        // The surface is destroyed and created again, as when the activity leaves and re-enters
        // the foreground. Orientation tracking must be active again afterwards, or the event below
        // would change nothing.
        activity.surfaceDestroyed(activity.surfaceHolder);
        activity.surfaceCreated(activity.surfaceHolder);
        // the phone turned a quarter turn: gravity along the screen's x axis
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        // The shadow sensor manager delivers this accelerometer event only to listeners registered
        // at that moment. Gravity of -9.8 along x must then give 90.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{-9.8f, 0, 0}).setTimestamp(1).build());
        assertEquals(90, Magnifying.orientation);
    }

    /**
     * Stores the last splash time in slot 4 as now minus the given minutes, then launches and
     * reports whether LogoActivity was started. For example, 61 minutes backdates by 3,660,000 ms.
     */
    public boolean splashAfter(long minutes) {
        SettingsStore.putSetting("" + (System.currentTimeMillis() - minutes * 60 * 1000), 4);
        return findStarted(launch(), LogoActivity.class) != null;
    }

    @Test
    public void adIntervalIsClampedToHalfAnHourAndTenHoursAndIsAnHourByDefault() {
        installed(CAMERA);
        // With no interval stored the default is one hour: 59 minutes ago shows no splash, 61
        // minutes does.
        assertFalse(splashAfter(59));
        assertTrue(splashAfter(61));
        // A stored interval of 60000 ms (one minute) is raised to the 30-minute floor, so 29
        // minutes shows no splash and 31 shows it.
        SettingsStore.putSetting("60000", 8);
        assertFalse(splashAfter(29));
        assertTrue(splashAfter(31));
        // 20 hours (72,000,000 ms) is cut to the 10-hour ceiling, so 601 minutes is already enough
        // for the splash.
        SettingsStore.putSetting("" + 1000L * 60 * 60 * 20, 8);
        assertTrue(splashAfter(10 * 60 + 1));
    }

    @Test
    public void zoomOfZeroIsSentAsOneAndAboveTheMaximumIsClamped() {
        installed(CAMERA);
        Magnifying activity = launch();
        // Zoom 0 must reach the camera and slot 15 as 1. 99 is above CameraDevice.MAX_ZOOM of 30
        // and must be clamped to 30 in the camera, the seek bar and the stored value.
        activity.applyZoom(0, 0);
        assertEquals(1, MagnifierTest.zoom());
        assertEquals("1", SettingsStore.getSetting(15));
        activity.applyZoom(99, 0);
        assertEquals(30, MagnifierTest.zoom());
        assertEquals(30, activity.zoomSeekBar.getProgress());
        assertEquals("30", SettingsStore.getSetting(15));
    }

    @Test
    public void keepImageInBoundsCentresANarrowImageAndClosesAGapAtAnEdge() {
        Magnifying activity = frozen(CAMERA);
        float width = Magnifying.screenWidth;
        // Scale 0.5 makes the image half a screen wide, so centring puts its left edge at (width -
        // width / 2) / 2 = width / 4.
        activity.matrix.setScale(0.5f, 0.5f);
        activity.keepImageInBounds(width, Magnifying.screenHeight);
        assertEquals(width / 4, activity.getImageRect(activity.imageview).left, 0.01f);

        // At scale 2 the image is two screens wide. Shifted 50 right it leaves a gap on the left,
        // which must be closed to left 0. Shifted to -width - 50 its right edge sits at width -
        // 50, and it must be moved so that edge is at width.
        activity.matrix.setScale(2, 2);
        activity.matrix.postTranslate(50, 0);
        activity.keepImageInBounds(width, Magnifying.screenHeight);
        assertEquals(0, activity.getImageRect(activity.imageview).left, 0.01f);
        activity.matrix.setScale(2, 2);
        activity.matrix.postTranslate(-width - 50, 0);
        activity.keepImageInBounds(width, Magnifying.screenHeight);
        assertEquals(width, activity.getImageRect(activity.imageview).right, 0.01f);
    }

    /**
     * Builds a detector whose getScaleFactor always returns the given factor, so onScale can be
     * called directly without touch events.
     */
    public static ScaleGestureDetector pinch(Magnifying activity, final float factor) {
        return new ScaleGestureDetector(activity, activity) {
            @Override
            public float getScaleFactor() {
                return factor;
            }
        };
    }

    @Test
    public void pinchZoomIsHeldBetweenOneAndSixTimes() {
        Magnifying activity = frozen(CAMERA);
        // Factor 10 is capped at 6 screen widths with progress 500; factor 0.01 is floored at 1
        // screen width with progress 0, matching progress = (scale - 1) × 100.
        activity.onScale(pinch(activity, 10));
        assertEquals(6 * Magnifying.screenWidth, activity.getImageRect(activity.imageview).width(), 0.5f);
        assertEquals(500, activity.zoomSeekBar.getProgress());
        activity.onScale(pinch(activity, 0.01f));
        assertEquals(Magnifying.screenWidth, activity.getImageRect(activity.imageview).width(), 0.5f);
        assertEquals(0, activity.zoomSeekBar.getProgress());
    }

    @Test
    public void saveCropsTheVisiblePartOfAZoomedAndPannedImage() {
        // At scale 2 shifted by (-100, -60), screen point (0, 0) shows image pixel (100 / 2, 60 /
        // 2) = (50, 30). The visible part is half a screen in each direction, so the saved crop
        // must be screenWidth / 2 by screenHeight / 2 and start at that pixel.
        Magnifying activity = frozen(CAMERA, STORAGE);
        Bitmap image = ((BitmapDrawable) activity.imageview.getDrawable()).getBitmap();
        activity.matrix.setScale(2, 2);
        activity.matrix.postTranslate(-100, -60);
        activity.imageview.setImageMatrix(activity.matrix);
        activity.photoButton.performClick();

        Bitmap saved = ((BitmapDrawable) activity.savedImageView.getDrawable()).getBitmap();
        assertEquals((int) (Magnifying.screenWidth / 2), saved.getWidth());
        assertEquals((int) (Magnifying.screenHeight / 2), saved.getHeight());
        // Both corners are compared, which shows the crop is neither shifted nor scaled.
        assertEquals(image.getPixel(50, 30), saved.getPixel(0, 0));
        assertEquals(image.getPixel(50 + saved.getWidth() - 1, 30 + saved.getHeight() - 1), saved.getPixel(saved.getWidth() - 1, saved.getHeight() - 1));
    }

    @Test
    public void anExistingInstallWithoutTheAgreementKeyCountsAsAccepted() {
        installed(CAMERA);
        // An empty agreement slot on an installed app must count as accepted: firstRun is false,
        // "1" is written to slot 10, and the next launch starts no Agree screen.
        SettingsStore.putSetting("", 10);
        launch();
        assertFalse(Magnifying.firstRun);
        assertEquals("1", SettingsStore.getSetting(10));
        assertNull(findStarted(launch(), Agree.class));
    }

    /**
     * Draws the view into an ARGB bitmap of the view's size and returns one pixel, so the mask can
     * be checked by its colour.
     */
    public static int pixel(ViewfinderView view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void viewfinderMasksOutsideTheFrameOnlyInFrameStyleOne() {
        installed(CAMERA);
        ViewfinderView viewfinder = launch().viewfinder;
        // The centre is the midpoint of the area between the bars, from topHeight to height -
        // bottomHeight: (height + topHeight - bottomHeight) / 2.
        int centreX = viewfinder.getWidth() / 2, centreY = (viewfinder.getHeight() + ViewfinderView.topHeight - ViewfinderView.bottomHeight) / 2;
        // In frame style 1 a point just below the top bar is masked and the centre stays 0.
        // frameStyle is static, so setting it to 0 changes the next draw of the same view, which
        // must then leave the point unmasked.
        assertEquals(ViewfinderView.maskColor, pixel(viewfinder, 1, ViewfinderView.topHeight + 1));
        assertEquals(0, pixel(viewfinder, centreX, centreY));
        ViewfinderView.frameStyle = 0;
        assertEquals(0, pixel(viewfinder, 1, ViewfinderView.topHeight + 1));
    }
}
