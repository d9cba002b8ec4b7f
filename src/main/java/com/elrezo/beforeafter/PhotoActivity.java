/*
 * Runs a still-camera screen that opens the chosen camera, shows its preview on a SurfaceView
 * under an optional overlay of an earlier photo named in the intent, and returns the new photo's
 * path and EXIF rotation to the caller. onCreate opens the camera on one thread, then applies the
 * parameters and starts the preview on a second thread, and joins both before it builds the
 * shutter handlers, the overlay and the setting popups. An int state field, shared by the touch
 * handlers, the focus callback and the preview methods, decides whether a shutter release shoots
 * at once or waits for autofocus. Flash mode and picture size are stored in the default shared
 * preferences, keyed per camera id, and are read back whenever parameters are applied. Switching
 * cameras relaunches this activity with a facing extra and forwards the result.
 */
package com.elrezo.beforeafter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elrezo.beforeafter.model.CameraOverlay;
import com.elrezo.beforeafter.model.ImageType;
import com.elrezo.beforeafter.model.SettingKey;
import com.elrezo.beforeafter.ui.CameraPreference;
import com.elrezo.beforeafter.ui.SettingPopup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements SurfaceHolder.Callback so that starting and stopping the preview follows the
 * surface's lifecycle, and SettingPopup.Listener so that a choice in a popup is saved and applied
 * at once.
 */
public class PhotoActivity extends Activity implements SurfaceHolder.Callback, SettingPopup.Listener {

    private static final String TAG = BeforeafterActivity.class.getName();

    /**
     * Intent extra key whose value is a CameraInfo facing constant, front or back, rather than a
     * camera id; getCameraFacingIntentExtras turns it into an id.
     */
    private static final String CAMERA_FACING = "com.elrezo.beforeafter.CAMERA_FACING";

    /**
     * NOT_STARTED means no preview is running, including after a release. INACTIVE means the
     * preview runs and is idle. FOCUS is a long-press autofocus in progress. CAPTURE is a shutter
     * release during that focus. PROCESSING runs from takePhoto until the result is returned.
     */
    private static final int STATE_NOT_STARTED = 1;
    private static final int STATE_INACTIVE = 2;
    private static final int STATE_FOCUS = 3;
    private static final int STATE_CAPTURE = 4;
    private static final int STATE_PROCESSING = 5;

    /**
     * Assigned by cameraStartThread and by onResume; releaseCamera sets it back to null.
     */
    private Camera camera;
    private RelativeLayout frameLayout;
    /**
     * True from the start of onPause until the end of onResume; while it is set, focusCallback
     * does nothing.
     */
    private boolean isPausing;

    /**
     * Set by setPreviewSizeParameter and also used as the bounds for decoding the overlay bitmap;
     * it stays 0 if no supported preview size fits.
     */
    private int previewWidth;

    private int previewHeight;

    private ImageButton shutterButton;
    private ImageView flashStatus;

    /**
     * Reused by the shutter touch listener. getLocalVisibleRect gives the button's area in its own
     * coordinates, which matches MotionEvent getX/getY, so contains() tells whether the finger is
     * still on the button.
     */
    private Rect shutterRect = new Rect();

    /**
     * Set by checkExternalStorage and read only to decide whether onCreate shows the storage
     * toast.
     */
    private boolean mExternalStorageAvailable = false;
    private boolean mExternalStorageWriteable = false;

    private RelativeLayout control;
    private RelativeLayout settings;

    /**
     * Loaded by configureAnimations; when the two slide-out animations end, their layouts are
     * moved to just past the left edge.
     */
    private Animation settingsSlideIn;
    private Animation settingsSlideOut;
    private Animation controlSlideIn;
    private Animation controlSlideOut;

    /**
     * Written by cameraStartThread; onCreate reads it only after join(), which makes the write
     * visible to the UI thread.
     */
    private boolean openCameraFailed = false;

    private SharedPreferences preferences;

    private OrientationEventListener orientationListener;

    /**
     * Last rounded device orientation in degrees. It starts at -1, the value of
     * ORIENTATION_UNKNOWN, so a photo taken before the first sensor reading gets rotation 0 from
     * setRotation.
     */
    private int cameraOrientation = -1;

    private ImageButton cameraChooser;
    /**
     * Resolved by getCameraId before the open thread starts; the front and back ids let the
     * chooser ask for the other camera.
     */
    private int cameraId;
    private int frontCameraId;
    private int backCameraId;

    private RelativeLayout overlayLayout;
    private ImageView overlayImageView;
    /**
     * Read from preferences in onCreate and passed to CameraUtil.getCameraOutputDirectory for each
     * picture.
     */
    private boolean useGalleryOutputDirectory = false;

