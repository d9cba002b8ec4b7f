/*
 * Lets the user choose a "before" and an "after" picture, each from a camera screen or the
 * gallery, shows them side by side, checks their file types and stores them on the image record
 * named in the fragment arguments. Each button starts an activity whose request code is a
 * CaptureType, and onActivityResult maps that code back to set the matching path and rotation,
 * redraw the picture, save and refresh the export state. A cursor loader reads the stored record
 * and fills only the slots that are still empty. Drawing waits until the view has a width, then
 * decodes with shrinking retries, crops by export mode, and finally matches the two field heights.
 */
package com.elrezo.beforeafter.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.elrezo.beforeafter.CreatePhotoActivity;
import com.elrezo.beforeafter.FileUtil;
import com.elrezo.beforeafter.PhotoActivity;
import com.elrezo.beforeafter.PictureUtil;
import com.elrezo.beforeafter.R;
import com.elrezo.beforeafter.SettingsActivity;
import com.elrezo.beforeafter.model.ExportMode;
import com.elrezo.beforeafter.model.Image;
import com.elrezo.beforeafter.provider.DbDictionary;
import com.elrezo.beforeafter.provider.ImageProvider;
import com.elrezo.beforeafter.service.ImageService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Besides onPause and each picked picture, saveImage can also be reached through the
 * ImageSaveFragment interface.
 */
public class CreatePhotoFragment extends Fragment implements ImageSaveFragment, LoaderCallbacks<Cursor> {

	/**
	 * Loader id, used by initLoader in onActivityCreated and restartLoader in onResume.
	 */
	private static final int IMAGE_LOADER = 5;

	/**
	 * Bound to the looper of the thread that builds the fragment; loader results are posted
	 * through it so view changes run after onLoadFinished has returned.
	 */
	private Handler handler = new Handler();
	private SharedPreferences preferences;

	private ImageButton buttonSettings;

	private ImageView beforeImageView;
	private TextView beforeErrorTextView;

	private LinearLayout fieldHolder;
	private ImageView afterImageView;
	private TextView afterErrorTextView;
	private RelativeLayout controlHolder;

	private ImageButton exportButton;

	private ImageButton beforeTakePhotoButton;
	private ImageButton beforeGalleryButton;
	private ImageButton afterTakePhotoButton;
	private ImageButton afterGalleryButton;

	/**
	 * A null or empty path means that slot has no picture yet; path and rotation drive validation,
	 * saving and the loader merge.
	 */
	private String beforeImagePath;
	private int beforeRotation;

	private String afterImagePath;
	private int afterRotation;

	/**
	 * Read from the arguments in onResume, -1 when absent; getImageData saves nothing unless this
	 * is above zero.
	 */
	private long imageId;
	/**
	 * Kept so setImage can use the whole fragment height as the decode height bound.
	 */
	private ViewGroup root;
	
	/**
	 * Each value's number is also the activity request code, so the four numbers must stay
	 * distinct for onActivityResult to map a result back.
	 */
	private enum CaptureType { 
		BEFORE_GALLERY_SELECTION(1, ImageOrder.BEFORE),
		AFTER_GALLERY_SELECTION(2, ImageOrder.AFTER),
		BEFORE_TAKE_PHOTO(3, ImageOrder.BEFORE),
		AFTER_TAKE_PHOTO(4, ImageOrder.AFTER);
		
		public final int captureType;
		public final ImageOrder imageOrder;
		private CaptureType(int captureType, ImageOrder imageOrder) {
			this.captureType = captureType;
			this.imageOrder = imageOrder;
		}
		
		/**
		 * Filled after the constants exist, since enum constants are created before this static
		 * block; getCaptureType returns null for a code not in the table.
		 */
		private final static Map<Integer, CaptureType> map = new HashMap<Integer, CaptureType>();
		static {
			map.put(BEFORE_GALLERY_SELECTION.captureType, BEFORE_GALLERY_SELECTION);
			map.put(AFTER_GALLERY_SELECTION.captureType, AFTER_GALLERY_SELECTION);
			map.put(BEFORE_TAKE_PHOTO.captureType, BEFORE_TAKE_PHOTO);
			map.put(AFTER_TAKE_PHOTO.captureType, AFTER_TAKE_PHOTO);
		}
		
