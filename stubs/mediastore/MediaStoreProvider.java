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
		database = SQLiteDatabase.create(null);
		database.execSQL("CREATE TABLE " + TABLE + " (" + ImageColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ ImageColumns.DATA + " TEXT, " + ImageColumns.TITLE + " TEXT, " + ImageColumns.DISPLAY_NAME + " TEXT, "
				+ ImageColumns.MIME_TYPE + " TEXT, " + ImageColumns.ORIENTATION + " INTEGER DEFAULT 0, "
				+ ImageColumns.DATE_TAKEN + " INTEGER, " + ImageColumns.DATE_ADDED + " INTEGER, " + ImageColumns.SIZE
				+ " INTEGER, " + ImageColumns.BUCKET_ID + " INTEGER, " + ImageColumns.BUCKET_DISPLAY_NAME + " TEXT)");
		return true;
	}

	/**
	 * A uri that ends in a row id selects that row only.
	 */
	private String select(Uri uri, String selection) {
		String last = uri.getLastPathSegment();
		if (last == null || !TextUtils.isDigitsOnly(last)) {
			return selection;
		}
		String byId = ImageColumns._ID + " = " + Long.parseLong(last);
		return TextUtils.isEmpty(selection) ? byId : "(" + selection + ") AND " + byId;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = database.query(TABLE, projection, select(uri, selection), selectionArgs, null, null, sortOrder);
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
		int rows = database.update(TABLE, values, select(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rows = database.delete(TABLE, select(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	@Override
	public String getType(Uri uri) {
		Cursor cursor = query(uri, new String[] { ImageColumns.MIME_TYPE }, null, null, null);
		try {
			return (select(uri, null) != null && cursor.moveToFirst()) ? cursor.getString(0) : "vnd.android.cursor.dir/image";
		} finally {
			cursor.close();
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor cursor = query(uri, new String[] { ImageColumns.DATA }, null, null, null);
		try {
			if (select(uri, null) == null || !cursor.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		} finally {
			cursor.close();
		}
	}
}
