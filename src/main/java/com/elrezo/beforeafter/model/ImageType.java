package com.elrezo.beforeafter.model;

/**
 * Export file type, stored in preferences by name() under "ExportImageType"; DEFAULT is JPG.
 */
public enum ImageType {

    /**
     * The lower-cased constant name doubles as the file extension in PictureUtil.generateFileName.
     */
    JPG("image/jpeg"), PNG("image/png");

    /**
     * Preferences store this name, so renaming a constant leaves a stored choice matching nothing.
     */
    public static final String DEFAULT = ImageType.JPG.name();

    private final String mimeType;

    private ImageType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
