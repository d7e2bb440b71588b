/*
 * Writes the agreement answer where the rest of the app reads it: key 10 of the settings table,
 * the same row AppRun.installed sets to mark the agreement accepted.
 */
package com.example.magnifying;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import app.common.util.SettingsStore;

/**
 * The user agreement. Accepting stores "1" under key 10 and returns result code 4; declining or
 * back returns RESULT_CANCELED, on which Magnifying closes.
 */
public class Agree extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agree);

        findViewById(R.id.agreebtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsStore.putSetting("1", 10);
                setResult(4);
                finish();
            }
        });
        findViewById(R.id.disagreebtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the result at RESULT_CANCELED, the declining
                // answer.
                finish();
            }
        });
    }
}