    private SettingPopup flashPopup;
    private SettingPopup resolutionPopup;

    /**
     * View id of the popup now shown, or -1 if none. Popups get their title string id as view id,
     * so the flash and resolution popups can be told apart.
     */
    private int currentPopupId = -1;

    private ImageButton settingsButton;
    private ImageButton settingsHideButton;
    private ImageButton settingsFlashButton;
    private ImageButton settingsResolutionButton;

    private int state = STATE_NOT_STARTED;
    /**
     * Cached by setDisplayOrientation so that surfaceChanged resets the orientation only when the
     * display rotation has changed.
     */
    private int displayRotation;
    private int displayOrientation;

    /**
     * Alpha from 0 to 1 (default 0.5), used only when the overlay mode is not HALF.
     */
    private float overlayOpacity;

    // Set by startPreview, under the preview thread's lock, once the preview display is set.
    private boolean previewDisplaySet;

    // Opens the camera off the UI thread; a failure is flagged for onCreate
    Thread cameraStartThread = new Thread(new Runnable() {

        @Override
        public void run() {
            try {
                camera = CameraContainer.INSTANCE.open(cameraId);
            } catch (Exception e) {
                openCameraFailed = true;
            }
        }
    });

    /**
     * Applies the stored parameters and starts the preview. The Thread object is also the monitor
     * for the wait in onCreate and the notify in startPreview. onCreate sets it to null after
     * join, so later startPreview calls from onResume or surfaceChanged skip the notify.
     */
    Thread cameraPreviewThread = new Thread(new Runnable() {
        @Override
        public void run() {
            setParameters();
            startPreview();

        }
    });

