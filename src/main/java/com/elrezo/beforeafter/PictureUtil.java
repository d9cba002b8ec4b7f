package com.elrezo.beforeafter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.elrezo.beforeafter.model.ImageType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Picture helpers: intent extras, sampled decoding, rotation, the media store and the export
 * folder.
 */
public class PictureUtil {

	/**
	 * Exported pictures land here; it is not the photo folder, whose pictures are also in the
	 * gallery.
	 */
	private static final File EXPORT_DIR = new File(
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Beforeafter");

	/**
	 * Media store bucket id of the export folder: the hash of its lower-cased path.
	 */
	public static final String BUCKET_ID = String.valueOf(EXPORT_DIR.getAbsolutePath().toLowerCase().hashCode());

	public static String getPathFromIntent(Intent intent) {
		return intent.getStringExtra("Image.Path.Key");
	}

	public static int getRotationFromIntent(Intent intent) {
		// A missing rotation reads as 0.
		return intent.getIntExtra("Image.Rotation.Key", 0);
	}

	/**
	 * Decodes the file sampled down by powers of two while it stays at least width x height; null
	 * when the file is not an image.
	 */
	public static Bitmap decodeFile(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Only the bounds were decoded; a size that is not positive means the file could not be
		// read as an image.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		// A width or height that is not positive decodes at full size.
		if (width > 0 && height > 0) {
			// 4000x3000 for 1000x700 doubles to 4, giving 1000x750; doubling again to 8 would give
			// 500 wide, below 1000.
			while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
				sampleSize *= 2;
			}
		}
		// Fresh options turn inJustDecodeBounds off for the real decode.
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Turns the bitmap clockwise by the given degrees; a null bitmap or a full turn returns it as
	 * it is.
	 */
	public static Bitmap rotateBitmap(Context context, Bitmap bitmap, int degrees) {
		// -360 also returns the bitmap unchanged, since -360 % 360 is 0; negative degrees turn
		// counter-clockwise.
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * The media store orientation of a picked picture; 0 when the uri has none.
	 */
	public static int getOrientation(Context context, Uri uri) {
		int orientation = 0;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				orientation = cursor.getInt(0);
			}
			cursor.close();
		}
		return orientation;
	}

	public static Uri addImageToGallery(ContentResolver resolver, String title, Date date, int orientation,
			String path, ImageType imageType) {
		File file = new File(path);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.DATE_TAKEN, date.getTime());
		// DATE_ADDED is in seconds, while DATE_TAKEN is in milliseconds.
		values.put(MediaStore.Images.Media.DATE_ADDED, date.getTime() / 1000);
		values.put(MediaStore.Images.Media.MIME_TYPE, imageType.getMimeType());
		values.put(MediaStore.Images.Media.ORIENTATION, orientation);
		// File.length is 0 when the file does not exist.
		values.put(MediaStore.Images.Media.SIZE, file.length());
		values.put(MediaStore.Images.Media.DATA, path);
		return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	public static String generateFileName(ImageType imageType) {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		// The extension is the lower-cased type name: JPG gives ".jpg" and PNG gives ".png".
		return "BA_" + timeStamp + "." + imageType.name().toLowerCase(Locale.US);
	}

	/**
	 * The path of a file with this name in the export folder, which is made when missing.
	 */
	public static String getFilePath(String name) {
		// The mkdirs result is not checked; the path is returned either way.
		EXPORT_DIR.mkdirs();
		return new File(EXPORT_DIR, name).getPath();
	}
}
