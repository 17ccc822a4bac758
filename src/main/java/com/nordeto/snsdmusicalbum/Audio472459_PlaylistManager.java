package com.nordeto.snsdmusicalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles one intent at a time on a worker thread. The status is also written to shared
 * preferences, so other components can query it through readStatus() without binding to the
 * service.
 */
public class Audio472459_PlaylistManager extends IntentService {

    // Broadcast this after the playlist is loaded.
    static final String ACTION_PLAYLIST_LOADED = getPrefix()
            + "broadcast.PLAYLIST_LOADED";

    // Broadcast this after the playlist is saved.
    static final String ACTION_PLAYLIST_SAVED = getPrefix()
            + "broadcast.PLAYLIST_SAVED";

    // Broadcast this after the playlist is expanded.
    static final String ACTION_PLAYLIST_EXPANDED = getPrefix()
            + "broadcast.PLAYLIST_EXPANDED";

    // Broadcast this after the playlist failed to load.
    static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast this on errors and cancellations.
    static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";

    // Call startService() with this intent to request loading of the playlist.
    static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    // Call startService() with this intent to request expanding of the playlist.
    static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    // Call startService() with this intent to request saving of the playlist.
    static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    // Call startService() with this intent to cancel a playlist operation.
    static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // The filename to load from or save to.
    static final String EXTRA_FILENAME = "com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME";

    // The LOAD action uses this extra key to set the maximum age of the loaded playlist in millis.
    static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.snsdmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // This extra key carries the playlist id in broadcasts.
    static final String EXTRA_PLAYLIST_ID = "com.nordeto.snsdmusicalbum.PlaylistManager.extra.PLAYLIST_ID";

    // This extra key is sent back in a broadcast for failure cases.
    static final String EXTRA_STATUS = "com.nordeto.snsdmusicalbum.PlaylistManager.extra.STATUS";

    // The EXPAND action requires this extra key to let the service know the
    // id string resource for the file list.
    static final String EXTRA_FILES_RES_ID = "com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILES_RES_ID";

    // The EXPAND action requires this extra key to let the service know the
    // id of the string resource for the titles list.
    static final String EXTRA_TITLES_RES_ID = "com.nordeto.snsdmusicalbum.PlaylistManager.extra.TITLES_RES_ID";

    // The EXPAND action requires this extra key to let the service know the
    // id of the string resource for the descriptions list.
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.snsdmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // The EXPAND action requires this extra key to let the service know the
    // id of the string resource for the track types list.
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.snsdmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // The EXPAND action uses this extra key to perform a save of the expanded playlist.
    // We save to the filename passed in under the key EXTRA_FILENAME.
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.snsdmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Use this default for how long a loaded playlist remains fresh.
    static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // one day

    // Save current status to shared preferences with this key.
    static final String STATUS_KEY = "STATUS";

    // The currently active playlist (to be loaded, expanded, saved, etc).
    private static Playlist currentPlaylist;

    // The task that is loading or saving the file.
    private volatile Playlist.PlaylistLoader playlistTask;

    // The task that is expanding the playlist.
    private volatile Playlist.PlaylistExpander expandTask;

    // Cancels the service for all operations.
    private volatile boolean cancelled;

    // Broadcast various types of intents during the playlist management.
    private LocalBroadcastManager broadcastManager;

