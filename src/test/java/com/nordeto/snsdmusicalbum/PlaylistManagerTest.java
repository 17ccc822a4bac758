/*
 * Runs one suite against each album's playlist manager class, found by reflection from the album
 * number, with the per-album method names taken from a parameter string. Each test builds intents
 * with the manager's own builder or as explicit action intents, starts them through AndroidHost,
 * and reads back the local broadcasts that a registered receiver collected, flattened by send into
 * NAME[:STATUS] text. Playlist state is checked through the manager's static current-playlist
 * getter and setter, AudioService's static playlist field, files in app storage and the status
 * kept in shared preferences. setUp must run first, since it resolves the class and prefix that
 * every helper uses and clears the static playlist.
 */
package com.nordeto.snsdmusicalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The six playlist managers are copies of one protocol: intents in through the host as Android
 * starts them, local broadcasts, stored status and playlist files out.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    // album; prefix getter, load-intent builder, current playlist get/set (Loaded|Current), status,
    // loading-or-expanding, saving-or-expanding, metadata EXPAND copies from the current playlist
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row is the album number and seven space-separated words: names[0] to names[5] are
        // the method names or name parts in the order listed above, and names[6] is a comma list
        // of Playlist fields that expanding must copy.
        return Arrays.asList(new Object[][] {
            {"471013", "getPackagePrefix buildLoadIntent Loaded getStatus isLoadingOrExpanding isSavingOrExpanding description,artwork,author,version"},
            {"472452", "getPrefix createLoadIntent Current readStatus isLoadingOrExpanding isSavingOrExpanding description,author,category,artwork"},
            {"472455", "getKeyPrefix createLoadIntent Loaded readStatus isLoadingOrExpanding isSavingOrExpanding title,author,description,location"},
            {"472457", "getActionPrefix createLoadIntent Current getStatus isLoadingOrExpanding isSavingOrExpanding author,category,description,artwork"},
            {"472459", "getPrefix createLoadIntent Current readStatus isLoading isSaving title,author,description,artwork"},
            {"472461", "getPrefix createLoadIntent Current getStatus isLoadingOrExpanding isSavingOrExpanding description,author,category,artwork"},
        });
    }

    /**
     * The tests use this one extra prefix for every album, unlike the album-specific action
     * prefix.
     */
    private static final String X = "com.nordeto.snsdmusicalbum.PlaylistManager.extra.";
    private final String album;
    private final String[] names;
    private AndroidHost host;
    private Class<?> manager;
    /**
     * Set from the manager's prefix getter; actions are prefix + "action." + name and broadcasts
     * are prefix + "broadcast." + name.
     */
    private String prefix;
    /**
     * Filled by receiver and cleared at the start of each send, so it holds only the broadcasts of
     * the last intent started.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    public PlaylistManagerTest(String album, String names) {
        this.album = album;
        this.names = names.split(" ");
    }

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        // For example album 471013 gives Audio471013_PlaylistManager; Class.forName throws
        // ClassNotFoundException if there is no such class.
        manager = Class.forName("com.nordeto.snsdmusicalbum.Audio" + album + "_PlaylistManager");
        // Called with no arguments, so the prefix getter must be static and take none.
        prefix = (String) call(names[0]);
        // The current playlist is static and outlives a test.
        setCurrent(null);
        IntentFilter filter = new IntentFilter();
        for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // A filter listing a category still matches intents with no category, and intents carrying
        // the default category match only because it is listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Each parameterized run registers a new receiver, so this keeps earlier ones from staying
        // registered with the LocalBroadcastManager.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    @Test
    public void loadReadsSavedPlaylist() throws Exception {
        Playlist saved = album();
        saved.tracks.add(new AudioItem("T", "D", "http://h/t.wav", "audio/wav"));
        new Playlist.PlaylistLoader(saved).save(host.app, "p.json");

        assertEquals("PLAYLIST_LOADED", send(load("p.json")));
        assertEquals("p.json", broadcasts.get(0).getStringExtra(X + "FILENAME"));
        assertEquals("id", broadcasts.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("id", current().id);
        // Tracks are compared as title|description|path|type lines, so order and all four fields
        // must survive the save and load.
        assertEquals(tracks(saved), tracks(current()));
    }

    @Test
    public void loadSaysWhyNothingWasLoaded() throws Exception {
        // A missing file and an unparsable file both end in PLAYLIST_NOT_LOADED, told apart by
        // STATUS, while an empty file name gives an ERROR broadcast instead.
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", send(load("none.json")));
        write("bad.json", "not json");
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", send(load("bad.json")));
        assertEquals("ERROR:ERROR_LOADING", send(load("")));
        assertNull(current());

        // 86400000 ms is one day, so the file is about 48 hours old against the one-hour limit set
        // below.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        write("old.json", "{\"timestamp\":" + twoDaysAgo + ",\"id\":\"old\",\"tracks\":[]}");
        Intent hourOld = load("old.json").putExtra(X + "MAX_AGE_MILLISECS", 3600000L);
        assertEquals("PLAYLIST_NOT_LOADED:STALE", send(hourOld));
        // The builder's max age 0 takes a file of any age.
        assertEquals("PLAYLIST_LOADED", send(load("old.json")));
    }

    @Test
    public void expandAddsAlbumTracksAndSavesThem() throws Exception {
        // With no current playlist there is nothing to expand, so only an ERROR broadcast is sent.
        assertEquals("ERROR:ERROR_EXPANDING", send(expand()));

        Playlist stub = album();
        setCurrent(stub);
        // SAVE_AFTER_EXPANDING makes the manager also write album.json, and the broadcasts come in
        // this order: expanded, then saved.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", send(expand()));
        Playlist expanded = current();
        // assertSame checks identity, so the expanded playlist must be the very object held in
        // AudioService's static field.
        assertSame(expanded, audioServicePlaylist());
        assertEquals(albumTracks(), tracks(expanded));
        assertEquals(stub.id + stub.name, expanded.id + expanded.name);
        // Only this album's fields from the parameter row are checked; the field name is the
        // assertion message, so a failure shows which one was lost.
        for (String name : names[6].split(",")) {
            Field field = Playlist.class.getDeclaredField(name);
            assertEquals(name, field.get(stub), field.get(expanded));
        }

        // Clearing the current playlist first makes the load prove that album.json on disk, not
        // the in-memory playlist, holds the album tracks.
        setCurrent(null);
        assertEquals("PLAYLIST_LOADED", send(load("album.json")));
        assertEquals(albumTracks(), tracks(current()));
    }

    @Test
    public void saveWritesCurrentPlaylist() throws Exception {
        // Saving fails with ERROR_SAVING both with no current playlist and, below, with a current
        // playlist but no FILENAME extra.
        assertEquals("ERROR:ERROR_SAVING", send(action("SAVE").putExtra(X + "FILENAME", "s.json")));
        Playlist playlist = album();
        playlist.tracks.add(new AudioItem("T", "D", "http://h/t.wav", "audio/wav"));
        setCurrent(playlist);
        assertEquals("ERROR:ERROR_SAVING", send(action("SAVE")));

        assertEquals("PLAYLIST_SAVED", send(action("SAVE").putExtra(X + "FILENAME", "s.json")));
        assertEquals("s.json", broadcasts.get(0).getStringExtra(X + "FILENAME"));
        // A fresh PlaylistLoader reads the file back, checking its content apart from the manager.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "s.json");
        assertEquals(tracks(playlist), tracks(loader.buildPlaylist(host.app)));
    }

    // The host keeps the cancelled instance, so the cancel holds for the rest of this test.
    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        new Playlist.PlaylistLoader(album()).save(host.app, "p.json");
        // A cancel alone sends no broadcast, so send returns the empty string.
        assertEquals("", send(action("CANCEL")));

        assertEquals("ERROR:CANCELLED_LOADING", send(load("p.json")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, call(names[3], host.app));
        assertNull(current());

        setCurrent(album());
        assertEquals("ERROR:CANCELLED_EXPANDING", send(expand()));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call(names[3], host.app));
        // The playlist set before the expand keeps its empty track list, so the cancelled expand
        // added nothing.
        assertTrue(current().tracks.isEmpty());
    }

    @Test
    public void statusQueriesReadStoredStatus() throws Exception {
        // Before any intent the status is UNKNOWN with all queries false; the failed load of a
        // missing file then leaves NOT_FOUND stored.
        assertEquals("UNKNOWN fff", queries(null));
        send(load("none.json"));
        assertEquals("NOT_FOUND fff", queries(null));
        // Letters are isExpanding, then the load query, then the save query: EXPANDING makes all
        // three true, while LOADING and SAVING each make only their own true.
        assertEquals("EXPANDING ttt", queries("EXPANDING"));
        assertEquals("LOADING ftf", queries("LOADING"));
        assertEquals("SAVING fft", queries("SAVING"));
    }

    // Stores the status, if given, as the worker does; returns status and isExpanding, loading and
    // saving queries as t/f.
    private String queries(String stored) throws Exception {
        // The preferences name has a dot before PlaylistManager, unlike the class name's
        // underscore; commit writes synchronously, so the status calls below already see the
        // value.
        if (stored != null) {
            host.app.getSharedPreferences("com.nordeto.snsdmusicalbum.Audio" + album + ".PlaylistManager", 0)
                    .edit().putString("STATUS", stored).commit();
        }
        // The status getter's result is concatenated, so its string form is what gets compared, as
        // in "LOADING ftf".
        String s = call(names[3], host.app) + " ";
        for (String query : new String[] {"isExpanding", names[4], names[5]}) {
            s += (Boolean) call(query, host.app) ? "t" : "f";
        }
        return s;
    }

    // Starts the intent as Android does; returns the broadcasts it sent as NAME[:STATUS].
    private String send(Intent intent) {
        broadcasts.clear();
        host.start(intent);
        AndroidHost.idle();
        List<String> sent = new ArrayList<>();
        for (Intent b : broadcasts) {
            String status = b.getStringExtra(X + "STATUS");
            // Stripping prefix + "broadcast." leaves the short name; a PLAYLIST_NOT_LOADED
            // broadcast with STATUS NOT_FOUND becomes "PLAYLIST_NOT_LOADED:NOT_FOUND".
            sent.add(b.getAction().substring(prefix.length() + "broadcast.".length()) + (status == null ? "" : ":" + status));
        }
        return String.join(" ", sent);
    }

    private Object call(String name, Object... args) throws Exception {
        // Methods match by name alone, so the first declared method of that name is used whatever
        // its parameters; the null target means it must be static.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object audioServicePlaylist() throws Exception {
        Field field = AudioService.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return field.get(null);
    }

    private Playlist current() throws Exception {
        // names[2] is Loaded or Current, giving getLoadedPlaylist or getCurrentPlaylist.
        return (Playlist) call("get" + names[2] + "Playlist");
    }

    private void setCurrent(Playlist playlist) throws Exception {
        // The Playlist-typed argument is wrapped into a one-element array even when null, so
        // setCurrent(null) passes one null argument to the setter.
        call("set" + names[2] + "Playlist", playlist);
    }

    private Intent load(String file) throws Exception {
        return (Intent) call(names[1], host.app, file);
    }

    private Intent action(String action) {
        // An explicit intent whose component is the manager class, with a null data URI.
        return new Intent(prefix + "action." + action, null, host.app, manager);
    }

    private Intent expand() throws Exception {
        // FILENAME is where SAVE_AFTER_EXPANDING writes the result; the four resource ids point at
        // this album's track arrays.
        Intent intent = action("EXPAND").putExtra(X + "FILENAME", "album.json").putExtra(X + "SAVE_AFTER_EXPANDING", true);
        for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            intent.putExtra(X + kind + "_RES_ID", array(kind));
        }
        return intent;
    }

    private int array(String kind) throws Exception {
        // For example FILES for album 471013 looks up R.array.audio471013_files; getField throws
        // NoSuchFieldException if the album has no such array.
        return R.array.class.getField("audio" + album + "_" + kind.toLowerCase()).getInt(null);
    }

    private String albumTracks() throws Exception {
        String[][] a = new String[4][];
        // Read in title, description, path, type order so each line matches the format of
        // tracks().
        String[] kinds = {"TITLES", "DESCRIPTIONS", "FILES", "TRACK_TYPES"};
        for (int k = 0; k < 4; k++) {
            a[k] = host.app.getResources().getStringArray(array(kinds[k]));
        }
        String s = "";
        // The files array sets the track count; the other three arrays must be at least as long.
        for (int i = 0; i < a[2].length; i++) {
            s += a[0][i] + "|" + a[1][i] + "|" + a[2][i] + "|" + a[3][i] + "\n";
        }
        return s;
    }

    private static String tracks(Playlist playlist) {
        String s = "";
        for (AudioItem t : playlist.tracks) {
            s += t.title + "|" + t.description + "|" + t.path + "|" + t.type + "\n";
        }
        return s;
    }

    private static Playlist album() {
        // Every metadata field holds its own name, so a field lost or copied into the wrong place
        // by expanding shows as a mismatch.
        Playlist p = new Playlist("id", "name");
        p.title = "title";
        p.description = "description";
        p.author = "author";
        p.artwork = "artwork";
        p.category = "category";
        p.version = "version";
        p.location = "location";
        return p;
    }

    private void write(String file, String text) throws Exception {
        // Mode 0 is private mode, which replaces any existing file of that name in the app's files
        // directory.
        try (OutputStream out = host.app.openFileOutput(file, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
