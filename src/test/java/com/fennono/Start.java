package com.fennono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (left out of the normal test run): starts the server stand-in
 * (stubs/FennonoServer) in-process unless -Dfennono.base names a server, then launches MainActivity
 * as Android's launcher does, follows the screen it forwards to and saves a screenshot of it to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        FennonoServer server = null;
        if (System.getProperty("fennono.base") == null) {
            server = FennonoServer.start(0);
            System.setProperty("fennono.base", server.base());
        }
        System.out.println("Start: server " + AccountApi.base() + (server != null ? " (in-process stand-in)" : ""));
        try {
            launch();
        } finally {
            if (server != null) {
                server.stop();
                System.clearProperty("fennono.base");
            }
        }
    }

    private void launch() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next != null) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            a = Robolectric.buildActivity(cls, next).setup().visible().get();
        }
        Ui.idle();
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/start.png");
        try (FileOutputStream os = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, os); }
        System.out.println("Start: " + a.getClass().getSimpleName() + " -> " + out.getAbsolutePath());
    }
}
