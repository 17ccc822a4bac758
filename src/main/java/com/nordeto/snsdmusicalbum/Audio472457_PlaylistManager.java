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
 * Intents are handled one at a time on a worker thread, while onStartCommand and onDestroy run on
 * the main thread. The status is also kept in shared preferences so the static predicates can read
 * it without an instance.
 */
public class Audio472457_PlaylistManager extends IntentService
{
	/* Private Data Members */
	// Reference to the most recently loaded or expanded playlist.
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because the main thread cancels them while the worker thread is using
	 * them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcaster;

	/* Constructor */
	public Audio472457_PlaylistManager() 
	{
		super("Audio472457_PlaylistManager");
	}
	
	/* Helper method to create the load intent.
	 * @param context - Application context
	 * @param filename - Name of the playlist file to load
	 * @return An intent that can be used with startService to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.nordeto.snsdmusicalbum.Audio472457.PlaylistManager.action.LOAD", null, context, Audio472457_PlaylistManager.class);
		
		intent.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME", filename);
		// Zero waives the age check, so a load started from here never ends STALE. Without this
		// extra, onHandleIntent uses a limit of one day.
		intent.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/* Predicate method returns true if the playlist manager is in the process of expanding a playlist. */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/* Predicate method returns true if the playlist manager is in the process of loading or expanding
	 * a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/* Predicate method returns true if the playlist manager is in the process of saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/* Loads a playlist from the specified file name, provided the playlist on disk is newer than 
	 * the specified maximum age.
	 * 
	 * @param filename - Name of the file to load
	 * @param maxAgeMilliSecs - Maximum age of the playlist to load. If the file on disk is older than this,
	 * it will not be loaded. 
	 * Passing zero or a negative number for maxAgeMilliSecs waives the maximum age restriction.
	 * 
	 * @return The newly created playlist, or null if the playlist could not be loaded or was stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before open, so time spent opening does not count toward the
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// An open that is cancelled leaves playlist null and the status as the caller set
				// it; one that fails without throwing sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Check if the playlist is stale.
					long ageMilliSecs = currentTimeMillis - loader.timestamp;
					// Example: with a one-day limit of 86,400,000 ms, a file stamped 25 hours ago
					// has an age of 90,000,000 and is STALE. A timestamp in the future gives a
					// negative age and is STALE too.
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
					{
						// The playlist was out of date, so it is not loaded.
						playlist = null;
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.buildPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// Hand the loaded playlist to the AudioService.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/* Returns the status from preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.nordeto.snsdmusicalbum.Audio472457.PlaylistManager", MODE_PRIVATE);
		// With no stored value the status is UNKNOWN. A stored value must be a PlaylistStatus
		// name, as setStatus writes it.
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));		
		return status;
	}
	
	/* Key that can be used to add additional keys for broadcasting playlist related
	 * intents.
	 */
	public static String getActionPrefix()
	{
		// This matches the start of every action and broadcast name used in this class.
		return "com.nordeto.snsdmusicalbum.Audio472457.PlaylistManager.";
	}
	
