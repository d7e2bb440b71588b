package device;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the phone's camera device, a Robolectric shadow of android.hardware.Camera
 * (registered in robolectric.properties). Robolectric's own camera has no zoom, no torch, no
 * preview frames and takes empty pictures; this one reports zoom 0..MAX_ZOOM with its ratios and
 * the torch flash mode, hands a generated frame (four coloured quadrants with a checkerboard,
 * magnified by the zoom) to the preview callback while previewing, and takePicture stops the
 * preview and hands a real JPEG of such a frame to the JPEG callback.
 */
@Implements(Camera.class)
public class CameraDevice extends ShadowCamera {
    public static final int MAX_ZOOM = 30;

    @RealObject
    public Camera camera;

    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("max-zoom") == null) {
            StringBuilder ratios = new StringBuilder("100");
            for (int i = 1; i <= MAX_ZOOM; i++)
                ratios.append(',').append(100 + i * 10);
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", MAX_ZOOM);
            parameters.set("zoom-ratios", ratios.toString());
            parameters.set("zoom", 0);
            parameters.set("flash-mode-values", "off,torch");
            parameters.set("flash-mode", "off");
        }
        return parameters;
    }

    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
        super.setParameters(parameters);
        // Frames are sent only here and in startPreview, once per call, whereas a real previewing
        // Camera delivers frames continuously.
        if (isPreviewing())
            sendPreviewFrame();
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        sendPreviewFrame();
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPictureSize();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame(size.width, size.height).compress(Bitmap.CompressFormat.JPEG, 90, out);
        stopPreview();
        if (shutter != null)
            shutter.onShutter();
        // The raw callback is never called, and the JPEG callback runs synchronously inside
        // takePicture. A real Camera calls its callbacks later and also calls the raw one, with
        // null data when no raw buffer was added.
        if (jpeg != null)
            jpeg.onPictureTaken(out.toByteArray(), camera);
    }

    public void sendPreviewFrame() {
        Camera.Size size = getParameters().getPreviewSize();
        int width = size.width, height = size.height;
        int[] pixels = new int[width * height];
        frame(width, height).getPixels(pixels, 0, width, 0, 0, width, height);

        // NV21: the Y plane, then V and U interleaved for each 2x2 block
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = width * height + (y / 2) * width + x;
                    nv21[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        invokePreviewCallback(nv21);
    }

    /**
     * Red, green, blue and yellow quadrants with a checkerboard of 40 pixel squares, magnified
     * about the centre by the current zoom ratio.
     */
    public Bitmap frame(int width, int height) {
        Camera.Parameters parameters = getParameters();
        float ratio = parameters.getZoomRatios().get(parameters.getZoom()) / 100.0f;
        int[] colors = {0xffe53935, 0xff43a047, 0xff1e88e5, 0xfffdd835};
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float u = width / 2.0f + (x - width / 2.0f) / ratio;
                float v = height / 2.0f + (y - height / 2.0f) / ratio;
                int color = colors[(u < width / 2.0f ? 0 : 1) + (v < height / 2.0f ? 0 : 2)];
                if ((((int) u / 40) + ((int) v / 40)) % 2 == 0)
                    color = (color >> 1) & 0xff7f7f7f;
                pixels[y * width + x] = color;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
