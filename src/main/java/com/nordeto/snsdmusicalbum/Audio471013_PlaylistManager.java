/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, which handles queued
 * intents one at a time. Callers start it with intents built from the action strings. It reports
 * each result through LocalBroadcastManager broadcasts that carry the filename, the playlist id or
 * the status. The current status is kept in a field and also committed to SharedPreferences, so
 * the static is… helpers can read it from any ContextWrapper. The loaded or expanded playlist is
 * held in a static field shared with callers. A cancel intent acts at once on the main thread
 * through onStartCommand, and the worker checks the cancel flags after each long step.
 */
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

public class Audio471013_PlaylistManager extends IntentService {

    private static final String PACKAGE_PREFIX;
    private static final String ACTION_LOAD;
    private static final String ACTION_SAVE;
    private static final String ACTION_EXPAND;
    private static final String ACTION_CANCEL;

    private static final String PLAYLIST_LOADED_BROADCAST;
    private static final String PLAYLIST_NOT_LOADED_BROADCAST;
    private static final String PLAYLIST_SAVED_BROADCAST;
    private static final String PLAYLIST_EXPANDED_BROADCAST;
    private static final String PLAYLIST_ERROR_BROADCAST;

    private static final String EXTRA_FILENAME;
    private static final String EXTRA_PLAYLIST_ID;
    private static final String EXTRA_STATUS;
    private static final String EXTRA_MAX_AGE_MILLISECS;

    private static final String EXTRA_FILES_RES_ID;
    private static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    private static final String EXTRA_SAVE_AFTER_EXPANDING;

    private static final String PREF_FILENAME = "com.nordeto.snsdmusicalbum.Audio471013.PlaylistManager";
    /**
     * Key under which setStatus stores the PlaylistStatus name, in the preferences file named by
     * PREF_FILENAME.
     */
    private static final String STATUS = "STATUS";

