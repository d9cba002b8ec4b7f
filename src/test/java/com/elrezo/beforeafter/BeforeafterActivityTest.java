/*
 * Robolectric tests of the launcher, each starting from a wiped data folder and a newly built
 * activity. They check that the database and its version file are made and that the pager offers
 * three captioned pages. They also check that the add item starts CreatePhotoActivity, that a
 * partial database copy without its version file is made again, and that back hides the selection
 * slider before finishing.
 */
package com.elrezo.beforeafter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.elrezo.beforeafter.provider.DbDictionary;
import com.elrezo.beforeafter.provider.ImageProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BeforeafterActivityTest {

    private BeforeafterActivity activity;

    @Before
    public void start() {
        // Must run before the activity is built: it closes the shared database and wipes the data
        // folder, so each test's database comes from this activity's onCreate.
        AppEnvironment.prepare();
        activity = Robolectric.buildActivity(BeforeafterActivity.class).setup().get();
    }

    @Test
    public void startCreatesTheDatabaseAndShowsThreePages() throws Exception {
        File databases = new File(AppEnvironment.DATA_DIR, "databases");
        assertTrue(new File(databases, "beforeafter.db").isFile());
        // The version file holding "1" is what the next test removes to leave the copy unfinished.
        assertEquals("1", new String(Files.readAllBytes(new File(databases, "beforeafter.version").toPath())));

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.tab_caption_image_list), pager.getAdapter().getPageTitle(0));
        assertEquals(activity.getString(R.string.tab_caption_image_progress), pager.getAdapter().getPageTitle(1));
        assertEquals(activity.getString(R.string.tab_caption_settings), pager.getAdapter().getPageTitle(2));
        // The list page fills on other threads, so the looper runs until the create_text view is
        // shown.
        AppEnvironment.idleUntil(() -> activity.findViewById(R.id.create_text).isShown());

        shadowOf(activity).clickMenuItem(R.id.menu_add);
        assertEquals(CreatePhotoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDatabaseCopyThatDidNotFinishIsMadeAgain() throws Exception {
        File databases = new File(AppEnvironment.DATA_DIR, "databases");
        // Closed before its file is overwritten with 100 zero bytes and the version file is
        // removed, leaving the state of an interrupted copy.
        DbDictionary.getInstance().closeDatabase();
        Files.write(new File(databases, "beforeafter.db").toPath(), new byte[100]);
        new File(databases, "beforeafter.version").delete();

        // create() alone runs onCreate, which is where the database is made.
        Robolectric.buildActivity(BeforeafterActivity.class).create();

        assertEquals("1", new String(Files.readAllBytes(new File(databases, "beforeafter.version").toPath())));
        Cursor rows = activity.getContentResolver().query(ImageProvider.CONTENT_URI, null, null, null, null);
        // Zero rows show that the 100-byte file was replaced by a working, empty database.
        assertEquals(0, rows.getCount());
        rows.close();
    }

    @Test
    public void backClosesTheSelectionSliderBeforeLeaving() {
        ContentValues values = new ContentValues();
        values.put("title", "Kitchen");
        AppEnvironment.insertRecord(values);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Page 1 is ImageInProgressFragment; the record inserted above is expected as its single
        // row.
        pager.setCurrentItem(1);
        ListView list = (ListView) activity.findViewById(R.id.image_list);
        AppEnvironment.idleUntil(() -> list.getChildCount() == 1);
        // A long click opens the selection slider beside the list.
        list.getChildAt(0).performLongClick();
        View slider = ((View) list.getParent()).findViewById(R.id.selection_list);
        assertEquals(View.VISIBLE, slider.getVisibility());

        // The first back is taken by the slider, which hides; the activity stays open.
        activity.onBackPressed();
        assertEquals(View.GONE, slider.getVisibility());
        assertFalse(activity.isFinishing());

        // With the slider hidden, back falls through to the default handling and finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
