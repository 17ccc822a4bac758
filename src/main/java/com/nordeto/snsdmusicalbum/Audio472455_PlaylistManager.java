package com.nordeto.snsdmusicalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * This service loads a playlist from a file, expands the loaded playlist with
 * file paths, titles, descriptions and track types taken from resources, and
 * saves playlists. Results are reported through local broadcasts and the
 * current status is kept in shared preferences.
 */
public class Audio472455_PlaylistManager extends IntentService {
	
	/**
	 * Intent actions
	 */
	private static final String ACTION_LOAD =
			"com.nordeto.snsdmusicalbum.Audio472455.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
			"com.nordeto.snsdmusicalbum.Audio472455.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND =
			"com.nordeto.snsdmusicalbum.Audio472455.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL =
			"com.nordeto.snsdmusicalbum.Audio472455.PlaylistManager.action.CANCEL";

	/**
	 * Prefix shared by the action and broadcast names; the extra keys use a shorter prefix without
	 * "Audio472455".
	 */
	public static String getKeyPrefix() {
		return "com.nordeto.snsdmusicalbum.Audio472455.PlaylistManager.";
	}
	
	/**
	 * Broadcasts
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.nordeto.snsdmusicalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.nordeto.snsdmusicalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.nordeto.snsdmusicalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.nordeto.snsdmusicalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR =
			"com.nordeto.snsdmusicalbum.Audio472455.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent extras
	 */
	private static final String EXTRA_FILENAME =
			"com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE =
			"com.nordeto.snsdmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.nordeto.snsdmusicalbum.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCS_RES_ID =
			"com.nordeto.snsdmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.nordeto.snsdmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =
			"com.nordeto.snsdmusicalbum.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			"com.nordeto.snsdmusicalbum.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.nordeto.snsdmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * SharedPreferences key.
	 */
	private static final String STATUS = "STATUS";
	
	/**
	 * Clients may call this method to get the status of the manager, for example,
	 * to determine when it is no longer running.
	 * @param context
	 * @return always returns a non-null PlaylistStatus value.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// A missing key yields UNKNOWN. Stored names are written only by setStatus through name(),
		// so valueOf maps them back to a constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
        		"com.nordeto.snsdmusicalbum.Audio472455.PlaylistManager",
        		Context.MODE_PRIVATE);
		if ((prefs !=null) && (prefs.contains(STATUS))) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS,
						PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}	

	/**
	 * Mirrored into shared preferences by setStatus, so clients can read the status without a
	 * reference to this instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it is shared by all instances and outlives the service while the process lives.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread. This class never
	 * resets it, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Returns a playlist only when the read succeeds, is not cancelled or failed, and is fresh.
	 * Otherwise it returns null with the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if ( loader == null )
			return null;
		try {
			// Taken before the read, so time spent reading does not count toward the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancel leaves the status at LOADING, and the caller reports it.
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if ((loader.isCancelled()) ||	(loader.hasFailed()))
				return playlist;
			
			long age = now - loader.timestamp;
			// maxAge <= 0 turns off the age check. A future timestamp (negative age) counts as
			// stale. For example, with maxAge 86400000 and a file written two days ago, age is
			// 172800000, so the result is STALE and null.
			if ( (maxAge <= 0) || ((age >= 0) && (age <= maxAge)) ) {
				// must be non-stale
				playlist = loader.buildPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told only about fresh playlists.
				AudioService.onPlaylistLoaded(playlist);
			} else {
				// stale
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so this handler must stay before the
			// general one.
			setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			// Status must be set before broadcastError, which copies the current status into the
			// broadcast.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field now holds a writer. onDestroy leaves it running while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if ( loader == null )
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent responseIntent = new Intent();
			responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			responseIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(responseIntent);
			
		} catch (IOException ex) {
			// could not create the document
        	ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is assigned first. commit() writes synchronously, so readStatus sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.nordeto.snsdmusicalbum.Audio472455.PlaylistManager",
				Context.MODE_PRIVATE);
		this.status = status;
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell error causes apart by this status; filename and id are added only when
		// non-null.
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null )
			responseIntent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, id); 
		
		broadcaster.sendBroadcast(responseIntent);
	}

	/**
	 * Creates the service, naming its worker thread after the class.
	 */
	public Audio472455_PlaylistManager() {
		super(Audio472455_PlaylistManager.class.getSimpleName());
	}

