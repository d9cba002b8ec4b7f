/*
 * Deletes stored before/after image records for the ids given in the intent. For each id it loads
 * the row through the content provider, deletes the row's first and last image files from disk,
 * then deletes the row. Files are removed before the row because their paths are only known from
 * that row. Ids are handled one after another on the IntentService worker thread.
 */
package com.elrezo.beforeafter.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.elrezo.beforeafter.CameraUtil;
import com.elrezo.beforeafter.model.Image;
import com.elrezo.beforeafter.provider.DbDictionary;
import com.elrezo.beforeafter.provider.ImageProvider;

import java.io.File;

/**
 * IntentService for removing everything from the database and from disk for
 * given image id's.
 * 
 * Interface:
 * 
 * Intent.putExtra("Image.Ids.Key", long[]);
 * 
 */
public class CleanService extends IntentService {

	protected static String TAG = "CleanService";

	public CleanService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Ids come from the "Image.Ids.Key" long-array extra, as the class comment describes.
		long[] ids = getImageIds(intent);

		for (long id : ids) {
			// getImage returns null for an id with no matching row, and both removal steps then do
			// nothing for that id.
			Image image = getImage(id);
			removeImages(image);
			removeFromDb(image);
		}

	}

	private void removeImages(Image image) {
		if (image != null) {
			if (!TextUtils.isEmpty(image.getFirstImageUrl())) {
				removeImage(image.getFirstImageUrl());
			}

			if (!TextUtils.isEmpty(image.getLastImageUrl())) {
				removeImage(image.getLastImageUrl());
			}
		}
	}

	private void removeImage(String url) {
		// Only paths under the app's photo directory are deleted, so a URL that points anywhere
		// else is left on disk.
		if (url.startsWith(CameraUtil.BEFORE_AFTER_PHOTO_DIR)) {
			File file= new File(url);
			if(file.isFile() && file.exists()){
				file.delete();
			}
		}

	}

	/**
	 * Deletes by the IMAGE_ID column, so every row carrying this id goes, not just the one that
	 * was read.
	 */
	private void removeFromDb(Image image) {
		if (image != null) {
			getContentResolver().delete(
					ImageProvider.CONTENT_URI,
					DbDictionary.Column.IMAGE_ID.getColumnName() + " = ?",
					new String[] { String.valueOf(image.getId()) });
		}
	}

	private Image getImage(long imageId) {
		Cursor cursor = null;
		Image image = null;
		try {
			cursor = getContentResolver().query(ImageProvider.CONTENT_URI,
					null, DbDictionary.Column.IMAGE_ID.getColumnName() + " = ?",
					new String[] { String.valueOf(imageId) }, null);
			// Only the first matching row is read, and only the id and the two image URLs are
			// filled in, since removal needs nothing else.
			if (cursor.moveToFirst()) {
				image = new Image();
				image.setId(imageId);

				String beforeImageUrl = cursor.getString(cursor
						.getColumnIndex(DbDictionary.Column.IMAGE_FIRST_IMAGE_URL
								.getColumnName()));
				image.setFirstImageUrl(beforeImageUrl);

				String afterImageUrl = cursor.getString(cursor
						.getColumnIndex(DbDictionary.Column.IMAGE_LAST_IMAGE_URL
								.getColumnName()));
				image.setLastImageUrl(afterImageUrl);
			}
		} finally {
			cursor.close();
		}

		return image;
	}

	private long[] getImageIds(Intent intent) {
		long[] ids = null;
		Bundle extras = intent.getExtras();
		if (intent.hasExtra("Image.Ids.Key")) {
			ids = extras.getLongArray("Image.Ids.Key");
		}
		return ids;
	}
}
