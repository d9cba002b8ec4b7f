/*
 * Drives the settings screen the way a user reaches it: a click on the photo screen's settings
 * button yields an intent, and that intent then builds the settings activity. The test checks the
 * shown defaults, changes every choice, and reads the stored values back from the default shared
 * preferences. After a recreate it checks that the rebuilt views show the stored values instead of
 * the defaults.
 */
package com.elrezo.beforeafter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void choicesAreStoredAndShownAgainAfterTheScreenIsRebuilt() {
        AppEnvironment.prepare();
        // Only create() runs here, so this activity is never started or resumed before the photo
        // screen is set up.
        Robolectric.buildActivity(BeforeafterActivity.class).create();
        Activity create = Robolectric.buildActivity(CreatePhotoActivity.class).setup().get();
        create.findViewById(R.id.button_settings).performClick();
        // Robolectric records the started intent but launches nothing, so the settings activity is
        // built from this intent by hand below.
        Intent opened = shadowOf(create).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, opened).setup();
        Activity activity = controller.get();
        // Defaults on first open are the full overlay, the combined export and the JPG type.
        assertTrue(activity.findViewById(R.id.settings_overlay_full).isSelected());
        assertTrue(activity.findViewById(R.id.settings_export_combined).isSelected());
        assertTrue(((CheckBox) activity.findViewById(R.id.settings_export_image_type_jpg)).isChecked());

        activity.findViewById(R.id.settings_overlay_half).performClick();
        SeekBar opacity = (SeekBar) activity.findViewById(R.id.settings_overlay_opacity);
        opacity.setProgress(3);
        // setProgress alone does not call onStopTrackingTouch, so the listener is invoked directly
        // to end the drag as a touch would.
        shadowOf(opacity).getOnSeekBarChangeListener().onStopTrackingTouch(opacity);
        activity.findViewById(R.id.settings_export_sbs).performClick();
        activity.findViewById(R.id.settings_export_image_type_png).performClick();
        activity.findViewById(R.id.settings_delete_images_after_export).performClick();
        activity.findViewById(R.id.settings_save_images_to_gallery).performClick();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("HALF", preferences.getString("CameraOverlay", null));
        // Progress 3 is stored as 0.3, and the float is compared within 0.001.
        assertEquals(0.3f, preferences.getFloat("OverlayOpacity", 0), 0.001f);
        assertEquals("SBS", preferences.getString("ExportMode", null));
        assertEquals("PNG", preferences.getString("ExportImageType", null));
        assertTrue(preferences.getBoolean("DeleteImagesAfterExport", false));
        assertTrue(preferences.getBoolean("SaveImagesToGallery", false));

        // recreate() destroys and rebuilds the activity, so the checks below see only what the new
        // views read back.
        activity = controller.recreate().get();
        assertFalse(activity.findViewById(R.id.settings_overlay_full).isSelected());
        assertTrue(activity.findViewById(R.id.settings_overlay_half).isSelected());
        assertEquals(3, ((SeekBar) activity.findViewById(R.id.settings_overlay_opacity)).getProgress());
        assertTrue(activity.findViewById(R.id.settings_export_sbs).isSelected());
        // Clicking PNG unchecked JPG, so the two image types act as a single choice.
        assertFalse(((CheckBox) activity.findViewById(R.id.settings_export_image_type_jpg)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.settings_export_image_type_png)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.settings_delete_images_after_export)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.settings_save_images_to_gallery)).isChecked());
    }
}
