package com.dravato.vnp2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test run): starts the server stand-in and
 * MainActivity, follows each activity it starts to the main screen and saves a PNG of it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        View screen = startApp().getWindow().getDecorView();
        // The decor view has no size until its first layout, and createBitmap throws for a width
        // or height of 0.
        waitFor(() -> screen.getWidth() > 0);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Written under the buildDir system property, else under target; that folder must already
        // exist, or FileOutputStream throws.
        File png = new File(System.getProperty("buildDir", "target"), "main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen saved to " + png.getAbsolutePath());
    }
}
