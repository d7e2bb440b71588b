/*
 * Hands the store page to whatever app handles market links; when none does, the exception is
 * dropped and the screen still closes.
 */
package com.example.magnifying;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * There is no update server: opens the app's page in the store and closes.
 */
public class Update extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (Exception e) {
        }
        finish();
    }
}