	/** 
	 * Creates a playlist load request with no maximum age.
	 * @param context
	 * @param filename
	 * @return always returns a valid intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio472455_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the staleness check, unlike the one-day default used when the extra is
		// absent.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Sets the static result.
	 * @param playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * 
	 * @return the loaded playlist, or null if loading did not occur.
	 */
	static Playlist getLoadedPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * Clients may call this method to determine whether the manager is expanding the
	 * currently loaded playlist stub with file paths.
	 * @param context
	 * @return true if expanding, else false
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Clients may call this method to determine whether the manager is loading the
	 * currently loaded playlist stub, or expanding it with file paths.
	 * @param context
	 * @return true if either loading or expanding, else false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Clients may call this method to determine whether the manager is saving or
	 * expanding the currently loaded playlist.
	 * @param context
	 * @return true if either saving or expanding, else false
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this, and onCreate runs before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Reads are cancelled, but a loader is not cancelled while status is SAVING.
		if ( (status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning())) ) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( (expander != null) && ((expander.isPending()) || (expander.isRunning())) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the single worker thread, one queued intent at a time.
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else { 
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation wins over a loaded playlist. An expander already cancelled by an
				// earlier request also marks this load cancelled.
				if ( (cancelled) || ((loader != null) && (loader.isCancelled())) ||
						((expander != null ) && (expander.isCancelled()))) {
					// cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if ( playlist != null ) {
					if ( playlist != null ) {
						Intent responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getLoadedPlaylist see it.
						lastPlaylist = playlist;
						responseIntent.putExtra(EXTRA_FILENAME, filename);
						responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcaster.sendBroadcast(responseIntent);
					}
				} else {
					Intent responseIntent = new Intent();
					responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING.
					responseIntent.putExtra(EXTRA_STATUS, status.name());
					responseIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcaster.sendBroadcast(responseIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on whatever the last load or setLoadedPlaylist left.
			Playlist existing = lastPlaylist;
			if ( existing != null) {
				
				final String id = existing.id;
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResID = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
				boolean save = (!"".equals(filename)) &&
						(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist playlist = null;
				if (cancelled) {
					// cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existing.id);
					return;
				} else if ( (existing != null) &&
						(getResources() != null) &&
						((expander = new Playlist.PlaylistExpander(existing.id, existing.name)) != null) ) {
					String[] files = getResources().getStringArray(filesResID);
					String[] titles = getResources().getStringArray(titlesResID);
					String[] descriptions = getResources().getStringArray(descsResID);
					String[] trackTypes = getResources().getStringArray(trackTypesResId);
					// Header fields are copied so the expanded playlist keeps them.
					expander.title = existing.title;
					expander.author = existing.author;
					expander.description = existing.description;
					expander.location = existing.location;
					playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
				
				// A cancel during expansion discards even a finished result.
				if ( (expander != null) && (expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist. lastPlaylist is replaced by
					// it just below.
					AudioService.onPlaylistExpanded(playlist);
					Intent responseIntent = new Intent();
					responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if ( playlist != null ) {
						lastPlaylist = playlist;
						responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(responseIntent);
					}
					// Saving moves the status on from EXPANDED to SAVING, then SAVED or
					// ERROR_SAVING.
					if (save)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else {
				// null playlist
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null lastPlaylist is reported as ERROR_SAVING.
			savePlaylist(lastPlaylist, filename);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// immediate processing
		if (intent == null) {
			// A null intent is still queued; onHandleIntent ignores it.
			return super.onStartCommand(intent, flags, startId);
		}
		String action = intent.getAction();
		// This runs on the main thread, so cancel reaches work in progress instead of waiting in
		// the queue. The queued CANCEL intent matches no branch in onHandleIntent.
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			
			if ( loader != null ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( expander != null ) {
				expander.cancel();
			}
			
	        // stop ourselves now
	        stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