    // Track the task status along with current playlist (if any).
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio472459_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super("Audio472459_PlaylistManager");
    }

    // Constructs a load intent for the given filename.

    static Intent createLoadIntent(Context context, String filename) {

        // An explicit component intent, so only this service receives it.
        Intent intent = new Intent(Audio472459_PlaylistManager.ACTION_LOAD, null, context,
                Audio472459_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist(), so this intent loads the
        // file however old it is. Leaving the extra out would apply DEFAULT_MAX_AGE_MILLISECS
        // instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // Loads the playlist. Returns the playlist if it is fresh enough, otherwise null.

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // Stays null on cancel, stop, stale, missing file or I/O error. Callers tell these apart
        // by the status and the cancel checks.
        Playlist playlist = null;

        // Create the loader.
        playlistTask = new Playlist.PlaylistLoader();

        if (playlistTask != null) {

            try {

                // Taken before the load, so the time spent loading does not count toward the age.
                long currentTimeMillis = System.currentTimeMillis();

                playlistTask.load(this, filename);

                // If it was cancelled, return with no status set.
                if (playlistTask.isCancelled()) {
                    // No status is set, so it stays LOADING; onHandleIntent then reports
                    // CANCELLED_LOADING.
                    return null;
                }

                // If it failed, return with ERROR_LOADING set.
                if (playlistTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // If the task has run, playlist should be returned from buildPlaylist()
                // and the updated date is set.
                long playlistMillis = playlistTask.timestamp;

                // For example, a timestamp of 1,000 and a current time of 86,402,000 give an age
                // of 86,401,000. That is over the one-day 86,400,000, so the playlist is stale. A
                // negative age means the timestamp is later than now, and it is also treated as
                // stale.
                long ageMillisecs = currentTimeMillis - playlistMillis;

                // Return null if it is too stale.
                if (maxAgeMillisecs > 0
                        && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {

                    setStatus(PlaylistStatus.STALE);

                    return null;
                }

                // Only reached once the freshness check has passed.
                playlist = playlistTask.buildPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Set the current playlist available to other components.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {

                // This catch must stay before the IOException catch; the reverse order does not
                // compile.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // This method returns the playlist status from the intent service.
    // It creates a SharedPreference using the context wrapper to get the status.

    static PlaylistStatus readStatus(ContextWrapper wrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preference file name must match the one in setStatus(), or this always returns
        // UNKNOWN.
        SharedPreferences sharedPrefs = wrapper.getSharedPreferences(
                "com.nordeto.snsdmusicalbum.Audio472459.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {

            // valueOf() throws IllegalArgumentException if the stored string is not the name of a
            // current constant.
            status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    // Return a prefix for the action and broadcast strings.
    public static String getPrefix() {

        // Called from static initializers, so it must not depend on instance state. The trailing
        // dot gives action names such as "...PlaylistManager.action.LOAD".
        return "com.nordeto.snsdmusicalbum.Audio472459.PlaylistManager" + ".";
    }

    // Allow the currently loaded playlist to be set from outside.

    static void setCurrentPlaylist(Playlist playlist) {

        // Static, so the value outlives this service instance for the life of the process.
        Audio472459_PlaylistManager.currentPlaylist = playlist;
    }

    // Saves the indicated playlist.
    // Errors are sent via ACTION_ERROR broadcast.

    private void savePlaylist(Playlist playlist, String filename) {

        // Ensure playlist and filename both have valid values before save is attempted.
        if (playlist != null && filename != null && !"".equals(filename)) {

            // While the status is SAVING, onDestroy() leaves the loader running.
            setStatus(PlaylistStatus.SAVING);

            // Stored in playlistTask so that a cancel request can reach it.
            playlistTask = new Playlist.PlaylistLoader(playlist);

            if (playlistTask != null) {

                try {

                    playlistTask.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();

                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(intent);

                    return;

                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException during the
        // save.
        setStatus(PlaylistStatus.ERROR_SAVING);

        // The filename may be null; broadcastError() then omits it.
        broadcastError(filename, null);
    }

    // Saves the status in the intent service and also in shared preferences.

    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences sp = getSharedPreferences(
                "com.nordeto.snsdmusicalbum.Audio472459.PlaylistManager", MODE_PRIVATE);

        if (sp != null) {

            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {

                editor.putString(STATUS_KEY, status.name());
                // commit() writes before returning, so a receiver calling readStatus() after the
                // following broadcast sees this value.
                editor.commit();
            }
        }
    }

    // Sends a local broadcast with the current status to report an error.

    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status first; receivers read it from this extra.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    // This is a convenient way to access a static version of the playlist outside this service.

    static Playlist getCurrentPlaylist() {

        return Audio472459_PlaylistManager.currentPlaylist;
    }

    // Returns true if there is an expand action underway.

    static boolean isExpanding(ContextWrapper wrapper) {

        // Reads the persisted value, which may have been written by an earlier run of the service.
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    // Returns true if there is a load or expand action underway.

    static boolean isLoading(ContextWrapper wrapper) {

        PlaylistStatus current = readStatus(wrapper);

        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    // Returns true if there is a save or expand action underway.

    static boolean isSaving(ContextWrapper wrapper) {

        PlaylistStatus current = readStatus(wrapper);

        // EXPANDING counts as saving because an expand can be followed by a save.
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // onCreate() runs before any intent is handled, so broadcastManager is set before it is
        // used.
        super.onCreate();

        // Get a reference to the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Cancels the tasks that are still running.

    @Override
    public void onDestroy() {

        // The save operation is not cancelable.
        if (status != PlaylistStatus.SAVING) {

            // Cancel the load task if it is running.

            if (playlistTask != null && (playlistTask.isPending() || playlistTask.isRunning())) {

                // Only a pending or running loader is flagged, and never during a save.
                playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel the expand task if it is running.

        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }

        // The tasks are flagged before the worker thread is shut down.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set before validation, so isLoading() is true from this point.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        Audio472459_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || filename.equals("")) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                // Blocks this worker thread until the load finishes or is cancelled.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                /*
                 * Report a cancelled load if the load task, the expand task
                 * or the service was cancelled.
                 */
                if (cancelled || (playlistTask != null && playlistTask.isCancelled())
                        || (expandTask != null && expandTask.isCancelled())) {

                    // A cancel arrives through onStartCommand() on another thread while the load
                    // runs, so it is checked after the load.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                // If a playlist was returned, do the broadcast.

                if (playlist != null) {

                    if (playlist != null) {

                        Intent reply = new Intent();

                        reply.setAction(ACTION_PLAYLIST_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);

                        // Published before the broadcast, so receivers calling
                        // getCurrentPlaylist() see the new playlist.
                        Audio472459_PlaylistManager.currentPlaylist = playlist;

                        reply.putExtra(EXTRA_FILENAME, filename);
                        reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(reply);
                    }

                } else {

                    // Failure case - send a PLAYLIST_NOT_LOADED broadcast

                    Intent reply = new Intent();

                    reply.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING.
                    reply.putExtra(EXTRA_STATUS, status.name());
                    reply.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(reply);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expands whatever was last loaded or set through setCurrentPlaylist().
                Playlist playlist = Audio472459_PlaylistManager.currentPlaylist;
                String playlistId = null;

                // Failure case if playlist is null - send error broadcast.

                if (playlist != null) {

                    /*
                     * We keep track of the playlistId in the case of
                     * failure.
                     */
                    playlistId = playlist.id;

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                // Read arrays from extras.

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);

                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                        0);

                // The filename to save the expanded playlist to.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean saveAfterExpanding = false;
                // A null filename passes this test; savePlaylist() then rejects it and reports
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // We set this to null to indicate a failure expanding the playlist.
                Playlist newPlaylist = null;

                // If the service has been cancelled, return a cancelled broadcast.

                if (cancelled) {

                    // The playlist is non-null here, because the null case returned earlier.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // Broadcast with the id to let receivers know that the
                    // action was cancelled.

                    broadcastError(null, playlist.id);

                    return;

                } else {

                    // Else, attempt the expand.

                    if (playlist != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            expandTask = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.name);

                            if (expandTask != null) {

                                String[] files = resources.getStringArray(filesResId);

                                String[] titles = resources
                                        .getStringArray(titlesResId);

                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);

                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                // The expander constructor takes only the id and name, so the
                                // other metadata is copied in here.
                                expandTask.title = playlist.title;
                                expandTask.author = playlist.author;
                                expandTask.description = playlist.description;
                                expandTask.artwork = playlist.artwork;

                                newPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }

                /*
                 * Report a cancelled expand without the expanded broadcast
                 * if the expand task was cancelled.
                 */
                if (expandTask != null && expandTask.isCancelled()) {

                    // A cancel during the expand suppresses the EXPANDED broadcast.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);

                    return;
                }

                // If a playlist was returned, do the broadcast of the expand result.

                if (newPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the audio service of the expanded playlist.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {

                        Intent reply = new Intent();

                        reply.setAction(ACTION_PLAYLIST_EXPANDED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast, so receivers see the expanded playlist.
                        Audio472459_PlaylistManager.currentPlaylist = newPlaylist;

                        reply.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcastManager.sendBroadcast(reply);
                    }

                    // The save runs after the EXPANDED broadcast, and the status then moves on to
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }

                } else {

                    // Failure case - send error indicating failure on the expand.

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // If no playlist has been loaded, savePlaylist() reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Failures are sent via ACTION_ERROR broadcast.

                savePlaylist(Audio472459_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // Handled in onStartCommand().
            }
        }
    }

    // If the intent indicates a cancel on this service, then the cancelled
    // flag is set. In any case the intent is passed on to the super class.

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            // Runs on the main thread ahead of the queued work, so a cancel reaches the running
            // task at once instead of waiting its turn.
            if (Audio472459_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {

                this.cancelled = true;

                // Cancel on the tasks will stop the workers on other threads.

                if (this.playlistTask != null) {

                    playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expandTask != null) {

                    expandTask.cancel();
                }

                // Stop this active service, onDestroy() will be called.

                stopSelf();
            }
        }

        // Every intent is passed on, including the cancel itself, which onHandleIntent ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
