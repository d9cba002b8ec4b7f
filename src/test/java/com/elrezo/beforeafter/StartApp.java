/*
 * Renders the start activity on a fixed 360x640 dp extra-high-density screen and waits for its
 * create text before capturing, so the printed texts and the picture show the settled screen.
 */
package com.elrezo.beforeafter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does (README's start command); prints the texts on screen and
 * writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppEnvironment.prepare();
        Activity activity = Robolectric.buildActivity(BeforeafterActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        AppEnvironment.idleUntil(() -> activity.findViewById(R.id.create_text).isShown());
        System.out.println("--- on screen ---\n" + AppEnvironment.shownTexts(screen) + "-----------------");
        // NATIVE graphics mode is what makes draw() produce real pixels; the bitmap is as large as
        // the decor view.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream fails to open.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