	/* Helper method allows the current playlist static reference to be set. */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/* Saves the current playlist to disk.
	 * 
	 * Sets status before saving to SAVING, and after saving
	 * to either ERROR_SAVING or SAVED.
	 * Broadcasts PLAYLIST_SAVED after saving completes successfully.
	 * Broadcasts ERROR if the playlist can't be stored to disk.
	 * 
	 * @param playlist Playlist to save.
	 * @param filename Filename to use when saving.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Any missing argument ends as ERROR_SAVING with an ERROR broadcast, whose filename may be
		// null.
		if (playlist == null || filename == null || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		// SAVING keeps onDestroy from cancelling the loader created next.
		this.setStatus(PlaylistStatus.SAVING);
		
		// This replaces any load loader, so a later cancel acts on this save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		
		// Now that we have the playlist rebuilt, save it to disk.
		try 
		{
			this.loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			Intent completed = new Intent();
			completed.setAction("com.nordeto.snsdmusicalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED");
			completed.addCategory(Intent.CATEGORY_DEFAULT);
			completed.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME", filename);
			this.broadcaster.sendBroadcast(completed);
			return;
		}
		catch (IOException e)
		{
			// Fall through
			e.printStackTrace();
		}
		
		// This is reached only when save threw an IOException.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/* Stores the specified status to the shared preferences.
	 * 
	 * @param status Status to store. 
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences("com.nordeto.snsdmusicalbum.Audio472457.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes before returning, so the status a following broadcast announces is
				// already readable through getStatus.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent error = new Intent();
		error.setAction("com.nordeto.snsdmusicalbum.Audio472457.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the status at the time of the call, so every caller sets the status first.
		error.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.STATUS", this.status.name());
		
		if (filename != null)
			error.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME", filename);
		
		if (playlistId != null)
			error.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		this.broadcaster.sendBroadcast(error);
	}
	
	/* Getter for the currentPlaylist.
	 *
	 * @return The current working copy of the playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel a running loader unless a save is in progress.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Cancel the playlist expander if it is still working.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// There is nothing to handle without an intent.
		if (intent == null) return;
		final String action = intent.getAction();

		// Load a playlist. Since we are using an IntentService we don't have to
		// worry about creating new worker threads and synchronizing access to 
		// shared resources.
		if ("com.nordeto.snsdmusicalbum.Audio472457.PlaylistManager.action.LOAD".equals(action))
		{
			// Record that loading has started.
			this.setStatus(PlaylistStatus.LOADING);
			
			// Name of the playlist file.
			final String filename = intent.getStringExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME");
			// Playlists older than this are treated as stale.
			final long maxAgeMilliSecs = intent.getLongExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			
			if (filename == null || "".equals(filename))
			{
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}

			Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
			// If we were cancelled, report the cancellation instead of the playlist.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			
			if (playlist != null)
			{
				if (playlist != null)
				{
					// Broadcast the playlist that was just loaded.
					Intent broadcast = new Intent();
					broadcast.setAction("com.nordeto.snsdmusicalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The field is set before sending, so receivers calling getCurrentPlaylist see
					// the playlist named in the broadcast.
					Audio472457_PlaylistManager.currentPlaylist = playlist;
					broadcast.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcaster.sendBroadcast(broadcast);
				}
			}
			else
			{
				// Send a broadcast to let anyone who cares know that the playlist wasn't loaded.
				// Include the status so the receiver knows why.
				Intent broadcast = new Intent();
				broadcast.setAction("com.nordeto.snsdmusicalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.STATUS", this.status.name());
				broadcast.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME", filename);
				this.broadcaster.sendBroadcast(broadcast);
			}
			return;
		}
		
		// Expand the playlist.
		if ("com.nordeto.snsdmusicalbum.Audio472457.PlaylistManager.action.EXPAND".equals(action))
		{
			Playlist playlist = null;
			
			this.setStatus(PlaylistStatus.EXPANDING);
			
			Playlist currentPlaylist = Audio472457_PlaylistManager.currentPlaylist;
			// Expanding needs a playlist already loaded or set through setCurrentPlaylist. Without
			// one, the ERROR broadcast carries no id.
			if (currentPlaylist == null)
			{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			String playlistId = currentPlaylist.id;
			
			// Each id must name a string-array resource. A missing extra gives 0, which
			// getStringArray rejects with Resources.NotFoundException.
			final int filesResId = intent.getIntExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off. A null one leaves it on, and savePlaylist then
			// ends in ERROR_SAVING.
			boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			
			// If we got cancelled before starting, don't expand.
			if (cancelled)
			{
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, currentPlaylist.id);
				return;
			}
			else
			{
				if (currentPlaylist != null)
				{
					Resources resources = this.getResources();
					if (resources != null)
					{
						// The expander is stored in the field before work starts, so a cancel or
						// onDestroy can reach it.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (expander != null)
						{
							// Look up the string arrays for the track files, titles, descriptions and types.
							String[] filenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(trackTypesResId);
							
							// Metadata comes from the current playlist; only the tracks come from
							// the resources.
							expander.author = currentPlaylist.author;
							expander.category = currentPlaylist.category;
							expander.description = currentPlaylist.description;
							expander.artwork = currentPlaylist.artwork;

							playlist = expander.addTracks(filenames, titles, descriptions, types).build();
						}
					}
				}
			}

			if (expander != null && expander.isCancelled())
			{
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
				return;
			}

			if (playlist != null)
			{
				// We successfully expanded the playlist. Update the AudioService and
				// send a broadcast to the UI.
				this.setStatus(PlaylistStatus.EXPANDED);
				
				// This receives the expanded playlist; the static field is replaced with it
				// below.
				AudioService.onPlaylistExpanded(playlist);
				
				// Broadcast the new expanded playlist.
				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction("com.nordeto.snsdmusicalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					Audio472457_PlaylistManager.currentPlaylist = playlist;
					broadcast.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcaster.sendBroadcast(broadcast);
				}
				
				// Save the playlist back to disk if we were asked to.
				if (saveAfterExpanding)
					this.savePlaylist(playlist, filename);
			}
			else
			{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
			}
			return;
		}
		
		// Save to disk if we get this action.
		//
		if ("com.nordeto.snsdmusicalbum.Audio472457.PlaylistManager.action.SAVE".equals(action))
		{
			this.setStatus(PlaylistStatus.SAVING);
			// A null current playlist ends as ERROR_SAVING.
			Playlist playlist = Audio472457_PlaylistManager.currentPlaylist;
			String filename = intent.getStringExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME");
			this.savePlaylist(playlist, filename);
			return;
		}
		
		// Cancellation is handled in onStartCommand.
		//
		if ("com.nordeto.snsdmusicalbum.Audio472457.PlaylistManager.action.CANCEL".equals(action))
		{
			// This was already acted on in onStartCommand before the intent was queued.
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// If the intent includes an action to cancel loading or expanding the playlist, set
		// the cancelled flag and stop the service. This will cause the current operation to 
		// stop as soon as possible.
		if (intent != null && "com.nordeto.snsdmusicalbum.Audio472457.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// This runs on the main thread while onHandleIntent may still be working, which is why
			// these fields are volatile.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();

			// stopSelf leads to onDestroy, which cancels the loader again unless a save is
			// running, and cancels any running expander.
			stopSelf();
		}

		// The CANCEL intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
