/*
 * Robolectric tests of the create screen. They cover picking before and after pictures through
 * gallery requests, saving those picks and the typed details into the image provider through
 * started services, and restoring both when a record is reopened. They also drive an export that
 * writes one combined picture into the app's gallery bucket, in the layout and file type the
 * preferences select, and check the failure paths. The helpers share the `pictures` folder and the
 * provider: `insertRecord` or `open(-1)` creates a record, `pick` or `export` acts on the open
 * screen, and `row` reads the stored result back.
 */
package com.elrezo.beforeafter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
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

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CreatePhotoActivityTest {

    /**
     * Folder for source pictures that the tests write themselves. It is the public downloads
     * directory, so it is not the app's photo directory, which the delete test uses instead.
     */
    private File pictures;

    @Before
    public void prepare() {
        // Runs first in every setup, before any activity or provider access.
        AppEnvironment.prepare();
        pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The database is made by the launcher.
        Robolectric.buildActivity(BeforeafterActivity.class).create();
    }

    /**
     * Registers an existing file in the MediaStore under its own file name, dated now, with the
     * given orientation, and returns the content Uri. That Uri is what a gallery would hand back
     * to the create screen.
     */
    private Uri addToGallery(File file, int orientation) {
        return PictureUtil.addImageToGallery(RuntimeEnvironment.getApplication().getContentResolver(),
                file.getName(), new Date(), orientation, file.getPath(), ImageType.JPG);
    }

    /**
     * `control` is the id of the before or after block, and the gallery button is looked up inside
     * it. The very intent the screen started is passed back to `receiveResult`, so the result
     * reaches the request that opened it. The result carries RESULT_OK and the picked Uri as its
     * data, as a gallery would return it.
     */
    private void pick(Activity activity, int control, Uri uri) {
        activity.findViewById(control).findViewById(R.id.create_photo_gallery_button).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Returns null when no record has this id; the delete test relies on that to prove the record
     * was removed. The cursor's single row is copied into ContentValues before the cursor is
     * closed, so callers can read the values afterwards.
     */
    private ContentValues row(long id) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(ImageProvider.CONTENT_URI,
                null, "_id = ?", new String[] { String.valueOf(id) }, null);
        ContentValues values = null;
        if (cursor.moveToFirst()) {
            values = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
        }
        cursor.close();
        return values;
    }

    /**
     * Seeds a record holding only the two picture paths and their rotations. Title, notes and the
     * finish fields stay unset, so finish_image_url starts out null.
     */
    private long insertRecord(String before, int beforeRotation, String after, int afterRotation) {
        ContentValues values = new ContentValues();
        values.put("first_image_url", before);
        values.put("first_image_rotation", beforeRotation);
        values.put("last_image_url", after);
        values.put("last_image_rotation", afterRotation);
        return AppEnvironment.insertRecord(values);
    }

    /**
     * FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>".
     * Position 1 is the second page, which holds the title field, the description field and the
     * export button.
     */
    private View detailsPage(CreatePhotoActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
    }

    /**
     * An id of zero or less starts the screen without the id extra. The first test shows that the
     * screen then creates a new record by itself. `setup` takes the activity through create, start
     * and resume.
     */
    private static ActivityController<CreatePhotoActivity> open(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreatePhotoActivity.class);
        if (id > 0) {
            intent.putExtra("Image.Id.Key", id);
        }
        return Robolectric.buildActivity(CreatePhotoActivity.class, intent).setup();
    }

    @Test
    public void createSavesPicksAndDetailsAndShowsThemWhenReopened() throws Exception {
        // Opposite shapes, 400x300 and 300x400, so that a rotation of 90 on the after picture
        // brings both to the same 400x300 shape.
        File before = AppEnvironment.writePicture(new File(pictures, "before.jpg"), 400, 300, Color.RED);
        File after = AppEnvironment.writePicture(new File(pictures, "after.jpg"), 300, 400, Color.BLUE);
        ActivityController<CreatePhotoActivity> controller = open(-1);
        CreatePhotoActivity activity = controller.get();
        // Exactly one row proves that opening without an id inserted one fresh record; its id is
        // read so the saved values can be checked later.
        Cursor ids = activity.getContentResolver().query(ImageProvider.CONTENT_URI, new String[] { "_id" }, null, null, null);
        assertEquals(1, ids.getCount());
        ids.moveToFirst();
        long id = ids.getLong(0);
        ids.close();
        View export = activity.findViewById(R.id.create_photo_export);
        assertFalse(export.isEnabled());

        pick(activity, R.id.create_photo_control_before, addToGallery(before, 0));
        assertFalse(export.isEnabled());
        pick(activity, R.id.create_photo_control_after, addToGallery(after, 90));
        assertTrue(export.isEnabled());
        // The picks are written by a started service, so the services must run before the row can
        // show them.
        AppEnvironment.runStartedServices();
        ContentValues saved = row(id);
        assertEquals(before.getPath(), saved.getAsString("first_image_url"));
        assertEquals(after.getPath(), saved.getAsString("last_image_url"));
        // The orientation given to the gallery entry, 90, is what gets stored as the after
        // picture's rotation.
        assertEquals(90, (int) saved.getAsInteger("last_image_rotation"));

        ((EditText) detailsPage(activity).findViewById(R.id.image_title)).setText("Garden");
        ((EditText) detailsPage(activity).findViewById(R.id.image_description)).setText("Spring to summer");
        // The title and description are only typed into the fields. Closing the screen is what
        // saves them, again through a service. The title lands in the "title" column and the
        // description in "notes".
        controller.pause().stop().destroy();
        AppEnvironment.runStartedServices();
        saved = row(id);
        assertEquals("Garden", saved.getAsString("title"));
        assertEquals("Spring to summer", saved.getAsString("notes"));
        // The second save keeps the rotation stored by the first one.
        assertEquals(90, (int) saved.getAsInteger("last_image_rotation"));

        CreatePhotoActivity reopened = open(id).get();
        ImageView beforeView = (ImageView) reopened.findViewById(R.id.create_photo_field_before)
                .findViewById(R.id.create_photo_field_image);
        TextView title = (TextView) detailsPage(reopened).findViewById(R.id.image_title);
        // Reopening loads the picture and the details asynchronously, so the test waits until both
        // have arrived before it asserts.
        AppEnvironment.idleUntil(() -> beforeView.getDrawable() != null && title.getText().length() > 0);
        assertEquals("Garden", title.getText().toString());
        assertEquals("Spring to summer", ((TextView) detailsPage(reopened).findViewById(R.id.image_description)).getText().toString());
        // Export is on again because the two restored paths count as picked pictures.
        assertTrue(reopened.findViewById(R.id.create_photo_export).isEnabled());
    }

    @Test
    public void aPickedFileOfAnotherTypeShowsTheErrorAndKeepsExportOff() throws Exception {
        // A .bmp before picture and a .png after picture. The assertions show that only the .bmp
        // is refused.
        File before = AppEnvironment.writePicture(new File(pictures, "before.bmp"), 40, 30, Color.RED);
        File after = AppEnvironment.writePicture(new File(pictures, "after.png"), 40, 30, Color.BLUE);
        CreatePhotoActivity activity = open(-1).get();
        pick(activity, R.id.create_photo_control_before, addToGallery(before, 0));
        pick(activity, R.id.create_photo_control_after, addToGallery(after, 0));
        TextView error = (TextView) activity.findViewById(R.id.create_photo_field_before).findViewById(R.id.create_photo_field_error);
        // The error appears only under the before field; the after field's error view stays GONE.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.error_image_file_type), error.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.create_photo_field_after)
                .findViewById(R.id.create_photo_field_error).getVisibility());
        assertFalse(activity.findViewById(R.id.create_photo_export).isEnabled());
    }

    /**
     * Opens a saved record, waits until export is enabled (which needs both pictures loaded),
     * clicks export on the details page and waits for the screen to finish. It then runs the
     * services and returns the single picture found in the app's gallery bucket. The export tests
     * insert their sources straight into the provider and never add them to the gallery, so the
     * bucket should hold only the exported file.
     */
    private File export(long id) throws Exception {
        CreatePhotoActivity activity = open(id).get();
        AppEnvironment.idleUntil(() -> activity.findViewById(R.id.create_photo_export).isEnabled());
        detailsPage(activity).findViewById(R.id.create_photo_export).performClick();
        AppEnvironment.idleUntil(activity::isFinishing);
        AppEnvironment.runStartedServices();
        // `row` returns null once the record is deleted after export; the path then stays null and
        // the path checks below are skipped.
        String path = row(id) == null ? null : row(id).getAsString("finish_image_url");
        Cursor gallery = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.DATA }, MediaStore.Images.Media.BUCKET_ID + " = ?",
                new String[] { PictureUtil.BUCKET_ID }, null);
        assertEquals(1, gallery.getCount());
        gallery.moveToFirst();
        File exported = new File(gallery.getString(0));
        gallery.close();
        // While the record still exists, it must point at the gallery file and carry a finish
        // date.
        if (path != null) {
            assertEquals(path, exported.getPath());
            assertNotNull(row(id).getAsLong("finish_date"));
        }
        return exported;
    }

    @Test
    public void exportCombinesLeftHalfOfBeforeWithRightHalfOfAfter() throws Exception {
        // The 800x600 red before picture and the 300x400 blue after picture, turned 90, both have
        // a 4:3 shape. The combined picture comes out 400x300. Sampling at y=150 finds red at
        // x=100 in the left half and blue at x=300 in the right half.
        File before = AppEnvironment.writePicture(new File(pictures, "before.jpg"), 800, 600, Color.RED);
        File after = AppEnvironment.writePicture(new File(pictures, "after.jpg"), 300, 400, Color.BLUE);
        File exported = export(insertRecord(before.getPath(), 0, after.getPath(), 90));

        assertTrue(exported.getName().endsWith(".jpg"));
        BufferedImage image = ImageIO.read(exported);
        assertEquals(400, image.getWidth());
        assertEquals(300, image.getHeight());
        assertTrue(new Color(image.getRGB(100, 150)).getRed() > 200);
        assertTrue(new Color(image.getRGB(300, 150)).getBlue() > 200);
    }

    @Test
    public void exportSideBySideAsPngFollowsTheSettings() throws Exception {
        // The preferences hold their values as strings; commit writes them synchronously, before
        // the screen reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ExportMode", "SBS").putString("ExportImageType", "PNG").commit();
        File before = AppEnvironment.writePicture(new File(pictures, "before.jpg"), 800, 600, Color.RED);
        File after = AppEnvironment.writePicture(new File(pictures, "after.png"), 300, 400, Color.BLUE);
        File exported = export(insertRecord(before.getPath(), 0, after.getPath(), 90));

        assertTrue(exported.getName().endsWith(".png"));
        BufferedImage image = ImageIO.read(exported);
        // Side by side, two 400x300 halves make an 800x300 picture. Columns 398 and 401 sit just
        // either side of the seam at x=400.
        assertEquals(800, image.getWidth());
        assertEquals(300, image.getHeight());
        assertTrue(new Color(image.getRGB(398, 150)).getRed() > 200);
        assertTrue(new Color(image.getRGB(401, 150)).getBlue() > 200);
    }

    @Test
    public void deleteAfterExportRemovesThePhotosAndTheRecord() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("DeleteImagesAfterExport", true).commit();
        // The sources are written into the app's own photo directory. With DeleteImagesAfterExport
        // set, the export is expected to remove them.
        File before = AppEnvironment.writePicture(new File(CameraUtil.BEFORE_AFTER_PHOTO_DIR, "before.jpg"), 80, 60, Color.RED);
        File after = AppEnvironment.writePicture(new File(CameraUtil.BEFORE_AFTER_PHOTO_DIR, "after.jpg"), 80, 60, Color.BLUE);
        long id = insertRecord(before.getPath(), 0, after.getPath(), 0);
        File exported = export(id);

        assertTrue(exported.isFile());
        assertFalse(before.exists());
        assertFalse(after.exists());
        // The record is gone as well, so `export` skipped its path checks; only the gallery copy
        // remains.
        assertNull(row(id));
    }

    @Test
    public void aMissingSourcePictureOrRecordShowsTheExportErrorAndKeepsTheScreen() throws Exception {
        File before = AppEnvironment.writePicture(new File(pictures, "before.jpg"), 80, 60, Color.RED);
        File after = AppEnvironment.writePicture(new File(pictures, "after.jpg"), 80, 60, Color.BLUE);
        long id = insertRecord(before.getPath(), 0, after.getPath(), 0);
        CreatePhotoActivity activity = open(id).get();
        AppEnvironment.idleUntil(() -> activity.findViewById(R.id.create_photo_export).isEnabled());
        // The after picture is removed only once the screen has loaded and enabled export, so the
        // failure happens during the export itself.
        after.delete();
        detailsPage(activity).findViewById(R.id.create_photo_export).performClick();
        String error = activity.getString(R.string.message_processing_result_error);
        AppEnvironment.idleUntil(() -> error.equals(((TextView) activity.findViewById(R.id.process_result)).getText().toString()));
        // On failure the screen shows the error in process_result, stays open and leaves
        // finish_image_url null.
        assertFalse(activity.isFinishing());
        assertNull(row(id).getAsString("finish_image_url"));

        // A record deleted while its screen is open fails the same way.
        CreatePhotoActivity other = open(insertRecord(before.getPath(), 0, before.getPath(), 0)).get();
        AppEnvironment.idleUntil(() -> other.findViewById(R.id.create_photo_export).isEnabled());
        // A null selection deletes every record, including the one this screen has open. This
        // screen uses `before` for both paths, because `after` was already deleted above.
        other.getContentResolver().delete(ImageProvider.CONTENT_URI, null, null);
        detailsPage(other).findViewById(R.id.create_photo_export).performClick();
        AppEnvironment.idleUntil(() -> error.equals(((TextView) other.findViewById(R.id.process_result)).getText().toString()));
        assertFalse(other.isFinishing());
    }
}