    /**
     * Runs when an autofocus started by a long press on the shutter completes.
     */
    private Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (!isPausing) {
                // STATE_CAPTURE means the shutter was released during a long-press focus. The
                // photo is taken only now that focus has finished, and state stays at the
                // STATE_PROCESSING that takePhoto sets; otherwise it falls back to STATE_INACTIVE.
                if (state == STATE_CAPTURE) {
                    takePhoto();
                } else {
                    state = STATE_INACTIVE;
                }
            }
        }
    };

    /**
     * Writes the JPEG bytes to a new file in the output directory, reads the EXIF orientation from
     * the same bytes, registers the file in the gallery in the background, then stops the preview
     * and returns the path and rotation under "Image.Path.Key" and "Image.Rotation.Key". On an I/O
     * error it only logs, and the activity stays open.
     */
    private Camera.PictureCallback pictureCallback = new PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            File outputDirectory = CameraUtil.getCameraOutputDirectory(useGalleryOutputDirectory);
            File pictureFile = new File(outputDirectory, CameraUtil.generateFileName());
            try {
                FileOutputStream fos = new FileOutputStream(pictureFile);
                try {
                    // The close sits in finally, so the stream is closed even if the write throws.
                    fos.write(data);
                } finally {
                    fos.close();
                }

                // Read from the JPEG itself rather than from cameraOrientation, so the caller gets
                // the orientation the camera wrote after takePhoto set the rotation.
                int rotation = Exif.getOrientation(data);
                addImageToGallery(pictureFile.getPath(), rotation);

                camera.stopPreview();
                Intent result = new Intent();
                result.putExtra("Image.Rotation.Key", rotation);
                result.putExtra("Image.Path.Key", pictureFile.getPath());
                // The result is set before finish() so that it reaches the caller, or the caller
                // of the first instance when the chooser forwarded the result.
                setResult(Activity.RESULT_OK, result);
                finish();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "File not found", e);
            } catch (IOException e) {
                Log.e(TAG, "Error accessing file", e);
            }

        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.camera);

        // Started first, so cameraOrientation may already hold a reading by the time the shutter
        // is pressed.
        startOrientationListener();
        if (!checkCameraHardware(getApplication())) {
            Toast.makeText(getApplication(), "No camera available on this device", Toast.LENGTH_LONG).show();
            finish();
        }

        // Preferences must be loaded before getCameraId, which reads and may write the stored
        // "CameraId".
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        useGalleryOutputDirectory = preferences.getBoolean(SettingKey.SAVE_IMAGES_TO_GALLERY.KEY, false);
        overlayOpacity = preferences.getFloat(SettingKey.OVERLAY_OPACITY.KEY, 0.5f);

        // cameraId must be known before cameraStartThread starts, because the thread opens exactly
        // this id.
        cameraId = getCameraId();
        frontCameraId = CameraContainer.INSTANCE.getFrontCameraId();
        backCameraId = CameraContainer.INSTANCE.getBackCameraId();

        // The camera opens in the background while the UI thread loads animations and looks up the
        // setting views below.
        cameraStartThread.start();

        checkExternalStorage();
        if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
            Toast.makeText(getApplication(), "Unable to access external storage", Toast.LENGTH_LONG).show();
        }

        flashStatus = (ImageView) findViewById(R.id.camera_flash_status);

        setCameraChooser();
        configureAnimations();
        setSettingsUi();

        SurfaceView preview = (SurfaceView) findViewById(R.id.camera_surface_view);
        SurfaceHolder holder = preview.getHolder();
        holder.addCallback(this);
        // PUSH_BUFFERS is the surface type that camera preview needs on older Android versions;
        // newer versions set it by themselves.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        try {
            // After join the opened camera, or the failure flag, is visible here; a Thread cannot
            // be started twice, so the reference is dropped.
            cameraStartThread.join();
            cameraStartThread = null;
            if (openCameraFailed) {
                finish();
                return;
            }
        } catch (InterruptedException ex) {
            // ignore
        }

        // Parameters are set and the preview started on a separate thread;
        // wait until startPreview signals that the preview display is set.
        cameraPreviewThread.start();
        // The wait pairs with the notify in startPreview, so onCreate resumes once the preview
        // display is set, before the preview has started. If the preview thread ends without
        // reaching that notify, for example because startPreview returns early when the activity
        // is finishing, the thread's end wakes this wait.
        synchronized (cameraPreviewThread) {
            try {
                // The flag keeps a notify sent before the wait begins, and the loop waits again
                // after a spurious wakeup.
                while (!previewDisplaySet && cameraPreviewThread.isAlive()) {
                    cameraPreviewThread.wait();
                }
            } catch (InterruptedException ex) {
            }
        }

        frameLayout = (RelativeLayout) findViewById(R.id.frame_layout);

        overlayLayout = (RelativeLayout) findViewById(R.id.camera_overlay);

        shutterButton = (ImageButton) findViewById(R.id.button_capture);
        // A long press starts autofocus and marks STATE_FOCUS so that the release below defers the
        // shot. Returning false reports the long click as not consumed.
        shutterButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                camera.autoFocus(focusCallback);
                state = STATE_FOCUS;
                return false;
            }
        });
        // Tap: ACTION_UP in INACTIVE calls takePhoto at once. Long press: onLongClick sets FOCUS,
        // a release on the button sets CAPTURE, and focusCallback shoots when focus ends. Dragging
        // off the button while focusing cancels focus. Returning false lets the button's own touch
        // handling run, which is what fires the long click.
        shutterButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Any touch on the shutter first closes an open setting popup.
                    if (currentPopupId != -1) {
                        removePopups();
                        currentPopupId = -1;
                    }

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    shutterButton.getLocalVisibleRect(shutterRect);
                    // A release off the button, or while a photo is already being processed, does
                    // nothing.
                    if (shutterRect.contains((int) event.getX(), (int) event.getY())
                            && state != STATE_PROCESSING) {
                        if (state != STATE_FOCUS) {
                            takePhoto();
                        } else {
                            state = STATE_CAPTURE;
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE && state != STATE_INACTIVE
                        && state != STATE_PROCESSING) {
                    shutterButton.getLocalVisibleRect(shutterRect);
                    if (!shutterRect.contains((int) event.getX(), (int) event.getY())) {
                        camera.cancelAutoFocus();
                        state = STATE_INACTIVE;
                    }
                }
                return false;
            }
        });

        try {
            // This second join makes sure setParameters has finished, so previewWidth and
            // previewHeight are set for the overlay decode and setupSettings reads the parameters
            // as applied.
            cameraPreviewThread.join();
        } catch (InterruptedException ex) {
            // ignore
        }
        cameraPreviewThread = null;

        setOverlayImage();

        setupSettings();
    }

    /**
     * Shows the image named in the intent, decoded within the preview size and rotated 90 degrees.
     * In HALF mode it keeps half the image, chosen by the intent's rotation. With width W and
     * height H: 0 keeps the top W×H/2, 90 the left W/2×H, 180 the bottom half starting at y=H/2,
     * and 270 the right half starting at x=W/2. Any other rotation leaves newBitmap null. Other
     * modes show the whole image at overlayOpacity. Without a path, nothing is added.
     */
    private void setOverlayImage() {
        String overlayPath = PictureUtil.getPathFromIntent(getIntent());
        int orientation = PictureUtil.getRotationFromIntent(getIntent());
        if (!TextUtils.isEmpty(overlayPath)) {
            overlayImageView = new ImageView(this);

            String overlaySetting = preferences.getString(CameraOverlay.KEY, CameraOverlay.DEFAULT);
            CameraOverlay overlayMode = CameraOverlay.valueOf(overlaySetting);

            Bitmap originalBitmap = PictureUtil.decodeFile(overlayPath, previewWidth, previewHeight);
            overlayImageView.setImageBitmap(originalBitmap);
            Bitmap rotatedBitmap = PictureUtil.rotateBitmap(this, originalBitmap, 90);

            if (overlayMode == CameraOverlay.HALF) {
                Bitmap newBitmap = null;
                if (orientation == 0) {
                    newBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.getWidth(),
                            rotatedBitmap.getHeight() / 2);
                    // FIT_START aligns the kept top or left half with the matching side of the
                    // preview; FIT_END below does the same for the bottom and right halves.
                    overlayImageView.setScaleType(ScaleType.FIT_START);
                } else if (orientation == 90) {
                    newBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.getWidth() / 2,
                            rotatedBitmap.getHeight());
                    overlayImageView.setScaleType(ScaleType.FIT_START);
                } else if (orientation == 180) {
                    newBitmap = Bitmap.createBitmap(rotatedBitmap, 0, rotatedBitmap.getHeight() / 2,
                            rotatedBitmap.getWidth(), rotatedBitmap.getHeight() / 2);
                    overlayImageView.setScaleType(ScaleType.FIT_END);
                } else if (orientation == 270) {
                    newBitmap = Bitmap.createBitmap(rotatedBitmap, rotatedBitmap.getWidth() / 2, 0,
                            rotatedBitmap.getWidth() / 2, rotatedBitmap.getHeight());
                    overlayImageView.setScaleType(ScaleType.FIT_END);
                }

                overlayImageView.setImageBitmap(newBitmap);
            } else {
                overlayImageView.setImageBitmap(rotatedBitmap);
                // Equal start and end alpha, zero duration and fillAfter hold the view at a fixed
                // opacity; with 0.5 the overlay is half transparent over the preview.
                AlphaAnimation alpha = new AlphaAnimation(overlayOpacity, overlayOpacity);
                alpha.setDuration(0);
                alpha.setFillAfter(true);
                overlayImageView.setAnimation(alpha);
                overlayImageView.setScaleType(ScaleType.FIT_XY);
            }

            // Fills the overlay layout, so the old photo lies over the whole preview area.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            overlayImageView.setLayoutParams(layoutParams);
            overlayLayout.addView(overlayImageView);
        }
    }

    /**
     * Builds the popups from the parameters that the preview thread applied, so the preselected
     * values match the camera's current flash mode and picture size. The keys "FlashMode"+cameraId
     * and "PhotoResolution"+cameraId match those read by setFlashParameter and
     * setPictureSizeParameter; for camera 1, flash is saved under "FlashMode1".
     */
    private void setupSettings() {
        // Flash
        Camera.Parameters parameters = camera.getParameters();

        String flashMode = parameters.getFlashMode();
        List<String> flashModes = parameters.getSupportedFlashModes();
        // A null list means the camera reports no flash support. The flash button is then hidden
        // and flashPopup stays null.
        if (flashModes != null) {
            flashPopup = createSettingPopup("FlashMode" + cameraId, R.string.setting_flash_title, R.array.setting_camera_flash, R.array.setting_camera_flash_values, R.array.setting_camera_flash_icons, flashModes,
                    flashMode);

        } else {
            settingsFlashButton.setVisibility(View.GONE);
        }

        // Resolution
        String selectedSize = CameraUtil.sizeToString(parameters.getPictureSize());
        List<String> sizeValues = CameraUtil.sizesToStrings(parameters.getSupportedPictureSizes());
        resolutionPopup = createSettingPopup("PhotoResolution" + cameraId, R.string.setting_resolution_title, R.array.setting_camera_resolution,
                R.array.setting_camera_resolution_values, -1, sizeValues, selectedSize);
    }

    /**
     * Joins three parallel resource arrays (labels, values and icons) into CameraPreference
     * entries indexed by the label array; the values and icons arrays must be at least that long.
     * An iconsId of -1 gives every entry icon 0. The popup's view id is set to titleId for
     * showSettingPopup.
     */
    private SettingPopup createSettingPopup(String key, int titleId, int entriesId, int entryValuesId, int iconsId, List<String> supported, String value) {
        SettingPopup popup = (SettingPopup) getLayoutInflater().inflate(R.layout.setting_popup, null);
        CharSequence[] entries = getResources().getTextArray(entriesId);
        CharSequence[] entryValues = getResources().getTextArray(entryValuesId);
        int[] iconValues;
        if (iconsId > 0) {
            iconValues = getResources().getIntArray(iconsId);
        } else {
            iconValues = new int[entries.length];
        }
        List<CameraPreference> preferences = new ArrayList<CameraPreference>();
        for (int i = 0; i < entries.length; i++) {
            preferences.add(new CameraPreference(entries[i], entryValues[i], iconValues[i]));
        }
        popup.init(key, getString(titleId), preferences, supported, value);
        popup.setListener(this);
        popup.setId(titleId);
        return popup;
    }

    /**
     * The settings slider starts hidden and the control slider visible. The settings and hide
     * buttons swap the two with slide animations, and the two setting buttons toggle their popups.
     */
    private void setSettingsUi() {
        settings = (RelativeLayout) findViewById(R.id.settings_slider);
        settings.setVisibility(View.GONE);
        control = (RelativeLayout) findViewById(R.id.control_slider);
        control.setVisibility(View.VISIBLE);

        settingsButton = (ImageButton) findViewById(R.id.button_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                settings.startAnimation(settingsSlideIn);
                control.startAnimation(controlSlideOut);
                settings.setVisibility(View.VISIBLE);
                control.setVisibility(View.GONE);
            }
        });

        settingsHideButton = (ImageButton) findViewById(R.id.settings_hide_button);
        settingsHideButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                settings.startAnimation(settingsSlideOut);
                control.startAnimation(controlSlideIn);
                settings.setVisibility(View.GONE);
                control.setVisibility(View.VISIBLE);

                // Hiding the settings slider also takes any popup off the screen.
                removePopups();
            }
        });
        settingsFlashButton = (ImageButton) findViewById(R.id.settings_flash_button);
        settingsFlashButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSettingPopup(flashPopup);
            }
        });

        settingsResolutionButton = (ImageButton) findViewById(R.id.settings_resolution_button);
        settingsResolutionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSettingPopup(resolutionPopup);
            }
        });
    }

    /**
     * Toggles a popup. Both popups are removed first. If the requested one was already shown, none
     * is shown after the call; otherwise it is added centred above the settings slider. Example:
     * tapping flash twice adds the popup and stores its id, then finds the id equal and resets it
     * to -1.
     */
    private void showSettingPopup(View settingPopup) {
        removePopups();

        if (settingPopup.getId() == currentPopupId) {
            currentPopupId = -1;
        } else {
            RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            frameParams.addRule(RelativeLayout.ABOVE, settings.getId());
            frameParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            frameLayout.addView(settingPopup, frameParams);
            currentPopupId = settingPopup.getId();
        }
    }

    private void removePopups() {
        // Removing a popup that is not shown has no effect, so both are passed without checking.
        frameLayout.removeView(resolutionPopup);
        frameLayout.removeView(flashPopup);
    }

    /**
     * Both slide-out listeners move their view's bounds to x from -width to 0 once the animation
     * ends, for example from -300 to 0 for a width of 300, which places the view just past the
     * left edge.
     */
    private void configureAnimations() {
        settingsSlideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out);
        settingsSlideOut.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                settings.layout(settings.getWidth() * -1, settings.getTop(), 0, settings.getTop() + settings.getHeight());
            }
        });

        settingsSlideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in);

        controlSlideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out);
        controlSlideOut.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                control.layout(control.getWidth() * -1, control.getTop(), 0, control.getTop() + control.getHeight());
            }
        });

        controlSlideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in);
    }

    /**
     * The chooser relaunches this activity with the opposite facing, the same overlay path and
     * rotation, CLEAR_TOP, and FORWARD_RESULT, so the new instance's result goes to this
     * instance's caller. This instance then finishes. Example: on the back camera it asks for
     * CAMERA_FACING_FRONT.
     */
    private void setCameraChooser() {
        cameraChooser = (ImageButton) findViewById(R.id.camera_chooser);
        cameraChooser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                intent.putExtra("Image.Path.Key", PictureUtil.getPathFromIntent(getIntent()));
                intent.putExtra("Image.Rotation.Key", PictureUtil.getRotationFromIntent(getIntent()));
                intent.setClass(getApplication(), PhotoActivity.class);
                if (cameraId == backCameraId)
                    intent.putExtra(CAMERA_FACING, CameraInfo.CAMERA_FACING_FRONT);
                else
                    intent.putExtra(CAMERA_FACING, CameraInfo.CAMERA_FACING_BACK);
                startActivity(intent);
                finish();
            }
        });

        // With a single camera there is nothing to switch to, so the button is disabled and shows
        // the disabled icon.
        if (CameraContainer.INSTANCE.getNumberOfCameras() > 1) {
            cameraChooser.setEnabled(true);
            cameraChooser.setImageResource(R.drawable.ic_rotate_camera_holo_dark);
        } else {
            cameraChooser.setEnabled(false);
            cameraChooser.setImageResource(R.drawable.ic_rotate_camera_disabled_holo_dark);
            cameraChooser.setBackgroundDrawable(null);
        }
    }

    /**
     * Creates the listener only once, so onCreate and onResume reuse the same instance; onPause
     * disables it.
     */
    private void startOrientationListener() {
        if (orientationListener == null) {
            orientationListener = new CameraOrientationEventListener(this);
        }
        orientationListener.enable();
    }

    /**
     * The state is set to PROCESSING before anything else, so a later shutter release is ignored.
     * The JPEG rotation is taken from the last device orientation, and only the JPEG callback is
     * passed.
     */
    private void takePhoto() {
        state = STATE_PROCESSING;
        Camera.Parameters parameters = setRotation(camera.getParameters(), cameraOrientation);

        camera.setParameters(parameters);
        camera.takePicture(null, null, pictureCallback);
    }

    /**
     * Derives the JPEG rotation from the sensor mounting angle and the device orientation.
     * Example: a back camera mounted at 90 with the device at 270 gives (90+270)%360 = 0. A front
     * camera at 270 with the device at 90 gives (270-90+360)%360 = 180; the front camera subtracts
     * because its image is mirrored. An unknown orientation gives 0.
     */
    private Parameters setRotation(Camera.Parameters parameters, int orientation) {
        int rotation = 0;
        if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
            CameraInfo info = CameraContainer.INSTANCE.getCameraInfo()[cameraId];
            rotation = (info.facing == CameraInfo.CAMERA_FACING_FRONT) ? (info.orientation - orientation + 360) % 360 : (info.orientation + orientation) % 360;
        }

        parameters.setRotation(rotation);
        return parameters;

    }

    /**
     * A facing extra takes precedence and is saved as "CameraId", so later launches without the
     * extra reuse it. Otherwise the stored id is used, or the back camera id if none is stored.
     * Example: the chooser sends FRONT, the front camera is id 1, and 1 is used and stored.
     */
    private int getCameraId() {
        int cameraIdFromIntent = getCameraFacingIntentExtras();
        int newCameraId;
        if (cameraIdFromIntent > -1) { // This means we received intent extras
                                       // with a camera id
            newCameraId = cameraIdFromIntent;

            Editor editor = preferences.edit();
            editor.putInt("CameraId", newCameraId);
            editor.commit();
        } else {
            // The default from the preferences
            newCameraId = preferences.getInt("CameraId", -1);
            if (newCameraId <= -1) { // The default from the system
                newCameraId = CameraContainer.INSTANCE.getBackCameraId();
            }
        }
        return newCameraId;
    }

    /**
     * Returns -1 when there is no extra, when its value is neither facing constant, or when no
     * camera has that facing.
     */
    private int getCameraFacingIntentExtras() {
        int cameraId = -1;

        int cameraIdFromIntent = getIntent().getIntExtra(CAMERA_FACING, -1);
        if (isFrontCameraIntent(cameraIdFromIntent)) {
            int frontCamera = CameraContainer.INSTANCE.getFrontCameraId();
            if (frontCamera != -1) {
                cameraId = frontCamera;
            }
        } else if (isBackCameraIntent(cameraIdFromIntent)) {
            int backCamera = CameraContainer.INSTANCE.getBackCameraId();
            if (backCamera != -1) {
                cameraId = backCamera;
            }
        }
        return cameraId;
    }

    private static boolean isFrontCameraIntent(int intentCameraId) {
        return (intentCameraId == CameraInfo.CAMERA_FACING_FRONT);
    }

    private static boolean isBackCameraIntent(int intentCameraId) {
        return (intentCameraId == CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * isPausing is set first, so an autofocus callback that arrives late does not shoot. The
     * preview is stopped before the camera is released, which leaves state at NOT_STARTED for
     * onResume.
     */
    @Override
    public void onPause() {
        isPausing = true;
        stopPreview();

        releaseCamera();
        if (orientationListener != null)
            orientationListener.disable();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // STATE_NOT_STARTED here means onPause released the camera, so it is reopened, given the
        // stored settings again and the preview restarted. On the first resume after onCreate,
        // the state is already STATE_INACTIVE.
        if (state == STATE_NOT_STARTED) {
            camera = CameraContainer.INSTANCE.open(cameraId);
            setParameters();
            startPreview();
        }
        if (orientationListener != null)
            orientationListener.enable();

        isPausing = false;
    }

    /**
     * Back closes an open popup and consumes the key; otherwise it goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && currentPopupId != -1) {
            removePopups();
            currentPopupId = -1;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The release goes through CameraContainer instead of the Camera object. Resetting state to
     * NOT_STARTED makes onResume reopen the camera and surfaceChanged restart the preview.
     */
    private void releaseCamera() {
        if (camera != null) {
            CameraContainer.INSTANCE.release();
            camera = null;
            state = STATE_NOT_STARTED;
        }
    }

    /**
     * Reads the flash mode back from the camera, so the icons show what the camera accepted. Any
     * mode other than auto or off, such as on or torch, shows the "on" icon on both the status
     * view and the settings button.
     */
    private void updateIndicators() {
        Parameters parameters = camera.getParameters();
        String flashMode = parameters.getFlashMode();
        if (parameters.getSupportedFlashModes() == null) {
            flashStatus.setVisibility(View.GONE);
        } else {
            flashStatus.setVisibility(View.VISIBLE);

            if (Parameters.FLASH_MODE_AUTO.equals(flashMode)) {
                flashStatus.setImageResource(R.drawable.ic_indicators_landscape_flash_auto);
                settingsFlashButton.setImageResource(R.drawable.ic_indicators_landscape_flash_auto);
            } else if (Parameters.FLASH_MODE_OFF.equals(flashMode)) {
                flashStatus.setImageResource(R.drawable.ic_indicators_landscape_flash_off);
                settingsFlashButton.setImageResource(R.drawable.ic_indicators_landscape_flash_off);
            } else {
                flashStatus.setImageResource(R.drawable.ic_indicators_landscape_flash_on);
                settingsFlashButton.setImageResource(R.drawable.ic_indicators_landscape_flash_on);
            }
        }
    }

    // Check if this device has a camera
    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A read-only mount counts as available but not writable; onCreate shows its toast in that
     * case too.
     */
    private void checkExternalStorage() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageWriteable = true;
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageWriteable = false;
            mExternalStorageAvailable = false;
        }
    }

    /**
     * Skipped while finishing. A running preview is stopped first, then the display and
     * orientation are set and the waiting onCreate is notified. If camera.startPreview throws, the
     * camera is released and the error is rethrown wrapped in a RuntimeException.
     */
    private void startPreview() {
        if (isFinishing())
            return;
        if (state != STATE_NOT_STARTED)
            stopPreview();

        setPreviewDisplay(surfaceHolder);
        setDisplayOrientation();

        if (cameraPreviewThread != null) {
            synchronized (cameraPreviewThread) {
                previewDisplaySet = true;
                cameraPreviewThread.notify();
            }
        }

        try {
            camera.startPreview();
        } catch (Throwable ex) {
            releaseCamera();
            throw new RuntimeException("startPreview failed", ex);
        }
        // INACTIVE marks the preview as running; onResume and surfaceChanged check this state to
        // avoid starting it twice.
        state = STATE_INACTIVE;
    }

    private void stopPreview() {
        // The camera is touched only while a preview is running, but state becomes NOT_STARTED
        // even when there is no camera.
        if (camera != null && state != STATE_NOT_STARTED) {
            camera.cancelAutoFocus();
            camera.stopPreview();
        }
        state = STATE_NOT_STARTED;
    }

    /**
     * Saved by surfaceChanged and cleared by surfaceDestroyed; startPreview passes it to
     * setPreviewDisplay.
     */
    private SurfaceHolder surfaceHolder;

    /**
     * Collects flash, focus, picture size, JPEG format and preview size into one Parameters object
     * and applies it with a single setParameters call. Display orientation is set on the camera
     * directly. updateIndicators runs last so that it reads the applied values.
     */
    private void setParameters() {
        Parameters parameters = camera.getParameters();
        setFlashParameter(parameters);
        setFocusParameter(parameters);
        setPictureSizeParameter(parameters);
        parameters.setPictureFormat(ImageFormat.JPEG);

        setPreviewSizeParameter(parameters);

        setDisplayOrientation();
        camera.setParameters(parameters);

        updateIndicators();
    }

    /**
     * Reapplies only the two settings the popups change, flash and picture size, and leaves focus
     * and preview size as they are.
     */
    private void setSettingParameters() {
        Parameters parameters = camera.getParameters();
        setFlashParameter(parameters);
        setPictureSizeParameter(parameters);
        camera.setParameters(parameters);
    }

    /**
     * Takes sizes in the camera's list order. Example: a 1280×720 display gives a limit of 720;
     * from 1920×1080, 1280×720 and 640×480 the first width that is not above 720 is 640, so
     * 640×480 is used. If nothing fits, the size is left unchanged.
     */
    private void setPreviewSizeParameter(Parameters parameters) {
        // Use the first supported preview size whose width fits the display's shorter side
        Display d = getWindowManager().getDefaultDisplay();
        int maxHeightSize = Math.min(d.getHeight(), d.getWidth());

        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        for (Camera.Size s : previewSizes) {
            if (s.width <= maxHeightSize) {
                parameters.setPreviewSize(s.width, s.height);
                previewWidth = s.width;
                previewHeight = s.height;
                break;
            }
        }
    }

    private void setPictureSizeParameter(Parameters parameters) {
        String resolution = preferences.getString("PhotoResolution" + cameraId, "");
        // CameraUtil.stringToSize parses the stored string into a Size object; a null result, as
        // on the first run with an empty string, falls back to the first supported size in list
        // order.
        Size size = CameraUtil.stringToSize(camera.new Size(0, 0), resolution);
        if (size != null) {
            parameters.setPictureSize(size.width, size.height);
        } else {
            List<Size> sizes = parameters.getSupportedPictureSizes();
            for (Size s : sizes) {
                // The break makes this take only the first entry; an empty list sets nothing.
                parameters.setPictureSize(s.width, s.height);
                break;
            }
        }
    }

    /**
     * Prefers auto focus, then fixed; if neither is supported, the camera's current mode is kept.
     */
    private void setFocusParameter(Parameters parameters) {
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        }
    }

    /**
     * Uses the stored mode for this camera if the camera supports it, otherwise auto, otherwise
     * off. Example: a stored "torch" on a camera without torch becomes auto. Without flash support
     * nothing is set.
     */
    private void setFlashParameter(Camera.Parameters parameters) {
        List<String> flashModes = parameters.getSupportedFlashModes();
        // Set flash
        if (flashModes != null) {
            String flashMode = preferences.getString("FlashMode" + cameraId, "");
            if (flashModes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
            } else if (flashModes.contains(Parameters.FLASH_MODE_AUTO)) {
                parameters.setFlashMode(Parameters.FLASH_MODE_AUTO);
            } else {
                parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
            }
        }
    }

    /**
     * Also caches displayRotation for the comparison in surfaceChanged.
     */
    private void setDisplayOrientation() {
        displayRotation = CameraUtil.getDisplayRotation(this);
        displayOrientation = CameraUtil.getDisplayOrientation(displayRotation, cameraId);
        camera.setDisplayOrientation(displayOrientation);
    }

    /**
     * Registers the saved file in the gallery on a background thread, with an empty title, the
     * current time and the EXIF orientation.
     */
    private void addImageToGallery(final String filePath, final int orientation) {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                PictureUtil.addImageToGallery(PhotoActivity.this.getContentResolver(), "", new Date(), orientation, filePath,
                        ImageType.JPG);
                return null;
            }
        };
        task.execute();

    }

    /**
     * Rounds each known reading with CameraUtil.roundOrientation, which also gets the previous
     * value, and stores the result for setRotation.
     */
    private class CameraOrientationEventListener extends OrientationEventListener {
        public CameraOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // We keep the last known orientation. So if the user first orient
            // the camera then point the camera to floor or sky, we still have
            // the correct orientation.
            if (orientation == ORIENTATION_UNKNOWN)
                return;
            cameraOrientation = CameraUtil.roundOrientation(orientation, cameraOrientation);
        }
    }

    /**
     * A holder without a surface is ignored. When the camera is open and no preview runs, the
     * preview starts. Otherwise the orientation is reset only if the display rotation changed, and
     * the preview display is set again only while the surface is being created.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null)
            return;
        surfaceHolder = holder;

        if (camera != null && !isFinishing()) {
            if (state == STATE_NOT_STARTED) {
                startPreview();
            } else {
                if (CameraUtil.getDisplayRotation(this) != displayRotation) {
                    setDisplayOrientation();
                }

                if (holder.isCreating()) {
                    setPreviewDisplay(holder);
                }
            }
        }
    }

    /**
     * Attaches the new surface directly; an IOException is only logged.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException exception) {
            Log.e(TAG, "Unable to set camera preview", exception);
        }
    }

    /**
     * The preview is stopped before the surface goes away, and the holder is cleared so that it is
     * not reused.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
        surfaceHolder = null;
    }

    /**
     * Any failure releases the camera, which resets state to NOT_STARTED, and is logged rather
     * than rethrown.
     */
    private void setPreviewDisplay(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (Exception ex) {
            releaseCamera();
            Log.e(TAG, "Error starting camera preview", ex);
        }
    }

    /**
     * Saves the value under the popup's key, for example "FlashMode0", applies it right away
     * through setSettingParameters, refreshes the flash icons, and closes the popup.
     */
    @Override
    public void onSettingChanged(String key, String value) {
        Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
        setSettingParameters();
        updateIndicators();
        removePopups();
        currentPopupId = -1;
    }

}
