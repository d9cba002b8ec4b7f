/*
 * Maps each stored setting to its SharedPreferences key string, read through the KEY field.
 */
package com.elrezo.beforeafter.model;

public enum SettingKey {
    DELETE_IMAGES_AFTER_EXPORT("DeleteImagesAfterExport"),
    SAVE_IMAGES_TO_GALLERY("SaveImagesToGallery"),
    OVERLAY_OPACITY("OverlayOpacity");

    public final String KEY;

    private SettingKey(String key) {
        this.KEY = key;
    }
}
