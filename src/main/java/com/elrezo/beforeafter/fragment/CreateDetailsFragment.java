/*
 * Shows editable title and notes for one image, fills them from the image content provider through
 * a cursor loader, and sends any non-empty text to ImageService whenever saveImage runs, including
 * on every pause. The image id comes from the fragment arguments in onResume, which then restarts
 * the loader so the query uses that id. Loaded values reach the views through a handler post and
 * only fill fields that are still empty. The export button passes control to the hosting activity,
 * which must be a CreatePhotoActivity or the cast fails.
 */
package com.elrezo.beforeafter.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.elrezo.beforeafter.CreatePhotoActivity;
import com.elrezo.beforeafter.R;
import com.elrezo.beforeafter.model.Image;
import com.elrezo.beforeafter.provider.DbDictionary;
import com.elrezo.beforeafter.provider.ImageProvider;
import com.elrezo.beforeafter.service.ImageService;

/**
 * A simple {@link Fragment} subclass for editing the title and notes of an
 * image.
 */
public class CreateDetailsFragment extends Fragment implements
		ImageSaveFragment, LoaderManager.LoaderCallbacks<Cursor> {

	private static final int IMAGE_LOADER = 8;

	private EditText title;
	private EditText description;
	private ImageButton exportButton;

	/**
	 * Defaults to -1 when the arguments lack the key; zero or below makes getImageData return
	 * null, so nothing is saved.
	 */
	private long imageId;
	private Handler handler = new Handler();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// onCreateLoader reads imageId, which onResume has not set yet at this point; the restart
		// in onResume replaces this load with one for the current id.
		getLoaderManager().initLoader(IMAGE_LOADER, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.create_details_fragment,
				container, false);

		// initialize views
		title = (EditText) rootView.findViewById(R.id.image_title);
		description = (EditText) rootView.findViewById(R.id.image_description);
		exportButton = (ImageButton) rootView
				.findViewById(R.id.create_photo_export);

		exportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((CreatePhotoActivity) getActivity()).processImage();
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Read again on every resume, so the query and the saves always use the id in the current
		// arguments.
		imageId = getArguments().getLong("Image.Id.Key", -1);
		getLoaderManager().restartLoader(IMAGE_LOADER, null, this);
	}

	@Override
	public void onPause() {
		Log.d(CreateDetailsFragment.class.getName(), "onPause()");

		// Saving before the fragment leaves the screen keeps typed text from being lost.
		saveImage();
		super.onPause();
	}

	@Override
	public void saveImage() {
		Image imageData = getImageData();

		// Only save an item if we have data
		if (imageData != null) {
			Intent updateServiceIntent = new Intent(getActivity(),
					ImageService.class);
			updateServiceIntent.putExtra("Image.Key", imageData);
			getActivity().startService(updateServiceIntent);
		}
	}

	/**
	 * Builds an Image holding the id and only the non-empty fields, or returns null when the id is
	 * not positive or both fields are empty; for example, id 5 with title "Front" and empty notes
	 * gives an Image with id 5, title "Front" and no notes set.
	 */
	private Image getImageData() {
		Image image = null;

		if (imageId > 0) {
			boolean saveData = false;

			image = new Image();
			image.setId(imageId);

			if (!TextUtils.isEmpty(title.getText())) {
				image.setTitle(title.getText().toString());
				saveData = true;
			}

			if (!TextUtils.isEmpty(description.getText())) {
				image.setNotes(description.getText().toString());
				saveData = true;
			}

			if (!saveData) {
				image = null;
			}
		}

		return image;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// load the image
		return new CursorLoader(getActivity(),
				ImageProvider.CONTENT_URI,
				new String[] { DbDictionary.Column.IMAGE_TITLE.getColumnName(),
						DbDictionary.Column.IMAGE_NOTES.getColumnName() },
				DbDictionary.Column.IMAGE_ID.getColumnName() + " = ?",
				new String[] { String.valueOf(imageId) }, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A query with no matching row leaves both fields as they are.
		if (data.moveToFirst()) {
			final String foundTitle = data.getString(data
					.getColumnIndex(DbDictionary.Column.IMAGE_TITLE
							.getColumnName()));
			final String foundNotes = data.getString(data
					.getColumnIndex(DbDictionary.Column.IMAGE_NOTES
							.getColumnName()));

			// Since this is a UI element that may be invalid by the time
			// this data is available, set the value on the UI thread.
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Double check that the fragment is attached to an
					// activity before trying to set UI elements.
					if (isAdded()
							&& (TextUtils.isEmpty(title.getText()))
							&& !TextUtils.isEmpty(foundTitle)) {
						title.setText(foundTitle);
					}

					if (isAdded()
							&& (TextUtils.isEmpty(description.getText()))
							&& !TextUtils.isEmpty(foundNotes)) {
						description.setText(foundNotes);
					}
				}
			});

		}
	}

	/**
	 * Nothing keeps the cursor after onLoadFinished, so there is nothing to clear here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
