/*
 * Looks the photo up in the gallery by its display name, loads it through its content URI and
 * shows it, and sets this window's own brightness.
 */
package com.example.magnifying;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import app.common.util.SettingsStore;

import java.io.InputStream;

/**
 * Shows the saved photo named in the extra "imageslist" at the brightness in the extra
 * "brightness". Delete removes it from the gallery and returns result code 5.
 */
public class Bitimageform extends Activity {
    public String imageName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bitimageform);

        imageName = getIntent().getStringExtra("imageslist");
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The extra is a percentage turned into the 0..1 window brightness: the default 70 gives
        // 0.7, 100 gives 1.0.
        params.screenBrightness = getIntent().getIntExtra("brightness", 70) / 100.0f;
        getWindow().setAttributes(params);

        String[] projection = {MediaStore.Images.Media._ID};
        Cursor cursor = getContentResolver().query(SettingsStore.imagesUri(), projection, MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[]{imageName}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The content URI is built from the row's _ID, as the gallery is queried by name
                // but opened by ID.
                Uri uri = ContentUris.withAppendedId(SettingsStore.imagesUri(), cursor.getLong(0));
                // A photo that cannot be opened or decoded leaves the image view empty, as does a
                // name with no gallery row.
                try {
                    InputStream in = getContentResolver().openInputStream(uri);
                    ((ImageView) findViewById(R.id.photoview)).setImageBitmap(BitmapFactory.decodeStream(in));
                    in.close();
                } catch (Exception e) {
                }
            }
            cursor.close();
        }

        findViewById(R.id.deletebtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes every gallery row with this display name, and answers 5 even when none
                // was found.
                getContentResolver().delete(SettingsStore.imagesUri(), MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[]{imageName});
                setResult(5);
                finish();
            }
        });
    }
}
