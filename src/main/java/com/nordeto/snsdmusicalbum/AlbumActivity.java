/*
 * Base screen shared by every album subclass. onCreate registers for four playlist-manager
 * broadcasts, binds AudioCacheService and starts a load of the album's playlist file. The receiver
 * then shows the tracks, hides the progress view on error, or installs a metadata-only playlist
 * and asks the manager to expand and save it. Subclasses supply the manager's static accessors,
 * per-item listeners and runnables, and the fields dialog 2 shows. Track info runs from a long
 * press through wait dialog 3 and a background tag read to a UI-thread callback that fills those
 * fields and opens dialog 2.
 */
package com.nordeto.snsdmusicalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen of one album: its cover, a progress indicator and its tracks. It loads the album's
 * playlist through the album's playlist manager, expanding it from the album's resources when
 * there is no saved one, and makes the album's cache current in AudioCacheService. A tap
 * downloads a track; a long press shows the track's info in dialog 2.
 */
public abstract class AlbumActivity extends Activity {

    /**
     * Extra keys are this fixed text plus a name, e.g. EXTRA + "FILENAME"; unlike the action
     * names, it does not change with the album's manager prefix.
     */
    private static final String EXTRA = "com.nordeto.snsdmusicalbum.PlaylistManager.extra.";

    // Array resources: the playlist's metadata (id, name, title, description, author, artwork,
    // category, version, location), then the tracks' files, titles, descriptions and types.
    private final int metadataResId;
    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int trackTypesResId;

    private View progress;
    private ListView trackList;
    private AlertDialog infoDialog;
    private final List<AudioItem> tracks = new ArrayList<>();
    private AudioCacheApi cache;

    /**
     * cache stays null until the bind completes and again after a disconnect, which is why taps
     * and showTrackInfo check it before use.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Each subclass passes a name of its own, e.g. Audio471013 selects
            // "Audio471013.cache".
            cache.changeCurrent(getClass().getSimpleName() + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /**
     * Actions are matched by full name, manager prefix plus suffix; given the filter in onCreate,
     * anything other than PLAYLIST_NOT_LOADED or ERROR is PLAYLIST_LOADED or PLAYLIST_EXPANDED,
     * and both refresh the list.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // With no saved playlist, the metadata-only playlist is installed first. The
                // manager is then asked to add tracks from the four resource arrays and to save
                // the result under the same file name that onCreate loads from.
                setPlaylist(albumPlaylist());
                startService(managerIntent("action.EXPAND")
                        .putExtra(EXTRA + "FILES_RES_ID", filesResId)
                        .putExtra(EXTRA + "TITLES_RES_ID", titlesResId)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsResId)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackTypesResId)
                        .putExtra(EXTRA + "FILENAME", playlistFile())
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else if ((managerPrefix() + "broadcast.ERROR").equals(action)) {
                // On error only the progress view is hidden; the list stays as it was and no
                // message is shown.
                stopProgress();
            } else {
                showTracks();
            }
        }
    };

    AlbumActivity(int metadataResId, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        this.metadataResId = metadataResId;
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.trackTypesResId = trackTypesResId;
    }

    // The album's playlist manager.
    abstract String managerPrefix();

    /**
     * Called with the playlist file to start a load, and with "" by managerIntent only to borrow
     * the intent's target component.
     */
    abstract Intent loadIntent(String filename);

    abstract Playlist currentPlaylist();

    abstract void setPlaylist(Playlist playlist);

    abstract boolean isManagerLoadingOrExpanding();

    // The album's own listener and runnables.
    abstract ItemAction.ItemActionListener actionListener(AudioItem item);

    abstract DialogCallback infoCallback(AudioItem item);

    abstract Runnable noInfoRunnable(AudioItem item);

    abstract Runnable infoFailedRunnable();

    // The album's own fields: the text kept for a failed action, the fields dialog 2 shows and the
    // flag set while it shows them.
    abstract String keptMessage();

    abstract String[] infoFields();

    abstract boolean isInfoShown();

