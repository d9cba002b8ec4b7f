/*
 * Turns a stored before/after photo pair into one exported image file, behind a progress screen.
 * onCreate reads the layout and output format from the default shared preferences. It then loads
 * the pair's record through the image content provider, using the id from the fragment arguments,
 * and hands it to an AsyncTask that runs exportImage off the main thread. exportImage reports each
 * stage as a string resource id through ImageProcessListener, and the task shows that text in the
 * result view. When the task ends, success closes the hosting activity and failure leaves an error
 * message on screen.
 */
package com.elrezo.beforeafter.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrezo.beforeafter.PictureUtil;
import com.elrezo.beforeafter.R;
import com.elrezo.beforeafter.model.ExportMode;
import com.elrezo.beforeafter.model.Image;
import com.elrezo.beforeafter.model.ImageType;
import com.elrezo.beforeafter.model.SettingKey;
import com.elrezo.beforeafter.provider.DbDictionary;
import com.elrezo.beforeafter.provider.ImageProvider;
import com.elrezo.beforeafter.service.CleanService;
import com.elrezo.beforeafter.service.ImageService;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import magick.ImageInfo;
import magick.MagickException;
import magick.MagickImage;
import magick.Rectangle;

public class CreateProcessFragment extends Fragment {
	/**
	 * Output format: its lower-cased enum name is the ImageMagick format used when writing, and it
	 * is passed to PictureUtil for the file name and the gallery entry.
	 */
	private ImageType imageType;
	/**
	 * Chooses the layout: SBS places both whole images next to each other, and any other value
	 * joins the left half of before with the right half of after.
	 */
	private ExportMode exportMode;

	private ImageInfo beforeInfo;
	private ImageInfo afterInfo;

	private MagickImage beforeImage;
	private MagickImage rotatedBeforeImage;
	private MagickImage resizedBeforeImage;

	private MagickImage afterImage;
	private MagickImage rotatedAfterImage;
	private MagickImage resizedAfterImage;

	private MagickImage croppedImage;

	private MagickImage finalImage;

	private ProgressBar progress;
	private TextView progressCaption;
	private TextView progressResult;