    static {
        PACKAGE_PREFIX = "com.nordeto.snsdmusicalbum.Audio471013.PlaylistManager.";

        ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
        ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
        ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
        ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

        PLAYLIST_LOADED_BROADCAST = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
        PLAYLIST_NOT_LOADED_BROADCAST = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        PLAYLIST_SAVED_BROADCAST = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
        PLAYLIST_EXPANDED_BROADCAST = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
        PLAYLIST_ERROR_BROADCAST = PACKAGE_PREFIX + "broadcast.ERROR";

        EXTRA_FILENAME = "com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME";
        EXTRA_PLAYLIST_ID = "com.nordeto.snsdmusicalbum.PlaylistManager.extra.PLAYLIST_ID";
        EXTRA_STATUS = "com.nordeto.snsdmusicalbum.PlaylistManager.extra.STATUS";
        EXTRA_MAX_AGE_MILLISECS = "com.nordeto.snsdmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

        EXTRA_FILES_RES_ID = "com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = "com.nordeto.snsdmusicalbum.PlaylistManager.extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.snsdmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.snsdmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.snsdmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by the whole process and outlives any one service instance. LOAD and
     * EXPAND replace it, and SAVE writes whatever it holds.
     */
    private static Playlist loadedPlaylist;
    /**
     * These fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read or cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelRequested = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio471013_PlaylistManager() {
        super(Audio471013_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is accepted.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio471013_PlaylistManager.ACTION_LOAD, null, context, Audio471013_PlaylistManager.class);
        intent.putExtra(Audio471013_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio471013_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet. A stored string is converted with
     * valueOf, which throws if it is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(Audio471013_PlaylistManager.PREF_FILENAME, MODE_PRIVATE);
        if (settings != null && settings.contains(Audio471013_PlaylistManager.STATUS)) {
            retVal = PlaylistStatus.valueOf(settings.getString(Audio471013_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio471013_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio471013_PlaylistManager.getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio471013_PlaylistManager.getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    public static String getPackagePrefix() {
        return Audio471013_PlaylistManager.PACKAGE_PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return Audio471013_PlaylistManager.loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is not marked
        // cancelled. A running or pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent.
        if (intent != null && Audio471013_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued like any other, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio471013_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio471013_PlaylistManager.EXTRA_FILENAME);
                // When the extra is missing, the default max age is 24 hours (86,400,000 ms);
                // buildLoadIntent always passes 0 instead.
                final long maxAgeMillis = intent.getLongExtra(Audio471013_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading, so a cancel that arrives during the
                    // load overrides whatever status loadPlaylist set. In that case only the error
                    // broadcast is sent.
                    if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // Broadcast that the playlist has been loaded.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio471013_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is set before the broadcast, so receivers can read
                            // getLoadedPlaylist() as soon as they are notified.
                            Audio471013_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra(Audio471013_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Audio471013_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio471013_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status set by loadPlaylist: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(Audio471013_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Audio471013_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (Audio471013_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist left by an earlier LOAD or EXPAND. If there is
                // none, it ends in ERROR_EXPANDING.
                final Playlist curPlaylist = Audio471013_PlaylistManager.loadedPlaylist;
                final String playlistId = curPlaylist != null ? curPlaylist.id : null;
                Playlist playlist = null;
                if (curPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final int filesResId = intent.getIntExtra(Audio471013_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio471013_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio471013_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio471013_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio471013_PlaylistManager.EXTRA_FILENAME);
                    // Saving after the expansion is requested only when the boolean extra is true
                    // and the filename is not empty. A missing filename passes this test, but
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio471013_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curPlaylist != null ? curPlaylist.id : null);
                        return;
                    } else {
                        if (curPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.name);
                                if (playlistExpander != null) {
                                    // The four resource ids come from the intent extras and
                                    // default to 0 when absent. The arrays are handed to addTracks
                                    // in the same order.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expander starts from the current id and name only, so
                                    // the remaining metadata is copied over before the tracks are
                                    // added.
                                    playlistExpander.description = curPlaylist.description;
                                    playlistExpander.artwork = curPlaylist.artwork;
                                    playlistExpander.author = curPlaylist.author;
                                    playlistExpander.version = curPlaylist.version;
                                    playlist = playlistExpander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // The expander can be cancelled from the main thread while build runs, so this
                    // check comes after it.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // Broadcast that the playlist has been expanded.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist; loadedPlaylist is
                            // replaced with it just below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Audio471013_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the static before the broadcast,
                                // matching the load path.
                                Audio471013_PlaylistManager.loadedPlaylist = playlist;
                                broadcastIntent.putExtra(Audio471013_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving reuses the same playlist, so SAVING and then SAVED or
                            // ERROR_SAVING replace the EXPANDED status.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (Audio471013_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is currently held; if there is none, savePlaylist
                // reports ERROR_SAVING.
                final Playlist curPlaylist = Audio471013_PlaylistManager.loadedPlaylist;
                final String filename = intent.getStringExtra(Audio471013_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(curPlaylist, filename);
            } else if (Audio471013_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Both copies are updated: the field that broadcasts read, and the preference that getStatus
     * reads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, which is acceptable here because this runs on the
                // worker thread, except when called from onStartCommand paths.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the time the load itself takes is not
                // counted in the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // A playlist is fresh when the age falls between 0 and the max. Example: with
                    // a 24-hour max, a timestamp 25 hours old gives 90,000,000 ms, which is over
                    // the limit, so the status is STALE and null is returned. A timestamp in the
                    // future gives a negative age and is also stale.
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        playlist = playlistLoader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, which is why onDestroy checks for SAVING
            // before cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast that our playlist has been saved.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio471013_PlaylistManager.PLAYLIST_SAVED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio471013_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
            // touching any file.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every failure path uses this broadcast, and the status extra tells receivers which phase
     * failed. The filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast that an error occurred
        Intent intent = new Intent();
        intent.setAction(Audio471013_PlaylistManager.PLAYLIST_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio471013_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio471013_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio471013_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
