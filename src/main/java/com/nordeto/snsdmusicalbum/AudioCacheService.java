package com.nordeto.snsdmusicalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound service that owns the active AudioCacheMap and keeps one in-memory map per cache filename.
 * It starts the download, save, load and update services and tracks their results through local
 * broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	// A static list of audio caches identified by an arbitrary string
	// Can be used to store states for different audio lists in memory
	private static Map<String, AudioCacheMap> cacheRegistry;
	
	public static void putCache( String cacheId, AudioCacheMap cache )
	{
		// Make sure param is valid
		if( cacheId == null || cacheId.length() <= 0 )
			return;
		
		// Initialize the caches if needed
		if( cacheRegistry == null )
			cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
		
		if( cacheRegistry != null )
		{
			// Passing a null cache removes the entry under that id.
			if( cache != null )
				cacheRegistry.put(cacheId, cache);
			else
				cacheRegistry.remove(cacheId);
		}
	}
	
	public static AudioCacheMap getCache( String cacheId )
	{
		// Returns null for an empty id, or when nothing has been registered yet.
		AudioCacheMap cache = null;
		if( cacheId != null && cacheId.length() > 0 && cacheRegistry != null )
			cache = cacheRegistry.get(cacheId);
		
		return cache;
	}
	
	// The persisted cache identifier
	private String currentFilename = "";
	
	// The timestamp when the cache was last changed
	private long lastChangeTime;
	
	// The cache identifier queued for loading once the current save operation ends
	private String pendingFilename = "";
	
	// The timestamp when the cache was last saved
	private long lastSaveTime;
	
	// The timestamp when the save under way was started
	private long saveStartTime;
	
	// The listener of status change events (if any)
	private StatusListener listener;
	
	// A set of pending urls of currently downloading files
	private Set<String> pendingUrls;
	
	// The current count of download operations
	private int activeDownloads;
	
	// A listener for deleting result callbacks from cacheMap
	private AudioCacheMap.DeleteCallback cacheListener = new AudioCacheMap.DeleteCallback()
	{
		// This receives the map's own delete results and turns them into DELETED or ERROR
		// broadcasts.
		@Override
		public final void onDeleteResult(String url, String path, boolean deleted)
		{
			if( deleted )
			{	// Deleted successfully
				broadcastDeleted( url, path );
			}
			else
			{	// Unable to delete
				broadcastErrorMessage( url, getString(R.string.unable_to_delete_file, path) );
			}
		}
	};
	
	// The central hash table containing in-memory list of cached items
	AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);
	
	// A global listener for status change events
	// Will route the value to 'current' status listener from the public interface if defined
	private StatusListener statusListener = new StatusListener()
	{
		// Every status change makes the cache count as modified, is broadcast locally, and is
		// passed on to the public listener if one is set.
		@Override
		public final void onStatusChanged(String url, CacheItem.DownloadStatus status)
		{
			// Remember changed time
			lastChangeTime = System.currentTimeMillis();
			
			// Broadcast to anyone who is listening
			Intent intent = new Intent();
			
			intent.setAction( "com.nordeto.snsdmusicalbum.AudioCache.broadcast.STATUS_CHANGE" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( "com.nordeto.snsdmusicalbum.extra.STATUS", status.name() );
			intent.putExtra( "com.nordeto.snsdmusicalbum.extra.FILE", url );
		
			broadcastManager.sendBroadcast(intent);
			
			// Pass it on to anyone who registered the listener
			if( listener != null )
				listener.onStatusChanged(url, status);
		}
	};
	
	// The manager used for notifying foreground priority service state
	private NotificationManager notificationManager;
	
	// The builder reused for notifying foreground priority service state
	private NotificationCompat.Builder notificationBuilder;
	
	// The local broadcast manager used for sending and receiving events
	LocalBroadcastManager broadcastManager;
	
	// The notification builder of a new instance if it isn't created yet
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if( notificationBuilder == null )
		{
			// The builder is kept and reused, so every update modifies one notification. Its
			// channel id must match the channel created in onCreate.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
									.setContentTitle( getString(R.string.status_downloading) )
									.setCategory( NotificationCompat.CATEGORY_SERVICE )
									.setSmallIcon( android.R.drawable.stat_sys_download )
									.setTicker("")
									.setOnlyAlertOnce(true)
									.setOngoing( true )
									.setShowWhen( false );
		}
		return notificationBuilder;
	}
	
	// Retrieves the path of specified resource identified by its key
	@Override
	public final String getPath(String key)
	{
		// Returns an empty string rather than null when there is no map, for example after
		// onDestroy.
		return cacheMap != null ? cacheMap.getPath(key) : "";
	}
	
	// The receiver monitoring download progress of the FileDownloader service
	private FileDownloaderReceiver downloaderReceiver;
	
	// The filename of the item currently being asynchronously saved
	private String savingFilename;
	
	// The filename of the item currently being asynchronously loaded
	private String loadingFilename;
	
	// The receiver actively monitoring file system saving operations
	private AudioCacheSaverReceiver saverReceiver;
	
	// The receiver actively monitoring file system loading operations
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * This receiver tracks results of index updates for downloads that belong to other caches.
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	// Saves audio cache to disk if there a new items since last time it was saved
	private void saveIfModified()
	{
		if( hasUnsavedChanges() )
		{
			startSaver(currentFilename, cacheMap);
		}
	}
	
	// Checks if there are any new items in the cache since last time it was saved
	private boolean hasUnsavedChanges()
	{
		// Any status change or finished load stamps lastChangeTime, so a save is due whenever one
		// happened after the last reported save.
		return ( lastChangeTime > lastSaveTime );
	}
	
	// Requests merging operation with specified filename, deleting the file afterwards
	public final void loadAndMerge(String filename)
	{
		// The filename must not be null. Files already flagged as not found, and the active file,
		// are never requested for merging.
		if( filename.length() > 0 )
		{
			boolean notFound = false;
			if( filename.length() > 0 )
			{
				SharedPreferences prefs = getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
				if( prefs != null )
					notFound = prefs.getBoolean("notfound_" + filename, false );
			}
			
			if( !notFound && !filename.equals(currentFilename) )
			{
				Intent intent = new Intent( this, AudioCacheLoader.class );
				
				intent.putExtra( "com.nordeto.snsdmusicalbum.extra.FILENAME", filename );
				// This flag makes AudioCacheLoaderReceiver take the merge branch for the result,
				// and it is checked again in the FILE_NOT_FOUND and ERROR handlers.
				intent.putExtra( "com.nordeto.snsdmusicalbum.extra.MERGE_AND_DELETE", true );
				
				startService( intent );
			}
		}
	}
	
	// Requests loading operation with specified filename as the new active cacheMap
	final void loadCache(String filename)
	{
		// A repeated request for the file already being loaded is ignored. Loading a queued name
		// also clears it from pendingFilename.
		if( filename != null && filename.length() > 0 && !filename.equals(loadingFilename) )
		{
			Intent intent = new Intent( this, AudioCacheLoader.class );
			
			intent.putExtra( "com.nordeto.snsdmusicalbum.extra.FILENAME", filename );
			
			startService( intent );
			
			loadingFilename = filename;
			if( filename.equals(pendingFilename) )
				pendingFilename = "";
		}
	}
	
	@Override
	public final void changeCurrent(String filename)
	{
		if( filename.length() > 0 )
		{
			// Check if there is already an active cache and there it is being changed
			if( cacheMap != null )
			{
				// Check if it is re-selecting the same cache
				if( filename.equals(currentFilename) )
					return;
				
				// Without a former filename, switch and merge the active cache in
				if( currentFilename == null || currentFilename.length() <= 0 )
				{
					switchCache(filename, true);
					return;
				}
				
				// Put the current cache in the global caches store
				putCache(currentFilename, cacheMap);
				
				// Save it asynchronously
				saveCache(currentFilename);
			}
			
			// Switch to another cache
			switchCache(filename, false);
		}
	}
	
	// Switches current cache map to a different cache kept in memory
	private void switchCache( String filename, boolean doMerge )
	{
		// Check if specified filename has a cache already in memory registry
		AudioCacheMap newCache = getCache(filename);
		
		// The new map is registered before its load starts, so the LOADED handler's switchCache
		// finds this same map under the filename.
		if( newCache == null )
		{	// There is no such in-memory cache already
			// Create a new one
			newCache = new AudioCacheMap(cacheListener);
			
			// Grab status listener
			newCache.statusListener = statusListener;
			
			// Register in memory cache registry
			putCache( filename, newCache );
			
			// Initiate load operation
			loadCache( filename );
		}
		else
		{	// There is an in-memory cache known by this filename already
			// Grab linkage to deleting callback
			newCache.deleteCallback = cacheListener;
			
			// Grab status listener
			newCache.statusListener = statusListener;
			
			// Merge in the currently active cache (if any)
			if( doMerge && cacheMap != null && newCache != cacheMap )
			{	// Add from the previous active in-memory cache
				newCache.mergeFrom(cacheMap);
			}
		}
		
		// Must set the selected cache map as the new current map
		cacheMap = newCache;
		
		// Must also set its filename as the current one
		currentFilename = filename;
	}
	
	// Requests saving operation with specified filename for the current cache map
	private void saveCache(String filename)
	{
		startSaver(filename, cacheMap);
	}
	
	// Starts storing operation using the specified filename for the specified cache map
	private void startSaver(String filename, AudioCacheMap cache)
	{
		// Make sure parameters are valid
		if( filename != null && filename.length() > 0 && cache != null )
		{
			// Don't try to start operation with
			// a filename that's already being processed
			if( !filename.equals(savingFilename) )
			{
				// Create explicit, targeted intent here
				Intent intent = new Intent( this, AudioCacheSaver.class );
				
				// Register the cache under the filename for the saver
				putCache(filename, cache);
				
				// Pass filename as the parameter
				intent.putExtra( "com.nordeto.snsdmusicalbum.extra.FILENAME", filename );
				
				// Update current filename
				savingFilename = filename;
				saveStartTime = System.currentTimeMillis();
				
				// Start the service
				ContextCompat.startForegroundService( this, intent );
			}
		}
	}
	
	// Marks URL specified by the parameter as pending result (either success or error)
	private void addPending( String url )
	{
		if( pendingUrls == null )
			pendingUrls = new ArraySet<>();

		pendingUrls.add(url);
	}
	
	// Queries the internal tracking store if it contains the URL specified by the parameter
	final boolean isPending( String url )
	{
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}
	
	final void broadcastCancelled( String filename )
	{
		Intent intent = new Intent();
		
		intent.setAction( "com.nordeto.snsdmusicalbum.AudioCache.broadcast.CANCELLED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.nordeto.snsdmusicalbum.extra.FILENAME", filename );
	
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastError()
	{
		Intent intent = new Intent();
		
		intent.setAction( "com.nordeto.snsdmusicalbum.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.nordeto.snsdmusicalbum.extra.FILE", "" );
	
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastLoaded( String filename )
	{
		Intent intent = new Intent();
		
		intent.setAction( "com.nordeto.snsdmusicalbum.AudioCache.broadcast.LOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.nordeto.snsdmusicalbum.extra.FILENAME", filename );
	
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastErrorMessage( String url, String message )
	{
		Intent intent = new Intent();
		
		intent.setAction( "com.nordeto.snsdmusicalbum.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.nordeto.snsdmusicalbum.extra.ERROR_MESSAGE", message );
		intent.putExtra( "com.nordeto.snsdmusicalbum.extra.FILE", url );
	
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDownloaded( String url, String path )
	{
		// Broadcast to anyone who is listening
		Intent intent = new Intent();
		
		intent.setAction( "com.nordeto.snsdmusicalbum.AudioCache.broadcast.DOWNLOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.nordeto.snsdmusicalbum.extra.FROM_URI", url );
		intent.putExtra( "com.nordeto.snsdmusicalbum.extra.TO_PATH", path );
	
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDeleted( String url, String path )
	{
		// Broadcast to anyone who is listening
		Intent intent = new Intent();
		
		intent.setAction( "com.nordeto.snsdmusicalbum.AudioCache.broadcast.DELETED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.nordeto.snsdmusicalbum.extra.FROM_URI", url );
		intent.putExtra( "com.nordeto.snsdmusicalbum.extra.TO_PATH", path );
	
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public final boolean download(String url)
	{
		return startDownload( url, false, false, null );
	}
	
	@Override
	public final boolean startDownload(String url, boolean overwrite, boolean launch, PendingIntent pendingIntent)
	{
		// Check if the url is already being processed
		if( isPending(url) )
		{
			// Return boolean value for consistency
			return true;
		}
		
		if( cacheMap != null && url != null && url.length() > 0 )
		{
			// Check if file is already in cache
			if( !overwrite && cacheMap.hasItem(url) )
			{
				String path = cacheMap.getPath(url);
				File file = new File( path );
				if( file.exists() )
				{
					// Re-assert the ready status
					cacheMap.setStatus(url, CacheItem.DownloadStatus.READY);
					
					// Return a non-error result
					Intent intent = new Intent();
					
					intent.setAction( "com.nordeto.snsdmusicalbum.AudioCache.broadcast.ALREADY_IN_CACHE" );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					intent.putExtra( "com.nordeto.snsdmusicalbum.extra.FROM_URI", url );
					intent.putExtra( "com.nordeto.snsdmusicalbum.extra.TO_PATH", path );
				
					broadcastManager.sendBroadcast(intent);
					
					return true;
				}
			}
			
			if( NetworkUtil.isNetworkAvailable(this) )
			{
				// Default status item to be put in the cache map
				cacheMap.setStatus( url, CacheItem.DownloadStatus.QUEUED );
				
				// Make sure the directory exists
				File dir = new File(cacheMap.getDirectory());
				dir.mkdirs();
				
				// Retrieve new, unique name for the downloading file
				// and associate it with the URL in the cache map
				String path = cacheMap.newTempPath(url);
				// The temporary path is stored in the map before the intent is built, so TO_PATH
				// is read back from the map.
				cacheMap.setPath( url, path );
				
				Intent intent = new Intent( this, FileDownloader.class );
				intent.putExtra( "com.nordeto.snsdmusicalbum.extra.FROM_URI", url );
				intent.putExtra( "com.nordeto.snsdmusicalbum.extra.TO_PATH", cacheMap.getPath(url) );
				intent.putExtra( "com.nordeto.snsdmusicalbum.extra.ACCEPT_HEADER", "audio/*" );
				intent.putExtra( "com.nordeto.snsdmusicalbum.extra.AUTOPLAY", launch );
				// This tag is returned in the downloader's broadcasts and decides whether a result
				// belongs to the active cache.
				intent.putExtra( "com.nordeto.snsdmusicalbum.extra.AUDIO_CACHE_FILENAME", currentFilename );
				intent.putExtra( "com.nordeto.snsdmusicalbum.extra.TIMESTAMP", System.currentTimeMillis() );

				if( pendingIntent != null )
				{
					intent.putExtra( "com.nordeto.snsdmusicalbum.extra.AUTOPLAY_INTENT", pendingIntent );
				}
				
				intent.putExtra( "com.nordeto.snsdmusicalbum.extra.OVERWRITE", false );
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				// Responses of this type are listed as unacceptable to the downloader.
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra( "com.nordeto.snsdmusicalbum.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes );
				
				Notification notification = getNotificationBuilder()
											.setContentText("")
											.build();
				// The counter is raised together with entering the foreground. Each counted download must
				// later be matched by one decrement in a receiver.
				activeDownloads++;
				
				startForeground( R.id.audio_download_notification, notification );
				
				startService( intent );

				// Add to a list of pending files
				addPending(url);
				
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public final void cancelDownload(String url)
	{
		if( cacheMap != null && url != null && url.length() > 0 )
		{
			CacheItem.DownloadStatus status = cacheMap.getStatus(url);
			// Only queued or downloading items can be cancelled. Requests for any other status are
			// ignored.
			if( status == CacheItem.DownloadStatus.QUEUED ||
				status == CacheItem.DownloadStatus.DOWNLOADING )
			{
				Intent intent = new Intent( "com.nordeto.snsdmusicalbum.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class );
				
				intent.putExtra( "com.nordeto.snsdmusicalbum.extra.FROM_URI", url );
				intent.putExtra( "com.nordeto.snsdmusicalbum.extra.TIMESTAMP", System.currentTimeMillis() );
				intent.putExtra( "com.nordeto.snsdmusicalbum.extra.AUDIO_CACHE_FILENAME", currentFilename );
			
				startService( intent );
			}
		}
	}
	
	@Override
	public final boolean deleteItem(final String url)
	{
		if( cacheMap != null && url != null && url.length() > 0 && NetworkUtil.isNetworkAvailable(this) && cacheMap.hasItem(url) )
		{
			// Retrieve the path of a locally downloaded file
			final String path = cacheMap.getPath(url);
			if( path != null && path.length() > 0 )
			{
				File file = new File(path);
				if( file.exists() )
				{
					new DeleteFileTask(new DeleteFileTask.DeleteFileListener()
					{
						@Override
						public final void onDeleted(boolean result)
						{
							// After a successful delete, the item is unpinned and reset to READY,
							// as it is when the file is already gone.
							if( result )
							{
								cacheMap.setPinned(url, false);
								cacheMap.setStatus(url, CacheItem.DownloadStatus.READY );
								broadcastDeleted( url, path );
							}
							else
							{
								broadcastErrorMessage( url, getString(R.string.unable_to_delete_file, path) );
							}
						}
					}).execute(path);
					
					return true;
				}
				else
				{	// File already deleted - reset the status
					cacheMap.setPinned( url, false );
					cacheMap.setStatus(url, CacheItem.DownloadStatus.READY );
				}
			}
			
			// Indicate start of the operation, but not necessarily the success
			return true;
		}
		else
		{
			// Indicate failure
			return false;
		}
	}
	
	// Accesses specified item in the cacheMap, returns an empty item if there is no map
	public final CacheItem getItem(String url)
	{
		// With no map, an empty item is returned so callers never receive null.
		return cacheMap != null ? cacheMap.getItem(url) : CacheItem.empty();
	}
	
	// Sets progress of the specified item in the cacheMap
	public final void updateProgress( String url, int progress )
	{
		if( cacheMap != null )
			cacheMap.setProgress(url, progress);
	}
	
	// Sets the pinned flag of the specified item in the cacheMap
	public final void setItemPinned( String url, boolean pinned )
	{
		if( cacheMap != null )
			cacheMap.setPinned(url, pinned);
	}
	
	// Sets status of the specified item in the cacheMap
	public final void setItemStatus( String url, CacheItem.DownloadStatus status )
	{
		if( cacheMap != null )
			cacheMap.setStatus(url, status);
	}
	
	@Override
	public final boolean isCached(String url)
	{
		if ( cacheMap != null )
			return cacheMap.contains(url);
		else
			return false;
	}
	
	@Override
	public final boolean hasItem(String url)
	{
		if ( cacheMap != null )
			return cacheMap.hasItem(url);
		else
			return false;
	}
	
	// Persists the flag that the cache file was not found
	private static void markNotFound( Context context, String filename )
	{
		if( filename != null && filename.length() > 0 )
		{
			SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
			if( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if( editor != null )
				{
					editor.putBoolean( "notfound_" + filename, true );
					editor.apply();
				}
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Cache the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Cache the notification manager
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Notification channels exist only from API 26 on. IMPORTANCE_LOW keeps download progress
		// silent.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			// Set up the notification channel for reporting the status
			NotificationChannel notificationChannel = new NotificationChannel( "audio_cache",
															getString( R.string.audio_manager_notification_channel ),
															NotificationManager.IMPORTANCE_LOW );
			
			// Keep it hidden on the lock screen and silent
			notificationChannel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			notificationChannel.setShowBadge( false );
			notificationChannel.enableLights( false );
			notificationChannel.enableVibration( false );
			
			notificationManager.createNotificationChannel( notificationChannel );
		}
		
		// Create cache map instance if it hasn't been created yet
		if( cacheMap == null || cacheMap == AudioCacheMap.EMPTY )
			cacheMap = new AudioCacheMap(cacheListener);
		
		// Set the internal status listener in it
		cacheMap.statusListener = statusListener;
		
		if( downloaderReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.nordeto.snsdmusicalbum.FileDownloader.broadcast.DOWNLOADED" );
			
			filter.addAction( "com.nordeto.snsdmusicalbum.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "com.nordeto.snsdmusicalbum.FileDownloader.broadcast.PROGRESS" );
			filter.addAction( "com.nordeto.snsdmusicalbum.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.nordeto.snsdmusicalbum.FileDownloader.broadcast.ERROR" );
			
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			
			downloaderReceiver = new FileDownloaderReceiver();
			if( downloaderReceiver != null )
				broadcastManager.registerReceiver( downloaderReceiver, filter );
		}
		
		// Configure the saving service receiver if it does not exists yet
		if( saverReceiver == null )
		{
			IntentFilter saverFilter = new IntentFilter( "com.nordeto.snsdmusicalbum.AudioCacheSaver.broadcast.SAVED" );

			saverFilter.addAction( "com.nordeto.snsdmusicalbum.AudioCacheSaver.broadcast.CANCELLED" );
			saverFilter.addAction( "com.nordeto.snsdmusicalbum.AudioCacheSaver.broadcast.ERROR" );
			
			saverFilter.addCategory( Intent.CATEGORY_DEFAULT );
			
			saverReceiver = new AudioCacheSaverReceiver();
			if( saverReceiver != null )
			{
				broadcastManager.registerReceiver( saverReceiver, saverFilter );

				// Save and load tracking starts empty whenever the receivers are registered.
				savingFilename = "";
			}
		}
		
		// Configure the loading service receiver if it does not exists yet
		if( loaderReceiver == null )
		{
			IntentFilter loaderFilter = new IntentFilter( "com.nordeto.snsdmusicalbum.AudioCacheLoader.broadcast.LOADED" );
			
			loaderFilter.addAction( "com.nordeto.snsdmusicalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			loaderFilter.addAction( "com.nordeto.snsdmusicalbum.AudioCacheLoader.broadcast.CANCELLED" );
			loaderFilter.addAction( "com.nordeto.snsdmusicalbum.AudioCacheLoader.broadcast.ERROR" );
			
			loaderFilter.addCategory( Intent.CATEGORY_DEFAULT );
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if( loaderReceiver != null )
			{
				broadcastManager.registerReceiver( loaderReceiver, loaderFilter );
			
				loadingFilename = "";
			}
		}
		
		if( updaterReceiver == null )
		{
			IntentFilter updaterFilter = new IntentFilter( "com.nordeto.snsdmusicalbum.AudioCacheUpdater.broadcast.SAVED" );
			
			updaterFilter.addAction( "com.nordeto.snsdmusicalbum.AudioCacheUpdater.broadcast.CANCELLED" );
			updaterFilter.addAction( "com.nordeto.snsdmusicalbum.AudioCacheUpdater.broadcast.ERROR" );
			
			updaterFilter.addCategory( Intent.CATEGORY_DEFAULT );
			
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if( updaterReceiver != null )
				broadcastManager.registerReceiver( updaterReceiver, updaterFilter );
		}
	}
	
	@Override
	public void onDestroy()
	{
		if( downloaderReceiver != null )
		{
			broadcastManager.unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}
		
		if( saverReceiver != null )
		{
			broadcastManager.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			savingFilename = "";
		}
		
		if( loaderReceiver != null )
		{
			broadcastManager.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loadingFilename = "";
		}
		
		if( updaterReceiver != null )
		{
			broadcastManager.unregisterReceiver( updaterReceiver );
			updaterReceiver = null;
		}
		
		// Make sure total amount of in-memory changes is
		// reflected in the disk-based storage
		saveIfModified();
		
		// Clean listeners from the map
		if( cacheMap != null )
		{
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		
		// After this, every public accessor takes its no-map path.
		cacheMap = null;
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every start intent must carry an action. START_NOT_STICKY means the service is not
		// restarted after being killed.
		String action = intent.getAction();
		
		if( action.equals("com.nordeto.snsdmusicalbum.AudioCache.action.START") )
		{
		}
		else if( action.equals("com.nordeto.snsdmusicalbum.AudioCache.action.SAVE_CACHE") )
		{
			// What cache file to use
			String filename = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.FILENAME");
			// Save to currently used file name if none other is specified
			if( ( filename == null || filename.length() == 0 ) && currentFilename != null && currentFilename.length() > 0 )
				filename = currentFilename;
			
			// Should it only save if contents were actually modified
			boolean onlyIfChanged = intent.getBooleanExtra( "com.nordeto.snsdmusicalbum.extra.ONLY_IF_CHANGED", false );
			// With ONLY_IF_CHANGED set, a request is dropped when nothing changed since the last
			// save.
			if( !onlyIfChanged || hasUnsavedChanges() )
			{
				// Initiate the saving
				saveCache(filename);
			}
			// else ignore the request
		}
		else if( action.equals("com.nordeto.snsdmusicalbum.AudioCache.action.LOAD_CACHE") )
		{	// What cache file to use
			String filename = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.FILENAME");
			
			// Load from currently used file name if none other is specified
			if( ( filename == null || filename.length() == 0 ) && currentFilename != null && currentFilename.length() > 0 )
				filename = currentFilename;
			
			// Load the cache
			loadCache(filename);
		}
		else if( action.equals("com.nordeto.snsdmusicalbum.AudioCache.action.SET_ITEM") )
		{
		}
		else if( action.equals("com.nordeto.snsdmusicalbum.AudioCache.action.DOWNLOAD") )
		{
			String url = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.nordeto.snsdmusicalbum.extra.OVERWRITE", false);
			boolean launch = intent.getBooleanExtra("com.nordeto.snsdmusicalbum.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.nordeto.snsdmusicalbum.extra.AUTOPLAY_INTENT");
			startDownload(url, overwrite, launch, pendingIntent);
		}
		else if( action.equals("com.nordeto.snsdmusicalbum.AudioCache.action.DELETE") )
		{
			String url = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.FROM_URI");
			
			deleteItem(url);
		}
		
		return START_NOT_STICKY;
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if( "com.nordeto.snsdmusicalbum.AudioCacheLoader.broadcast.LOADED".equals(action) )
			{	// Cache loading operation completed successfully
				String filename = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.FILENAME");
				if( filename != null && filename.length() > 0 )
				{
					boolean merge = intent.getBooleanExtra("com.nordeto.snsdmusicalbum.extra.MERGE_AND_DELETE", false);
					
					if( merge )
					{
						// If the loaded cache is not the current in-memory one
						if( filename != null && filename.length() > 0 && !filename.equals(currentFilename) )
						{
							// Look up the loaded cache in the in-memory registry
							AudioCacheMap mergedCache = getCache(filename);
							
							// See if there really ever was any cached content by that filename
							if( mergedCache != null )
							{
								if( mergedCache != null )
								{
									// Grab linkage to deleting callback
									mergedCache.deleteCallback = cacheListener;
									
									// Grab status listener
									mergedCache.statusListener = statusListener;
									
									// Merge in the currently active cache (if any)
									if( mergedCache != cacheMap && cacheMap != null )
										mergedCache.mergeFrom(cacheMap);
									
									// Must set the selected cache map as the new current map
									cacheMap = mergedCache;
									
									// Must also ensure that it is registered in the current global registry
									putCache( currentFilename, cacheMap );
								}
								
								File file = getFileStreamPath(filename);
								String cacheFilePath = file.getAbsolutePath();
								
								// Delete the merged cache file
								if( file.exists() )
								{
									new DeleteFileTask(new DeleteFileTask.DeleteFileListener()
									{
										@Override
										public void onDeleted(boolean deleted)
										{	// No-op
										}
									}).execute(cacheFilePath);
								}
								
								// Must persist flag that this file was not found
								markNotFound( AudioCacheService.this, filename );
								
								// Clean up the in-memory reference
								if( filename != null && filename.length() > 0 && cacheRegistry != null )
									cacheRegistry.remove(filename);
								
								// Remember changed time
								lastChangeTime = System.currentTimeMillis();
								
								// Notify listeners that it was merged
								broadcastLoaded(filename);
							}
						}
					}
					else
					{	// This was an asynchronous load
						// A plain load is applied only if its file is still the active one. A
						// result for a file the user has since left is ignored.
						if( filename.equals(currentFilename) )
						{	// This was the expected value
							// Switch to already present in-memory cache if there is one already with that key
							switchCache( filename, true );
							// Remove pending status if any
							if( filename.equals(pendingFilename) )
								pendingFilename = "";
							
							// Remember changed time (kind of a hack, but it was modified...)
							lastChangeTime = System.currentTimeMillis();
							
							// Notify listeners
							broadcastLoaded(filename);
							
							// Loading has finished
							loadingFilename = "";
						}
					}
				}
			}
			else if( "com.nordeto.snsdmusicalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action) )
			{
				String filename = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.FILENAME");
				if( filename != null && filename.equals(loadingFilename) )
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if( "com.nordeto.snsdmusicalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) )
			{
				String filename = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.FILENAME");
				
				// A merge file that is missing is still flagged, so loadAndMerge won't ask for it
				// again.
				if( intent.getBooleanExtra("com.nordeto.snsdmusicalbum.extra.MERGE_AND_DELETE", false) )
				{	// The merged one was not found
					// Still need to mark the not found flag though
					markNotFound( AudioCacheService.this, filename );
				}
				else if( filename != null && filename.equals(loadingFilename) )
				{	// Just clear the status
					broadcastError();
					// But do not clear the pending status so the last one to finish can do the saving
					loadingFilename = "";
				}
			}
			else if( "com.nordeto.snsdmusicalbum.AudioCacheLoader.broadcast.ERROR".equals(action) )
			{
				String filename = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.FILENAME");
				
				// Errors from merge loads are ignored, and the active load state is left
				// unchanged.
				if( !intent.getBooleanExtra("com.nordeto.snsdmusicalbum.extra.MERGE_AND_DELETE", false) )
				{
					if( filename != null && filename.equals(loadingFilename) )
					{
						broadcastError();
						
						// But do not clear the pending status so the last one to finish can do the saving
						loadingFilename = "";
					}
				}
			}
		}
	}
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if( "com.nordeto.snsdmusicalbum.AudioCacheSaver.broadcast.SAVED".equals(action) )
			{
				String filename = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.FILENAME");
				// A save result is accepted only for the filename being saved. After it,
				// savingFilename is cleared and any queued pendingFilename is loaded. This is
				// repeated for CANCELLED and ERROR.
				if( filename != null && filename.equals(savingFilename) )
				{
					// hasUnsavedChanges compares against this time, so changes made after the
					// save was started still count as unsaved.
					lastSaveTime = saveStartTime;
					
					Intent intentBroadcast = new Intent();
					
					intentBroadcast.setAction( "com.nordeto.snsdmusicalbum.AudioCache.broadcast.SAVED" );
					intentBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
					intentBroadcast.putExtra( "com.nordeto.snsdmusicalbum.extra.FILENAME", filename );
				
					broadcastManager.sendBroadcast(intentBroadcast);
					
					savingFilename = "";
					
					// Start loading the pending cache
					// if there is one scheduled
					if( pendingFilename != null && pendingFilename.length() > 0 )
					{
						// This will start loading the specified pending cache
						loadCache(pendingFilename);
						// Forget the pending status
						pendingFilename = "";
					}
				}
			}
			else if( "com.nordeto.snsdmusicalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action) )
			{
				String filename = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.FILENAME");
				if( filename != null && filename.equals(savingFilename) )
				{
					broadcastCancelled(filename);
					
					savingFilename = "";
					
					// Start loading the pending cache
					// if there is one scheduled
					if( pendingFilename != null && pendingFilename.length() > 0 )
					{
						// This will start loading the specified pending cache
						loadCache(pendingFilename);
						// Forget the pending status
						pendingFilename = "";
					}
				}
			}
			else if( "com.nordeto.snsdmusicalbum.AudioCacheSaver.broadcast.ERROR".equals(action) )
			{
				String filename = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.FILENAME");
				if( filename != null && filename.equals(savingFilename) )
				{
					broadcastError();
					
					savingFilename = "";
					
					// Start loading the pending cache
					// if there is one scheduled
					if( pendingFilename != null && pendingFilename.length() > 0 )
					{
						// This will start loading the specified pending cache
						loadCache(pendingFilename);
						// Forget the pending status
						pendingFilename = "";
					}
				}
			}
		}
	}
	
	// Receive notifications from the FileDownloader service
	// Create keys to files that have been downloaded successfully
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each download broadcast is first classified by the cache it was started for.
			boolean isForeground = false;
			
			// Check action so we can broadcast the original one
			String action = intent.getAction();
			// Check that the current cache is being processed
			String cacheName = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.AUDIO_CACHE_FILENAME");
			// A result counts as foreground when its AUDIO_CACHE_FILENAME tag equals the active
			// cache's name. Otherwise each branch handles it only if the URL is already in the
			// active cacheMap.
			if( cacheName != null && cacheName.equals(currentFilename) )
			{
				isForeground = true;
			}
			
			if( "com.nordeto.snsdmusicalbum.FileDownloader.broadcast.DOWNLOADING".equals(action) )
			{
				String url = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.FROM_URI");
				// A DOWNLOADING report marks the URL as pending even if startDownload didn't issue
				// the request. Later results for it then go through the pending branches.
				if( url != null && url.length() > 0 && ( isForeground || cacheMap.contains(url) ) )
				{
					String path = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.TO_PATH");
					
					cacheMap.setStatus( url, CacheItem.DownloadStatus.DOWNLOADING );
					addPending(url);
					
					Intent intentBroadcast = new Intent();
					
					intentBroadcast.setAction( "com.nordeto.snsdmusicalbum.AudioCache.broadcast.DOWNLOADING" );
					intentBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
					intentBroadcast.putExtra( "com.nordeto.snsdmusicalbum.extra.FROM_URI", url );
					intentBroadcast.putExtra( "com.nordeto.snsdmusicalbum.extra.TO_PATH", path );
				
					broadcastManager.sendBroadcast(intentBroadcast);
				}
			}
			
			if( "com.nordeto.snsdmusicalbum.FileDownloader.broadcast.DOWNLOADED".equals(action) )
			{
				String url = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.FROM_URI");
				if( url != null && url.length() > 0 )
				{
					if( isForeground || cacheMap.contains(url) )
					{
						String path = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.TO_PATH");
						cacheMap.setPinned( url, true );
						cacheMap.setStatus( url, CacheItem.DownloadStatus.DOWNLOADED );
						
						if( intent.getBooleanExtra("com.nordeto.snsdmusicalbum.extra.AUTOPLAY", false) )
						{
							PendingIntent pendingIntent = intent.getParcelableExtra("com.nordeto.snsdmusicalbum.extra.AUTOPLAY_INTENT");
							if( pendingIntent != null )
							{
								try
								{	pendingIntent.send(); }
								catch(PendingIntent.CanceledException error)
								{
								}
							}
						}
						
						// The foreground check must run before the URL is removed from pendingUrls
						// below, because isPending would return false for it afterwards.
						boolean foregroundItem = isForeground || isPending(url);
						
						// An empty set is released. addPending creates a new one when needed, and
						// isPending treats null as empty.
						if( pendingUrls != null )
						{
							pendingUrls.remove(url);
							if( pendingUrls.isEmpty() )
								pendingUrls = null;
						}
						
						broadcastDownloaded( url, path );
						
						// Background items do not modify the notification manager
						if( foregroundItem )
						{
							// Only downloads counted by startDownload bring the counter down, and
							// it never goes below zero. When the last one ends, the cache is saved
							// before the foreground state and its notification are dropped.
							if( --activeDownloads <= 0 )
							{
								activeDownloads = 0;
								
								// Persist the changes
								saveIfModified();
								
								stopForeground( true );
							}
						}
					}
					
					// The file was downloaded as a non-primary item
					// But it still needs to update the index file
					if( !isForeground )
					{
						String path = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.TO_PATH");
						if( cacheName != null && !cacheName.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty() )
						{
							// Update the index file asynchronously
							Intent updateIntent = new Intent( "com.nordeto.snsdmusicalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class );
							
							// All of the downloader's extras are copied first, so fields such as
							// AUTOPLAY and AUTOPLAY_INTENT travel with the update request. The
							// three puts that follow replace any extras of the same name.
							if( intent != null )
								updateIntent.putExtras( intent.getExtras() );
							
							updateIntent.putExtra( "com.nordeto.snsdmusicalbum.extra.AUDIO_CACHE_FILENAME", cacheName );
							updateIntent.putExtra( "com.nordeto.snsdmusicalbum.extra.KEY", url );
							updateIntent.putExtra( "com.nordeto.snsdmusicalbum.extra.PATH", path );
							
							// Start foreground priority updater which will initiate the update
							ContextCompat.startForegroundService( AudioCacheService.this, updateIntent );
						}
					}
				}
			}
			else if( "com.nordeto.snsdmusicalbum.FileDownloader.broadcast.PROGRESS".equals(action) )
			{
				String url = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.FROM_URI");
				if( url != null && url.length() > 0 && ( isForeground || cacheMap.contains(url) ) )
				{
					long downloadedBytes = intent.getLongExtra("com.nordeto.snsdmusicalbum.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.nordeto.snsdmusicalbum.extra.TOTAL_BYTES", 0);
					
					String filename = "";
					String path = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.TO_PATH");
					if( path != null )
					{
						// Extract filename from the path
						filename = path;
						// Backslash is tried only if there is no forward slash. Example:
						// "/data/cache/song.mp3" gives "song.mp3", and a path without separators
						// is kept whole.
						int slash = path.lastIndexOf('/');
						if( slash < 0 )
							slash = path.lastIndexOf('\\');
						if( slash >= 0 )
							filename = filename.substring(slash+1);
					}
					
					Notification notification = getNotificationBuilder()
												.setContentText(filename)
												.setProgress((int)totalBytes, (int)downloadedBytes, false)
												.build();
					// The same notification id as startForeground is used, so progress updates
					// replace the foreground notification instead of adding new ones.
					notificationManager.notify( R.id.audio_download_notification, notification );
				}
			}
			else if( "com.nordeto.snsdmusicalbum.FileDownloader.broadcast.CANCELLED".equals(action) )
			{
				String url = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.FROM_URI");
				if( url != null && url.length() > 0 && ( isForeground || cacheMap.contains(url) ) )
				{
					cacheMap.setStatus( url, CacheItem.DownloadStatus.CANCELLED );
					
					// Don't let other processes call this
					// on them to stop the service
					if( isForeground || isPending( url ) )
					{
						if( pendingUrls != null )
						{
							pendingUrls.remove(url);
							if( pendingUrls.isEmpty() )
								pendingUrls = null;
						}
						
						if( --activeDownloads <= 0 )
						{
							activeDownloads = 0;
							
							// Persist the changes
							saveIfModified();
							
							stopForeground( true );
						}
					}
				}
			}
			else if( "com.nordeto.snsdmusicalbum.FileDownloader.broadcast.ERROR".equals(action) )
			{
				String url = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.FROM_URI");
				if( url != null && url.length() > 0 && ( isForeground || cacheMap.contains(url) ) )
				{
					cacheMap.setStatus( url, CacheItem.DownloadStatus.ERROR );
					
					String userMessage = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.ERROR_MESSAGE");
					if( userMessage != null && userMessage.length() > 0 )
					{	// Broadcast error with contextual message
						Intent intentBroadcast = new Intent();
						
						intentBroadcast.setAction( "com.nordeto.snsdmusicalbum.AudioCache.broadcast.ERROR" );
						intentBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
						intentBroadcast.putExtra( "com.nordeto.snsdmusicalbum.extra.ERROR_MESSAGE", userMessage );
						intentBroadcast.putExtra( "com.nordeto.snsdmusicalbum.extra.FILE", url );
					
						broadcastManager.sendBroadcast(intentBroadcast);
					}
					else
					{	// Use generic short error
						broadcastError();
					}
					
					// Don't let other processes call this
					// on them to stop the service
					if( isForeground || isPending( url ) )
					{
						if( pendingUrls != null )
						{
							pendingUrls.remove(url);
							if( pendingUrls.isEmpty() )
								pendingUrls = null;
						}
						
						if( --activeDownloads <= 0 )
						{
							activeDownloads = 0;
							
							// Persist the changes
							saveIfModified();
							
							stopForeground( true );
						}
					}
				}
			}
		}
	}
	
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if( "com.nordeto.snsdmusicalbum.AudioCacheUpdater.broadcast.SAVED".equals(action) )
			{
				String key = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.KEY");
				if( key != null && key.length() > 0 )
				{
					String path = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.PATH");
					
					if( intent.getBooleanExtra("com.nordeto.snsdmusicalbum.extra.AUTOPLAY", false) )
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("com.nordeto.snsdmusicalbum.extra.AUTOPLAY_INTENT");
						if( pendingIntent != null )
						{
							try
							{	pendingIntent.send(); }
							catch(PendingIntent.CanceledException error)
							{
							}
						}
					}
					
					// Only keys still pending were counted, so only they lower the counter. Every
					// key still gets a DOWNLOADED broadcast.
					boolean foregroundItem = isPending(key);
					if( foregroundItem )
					{
						if( pendingUrls != null )
						{
							pendingUrls.remove(key);
							if( pendingUrls.isEmpty() )
								pendingUrls = null;
						}
						broadcastDownloaded( key, path );
						if( --activeDownloads <= 0 )
						{
							activeDownloads = 0;
							
							// Persist the changes
							saveIfModified();
							
							stopForeground( true );
						}
					}
					else {
						broadcastDownloaded( key, path );
					}
				}
			}
			else if( "com.nordeto.snsdmusicalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action) )
			{
				String key = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.KEY");
				// CANCELLED and ERROR from the updater only settle the counter for keys this
				// service is still tracking.
				if( key != null && key.length() > 0 && isPending(key) )
				{
					if( pendingUrls != null )
					{
						pendingUrls.remove(key);
						if( pendingUrls.isEmpty() )
							pendingUrls = null;
					}
					
					if( --activeDownloads <= 0 )
					{
						activeDownloads = 0;
						
						// Persist the changes
						saveIfModified();
						
						stopForeground( true );
					}
				}
			}
			else if( "com.nordeto.snsdmusicalbum.AudioCacheUpdater.broadcast.ERROR".equals(action) )
			{
				String key = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.KEY");
				if( key != null && key.length() > 0 && isPending(key) )
				{
					if( pendingUrls != null )
					{
						pendingUrls.remove(key);
						if( pendingUrls.isEmpty() )
							pendingUrls = null;
					}
					
					if( --activeDownloads <= 0 )
					{
						activeDownloads = 0;
						
						// Persist the changes
						saveIfModified();
						
						stopForeground( true );
					}
				}
			}
		}
	}
}
