/*
 * Lists the image records whose finish-image URL is null and whose edit flag is 0, loaded newest
 * first from ImageProvider through a CursorLoader. ImageListAdapter.getView binds each row. It
 * loads a small thumbnail on a background thread with BitmapWorkerTask, and an AsyncDrawable links
 * each ImageView to its running task so that a recycled row cancels stale work. Long presses and
 * checkbox taps add or remove rows in the shared selected list and show a slider with the
 * selection count. From the slider, the delete button sends the ids to CleanService, and the hide
 * button simply clears the selection. The selectionMode flag decides whether a row tap toggles
 * selection or opens CreatePhotoActivity, and handleOnBackPressed uses the same flag to leave
 * selection mode.
 */
package com.elrezo.beforeafter.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrezo.beforeafter.CreatePhotoActivity;
import com.elrezo.beforeafter.PictureUtil;
import com.elrezo.beforeafter.R;
import com.elrezo.beforeafter.provider.DbDictionary;
import com.elrezo.beforeafter.provider.ImageProvider;
import com.elrezo.beforeafter.service.CleanService;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the callback for its own cursor loader, and as a SliderFragment so the host can pass
 * back presses to handleOnBackPressed.
 */
public class ImageInProgressFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SliderFragment {

    /**
     * Id of the only loader this fragment starts on its LoaderManager.
     */
    private static final int IMAGE_LOADER = 2;
    /**
     * Selected rows in the order they were picked, each pairing a record id with the row views
     * bound when it was picked; selectRow toggles entries, so an id appears at most once.
     */
    private List<SelectHolder> selected = new ArrayList<SelectHolder>();
    private ListView listView;
    private SimpleCursorAdapter imageListAdapter;
    /**
     * Used by getFormattedDate for timestamps from an earlier day of the current year; yearFormat
     * covers previous years and timeFormat covers today.
     */
    private DateFormat monthFormat;
    private TextView createText;
    private Button createButton;
    private DateFormat yearFormat;
    /**
     * Decoded once in onCreate and shown by every AsyncDrawable until its thumbnail is ready.
     */
    private Bitmap placeHolder;
    private DateFormat timeFormat;
    private Animation selectionSlideIn;
    private Animation selectionSlideOut;
    private RelativeLayout selectionSlider;
    private ImageButton deleteButton;
    private ImageButton hideButton;
    private TextView selectionText;
    /**
     * Set only by showSelectionSlider and hideSelectionSlider; row clicks and back presses read it
     * instead of the slider's visibility.
     */
    private boolean selectionMode;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // start the image loader
        getLoaderManager().initLoader(IMAGE_LOADER, null, this);
        // The adapter is built only once and kept, but listView comes from the latest
        // onCreateView, so it must be attached on every call.
        if (imageListAdapter == null) {
            imageListAdapter = buildImageListAdapter();
        }
        listView.setAdapter(imageListAdapter);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pattern "d MMM" prints the day number and the abbreviated month name in the default
        // locale.
        monthFormat = new SimpleDateFormat("d MMM", Locale.getDefault());
        yearFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        placeHolder = BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo_white_large);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.image_progress_fragment, container, false);
        listView = (ListView) root.findViewById(R.id.image_list);
        createText = (TextView) root.findViewById(R.id.create_text);
        createButton = (Button) root.findViewById(R.id.button_create);
        // set create button behaviour
        createButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // start create activity
                Intent createIntent = new Intent(getActivity(), CreatePhotoActivity.class);
                startActivity(createIntent);
            }
        });
        selectionSlider = (RelativeLayout) root.findViewById(R.id.selection_list);
        selectionSlideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out);
        selectionSlideOut.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {               
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {             
            }
            
            // After sliding out, the bar is laid out just left of its parent: a 480-pixel-wide bar
            // gets left -480 and right 0, keeping its top and height, so the next slide-in starts
            // from the same place.
            @Override
            public void onAnimationEnd(Animation animation) {
                // reset selection list bar
                selectionSlider.layout(- selectionSlider.getWidth(), selectionSlider.getTop(), 0, selectionSlider.getTop() + selectionSlider.getHeight());
            }
        });
        selectionSlideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in);
        deleteButton = (ImageButton) root.findViewById(R.id.selection_list_delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Pressing delete with nothing selected does nothing; the ids must be read before
                // removeSelection, because that call empties the list.
                if (!selected.isEmpty()) {
                    // start a service to clean the selected images
                    Intent cleanServiceIntent = new Intent(getActivity(), CleanService.class);
                    cleanServiceIntent.putExtra("Image.Ids.Key", getSelectedIds());
                    getActivity().startService(cleanServiceIntent);
                    // reset view rows and dataset
                    removeSelection();
                    // hide slider
                    hideSelectionSlider();
                }
            }
        });
        // Dismisses the slider and unchecks every row without deleting anything.
        hideButton = (ImageButton) root.findViewById(R.id.selection_list_hide_button);
        hideButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // hide slider
                removeSelection();
                hideSelectionSlider();
            }
        });
        selectionText = (TextView) root.findViewById(R.id.selection_list_text);
        return root;
    }

    /**
     * Copies the selected ids in selection order; an empty selection gives a zero-length array.
     */
    private long[] getSelectedIds() {
        long[] result = new long[selected.size()];
        int i = 0;
        for (SelectHolder holder : selected) {
            result[i] = holder.id; 
            i++;
        }
        return result;
    }

    /**
     * Only the id column is mapped, to R.id.image; the adapter overrides getView, so every row
     * field is actually filled there. It starts with no cursor until onLoadFinished swaps one in.
     */
    private SimpleCursorAdapter buildImageListAdapter() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // create the adapter using the cursor pointing to the desired data as well as the layout information
        SimpleCursorAdapter adapter = new ImageListAdapter(getActivity(),
                R.layout.image_progress_row, null,
                new String[] { DbDictionary.Column.IMAGE_ID.getColumnName() },
                new int[] { R.id.image }, 0, inflater);
        return adapter;
    }

    /**
     * Toggles one row. If the selected ids are [7, 3] and id 3 is toggled, it is found at index 1
     * and removed, leaving [7] and a count of one. The slider is shown first, so the first toggle
     * enters selection mode, and it is hidden again once the last row is deselected.
     */
    private void selectRow(ViewHolder viewHolder, long id) {
        if (!isSelectionSliderShown()) {
            showSelectionSlider();
        }
        int position = getImagePosition(id);
        if (position >= 0) {
            viewHolder.select.setVisibility(View.GONE);
            viewHolder.check.setChecked(false);
            // remove selection
            selected.remove(position);
        } else {
            // save selection
            selected.add(new SelectHolder(Long.valueOf(id), viewHolder));
            viewHolder.select.setVisibility(View.VISIBLE);
            viewHolder.check.setChecked(true);
        }
        setSelectionText();
        // Checking visibility keeps an already hidden slider from replaying the slide-out
        // animation.
        if (selected.isEmpty() && selectionSlider.getVisibility() == View.VISIBLE) {
            hideSelectionSlider();
        }
    }

    private void showSelectionSlider() {
        selectionSlider.startAnimation(selectionSlideIn);
        selectionSlider.setVisibility(View.VISIBLE);
        selectionMode = true;
    }

    private void hideSelectionSlider() {
        // The visibility change takes effect immediately while the slide-out animation plays; its
        // end listener then moves the bar off-screen.
        selectionSlider.startAnimation(selectionSlideOut);
        selectionSlider.setVisibility(View.GONE);
        selectionMode = false;
    }

    private boolean isSelectionSliderShown() {
        return selectionMode;
    }

    /**
     * Linear search by id that returns the index of the match, or -1 when the id is not selected.
     */
    private int getImagePosition(long id) {
        int position = -1;
        for (int i = 0; i < selected.size(); i++) {
            SelectHolder holder = selected.get(i);
            if (holder.id.longValue() == id) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Unchecks the row views stored with each selection, then empties the list; it does not touch
     * the slider or selectionMode.
     */
    private void removeSelection() {
        for (SelectHolder holder : selected) {
            holder.viewHolder.select.setVisibility(View.GONE);
            holder.viewHolder.check.setChecked(false);
        }
        selected.clear();
    }

    private void setSelectionText() {
        if (!selected.isEmpty()) {
            // Formats the count into the message resource; with nothing selected the text is
            // cleared.
            selectionText.setText(getString(R.string.message_images_selected, selected.size()));
        } else {
            selectionText.setText("");
        }
    }

    /**
     * Opens the editor for an existing record by passing its id under "Image.Id.Key"; the create
     * button starts the same activity with no extra.
     */
    private void startCreatePhotoActivity(long id) {
        Intent createIntent = new Intent(getActivity(), CreatePhotoActivity.class);
        createIntent.putExtra("Image.Id.Key", id);
        startActivity(createIntent);
    }

    private void setLowResImageInView(ViewHolder viewHolder, String filePath, int rotation) {
        // set place holder image
        if (TextUtils.isEmpty(filePath)) {
            viewHolder.image.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_logo_white_large));
        } else {
            // If the same path is already loading into this view, nothing is done; otherwise any
            // older task has been cancelled and a new one is tied to the view through the
            // AsyncDrawable before it runs.
            if (cancelPotentialWork(filePath, viewHolder.image)) {
                final BitmapWorkerTask task = new BitmapWorkerTask(viewHolder.image);
                final AsyncDrawable asyncDrawable =
                        new AsyncDrawable(getResources(), placeHolder, task);
                viewHolder.image.setImageDrawable(asyncDrawable);
                task.execute(new ImageHolder(filePath, rotation));
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // create loader to query cursor
        return new CursorLoader(getActivity(), ImageProvider.CONTENT_URI,
                ImageProvider.PROJECTION, DbDictionary.Column.IMAGE_FINISH_IMAGE_URL.getColumnName() + " IS NULL AND "
                        + DbDictionary.Column.IMAGE_EDIT.getColumnName() + " = 0" , null, DbDictionary.Column.IMAGE_CREATE_DATE.getColumnName() + " DESC,"
                                + DbDictionary.Column.IMAGE_ID.getColumnName() + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty result shows the create prompt and button in place of the list.
        if (data.getCount()<=0) {
            createText.setVisibility(View.VISIBLE);
            createButton.setVisibility(View.VISIBLE);
        } else {
            createText.setVisibility(View.GONE);
            createButton.setVisibility(View.GONE);    
        }
        // swapCursor leaves the old cursor open, because the loader owns and closes the cursors it
        // delivers.
        imageListAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        imageListAdapter.swapCursor(null);
    }

    /**
     * Declared non-static because doInBackground calls the fragment's getActivity for rotation.
     * filePath stays null until doInBackground runs, so cancelPotentialWork always cancels a task
     * that has not started yet.
     */
    class BitmapWorkerTask extends AsyncTask<ImageHolder, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        String filePath;

        public BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(ImageHolder... params) {
            filePath = params[0].filePath;
            int rotation = params[0].rotation;
            // Decodes with a 120 by 120 target; rotation is applied only when decoding returned a
            // bitmap, and a null result reaches onPostExecute unchanged.
            Bitmap imageBitmap = PictureUtil.decodeFile(filePath, 120, 120);
            if (imageBitmap != null) {
                imageBitmap = PictureUtil.rotateBitmap(getActivity(), imageBitmap, rotation);
            }
            return imageBitmap;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task throws its result away.
            if (isCancelled()) {
                bitmap = null;
            }

            // The bitmap is set only if the view still exists and its drawable is still this
            // task's AsyncDrawable. A recycled row that started a newer load holds a different
            // AsyncDrawable, so the stale result is dropped.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask =
                        getBitmapWorkerTask(imageView);
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Shows the placeholder bitmap while holding only a weak reference to the task loading the
     * real image.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Returns true when the caller should start a new load. That happens when no task is attached,
     * or when the attached task is for a different or not yet known path. For example, a row
     * recycled from a.jpg to b.jpg cancels the a.jpg task and returns true.
     */
    public static boolean cancelPotentialWork(String filePath, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapFilePath = bitmapWorkerTask.filePath;
            if ((bitmapFilePath == null) || (!bitmapFilePath.equals(filePath))) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Returns null for a null view, or when the drawable is not an AsyncDrawable, as happens after
     * a thumbnail or the resource placeholder was set.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Caches a row's child views; it is stored as the row view's tag so recycled rows skip the
     * findViewById calls.
     */
    static class ViewHolder {
        LinearLayout select;
        ImageView image;
        TextView title;
        TextView description;
        TextView date;
        CheckBox check;
    }

    /**
     * Keeps its own cursor field in step with swapCursor and changeCursor, because getView reads
     * the cursor directly.
     */
    public class ImageListAdapter extends SimpleCursorAdapter {
        private final LayoutInflater inflater;
        private Cursor cursor;

        public ImageListAdapter(Context context, int layout, Cursor c, String[] from,
                int[] to, int flags, LayoutInflater inflater) {
            super(context, layout, c, from, to, flags);
            this.cursor = c;
            this.inflater = inflater;
        }

        @Override
        public Cursor swapCursor(final Cursor newCursor) {
            cursor = newCursor;
            return super.swapCursor(newCursor);
        }

        @Override
        public void changeCursor(final Cursor newCursor) {
            super.changeCursor(newCursor);
            this.cursor = newCursor;
        }

        @Override
        public View getView(int pos, View inView, ViewGroup parent) {
            final ViewHolder holder;

            // A recycled row reuses its tagged holder; only new rows are inflated and looked up.
            if (inView == null) {
                inView = inflater.inflate(R.layout.image_progress_row, null);
                holder = new ViewHolder();
                holder.select = (LinearLayout) inView.findViewById(R.id.select);
                holder.image = (ImageView) inView.findViewById(R.id.image);
                holder.title = (TextView) inView.findViewById(R.id.title);
                holder.description = (TextView) inView.findViewById(R.id.description);
                holder.date = (TextView) inView.findViewById(R.id.date);
                holder.check = (CheckBox) inView.findViewById(R.id.box);
                inView.setTag(holder);
            } else {
                holder = (ViewHolder) inView.getTag();
            }

            // Columns are found by name on every bind, so the projection only needs to contain
            // these names, not a fixed order.
            cursor.moveToPosition(pos);
            final long id = cursor.getLong(cursor.getColumnIndex(DbDictionary.Column.IMAGE_ID.getColumnName()));
            int beforeRotation = cursor.getInt(cursor.getColumnIndex(DbDictionary.Column.IMAGE_FIRST_IMAGE_ROTATION.getColumnName()));
            String beforeFilePath = cursor.getString(cursor.getColumnIndex(DbDictionary.Column.IMAGE_FIRST_IMAGE_URL.getColumnName()));
            int afterRotation  = cursor.getInt(cursor.getColumnIndex(DbDictionary.Column.IMAGE_LAST_IMAGE_ROTATION.getColumnName()));
            String afterFilePath = cursor.getString(cursor.getColumnIndex(DbDictionary.Column.IMAGE_LAST_IMAGE_URL.getColumnName()));
            String title = cursor.getString(cursor.getColumnIndex(DbDictionary.Column.IMAGE_TITLE.getColumnName()));
            String description = cursor.getString(cursor.getColumnIndex(DbDictionary.Column.IMAGE_NOTES.getColumnName()));
            long date = cursor.getLong(cursor.getColumnIndex(DbDictionary.Column.IMAGE_CREATE_DATE.getColumnName()));

            // set low res image, or the place holder when there is none
            if (!TextUtils.isEmpty(beforeFilePath)) {
                setLowResImageInView(holder, beforeFilePath, beforeRotation);
            } else {
                setLowResImageInView(holder, afterFilePath, afterRotation);
            }
            if (!TextUtils.isEmpty(title)) {
                // set title
                holder.title.setText(title);    
            } else {
                // set default
                holder.title.setText(getString(R.string.title_untitled_image));
            }
            // Description falls back from the notes to a message saying which pictures exist, then
            // to empty text.
            if (!TextUtils.isEmpty(description)) {
                // set description
                holder.description.setText(description);
            } else if (!TextUtils.isEmpty(beforeFilePath) && !TextUtils.isEmpty(afterFilePath)) {
                holder.description.setText("Before and after picture has been added.");
            } else if (!TextUtils.isEmpty(beforeFilePath)) {
                holder.description.setText("Before picture has been added.");
            } else if (!TextUtils.isEmpty(afterFilePath)) {
                holder.description.setText("After picture has been added.");
            } else {
                holder.description.setText("");
            }
            // set formatted date
            String formattedDate = getFormattedDate(date);
            holder.date.setText(formattedDate);
            // Recycled rows may carry another record's state, so every branch sets both the
            // highlight and the checkbox explicitly.
            if (!selected.isEmpty()) {
                int position = getImagePosition(id);
                if (position >= 0) {
                    holder.select.setVisibility(View.VISIBLE);
                    holder.check.setChecked(true);
                } else {
                    holder.select.setVisibility(View.GONE);
                    holder.check.setChecked(false);
                }
            } else {
                holder.select.setVisibility(View.GONE);
                holder.check.setChecked(false);
            }

            // The listeners are replaced on every bind so they capture this row's current id and
            // holder, not those of the record the view showed before.
            final ViewHolder rowHolder = holder;
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectRow(rowHolder, id);
                }
            });
            // set behaviour for full row
            inView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Outside selection mode a tap opens the editor; inside it the tap toggles the
                    // row's selection like the checkbox does.
                    if (selectionMode) {
                        selectRow(rowHolder, id);
                    } else {
                        // start create activity
                        startCreatePhotoActivity(id);
                    }
                }
            });

            inView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so the ordinary click listener does
                    // not also fire.
                    selectRow(rowHolder, id);
                    return true;
                }
            });
            return inView;
        }

        /**
         * Compares the timestamp with today's midnight (the calendar keeps its current
         * milliseconds) and then with January 1 of this year. Something from today or later shows
         * only the time, an earlier day this year shows the day and month, and an older date uses
         * the short locale date.
         */
        private String getFormattedDate(long date) {
            String formattedDate;
            Date d = new Date(date);
            Calendar c = Calendar.getInstance(Locale.getDefault());
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            Date today = c.getTime();

            if (d.before(today)) {
                c.set(Calendar.MONTH, 0);
                c.set(Calendar.DAY_OF_MONTH, 1);
                Date newYear = c.getTime();
                if (d.before(newYear)) {
                    formattedDate = yearFormat.format(d);
                } else {
                    formattedDate = monthFormat.format(d);
                }
            } else {
                formattedDate = timeFormat.format(d);
            }

            return formattedDate;
        }
    }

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
     * Carries the path and rotation into BitmapWorkerTask.execute as one parameter.
     */
    static class ImageHolder {
        final String filePath;
        final int rotation;
        public ImageHolder(String filePath, int rotation) {
            this.filePath = filePath;
            this.rotation = rotation;
        }
    }

    /**
     * Pairs a selected record id with the row views to uncheck when the selection is cleared.
     */
    static class SelectHolder {
        Long id;
        ViewHolder viewHolder;

        public SelectHolder(Long id, ViewHolder viewHolder) {
            this.id = id;
            this.viewHolder = viewHolder; 
        }
    }
}
