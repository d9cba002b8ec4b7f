/*
 * Writes a large red picture and a small blue one into the app's folder, creates the activity, and
 * checks the file it writes and the media-scan broadcast that follows. A second case removes the
 * small input and expects neither an output file nor a broadcast.
 */
package magick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.elrezo.beforeafter.AppEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AndroidMagickActivityTest {

    private static final File FOLDER = new File("/mnt/sdcard/Beforeafter");
    private final File output = new File(FOLDER, "test2.jpg");

    @Before
    public void writeInputs() throws Exception {
        AppEnvironment.writePicture(new File(FOLDER, "test.jpg"), 1200, 900, Color.RED);
        AppEnvironment.writePicture(new File(FOLDER, "testimgp.jpg"), 100, 100, Color.BLUE);
        // Removing the output first keeps a file left by an earlier run from passing the checks.
        output.delete();
    }

    @Test
    public void cropsCopiesTheSecondPictureOnAndAsksForAScan() throws Exception {
        // Only create() is called, so everything checked below has happened by the end of
        // onCreate.
        Robolectric.buildActivity(AndroidMagickActivity.class).create();

        BufferedImage image = ImageIO.read(output);
        // The 1200x900 input comes out as 1024x768.
        assertEquals(1024, image.getWidth());
        assertEquals(768, image.getHeight());
        // Blue at (250, 250) but red at (100, 100) and (1000, 700) shows the small picture lies
        // over the red one without covering those points; thresholds above 200 allow for JPEG
        // loss.
        assertTrue(new Color(image.getRGB(250, 250)).getBlue() > 200);
        assertTrue(new Color(image.getRGB(100, 100)).getRed() > 200);
        assertTrue(new Color(image.getRGB(1000, 700)).getRed() > 200);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        assertEquals(Uri.fromFile(output), broadcasts.get(0).getData());
    }

    @Test
    public void aMissingInputWritesNothing() {
        new File(FOLDER, "testimgp.jpg").delete();
        Robolectric.buildActivity(AndroidMagickActivity.class).create();

        assertFalse(output.exists());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }
}
