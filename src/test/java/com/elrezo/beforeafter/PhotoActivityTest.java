/*
 * Robolectric tests of the camera screen on two shadow cameras. The first test sends the create
 * page's camera request to the camera screen and swaps the picture callback's data for a crafted
 * JPEG. It then checks the saved file, the rotation read from its EXIF block, the gallery entry,
 * and the before field that shows the returned photo. The other tests cover shutter handling
 * around autofocus, storing and reapplying a flash choice across pause and resume, and the half
 * overlay built from the before photo.
 */
package com.elrezo.beforeafter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.elrezo.beforeafter.ui.SettingPopup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {

    @Before
    public void device() {
        AppEnvironment.prepare();
        // The camera feature is switched on, two cameras are registered, and the launcher is
        // created so the database exists.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        addCameras();
        Robolectric.buildActivity(BeforeafterActivity.class).create();
    }

    /**
     * A back and a front camera, each opened next with its default parameters.
     */
    private static void addCameras() {
        // Cleared first so that calling this again, as the flash test does, replaces the cameras
        // instead of adding to them.
        ShadowCamera.clearCameraInfo();
        CameraInfo back = new CameraInfo();
        back.facing = CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        CameraInfo front = new CameraInfo();
        front.facing = CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    /**
     * A small JPEG whose EXIF block holds the given orientation tag.
     */
    private static byte[] jpegWithOrientation(int orientation) throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // ImageIO writes a plain 64x48 JPEG with no EXIF block.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", plain);
        byte[] jpeg = plain.toByteArray();
        // `array()` returns the whole backing array, so the allocated size must equal the bytes
        // put into it.
        ByteBuffer exif = ByteBuffer.allocate(38);
        exif.putShort((short) 0xFFE1).putShort((short) 36).put("Exif\0\0".getBytes(StandardCharsets.US_ASCII))
                .put(new byte[] { 'M', 'M', 0, 42 }).putInt(8).putShort((short) 1)
                .putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0)
                .putInt(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The EXIF block is placed right after the first two bytes, ahead of every segment ImageIO
        // wrote.
        out.write(jpeg, 0, 2);
        out.write(exif.array());
        out.write(jpeg, 2, jpeg.length - 2);
        return out.toByteArray();
    }

    @Test
    public void theShutterSavesThePhotoAndTheCreatePageShowsIt() throws Exception {
        CreatePhotoActivity create = Robolectric.buildActivity(CreatePhotoActivity.class).setup().get();
        create.findViewById(R.id.create_photo_control_before).findViewById(R.id.create_photo_camera_button).performClick();
        Intent request = shadowOf(create).getNextStartedActivity();
        // Built from the create page's own request, so the camera screen gets the extras that page
        // sent.
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class, request).setup().get();
        AppEnvironment.idleUntil(() -> true);
        // EXIF orientation 6 means a quarter turn clockwise; the test expects it back as rotation
        // 90.
        byte[] jpeg = jpegWithOrientation(6);
        Camera.PictureCallback camera = ReflectionHelpers.getField(activity, "pictureCallback");
        // Wraps the screen's real callback so it receives the crafted JPEG instead of the shadow
        // camera's data.
        ReflectionHelpers.setField(activity, "pictureCallback", (Camera.PictureCallback) (data, c) -> camera.onPictureTaken(jpeg, c));

        // Releasing the shutter takes the picture.
        activity.findViewById(R.id.button_capture).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        File photo = new File(result.getStringExtra("Image.Path.Key"));
        assertEquals(CameraUtil.BEFORE_AFTER_PHOTO_DIR, photo.getParent());
        // The photo is saved byte for byte in the app's photo directory and returned through the
        // Image.Path.Key extra.
        assertTrue(java.util.Arrays.equals(jpeg, Files.readAllBytes(photo.toPath())));
        assertEquals(90, result.getIntExtra("Image.Rotation.Key", -1));
        // The gallery entry for the photo appears later, so the test polls for it.
        AppEnvironment.idleUntil(() -> {
            android.database.Cursor c = create.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null, MediaStore.Images.Media.DATA + " = ?", new String[] { photo.getPath() }, null);
            boolean found = c.getCount() == 1;
            c.close();
            return found;
        });

        // Handing the result back to the create page makes it show the photo in the before field.
        shadowOf(create).receiveResult(request, Activity.RESULT_OK, result);
        ImageView before = (ImageView) create.findViewById(R.id.create_photo_field_before).findViewById(R.id.create_photo_field_image);
        AppEnvironment.idleUntil(() -> before.getDrawable() != null);
    }

    @Test
    public void theShutterTakesNoSecondPhotoWhileOneIsProcessed() {
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        AppEnvironment.idleUntil(() -> true);
        // A one-element array lets the lambda count the shots. The stub only counts, so the first
        // photo never finishes processing.
        int[] taken = new int[1];
        ReflectionHelpers.setField(activity, "pictureCallback", (Camera.PictureCallback) (data, c) -> taken[0]++);
        View shutter = activity.findViewById(R.id.button_capture);
        Camera camera = ReflectionHelpers.getField(activity, "camera");

        // A long press focuses; released during focus, the photo is taken when focus ends.
        shutter.performLongClick();
        shutter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(0, taken[0]);
        // A successful autofocus fires the shot that was waiting for it.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(1, taken[0]);

        shutter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // Later releases, including one after a drag far outside the button, take no second photo
        // while the first is still being processed.
        shutter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -500, -500, 0));
        shutter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(1, taken[0]);
    }

    @Test
    public void aFlashChoiceIsStoredAndApplied() {
        ActivityController<PhotoActivity> controller = Robolectric.buildActivity(PhotoActivity.class).setup();
        PhotoActivity activity = controller.get();
        AppEnvironment.idleUntil(() -> true);
        activity.findViewById(R.id.button_settings).performClick();
        activity.findViewById(R.id.settings_flash_button).performClick();
        // The popup is found by a view id that is a string resource; it offers three flash
        // choices.
        SettingPopup popup = (SettingPopup) ((ViewGroup) activity.findViewById(R.id.frame_layout)).findViewById(R.string.setting_flash_title);
        ListView list = (ListView) popup.findViewById(R.id.setting_list);
        assertEquals(3, list.getAdapter().getCount());

        // Choice 1 stores "on", sets the camera's flash mode and changes the status icon.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        assertEquals("on", PreferenceManager.getDefaultSharedPreferences(activity).getString("FlashMode0", null));
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.ic_indicators_landscape_flash_on,
                shadowOf(((ImageView) activity.findViewById(R.id.camera_flash_status)).getDrawable()).getCreatedFromResId());

        // Paused, the camera is released; reopened on resume with its defaults, it gets the choice again.
        controller.pause();
        // Re-registered so the camera reopened on resume starts from default parameters; a flash
        // mode of "on" then proves the stored choice was applied again.
        addCameras();
        controller.resume();
        camera = ReflectionHelpers.getField(activity, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
    }

    @Test
    public void theHalfOverlayShowsHalfOfTheBeforePhoto() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("CameraOverlay", "HALF").commit();
        // A 640x480 before photo in the app's photo directory, passed with rotation 0.
        File before = AppEnvironment.writePicture(new File(CameraUtil.BEFORE_AFTER_PHOTO_DIR, "before.jpg"), 640, 480, Color.RED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class)
                .putExtra("Image.Path.Key", before.getPath()).putExtra("Image.Rotation.Key", 0);
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();

        ViewGroup overlay = (ViewGroup) activity.findViewById(R.id.camera_overlay);
        // The half overlay holds one image view.
        assertEquals(1, overlay.getChildCount());
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) overlay.getChildAt(0)).getDrawable();
        // Decoded at the 320x240 preview size and turned a quarter, the photo is 240x320; its top
        // half is kept.
        assertEquals(240, shown.getBitmap().getWidth());
        // The top half of the 320-pixel height is 160.
        assertEquals(160, shown.getBitmap().getHeight());
    }
}
