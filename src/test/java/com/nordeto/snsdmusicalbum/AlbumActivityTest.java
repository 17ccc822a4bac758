/*
 * Runs one set of tests once for each album activity, each paired with the string array of its
 * track titles. Every test gets a fresh AndroidHost that runs the app's started services, and
 * tests that download start a loopback HTTP server on a fixed port, which is stopped after each
 * test. The helpers open the album as the launcher does, tap or long-press list rows, wait for
 * toasts and dialogs, and read the playlist manager's preferences, whose STATUS value the tests
 * check.
 */
package com.nordeto.snsdmusicalbum;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The six album screens: one protocol over six copies of the album's own classes. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumActivityTest {

    /**
     * The {0} pattern names each run after its activity class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> albums() {
        return Arrays.asList(new Object[][] {
                {Audio471013.class, R.array.audio471013_titles}, {Audio472452.class, R.array.audio472452_titles},
                {Audio472455.class, R.array.audio472455_titles}, {Audio472457.class, R.array.audio472457_titles},
                {Audio472459.class, R.array.audio472459_titles}, {Audio472461.class, R.array.audio472461_titles}});
    }

    private final Class<? extends AlbumActivity> type;
    /**
     * Resource id of the album's titles array, which is compared with the rows the list shows.
     */
    private final int titles;
    private AndroidHost host;
    private ActivityController<? extends AlbumActivity> controller;
    private AlbumActivity activity;
    private ListView list;
    private HttpServer server;

    public AlbumActivityTest(Class<? extends AlbumActivity> type, int titles) {
        this.type = type;
        this.titles = titles;
    }

    @Before
    public void setUp() {
        // The cache registry is static, so a cache of an earlier test would outlive it.
        AudioCacheService.putCache(type.getSimpleName() + ".cache", null);
        // A new host for each test, so service instances and the start counter don't carry over.
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        if (server != null) {
            // stop(0) frees the fixed port at once, so the next test's serve can bind it again.
            server.stop(0);
        }
    }

    // Opens the album as the launcher does; run: let the app work until it rests.
    private void open(boolean run) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, type);
        // setup() takes the activity through create, start and resume; the services it starts wait
        // in the shadow queue until host.run.
        controller = Robolectric.buildActivity(type, launcher).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.tracks);
        if (run) {
            host.run();
        }
    }

    // Serves audio for every track but track 2, which is not found.
    private void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            // Track 2 is list position 1; every other path gets a 200 with 64 zero bytes.
            boolean found = !exchange.getRequestURI().getPath().endsWith("/track2.wav");
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // A length of -1 tells HttpServer to send the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 64 : -1);
            if (found) {
                exchange.getResponseBody().write(new byte[64]);
            }
            exchange.close();
        });
        server.start();
    }

    // Does the action, then runs the app until it shows a toast, and gives its text.
    private String toastAfter(Runnable action) throws InterruptedException {
        // Counting toasts first keeps an earlier toast from ending the wait.
        int shown = ShadowToast.shownToastCount();
        action.run();
        // Downloads run on worker threads, so the wait keeps running the host until the count
        // rises; if it never rises, the latest older toast is returned and the caller's assertion
        // fails.
        AndroidHost.idleUntil(() -> {
            host.run();
            return ShadowToast.shownToastCount() > shown;
        });
        return ShadowToast.getTextOfLatestToast();
    }

    private String tap(int position) throws InterruptedException {
        return toastAfter(() -> shadowOf(list).performItemClick(position));
    }

    private void longPress(int position) {
        // Calls the listener directly, with no row view and the position as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    private String cachedPath(int position) {
        // The track's path is the URL that the cache service maps to a local file.
        return host.cache.getPath(activity.currentPlaylist().tracks.get(position).path);
    }

    // The message of dialog 2, which must be showing in place of dialog 3 (Robolectric's removeDialog
    // forgets a dialog without dismissing it).
    private String info() {
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing());
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    private SharedPreferences managerPrefs() {
        return host.app.getSharedPreferences("com.nordeto.snsdmusicalbum." + type.getSimpleName() + ".PlaylistManager", 0);
    }

    private void assertTracksShown() {
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            shown.add(list.getItemAtPosition(i));
        }
        assertEquals(Arrays.asList(activity.getResources().getStringArray(titles)), shown);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void opensWithTracksExpandedThenLoadsTheSavedPlaylist() {
        open(true);
        assertTracksShown();
        // The first open is expected to end with the manager's status SAVED.
        assertEquals("SAVED", managerPrefs().getString("STATUS", null));

        controller.pause().stop().destroy();
        // After setPlaylist(null) and a new activity, the second open is expected to show the same
        // rows and end FRESH.
        activity.setPlaylist(null);
        open(true);
        assertTracksShown();
        assertEquals("FRESH", managerPrefs().getString("STATUS", null));
    }

    @Test
    public void tapDownloadsTheTrackAndToastsTheOutcome() throws Exception {
        serve();
        open(true);
        assertEquals(activity.getString(R.string.track_downloaded, "Track 1"), tap(0));
        assertTrue(new File(cachedPath(0)).isFile());
        // The request for track 2 gets the server's 404, and the toast reports that code.
        assertEquals(activity.getString(R.string.download_error_http, 404), tap(1));
    }

    @Test
    public void longPressShowsTheCachedTracksTagsElseItsTitle() throws Exception {
        serve();
        open(true);
        // Tapping track 1 first puts its file in the cache, so the tags below attach to its cached
        // path.
        tap(0);
        for (int key : new int[] {METADATA_KEY_TITLE, METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_GENRE,
                METADATA_KEY_COMPOSER, METADATA_KEY_YEAR}) {
            ShadowMediaMetadataRetriever.addMetadata(cachedPath(0), key, "tag" + key);
        }
        longPress(0);
        // Waits until the progress dialog shown during the tag read has been replaced.
        AndroidHost.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertTrue(info().contains("tag" + METADATA_KEY_ARTIST));
        // The list stays disabled while the info dialog shows and is enabled again once the dialog
        // is dismissed.
        assertFalse(list.isEnabled());
        ShadowDialog.getLatestDialog().dismiss();
        AndroidHost.idle();
        assertTrue(list.isEnabled());

        // Track 2 was never downloaded in this test, so its dialog is expected to show its title
        // and none of the tags.
        longPress(1);
        String message = info();
        assertTrue(message, message.contains("Track 2") && !message.contains("tag"));
    }

    @Test
    public void longPressToastsWhenTheTagsCannotBeRead() throws Exception {
        serve();
        open(true);
        tap(0);
        // Makes setDataSource throw for that cached path, a failure that TrackInfo.read passes on.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(cachedPath(0)), new IllegalArgumentException());
        assertEquals(activity.getString(R.string.unable_to_get_track_info), toastAfter(() -> longPress(0)));
        // The failure is reported only by the toast; dialog 3 is not left registered.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void leavingWhileTheManagerLoadsOrExpandsCancelsIt() {
        for (String status : new String[] {"LOADING", "EXPANDING", "SAVED"}) {
            // commit writes synchronously, so the activity reads this status when it opens.
            managerPrefs().edit().putString("STATUS", status).commit();
            // Opened without run, so the app's started services are not run before the activity is
            // destroyed.
            open(false);
            // Clears what the open started, so the next started service is one sent while leaving.
            shadowOf(host.app).clearStartedServices();
            controller.pause().stop().destroy();
            Intent sent = shadowOf(host.app).getNextStartedService();
            boolean cancel = sent != null && (activity.managerPrefix() + "action.CANCEL").equals(sent.getAction());
            // The status is the failure message; only LOADING and EXPANDING are expected to send
            // the manager's CANCEL action.
            assertEquals(status, !status.equals("SAVED"), cancel);
        }
    }
}
