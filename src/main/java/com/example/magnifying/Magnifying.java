/*
 * Runs a camera magnifier screen with two modes. In live mode the camera preview is shown and the
 * zoom slider drives camera zoom. In still mode the preview is stopped, and the image in an
 * in-code ImageView can be pinch-zoomed, panned and cropped to a saved file. onCreate wires the
 * views and checks the agreement flag, initSettings loads stored values, and surfaceCreated and
 * surfaceDestroyed open and release the camera through the shared CameraController instance. The
 * slider, scale gesture and touch handlers all share one Matrix, with ignoreProgressChange keeping
 * slider callbacks fired by code from being applied twice. Settings persist through SettingsStore
 * under numeric keys.
 */
package com.example.magnifying;

import camera.CameraController;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.common.util.AdManager;
import app.common.util.AppDatabase;
import app.common.util.AppInfo;
import app.common.util.PhotoTimerTask;
import app.common.util.SettingsStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import view.ViewfinderView;

/**
 * The activity serves as its own surface callback, pager touch listener, pinch listener and page
 * listener, so every camera, gesture and paging event lands in this class.
 */
public class Magnifying extends Activity implements SurfaceHolder.Callback, View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener, ViewPager.OnPageChangeListener {
    public SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed. Most button handlers return early
     * while it is false, because openCamera needs a live holder.
     */
    public boolean surfaceReady = false;

    public LinearLayout topLayout;
    public RelativeLayout bottomLayout;
    public RelativeLayout buttonLayout;
    public ViewfinderView viewfinder;
    public RelativeLayout zoomHintLayout;
    public RelativeLayout timerLayout;
    public TextView timerText;
    public Button grantButton;
    public RelativeLayout permissionLayout;
    public ImageButton ledButton;
    public ImageButton photoButton;
    public ImageButton previewButton;
    public ImageButton selfieButton;
    public Button saveButton;
    public ImageButton overlayToggleButton;
    public DisplayMetrics displayMetrics;
    /**
     * Static viewport size used by all matrix math. It starts from the display metrics in
     * onCreate, and openCamera later overwrites screenHeight with the preview surface height.
     */
    public static float screenWidth = 0.0f, screenHeight = 0.0f;
    /**
     * True while the camera preview runs. When false, the zoom slider scales the still image
     * instead of the camera.
     */
    public boolean liveMode = true;
    /**
     * Holds the result of the last openCamera call and is cleared when the surface is destroyed.
     * Handlers reopen the camera lazily while it is false.
     */
    public boolean cameraOpened = false;
    public SeekBar zoomSeekBar;
    /**
     * Shared by both seek bars. Code sets it before a programmatic setProgress so the listener
     * skips that change. Each listener clears it at the end of every callback, so exactly one
     * callback is skipped.
     */
    public boolean ignoreProgressChange = false;
    public ImageView imageview;
    /**
     * The image matrix of imageview. getImageRect maps the drawable bounds through it, so every
     * pan, zoom and crop calculation reads and writes this one object.
     */
    public Matrix matrix;
    /**
     * Re-entry guard around the slider-driven rescale of the still image.
     */
    public boolean zooming = false;
    public ImageView savedImageView;
    public TextView exitHint;
    public TextView messageText;
    public SeekBar brightnessSeekBar;
    /**
     * Fetched lazily by the brightness listener on its first change, then reused for every later
     * change.
     */
    public Window window = null;
    public WindowManager.LayoutParams windowParams = null;
    // 0 = rear camera, 1 = front camera
    public int cameraFacing = 0;
    /**
     * Hosts a single page holding imageview, and is visible only in still mode.
     */
    public ViewPager viewPager;
    public ImageView redPointView;

    /**
     * Camera zoom index of the active camera. The default 500 is cut to the camera maximum in
     * openCamera, and it is stored per facing in applyZoom.
     */
    public int zoomValue = 500;
    /**
     * The last device rotation rounded to 0, 90, 180 or 270. It is copied into CameraController
     * just before a picture is taken.
     */
    public static int orientation = 0;

    public OrientationListener orientationListener = null;//屏幕旋转监听

    /**
     * Static flag that stays true until the agreement is accepted. onResume and surfaceCreated
     * skip their work while it is set.
     */
    public static boolean firstRun = true;

