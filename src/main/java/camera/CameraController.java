/*
 * Holds one open camera at a time: open releases any earlier one, picks the camera by facing, sets
 * its preview size and display rotation, and stores each preview frame in lastFrame. stopPreview
 * turns that NV21 frame into an upright bitmap for the image view before stopping. pictureCallback
 * rotates the taken JPEG by sensor and device orientation, saves it through SettingsStore and
 * shows it in thumbnailView.
 */
package camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.util.SettingsStore;

import com.example.magnifying.R;

import java.io.IOException;
import java.util.List;

/**
 * Opens the camera, runs its preview, zoom and LED, freezes the newest preview frame into the
 * shared image view and saves the pictures it takes.
 */
public class CameraController {
    public static CameraController instance;
    // rotation of the device (0, 90, 180, 270) when the picture is taken
    public static int orientation;

    public Camera camera;
    public boolean previewing;
    public CameraConfigManager configManager;
    public TextView messageView;
    public ImageView thumbnailView;

    public Context context;
    public ImageView imageView;
    public Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    /**
     * Overwritten by every preview callback, so it holds the newest frame; release clears it so a
     * reopened camera does not freeze an older frame.
     */
    public byte[] lastFrame;

    public CameraController(Context context, ImageView imageView) {
        this.context = context;
        this.imageView = imageView;
        configManager = new CameraConfigManager(context);
    }

    /**
     * Opens the camera of the given facing (0 rear, 1 front) on holder, without starting the
     * preview.
     */
    public void open(SurfaceHolder holder, int facing) throws IOException {
        release();
        // If no camera has the wanted facing, id stays 0 and the first camera is opened.
        int id = 0;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                id = i;
                break;
            }
        }
        // Queried again because after a failed search cameraInfo still describes the last camera
        // looped over, not camera id.
        Camera.getCameraInfo(id, cameraInfo);
        camera = Camera.open(id);
        configManager.setPreviewSize(camera);
        // portrait: the front camera's picture is mirrored, so it turns the other way
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            camera.setDisplayOrientation((360 - cameraInfo.orientation) % 360);
        else
            camera.setDisplayOrientation(cameraInfo.orientation);
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                lastFrame = data;
            }
        });
    }

    public int getMaxZoom() {
        return camera == null ? 0 : configManager.getMaxZoom(camera);
    }

    public void startPreview() {
        if (camera == null)
            return;
        camera.startPreview();
        previewing = true;
    }

    /**
     * Freezes the newest preview frame into the image view, one screen wide, then stops the
     * preview.
     */
    public void stopPreview() {
        // Does nothing unless a preview is running; without a stored frame the preview is still
        // stopped but the image view is left as it was.
        if (camera == null || !previewing)
            return;
        if (lastFrame != null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            Matrix matrix = new Matrix();
            // The frame arrives in sensor orientation; rotating by the sensor angle turns it
            // upright, and the front camera is then mirrored so the frozen picture matches its
            // mirrored preview.
            matrix.setRotate(cameraInfo.orientation);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                matrix.postScale(-1, 1);
            Bitmap frame = nv21ToBitmap(lastFrame, size.width, size.height);
            frame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
            int width = context.getResources().getDisplayMetrics().widthPixels;
            // Keeps the aspect ratio at screen width: a 480x640 upright frame on a 1080-pixel-wide
            // screen becomes 1080x1440.
            int height = Math.round((float) frame.getHeight() * width / frame.getWidth());
            imageView.setImageBitmap(Bitmap.createScaledBitmap(frame, width, height, true));
            imageView.setTag(R.id.tag_first, 1);
            imageView.setVisibility(View.VISIBLE);
        }
        camera.stopPreview();
        previewing = false;
    }

    public void release() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        previewing = false;
        lastFrame = null;
    }

    /**
     * Switches the torch by the LED button's tag ("0" off, "1" on), where the camera has one.
     */
    public void toggleFlash(ImageButton ledButton) {
        if (camera == null)
            return;
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH))
            return;
        // Any tag other than the string "1", including no tag, counts as off, so the first press
        // turns the torch on; the tag is left alone when the camera has no torch.
        boolean on = "1".equals(ledButton.getTag(R.id.tag_first));
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        ledButton.setTag(R.id.tag_first, on ? "0" : "1");
        ledButton.setImageResource(on ? R.drawable.ledoff : R.drawable.ledon);
    }

    /**
     * NV21 holds width*height luma bytes followed by one row of interleaved V,U pairs for every
     * two pixel rows. For width 4, height 2, pixel (3,1) reads luma at 7, and uv = 8 + 0*4 = 8
     * with x&~1 = 2, so V is at 10 and U at 11.
     */
    public static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int uv = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                // Luma is offset by 16 and chroma by 128, then mixed with fixed coefficients;
                // clamp keeps each channel in 0..255 before it is packed as opaque ARGB.
                int luma = Math.max(0, (nv21[y * width + x] & 0xff) - 16);
                int v = (nv21[uv + (x & ~1)] & 0xff) - 128;
                int u = (nv21[uv + (x & ~1) + 1] & 0xff) - 128;
                int r = clamp(1.164f * luma + 1.596f * v);
                int g = clamp(1.164f * luma - 0.813f * v - 0.391f * u);
                int b = clamp(1.164f * luma + 2.018f * u);
                pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Rounds first, then limits: 270.4 gives 255, -3.2 gives 0, 100.5 gives 101.
     */
    public static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    public Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    /**
     * Turns the picture upright by orientation, saves it to the gallery and shows it in the
     * thumbnail.
     */
    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // taking a picture stops the preview
            previewing = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null)
                return;

            // Back camera: sensor 90 and device 90 give 180. The front sensor turns the other way,
            // so the device angle is subtracted: sensor 270 and device 90 give (270-90+360)%360 =
            // 180.
            int rotation;
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                rotation = (cameraInfo.orientation - orientation + 360) % 360;
            else
                rotation = (cameraInfo.orientation + orientation) % 360;
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            String name = SettingsStore.saveBitmap(context, bitmap);
            if (name == null)
                return;

            messageView.setVisibility(View.VISIBLE);
            // The message is hidden again 3 seconds later on the thread that ran the callback; the
            // no-argument Handler needs that thread to have a Looper.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    messageView.setVisibility(View.INVISIBLE);
                }
            }, 1000 * 3);
            thumbnailView.setImageBitmap(bitmap);
            thumbnailView.setTag(name);
            thumbnailView.setVisibility(View.VISIBLE);
        }
    };
}
