/*
 * Records one finished download in an audio cache. It sets the key's path, pins the entry and
 * marks it DOWNLOADED, then writes the whole cache back to its file. It uses the in-memory map
 * when AudioCacheService has one registered, so that map's status listener hears the change.
 * Otherwise it reads the file, or starts from an empty map when the file is missing.
 */
package com.nordeto.snsdmusicalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME, in memory if
 * that cache is registered, and in its file. Runs in the foreground and reports SAVED or ERROR
 * with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.nordeto.snsdmusicalbum.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is ignored and sends no broadcast.
        if (intent == null || !"com.nordeto.snsdmusicalbum.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    // A map loaded here is never registered with AudioCacheService, so the change
                    // reaches only the file.
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(null);
                }
            }
            // Path and pin are set before the status, so a listener told of DOWNLOADED already
            // finds the path in place.
            cache.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            cache.setPinned(key, true);
            cache.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
            cache.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.nordeto.snsdmusicalbum.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
