/*
 * Drives Playlist.PlaylistLoader and Playlist.PlaylistExpander directly, cancelling each one
 * either before or after its work, by setting the loader's state field to CANCELLED or calling the
 * expander's cancel, and checks that every step then yields nothing. The first step saves p.json
 * so the cancelled loads have real content to read.
 */
package com.nordeto.snsdmusicalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A cancel, set from the main thread, stops the loader and the expander. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final Playlist.PlaylistLoader.LoaderState CANCELLED = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cancelledLoaderStops() throws Exception {
        Playlist playlist = new Playlist("id", "name");
        playlist.tracks.add(new AudioItem("T", "D", "http://h/t.wav", "audio/wav"));
        new Playlist.PlaylistLoader(playlist).save(app, "p.json");

        Playlist.PlaylistLoader before = new Playlist.PlaylistLoader();
        before.state = CANCELLED;
        before.load(app, "p.json");
        // Timestamp 0 and the unchanged CANCELLED state show that load read nothing from the file.
        assertEquals(0, before.timestamp);
        assertEquals(CANCELLED, before.state);

        Playlist.PlaylistLoader read = new Playlist.PlaylistLoader();
        read.load(app, "p.json");
        read.state = CANCELLED;
        assertNull(read.buildPlaylist(app));

        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.state = CANCELLED;
        saver.save(app, "q.json");
        // The cancelled save is checked directly in the app's files directory: no q.json is
        // created.
        assertFalse(new File(app.getFilesDir(), "q.json").exists());
    }

    @Test
    public void cancelledExpanderBuildsNothing() {
        String[] one = {"x"};
        Playlist.PlaylistExpander before = new Playlist.PlaylistExpander("id", "name");
        before.cancel();
        assertNull(before.addTracks(one, one, one, one).build());

        // Each of the four arrays holds one element, so addTracks gets exactly one track's worth
        // of data.
        Playlist.PlaylistExpander during = new Playlist.PlaylistExpander("id", "name").addTracks(one, one, one, one);
        during.cancel();
        assertNull(during.build());
    }
}
