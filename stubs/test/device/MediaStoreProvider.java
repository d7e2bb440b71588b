package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's media store, which Robolectric lacks: a content provider for the
 * "media" authority (registered by device.Phone). It keeps its rows in memory and each image's
 * bytes in a file under the app's cache, and serves insert, query and delete (of a row Uri, or
 * with a selection of the form "column=?"), and openFile for writing and reading.
 */
public class MediaStoreProvider extends ContentProvider {
    public final List<ContentValues> rows = new ArrayList<ContentValues>();
    public long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(BaseColumns._ID, nextId);
        rows.add(row);
        return ContentUris.withAppendedId(uri, nextId++);
    }

    public List<ContentValues> select(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> found = new ArrayList<ContentValues>();
        boolean rowUri = uri.getLastPathSegment().matches("\\d+");
        for (ContentValues row : rows) {
            if (rowUri && row.getAsLong(BaseColumns._ID) != ContentUris.parseId(uri))
                continue;
            // Only a single "column=?" selection with its first argument is understood here,
            // whereas the real media store accepts any SQL WHERE clause.
            if (selection != null && !selectionArgs[0].equals(row.getAsString(selection.replace("=?", "").trim())))
                continue;
            found.add(row);
        }
        return found;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null projection gives only these three columns here, where the real media store
        // returns all columns.
        if (projection == null)
            projection = new String[]{BaseColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : select(uri, selection, selectionArgs)) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (select(uri, null, null).isEmpty())
            throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> found = select(uri, selection, selectionArgs);
        for (ContentValues row : found)
            file(row.getAsLong(BaseColumns._ID)).delete();
        rows.removeAll(found);
        return found.size();
    }

    public File file(long id) {
        return new File(getContext().getCacheDir(), "media_" + id + ".jpg");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // update changes nothing and reports 0 rows in this stub, unlike the real media store,
        // which writes the values.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
