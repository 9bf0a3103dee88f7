/*
 * Renders LoginActivity's window on a 360 by 640 dp xhdpi screen to a PNG, then checks that the
 * login button is visible.
 */
package com.GarmeTra.SGControl;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The app's start on Robolectric: launches the manifest's launcher activity as Android does, lets it settle and
 * saves what its window shows to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        // setup() runs the activity through create, start, resume and visible, so the decor view
        // is attached and laid out before its size is read.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs tasks already queued on the main looper so the drawing shows the settled screen.
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        // At xhdpi (density 2) the configured 360 by 640 dp screen is 720 by 1280 pixels, and a
        // zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLogin).getVisibility());
        System.out.println("The login screen is in target/start.png");
    }
}
