package com.lorrevio.basescene;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start: plays the host's part, opening the board given by -Dgamenumber (default 1) on a
 * 1024 x 768 screen, and writes what the screen shows once the fade has ended to target/board<N>.png.
 * Run it with: mvn test -Dtest=StartBoard -Dgamenumber=1
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartBoard
{
    @Test
    public void start() throws Exception
    {
        // Defaults to board "1".
        String board = System.getProperty("gamenumber", "1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseSceneGameActivity.class)
            .putExtra("gamenumber", board);
        BaseSceneGameActivity activity =
            Robolectric.buildActivity(BaseSceneGameActivity.class, intent).setup().get();
        // Two seconds is enough for the fades to end before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The decor view covers the whole 1024 x 768 window, at density 1.
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // Relative to the working directory, which is the project folder when run through Maven.
        File file = new File("target/board" + board + ".png");
        try (OutputStream out = new FileOutputStream(file))
        {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Board " + board + " written to " + file.getAbsolutePath());
    }
}
