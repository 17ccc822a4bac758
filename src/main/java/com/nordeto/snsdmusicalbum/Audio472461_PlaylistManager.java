/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread and reports each
 * result through in-process local broadcasts. LOAD reads a file through PlaylistLoader and can
 * reject it by age. EXPAND builds a new playlist from the static current playlist plus four
 * string-array resources through PlaylistExpander, and can then save it. SAVE writes the current
 * playlist to a file. Each status change is persisted to private SharedPreferences, so the static
 * accessors can read it without a service instance. A CANCEL intent is caught in onStartCommand
 * before it is queued: it sets a flag, marks the loader and expander cancelled and stops the
 * service.
 */
package com.nordeto.snsdmusicalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.nordeto.snsdmusicalbum.Playlist.PlaylistExpander;
import com.nordeto.snsdmusicalbum.Playlist.PlaylistLoader;
import com.nordeto.snsdmusicalbum.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472461_PlaylistManager extends IntentService
{
	/**
	 * Volatile because it is written on the worker thread in onHandleIntent and read on the main
	 * thread in onStartCommand and onDestroy; the same holds for loader.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader 	loader;
	/**
	 * Static, so it outlives one service instance. It is set after a successful LOAD or EXPAND and
	 * read by EXPAND, SAVE and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	// local broadcast manager: used by activities or services to receive notifications
	// about the status of the service from within the same process
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * In-memory copy of the last status passed to setStatus; the broadcasts read it for their
	 * STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only in onStartCommand and never cleared, so once set every later LOAD or EXPAND on this
	 * instance ends as cancelled. SAVE does not check it.
	 */
	private volatile boolean cancelled;
	
	public Audio472461_PlaylistManager() 
	{
		// IntentService uses this name for its worker thread.
		super("Audio472461_PlaylistManager");
	}
	
	/**
	 *  INTENTS
	 *  Factory methods for preparing intents accepted by the service
	 */
	static Intent createLoadIntent(final Context context, final String filename) 
	{
		final Intent intent = new Intent("com.nordeto.snsdmusicalbum.Audio472461.PlaylistManager.action.LOAD", null, context, Audio472461_PlaylistManager.class);
		intent.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME", filename);
		// Zero turns off the age check in loadPlaylist, so the playlist is built whatever its age.
		// An intent without this extra gets the 24-hour default in onHandleIntent instead.
		intent.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return(intent);
	}
	
	/**
	 * Load a playlist from local storage if not outdated
	 * @return
	 * 			The playlist, if successfully loaded and fresh enough.
	 */
	private Playlist loadPlaylist(final String filename, final long MAX_AGE_MILLISECS)
	{
		Playlist playlist = null;

		// replaces any previous loader
		loader = new PlaylistLoader();
		if(loader == null) return(playlist);

		try {
			// Taken before the load starts, so the age is measured from the start of the request.
			final long TIMESTAMP_MILLISECS = System.currentTimeMillis();
			loader.load(this, filename);
			// Returns null with the status left at LOADING when cancelled; onHandleIntent then
			// reports CANCELLED_LOADING.
			if((loader.isCancelled()) || (loader.hasFailed()))
			{
				// A cancel leaves the status to the caller.
				if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		        return(playlist);
			}
			// Example: a timestamp of 1,000 and a current time of 86,401,000 give an age of
			// 86,400,000. That equals one day and passes the check below, while one millisecond
			// more gives STALE. A timestamp in the future gives a negative age, which is also
			// STALE.
			long age = TIMESTAMP_MILLISECS - loader.timestamp;
			if(MAX_AGE_MILLISECS > 0L)
			{
				if((age >= 0) && (age <= MAX_AGE_MILLISECS))
				{
					playlist = loader.buildPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
			    	// AudioService is told before onHandleIntent sends any broadcast.
			    	AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					// Null is returned, so the caller broadcasts PLAYLIST_NOT_LOADED carrying the
					// STALE status.
					setStatus(PlaylistStatus.STALE);
				}
			}
			else
			{
				playlist = loader.buildPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
		    	AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// Also ends in a PLAYLIST_NOT_LOADED broadcast, with NOT_FOUND as its status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return(playlist);
	}
	
	
	
	/**
	 *  STATIC ACCESSORS
	 */

	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		// Reads the persisted copy, so it answers even when no service instance exists. It gives
		// UNKNOWN if no status was ever stored.
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.nordeto.snsdmusicalbum.Audio472461.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			if(prefs.contains("STATUS"))
			{
				retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return(retVal);
	}
	
	/**
	 * Matches the start of the action and broadcast names, but not of the extra keys, which lack
	 * the Audio472461 part.
	 */
	public static String getPrefix() { return("com.nordeto.snsdmusicalbum.Audio472461.PlaylistManager."); }

	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	
	/**
	 * Dump a playlist to local storage
	 * @param filename
	 * 			Name of file to dump into application-internal storage
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null filename is left out of the error broadcast by broadcastError.
		if((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set again here because the EXPAND path arrives with status EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader; onDestroy leaves the loader alone while the status is SAVING, so a
		// save is not cancelled on destroy.
		loader = new PlaylistLoader(playlist);
		if(loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
        // Sent only after save returns without an IOException.
        Intent intent = new Intent();
        intent.setAction("com.nordeto.snsdmusicalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME", filename);
        
        localBroadcastManager.sendBroadcast(intent);
	}
	
	
	private void setStatus(final PlaylistStatus newStatus)
	{
		// commit writes synchronously, which is acceptable here because setStatus runs on the
		// worker thread.
		status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.nordeto.snsdmusicalbum.Audio472461.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null)
        {
        	SharedPreferences.Editor editor = prefs.edit();
        	if(editor != null)
        	{
	    		editor.putString("STATUS", newStatus.name());
	    		editor.commit();
        	}
        }
	}
	
	/**
	 * 
	 * @param filename
	 * 			name of the playlist file that could not be saved or loaded
	 * @param playlistId
	 * 			name of the playlist that could not be expanded
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
        Intent intent = new Intent();
        intent.setAction("com.nordeto.snsdmusicalbum.Audio472461.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so callers must call setStatus with the error status before calling
        // this.
        intent.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) intent.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null) intent.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        
        localBroadcastManager.sendBroadcast(intent);
	}
	
	
	/**
     * 
     * @return
     * 			The currently loaded playlist, if any is loaded;
     * 			null otherwise.
     */
    static Playlist getCurrentPlaylist() { return(currentPlaylist); }

	static boolean isExpanding(final ContextWrapper context)
	{
		// Based on the persisted status, which stays as last written across service instances
		// until the next setStatus.
		return(getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return((status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return((status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
        // Every broadcast uses this manager; onCreate runs before any onHandleIntent call.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// call cancel on PlaylistLoader thread
		if((status != PlaylistStatus.SAVING) && (loader != null))
		{
			if((loader.isRunning()) || (loader.isPending())) 
			{
				// Cancels by setting the state field directly.
				loader.state = LoaderState.CANCELLED;
			}
		}
		
		// call cancel on PlaylistExpander thread
		if(expander != null)
		{
			if((expander.isRunning()) || (expander.isPending()))
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Processes incoming intents one at a time.
	 * Results are reported through local broadcasts.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if(intent == null) return;
		
		final String action = intent.getAction();

		//////////////////////////////////////////////////////////////////////////
		if("com.nordeto.snsdmusicalbum.Audio472461.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME");
			// defaults to 24 hours
			final long MAX_AGE_MILLISECS = intent.getLongExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

			// A missing filename is reported as ERROR_LOADING, and the error broadcast carries no
			// FILENAME extra.
			if((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, MAX_AGE_MILLISECS);
			
			// Checked even after a successful load: a cancel during the load drops the result and
			// leaves currentPlaylist unchanged, even though loadPlaylist may already have notified
			// AudioService.
			if((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}


			// Covers STALE, NOT_FOUND and ERROR_LOADING, and a cancel inside the loader that the
			// check above misses.
			if(playlist == null)
			{
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction("com.nordeto.snsdmusicalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.STATUS", status.name());
		        broadcastIntent.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME", filename);
		        
		        localBroadcastManager.sendBroadcast(broadcastIntent);
			}
			else if(playlist != null)
			{
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction("com.nordeto.snsdmusicalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED");
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        // Set before sending, so receivers that call getCurrentPlaylist see the new
		        // playlist.
		        setCurrentPlaylist(playlist);
		        broadcastIntent.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME", filename);
		        broadcastIntent.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		        
		        localBroadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		//////////////////////////////////////////////////////////////////////////
		else if("com.nordeto.snsdmusicalbum.Audio472461.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			// Local snapshot, so a concurrent setCurrentPlaylist cannot change the source midway.
			Playlist cPlaylist = currentPlaylist;
			if(cPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = cPlaylist.id;

			// Each id defaults to 0 when absent, and getStringArray throws
			// Resources.NotFoundException for an id that names no array.
			int filesResId = intent.getIntExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME");
			// A null filename is not caught here, because "".equals(null) is false; savePlaylist
			// then reports ERROR_SAVING.
			boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			
			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, cPlaylist.id);
				return;
			}
			else do
			{
				if(cPlaylist == null) break;
				
				Resources resources = getResources();
				if(resources == null) break;
				
				expander = new PlaylistExpander(cPlaylist.id, cPlaylist.name);
				if(expander == null) break;
				
				final String[] FILES = resources.getStringArray(filesResId);
				final String[] TITLES = resources.getStringArray(titlesResId);
				final String[] DESCRIPTIONS = resources.getStringArray(descriptionsResId);
				final String[] TRACK_TYPES = resources.getStringArray(trackTypesResId);
				
				// copy over these fields between what we already have
				// and what we need to be returned
				expander.description = cPlaylist.description;
				expander.author = cPlaylist.author;
				expander.category = cPlaylist.category;
				expander.artwork = cPlaylist.artwork;
				
				// The four arrays are passed side by side, in the same order as their resource
				// ids.
				playlist = expander.addTracks(FILES, TITLES, DESCRIPTIONS, TRACK_TYPES).build();
				
			} while(false);

			// Checked before the null check, so a cancelled expansion is reported as
			// CANCELLED_EXPANDING, not ERROR_EXPANDING.
			if((expander != null) && (expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if(playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);
	    	// AudioService is told before the broadcast is sent.
	    	AudioService.onPlaylistExpanded(playlist);
			
			if(playlist != null)
			{
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction("com.nordeto.snsdmusicalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        // The expanded playlist replaces the current one, so a later SAVE writes the
		        // expanded version.
		        setCurrentPlaylist(playlist);
		        broadcastIntent.putExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		        
		        localBroadcastManager.sendBroadcast(broadcastIntent);
			}
			
			if(saveAfterExpanding)
			{
				// Runs after the EXPANDED broadcast, so the status moves on to SAVING and then
				// SAVED or ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
		}
		//////////////////////////////////////////////////////////////////////////
		else if("com.nordeto.snsdmusicalbum.Audio472461.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra("com.nordeto.snsdmusicalbum.PlaylistManager.extra.FILENAME");
			// A null current playlist makes savePlaylist report ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), filename);
	        
		}
		//////////////////////////////////////////////////////////////////////////
		else if("com.nordeto.snsdmusicalbum.Audio472461.PlaylistManager.action.CANCEL".equals(action))
		{
			// cancellation is handled in onStartCommand
		}

	}
	
	/**
	 * Handles cancel requests right away, before queued intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy with an earlier intent.
		if((intent != null) && ("com.nordeto.snsdmusicalbum.Audio472461.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			cancelled = true;
	
			// call cancel on PlaylistLoader thread
			if(loader != null) loader.state = LoaderState.CANCELLED;
			
			// call cancel on PlaylistExpander thread
			if(expander != null) expander.cancel();
			
			// Stopping the service leads to onDestroy, which cancels again only if the loader or
			// expander is still running or pending.
			stopSelf();
		}
		// The CANCEL intent is still queued here, and it reaches the empty branch in
		// onHandleIntent.
		return(super.onStartCommand(intent, flags, startId));
	}

	
}
