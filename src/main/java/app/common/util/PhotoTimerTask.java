/*
 * Runs once the delayed picture is taken, reading the shared CameraController.instance and the
 * zoom, facing and LED button held by Magnifying.
 */
package app.common.util;

import camera.CameraController;

import com.example.magnifying.Magnifying;

/**
 * Runs after the delayed photo: takePicture has stopped the preview and the LED was toggled for
 * the shot, so the preview is started again with the current zoom and the LED toggled back.
 */
public class PhotoTimerTask implements Runnable {
    public Magnifying magnifying;

    public PhotoTimerTask(Magnifying magnifying) {
        this.magnifying = magnifying;
    }

    @Override
    public void run() {
        CameraController controller = CameraController.instance;
        // The camera may have been released before the task runs; then nothing is restarted.
        if (controller.camera == null)
            return;

        controller.startPreview();
        magnifying.applyZoom(magnifying.zoomValue, magnifying.cameraFacing);
        controller.toggleFlash(magnifying.ledButton);
    }
}
