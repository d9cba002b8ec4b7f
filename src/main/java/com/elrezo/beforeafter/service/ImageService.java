/*
 * Saves one Image taken from the intent as a row through the content provider. It first tries an
 * update keyed on the image id and inserts a new row only when that update changed nothing. Update
 * and insert share the same ContentValues, which hold only the fields that are set. An update
 * therefore leaves the columns of unset fields as they were.
 */
package com.elrezo.beforeafter.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.elrezo.beforeafter.model.Image;
import com.elrezo.beforeafter.provider.DbDictionary;
import com.elrezo.beforeafter.provider.ImageProvider;

public class ImageService extends IntentService {

	protected static String TAG = "ImageService";

	public ImageService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Log.d(TAG, "Running image service");

		Image image = getImageToUpdate(intent);

		// first try update
		if (update(image)) {
			// success
			return;
		}

		// insert
		create(image);
	}

	private void create(Image image) {
		ContentValues values = getContentValues(image);
		getContentResolver().insert(ImageProvider.CONTENT_URI, values);
	}

	private boolean update(Image image) {
		boolean updated = false;

		// A negative id marks an image that is not stored yet; for example, an id of -1 skips the
		// update.
		if (image.getId() >= 0) {
			ContentValues values = getContentValues(image);

			long rows = getContentResolver().update(ImageProvider.CONTENT_URI,
					values,
					DbDictionary.Column.IMAGE_ID.getColumnName() + " = ?",
					new String[] { String.valueOf(image.getId()) });
			// Zero rows means no row has this id yet, so the caller falls through to insert. The
			// insert also stores the id, because getContentValues adds it whenever it is above -1.
			if (rows > 0) {
				updated = true;
			}
		}

		return updated;
	}

	private Image getImageToUpdate(Intent intent) {
		Image image = null;

		Bundle extras = intent.getExtras();
		if (intent.hasExtra("Image.Key")) {
			// The extra is cast to Image. A missing or null extra ends in IllegalArgumentException
			// before any provider call.
			image = (Image) extras.get("Image.Key");
		}

		if (image == null) {
			throw new IllegalArgumentException("image == null");
		}

		return image;
	}

	/**
	 * Builds the column map, leaving out unset fields: null dates, null or empty strings, and
	 * negative id or rotation values. Dates are stored as epoch milliseconds from getTime.
	 */
	private ContentValues getContentValues(Image image) {
		ContentValues values = new ContentValues();

		if (image.getId() > -1) {
			values.put(DbDictionary.Column.IMAGE_ID.getColumnName(), image.getId());
		}

		if (image.getCreateDate() != null) {
			values.put(DbDictionary.Column.IMAGE_CREATE_DATE.getColumnName(), image
					.getCreateDate().getTime());
		}

		if (image.getFinishDate() != null) {
			values.put(DbDictionary.Column.IMAGE_FINISH_DATE.getColumnName(), image
					.getFinishDate().getTime());
		}

		if (image.getFirstImageDate() != null) {
			values.put(DbDictionary.Column.IMAGE_FIRST_IMAGE_DATE.getColumnName(), image
					.getFirstImageDate().getTime());
		}

		if (image.getLastImageDate() != null) {
			values.put(DbDictionary.Column.IMAGE_LAST_IMAGE_DATE.getColumnName(), image
					.getLastImageDate().getTime());
		}

		if (!TextUtils.isEmpty(image.getFirstImageUrl())) {
			values.put(DbDictionary.Column.IMAGE_FIRST_IMAGE_URL.getColumnName(),
					image.getFirstImageUrl());
		}

		// A rotation of 0 is stored; only values below zero count as unset.
		if (image.getFirstImageRotation() > -1) {
			values.put(DbDictionary.Column.IMAGE_FIRST_IMAGE_ROTATION.getColumnName(),
					image.getFirstImageRotation());
		}

		if (!TextUtils.isEmpty(image.getLastImageUrl())) {
			values.put(DbDictionary.Column.IMAGE_LAST_IMAGE_URL.getColumnName(),
					image.getLastImageUrl());
		}

		if (image.getLastImageRotation() > -1) {
			values.put(DbDictionary.Column.IMAGE_LAST_IMAGE_ROTATION.getColumnName(),
					image.getLastImageRotation());
		}

		if (!TextUtils.isEmpty(image.getFinishImageUrl())) {
			values.put(DbDictionary.Column.IMAGE_FINISH_IMAGE_URL.getColumnName(),
					image.getFinishImageUrl());
		}

		if (!TextUtils.isEmpty(image.getTitle())) {
			values.put(DbDictionary.Column.IMAGE_TITLE.getColumnName(), image.getTitle());
		}

		if (!TextUtils.isEmpty(image.getNotes())) {
			values.put(DbDictionary.Column.IMAGE_NOTES.getColumnName(), image.getNotes());
		}

		return values;
	}
}
