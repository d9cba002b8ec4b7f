/*
 * Stand-in for the platform's media store (authority "media"), which Robolectric lacks: picture
 * rows in SQLite, bucket_id computed from the file's folder as the platform does. Runs and tests
 * register it with Robolectric.setupContentProvider; see README.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {

	private static final String TABLE = "images";

	private SQLiteDatabase database;

	@Override
	public boolean onCreate() {
		// Rows live in memory only and are lost with the provider, unlike the platform's media
		// store, which keeps them.
		database = SQLiteDatabase.create(null);
		database.execSQL("CREATE TABLE " + TABLE + " (" + ImageColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ ImageColumns.DATA + " TEXT, " + ImageColumns.TITLE + " TEXT, " + ImageColumns.DISPLAY_NAME + " TEXT, "
				+ ImageColumns.MIME_TYPE + " TEXT, " + ImageColumns.ORIENTATION + " INTEGER DEFAULT 0, "
				+ ImageColumns.DATE_TAKEN + " INTEGER, " + ImageColumns.DATE_ADDED + " INTEGER, " + ImageColumns.SIZE
				+ " INTEGER, " + ImageColumns.BUCKET_ID + " INTEGER, " + ImageColumns.BUCKET_DISPLAY_NAME + " TEXT)");
		return true;
	}

	/**
	 * The row id a uri ends in, or null when it names the whole table.
	 */
	private static String rowId(Uri uri) {
		String last = uri.getLastPathSegment();
		return (last != null && TextUtils.isDigitsOnly(last)) ? last : null;
	}

	/**
	 * A uri that ends in a row id selects that row only; the id goes in as a parameter.
	 */
	private static String select(Uri uri, String selection) {
		return rowId(uri) == null ? selection : DatabaseUtils.concatenateWhere(selection, ImageColumns._ID + " = ?");
	}

	private static String[] selectArgs(Uri uri, String[] selectionArgs) {
		String id = rowId(uri);
		return id == null ? selectionArgs : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { id });
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = database.query(TABLE, projection, select(uri, selection), selectArgs(uri, selectionArgs), null,
				null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values = new ContentValues(initialValues);
		String data = values.getAsString(ImageColumns.DATA);
		if (data != null) {
			File folder = new File(data).getParentFile();
			values.put(ImageColumns.BUCKET_ID, folder.getAbsolutePath().toLowerCase().hashCode());
			values.put(ImageColumns.BUCKET_DISPLAY_NAME, folder.getName());
		}
		long id = database.insert(TABLE, null, values);
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rows = database.update(TABLE, values, select(uri, selection), selectArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rows = database.delete(TABLE, select(uri, selection), selectArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	/**
	 * The column's value in the row the uri names; null when it names no row.
	 */
	private String rowValue(Uri uri, String column) {
		if (rowId(uri) == null) {
			return null;
		}
		Cursor cursor = query(uri, new String[] { column }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	@Override
	public String getType(Uri uri) {
		String mimeType = rowValue(uri, ImageColumns.MIME_TYPE);
		return mimeType != null ? mimeType : "vnd.android.cursor.dir/image";
	}

	/**
	 * The mode is ignored and the file always opens read-only in this stub, while the platform's
	 * media store also opens images for writing.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String data = rowValue(uri, ImageColumns.DATA);
		if (data == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.MODE_READ_ONLY);
	}
}
