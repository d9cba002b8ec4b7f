package com.elrezo.beforeafter;

import android.app.Activity;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Environment;
import android.view.OrientationEventListener;
import android.view.Surface;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CameraUtil {

    /**
     * The app's photo folder; CleanService deletes files only below it.
     */
    public static final String BEFORE_AFTER_PHOTO_DIR = new File(Environment.getExternalStorageDirectory(),
            "Beforeafter").getAbsolutePath();

    /**
     * Degrees past the 45° boundary an angle must reach before roundOrientation moves to the next
     * quarter.
     */
    private static final int ORIENTATION_HYSTERESIS = 5;

    /**
     * The photo folder, or the gallery's camera folder when photos go to the gallery; made when
     * missing.
     */
    public static File getCameraOutputDirectory(boolean useGallery) {
        File directory;
        if (useGallery) {
            directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        } else {
            directory = new File(BEFORE_AFTER_PHOTO_DIR);
        }
        // The mkdirs result is not checked, so the directory is returned whether or not it could
        // be made.
        directory.mkdirs();
        return directory;
    }

    public static String generateFileName() {
        // Locale.US keeps the digits ASCII; the stamp runs to milliseconds.
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
    }

    /**
     * Fills the size from a "WxH" string; null for an empty or bad string.
     */
    public static Size stringToSize(Size size, String value) {
        if (value == null) {
            return null;
        }
        // "1920x1080" gives two parts; "1920", "1920x" or "1x2x3" do not and yield null.
        String[] parts = value.split("x");
        if (parts.length != 2) {
            return null;
        }
        try {
            // If only the height fails to parse, the width has already been written into size
            // although null is returned.
            size.width = Integer.parseInt(parts[0]);
            size.height = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return null;
        }
        return size;
    }

    public static String sizeToString(Size size) {
        return size.width + "x" + size.height;
    }

    public static List<String> sizesToStrings(List<Size> sizes) {
        List<String> result = new ArrayList<String>();
        for (Size size : sizes) {
            result.add(sizeToString(size));
        }
        return result;
    }

    /**
     * The display's rotation in degrees.
     */
    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
        case Surface.ROTATION_90:
            return 90;
        case Surface.ROTATION_180:
            return 180;
        case Surface.ROTATION_270:
            return 270;
        default:
            return 0;
        }
    }

    /**
     * The preview orientation for the camera at this display rotation; the front camera's preview
     * is mirrored.
     */
    public static int getDisplayOrientation(int degrees, int cameraId) {
        // cameraId must be below getNumberOfCameras, or the lookup throws.
        CameraInfo info = CameraContainer.INSTANCE.getCameraInfo()[cameraId];
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            // The mirrored preview reverses the angle: sensor 270 at display 90 gives (270+90)%360
            // = 0, then 0; at display 0 it gives 270, then 90.
            int result = (info.orientation + degrees) % 360;
            return (360 - result) % 360;
        }
        // Adding 360 keeps the result non-negative: sensor 90 at display 270 gives
        // (90-270+360)%360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Rounds the sensor's orientation to a multiple of 90, keeping the previous one until the new
     * angle is clearly past the boundary.
     */
    public static int roundOrientation(int orientation, int orientationHistory) {
        boolean changeOrientation;
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            int dist = Math.abs(orientation - orientationHistory);
            // Measured around the circle, so 350 against 10 is 20, not 340.
            dist = Math.min(dist, 360 - dist);
            // With a history of 0, an angle of 49 keeps 0 and 50 moves on.
            changeOrientation = (dist >= 45 + ORIENTATION_HYSTERESIS);
        }
        if (changeOrientation) {
            // Rounds to the nearest quarter: 314 gives 359/90*90 = 270, 315 gives 360, which wraps
            // to 0.
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }
}
