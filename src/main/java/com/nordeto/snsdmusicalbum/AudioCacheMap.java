/*
 * Holds one audio cache in memory as an insertion-ordered map from URL to CacheItem, guarded by
 * the map's own lock, and moves it to and from a JSON file. Readers get copies or plain values,
 * and the setters create an entry on first use through itemFor. Status changes go to
 * statusListener after the lock is released. mergeFrom deletes a file this map held once another
 * map gives that URL a different path, and tells deleteCallback. save writes path, status and
 * pinned only, so progress is never stored.
 */
package com.nordeto.snsdmusicalbum;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache, keyed by URL. A status that changes is told to the status
 * listener. The cache file is a JSON object in the app's private files.
 */
final class AudioCacheMap {

    /**
     * Told of each file that mergeFrom removes, together with whether File.delete succeeded.
     */
    interface DeleteCallback {
        void onDeleteResult(String url, String path, boolean deleted);
    }

    /**
     * This single shared instance has no delete callback, so anything set on it is seen by every
     * holder.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * These are volatile so that a listener or callback set on one thread is read by setStatus and
     * mergeFrom on another without taking the lock.
     */
    volatile StatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    /**
     * Insertion order decides the order in which snapshot returns entries and save writes them.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    // True when the URL has an entry, whatever its status.
    synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    // True when the URL's entry has a file path.
    synchronized boolean hasItem(String url) {
        CacheItem item = items.get(url);
        // An entry created only by setStatus, setPinned or setProgress has an empty path, so
        // contains is true for it while hasItem is false.
        return item != null && !item.path.isEmpty();
    }

    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // The caller gets a copy and cannot change the stored item. An unknown URL gives a fresh
        // empty item rather than null.
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.path : "";
    }

    synchronized CacheItem.DownloadStatus getStatus(String url) {
        CacheItem item = items.get(url);
        // An unknown URL reads as READY, the same status a fresh entry starts with.
        return item != null ? item.status : CacheItem.DownloadStatus.READY;
    }

    void setStatus(String url, CacheItem.DownloadStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(url);
            changed = item.status != status;
            item.status = status;
        }
        // The listener runs after the lock is released. Setting a status equal to the current one
        // calls no listener, although a new entry is still created for an unknown URL.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    synchronized void setPath(String url, String path) {
        itemFor(url).path = path;
    }

    synchronized void setPinned(String url, boolean pinned) {
        itemFor(url).pinned = pinned;
    }

    synchronized void setProgress(String url, int progress) {
        itemFor(url).progress = progress;
    }

    /**
     * Callers already hold the lock, because every caller is synchronized. The other fields of a
     * new entry keep CacheItem's defaults.
     */
    private CacheItem itemFor(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    // The directory that downloads go to.
    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    // A path in the download directory, named after the URL, that no file and no item has yet.
    synchronized String newTempPath(String url) {
        // For a URL ending in song.mp3, base is song and extension is .mp3. If song.mp3 exists or
        // is another item's path, the loop tries song-1.mp3, then song-2.mp3, and so on. A name
        // whose only dot comes first, such as .mp3, has dot 0 and stays whole as the base. A URL
        // with no last segment is named audio.
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists() || isUsed(file.getPath()); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getPath();
    }

    private boolean isUsed(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    // Takes in the other map's items. Where both have the URL, an item of the other map that has a
    // path wins, and a different file that this map had for it is deleted.
    void mergeFrom(AudioCacheMap other) {
        // The loop walks a copy of the other map, so the other map's lock is released before this
        // one is taken. The copies themselves become this map's items.
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            String url = entry.getKey();
            CacheItem theirs = entry.getValue();
            String replaced;
            synchronized (this) {
                CacheItem mine = items.get(url);
                // An entry of theirs with no path never overrides one this map already has,
                // whatever that entry's status is.
                if (mine != null && theirs.path.isEmpty()) {
                    continue;
                }
                // If this map had song.mp3 and theirs has song-1.mp3, replaced is song.mp3.
                // Replaced is null when the paths match or this map's path was empty.
                replaced = mine != null && !mine.path.isEmpty() && !mine.path.equals(theirs.path) ? mine.path : null;
                items.put(url, theirs);
            }
            // Deletion happens outside the lock. The callback is told only when the replaced file
            // existed.
            DeleteCallback callback = deleteCallback;
            if (replaced != null && new File(replaced).exists()) {
                boolean deleted = new File(replaced).delete();
                if (callback != null) {
                    callback.onDeleteResult(url, replaced, deleted);
                }
            }
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    // Reads a cache file; a missing file throws FileNotFoundException.
    static AudioCacheMap load(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            // The whole file is gathered as bytes before decoding, so a UTF-8 character split
            // across two reads still decodes correctly.
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) >= 0) {
                text.write(buffer, 0, count);
            }
            JSONObject json = new JSONObject(text.toString(StandardCharsets.UTF_8.name()));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
                String url = urls.next();
                JSONObject entry = json.getJSONObject(url);
                CacheItem item = new CacheItem();
                item.path = entry.getString("path");
                // An unknown status name makes valueOf throw IllegalArgumentException, and a
                // missing key or wrong type throws JSONException. Both become an IOException,
                // which AudioCacheLoader reports as ERROR.
                item.status = CacheItem.DownloadStatus.valueOf(entry.getString("status"));
                item.pinned = entry.getBoolean("pinned");
                // Loaded items keep progress 0, and the new map has no delete callback and no
                // status listener.
                map.items.put(url, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file. Entries come from a snapshot, so
        // the map's lock is not held while writing.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("path", item.path)
                        .put("status", item.status.name())
                        .put("pinned", item.pinned));
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
