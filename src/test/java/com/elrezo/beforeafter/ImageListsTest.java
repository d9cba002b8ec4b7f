/*
 * Robolectric tests of the launcher's two lists, fed from the image provider and the MediaStore.
 * The in-progress list, on pager page 1, shows records that have no finish path; a click reopens a
 * record on the create screen. The finished grid shows the exported pictures from the gallery and
 * opens each one in the detail screen. Both lists delete through a long-press selection that
 * removes files, gallery entries and records. Each test seeds data first and then builds a fresh
 * launcher with `setup`, so the lists load what was seeded. The last two tests hold background
 * tasks back to control when they run.
 */
package com.elrezo.beforeafter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrezo.beforeafter.model.ImageType;
import com.elrezo.beforeafter.provider.ImageProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageListsTest {

    /**
     * The created-only launcher from `prepare` exists so that the database is in place. Tests
     * replace it after seeding.
     */
    private BeforeafterActivity activity;

    @Before
    public void prepare() {
        AppEnvironment.prepare();
        activity = Robolectric.buildActivity(BeforeafterActivity.class).create().get();
    }

    /**
     * Null arguments are stored as null columns; a record with finish_image_url set counts as
     * finished.
     */
    private long insert(String title, String notes, String before, String after, String finish) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("notes", notes);
        values.put("first_image_url", before);
        values.put("last_image_url", after);
        values.put("finish_image_url", finish);
        return AppEnvironment.insertRecord(values);
    }

    /**
     * Counts the rows matching a selection that takes one argument; the cursor is closed before
     * returning.
     */
    private int count(android.net.Uri uri, String selection, String argument) {
        Cursor cursor = activity.getContentResolver().query(uri, null, selection, new String[] { argument }, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Writes a 40-pixel-high PNG at the path PictureUtil gives for the name and registers it in
     * the gallery with the given date and orientation. Widths differ between calls so the test can
     * tell which picture was shown.
     */
    private File addFinished(String name, int width, Date taken, int orientation) throws Exception {
        File file = AppEnvironment.writePicture(new File(PictureUtil.getFilePath(name)), width, 40, Color.BLUE);
        PictureUtil.addImageToGallery(activity.getContentResolver(), name, taken, orientation, file.getPath(), ImageType.PNG);
        return file;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void inProgressRowsReopenTheirRecordAndDeleteRemovesPhotosAndRows() throws Exception {
        File photo = AppEnvironment.writePicture(new File(CameraUtil.BEFORE_AFTER_PHOTO_DIR, "kitchen.jpg"), 80, 60, Color.RED);
        long kitchen = insert("Kitchen", "New tiles", photo.getPath(), null, null);
        // The after path is never written to disk; the row only needs an after picture to set its
        // description.
        long untitled = insert(null, null, null, photo.getPath() + ".after.jpg", null);
        insert("Done", null, null, null, "/somewhere/done.jpg");
        activity = Robolectric.buildActivity(BeforeafterActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        AbsListView list = (AbsListView) activity.findViewById(R.id.image_list);
        // The "Done" record has a finish path, so only two of the three records appear in the
        // list.
        AppEnvironment.idleUntil(() -> list.getChildCount() == 2);

        // The untitled record, inserted later, is listed first. With only an after path and no
        // notes, its description reads "After picture has been added.".
        View untitledRow = list.getChildAt(0);
        assertEquals(activity.getString(R.string.title_untitled_image), text(untitledRow, R.id.title));
        assertEquals("After picture has been added.", text(untitledRow, R.id.description));
        View kitchenRow = list.getChildAt(1);
        assertEquals("Kitchen", text(kitchenRow, R.id.title));
        assertEquals("New tiles", text(kitchenRow, R.id.description));
        assertFalse(text(kitchenRow, R.id.date).isEmpty());
        // The create button is hidden while the list has rows.
        assertFalse(((View) list.getParent()).findViewById(R.id.button_create).isShown());

        kitchenRow.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreatePhotoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(kitchen, started.getLongExtra("Image.Id.Key", -1));

        // A long press starts selection, and the slider counts one selected row.
        kitchenRow.performLongClick();
        View slider = ((View) list.getParent()).findViewById(R.id.selection_list);
        assertEquals(activity.getString(R.string.message_images_selected, 1), text(slider, R.id.selection_list_text));
        slider.findViewById(R.id.selection_list_delete_button).performClick();
        AppEnvironment.runStartedServices();
        // Deleting the Kitchen row also deletes its before photo from the app's photo directory.
        // The untitled row is left in place.
        assertFalse(photo.exists());
        assertEquals(0, count(ImageProvider.CONTENT_URI, "_id = ?", String.valueOf(kitchen)));
        assertEquals(1, count(ImageProvider.CONTENT_URI, "_id = ?", String.valueOf(untitled)));
        AppEnvironment.idleUntil(() -> list.getChildCount() == 1);
    }

    @Test
    public void finishedGridOpensThePictureAndDeleteRemovesFileGalleryAndRecord() throws Exception {
        File[] files = new File[2];
        for (int i = 0; i < files.length; i++) {
            // BA_0 is 60 wide and dated at 0 ms; BA_1 is 61 wide and dated at 1000 ms, so BA_1 is
            // the newest.
            files[i] = addFinished("BA_" + i + ".png", 60 + i, new Date(1000L * i), 0);
        }
        long newest = insert("Newest", null, null, null, files[1].getPath());
        // A camera photo in the app's photo directory is added to the gallery too, yet the grid
        // below holds only the two finished pictures.
        AppEnvironment.writePicture(new File(CameraUtil.BEFORE_AFTER_PHOTO_DIR, "photo.jpg"), 60, 40, Color.RED);
        PictureUtil.addImageToGallery(activity.getContentResolver(), "photo", new Date(), 0,
                new File(CameraUtil.BEFORE_AFTER_PHOTO_DIR, "photo.jpg").getPath(), ImageType.JPG);
        activity = Robolectric.buildActivity(BeforeafterActivity.class).setup().get();
        AbsListView grid = (AbsListView) activity.findViewById(R.id.image_grid);
        AppEnvironment.idleUntil(() -> grid.getChildCount() == 2);

        // The first cell is the newest picture, BA_1. Its detail intent carries its path and the
        // id of the record linked to it.
        grid.getChildAt(0).performClick();
        AppEnvironment.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(files[1].getPath(), detail.getStringExtra("Image.Path.Key"));
        assertEquals(newest, detail.getLongExtra("Image.Id.Key", 0));
        ImageDetailActivity shown = Robolectric.buildActivity(ImageDetailActivity.class, detail).setup().get();
        BitmapDrawable picture = (BitmapDrawable) ((ImageView) shown.findViewById(R.id.detail_image)).getDrawable();
        assertNotNull(picture.getBitmap());
        // A bitmap 61 pixels wide proves that BA_1 is the picture shown, not BA_0.
        assertEquals(61, picture.getBitmap().getWidth());

        grid.getChildAt(0).performLongClick();
        View slider = ((View) grid.getParent()).findViewById(R.id.selection_list);
        slider.findViewById(R.id.selection_list_delete_button).performClick();
        // Deleting removes the file, its gallery entry and the record pointing at it. BA_0 and its
        // gallery entry are untouched.
        AppEnvironment.idleUntil(() -> !files[1].exists()
                && count(ImageProvider.CONTENT_URI, "finish_image_url = ?", files[1].getPath()) == 0);
        assertTrue(files[0].exists());
        assertEquals(0, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + " = ?", files[1].getPath()));
        assertEquals(1, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + " = ?", files[0].getPath()));
        AppEnvironment.idleUntil(() -> grid.getChildCount() == 1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aThumbnailLoadForAnItemTheCellNoLongerShowsIsDropped() throws Exception {
        addFinished("BA_0.png", 120, new Date(), 0);
        addFinished("BA_1.png", 120, new Date(), 90);
        activity = Robolectric.buildActivity(BeforeafterActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.image_grid);
        AppEnvironment.idleUntil(() -> grid.getChildCount() == 2);
        List<Runnable> loads = new ArrayList<>();
        // From here on, AsyncTasks are collected instead of run, so the test decides the order in
        // which the thumbnail loads finish.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);

        // The newest, turned a quarter, comes first; the cell is then reused for the other.
        View cell = grid.getAdapter().getView(0, null, grid);
        // Each getView call queues one load. loads[0] is for BA_1, turned 90, and loads[1] is for
        // BA_0 in the same cell. The stale load for BA_1 finishes last.
        grid.getAdapter().getView(1, cell, grid);
        loads.get(1).run();
        loads.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap shown = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.image_list_row_image)).getDrawable()).getBitmap();
        // 120x40 is BA_0 as stored. The turned BA_1 would be 40x120, so the late load was dropped.
        assertEquals(120, shown.getWidth());
        assertEquals(40, shown.getHeight());
    }

    @Test
    public void aDeleteInTheFinishedGridEndsAfterTheScreenIsLeft() throws Exception {
        File file = addFinished("BA_0.png", 60, new Date(), 0);
        insert("Done", null, null, null, file.getPath());
        ActivityController<BeforeafterActivity> controller = Robolectric.buildActivity(BeforeafterActivity.class).setup();
        activity = controller.get();
        AbsListView grid = (AbsListView) activity.findViewById(R.id.image_grid);
        AppEnvironment.idleUntil(() -> grid.getChildCount() == 1);
        List<Runnable> tasks = new ArrayList<>();
        // From here on, the delete's background task is held back until after the screen is
        // destroyed.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);

        grid.getChildAt(0).performLongClick();
        ((View) grid.getParent()).findViewById(R.id.selection_list_delete_button).performClick();
        controller.pause().stop().destroy();
        // The held tasks run only after destroy. The file, its gallery entry and its record must
        // still all go.
        tasks.forEach(Runnable::run);

        assertFalse(file.exists());
        assertEquals(0, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + " = ?", file.getPath()));
        assertEquals(0, count(ImageProvider.CONTENT_URI, "finish_image_url = ?", file.getPath()));
    }
}
