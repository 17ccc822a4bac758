/*
 * Holds an album playlist in mutable fields and offers two ways to produce one.
 * PlaylistLoader.save writes a Playlist as one JSON object with a timestamp and the track list,
 * and load followed by buildPlaylist turns that file back into a new Playlist. PlaylistExpander
 * collects metadata fields and parallel string arrays into AudioItems, then build copies them into
 * a Playlist. Both helpers keep a volatile LoaderState that starts PENDING, goes RUNNING while
 * working and FINISHED at the end, and both check for CANCELLED between steps so another thread
 * can stop them.
 */
package com.nordeto.snsdmusicalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: its metadata and its tracks. PlaylistLoader reads and saves it as a JSON
 * file in the app's private files, and PlaylistExpander builds it from the album's resources.
 */
final class Playlist {

    /**
     * id and name are fixed at construction; the other metadata fields are filled in afterwards
     * and may stay null.
     */
    final String id;
    final String name;
    String title;
    String description;
    String author;
    String artwork;
    String category;
    String version;
    String location;
    /**
     * The list is final but mutable; loaders and expanders append to it after construction.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist file, or saves a playlist to one. The state may be set to CANCELLED from
     * another thread; a load or a build under way then stops.
     */
    static final class PlaylistLoader {

        enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the next isCancelled
         * check.
         */
        volatile LoaderState state = LoaderState.PENDING;

        // The time the file was saved, in milliseconds.
        long timestamp;

        /**
         * Only save reads this, so save requires a loader built with a non-null playlist; load and
         * buildPlaylist do not use it.
         */
        private final Playlist playlist;
        /**
         * Set by a successful load and read by buildPlaylist; it stays null if load was cancelled,
         * failed or never called.
         */
        private JSONObject document;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // Reads the file; a missing file throws FileNotFoundException.
        void load(Context context, String filename) throws IOException {
            // A loader that is already cancelled does nothing here and keeps the CANCELLED state.
            if (!begin()) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // Reads in 4096-byte chunks and checks for cancellation between them; a cancelled
                // read returns with document still null, so buildPlaylist then returns null.
                while ((count = in.read(buffer)) >= 0) {
                    if (isCancelled()) {
                        return;
                    }
                    text.write(buffer, 0, count);
                }
                // The bytes are decoded only after all are read, so a multi-byte UTF-8 character
                // split across two chunks still decodes correctly.
                document = new JSONObject(text.toString(StandardCharsets.UTF_8.name()));
                // A file without a timestamp throws JSONException, which the catch below turns
                // into the FAILED state and an IOException.
                timestamp = document.getLong("timestamp");
                end();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        // Builds the playlist from the file read by load; null if the loader was cancelled.
        Playlist buildPlaylist(Context context) throws IOException {
            // This does not call begin, so on success the state stays as load left it.
            if (document == null || isCancelled()) {
                return null;
            }
            try {
                // id, tracks and each track's path are required, because getString and
                // getJSONArray throw when they are absent; every other field falls back to an
                // empty string through optString.
                Playlist result = new Playlist(document.getString("id"), document.optString("name"));
                result.title = document.optString("title");
                result.description = document.optString("description");
                result.author = document.optString("author");
                result.artwork = document.optString("artwork");
                result.category = document.optString("category");
                result.version = document.optString("version");
                result.location = document.optString("location");
                JSONArray tracks = document.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Checked per track, so a cancel during a long list discards the partly built
                    // result.
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new AudioItem(track.optString("title"), track.optString("description"),
                            track.getString("path"), track.optString("type")));
                }
                return result;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        // Writes the playlist given to the constructor, stamped with the current time.
        void save(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                // The time is kept in the field as well as in the file, so a caller can read it
                // after save just as after load.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                // JSONObject.put drops a key whose value is null, so a null field is absent from
                // the file and reads back as an empty string.
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                json.put("category", playlist.category);
                json.put("version", playlist.version);
                json.put("location", playlist.location);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("path", item.path);
                    track.put("type", item.type);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // Encoded as UTF-8, the charset load decodes with.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                end();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Returns false only for a loader that is already cancelled; otherwise it moves to
         * RUNNING, even from FINISHED or FAILED, so a finished or failed loader can run again.
         */
        private boolean begin() {
            if (isCancelled()) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * Only RUNNING becomes FINISHED, so a cancel that landed during the work is kept rather
         * than overwritten.
         */
        private void end() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }

    /**
     * Makes a playlist's tracks from the album's four string arrays. cancel() may be called from
     * another thread; an expansion under way then stops.
     */
    static final class PlaylistExpander {

        /**
         * build copies these metadata fields into the Playlist, so set them before calling build.
         */
        final String id;
        final String name;
        String title;
        String description;
        String author;
        String artwork;
        String category;
        String version;
        String location;

        /**
         * Only addTracks appends to this list; build copies it, so tracks added later don't change
         * a playlist already built.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        // Adds a track for each file; a missing title, description or type is left empty.
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Once cancelled, every later call is a no-op that still returns this, so chained
            // calls need no checks.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            // files sets the number of tracks, and the other arrays are read by index through at.
            // For example, three files with two titles give a third track whose title is empty,
            // and surplus entries in the other arrays are ignored.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                tracks.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], at(trackTypes, i)));
            }
            // Calling again appends more tracks, each call moving the state through RUNNING back
            // to FINISHED.
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        // The expanded playlist; null if the expansion was cancelled.
        Playlist build() {
            // build does not require FINISHED: called before addTracks it gives a playlist with
            // the metadata and no tracks.
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.version = version;
            playlist.location = location;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
