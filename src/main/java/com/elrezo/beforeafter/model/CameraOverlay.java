/*
 * Camera overlay choices, stored as constant names under KEY; FULL is the default.
 */
package com.elrezo.beforeafter.model;

public enum CameraOverlay {

    FULL, HALF;

    public static final String KEY = "CameraOverlay";

    public static final String DEFAULT = CameraOverlay.FULL.name();
}
