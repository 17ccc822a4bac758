package com.nordeto.snsdmusicalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */

public class Audio472452_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread to cancel ongoing work.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so the playlist outlives this service instance and is visible to getCurrentPlaylist
	 * callers after the service stops.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set on the main thread by a CANCEL intent and polled by the worker thread between steps.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * no-args Constructor
	 */
	public Audio472452_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent, one intent at a time.
        super("Audio472452_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent("com.nordeto.snsdmusicalbum.Audio472452.PlaylistManager.action.LOAD", null, context,
                Audio472452_PlaylistManager.class);
        result.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist. An intent without this
        // extra gets 86400000 ms (24 hours) instead.
        result.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

	/**
	 * Loads a playlist given its file name.
	 * @param fileName
	 * Name of the playlist file to load.
	 * @param maxAge
	 * If this is positive and the age of the playlist to load exceeds this many
	 * milliseconds, then the status becomes STALE and this method fails.
	 * @return
	 * The loaded playlist. Null is returned on failure.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;

		PlaylistStatus statusToSet = PlaylistStatus.ERROR_LOADING;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count towards
				// the playlist's age.
				long nowMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, fileName);

				// A cancel returns without setting a status, so the manager keeps whatever status
				// the caller set before (LOADING from onHandleIntent); a failure sets ERROR_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// cancelled or failed
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}

				long ageMilliseconds = nowMillisecs - playlistLoader.timestamp;
				// Example: maxAge 86400000 and age 90000000 gives STALE. A negative age, meaning a
				// timestamp later than now, is also treated as stale.
				if (maxAge > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}

				// The status becomes FRESH only after the playlist has been built.
				result = playlistLoader.buildPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(result);
				return result;
			} catch (FileNotFoundException fnf) {
				statusToSet = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			// Reached only through an exception: NOT_FOUND for a missing file, ERROR_LOADING
			// otherwise.
			setStatus(statusToSet);
		}

		return result;
	}

	/**
	 * Reads the current status of the playlist manager from its preferences.
	 * This is not necessarily the status of any ongoing operation if the
	 * background thread responsible for that operation has been terminated
	 * by Android, in which case the last stored status is returned.
	 * @param contextWrapper
	 * Reference to a context from which to get the manager's preferences.
	 * @return The current playlist manager's status.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returned when no status has ever been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Reads the value persisted by setStatus, so it works from any context even when no worker
		// thread is running.
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.nordeto.snsdmusicalbum.Audio472452.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) reading_preferences: {
			if (!preferences.contains("STATUS")) {
				// Skips valueOf, so a missing key yields UNKNOWN.
				break reading_preferences;
			}

			String value = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(value);
		}

		return result;
	}

	/**
	 * Provides access to the prefix used for all custom actions broadcasted by this
	 * class. Listeners to messages broadcasted by this class can use this prefix to
	 * filter out messages of interest to them.
	 * @return The prefix of the custom actions broadcasted by this class.
	 */
	public static String getPrefix() {
		return "com.nordeto.snsdmusicalbum.Audio472452.PlaylistManager.";
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * Saves a playlist under the given file name. Success is reported back
	 * through a PLAYLIST_SAVED broadcast carrying the file name; failure
	 * through an error broadcast.
	 * @param playlist
	 * The playlist to save.
	 * @param intendedFileName
	 * The name of the file to save to. If this is 'null' or empty, then the
	 * saving operation fails.
	 */
	private void savePlaylist(Playlist playlist, String intendedFileName) {
		boolean errorSaving = true;

		// A null playlist or a null or empty file name goes straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && intendedFileName != null && !"".equals(intendedFileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;

			try {
				playlistLoader.save(this, intendedFileName);
				// Cleared only after save returns without throwing.
				errorSaving = false;

				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.nordeto.snsdmusicalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME", intendedFileName);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(intendedFileName, null);
		}
	}

	/**
	 * Sets the status of the playlist manager.
	 * @param newStatus The new status of the playlist manager.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// broadcastError reads this field, so the status must be set before any error broadcast.
		status = newStatus;

		SharedPreferences preferences = getSharedPreferences("com.nordeto.snsdmusicalbum.Audio472452.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) writing_preferences: {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor == null) break writing_preferences;
			editor.putString("STATUS", newStatus.name());
			// commit writes synchronously, so readStatus callers see the new status before any
			// broadcast that follows.
			editor.commit();
		}
	}

	/**
	 * Broadcasts an error message reporting the current playlist manager status.
	 * @param playlistFile
	 * Name of the playlist file that could not be loaded or saved. This can be
	 * 'null', in which case no file name is included.
	 * @param playlistId
	 * Identifier of the playlist that could not be expanded. This can be 'null',
	 * in which case no identifier is included.
	 */
	private void broadcastError(String playlistFile, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.nordeto.snsdmusicalbum.Audio472452.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.STATUS", status.name());
		if (playlistFile != null) {
			intent.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME", playlistFile);
		}
		if (playlistId != null) {
			intent.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus managerStatus = readStatus(contextWrapper);
		return (managerStatus == PlaylistStatus.LOADING) || (managerStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus managerStatus = readStatus(contextWrapper);
		return (managerStatus == PlaylistStatus.SAVING) || (managerStatus == PlaylistStatus.EXPANDING);
	}

	@Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// A loader that is saving is not cancelled, so an in-progress save finishes even while the
		// service is being destroyed. The expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
			final String action = intent.getAction();
			if ("com.nordeto.snsdmusicalbum.Audio472452.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME");
				// Used as the maximum age; a positive value makes loadPlaylist reject older
				// playlists as STALE.
				final long maxAge = intent.getLongExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (fileName != null && !"".equals(fileName)) {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);

					// A cancellation during loading discards even a successfully loaded playlist
					// and reports CANCELLED_LOADING.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
						&& (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								// Success
								Intent playlistMessage = new Intent();
								playlistMessage.setAction("com.nordeto.snsdmusicalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistMessage.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast is sent, so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = loadedPlaylist;
								playlistMessage.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME", fileName);
								playlistMessage.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
								broadcastManager.sendBroadcast(playlistMessage);
							}
						} else {
							// Failure
							Intent playlistMessage = new Intent();
							playlistMessage.setAction("com.nordeto.snsdmusicalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistMessage.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
							// ERROR_LOADING.
							playlistMessage.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.STATUS", status.name());
							playlistMessage.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(playlistMessage);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.nordeto.snsdmusicalbum.Audio472452.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Work on a local reference to the current playlist.
				Playlist myOwnPlaylist = currentPlaylist;
				// With no current playlist, the error broadcast carries neither a file name nor an
				// id.
				if (myOwnPlaylist != null) {
					Playlist expandedPlaylist = null;

					// The caller must supply all four array IDs. The default 0 names no resource,
					// and each ID is passed to getStringArray.
					int filesResourceID = intent.getIntExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceID = intent.getIntExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceID = intent.getIntExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceID = intent.getIntExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String intendedFileName = intent.getStringExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME");
					boolean shouldSaveExpandedPlaylist = false;
					// Saving is requested only for a non-empty name. A null name passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(intendedFileName)) {
						shouldSaveExpandedPlaylist = intent.getBooleanExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// Checked once, before expansion starts. Cancellation during expansion is
					// caught through playlistExpander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, myOwnPlaylist.id);
						return;
					} else if (myOwnPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(myOwnPlaylist.id, myOwnPlaylist.name);
							if (playlistExpander != null) {
								String[] fileNames = resources.getStringArray(filesResourceID);
								String[] trackTitles = resources.getStringArray(titlesResourceID);
								String[] trackDescriptions = resources.getStringArray(descriptionsResourceID);
								String[] trackTypesAsStrings = resources.getStringArray(trackTypesResourceID);

								// The expander is built from the id and name only, so the
								// remaining metadata is copied over from the source playlist.
								playlistExpander.description = myOwnPlaylist.description;
								playlistExpander.author = myOwnPlaylist.author;
								playlistExpander.category = myOwnPlaylist.category;
								playlistExpander.artwork = myOwnPlaylist.artwork;

								expandedPlaylist = playlistExpander
									.addTracks(fileNames, trackTitles, trackDescriptions, trackTypesAsStrings)
									.build()
								;
							}
						}
					}

					// Checked before success, so an expansion cancelled midway reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, myOwnPlaylist.id);
					} else if (expandedPlaylist != null) {
						// Broadcast success
						setStatus(PlaylistStatus.EXPANDED);

						// Notified with the expanded playlist, before currentPlaylist is
						// replaced with it.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent playlistMessage = new Intent();
							playlistMessage.setAction("com.nordeto.snsdmusicalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistMessage.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							playlistMessage.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistMessage);
						}

						// Saving runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (shouldSaveExpandedPlaylist) {
							savePlaylist(expandedPlaylist, intendedFileName);
						}
					} else {
						// Broadcast failure
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, myOwnPlaylist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.nordeto.snsdmusicalbum.Audio472452.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist, savePlaylist overwrites this status with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				// Work on a local reference to the current playlist.
				Playlist myOwnPlaylist = currentPlaylist;

				String intendedFileName = intent.getStringExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME");
				savePlaylist(myOwnPlaylist, intendedFileName);
			} else if ("com.nordeto.snsdmusicalbum.Audio472452.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
        }
    }

	/**
	 * If the incoming intent carries the cancel action then the ongoing
	 * playlist loading, expansion, or saving stops. The intent is then passed
	 * on to the service's handler thread (using onHandleIntent).
	 * @param intent
	 * The intent to handle.
	 * @param flags
	 * Additional data about this request.
	 * @param startId
	 * A unique integer representing this specific request to start.
	 * Use with stopSelfResult(int).
	 * @return
	 * The result of {@link IntentService#onStartCommand(Intent, int, int)}.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.nordeto.snsdmusicalbum.Audio472452.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand runs on the main thread ahead of any queued intents, so this flag
				// and the calls below reach work already running on the worker thread.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) playlistExpander.cancel();
				// Triggers onDestroy, which also cancels any loader or expander still running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
