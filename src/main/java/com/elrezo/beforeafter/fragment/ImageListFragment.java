/*
 * Shows a grid of JPEG and PNG images from one MediaStore bucket, newest first, loaded through a
 * CursorLoader into a custom cursor adapter. Each row loads a rotated micro thumbnail off the main
 * thread. A tap opens the detail screen after looking up the provider's id for the file path. A
 * long press, or any tap while in selection mode, toggles selection; the selection is shown by
 * each row's overlay and kept in the selected list. The selection slider either deletes the chosen
 * images (file, MediaStore row and provider rows) or clears the selection, and back press also
 * clears it; when the query finds no images, a create prompt and button appear.
 */
package com.elrezo.beforeafter.fragment;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Thumbnails;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrezo.beforeafter.CreatePhotoActivity;
import com.elrezo.beforeafter.ImageDetailActivity;
import com.elrezo.beforeafter.PictureUtil;
import com.elrezo.beforeafter.R;
import com.elrezo.beforeafter.model.ImageType;
import com.elrezo.beforeafter.provider.DbDictionary.Column;
import com.elrezo.beforeafter.provider.ImageProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SliderFragment {
	/**
	 * Loader id used both to start the image query and to restart it after a deletion.
	 */
	private static final int IMAGE_LOADER = 1;

	private GridView imageGrid;
	private SimpleCursorAdapter imageListAdapter;
	private Animation selectionSlideIn;
	private Animation selectionSlideOut;
	private ImageButton deleteButton;
	private ImageButton hideButton;
	private TextView selectionText;
	private RelativeLayout selectionSlider;
	/**
	 * True while the selection slider is shown; it switches a row tap from opening details to
	 * toggling selection.
	 */
	private boolean selectionMode;
	/**
	 * Selected images in the order they were picked; each keeps its row's overlay so it can be
	 * hidden when the selection is cleared, and lookups scan it linearly by media id.
	 */
	private List<SelectHolder> selected = new ArrayList<SelectHolder>();
	private TextView createText;
	private Button createButton;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter starts without a cursor and receives one in onLoadFinished.
		getLoaderManager().initLoader(IMAGE_LOADER, null, this);
		// The adapter is built once per fragment instance and reattached to each new grid view.
		if (imageListAdapter == null) {
			imageListAdapter = buildImageListAdapter();
		}
		imageGrid.setAdapter(imageListAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.image_list, container, false);
		imageGrid = (GridView) root.findViewById(R.id.image_grid);
		createText = (TextView) root.findViewById(R.id.create_text);
		createButton = (Button) root.findViewById(R.id.button_create);
		createButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), CreatePhotoActivity.class));
			}
		});
		selectionSlider = (RelativeLayout) root.findViewById(R.id.selection_list);
		selectionSlideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out);
		selectionSlideOut.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Keep the slider laid out off-screen to the left once it has slid out
				// Lays the slider out at x from minus its width to zero, so a 300 px wide slider
				// ends up at -300..0 on its current row.
				selectionSlider.layout(selectionSlider.getWidth() * -1, selectionSlider.getTop(), 0, selectionSlider.getTop() + selectionSlider.getHeight());
			}
		});
		selectionSlideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in);
		deleteButton = (ImageButton) root.findViewById(R.id.selection_list_delete_button);
		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty selection does nothing, so no task is started.
				if (!selected.isEmpty()) {
					// The resolver is taken here, as the fragment may be detached before the task runs.
					final ContentResolver resolver = getActivity().getContentResolver();
					new AsyncTask<SelectHolder, Void, Void>() {

						@Override
						protected Void doInBackground(SelectHolder... params) {
							// The MediaStore row and the provider rows matching the path are
							// removed only when the file itself was deleted; a file that could not
							// be deleted keeps all its records.
							for (SelectHolder holder : params) {
								File file = new File(holder.filePath);
								if (file.delete()) {
									Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, holder.id);
									resolver.delete(uri, null, null);
									resolver.delete(ImageProvider.CONTENT_URI,
											Column.IMAGE_FINISH_IMAGE_URL.getColumnName() + " = ?", new String[] { holder.filePath });
								}
							}
							return null;
						}
					}.execute(selected.toArray(new SelectHolder[0]));
					// The UI is cleared and the query restarted at once, without waiting for the
					// task to finish.
					removeSelection();
					hideSelectionSlider();
					getLoaderManager().restartLoader(IMAGE_LOADER, null, ImageListFragment.this);
				}
			}
		});
		hideButton = (ImageButton) root.findViewById(R.id.selection_list_hide_button);
		hideButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				removeSelection();
				hideSelectionSlider();
			}
		});
		selectionText = (TextView) root.findViewById(R.id.selection_list_text);
		return root;
	}

	/**
	 * Maps only _ID to the row image view; getView is overridden and binds every row itself.
	 */
	private SimpleCursorAdapter buildImageListAdapter() {
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		return new ImageListAdapter(getActivity(), R.layout.image_list_row, null, new String[] {
				MediaColumns._ID }, new int[] { R.id.image_list_row_image }, 0, inflater);
	}

	/**
	 * Toggles one image: if its id is already listed it is removed and its overlay hidden,
	 * otherwise it is added and shown. The slider appears on the first selection and hides when
	 * the last is removed, so long-pressing one image and then tapping it again ends selection
	 * mode.
	 */
	private void selectImage(ViewHolder holder, long imageId, String filePath) {
		if (!isSelectionSliderShown()) {
			showSelectionSlider();
		}
		int position = getImagePosition(imageId);
		if (position >= 0) {
			holder.select.setVisibility(View.GONE);
			selected.remove(position);
		} else {
			selected.add(new SelectHolder(imageId, holder.select, filePath));
			holder.select.setVisibility(View.VISIBLE);
		}
		setSelectionText();
		if (selected.isEmpty() && selectionSlider.getVisibility() == View.VISIBLE) {
			hideSelectionSlider();
		}
	}

	/**
	 * selectionMode is the flag isSelectionSliderShown reads, while selectImage checks the
	 * visibility set here before hiding.
	 */
	private void showSelectionSlider() {
		selectionSlider.startAnimation(selectionSlideIn);
		selectionSlider.setVisibility(View.VISIBLE);
		selectionMode = true;
	}

	private void hideSelectionSlider() {
		selectionSlider.startAnimation(selectionSlideOut);
		selectionSlider.setVisibility(View.GONE);
		selectionMode = false;
	}

	private boolean isSelectionSliderShown() {
		return selectionMode;
	}

	/**
	 * Returns the index in selected of the image with this media id, or -1 when it is not
	 * selected.
	 */
	private int getImagePosition(long imageId) {
		for (int i = 0; i < selected.size(); i++) {
			SelectHolder holder = selected.get(i);
			if (holder.id == imageId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Each stored overlay is hidden before clearing, since the rows are not rebound here.
	 */
	private void removeSelection() {
		for (SelectHolder holder : selected) {
			holder.select.setVisibility(View.GONE);
		}
		selected.clear();
	}

	private void setSelectionText() {
		if (!selected.isEmpty()) {
			// The count fills the message string's format argument, so three selected images give
			// that message with 3.
			selectionText.setText(getString(R.string.message_images_selected, selected.size()));
		} else {
			selectionText.setText("");
		}
	}

	/**
	 * Looks up the provider's image id for the file path off the main thread, then opens the
	 * detail screen with the path and that id; the id stays -1 when no provider row matches.
	 */
	private void startDetailActivity(final String filePath) {
		final ContentResolver resolver = getActivity().getContentResolver();
		new AsyncTask<String, Void, DetailHolder>() {

			@Override
			protected DetailHolder doInBackground(String... filePaths) {
				long id = -1;
				Cursor cursor = null;
				try {
					cursor = resolver.query(ImageProvider.CONTENT_URI, new String[] { Column.IMAGE_ID.getColumnName() },
							Column.IMAGE_FINISH_IMAGE_URL.getColumnName() + " = ?", new String[] { filePath }, null);
					if (cursor.moveToFirst()) {
						id = cursor.getLong(cursor.getColumnIndex(Column.IMAGE_ID.getColumnName()));
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				return new DetailHolder(filePath, id);
			}

			@Override
			protected void onPostExecute(DetailHolder result) {
				// The activity is started only if the fragment is still attached when the lookup
				// finishes.
				if (isAdded()) {
					Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
					intent.putExtra("Image.Path.Key", result.filePath);
					intent.putExtra("Image.Id.Key", result.imageId);
					startActivity(intent);
				}
			}

		}.execute(filePath);
	}

	/**
	 * Fetches the MediaStore micro thumbnail for the media id and rotates it by the stored
	 * orientation in the background.
	 */
	private void setLowResImageInView(final ViewHolder viewHolder, final long imageMediaId, final int rotation) {
		new AsyncTask<Long, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Long... ids) {
				Bitmap image = null;
				try {
					Bitmap thumbnail = Thumbnails.getThumbnail(getActivity().getContentResolver(), ids[0], Thumbnails.MICRO_KIND, null);
					image = PictureUtil.rotateBitmap(getActivity(), thumbnail, rotation);
				} catch (NullPointerException e) {
					// A failed load is logged and yields a null bitmap, which leaves the row's
					// image empty.
					Log.e(ImageListFragment.class.getName(), "Unable to load thumbnail image", e);
				}
				return image;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// A load for an item the recycled row no longer shows is dropped.
				if (isAdded() && viewHolder.id == imageMediaId) {
					setImageInView(viewHolder.image, result);
				}
			}
		}.execute(imageMediaId);
	}

	private void setImageInView(ImageView imageView, Bitmap result) {
		imageView.setImageBitmap(result);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries the app's bucket for JPEG and PNG only, sorted by date taken and then id, both
		// descending, so images with equal dates keep a fixed order; the projection carries the
		// orientation and path that getView reads.
		return new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaColumns.DATA },
				"(" + MediaColumns.MIME_TYPE + " = ? OR " + MediaColumns.MIME_TYPE + " = ?) AND " + MediaStore.Images.Media.BUCKET_ID + " = ?",
				new String[] { ImageType.JPG.getMimeType(), ImageType.PNG.getMimeType(), PictureUtil.BUCKET_ID }, MediaStore.Images.ImageColumns.DATE_TAKEN
						+ " DESC," + MediaStore.Images.ImageColumns._ID + " DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// A null cursor only empties the adapter and leaves the create prompt as it was.
		if (c == null) {
			imageListAdapter.swapCursor(null);
		} else {
			// With no images, the create prompt and button are shown in place of grid content.
			if (c.getCount() <= 0) {
				createText.setVisibility(View.VISIBLE);
				createButton.setVisibility(View.VISIBLE);
			} else {
				createText.setVisibility(View.GONE);
				createButton.setVisibility(View.GONE);
			}
			imageListAdapter.swapCursor(c);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		imageListAdapter.swapCursor(null);
	}

	/**
	 * Consumes the back press only while selecting, hiding the slider and clearing the selection;
	 * otherwise returns false so the caller handles it.
	 */
	@Override
	public boolean handleOnBackPressed() {
		if (selectionMode) {
			hideSelectionSlider();
			removeSelection();
			return true;
		}
		return false;
	}

	/**
	 * Binds rows by hand from its own cursor reference, kept in step with the base adapter through
	 * swapCursor and changeCursor.
	 */
	public class ImageListAdapter extends SimpleCursorAdapter {
		private final LayoutInflater inflater;
		/**
		 * Mirror of the adapter's current cursor, read in getView; null until the first load
		 * finishes.
		 */
		private Cursor cursor;

		public ImageListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, LayoutInflater inflater) {
			super(context, layout, c, from, to, flags);
			this.cursor = c;
			this.inflater = inflater;
		}

		@Override
		public Cursor swapCursor(Cursor cursor) {
			this.cursor = cursor;
			return super.swapCursor(cursor);
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			this.cursor = cursor;
		}

		@Override
		public View getView(int pos, View inView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and their views cached in a tagged ViewHolder that recycled
			// rows reuse.
			if (inView == null) {
				inView = inflater.inflate(R.layout.image_list_row, null);
				holder = new ViewHolder();
				holder.select = (LinearLayout) inView.findViewById(R.id.image_list_row_select);
				holder.image = (ImageView) inView.findViewById(R.id.image_list_row_image);
				inView.setTag(holder);
			} else {
				holder = (ViewHolder) inView.getTag();
			}
			// Moves to the row's position and reads id, orientation and file path from the
			// loader's projection.
			cursor.moveToPosition(pos);
			final long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			int rotation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
			final String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
			// Each bind starts a new load; the holder keeps the id, so an older load for a recycled
			// view that finishes later does not overwrite the image.
			holder.id = id;
			setLowResImageInView(holder, id, rotation);
			// The overlay is set from the selection list on every bind, since a recycled view may
			// carry a previous row's state.
			if (!selected.isEmpty()) {
				int position = getImagePosition(id);
				if (position >= 0) {
					holder.select.setVisibility(View.VISIBLE);
				} else {
					holder.select.setVisibility(View.GONE);
				}
			} else {
				holder.select.setVisibility(View.GONE);
			}
			// Final copy for the listeners below, which also capture this row's id and path.
			final ViewHolder rowHolder = holder;
			inView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// In selection mode a tap toggles the image; otherwise it opens the detail
					// screen.
					if (selectionMode) {
						selectImage(rowHolder, id, filePath);
					} else {
						startDetailActivity(filePath);
					}
				}
			});
			inView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// A long press always toggles selection, entering selection mode if needed;
					// returning true keeps a click from also firing.
					selectImage(rowHolder, id, filePath);
					return true;
				}
			});
			return inView;
		}
	}

	/**
	 * A selected image: media id for lookup and MediaStore deletion, the row overlay to hide
	 * later, and the file path for deleting the file and provider rows.
	 */
	static class SelectHolder {
		long id;
		LinearLayout select;
		String filePath;

		public SelectHolder(long id, LinearLayout select, String filePath) {
			this.id = id;
			this.select = select;
			this.filePath = filePath;
		}
	}

	/**
	 * Cached row views plus the media id the row currently shows, compared when a thumbnail load
	 * finishes.
	 */
	static class ViewHolder {
		long id;
		LinearLayout select;
		ImageView image;
	}

	/**
	 * Result of the provider lookup, passed from the background thread to the main thread.
	 */
	private class DetailHolder {
		public final String filePath;
		public final long imageId;

		public DetailHolder(String filePath, long imageId) {
			this.filePath = filePath;
			this.imageId = imageId;
		}
	}

}
