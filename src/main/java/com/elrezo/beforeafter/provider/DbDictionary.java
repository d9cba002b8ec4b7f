package com.elrezo.beforeafter.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * The DbDictionary class implements the schema of the database. The name of the database and the version are
 * declared here. It also contains a singleton instance which allows to get access to the SQLiteDatabase class
 * which represents the actual database file.
 * 
 */
public class DbDictionary {
	/**
	 * The name of the database and the location of the database files are declared here. The version file records
	 * which version of the bundled database is installed.
	 */
	private static final String DATABASE_NAME = "beforeafter.db", DATABASE_VERSION = "beforeafter.version", DATABASE_PATH = "/data/data/com.elrezo.beforeafter/databases/", DATABASE_VERSION_PATH = "/data/data/com.elrezo.beforeafter/databases/";
	/**
	 * The singleton pattern is used to get access to the database.
	 */
	private static DbDictionary dictionary = null;
	/**
	 * Shared across the singleton; reopened on demand once closed.
	 */
	private static SQLiteDatabase database;

	private DbDictionary() {
	}

	/**
	 * The static method to get the reference to the singleton instance.
	 */
	public static synchronized DbDictionary getInstance() {
		if (dictionary == null) {
			dictionary = new DbDictionary();
		}
		return dictionary;
	}

	/**
	 * Reopens lazily after closeDatabase, so callers should always fetch through here rather than
	 * keeping a reference.
	 */
	public synchronized SQLiteDatabase getDatabase() {
		if (database == null || !database.isOpen()) {
			database = getStaticDb();
		}
		return database;
	}

	/**
	 * The static method to get the reference to the actual database file.
	 */
	private static SQLiteDatabase getStaticDb() {
		return SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
	}

	public synchronized void closeDatabase() {
		try {
			// A database inside a transaction is left open so the running transaction is not cut
			// off; any error on close is ignored.
			if (database != null && !database.inTransaction() && database.isOpen()) {
				database.close();
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * If the database does not exist, it is copied from the assets to the proper place within the device's
	 * filesystem. If the bundled version differs from the installed one, only the version file is updated.
	 * 
	 * @param context
	 * @throws IOException
	 */
	public static void createDatabaseIfNotExists(Context context) throws IOException {
		// Three outcomes: no directory, no file or no version file means copy the bundled
		// database; otherwise only the version file is rewritten when versions differ.
		InputStream myInput;
		boolean createDb = false;
		boolean doUpgrade = false;

		File dbDir = new File(DATABASE_PATH);
		File dbFile = new File(DATABASE_PATH + DATABASE_NAME);
		if (!dbDir.exists()) {
			dbDir.mkdir();
			createDb = true;
		}
		else if (!dbFile.exists() || !new File(DATABASE_VERSION_PATH + DATABASE_VERSION).exists()) {
			// A missing version file means the copy below did not finish, so it is made again.
			createDb = true;
		}
		else {
			// Both version files must hold only an integer; surrounding whitespace or a newline
			// makes parseInt throw NumberFormatException.
			int assetVersion = getAssetDbVersion(context);
			int existingVersion = getExistingDbVersion(context);
			if (assetVersion != existingVersion) {
				doUpgrade = true;
			}
			if (doUpgrade) {
				// Only the version number is refreshed; the existing database file is kept as it
				// is.
				updateVersionFile(context);
			}
		}
		if (createDb) {
			myInput = context.getAssets().open(DATABASE_NAME);

			OutputStream myOutput = new FileOutputStream(dbFile);

			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			// Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();

			// The version file is written after the database copy, so a failed copy leaves no
			// version file behind.
			updateVersionFile(context);
		}
	}

	private static void updateVersionFile(Context context) throws IOException, FileNotFoundException {
		InputStream myInput = context.getAssets().open(DATABASE_VERSION);
		File versionFile = new File(DATABASE_VERSION_PATH + DATABASE_VERSION);
		OutputStream myOutput = new FileOutputStream(versionFile);

		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	private static int getAssetDbVersion(Context context) throws IOException, UnsupportedEncodingException {
		InputStream dbVersionData = context.getAssets().open(DATABASE_VERSION);
		ByteArrayOutputStream into = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; 0 < (n = dbVersionData.read(buf));) {
			into.write(buf, 0, n);
		}
		into.close();
		dbVersionData.close();
		// An empty file gives an empty string, which parseInt rejects.
		return Integer.parseInt(new String(into.toByteArray(), "UTF-8"));
	}

	private static int getExistingDbVersion(Context context) throws IOException, UnsupportedEncodingException {
		File versionFile = new File(DATABASE_VERSION_PATH + DATABASE_VERSION);
		InputStream dbVersionData = new BufferedInputStream(new FileInputStream(versionFile));
		ByteArrayOutputStream into = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; 0 < (n = dbVersionData.read(buf));) {
			into.write(buf, 0, n);
		}
		into.close();
		dbVersionData.close();
		return Integer.parseInt(new String(into.toByteArray(), "UTF-8"));
	}

	public enum Table {
        IMAGE("image");

		private final String tableName;

		Table(String tableName) {
			this.tableName = tableName;
		}

		public String getTableName() {
			return tableName;
		}
	}

	/**
	 * The columns of the database file.
	 */
	public enum Column {
		/**
		 * The text resource id is -1 for every column, meaning no label is attached.
		 */
		IMAGE_ID("_id", -1, Table.IMAGE),
		IMAGE_OLD_ID("old_id", -1, Table.IMAGE),
        IMAGE_EDIT("edit", -1, Table.IMAGE),
        IMAGE_TITLE("title", -1, Table.IMAGE),
        IMAGE_NOTES("notes", -1, Table.IMAGE),
        IMAGE_FIRST_IMAGE_DATE("first_image_date", -1, Table.IMAGE),
        IMAGE_LAST_IMAGE_DATE("last_image_date", -1, Table.IMAGE),
        IMAGE_CREATE_DATE("create_date", -1, Table
				.IMAGE),
        IMAGE_FINISH_DATE("finish_date", -1, Table.IMAGE),
        IMAGE_FIRST_IMAGE_URL("first_image_url", -1, Table.IMAGE),
        IMAGE_FIRST_IMAGE_ROTATION("first_image_rotation", -1, Table.IMAGE),
        IMAGE_LAST_IMAGE_URL("last_image_url", -1, Table.IMAGE),
        IMAGE_LAST_IMAGE_ROTATION("last_image_rotation", -1, Table.IMAGE),
        IMAGE_FINISH_IMAGE_URL("finish_image_url", -1, Table.IMAGE);

		private final String columnName;
		private final int textResourceId;
		private final Table table;

		Column(String columnName, int textResourceId, Table table) {
			this.columnName = columnName;
			this.textResourceId = textResourceId;
			this.table = table;
		}

		public String getColumnName() {
			return columnName;
		}

		public int getTextResourceId() {
			return textResourceId;
		}

		public Table getTable() {
			return table;
		}
	}

}
