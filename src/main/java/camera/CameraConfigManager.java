/*
 * Reads the screen size once at construction, then picks the preview size from what the camera
 * supports and clamps zoom against the camera's own limit. Camera.Parameters are fetched fresh on
 * each call and written back with setParameters, since changes to that copy do nothing until then.
 */
package camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

/**
 * Chooses the camera's preview size and applies its zoom.
 */
public class CameraConfigManager {
    // camera coordinates: x is the long side
    public Point previewSize;
    public Point screenSize;

    public CameraConfigManager(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenSize = new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Sets the supported preview size nearest the screen in portrait, that is the screen turned
     * into camera coordinates.
     */
    public void setPreviewSize(Camera camera) {
        int longSide = Math.max(screenSize.x, screenSize.y);
        int shortSide = Math.min(screenSize.x, screenSize.y);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // The score is the sum of both side differences; with a 1080x1920 screen, 1920x1080
            // scores 0 and 1280x720 scores 640+360=1000. On a tie the earlier size stays, as the
            // test is strict.
            int diff = Math.abs(size.width - longSide) + Math.abs(size.height - shortSide);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = size;
            }
        }
        parameters.setPreviewSize(best.width, best.height);
        camera.setParameters(parameters);
        previewSize = new Point(best.width, best.height);
    }

    public int getMaxZoom(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        return parameters.isZoomSupported() ? parameters.getMaxZoom() : 0;
    }

    /**
     * Clamps value to 0..max zoom, writes it to the camera when update is true, and returns the
     * value applied.
     */
    public int setZoom(Camera camera, int value, boolean update) {
        // With a max of 30, 45 becomes 30 and -5 becomes 0; a camera without zoom reports max 0,
        // so every value becomes 0.
        int zoom = Math.max(0, Math.min(value, getMaxZoom(camera)));
        Camera.Parameters parameters = camera.getParameters();
        if (update && parameters.isZoomSupported()) {
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
        }
        return zoom;
    }
}
