/*
 * Saves one registered audio cache to its file on the IntentService worker thread. It runs as a
 * foreground service with an ongoing notification and broadcasts SAVED or ERROR locally, carrying
 * all of the request's extras. The map is looked up by filename in AudioCacheService, so a cache
 * that is not registered is reported as ERROR and its file is left untouched.
 */
package com.nordeto.snsdmusicalbum;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file, in the foreground, and reports
 * SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification of the services that AudioCacheService starts in the foreground.
    static Notification savingNotification(Context context) {
        // AudioCacheUpdater shows this same notification under its own notification id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start command, before the intent is queued, so the service
        // stays in the foreground while queued saves wait. IntentService stops itself once its
        // queue is empty.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.nordeto.snsdmusicalbum.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR stays as the result when no map is registered or when save throws.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.nordeto.snsdmusicalbum.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
