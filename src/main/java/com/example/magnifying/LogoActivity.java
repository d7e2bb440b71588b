/*
 * Finishes itself through a delayed task posted on the main thread, 3 seconds after creation.
 */
package com.example.magnifying;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

/**
 * The ad splash. The ad service is a stand-in, so it shows the app's name; with the extra
 * "Permissionapply" it asks for the camera and storage permissions. It closes after 3 seconds.
 */
public class LogoActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);

        // Runtime permission requests exist from Android 6.0 (API 23); on earlier versions
        // permissions are granted at install, so nothing is asked there.
        if (getIntent().getBooleanExtra("Permissionapply", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"}, 1);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 1000 * 3);
    }
}
