/*
 * Static helpers over AppDatabase.db, which must be open before getSetting or putSetting; settings
 * are text rows keyed by an integer ID, one row per key. showDialog answers through the activity's
 * onActivityResult, and saveBitmap returns the display name by which the photo is later found in
 * the gallery.
 */
package app.common.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;

/**
 * Numbered settings kept in AppDatabase's settings table, the app's message dialog and saving of
 * photos to the gallery.
 */
public class SettingsStore {
    public static Context context;
    public static int savedCount = 0;

    public static void init(Context c) {
        context = c;
    }

    /**
     * Returns the stored value, or "" when there is none.
     */
    public static String getSetting(int key) {
        Cursor cursor = AppDatabase.db.rawQuery("select value from settings where ID=?", new String[]{String.valueOf(key)});
        // A missing row and a stored SQL NULL both end up as "", so callers test isEmpty rather
        // than null.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value == null ? "" : value;
    }

    public static void putSetting(String value, int key) {
        // replace into deletes any row with the same ID before inserting, so writing a key twice
        // keeps only the newest value. The argument order is value first, then key.
        AppDatabase.db.execSQL("replace into settings(ID,value) values(?,?)", new Object[]{key, value});
    }

    /**
     * Shows MessageDialog. Its first button returns requestCode as the result code to the
     * activity's onActivityResult; a button whose text is "" is left out.
     */
    public static void showDialog(Activity activity, String title, String message, String okText, String cancelText, int type, String tag, int requestCode) {
        Intent intent = new Intent(activity, MessageDialog.class);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("ok", okText);
        intent.putExtra("cancel", cancelText);
        intent.putExtra("requestCode", requestCode);
        activity.startActivityForResult(intent, requestCode);
    }

    public static Uri imagesUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Saves the bitmap as a JPEG into the gallery and returns its display name, or null when it
     * could not be saved.
     */
    public static String saveBitmap(Context context, Bitmap bitmap) {
        // The counter keeps names apart when two photos are saved in the same millisecond, e.g.
        // IMG_<time>_0.jpg then IMG_<time>_1.jpg; it is bumped even when the save fails.
        String name = "IMG_" + System.currentTimeMillis() + "_" + (savedCount++) + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        ContentResolver resolver = context.getContentResolver();
        try {
            Uri uri = resolver.insert(imagesUri(), values);
            if (uri == null)
                return null;
            OutputStream out = resolver.openOutputStream(uri);
            boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            // A failed compress deletes the just-inserted row so no empty gallery entry is left
            // behind.
            if (!saved) {
                resolver.delete(uri, null, null);
                return null;
            }
            return name;
        } catch (Exception e) {
            return null;
        }
    }
}
