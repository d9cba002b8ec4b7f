/*
 * Shows the settings screen and keeps each control in step with the default SharedPreferences.
 * onCreateView inflates the layout, binds every widget to a field and attaches listeners.
 * onActivityCreated, which the fragment lifecycle runs afterwards, loads the preferences and calls
 * updateUi, so the widgets exist before any value is written into them. Each user action writes
 * one preference through a setPreference overload and then re-runs the matching update method, so
 * the stored value, not the click itself, decides what the screen shows. The enum-backed settings
 * are stored as constant names and read back with valueOf.
 */
package com.elrezo.beforeafter.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.elrezo.beforeafter.R;
import com.elrezo.beforeafter.model.CameraOverlay;
import com.elrezo.beforeafter.model.ExportMode;
import com.elrezo.beforeafter.model.ImageType;
import com.elrezo.beforeafter.model.SettingKey;

public class SettingsFragment  extends Fragment {
	private Button cameraOverlayFull, cameraOverlayHalf, exportCombined, exportSbs;
    private CheckBox deleteImagesAfterExport, saveImagesToGallery, jpgImageType, pngImageType;
    private SeekBar cameraOverlayOpacity;
    /**
     * Seek bar progress in tenths of the stored opacity; onProgressChanged keeps it current and
     * onStopTrackingTouch saves it, so only the value at release is written.
     */
    private int currentOpacity;
	private SharedPreferences preferences;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        updateUi();
    }

    private void updateUi() {
        updateUiCameraOverlay();
        updateUiExportMode();
        updateUiImageType();
        updateUiCheckboxDeleteAfterExport();
        updateUiCheckboxSaveImagesToGallery();
        updateUiSeekBarCameraOverlayOpacity();
    }

    private void updateUiCameraOverlay() {
        String value = preferences.getString(CameraOverlay.KEY, CameraOverlay.DEFAULT);
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // constant, so writers must store name() values as switchCameraOverlay does.
        CameraOverlay overlayValue = CameraOverlay.valueOf(value);
        // Exactly one of the two buttons is left selected; any value other than FULL selects HALF.
        if (overlayValue == CameraOverlay.FULL) {
            cameraOverlayFull.setSelected(true);
            cameraOverlayHalf.setSelected(false);
        }
        else {
            cameraOverlayFull.setSelected(false);
            cameraOverlayHalf.setSelected(true);
        }
    }

    private void updateUiExportMode() {
        String value = preferences.getString(ExportMode.KEY, ExportMode.DEFAULT);
        ExportMode exportModeValue = ExportMode.valueOf(value);
        if (exportModeValue == ExportMode.COMBINED) {
            exportCombined.setSelected(true);
            exportSbs.setSelected(false);
        }
        else {
            exportCombined.setSelected(false);
            exportSbs.setSelected(true);
        }
    }

    private void updateUiImageType() {
        // The image type is stored under this literal key rather than through an enum constant,
        // and switchImageType must use the same string.
        String value = preferences.getString("ExportImageType", ImageType.DEFAULT);
        ImageType imageTypeValue = ImageType.valueOf(value);
        // The two checkboxes are forced to opposite states, so together they act as a single
        // choice between JPG and PNG.
        if (imageTypeValue == ImageType.JPG) {
            jpgImageType.setChecked(true);
            pngImageType.setChecked(false);
        }
        else {
            jpgImageType.setChecked(false);
            pngImageType.setChecked(true);
        }
    }

    private void updateUiCheckboxDeleteAfterExport() {
        // setChecked fires the listener attached in onCreateView only when the box's state
        // changes; that listener writes the same value back and calls this method again, where
        // setChecked no longer changes anything, so the round trip stops.
        boolean deleteAfterExport = preferences.getBoolean(SettingKey.DELETE_IMAGES_AFTER_EXPORT.KEY, false);
        if (deleteAfterExport) {
            deleteImagesAfterExport.setChecked(true);
        }
        else {
            deleteImagesAfterExport.setChecked(false);
        }
    }

    private void updateUiCheckboxSaveImagesToGallery() {
        boolean saveImagesToGallery = preferences.getBoolean(SettingKey.SAVE_IMAGES_TO_GALLERY.KEY, false);
        if (saveImagesToGallery) {
            this.saveImagesToGallery.setChecked(true);
        }
        else {
            this.saveImagesToGallery.setChecked(false);
        }
    }

    private void updateUiSeekBarCameraOverlayOpacity() {
        float overlayOpacity = preferences.getFloat(SettingKey.OVERLAY_OPACITY.KEY, 0.5f);
        // The stored float is scaled by ten into progress: the default 0.5f becomes 5, and 0.73f
        // becomes 7 because the cast drops the fraction.
        currentOpacity = (int) (overlayOpacity * 10);
        // setProgress also fires onProgressChanged, which sets currentOpacity to the same value.
        this.cameraOverlayOpacity.setProgress(currentOpacity);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.settings_fragment, container, false);
		cameraOverlayFull = (Button) root.findViewById(R.id.settings_overlay_full);
		cameraOverlayHalf = (Button) root.findViewById(R.id.settings_overlay_half);
        cameraOverlayOpacity = (SeekBar) root.findViewById(R.id.settings_overlay_opacity);
        cameraOverlayOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Writes only once the drag ends, dividing back by ten: progress 7 is stored as
                // 0.7f.
                setPreference(SettingKey.OVERLAY_OPACITY.KEY, currentOpacity / 10f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs on every change, including programmatic setProgress calls, but writes
                // nothing to the preferences.
                currentOpacity = progress;
            }
        });
        exportCombined = (Button) root.findViewById(R.id.settings_export_combined);
        exportSbs = (Button) root.findViewById(R.id.settings_export_sbs);
        deleteImagesAfterExport = (CheckBox) root.findViewById(R.id.settings_delete_images_after_export);
        saveImagesToGallery = (CheckBox) root.findViewById(R.id.settings_save_images_to_gallery);
        jpgImageType = (CheckBox) root.findViewById(R.id.settings_export_image_type_jpg);
        pngImageType = (CheckBox) root.findViewById(R.id.settings_export_image_type_png);

		// Each button passes its own view id, so one switch method serves both buttons of a pair.
		cameraOverlayFull.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                switchCameraOverlay(R.id.settings_overlay_full);
            }
		});
		
		cameraOverlayHalf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                switchCameraOverlay(R.id.settings_overlay_half);
			}
		});

        exportCombined.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchExportMode(R.id.settings_export_combined);
            }
        });

        exportSbs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchExportMode(R.id.settings_export_sbs);
            }
        });

        // A click listener rather than a check listener: the click has already toggled the box,
        // and switchImageType then restores both boxes from the stored value.
        jpgImageType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchImageType(R.id.settings_export_image_type_jpg);
            }
        });

        pngImageType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchImageType(R.id.settings_export_image_type_png);
            }
        });

        deleteImagesAfterExport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves first, then refreshes from the preference, so the box shows what was
                // stored.
                setPreference(SettingKey.DELETE_IMAGES_AFTER_EXPORT.KEY, isChecked);
                updateUiCheckboxDeleteAfterExport();
            }
        });

        saveImagesToGallery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPreference(SettingKey.SAVE_IMAGES_TO_GALLERY.KEY, isChecked);
                updateUiCheckboxSaveImagesToGallery();
            }
        });

        return root;
	}

    /**
     * Writes only when the clicked button names a different overlay than the stored one, then
     * refreshes both buttons in every case; clicking the already selected FULL button writes
     * nothing.
     */
    private void switchCameraOverlay(int view) {
        String value = preferences.getString(CameraOverlay.KEY, CameraOverlay.DEFAULT);
        CameraOverlay overlayValue = CameraOverlay.valueOf(value);
        if (view == R.id.settings_overlay_full &&
                overlayValue != CameraOverlay.FULL) {
            setPreference(CameraOverlay.KEY, CameraOverlay.FULL.name());
        }
        if (view == R.id.settings_overlay_half &&
                overlayValue != CameraOverlay.HALF) {
            setPreference(CameraOverlay.KEY, CameraOverlay.HALF.name());
        }
        updateUiCameraOverlay();
    }

    private void switchExportMode(int view) {
        String value = preferences.getString(ExportMode.KEY, ExportMode.DEFAULT);
        ExportMode exportModeValue = ExportMode.valueOf(value);
        if (view == R.id.settings_export_combined &&
                exportModeValue != ExportMode.COMBINED) {
            setPreference(ExportMode.KEY, ExportMode.COMBINED.name());
        }
        if (view == R.id.settings_export_sbs &&
                exportModeValue != ExportMode.SBS) {
            setPreference(ExportMode.KEY, ExportMode.SBS.name());
        }
        updateUiExportMode();
    }

    /**
     * Example: with PNG stored, clicking the checked PNG box unchecks it; nothing is written, and
     * updateUiImageType checks it again, so one type always stays chosen.
     */
    private void switchImageType(int view) {
        String value = preferences.getString("ExportImageType", ImageType.DEFAULT);
        ImageType imageTypeValue = ImageType.valueOf(value);
        if (view == R.id.settings_export_image_type_jpg &&
                imageTypeValue != ImageType.JPG) {
            setPreference("ExportImageType", ImageType.JPG.name());
        }
        if (view == R.id.settings_export_image_type_png &&
                imageTypeValue != ImageType.PNG) {
            setPreference("ExportImageType", ImageType.PNG.name());
        }
        updateUiImageType();
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so the
     * read in the following update method already sees the new value.
     */
    private void setPreference(String key, String value) {
        Log.d("Setting", "key=" + key + " value=" + value);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private void setPreference(String key, boolean value) {
        Log.d("Setting", "key=" + key + " value=" + value);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private void setPreference(String key, float value) {
        Log.d("Setting", "key=" + key + " value=" + value);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, value);
        editor.apply();
    }
}