    abstract void clearInfoShown();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album);
        progress = findViewById(R.id.progress);
        trackList = findViewById(R.id.tracks);
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps before the service binds do nothing; position indexes tracks because the
                // adapter is built from the same list in showTracks.
                if (cache != null) {
                    AudioItem item = tracks.get(position);
                    // A fresh listener per tap carries the tapped item, so a success toast names
                    // that track even if other taps follow.
                    new ItemAction(AlbumActivity.this, cache, item.path, actionListener(item)).start();
                }
            }
        });
        trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showTrackInfo(tracks.get(position));
                return true;
            }
        });

        IntentFilter filter = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(managerPrefix() + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started below, so a quick reply from the
        // manager is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        startService(loadIntent(playlistFile()));
    }

    @Override
    protected void onDestroy() {
        // A cancel is sent only while the manager reports work in progress, so a finished load is
        // left alone.
        if (isManagerLoadingOrExpanding()) {
            startService(managerIntent("action.CANCEL"));
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    private String playlistFile() {
        // E.g. Audio472455 gives "Audio472455.playlist"; the same name is passed for loading and
        // as the save target of an expansion.
        return getClass().getSimpleName() + ".playlist";
    }

    private Intent managerIntent(String action) {
        return new Intent(managerPrefix() + action).setComponent(loadIntent("").getComponent());
    }

    // The album's playlist before expansion: its metadata, no tracks.
    private Playlist albumPlaylist() {
        // Needs at least nine entries in the order read below; a shorter array throws
        // ArrayIndexOutOfBoundsException at the first missing index.
        String[] metadata = getResources().getStringArray(metadataResId);
        Playlist playlist = new Playlist(metadata[0], metadata[1]);
        playlist.title = metadata[2];
        playlist.description = metadata[3];
        playlist.author = metadata[4];
        playlist.artwork = metadata[5];
        playlist.category = metadata[6];
        playlist.version = metadata[7];
        playlist.location = metadata[8];
        return playlist;
    }

    private void showTracks() {
        Playlist playlist = currentPlaylist();
        if (playlist != null) {
            // Clearing first keeps a second broadcast, such as a loaded one followed by an
            // expanded one, from doubling the list.
            tracks.clear();
            tracks.addAll(playlist.tracks);
            List<String> titles = new ArrayList<>();
            for (AudioItem item : tracks) {
                titles.add(item.title);
            }
            trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
            stopProgress();
        }
    }

    // Dialog 3 shows while the tags of the track's cached file are read off the UI thread.
    private void showTrackInfo(final AudioItem item) {
        // Dialog 3 is shown before any branch and is not cancelable, so it blocks the screen until
        // an album runnable or callback calls removeDialog(3).
        showDialog(3);
        // If the service is not bound or the file is not cached, no tag read happens. This runs
        // from the long-press handler on the UI thread, so runOnUiThread runs the runnable at
        // once.
        if (cache == null || !cache.isCached(item.path)) {
            runOnUiThread(noInfoRunnable(item));
            return;
        }
        // The path and both result handlers are obtained here on the UI thread, so the worker
        // thread only reads the file.
        final String file = cache.getPath(item.path);
        final DialogCallback callback = infoCallback(item);
        final Runnable failure = infoFailedRunnable();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // TrackInfo.read runs off the UI thread; its result goes back through
                    // runOnUiThread because the callback touches dialogs and views.
                    final TrackInfo info = TrackInfo.read(file);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(info);
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    // I/O errors and runtime exceptions from the read both end in the failure
                    // runnable, so a bad file does not leave the wait dialog open.
                    runOnUiThread(failure);
                }
            }
        }).start();
    }

    // Shows how an item action ended: the kept text unless it succeeded.
    void handleActionResult(AudioItem item, ActionResult result) {
        // SUCCESS formats track_downloaded with the item's title. FAILED and CANCELLED show
        // keptMessage, which holds the last text a listener stored, possibly from an earlier
        // action, or null if none was stored.
        String text = result == ActionResult.SUCCESS ? getString(R.string.track_downloaded, item.title) : keptMessage();
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    void stopProgress() {
        progress.setVisibility(View.GONE);
    }

    // Puts the info fields that have a value into dialog 2.
    void updateDetails() {
        if (infoDialog != null) {
            List<String> lines = new ArrayList<>();
            for (String field : infoFields()) {
                // E.g. fields {"Song", "", null, "Pop", "", "Notes"} give three lines: Song, Pop,
                // Notes.
                if (field != null && !field.isEmpty()) {
                    lines.add(field);
                }
            }
            infoDialog.setMessage(TextUtils.join("\n", lines));
        }
    }

    // The track list takes no taps while dialog 2 shows a track's info.
    void refreshState() {
        // Disabled while the info flag is set; dialog 2's dismiss listener clears the flag and
        // calls this again to re-enable it.
        trackList.setEnabled(!isInfoShown());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is never removed here, so it is built once and kept, and later shows reuse
        // infoDialog after updateDetails has set its text. Dialog 3 is removed each time and
        // rebuilt.
        if (id == 2) {
            infoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage("")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    clearInfoShown();
                    refreshState();
                }
            });
            // On first creation infoDialog was still null during the callback's updateDetails, so
            // the message is filled here.
            updateDetails();
            return infoDialog;
        } else if (id == 3) {
            ProgressDialog wait = new ProgressDialog(this);
            wait.setMessage(getString(R.string.please_wait));
            wait.setCancelable(false);
            return wait;
        }
        return super.onCreateDialog(id);
    }
}
