/*
 * A single Robolectric test used as an entry point. It loads the album activity class named by a
 * system property, runs it with AndroidHost until the services finish, prints the title and each
 * list row, and draws the window's decor view into a PNG. Native graphics mode makes that drawing
 * produce real pixels.
 */
package com.nordeto.snsdmusicalbum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start, not one of the tests: opens the album named by -Dalbum (Audio471013 by default) as the
 * launcher would, prints the titles its track list shows and saves the screen as target/ALBUM.png.
 *
 *     mvn -B test -Dtest=AlbumLauncher -Dalbum=Audio471013
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        String album = System.getProperty("album", "Audio471013");
        AndroidHost host = new AndroidHost();
        // An unknown album name fails here with ClassNotFoundException; the cast itself is
        // unchecked.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.nordeto.snsdmusicalbum." + album);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, type);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        host.run();

        ListView tracks = activity.findViewById(R.id.tracks);
        System.out.println(activity.getTitle());
        for (int i = 0; i < tracks.getCount(); i++) {
            System.out.println("  " + tracks.getItemAtPosition(i));
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the size the decor view was given by setup's layout.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project directory in a Maven
        // run.
        String file = "target/" + album + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