		public static CaptureType getCaptureType(int captureType) { 
			return map.get(captureType); 
		}
	};
	
	/**
	 * Picks which half of the bitmap is kept in COMBINED mode and which field a result belongs to.
	 */
	private enum ImageOrder { BEFORE, AFTER};	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// At this point imageId still holds its field default of 0, so this first query uses 0;
		// onResume restarts the loader with the real id.
		getLoaderManager().initLoader(IMAGE_LOADER, null, this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not attached here; the container attaches the returned view itself.
		root = (ViewGroup)inflater.inflate(R.layout.create_photo_fragment, container, false);

		fieldHolder = (LinearLayout)root.findViewById(R.id.create_photo_field_holder);
		controlHolder = (RelativeLayout)root.findViewById(R.id.create_photo_controls);
		
		exportButton = (ImageButton) root.findViewById(R.id.create_photo_export);
		// Paging to the last page only matters once updateExport has enabled this button.
		exportButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((CreatePhotoActivity)getActivity()).pageToLastPage();
			}
		});
		
		buttonSettings = (ImageButton) root.findViewById(R.id.button_settings);
		buttonSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
			}
		});

		// Both fields use the same child ids, so each lookup is scoped to its own field; FIT_END
		// and FIT_START align the two pictures toward opposite edges.
		RelativeLayout fieldBefore = (RelativeLayout) root.findViewById(R.id.create_photo_field_before);
		beforeImageView = (ImageView) fieldBefore.findViewById(R.id.create_photo_field_image);
		beforeImageView.setScaleType(ScaleType.FIT_END);
		beforeErrorTextView = (TextView) fieldBefore.findViewById(R.id.create_photo_field_error);

		RelativeLayout fieldAfter = (RelativeLayout) root.findViewById(R.id.create_photo_field_after);
		afterImageView = (ImageView) fieldAfter.findViewById(R.id.create_photo_field_image);
		afterImageView.setScaleType(ScaleType.FIT_START);
		afterErrorTextView = (TextView) fieldAfter.findViewById(R.id.create_photo_field_error);

		// The control groups also share child ids, hence the scoped lookups.
		LinearLayout controlBefore = (LinearLayout) root.findViewById(R.id.create_photo_control_before);
		beforeTakePhotoButton = (ImageButton) controlBefore.findViewById(R.id.create_photo_camera_button);
		beforeGalleryButton = (ImageButton) controlBefore.findViewById(R.id.create_photo_gallery_button);

		LinearLayout controlAfter = (LinearLayout) root.findViewById(R.id.create_photo_control_after);
		afterTakePhotoButton = (ImageButton) controlAfter.findViewById(R.id.create_photo_camera_button);
		afterGalleryButton = (ImageButton) controlAfter.findViewById(R.id.create_photo_gallery_button);
		
		// Camera buttons open PhotoActivity and gallery buttons a content picker; the CaptureType
		// passed comes back as the request code.
		beforeTakePhotoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startPhotoActivity(CaptureType.BEFORE_TAKE_PHOTO);
			}
		});

		beforeGalleryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectGalleryPhoto(CaptureType.BEFORE_GALLERY_SELECTION);
			}
		});

		afterTakePhotoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startPhotoActivity(CaptureType.AFTER_TAKE_PHOTO);
			}
		});

		afterGalleryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectGalleryPhoto(CaptureType.AFTER_GALLERY_SELECTION);
			}
		});
	
		return root;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// SharedPreferences holds listeners weakly, so the listener lives in a field; it is
		// unregistered in onDestroy to match this registration.
		preferences.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void onDestroy() {
		preferences.unregisterOnSharedPreferenceChangeListener(listener);
		super.onDestroy();
	}


	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the export state from the paths held now; the restarted loader calls
		// updateExport again after filling empty slots.
		updateExport();
		
		// Requires arguments to be set; a missing key gives -1, which turns saving off.
		imageId = getArguments().getLong("Image.Id.Key", -1);
		Log.d(CreatePhotoFragment.class.getName(), "onResume() " + imageId);

		// Restart rather than init so the query uses the id just read instead of the value from
		// onActivityCreated.
		getLoaderManager().restartLoader(IMAGE_LOADER, null, this);
	}

	@Override
	public void onPause() {
		Log.d(CreatePhotoFragment.class.getName(), "onPause() " + imageId);

		// Saving before super.onPause writes the current paths every time the fragment leaves the
		// foreground.
		saveImage();		
		super.onPause();
	}

	/**
	 * Returns null when the id is not positive or both paths are empty; otherwise only the filled
	 * slots are copied. Example: id 7, before "/a.jpg", empty after gives an Image with id 7 and
	 * only the first url and rotation set.
	 */
	private Image getImageData() {
		Image result = null;
		Log.d(CreatePhotoFragment.class.getName(), "getImageData() imageId=" + imageId);
		if (imageId > 0) {
			boolean foundData = false;
			result = new Image();
			result.setId(imageId);
			if (!TextUtils.isEmpty(beforeImagePath)) {
				foundData = true;
				result.setFirstImageUrl(beforeImagePath);
				result.setFirstImageRotation(beforeRotation);
			}
			if (!TextUtils.isEmpty(afterImagePath)) {
				foundData = true;
				result.setLastImageUrl(afterImagePath);
				result.setLastImageRotation(afterRotation);
			}
			if (!foundData) {
				result = null;
			} else {
				Log.d(CreatePhotoFragment.class.getName(), "FirstImage=" + result.getFirstImageUrl() + " rotation=" + result.getFirstImageRotation() + " LastImage=" + result.getLastImageUrl() + " rotation=" + result.getLastImageRotation());
			}
		}
		
		return result;
	}

	/**
	 * The export mode decides how setImage crops, so a change of that key redraws both pictures; a
	 * null path is skipped by setImageInView.
	 */
	private OnSharedPreferenceChangeListener listener = new OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if (ExportMode.KEY.equals(key)) {
				setImageInView(beforeImagePath, beforeImageView, ImageOrder.BEFORE, beforeRotation);
				setImageInView(afterImagePath, afterImageView, ImageOrder.AFTER, afterRotation);
			}
		}
	};

	private void startPhotoActivity(CaptureType captureType) {
		Intent intent = new Intent(getActivity(), PhotoActivity.class);
		// Only the after capture receives the before picture's path and rotation as extras.
		if (captureType == CaptureType.AFTER_TAKE_PHOTO) {
			intent.putExtra("Image.Path.Key", beforeImagePath);
			intent.putExtra("Image.Rotation.Key", beforeRotation);
		}
		startActivityForResult(intent, captureType.captureType);  		
	}

	private void selectGalleryPhoto(CaptureType captureType) {
		Intent intent = new Intent();
		// Any image MIME type; the chosen item's URI comes back as the result intent's data.
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, captureType.captureType);		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled results are ignored and leave the current state as it was.
		if (resultCode == Activity.RESULT_OK) {
			CaptureType type = CaptureType.getCaptureType(requestCode);
			Uri uri = intent.getData();

			switch (type) {
			// Gallery results resolve a file path and orientation from the content URI; camera
			// results read both from extras of the returned intent.
			case BEFORE_GALLERY_SELECTION:
				beforeImagePath = getPathFromUri(uri);
				beforeRotation = PictureUtil.getOrientation(getActivity(), uri);
				setImageInView(beforeImagePath, beforeImageView, type.imageOrder, beforeRotation);
				break;
			case AFTER_GALLERY_SELECTION:
				afterImagePath = getPathFromUri(uri); 
				afterRotation = PictureUtil.getOrientation(getActivity(), uri);
				setImageInView(afterImagePath, afterImageView, type.imageOrder, afterRotation);
				break;
			case BEFORE_TAKE_PHOTO:
				beforeImagePath = PictureUtil.getPathFromIntent(intent);
				beforeRotation = PictureUtil.getRotationFromIntent(intent);
				setImageInView(beforeImagePath, beforeImageView, type.imageOrder, beforeRotation);
				break;
			case AFTER_TAKE_PHOTO:
				afterImagePath = PictureUtil.getPathFromIntent(intent);
				afterRotation = PictureUtil.getRotationFromIntent(intent);
				setImageInView(afterImagePath, afterImageView, type.imageOrder, afterRotation);
				break;
			default:
				break;
			}

			// Each picked picture is saved at once and then the export state rechecked.
			saveImage();
			updateExport();
		}
	}

	private void updateExport() {
		// validateFileTypes runs first so its error labels are refreshed even when a path is still
		// missing and the && stops early.
		if (validateFileTypes() && validateImagePaths()) {
			exportButton.setEnabled(true);
			((CreatePhotoActivity)getActivity()).setPagingEnabled(true);
		} else {
			// Any failure also sends the host back to its first page and locks paging.
			exportButton.setEnabled(false);
			((CreatePhotoActivity)getActivity()).setPagingEnabled(false);
			((CreatePhotoActivity)getActivity()).pageToFirstPage();
		}
	}

	private boolean validateImagePaths() {
		return !TextUtils.isEmpty(beforeImagePath) && !TextUtils.isEmpty(afterImagePath); 
	}

	/**
	 * Only non-empty paths are checked; an empty slot neither fails nor hides its error label.
	 * Example: before "/a.bmp", after empty shows the before error and returns false.
	 */
	private boolean validateFileTypes() {
		boolean result = true;
		if (!TextUtils.isEmpty(beforeImagePath)) {
			boolean beforeResult = validateImageType(beforeImagePath);
			if (!beforeResult) {
				beforeErrorTextView.setText(getString(R.string.error_image_file_type));
				beforeErrorTextView.setVisibility(View.VISIBLE);
				result = false;
			} else {
				beforeErrorTextView.setVisibility(View.GONE);
			}
		}
		if (!TextUtils.isEmpty(afterImagePath)) {
			boolean afterResult = validateImageType(afterImagePath);
			if (!afterResult) {
				afterErrorTextView.setText(getString(R.string.error_image_file_type));
				afterErrorTextView.setVisibility(View.VISIBLE);
				result = false;
			} else {
				afterErrorTextView.setVisibility(View.GONE);
			}
		}

		return result;
	}

	/**
	 * Case-insensitive, so "photo.JPG" passes, while "photo" with no dot yields "" and fails.
	 */
	private boolean validateImageType(String path) {
		String fileExtension = getFileExtension(path);
		return "jpeg".equalsIgnoreCase(fileExtension) 
		|| "jpg".equalsIgnoreCase(fileExtension) 
		|| "png".equalsIgnoreCase(fileExtension)
		|| "gif".equalsIgnoreCase(fileExtension);
	}	

	/**
	 * Takes the text after the last dot; i > 0 means a leading dot gives "", e.g. ".jpg" gives ""
	 * and "a.b.png" gives "png".
	 */
	private String getFileExtension(String path) {
		String result = "";
		if (path != null) {
			int i = path.lastIndexOf('.');
			if (i > 0) {
				result = path.substring(i + 1);
			}
		}
		return result;
	}

	private void setImageInView(String path, ImageView imageView, ImageOrder imageOrder, int rotation) {
		if (path != null) {
			// Resets the holder to wrap its content above the controls, undoing any earlier height
			// clamp so ImageSizeChangeListener can measure again.
			LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ABOVE, controlHolder.getId());
			params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			fieldHolder.setLayoutParams(params);
		
			// A width of 0 means the view is not laid out yet; decoding waits for the first
			// layout, since the decode size comes from that width.
			if (imageView.getWidth() <= 0) {
				ImageViewChangeListener listener = new ImageViewChangeListener(path, imageView, imageOrder, rotation);
				imageView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
			} else {
				setImage(path, imageView, imageOrder, rotation, null);
			}
		}
	}	
	
	/**
	 * One-shot listener: setImage removes it through the reference passed in.
	 */
	private class ImageViewChangeListener implements OnGlobalLayoutListener {
		private final String path;
		private final ImageView imageView;
		private final ImageOrder imageOrder;
		private final int rotation;
		
		public ImageViewChangeListener(String path, ImageView imageView, ImageOrder imageOrder, int rotation) {
			this.path = path;
			this.imageView = imageView;
			this.imageOrder = imageOrder;
			this.rotation = rotation;
		}
		
		@Override
		public void onGlobalLayout() {
			setImage(path, imageView, imageOrder, rotation, this);
		}
	}
	
	private void setImage(String path, ImageView imageView, ImageOrder imageOrder, int rotation, OnGlobalLayoutListener listener) {
		if (listener != null) {
			imageView.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		}
		
		// A missing file does nothing; a failed decode shows a toast.
		File file = new File(path);
		if (file.exists()) { 
			Log.d("", "ImageView width=" + imageView.getWidth() + " height=" + imageView.getHeight());
			// Decode is bounded by the view width and the whole fragment height.
			Bitmap rotated = getDecodedRotatedBitmap(path, imageView.getWidth(), root.getHeight(), rotation, 1);
			
			if (rotated == null) {
				Toast.makeText(getActivity(), R.string.error_image_create, Toast.LENGTH_SHORT).show();
			} else {
			
				Bitmap finalImage = null;
				// COMBINED keeps one half: width 1000 gives x 0 to 499 for before and x 500 to 999
				// for after; with width 1001 the last column is dropped. SBS keeps the whole
				// bitmap; any other mode leaves finalImage null, which clears the view.
				ExportMode exportMode = ExportMode.valueOf(preferences.getString(ExportMode.KEY, ExportMode.DEFAULT));
				if (exportMode == ExportMode.COMBINED) {
					if (imageOrder == ImageOrder.BEFORE) {
						finalImage = Bitmap.createBitmap(rotated, 0, 0, rotated.getWidth() / 2, rotated.getHeight());
					} else {
						finalImage = Bitmap.createBitmap(rotated, rotated.getWidth() / 2, 0, rotated.getWidth() / 2, rotated.getHeight());
					}
				} else if (exportMode == ExportMode.SBS) {
					finalImage = rotated;
				}
	
				//scale layout to image
				ImageSizeChangeListener sizeListener = new ImageSizeChangeListener(imageView);
				// Registered before setting the bitmap so it sees the layout pass the new bitmap
				// causes.
				imageView.getViewTreeObserver().addOnGlobalLayoutListener(sizeListener);
				
				imageView.setImageBitmap(finalImage);
			}
		}
	}
	
	/**
	 * On OutOfMemoryError in decode or rotation, retries with both bounds halved, at most three
	 * attempts: 1080x1920, then 540x960, then 270x480, then null.
	 */
	private Bitmap getDecodedRotatedBitmap(String imagePath, int width, int height, int rotation, int tryCount) {
		Bitmap result = null;
		if (tryCount > 3) {
			return result;
		} else {
			try {
				Bitmap bitmap = PictureUtil.decodeFile(imagePath, width, height);
				result = PictureUtil.rotateBitmap(getActivity(), bitmap, rotation);
			} catch (OutOfMemoryError e) {
				result = getDecodedRotatedBitmap(imagePath, width/2, height/2, rotation, tryCount + 1);
			}
		}
		
		return result;
	}
	
	/**
	 * Once both views have a non-zero height, clamps the holder to the smaller one; equal heights
	 * change nothing. Example: before 800, after 600 sets the holder height to 600. It removes
	 * itself after its first callback either way, so a later picture's listener redoes the check.
	 */
	private class ImageSizeChangeListener implements OnGlobalLayoutListener {
		private final View view;
		
		public ImageSizeChangeListener(View view) {
			this.view = view;
		}
		
		@Override
		public void onGlobalLayout() {
			if (beforeImageView.getHeight() != 0 && afterImageView.getHeight() != 0) {
				if (afterImageView.getHeight() < beforeImageView.getHeight()) {
					LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, afterImageView.getHeight());
					params.addRule(RelativeLayout.ABOVE, controlHolder.getId());
					params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
					fieldHolder.setLayoutParams(params);
				} else if (beforeImageView.getHeight() < afterImageView.getHeight()) {
					LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, beforeImageView.getHeight());
					params.addRule(RelativeLayout.ABOVE, controlHolder.getId());
					params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
					fieldHolder.setLayoutParams(params);
				} 
			} 
			
			view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
	}

	private String getPathFromUri(Uri contentUri) {
		return FileUtil.getPath(getActivity(), contentUri);
	}

	@Override
	public void saveImage() {
		Image image = getImageData();
		Log.d(CreatePhotoFragment.class.getName(), "saveImage()");
		if (image != null) {
			Log.d(CreatePhotoFragment.class.getName(), "Image will be updated");
			Intent updateServiceIntent = new Intent(getActivity(), ImageService.class);
			updateServiceIntent.putExtra("Image.Key", image);
			getActivity().startService(updateServiceIntent);
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// Reads the two paths and rotations of the single record whose id matches imageId.
		return new CursorLoader(getActivity(), 
									ImageProvider.CONTENT_URI, 
									new String[] { DbDictionary.Column.IMAGE_FIRST_IMAGE_URL.getColumnName(), 
											DbDictionary.Column.IMAGE_FIRST_IMAGE_ROTATION.getColumnName(), 
											DbDictionary.Column.IMAGE_LAST_IMAGE_URL.getColumnName(), 
											DbDictionary.Column.IMAGE_LAST_IMAGE_ROTATION.getColumnName() }, 
									DbDictionary.Column.IMAGE_ID.getColumnName() + 
										" = ?", 
									new String[] { String.valueOf(imageId) }, 
									null);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
		Log.d(CreatePhotoFragment.class.getName(), "Load finished for image id=" + imageId);
		// An empty result leaves everything unchanged.
		if (data.moveToFirst()) {
			Log.d(CreatePhotoFragment.class.getName(), "Found image");
			// Values are copied out now because the loader owns the cursor and it may be closed
			// before the posted runnable runs.
			final int foundBeforeRotation = data.getInt(data.getColumnIndex(DbDictionary.Column.IMAGE_FIRST_IMAGE_ROTATION.getColumnName()));
			final String foundBeforeImagePath = data.getString(data.getColumnIndex(DbDictionary.Column.IMAGE_FIRST_IMAGE_URL.getColumnName()));
			final int foundAfterRotation = data.getInt(data.getColumnIndex(DbDictionary.Column.IMAGE_LAST_IMAGE_ROTATION.getColumnName()));
			final String foundAfterImagePath = data.getString(data.getColumnIndex(DbDictionary.Column.IMAGE_LAST_IMAGE_URL.getColumnName()));
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The fragment may be detached by the time this runs; after that, only empty
					// slots are filled, so a picture picked but not yet saved is not replaced by
					// the stored one.
					if (CreatePhotoFragment.this.isAdded()) {
						if (TextUtils.isEmpty(beforeImagePath) && !TextUtils.isEmpty(foundBeforeImagePath)) {
							beforeImagePath = foundBeforeImagePath;
							beforeRotation = foundBeforeRotation;
							setImageInView(foundBeforeImagePath, beforeImageView, ImageOrder.BEFORE, foundBeforeRotation);
						}
						if (TextUtils.isEmpty(afterImagePath) && !TextUtils.isEmpty(foundAfterImagePath)) {
							afterImagePath = foundAfterImagePath;
							afterRotation = foundAfterRotation;
							setImageInView(foundAfterImagePath, afterImageView, ImageOrder.AFTER, foundAfterRotation);
						}
						
						updateExport();
					}
				}
			});
		}
	}

	/**
	 * No cursor reference is kept, so there is nothing to release.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
