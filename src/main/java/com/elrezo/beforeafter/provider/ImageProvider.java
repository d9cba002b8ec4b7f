/*
 * Exposes the image table of the bundled SQLite database through the ContentProvider interface.
 * Every operation takes its connection from the DbDictionary singleton, so the database is opened
 * on first use rather than in onCreate. Writes run inside a transaction and, after it ends, notify
 * observers of the request URI. query registers that same URI on the cursor it returns, which is
 * how listeners learn that rows changed.
 */
package com.elrezo.beforeafter.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

/**
 * The ImageProvider gives access to the image table of our database. The query, insert, update and delete
 * methods represent the typical CRUD operations.
 * 
 */
public class ImageProvider extends ContentProvider {
	private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static final String AUTHORITY = "com.elrezo.beforeafter.provider.ImageProvider";
	public static final String PATH = "place";
	private static final int IMAGES = 1;
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.elrezo." + DbDictionary.Table.IMAGE
			.getTableName();
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	/**
	 * Names twelve of the table's columns, leaving out old_id and edit.
	 */
	public static final String[] PROJECTION = new String[] {
            DbDictionary.Column.IMAGE_CREATE_DATE.getColumnName(),
            DbDictionary.Column.IMAGE_FINISH_DATE.getColumnName(),
            DbDictionary.Column.IMAGE_FINISH_IMAGE_URL.getColumnName(),
            DbDictionary.Column.IMAGE_FIRST_IMAGE_DATE.getColumnName(),
            DbDictionary.Column.IMAGE_FIRST_IMAGE_URL.getColumnName(),
            DbDictionary.Column.IMAGE_FIRST_IMAGE_ROTATION.getColumnName(),
            DbDictionary.Column.IMAGE_ID.getColumnName(),
            DbDictionary.Column.IMAGE_LAST_IMAGE_DATE.getColumnName(),
            DbDictionary.Column.IMAGE_LAST_IMAGE_URL.getColumnName(),
            DbDictionary.Column.IMAGE_LAST_IMAGE_ROTATION.getColumnName(),
            DbDictionary.Column.IMAGE_NOTES.getColumnName(),
            DbDictionary.Column.IMAGE_TITLE.getColumnName(), };
	static {
		uriMatcher.addURI(AUTHORITY, DbDictionary.Table.IMAGE.getTableName(), IMAGES);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = DbDictionary.getInstance().getDatabase();
		int result = 0;
		try {
			db.beginTransaction();
			result = db.delete(DbDictionary.Table.IMAGE.getTableName(), where, whereArgs);
			db.setTransactionSuccessful();
		}
		finally {
			// endTransaction commits only if setTransactionSuccessful was reached; if delete
			// throws, the rows stay and the exception propagates without a change notification.
			db.endTransaction();
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}

	@Override
	public String getType(Uri uri) {
		// Returns the directory type for any URI, whatever it names.
		return CONTENT_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;
		if (initialValues != null) {
			values = initialValues;
		}
		else {
			values = new ContentValues();
		}

		// Any _id supplied by the caller is dropped so SQLite assigns the row id; the removal
		// changes the caller's own ContentValues object, since values refers to it.
		Long id = values.getAsLong(DbDictionary.Column.IMAGE_ID.getColumnName());
		if (id != null) {
			values.remove(DbDictionary.Column.IMAGE_ID.getColumnName());
		}
		SQLiteDatabase db = DbDictionary.getInstance().getDatabase();
		long rowId = 0;
		try {
			db.beginTransaction();
			rowId = db.insert(DbDictionary.Table.IMAGE.getTableName(), null, values);
			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			// A failed insert is logged and swallowed here; rowId then stays 0, or is -1 if insert
			// reported the error itself, and the check below turns either case into an
			// SQLException.
			Log.e(ImageProvider.class.getName(), "Unable to insert image", e);
		}
		finally {
			db.endTransaction();
		}

		if (rowId > 0) {
			// For example, row 12 is returned as CONTENT_URI followed by /12, while the
			// notification still goes to the request URI.
			Uri insertUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(uri, null);
			return insertUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = DbDictionary.getInstance().getDatabase();
		Cursor c = db.query(DbDictionary.Table.IMAGE.getTableName(), projection, selection, selectionArgs, null, null,
				sortOrder);
		// Lets the cursor be re-queried when a write method notifies this same URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int result = 0;

		Long id = values.getAsLong(DbDictionary.Column.IMAGE_ID.getColumnName());
		if (id != null) {
			values.remove(DbDictionary.Column.IMAGE_ID.getColumnName());
		}
		// If the values held nothing but _id, no row is written, no observers are told and 0 is
		// returned.
		if (values.size() > 0) {
			SQLiteDatabase db = DbDictionary.getInstance().getDatabase();
			try {
				db.beginTransaction();
				result = db.update(DbDictionary.Table.IMAGE.getTableName(), values, selection, selectionArgs);
				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}

			getContext().getContentResolver().notifyChange(uri, null);
		}

		return result;
	}

}