    /**
     * Tracks the device rotation into the static orientation field. initSettings creates it,
     * surfaceDestroyed disables it and surfaceCreated enables it again.
     */
    public class OrientationListener extends OrientationEventListener {
        public OrientationListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int degrees) {
            // Reported when the device is flat. The last known rotation is kept.
            if (degrees == ORIENTATION_UNKNOWN) return;
            // Rounds to the nearest quarter turn. Example: 44 gives 89/90*90 = 0, 46 gives
            // 91/90*90 = 90, and 350 gives 395/90*90 = 360, which wraps to 0.
            orientation = ((degrees + 45) / 90 * 90)%360;
        }
    }

    public static boolean cameraStarted = false;
    /**
     * When the agreement has been accepted, this may launch the logo activity once the ad interval
     * has passed, and it schedules the one-time delayed ad call.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Skipped until the agreement flow has finished, because initSettings has not run yet.
        if (firstRun)
        {
            return;
        }

        if (AppInfo.adsEnabled) {
            // key 4: time the ad was last shown, key 8: minimum interval between ads
            String lastAdTime = SettingsStore.getSetting(4);
            // A missing timestamp counts as time 0, so the interval is taken as already elapsed.
            long time = 0;
            if (!lastAdTime.isEmpty())
                time = Long.parseLong(lastAdTime);

            // The default interval is one hour (3,600,000 ms). A stored value is clamped to
            // between 30 minutes and 10 hours, so a stored 600000 (10 minutes) becomes 1,800,000.
            long intervalTime = 1000 * 60 * 60;
            String interval = SettingsStore.getSetting(8);
            if (!interval.isEmpty()) {
                intervalTime = Long.parseLong(interval);

                if (intervalTime < 1000 * 60 * 30)
                    intervalTime = 1000 * 60 * 30;
                else if (intervalTime > 1000 * 60 * 60 * 10)
                    intervalTime = 1000 * 60 * 60 * 10;
            }
            // The new timestamp is written before the launch, so the next resume waits a full
            // interval again.
            if (System.currentTimeMillis() - time > intervalTime) {
                boolean askPermissions = false;
                SettingsStore.putSetting("" + System.currentTimeMillis(), 4);

                // key 16: day of month on which permissions were last requested
                String day = SettingsStore.getSetting(16);
                // Only the day of the month is compared, so the flag is set at most once per
                // calendar day number.
                if (!day.equals( "" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH))) {
                    askPermissions = true;
                    SettingsStore.putSetting("" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH), 16);
                }

                // The logo activity receives the stored values under keys 5 and 7 plus the
                // permission flag. REORDER_TO_FRONT reuses an existing instance of it.
                Intent intent = new Intent(Magnifying.this, LogoActivity.class);
                intent.putExtra("adname", SettingsStore.getSetting(5));
                intent.putExtra("postid", SettingsStore.getSetting(7));
                intent.putExtra("Permissionapply", askPermissions);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        }
        else
            SettingsStore.init(getBaseContext());

        // cameraStarted is static, so the ad call is scheduled at most once per process, five
        // seconds after the first eligible resume.
        if (!cameraStarted) {
            cameraStarted = true;

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    adManager.showAd(Magnifying.this);
                }
            }, 1000 * 5);
        }
    }

    /**
     * Returns true once the camera is open. With startPreview true, it also starts the preview and
     * switches the UI to live mode. With showHint true, a missing permission shows the hint
     * instead of requesting it; request code 60 is used otherwise.
     */
    public final boolean openCamera(SurfaceHolder holder, int facing, int zoomValue, boolean startPreview, boolean showHint) {
        // Without a camera feature the message stays on screen, because autoHide is false.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            showMessage(getString(R.string.nocamera), 1000 * 3, false);

            return false;
        }

        // The viewfinder settings are applied before any permission exit, so the overlay reflects
        // them even when the camera stays closed.
        applyViewfinderSettings();

        // Runtime permission is needed only from Android M. On older versions the install-time
        // grant is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] perms = {"android.permission.CAMERA"};
            if (!ensurePermissions(perms)) {
                if (showHint) {
                    showPermissionHint(this.getString(R.string.needpermission), 0);
                    return false;
                } else {
                    if (!requestPermissionsIfNeeded(perms, false, 60)) {
                        return false;
                    }
                }

            }
        }

        // The hint is hidden once the permission is known to be held.
        permissionLayout.setVisibility(View.INVISIBLE);

        // A RuntimeException from the open is treated as a permission problem and shows the hint.
        // IOException and any other failure just return false. The narrower catches must come
        // before Exception for Java to compile them.
        try {
            CameraController.instance.open(holder, facing);
        } catch (IOException e) {
            return false;
        } catch (RuntimeException e2)
        {
            showPermissionHint(this.getString(R.string.needpermission), 0);
            return false;
        } catch (Exception e) {
            return false;
        }

        if (startPreview) {
            // setMax can lower the current progress, which fires the listener. The flag keeps that
            // callback from calling applyZoom with a clamped value.
            ignoreProgressChange = true;

            int maxZoom = CameraController.instance.getMaxZoom();
            zoomSeekBar.setMax(maxZoom);

            // Clamps the zoom parameter, which shadows the field. Example: the default 500 on a
            // camera whose maximum is 99 becomes 99.
            if (zoomValue > maxZoom)
                zoomValue = maxZoom;

            CameraController.instance.startPreview();

            ignoreProgressChange = false;

            // Runs after startPreview, because applyZoom pushes the value to the camera only while
            // the controller reports previewing.
            applyZoom(zoomValue, facing);

            // The preview size is taken in landscape order and swapped for the portrait surface.
            // Example: a 1920x1080 preview gives a surface 1080 wide and 1920 high, and
            // screenHeight becomes 1920.
            Point size = CameraController.instance.configManager.previewSize;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            params.width = size.y;
            params.height = size.x;
            surfaceView.setLayoutParams(params);
            screenHeight = params.height;

            holder.setKeepScreenOn(true);

            // The flash button is shown only for the rear camera (facing 0). Switching to the
            // front camera resets its icon and its tag to "0".
            ledButton.setVisibility(facing == 0 ? View.VISIBLE : View.INVISIBLE);
            if (facing == 1) {
                ledButton.setImageResource(R.drawable.ledoff);
                ledButton.setTag(R.id.tag_first, "0");
            }

            previewButton.setImageResource(R.drawable.previewon);
            photoButton.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            imageview.setVisibility(View.INVISIBLE);
            viewPager.setVisibility(View.INVISIBLE);

            liveMode = true;
        }

        return true;
    }

    public AdManager adManager;
    public AppDatabase database;
    public final Handler handler = new Handler();
    /**
     * Countdown for the timed photo. timerText holds the remaining seconds as set from the
     * Delayphoto result, and each tick reposts itself 1000 ms later. Starting from "3", it shows 2
     * after one second, 1 after two, and captures after three.
     */
    public Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // The text must be a plain integer, or parseInt throws.
            int number = Integer.parseInt(timerText.getText().toString());
            number--;

            if (number > 0) {
                timerText.setText("" + number);
                handler.postDelayed(this, 1000);
            } else {
                handler.removeCallbacks(runnable);

                // Skips the capture when the timer layout has been hidden meanwhile.
                if (timerLayout.getVisibility() != View.VISIBLE)
                    return;

                timerLayout.setVisibility(View.INVISIBLE);

                boolean toPhoto = false;

                // A capture needs a ready surface, storage permission and mounted external
                // storage. It reopens the camera first when needed.
                if (surfaceReady) {
                    String[] perms = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                    if (ensurePermissions(perms))
                    {
                        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                            showMessage(getString(R.string.nophoto), 1000 * 3, true);
                        } else {
                            if (!cameraOpened)
                                cameraOpened = openCamera(surfaceHolder, cameraFacing, zoomValue, true, true);
                            if (cameraOpened) {
                                messageText.setText(getString(R.string.saveok));
                                CameraController controller = CameraController.instance;
                                Camera camera = controller.camera;
                                // The controller receives the views to update and the current
                                // rotation before takePicture, and it is used only while it is
                                // previewing.
                                if (camera != null && controller.previewing) {
                                    controller.messageView = messageText;
                                    controller.thumbnailView = savedImageView;
                                    CameraController.orientation = orientation;
                                    camera.takePicture(controller.shutterCallback, null, controller.pictureCallback);
                                }
                                toPhoto = true;
                            }
                        }
                    }
                }

                if (!toPhoto)
                    return;

                // Runs only when the camera was open. It goes through the controller's flash
                // toggle, then schedules PhotoTimerTask with this activity one second later.
                CameraController.instance.toggleFlash(ledButton);

                new Handler().postDelayed(new PhotoTimerTask(Magnifying.this), 1000);
            }
        }
    };

    /**
     * Loads the stored state once the agreement is accepted and the views exist, because it writes
     * to brightnessSeekBar and the ad listener uses redPointView. It is called from onCreate, or
     * from onActivityResult after the agreement screen returns.
     */
    public final void initSettings() {
        try {
            AppInfo.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (orientationListener == null) {
            orientationListener = new OrientationListener(this, SensorManager.SENSOR_DELAY_NORMAL);
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
        }

        SettingsStore.context = this;
        // key 15: rear camera zoom, key 14: front camera zoom
        String rearZoom = SettingsStore.getSetting(15);
        if (rearZoom.isEmpty()) {
            // When key 15 is empty, the first row of the zoomsetup table, created if missing,
            // seeds the rear zoom. With no row, zoomValue keeps its default of 500, and the result
            // is written to key 15 either way.
            Cursor cursor = database.createAndQuery("create table if not exists zoomsetup(ID integer primary key,value integer)", "select value from zoomsetup limit 0,1");
            if (cursor.moveToFirst())
                zoomValue = cursor.getInt(cursor.getColumnIndex("value"));
            cursor.close();

            rearZoom = "" + zoomValue;

            SettingsStore.putSetting(rearZoom, 15);
        } else {
            zoomValue = Integer.parseInt(rearZoom);
        }

        // The front camera zoom defaults to the rear value the first time.
        String frontZoom = SettingsStore.getSetting(14);
        if (frontZoom.isEmpty()) {
            frontZoom = "" + zoomValue;
            SettingsStore.putSetting(frontZoom, 14);
        }

        // key 13: screen brightness
        String brightness = SettingsStore.getSetting(13);
        // Brightness defaults to 70 and is clamped to 20..100, so a stored "5" becomes 20. Setting
        // the progress fires the brightness listener, which applies and stores it.
        int progress = 70;
        if (!brightness.isEmpty()) {
            progress = Integer.valueOf(brightness);
        }
        progress = progress < 20 ? 20 : progress;
        progress = progress > 100 ? 100 : progress;
        brightnessSeekBar.setProgress(progress);

        // Event 1 shows the red dot on the menu button. When an upgrade is flagged and not yet
        // done, it opens a dialog whose result returns as request 7, which starts the Update
        // activity.
        adManager = new AdManager();
        AdManager.adListener = new AdManager.AdListener() {
            @Override
            public void onAdEvent(int event, String tag) {
                if (event == 1) {
                    redPointView.setVisibility(View.VISIBLE);

                    if (AppInfo.upgradeFlag.equals("Y")) {
                        if (!AppInfo.upgraded) {
                            SettingsStore.showDialog(Magnifying.this, getString(R.string.upload_titletxt), AppInfo.upgradeMessage, getString(R.string.button_upload), getString(R.string.button_cancel), 2, String.valueOf(7), 7);
                        }
                    }

                }
            }
        };
    }

    /**
     * Sends a zoom to the camera and keeps the slider and stored setting in step with the value
     * the camera accepted.
     */
    public final void applyZoom(int value, int facing)
    {
        int zoom = value;

        // A requested 0 becomes 1. Sliding to 0 therefore sets the slider back to 1.
        if (value == 0) zoom = 1;

        CameraController controller = CameraController.instance;
        Camera camera = controller.camera;
        // setZoom returns the zoom actually applied, which may differ from the request. Without a
        // previewing camera the request is kept as is.
        if (camera != null && controller.previewing)
            zoom = controller.configManager.setZoom(camera, zoom, true);

        // The flag is set only when setProgress will run. That setProgress call fires the
        // listener, which skips applyZoom and clears the flag, so no recursion occurs.
        if (zoom != value || zoomSeekBar.getProgress() != zoom)
        {
            ignoreProgressChange = true;
            zoomSeekBar.setProgress(zoom);
        }
        zoomValue = zoom;
        // Stored under key 15 for the rear camera (facing 0) and key 14 for the front.
        SettingsStore.putSetting("" + zoom, facing == 0 ? 15 : 14);
    }
    /**
     * Builds every view and listener, creates the CameraController once, then either starts the
     * agreement screen or loads settings. The camera itself opens later in surfaceCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_magnifying);

        // The database path must be set before open.
        AppDatabase.dbPath = getFilesDir().getPath();

        database = new AppDatabase();

        database.open();

        // A missing zoomsetup table, or a failed query, resets key 10 to "0", so the agreement
        // screen is shown again.
        boolean tableExists;
        try {
            String sql = "select count(*) as c from sqlite_master where type ='table' and name ='zoomsetup' ";
            Cursor cursor = AppDatabase.db.rawQuery(sql, null);
            int count = cursor.moveToNext() ? cursor.getInt(0) : 0;
            cursor.close();
            tableExists = count > 0;
        } catch (Exception e) {
            tableExists = false;
        }

        // key 10: "1" once the user agreement has been accepted
        if (!tableExists)
            SettingsStore.putSetting("0", 10);

        // Any value other than "0", including an empty one, is normalised to "1". Only "0" leads
        // to the agreement screen below.
        if (!SettingsStore.getSetting(10).equals("0"))
            SettingsStore.putSetting("1", 10);

        redPointView = (ImageView) findViewById(R.id.redpoin);
        redPointView.setVisibility(View.GONE);

        // Opens the settings screen with request 8. On return, applyViewfinderSettings rereads the
        // overlay options.
        ImageButton menuBtn = (ImageButton) findViewById(R.id.menubtn);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Magnifying.this, Setting.class);
                startActivityForResult(intent, 8);
                redPointView.setVisibility(View.GONE);

            }
        });

        // Visible only in live mode. It starts the timed-photo flow, with a permission dialog if
        // storage access is missing.
        saveButton = (Button) findViewById(R.id.button2);
        saveButton.setVisibility(View.INVISIBLE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!surfaceReady)
                    return;

                startDelayPhoto(true);
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancelbtn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(runnable);
                timerLayout.setVisibility(View.INVISIBLE);
            }
        });

        // Hides or shows the viewfinder and the bottom panel together. The back key also restores
        // them.
        overlayToggleButton = (ImageButton) findViewById(R.id.button3);
        overlayToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewfinder.getVisibility() == View.VISIBLE) {
                    viewfinder.setVisibility(View.INVISIBLE);
                    overlayToggleButton.setBackgroundResource(R.drawable.corners_black);
                    bottomLayout.setVisibility(View.INVISIBLE);
                } else {
                    viewfinder.setVisibility(View.VISIBLE);
                    overlayToggleButton.setBackgroundResource(R.color.transparent);
                    bottomLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // The flash needs FEATURE_CAMERA_FLASH and an open camera, which is opened lazily in the
        // current mode. Any exception from the toggle is swallowed.
        ledButton = (ImageButton) findViewById(R.id.led_image);
        ledButton.setTag(R.id.tag_first, "0");
        ledButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!surfaceReady)
                    return;
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    showMessage(getString(R.string.noled), 1000 * 3, true);
                } else {
                    try {
                        if (!cameraOpened)
                            cameraOpened = openCamera(surfaceHolder, cameraFacing, zoomValue, liveMode, true);
                        if (!cameraOpened)
                            return;

                        CameraController.instance.toggleFlash(ledButton);
                    } catch (Exception e) {

                    }
                }
            }
        });

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        viewPager = (ViewPager)findViewById(R.id.viewPager);
        viewPager.setVisibility(View.INVISIBLE);

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // The pager page is created in code rather than inflated. ScaleType MATRIX makes the
        // shared matrix decide placement. Tag 0 blocks pinch scaling, because onScale acts only
        // while the tag differs from Integer 0.
        imageview = new ImageView(this);
        imageview.setImageResource(R.drawable.none);
        imageview.setTag(R.id.tag_first,0);
        imageview.setScaleType(ImageView.ScaleType.MATRIX);
        matrix = new Matrix();
        matrix.setScale(1,1);
        imageview.setImageMatrix(matrix);
        imageview.setVisibility(View.INVISIBLE);

        // Receives every event that onTouch forwards.
        scaleDetector = new ScaleGestureDetector(this, this);

        // onTouch receives all pager touches and decides per event whether the pager itself also
        // sees them.
        viewPager.setAdapter(new PreviewPagerAdapter());
        viewPager.setOnTouchListener(this);
        viewPager.setOnPageChangeListener(this);
        viewPager.setCurrentItem(0);

        zoomHintLayout = (RelativeLayout) findViewById(R.id.scaleexplorlayout);
        zoomHintLayout.setVisibility(View.INVISIBLE);
        zoomHintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomHintLayout.setVisibility(View.INVISIBLE);
            }
        });

        // Switches between live and still mode. Stopping resets the image to identity scale, and
        // starting tries to restart the existing camera before reopening it.
        previewButton = (ImageButton) findViewById(R.id.previewbtn);
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!surfaceReady)
                    return;

                // Entering still mode shows the photo button and hides the timed-photo button.
                if (CameraController.instance.previewing) {
                    matrix.setScale(1,1);
                    imageview.setImageMatrix(matrix);
                    CameraController.instance.stopPreview();
                    previewButton.setImageResource(R.drawable.previewoff);
                    photoButton.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.INVISIBLE);

                    // key 12: "1" once the zoom hint has been shown
                    String hintShown = SettingsStore.getSetting(12);

                    // Key 12 makes the zoom hint appear only the first time still mode is entered.
                    if (!hintShown.equals("1")) {
                        SettingsStore.putSetting("1", 12);
                        zoomHintLayout.setVisibility(View.VISIBLE);
                    }
                    // liveMode is cleared before the slider reset, so the listener takes the still
                    // branch. The pager is not visible yet, so the reset does not rescale the
                    // image. The slider then means image zoom from 1x at 0 to 6x at 500.
                    liveMode = false;
                    focusRatioX = 0;
                    focusRatioY = 0;
                    // Clearing the focus ratios means the next slider rescale is not shifted
                    // toward an earlier pan position.
                    zoomSeekBar.setProgress(0);
                    zoomSeekBar.setMax(500);
                    viewPager.setVisibility(View.VISIBLE);

                } else {

                    viewPager.setVisibility(View.INVISIBLE);
                    imageview.setVisibility(View.INVISIBLE);
                    zoomHintLayout.setVisibility(View.INVISIBLE);
                    photoButton.setVisibility(View.INVISIBLE);

                    // A failed restart, or a missing camera, falls through to a full openCamera.
                    // The method returns early only when the restart succeeded.
                    boolean previewRestarted = true;
                    if (CameraController.instance.camera != null) {
                        try {
                            CameraController.instance.startPreview();

                            zoomSeekBar.setMax(CameraController.instance.getMaxZoom());

                            applyZoom(zoomValue, cameraFacing);

                            previewButton.setImageResource(R.drawable.previewon);
                            ledButton.setVisibility(cameraFacing == 0 ? View.VISIBLE : View.INVISIBLE);
                            saveButton.setVisibility(View.VISIBLE);
                            liveMode = true;
                        }catch (Exception exception)
                        {
                            previewRestarted = false;
                        }
                    }

                    if (previewRestarted && CameraController.instance.camera != null)
                        return;

                    cameraOpened = openCamera(surfaceHolder, cameraFacing, zoomValue, true, true);
                }
            }
        });

        // In live mode a change goes to the camera through applyZoom. In still mode it rescales
        // the image about the screen centre.
        zoomSeekBar = (SeekBar) findViewById(R.id.seekBar1);
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if (liveMode) {
                    if (!ignoreProgressChange)
                        applyZoom(progress, cameraFacing);
                } else {
                    if (viewPager.getVisibility() == View.VISIBLE)
                    {
                        if (!ignoreProgressChange && !zooming)
                        {
                            zooming = true;
                            RectF rfBegin = getImageRect(imageview);
                            // Progress 0..500 maps to 1x..6x. Example: 250 gives a scale of 3.5.
                            float scale = (progress / 100.0f) + 1.0f;
                            matrix.setScale(scale,scale,screenWidth/2.0f,screenHeight/2.0f);
                            RectF rfdst = getImageRect(imageview);

                            // After a pan, focusRatioX and focusRatioY hold the fraction of the
                            // image that sat at the screen centre. The shift is derived from where
                            // that fraction lands on the scaled image relative to its current left
                            // and top edges.
                            float translateX = 0,translateY = 0;
                            if (focusRatioX != 0)
                            {
                                translateX = (rfdst.width() * focusRatioX) - (screenWidth/2.0f);

                                if (Math.abs(translateX) < Math.abs(rfdst.left))
                                    translateX = Math.abs(rfdst.left)-Math.abs(translateX);
                                else if (Math.abs(translateX) > Math.abs(rfdst.left))
                                    translateX = 0-(Math.abs(translateX)-Math.abs(rfdst.left));
                            }

                            if (focusRatioY != 0) {
                                translateY = (rfdst.height() * focusRatioY) - (screenHeight / 2.0f);

                                if (Math.abs(translateY) < Math.abs(rfdst.top))
                                    translateY = Math.abs(rfdst.top)-Math.abs(translateY);
                                else if (Math.abs(translateY) > Math.abs(rfdst.top))
                                    translateY = 0-(Math.abs(translateY)-Math.abs(rfdst.top));
                            }

                            // No shift along an axis where the image did not exceed the screen
                            // before rescaling.
                            if (rfBegin.width() <= screenWidth)
                                translateX = 0;
                            if (rfBegin.height() <= screenHeight)
                                translateY = 0;

                            if (translateX != 0 || translateY != 0)
                                matrix.postTranslate(translateX, translateY);
                            // The clamp runs last, so any shift still leaves the image covering
                            // the screen, or centred when it is smaller.
                            keepImageInBounds(screenWidth,screenHeight);

                            imageview.setImageMatrix(matrix);
                            zooming = false;

                        }
                    }
                }

                // Cleared after every callback, so only the one programmatic change is skipped.
                ignoreProgressChange = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Progress 1..100 sets the window brightness in hundredths, so 70 gives 0.7. The value is
        // stored under key 13.
        brightnessSeekBar = (SeekBar) findViewById(R.id.brightnessbar);
        brightnessSeekBar.setMax(100);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if (!ignoreProgressChange) {
                    if (window == null)
                        window = getWindow();
                    if (windowParams == null)
                        windowParams = window.getAttributes();

                    // Progress 0 is raised to 1, giving 0.01 rather than 0.
                    progress = progress < 1 ? 1 : progress;
                    progress = progress > 100 ? 100 : progress;
                    windowParams.screenBrightness = progress / 100.0f;
                    window.setAttributes(windowParams);

                    SettingsStore.putSetting(String.valueOf(progress), 13);
                }

                ignoreProgressChange = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Shown only when more than one camera exists. It flips the facing, releases the camera
        // and reopens it with that facing's stored zoom.
        selfieButton = (ImageButton) findViewById(R.id.selphotobtn);
        selfieButton.setVisibility(View.GONE);
        selfieButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!surfaceReady)
                    return;

                String[] perms = new String[]{"android.permission.CAMERA"};
                if (!ensurePermissions(perms))
                {
                    return;
                }

                // Facing 0 is rear and facing 1 is front.
                cameraFacing = cameraFacing == 0 ? 1 : 0;

                CameraController.instance.stopPreview();
                CameraController.instance.release();
                // Key 15 holds the rear zoom and key 14 the front. With no stored value, the
                // current zoomValue is reused.
                String savedZoom = SettingsStore.getSetting(cameraFacing == 0 ? 15 : 14);

                if (!savedZoom.isEmpty())
                    zoomValue = Integer.parseInt(savedZoom);

                cameraOpened = openCamera(surfaceView.getHolder(), cameraFacing, zoomValue, true, true);
            }
        });

        // Visible only in still mode. It saves the visible part of the image, with a dialog if
        // storage access is missing.
        photoButton = (ImageButton) findViewById(R.id.photobtn);
        photoButton.setVisibility(View.INVISIBLE);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveImageFrom(Magnifying.this,true);
            }
        });

        // Camera.getNumberOfCameras counts every camera on the device.
        if (Camera.getNumberOfCameras() > 1)
            selfieButton.setVisibility(View.VISIBLE);

        // Thumbnail of the last saved crop. Its tag is the saved image name set in
        // saveCurrentImage.
        savedImageView = (ImageView) findViewById(R.id.imageView1);
        savedImageView.setVisibility(View.GONE);
        savedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The media store lookup matches by display name alone. Query failures count as
                // "not found".
                String imageName = savedImageView.getTag().toString();

                // look the saved image up in the media store by its display name
                boolean bExists = false;
                try {
                    Uri uri = SettingsStore.imagesUri();
                    String[] projection = {MediaStore.Images.Media.DISPLAY_NAME};
                    String where = MediaStore.Images.Media.DISPLAY_NAME + "=?";
                    String[] selectionArgs = {imageName};
                    ContentResolver contentResolver = Magnifying.this.getContentResolver();
                    Cursor cursor = contentResolver.query(uri, projection, where, selectionArgs, null);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.close();
                            bExists = true;
                        } else {
                            cursor.close();
                        }
                    }
                } catch (Exception e) {

                }

                // When the file is gone, a message is shown and the stale thumbnail is hidden.
                if (!bExists) {
                    Magnifying.this.showMessage(Magnifying.this.getString(R.string.imageisnoexists), 1000 * 3, true);
                    v.setVisibility(View.INVISIBLE);
                    return;
                }

                // Opens the image viewer with request 5. A result of 5 hides the thumbnail.
                Intent intent = new Intent();
                intent.putExtra("imageslist", imageName);
                intent.putExtra("brightness", brightnessSeekBar.getProgress());
                intent.setClass(Magnifying.this, Bitimageform.class);
                Magnifying.this.startActivityForResult(intent, 5);
            }
        });

        timerLayout = (RelativeLayout) findViewById(R.id.timerlayout);
        timerLayout.setVisibility(View.INVISIBLE);

        timerText = (TextView) findViewById(R.id.timertext);

        topLayout = (LinearLayout) findViewById(R.id.toplayout);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottomlayout);
        buttonLayout = (RelativeLayout) findViewById(R.id.btnlayout);
        viewfinder = (ViewfinderView) findViewById(R.id.viewfinder_view);

        // The CameraController is created only when no instance exists, with the application
        // context and the pager image.
        if (CameraController.instance == null)
            CameraController.instance = new CameraController(getApplication(), imageview);

        surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        surfaceHolder = surfaceView.getHolder();
        // PUSH_BUFFERS is required for camera preview on very old platform versions and is ignored
        // on newer ones.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(this);

        exitHint = (TextView) findViewById(R.id.exittishi);
        exitHint.setVisibility(View.GONE);

        messageText = (TextView) findViewById(R.id.tishitext);
        messageText.setVisibility(View.GONE);

        permissionLayout = (RelativeLayout) findViewById(R.id.permissionlayout);
        permissionLayout.setVisibility(View.INVISIBLE);

        // Uses showHint false, so a missing camera permission is requested (code 60) instead of
        // only showing the hint.
        grantButton = (Button) findViewById(R.id.enabledperbtn);
        grantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!surfaceReady)
                    return;

                cameraOpened = openCamera(surfaceHolder, cameraFacing, zoomValue, true, false);
            }
        });

        // Until key 10 is "1", the agreement screen runs with request 4. initSettings and the
        // camera opening then wait for its result.
        String agreement = SettingsStore.getSetting(10);
        if (!agreement.equals("1")) {
            firstRun = true;
            Intent intent = new Intent();
            intent.setClass(this, Agree.class);
            startActivityForResult(intent, 4);
        } else {
            firstRun = false;
            initSettings();
        }

    }

    /**
     * Releases the camera and the orientation listener, then ends the process, which also resets
     * every static field such as firstRun, cameraStarted and the controller instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        CameraController.instance.release();
        CameraController.instance.camera = null;

        if (orientationListener != null)
            orientationListener.disable();

        System.gc();

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // surfaceReady is cleared in surfaceDestroyed, so the camera reopens and the orientation
        // listener it disabled is enabled again each time the surface is recreated.
        if (!surfaceReady) {
            surfaceReady = true;

            // During the agreement flow the camera is opened from onActivityResult instead.
            if (!firstRun) {
                cameraOpened = openCamera(holder, cameraFacing, zoomValue, liveMode, true);
                if (orientationListener.canDetectOrientation())
                    orientationListener.enable();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Resets the icons and releases the camera so it is free while the surface is gone. Before
     * initSettings runs, orientationListener is null and the resulting exception is swallowed
     * here.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            surfaceReady = false;
            ledButton.setImageResource(R.drawable.ledoff);
            previewButton.setImageResource(R.drawable.previewoff);

            // cameraOpened is cleared so the next surfaceCreated opens the camera again.
            if (cameraOpened) {
                CameraController.instance.stopPreview();
                CameraController.instance.release();
                cameraOpened = false;
            }

            orientationListener.disable();
        } catch (Exception e) {

        }
    }

    /**
     * Request codes: 4 agreement, 5 image viewer, 6 delay picker, 7 upgrade dialog, 8 settings, 80
     * and 90 storage dialogs, 63 and 73 app settings after a fast denial. A result code equal to
     * the request code signals acceptance.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            // Any result other than 4 from the agreement screen closes the activity.
            case 4:
            {
                if (resultCode == 4)
                {
                    initSettings();
                    if (surfaceReady)
                        cameraOpened = openCamera(surfaceHolder, cameraFacing, zoomValue, true, true);
                    firstRun = false;
                }
                else
                {
                    this.finish();
                }
            }
            break;
            case 5:
            {
                if (resultCode == 5)
                    savedImageView.setVisibility(View.INVISIBLE);
            }
            break;
            case 6:
            {
                if (resultCode == 6) {
                    Bundle bundle = data.getExtras();
                    if (bundle == null)
                        return;

                    // The returned text is the countdown start in seconds, and the first tick
                    // comes one second later.
                    timerText.setText(bundle.getString("resultvalue"));
                    timerLayout.setVisibility(View.VISIBLE);
                    handler.postDelayed(runnable, 1000);
                }
            }
            break;
            case 8:
            {
                applyViewfinderSettings();
            }
            break;
            case 7:
            {
                if (resultCode == 7)
                {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.setClass(this,Update.class);
                    startActivity(intent);
                }
            }
            break;
            case 73:
            {
                if (ensurePermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}))
                {
                    SettingsStore.showDialog(this,getString(R.string.MessageTitle),"已成功授权，现在可以进行操作了","","",2,"",0);
                }
            }
            break;
            // The dialogs return 80 for the timed photo and 90 for saving the crop. The retry
            // passes false, so the permission is requested directly under code 70.
            case 80:
            case 90:
            {
                if (resultCode == 80)
                {
                    startDelayPhoto(false);
                }else if (resultCode == 90)
                {
                    saveCurrentImage(false);
                }
            }
            break;
            case 63:
            {
                // After returning from the system settings page, the camera permission is
                // rechecked 500 ms later, and the camera is opened if it is now granted.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (checkPermissionsFor(Magnifying.this, new String[]{"android.permission.CAMERA"}))
                        {
                            if (surfaceReady)
                                cameraOpened = openCamera(surfaceHolder, cameraFacing, zoomValue, true, true);
                        }
                    }
                }, 500);
            }
            break;
        }
    }


    /**
     * Fed from onTouch for every pager event.
     */
    public ScaleGestureDetector scaleDetector = null;
    /**
     * Pinch-scales the still image about the screen centre, clamps the placement, and mirrors the
     * result onto the zoom slider.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scale = detector.getScaleFactor();
        if (!imageview.getTag(R.id.tag_first).equals(0))
        {
            // shownScale is the current displayed width in screen widths. The pinch factor is cut
            // so the result stays between 1x and 6x. Example: shownScale 5 with a factor of 1.5
            // would reach 7.5, so the factor becomes 1.2.
            float shownScale = getImageRect(imageview).width()/screenWidth;

            float newScale = shownScale * scale;

            if (newScale > 6.0f)
            {
                scale = 6.0f/shownScale;
            }else if (newScale < 1.0f)
            {
                scale = 1.0f/shownScale;
            }

            matrix.postScale(scale,scale,screenWidth/2.0f,screenHeight/2.0f);
            keepImageInBounds(screenWidth,screenHeight);
            imageview.setImageMatrix(matrix);

            // The slider uses the same mapping as its listener: an image 3.5 screen widths wide
            // gives 350 - 100 = 250.
            ignoreProgressChange = true;
            int ipercent = (int)(getImageRect(imageview).width()/screenWidth*100.0f) - 100;
            zoomSeekBar.setProgress(ipercent);
            // An unchanged progress fires no callback to clear the flag.
            ignoreProgressChange = false;
        }


        return true;
    }

    /**
     * Returning true tells the detector to keep delivering this gesture.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (zoomHintLayout.getVisibility() == View.VISIBLE)
            zoomHintLayout.setVisibility(View.INVISIBLE);
        return true;
    }

    /**
     * When a pinch leaves the image narrower than the screen, it is scaled back to fit the width.
     * Example: 900 wide on a 1000 screen scales by about 1.11. Scaling about the origin is fine
     * because keepImageInBounds re-centres afterwards.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        RectF rf = getImageRect(imageview);

        // Comparing ceilings ignores sub-pixel shortfalls such as 999.6 against 1000.
        if (Math.ceil(rf.width()) < Math.ceil(screenWidth))
        {
            float fitScale = screenWidth/rf.width();

            matrix.postScale(fitScale,fitScale);
            keepImageInBounds(screenWidth,screenHeight);
            imageview.setImageMatrix(matrix);
        }
    }

    /**
     * lastTouchX and lastTouchY hold the average finger position from the previous event.
     * lastPointerCount is reset on up or cancel so the next gesture reseeds them.
     */
    public float lastTouchX;
    public float lastTouchY;
    public int lastPointerCount;
    /**
     * Set by onPageScrolled. The image pans only when the pager has no scroll offset.
     */
    public boolean atPageStart = false;
    /**
     * Recomputed for each event to decide whether the pager also gets it.
     */
    public boolean allowPagerTouch = false;
    /**
     * Pans the still image with the average position of all fingers and lets the pager and pinch
     * detector see the event as well. It always consumes the event.
     */
    public boolean onTouch(View view, MotionEvent rawEvent)
    {
        int pointCount = rawEvent.getPointerCount();
        float totalX = 0;
        float totalY = 0;
        for (int i = 0; i < pointCount; i++) {
            totalX += rawEvent.getX(i);//计算所有手指x坐标的总和
            totalY += rawEvent.getY(i);//计算所有手指y坐标的总和
        }
        float currentX = totalX / pointCount;//计算所有手指x坐标的平均值
        float currentY = totalY / pointCount;//计算所有手指y坐标的平均值
        // Reseeding when the finger count changes stops the centroid jump from becoming a pan
        // step.
        if (pointCount != lastPointerCount)//如果中途有手指放下或抬起
        {
            lastTouchX = currentX;//让上一个触摸点x坐标等于当前触摸点x坐标
            lastTouchY = currentY;//让上一个触摸点y坐标等于当前触摸点y坐标
        }
        allowPagerTouch = true;
        lastPointerCount = pointCount;
        switch (rawEvent.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float dX = (currentX - lastTouchX);//计算x偏移量
                float dY = (currentY - lastTouchY);//计算y偏移量

                lastTouchX = currentX;//让上一个触摸点x坐标等于当前触摸点x坐标
                lastTouchY = currentY;//让上一个触摸点y坐标等于当前触摸点y坐标


                if (imageview.getDrawable() != null)
                {
                    RectF rf = getImageRect(imageview);

                    // The pager gets the event when the image is no wider than the screen, when it
                    // sits at its left edge dragging right or its right edge dragging left, or
                    // when the pager is mid-scroll.
                    allowPagerTouch = false;
                    if (rf.width() <= screenWidth)
                    {
                        allowPagerTouch = true;
                    }

                    // An axis that fits on screen cannot pan.
                    if(rf.width() <= screenWidth)
                        dX = 0;
                    if (rf.height() <= screenHeight)
                        dY = 0;
                    if(dX != 0 || dY != 0) {
                        if (atPageStart) {
                            matrix.postTranslate(dX, dY);
                            keepImageInBounds(screenWidth, screenHeight);
                            imageview.setImageMatrix(matrix);

                            // Stores the centre point as a fraction of the image. Example: width
                            // 3000 with left -1000 on a 1000 screen gives (1000 + 500) / 3000 =
                            // 0.5, which the slider rescale uses.
                            RectF rftr = getImageRect(imageview);

                            float centerX = Math.abs(rftr.left) + (screenWidth / 2.0f);
                            focusRatioX = centerX / rftr.width();

                            float centerY = Math.abs(rftr.top) + (screenHeight / 2.0f);
                            focusRatioY = centerY / rftr.height();
                        }
                    }

                    // Exact comparisons work because keepImageInBounds snaps the edges to 0 and to
                    // the screen width.
                    if (rf.left == 0 && dX > 0) {
                        allowPagerTouch = true;
                    }

                    if (rf.right == screenWidth && dX < 0) {
                        allowPagerTouch = true;
                    }

                    if (!atPageStart)
                        allowPagerTouch = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                lastPointerCount = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                lastPointerCount = 0;
                break;
        }
        // The pinch detector always receives the event, even when the pager does not.
        if (allowPagerTouch)
            viewPager.onTouchEvent(rawEvent);
        scaleDetector.onTouchEvent(rawEvent);
        return true;
    }

    public float focusRatioX = 0;
    public float focusRatioY = 0;
    /**
     * Zero pixel offset means the pager is settled on its page.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        atPageStart = positionOffsetPixels == 0;
    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * A one-page adapter that adds and removes the shared imageview.
     */
    public class PreviewPagerAdapter extends PagerAdapter
    {
        @Override
        public void destroyItem(View container, int position, Object object)
        {
            ((ViewPager)container).removeView(imageview);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1)
        {
            // The page object is the view itself, so identity is the test.
            return arg0 == arg1;

        }

        @Override
        public Object instantiateItem(View container, int position)
        {
            ((ViewPager) container).addView(imageview);
            return imageview;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }

    /**
     * Maps the drawable's intrinsic bounds through the activity matrix rather than the view's own
     * matrix. Example: a 1000x600 drawable under a plain 2x scale gives (0, 0, 2000, 1200).
     * Without a drawable the rect is empty.
     */
    public final RectF getImageRect(ImageView iv)
    {
        RectF rf = new RectF();
        Drawable d = iv.getDrawable();
        if (d != null)
        {
            // Intrinsic size can be -1 for drawables without one, which would give a negative
            // rect.
            rf.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rf);
        }

        return rf;
    }

    /**
     * Shifts the image per axis so that a side at least as large as the viewport leaves no gap at
     * either edge, and a smaller side is centred.
     */
    public final void keepImageInBounds(float imageviewWidth,float imageviewHeight)
    {
        float deltaX=0,deltaY=0;

        RectF rf = getImageRect(imageview);

        // Example: width 2000 in a 1000 viewport with left 200 gets a deltaX of -200. With right
        // 800 instead, it gets 1000 - 800 = 200.
        if(rf.width()>=imageviewWidth)
        {
            deltaX = 0;
            if(rf.left>0)
            {
                deltaX = -rf.left;
            }
            if(rf.right<imageviewWidth)
            {
                deltaX =imageviewWidth - rf.right;
            }
        }

        if(rf.height()>=imageviewHeight)
        {
            deltaY = 0;
            if(rf.top>0)
            {
                deltaY = -rf.top;
            }
            if(rf.bottom<imageviewHeight)
            {
                deltaY = imageviewHeight-rf.bottom;
            }
        }

        // Centring example: width 800 with right 800 gives 500 - 800 + 400 = 100, so the image
        // spans 100..900.
        if(rf.width()<imageviewWidth)
        {
            deltaX = (imageviewWidth*0.5f)-rf.right+(0.5f*rf.width());
        }
        if(rf.height()<imageviewHeight)
        {
            deltaY = (imageviewHeight*0.5f)-rf.bottom+(0.5f*rf.height());
        }
        if (deltaX != 0 || deltaY != 0)
             matrix.postTranslate(deltaX, deltaY);
    }


    /**
     * Static pass-through to ensurePermissions on the given activity.
     */
    public static boolean checkPermissionsFor(Magnifying activity,String[] perms)
    {
        return activity.ensurePermissions(perms);
    }

    public static boolean saveImageFrom(Magnifying activity,boolean withDialog)
    {
       return activity.saveCurrentImage(withDialog);
    }

    /**
     * Holds the request start time, which onRequestPermissionsResult replaces with the elapsed
     * milliseconds.
     */
    public long permissionRequestTime = 0;
    /**
     * Returns true when every permission is already granted, including for an empty array.
     * Otherwise it requests the missing ones unless checkOnly is set, and returns false.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public final boolean requestPermissionsIfNeeded(String[] permissions,boolean checkOnly, int requestcode) {
        List<String> permissionsNeeded = new ArrayList<String> ();

        for (String s:permissions) {
            int result = checkSelfPermission(s);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(s);
            }
        }

        // Only the missing permissions are requested, so already granted ones produce no prompt.
        if (permissionsNeeded.size() == 0)
            return true;

        if (!checkOnly) {
            String[] pers = new String[permissionsNeeded.size()];
            permissionsNeeded.toArray(pers);
            permissionRequestTime = System.currentTimeMillis();
            requestPermissions(pers, requestcode);
        }

        return false;
    }

    /**
     * Before Android M permissions are granted at install, so this returns true. From M onward it
     * only checks and never prompts.
     */
    public final boolean ensurePermissions(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return requestPermissionsIfNeeded(permissions,true,0);
        }

        return true;
    }

    /**
     * Returns true for an empty result array, which is what a cancelled request delivers.
     */
    public final boolean allGranted(int[] grantResults) {
        for (int granted : grantResults) {
            if (granted == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when every permission warrants a rationale. An empty array gives true.
     */
    public final boolean shouldShowRationale(String[] permissions) {
        boolean result = true;
        for (String permission:permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,permission)) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Code 60 is the camera request from openCamera, and code 70 is the storage request from the
     * photo and save flows. A denial without rationale that returns within 800 ms is treated as
     * denied without a dialog and opens the app settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        messageText.setText("");
        // Turns the start time into the elapsed time of the request.
        permissionRequestTime = System.currentTimeMillis() - permissionRequestTime;
        switch (requestCode)
        {
            case 60:
            {
                if (allGranted(grantResults)) {
                    if (surfaceReady)
                        cameraOpened = openCamera(surfaceHolder, cameraFacing, zoomValue, true, true);
                }else
                {
                    // When the system would no longer show a rationale and the answer was fast,
                    // the user is sent to the app details page. Its return comes back as request
                    // 63.
                    if (!shouldShowRationale(permissions))
                    {
                        if (permissionRequestTime < 800) //fast deny
                        {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 63);
                        }
                    }
                }
            }
            break;
            case 70:
            {
                if (allGranted(grantResults)) {
                    SettingsStore.showDialog(Magnifying.this,getString(R.string.MessageTitle),"已授权，现在可以进行操作了","","",2,"",0);
                } else
                {
                    if (!shouldShowRationale(permissions)) {
                        if (permissionRequestTime < 800) //fast deny
                        {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent,73);
                        }

                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The first press restores hidden panels. The next press shows the exit
        // hint for 3 seconds. A further press while the hint is visible falls through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (bottomLayout.getVisibility() != View.VISIBLE) {
                viewfinder.setVisibility(View.VISIBLE);
                overlayToggleButton.setBackgroundResource(R.color.transparent);
                bottomLayout.setVisibility(View.VISIBLE);
                return true;
            }
            if (exitHint.getVisibility() != View.VISIBLE) {
                exitHint.setVisibility(View.VISIBLE);
                messageText.setVisibility(View.INVISIBLE);
                permissionLayout.setVisibility(View.INVISIBLE);
                // After three seconds the hint is removed, and the permission panel returns if the
                // camera is still not granted.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        exitHint.setVisibility(View.GONE);
                        if (!Magnifying.this.ensurePermissions(new String[]{"android.permission.CAMERA"}))
                            permissionLayout.setVisibility(View.VISIBLE);
                    }
                }, 1000 * 3);
                return true;
            }
            exitHint.setVisibility(View.GONE);
        }

        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Crops the on-screen part of the still image to a bitmap and saves it. Returns false when a
     * permission step is pending or there is no drawable.
     */
    public final boolean saveCurrentImage(boolean withDialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] perms = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
            if (!ensurePermissions(perms))
            {
                // withDialog shows a dialog first, whose result returns as request 90. Without it,
                // permission is requested directly under code 70.
                if (withDialog) {
                    SettingsStore.showDialog(this, getString(R.string.MessageTitle), getString(R.string.Savepimage_tishi), getString(R.string.setpermission), getString(R.string.button_cancel), 3, "", 90);
                    return false;
                }else{
                    if (!requestPermissionsIfNeeded(perms, false, 70)) {
                        return false;
                    }
                }
            }
        }

        // Without a drawable there is nothing to crop.
        if (imageview.getDrawable() == null)
            return false;

        messageText.setText(getString(R.string.saveok));

        RectF shownRect = getImageRect(imageview);
        Bitmap bitmap = ((BitmapDrawable) imageview.getDrawable()).getBitmap();

        // The scale is the displayed width in screen widths, and the crop offsets divide screen
        // coordinates back by it.
        float scale = shownRect.width()/screenWidth;

        // crop the part of the bitmap that is currently visible on screen
        int bx = (int)(shownRect.left/scale);
        // Example with a 1000-pixel bitmap on a 1000-pixel screen at 2x with left -600: bx = 300
        // and the width is 500, so the crop covers 300..800.
        bx = bx<0 ? 0-bx : bx;
        int bitmapWidth = (int)(screenWidth/scale);
        // The width is cut so the crop stays inside the bitmap, as createBitmap requires.
        bitmapWidth = (bitmapWidth+bx)>bitmap.getWidth() ? (bitmap.getWidth()-bx) : bitmapWidth;

        int by = (int)(shownRect.top/scale);
        by = by<0 ? 0-by : by;
        int bitmapHeight = (int)(screenHeight/scale);
        bitmapHeight = (bitmapHeight+by)>bitmap.getHeight() ? (bitmap.getHeight()-by) : bitmapHeight;

        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap,bx,by,bitmapWidth,bitmapHeight);

        // saveBitmap returns the stored name, or null on failure. Only a non-null name updates the
        // thumbnail and its tag.
        String imageName = SettingsStore.saveBitmap(getBaseContext(), croppedBitmap);

        if (imageName != null) {
            showMessage(null, 1000 * 3, true);
            savedImageView.setImageBitmap(croppedBitmap);
            savedImageView.setVisibility(View.VISIBLE);
            savedImageView.setTag(imageName);
        }

        return true;
    }

    /**
     * A null text keeps the current message. autoHide false leaves it visible until other code
     * hides it.
     */
    public final void showMessage(String str, int delay, boolean autoHide) {
        if (str != null)
            messageText.setText(str);
        messageText.setVisibility(View.VISIBLE);
        if (autoHide)
        {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    messageText.setVisibility(View.INVISIBLE);
                }
            }, delay);
        }
    }

    /**
     * Follows the same permission pattern as saveCurrentImage, with dialog result code 80. It then
     * opens the delay picker, whose result (request 6) starts the countdown.
     */
    public final void startDelayPhoto(boolean withDialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] perms = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
            if (!ensurePermissions(perms)) {
                if (withDialog) {
                    SettingsStore.showDialog(this, getString(R.string.MessageTitle), getString(R.string.Savepimage_tishi), getString(R.string.setpermission), getString(R.string.button_cancel), 3, "", 80);
                    return;
                }else{
                    if (!requestPermissionsIfNeeded(perms, false, 70)) {
                        return;
                    }
                }
            }

        }

        // REORDER_TO_FRONT reuses an existing picker instance.
        Intent intent = new Intent();
        intent.setClass(this, Delayphoto.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.startActivityForResult(intent, 6);
    }

    /**
     * hideDelay is in milliseconds. 0 or less leaves the layout visible.
     */
    public final void showPermissionHint(String t,int hideDelay) {

        if (t != null)
            grantButton.setText(t);


        permissionLayout.setVisibility(View.VISIBLE);

        // A zero or negative delay leaves the layout visible.
        if (hideDelay > 0)
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    permissionLayout.setVisibility(View.INVISIBLE);
                }
            }, hideDelay);
    }

    /**
     * Pushes the stored overlay options into static ViewfinderView fields and redraws the overlay.
     */
    public final void applyViewfinderSettings() {
        // key 1: viewfinder frame style, key 11: viewfinder colour scheme
        String typeValue = SettingsStore.getSetting(1);
        // An empty key 1 stores the current default frame style, so it is persisted from then on.
        if (!typeValue.equals("")) {
            ViewfinderView.frameStyle = Integer.parseInt(typeValue);
        } else {
            SettingsStore.putSetting(String.valueOf(ViewfinderView.frameStyle), 1);
        }

        // Values 2, 3 and 4 use the same colour for the mask and the button bar. Value 1 and any
        // other value use a translucent mask over a black bar. An empty key changes nothing.
        String colorValue = SettingsStore.getSetting(11);
        if (!colorValue.isEmpty()) {
            int color = Integer.parseInt(colorValue);
            switch (color) {
                case 2:
                    color = getResources().getColor(R.color.black);
                    buttonLayout.setBackgroundColor(color);
                    break;
                case 3:
                    color = getResources().getColor(R.color.Purple);
                    buttonLayout.setBackgroundColor(color);
                    break;
                case 4:
                    color = getResources().getColor(R.color.green);
                    buttonLayout.setBackgroundColor(color);
                    break;
                default:
                case 1:
                    color = getResources().getColor(R.color.black_overlay);
                    buttonLayout.setBackgroundColor(getResources().getColor(R.color.black));
                    break;
            }
            ViewfinderView.maskColor = color;
        }

        // getHeight returns 0 before the first layout pass, so the overlay may get zero panel
        // heights when called early.
        ViewfinderView.topHeight = topLayout.getHeight();
        ViewfinderView.bottomHeight = bottomLayout.getHeight();
        viewfinder.postInvalidate();
    }

}