	/**
	 * One rectangle serves both crops in the half-and-half layout, and each of its four fields is
	 * set again before each crop.
	 */
	private Rectangle cropRectangle = new Rectangle();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// progressResult receives each progress message, while progress and progressCaption change
		// only when the task ends.
		ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.create_process_fragment, container, false);
        progress = (ProgressBar) root.findViewById(R.id.process_progress);
        progressCaption = (TextView) root.findViewById(R.id.process_progress_caption);
        progressResult = (TextView) root.findViewById(R.id.process_result);
        
        return root;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Both settings fall back to the DEFAULT names when unset, and valueOf throws
		// IllegalArgumentException for a stored string that matches no constant.
		exportMode = ExportMode.valueOf(prefs.getString(
				ExportMode.KEY, ExportMode.DEFAULT));
		imageType = ImageType.valueOf(prefs.getString(
				"ExportImageType", ImageType.DEFAULT));
		
		// A missing argument yields -1, which is then queried like any other id.
		long id = getArguments().getLong("Image.Id.Key", -1);

		// retrieveImage runs on the main thread and returns null when no row matches; exportImage
		// then returns false, so the error message is shown.
		Image image = retrieveImage(id);
	
		new AsyncTask<Image, String, Boolean>() {
            @Override
            protected Boolean doInBackground(Image... params) {
                return exportImage(params[0], new ImageProcessListener(){

					@Override
					public void processEvent(int resourceId) {
                        // Runs on the background thread; publishProgress hands the resolved text
                        // to onProgressUpdate on the main thread.
                        publishProgress(getString(resourceId));
					}});
            }

            protected void onProgressUpdate(String... strings) {
                progressResult.setText(strings[0]);
            }

            protected void onPostExecute(Boolean result) {
                // The fragment may have been removed while the export ran, and then its views and
                // activity are not used, so the outcome is dropped.
                if (isAdded()) {
                    progress.setVisibility(View.INVISIBLE);
                    if (!result) {
                        progressCaption
                                .setText(getString(R.string.message_processing_images_done));
                        progressResult
                                .setText(getString(R.string.message_processing_result_error));
                    } else {
                    	getActivity().finish();
                    }
                }
            }

        }.execute(image);
	}


	/**
	 * Loads the row whose id column equals id, projecting only the id, both photo paths and both
	 * rotations, and copies them into a new Image; returns null when no row matches. The query
	 * runs inside a transaction on the database held by DbDictionary, which is marked successful
	 * and ended in finally.
	 */
	private Image retrieveImage(long id) {
		Image result = null;

		SQLiteDatabase database = DbDictionary.getInstance().getDatabase();
		Cursor cursor = null;
		try {
			database.beginTransaction();
			String[] imageProjection = { DbDictionary.Column.IMAGE_ID
					.getColumnName(),
					DbDictionary.Column.IMAGE_FIRST_IMAGE_URL.getColumnName(),
					DbDictionary.Column.IMAGE_FIRST_IMAGE_ROTATION
							.getColumnName(),
					DbDictionary.Column.IMAGE_LAST_IMAGE_URL.getColumnName(),
					DbDictionary.Column.IMAGE_LAST_IMAGE_ROTATION
					.getColumnName(), };
			String imageSelection = DbDictionary.Column.IMAGE_ID
					.getColumnName()
					+ " = ?";
			// The id is bound as a selection argument rather than written into the SQL text.
			String[] imageSelectionArgs = { String.valueOf(id) };

			cursor = getActivity().getContentResolver().query(
					ImageProvider.CONTENT_URI, imageProjection,
					imageSelection, imageSelectionArgs, null);

			// Only the first matching row is read.
			if (cursor.moveToFirst()) {
				result = new Image();

				long imageId = cursor.getLong(cursor
						.getColumnIndex(DbDictionary.Column.IMAGE_ID
								.getColumnName()));
				String beforePath = cursor
						.getString(cursor
								.getColumnIndex(DbDictionary.Column.IMAGE_FIRST_IMAGE_URL
										.getColumnName()));
				int beforeRotation = cursor
						.getInt(cursor
								.getColumnIndex(DbDictionary.Column.IMAGE_FIRST_IMAGE_ROTATION
										.getColumnName()));
				String afterPath = cursor
						.getString(cursor
								.getColumnIndex(DbDictionary.Column.IMAGE_LAST_IMAGE_URL
										.getColumnName()));
				int afterRotation = cursor
						.getInt(cursor
								.getColumnIndex(DbDictionary.Column.IMAGE_LAST_IMAGE_ROTATION
										.getColumnName()));

				result.setId(imageId);
				result.setFirstImageUrl(beforePath);
				result.setFirstImageRotation(beforeRotation);
				result.setLastImageUrl(afterPath);
				result.setLastImageRotation(afterRotation);
				
			}
			database.setTransactionSuccessful();
		} finally {
			cursor.close();
			database.endTransaction();
		}

		return result;
	}

	/**
	 * Returns true only when the combined file was written and passed on; every failure is logged
	 * and yields false, as does a record that no longer exists. Intermediate images are held in
	 * fields so the finally block can free whatever was allocated before a failure.
	 */
	private Boolean exportImage(Image image, ImageProcessListener progressListener){
		if (image == null) {
			return false;
		}
		Log.d("Image Information", 
				  "first url="+image.getFirstImageUrl()
				+ " rotation="+image.getFirstImageRotation()
				+" last url="+image.getLastImageUrl()
				+" rotation="+image.getLastImageRotation()
				);
		Boolean result = false;
		
		try{
			// Each ImageInfo carries a source path; beforeInfo is later reused as the settings for
			// writing the result.
			beforeInfo = new ImageInfo(image.getFirstImageUrl());
			afterInfo = new ImageInfo(image.getLastImageUrl());
			
			progressListener.processEvent(R.string.message_processing_images_reading);
			beforeImage = new MagickImage(beforeInfo);
			progressListener.processEvent(R.string.message_processing_images_rotating);
			
			// Each original is destroyed right after rotating, so at most one full-size copy per
			// photo is held at a time.
			rotatedBeforeImage = beforeImage.rotateImage(image.getFirstImageRotation());
			beforeImage.destroyImages();
			
			progressListener.processEvent(R.string.message_processing_images_reading);
			afterImage = new MagickImage(afterInfo);
			progressListener.processEvent(R.string.message_processing_images_rotating);
			rotatedAfterImage = afterImage.rotateImage(image.getLastImageRotation());
			afterImage.destroyImages();
			
			Log.d("Image sizes", 
					  "before="+rotatedBeforeImage.getHeight()+"x"+rotatedBeforeImage.getWidth()
					+", after="+rotatedAfterImage.getHeight()+"x"+rotatedAfterImage.getWidth());

			
			// scale the taller image down so both share the same height
			float yFactor = ((float)rotatedBeforeImage.getHeight()/rotatedAfterImage.getHeight());
			// Example: before 3000 high and after 1500 high give 2, so before is divided by 2 in
			// both dimensions. Before 1500 and after 3000 give 0.5, so after is multiplied by 0.5.
			// Equal heights skip scaling and the resize message.
			if(yFactor != 1){
				progressListener.processEvent(R.string.message_processing_images_resize);
				
				if(yFactor>1){
					// The int casts truncate, so the two heights can still differ by a pixel;
					// maxHeight below sizes the canvas to the taller one.
					resizedBeforeImage = rotatedBeforeImage.scaleImage(
							(int)(rotatedBeforeImage.getWidth()/yFactor),
							(int)(rotatedBeforeImage.getHeight()/yFactor));
			
					rotatedBeforeImage.destroyImages();
				} else {
					resizedAfterImage = rotatedAfterImage.scaleImage(
							(int)(rotatedAfterImage.getWidth()*yFactor),
							(int)(rotatedAfterImage.getHeight()*yFactor));
			
					rotatedAfterImage.destroyImages();
				}
			}

			// When an image was not scaled, its rotated image stands in, so the compositing below
			// reads only the resized fields. Both fields then refer to the same image.
			if (resizedBeforeImage == null)
				resizedBeforeImage = rotatedBeforeImage;
			if (resizedAfterImage == null)
				resizedAfterImage = rotatedAfterImage;


			Log.d("Image sizes after resize", 
					  "before="+resizedBeforeImage.getHeight()+"x"+resizedBeforeImage.getWidth()
					+", after="+resizedAfterImage.getHeight()+"x"+resizedAfterImage.getWidth());


			progressListener.processEvent(R.string.message_processing_images_composing);
			
			int maxHeight = Math.max(resizedAfterImage.getHeight(), resizedBeforeImage.getHeight());

			if (exportMode == ExportMode.SBS){
				// The canvas width is the sum of both widths and its height is the taller one. For
				// example, 800x600 and 900x600 give 1700x600, with after drawn from x=800.
				finalImage = resizedBeforeImage.cloneImage(resizedBeforeImage.getWidth()+resizedAfterImage.getWidth(), maxHeight, false);
				finalImage.compositeImage(MagickImage.COPY_COMPOSITE_OP, resizedBeforeImage, 0, 0);

				finalImage.compositeImage(MagickImage.COPY_COMPOSITE_OP, resizedAfterImage,
						resizedBeforeImage.getWidth(), 0);
			
				// Both inputs are freed once they are copied onto the canvas.
				resizedBeforeImage.destroyImages();
				resizedAfterImage.destroyImages();
			} else {
				// left half of the before image joined with the right half of the after image
				finalImage = resizedBeforeImage.cloneImage(resizedBeforeImage.getWidth()/2+resizedAfterImage.getWidth()/2, maxHeight, false);
				
				// Left half of before: a width of 1200 gives a crop 600 wide starting at x=0.
				cropRectangle.x = 0;
				cropRectangle.y = 0;
				cropRectangle.width = resizedBeforeImage.getWidth()/2;
				cropRectangle.height = resizedBeforeImage.getHeight();
				
				croppedImage = resizedBeforeImage.cropImage(cropRectangle);
				// The offset comes from the crop itself, so the after half starts where the before
				// half ends.
				int secondImgOffset = croppedImage.getWidth(); 
				resizedBeforeImage.destroyImages();
				
				finalImage.compositeImage(MagickImage.COPY_COMPOSITE_OP, croppedImage, 0, 0);
				croppedImage.destroyImages();

				
				// Right half of after: a width of 900 gives x=450 and width 450, drawn at x=600 on
				// a canvas 600+450=1050 wide.
				cropRectangle.x = resizedAfterImage.getWidth()/2;
				cropRectangle.y = 0;
				cropRectangle.width = resizedAfterImage.getWidth()/2;
				cropRectangle.height = resizedAfterImage.getHeight();
				croppedImage = resizedAfterImage.cropImage(cropRectangle);
				resizedAfterImage.destroyImages();
				finalImage.compositeImage(MagickImage.COPY_COMPOSITE_OP, croppedImage, secondImgOffset, 0);
				croppedImage.destroyImages();
			}

			Log.d("Final image size", 
					  "final="+finalImage.getHeight()+"x"+finalImage.getWidth());
			
			progressListener.processEvent(R.string.message_processing_images_writing);			
			// PictureUtil builds the file name for the chosen type and resolves it to a full path.
			String name = PictureUtil.generateFileName(imageType);
			File outputFile = new File(PictureUtil.getFilePath(name));
			
			finalImage.setMagick(imageType.name().toLowerCase());
			finalImage.setImageFormat(imageType.name().toLowerCase());
			finalImage.setFileName(outputFile.getPath());
			
			// writeImage takes beforeInfo as its settings; on false every follow-up step is
			// skipped and the method returns false.
			if(finalImage.writeImage(beforeInfo)){
				progressListener.processEvent(R.string.message_processing_images_finished);
				
				Calendar cal = Calendar.getInstance(Locale.getDefault());
				// The finish date and output path are set before the Image is passed whole to
				// ImageService as an extra.
				image.setFinishDate(cal.getTime());
                image.setFinishImageUrl(outputFile.getPath());

                Intent serviceIntent = new Intent(getActivity(), ImageService.class);
                serviceIntent.putExtra("Image.Key", image);
                getActivity().startService(serviceIntent);

                // Adds the new file to the media store through PictureUtil, using the same name,
                // time and path.
                PictureUtil.addImageToGallery(getActivity().getContentResolver(), name, cal.getTime(), 0, outputFile.getPath(), imageType);

                // With DeleteImagesAfterExport on, the record's photos and row are cleaned up.
                if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                        SettingKey.DELETE_IMAGES_AFTER_EXPORT.KEY, false)) {
                    Intent cleanIntent = new Intent(getActivity(), CleanService.class);
                    cleanIntent.putExtra("Image.Ids.Key", new long[] { image.getId() });
                    getActivity().startService(cleanIntent);
                }
				// result becomes true only after the services have been started and the gallery
				// entry added.
				result = true;
			}
			
			// finalImage is freed here for both write outcomes; if an exception comes first,
			// freeing is left to finally.
			finalImage.destroyImages();
		} catch (MagickException e) {
			// Both handlers only log, so result stays false and the task shows the error message.
			Log.d(CreatePhotoFragment.class.getName(), "Unable to export images", e);
		} catch (Exception e) {
			Log.d(CreatePhotoFragment.class.getName(), "Unable to export images", e);
		} finally{
			// On success most images are already destroyed, and destroying an image twice relies
			// on cleanUpImage swallowing the exception.
			beforeInfo = null;
			afterInfo = null;
			cleanUpImage(beforeImage);
			cleanUpImage(rotatedBeforeImage);
			cleanUpImage(afterImage);
			cleanUpImage(rotatedAfterImage);
			cleanUpImage(resizedBeforeImage);
			cleanUpImage(resizedAfterImage);
			cleanUpImage(croppedImage);
			cleanUpImage(finalImage);
		}
		
		return result;
	}
	
	/**
	 * Destroys one image and swallows any exception. A field that was never assigned raises
	 * NullPointerException, which is caught like the rest, so finally can call this for every
	 * field in turn.
	 */
	private void cleanUpImage(MagickImage image){
		try{
			image.destroyImages();
		} catch (Exception ex){
			// ignore exception here if image wasn't allocated
		}
	}
	
	/**
	 * Progress callback from exportImage whose events carry string resource ids; the AsyncTask's
	 * implementation resolves them with getString and publishes the text.
	 */
	private interface ImageProcessListener {
		void processEvent(int resourceId);
	}
}
