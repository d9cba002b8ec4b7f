package com.elrezo.beforeafter;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrezo.beforeafter.provider.DbDictionary;
import com.elrezo.beforeafter.provider.ImageProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import mediastore.MediaStoreProvider;

/**
 * Plays the device's part for runs and tests: the app's data folder, mounted storage and the media
 * store stand-in.
 */
public class AppEnvironment {

    public static final File DATA_DIR = new File("/data/data/com.elrezo.beforeafter");

    public static void prepare() {
        // Closed before its folder is deleted, so the next start opens a new file instead of the
        // removed one.
        DbDictionary.getInstance().closeDatabase();
        delete(DATA_DIR);
        DATA_DIR.mkdirs();
        // Mounted storage lets the external picture folders be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under the "media" authority, so MediaStore uris reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children go first because File.delete fails on a folder that is not empty; failures are
        // ignored.
        file.delete();
    }

    /**
     * Inserts an image record with these values, created now; returns its id.
     */
    public static long insertRecord(ContentValues values) {
        // Overwrites any create_date already in values.
        values.put("create_date", System.currentTimeMillis());
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ImageProvider.CONTENT_URI, values));
    }

    /**
     * Runs the main looper until the condition holds, letting loaders and tasks on other threads
     * finish; fails after ten seconds.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs what is posted to the main thread; the sleep below lets other threads post
            // their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The texts of the shown text views below the view, one a line.
     */
    public static String shownTexts(View view) {
        StringBuilder texts = new StringBuilder();
        // Hidden and empty text views are skipped; a hidden group's children are still visited but
        // never shown, so they add nothing.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /**
     * Runs the services the app started, in order, as the system would.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        // onHandleIntent is protected, hence the reflection; calling it directly runs each service
        // on this thread, one after another.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent intent;
        // Services started while one runs are picked up by the same loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Every started intent must name its component, and the class must be an
            // IntentService, or the invoke fails.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            handle.invoke(Robolectric.buildService(type, intent).create().get(), intent);
        }
    }

    /**
     * Writes a picture of one colour in the format the name's extension gives.
     */
    public static File writePicture(File file, int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        file.getParentFile().mkdirs();
        String name = file.getName();
        // The format is the text after the last dot: "a.png" gives "png"; a name without a dot
        // passes the whole name.
        ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), file);
        return file;
    }
}
