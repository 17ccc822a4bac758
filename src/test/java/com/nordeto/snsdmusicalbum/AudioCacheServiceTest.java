/*
 * Drives AudioCacheService through AndroidHost against a loopback HTTP server that serves a small
 * WAV body, a 404 and an HTML page. A receiver registered with LocalBroadcastManager records every
 * cache broadcast in got in the order they arrive, and the helpers filter that list by action,
 * read extras and list one URL's status changes. Each test first makes a cache current, then calls
 * the service or sends it start intents and runs the host, and checks broadcasts, CacheItem state,
 * the files on disk and the saved cache files.
 */
package com.nordeto.snsdmusicalbum;

import static com.nordeto.snsdmusicalbum.CacheItem.DownloadStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** AudioCacheService as a bound client and its start intents drive it, against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes for the service's action and broadcast names and for extra keys; action, got and x
     * add the rest.
     */
    static final String B = "com.nordeto.snsdmusicalbum.AudioCache.", X = "com.nordeto.snsdmusicalbum.extra.";
    /**
     * Body of /a.wav, compared byte for byte with the downloaded file.
     */
    static final byte[] WAV = "RIFF\0\0\0\0WAVEfmt data".getBytes();

    HttpServer server;
    String url;
    AndroidHost host;
    /**
     * Every broadcast the receiver got, in arrival order; tests clear it to look only at later
     * ones.
     */
    final List<Intent> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Both are static and would carry receivers and maps over from the previous test.
        clear(LocalBroadcastManager.class, "mInstance");
        clear(AudioCacheService.class, "cacheRegistry");
        // Port 0 lets the system pick a free port, and the URL is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.wav", 200, "audio/wav", WAV);
        serve("/missing.wav", 404, "text/plain", "none".getBytes());
        serve("/page.wav", 200, "text/html", "<html></html>".getBytes());
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.wav";
        host = new AndroidHost();
        IntentFilter filter = new IntentFilter();
        for (String a : "DOWNLOADED ALREADY_IN_CACHE DOWNLOADING ERROR DELETED LOADED SAVED CANCELLED STATUS_CHANGE".split(" ")) {
            filter.addAction(B + "broadcast." + a);
        }
        // An IntentFilter with no categories rejects intents that carry one, so this lets
        // broadcasts with the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target sets the static field, which resets the singleton or registry for this
        // test.
        field.set(null, null);
    }

    void serve(String path, int code, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    List<Intent> got(String name) {
        return got.stream().filter(i -> i.getAction().equals(B + "broadcast." + name)).collect(Collectors.toList());
    }

    Intent last(String name) {
        List<Intent> list = got(name);
        // Fails with the broadcast name as the message when none of that kind arrived.
        assertFalse(name, list.isEmpty());
        return list.get(list.size() - 1);
    }

    static String x(Intent intent, String extra) {
        return intent.getStringExtra(X + extra);
    }

    List<String> statuses(String url) {
        // Keeps only STATUS_CHANGE broadcasts whose FILE extra is this URL, as the list of their
        // STATUS texts.
        return got("STATUS_CHANGE").stream().filter(i -> url.equals(x(i, "FILE")))
                .map(i -> x(i, "STATUS")).collect(Collectors.toList());
    }

    void current(String name) {
        host.cache.changeCurrent(name);
        // Runs the host so that the services the switch starts, whose SAVED and LOADED broadcasts
        // the tests check, finish first.
        host.run();
    }

    Intent action(String name) {
        // An explicit intent, so host.start finds AudioCacheService by the component's class name.
        return new Intent(B + "action." + name, null, host.app, AudioCacheService.class);
    }

    static AudioCacheMap mapWith(String url, String path) {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(url, path);
        return map;
    }

    @Test
    public void downloadFetchesIntoCacheReportingEachStatus() throws Exception {
        current("test.cache");
        // download returns true once the download is queued; host.run then performs it.
        assertTrue(host.cache.download(url));
        host.run();
        String path = host.cache.getPath(url);
        Intent done = last("DOWNLOADED");
        assertEquals(url, x(done, "FROM_URI"));
        assertEquals(path, x(done, "TO_PATH"));
        // Downloads land in the public Music directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), new File(path).getParentFile());
        assertArrayEquals(WAV, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = host.cache.getItem(url);
        assertTrue(item.pinned);
        assertEquals(DOWNLOADED, item.status);
        assertTrue(host.cache.isCached(url) && host.cache.hasItem(url));
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));

        // A second download of a cached URL answers ALREADY_IN_CACHE with the same path and
        // fetches nothing, so there is still only one DOWNLOADED.
        assertTrue(host.cache.download(url));
        host.run();
        assertEquals(path, x(last("ALREADY_IN_CACHE"), "TO_PATH"));
        assertEquals(1, got("DOWNLOADED").size());

        // Launch: the pending intent is sent once the file is there, not before.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The ?2 query makes a separate URL, so this is a new download rather than a cache hit.
        assertTrue(host.cache.startDownload(url + "?2", false, true, play));
        assertTrue(shadowOf(host.app).getBroadcastIntents().isEmpty());
        host.run();
        assertTrue(new File(host.cache.getPath(url + "?2")).exists());
        assertEquals(asList("test.PLAY"), shadowOf(host.app).getBroadcastIntents().stream()
                .map(Intent::getAction).collect(Collectors.toList()));
        // ALREADY_IN_CACHE counted no download, so the last one to end saves the cache again.
        assertEquals(2, got("SAVED").size());
    }

    @Test
    public void downloadErrorsAndNoNetwork() {
        current("test.cache");
        // Base URL of the server, used to reach its other paths.
        String base = url.replace("/a.wav", "");
        String[][] cases = {
            {base + "/missing.wav", host.app.getString(R.string.download_error_http, 404)},
            {base + "/page.wav", host.app.getString(R.string.download_error_type, "text/html")}};
        for (String[] c : cases) {
            assertTrue(host.cache.download(c[0]));
            host.run();
            Intent error = last("ERROR");
            assertEquals(c[0], x(error, "FILE"));
            assertEquals(c[1], x(error, "ERROR_MESSAGE"));
            assertEquals(ERROR, host.cache.getItem(c[0]).status);
            // A failed download leaves no file at its cache path.
            assertFalse(new File(host.cache.getPath(c[0])).exists());
        }
        assertTrue(got("DOWNLOADED").isEmpty());
        // Removing the active network makes startDownload return false and start no service.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(host.cache.startDownload(url, false, false, null));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void cancelStopsQueuedDownload() {
        current("test.cache");
        host.cache.download(url);
        // Both calls only queue start intents; nothing runs until the host does.
        host.cache.cancelDownload(url);
        // The cancel reaches FileDownloader.onStartCommand while the download still waits in its queue.
        Intent download = shadowOf(host.app).getNextStartedService();
        host.run();
        // The held download intent is delivered last, after the cancel, and finds its item
        // cancelled.
        host.start(download);
        host.run();
        assertEquals(CANCELLED, host.cache.getItem(url).status);
        // There is no DOWNLOADING status: the download never began.
        assertEquals(asList("QUEUED", "CANCELLED"), statuses(url));
        assertFalse(new File(host.cache.getPath(url)).exists());
        assertTrue(got("DOWNLOADED").isEmpty());
    }

    @Test
    public void deleteItemDeletesFileAndUnpins() throws Exception {
        current("test.cache");
        host.cache.download(url);
        host.run();
        String path = host.cache.getPath(url);
        assertTrue(host.cache.deleteItem(url));
        // The delete finishes on another thread, so the test waits for its broadcast.
        AndroidHost.idleUntil(() -> !got("DELETED").isEmpty());
        assertEquals(path, x(last("DELETED"), "TO_PATH"));
        assertFalse(new File(path).exists());
        CacheItem item = host.cache.getItem(url);
        assertFalse(item.pinned);
        // Deleting unpins the item and sets it back to READY, while the item stays in the map.
        assertEquals(READY, item.status);

        // A non-empty directory cannot be deleted, even by root.
        File dir = new File(path + ".d");
        assertTrue(new File(dir, "f").mkdirs());
        // Points the item at the directory so that the next delete fails.
        host.cache.cacheMap.setPath(url, dir.getPath());
        got.clear();
        assertTrue(host.cache.deleteItem(url));
        AndroidHost.idleUntil(() -> !got("ERROR").isEmpty());
        Intent error = last("ERROR");
        assertEquals(url, x(error, "FILE"));
        // The error names the path that could not be deleted.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, dir.getPath()), x(error, "ERROR_MESSAGE"));
        assertTrue(dir.exists());
    }

    @Test
    public void changeCurrentSavesCurrentAndLoadsNamed() throws Exception {
        // b.cache is written beforehand with one item, u-b, for the switch to load.
        mapWith("u-b", "/b.wav").save(host.app, "b.cache");
        current("a.cache");
        host.cache.download(url);
        host.run();
        got.clear();
        current("b.cache");
        // Switching saves the outgoing cache under its own name before loading the named one.
        assertEquals("a.cache", x(last("SAVED"), "FILENAME"));
        assertEquals("b.cache", x(last("LOADED"), "FILENAME"));
        assertTrue(host.cache.hasItem("u-b"));
        assertFalse(host.cache.isCached(url));

        current("a.cache");
        assertEquals("b.cache", x(last("SAVED"), "FILENAME"));
        assertEquals(DOWNLOADED, host.cache.getItem(url).status);
        assertFalse(host.cache.isCached("u-b"));
        // Read back directly with AudioCacheMap.load, each file holds its own items after the
        // round trip.
        CacheItem saved = AudioCacheMap.load(host.app, "a.cache").getItem(url);
        assertEquals(DOWNLOADED, saved.status);
        assertEquals(host.cache.getPath(url), saved.path);
        assertTrue(AudioCacheMap.load(host.app, "b.cache").hasItem("u-b"));
    }

    @Test
    public void loadAndMergeTakesInOtherCacheOnce() throws Exception {
        current("test.cache");
        host.cache.cacheMap.setPath("u-1", "/1.wav");
        AudioCacheMap other = mapWith("u-2", "/2.wav");
        other.save(host.app, "other.cache");
        // Merges the other file's items into the current cache, so u-1 and u-2 sit side by side.
        host.cache.loadAndMerge("other.cache");
        host.run();
        assertEquals("other.cache", x(last("LOADED"), "FILENAME"));
        assertTrue(host.cache.hasItem("u-1") && host.cache.hasItem("u-2"));
        File file = host.app.getFileStreamPath("other.cache");
        // The merged file is removed afterwards on another thread, so the test waits for it to go.
        AndroidHost.idleUntil(() -> !file.exists());
        assertFalse(file.exists());

        other.save(host.app, "other.cache");
        host.cache.loadAndMerge("other.cache");
        // Merging the same name again starts no service, even though the file was written anew.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void startIntentsActLikeCalls() throws Exception {
        current("test.cache");
        host.start(action("DOWNLOAD").putExtra(X + "FROM_URI", url));
        host.run();
        assertEquals(url, x(last("DOWNLOADED"), "FROM_URI"));
        // A download started by intent also saves the cache when it ends.
        assertEquals("test.cache", x(last("SAVED"), "FILENAME"));

        got.clear();
        host.start(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        // ONLY_IF_CHANGED with nothing changed since the last save starts no saver.
        assertNull(shadowOf(host.app).getNextStartedService());
        host.start(action("SAVE_CACHE"));
        host.run();
        assertEquals("test.cache", x(last("SAVED"), "FILENAME"));

        host.start(action("LOAD_CACHE"));
        host.run();
        assertEquals("test.cache", x(last("LOADED"), "FILENAME"));
        // Reloading from the file keeps the item's DOWNLOADED status.
        assertEquals(DOWNLOADED, host.cache.getItem(url).status);

        host.start(action("DELETE").putExtra(X + "FROM_URI", url));
        AndroidHost.idleUntil(() -> !got("DELETED").isEmpty());
        assertFalse(new File(x(last("DELETED"), "TO_PATH")).exists());
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsSavedAfterIt() throws Exception {
        current("test.cache");
        host.cache.download(url);
        host.run();
        host.start(action("SAVE_CACHE"));
        // The save intent is taken off the queue and started directly, so the change below lands
        // while the saver is running.
        Intent save = shadowOf(host.app).getNextStartedService();
        host.start(save);
        // The saver has written the file; its SAVED broadcast is not in yet.
        Thread.sleep(5);
        host.cache.setItemStatus(url, ERROR);
        host.run();
        // The change made during the save must still count as unsaved, so this conditional save
        // writes it.
        host.start(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        host.run();
        // Read straight from the file, to show that the ERROR status reached disk.
        assertEquals(ERROR, AudioCacheMap.load(host.app, "test.cache").getItem(url).status);
    }

    @Test
    public void downloadForCacheNoLongerCurrentIsWrittenToItsFile() throws Exception {
        current("a.cache");
        host.cache.download(url);
        // The switch happens before the queued download runs; current's host.run then performs it.
        current("b.cache");
        Intent done = last("DOWNLOADED");
        assertEquals(url, x(done, "FROM_URI"));
        assertFalse(host.cache.isCached(url));
        // The item is written into a.cache, the cache it was started for, pinned and with the
        // downloaded path.
        CacheItem item = AudioCacheMap.load(host.app, "a.cache").getItem(url);
        assertEquals(DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertEquals(x(done, "TO_PATH"), item.path);
        assertArrayEquals(WAV, Files.readAllBytes(new File(item.path).toPath()));
    }

    @Test
    public void missingCacheFileReportsErrorAndCacheStaysUsable() {
        current("none.cache");
        Intent error = last("ERROR");
        // A missing cache file gives an ERROR with an empty FILE and no message.
        assertEquals("", x(error, "FILE"));
        assertNull(x(error, "ERROR_MESSAGE"));
        got.clear();
        host.start(action("LOAD_CACHE"));
        host.run();
        assertEquals("", x(last("ERROR"), "FILE"));
        assertTrue(got("LOADED").isEmpty());

        // The empty cache still accepts downloads and saves under the missing file's name.
        host.cache.download(url);
        host.run();
        assertTrue(host.cache.hasItem(url));
        assertEquals("none.cache", x(last("SAVED"), "FILENAME"));
    }
}
