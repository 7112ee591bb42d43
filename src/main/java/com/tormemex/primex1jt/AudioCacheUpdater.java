/*
 * Marks one key as downloaded at a given path in a cache file and writes the file back, running as
 * a foreground service. It uses the map AudioCacheService holds for the file name when there is
 * one. Otherwise it reads the file into a fresh map, so the record is saved even when no map is
 * loaded, and it reports SAVED or ERROR with the request's extras.
 */
package com.tormemex.primex1jt;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_update_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// the file name comes from AUDIO_CACHE_FILENAME, not the FILENAME extra the loader and
		// saver use
		String fileName = intent.getStringExtra("com.tormemex.primex1jt.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.tormemex.primex1jt.extra.KEY");
		Intent outgoing = new Intent("com.tormemex.primex1jt.AudioCacheUpdater.broadcast.SAVED");
		File file = getFileStreamPath(fileName);
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		try {
			if (cache == null) {
				cache = new AudioCacheMap(null);
				// a missing file gives an empty map, so the first update creates the file holding
				// this key alone
				if (file.exists())
					cache.read(file);
			}
			cache.setPath(key, intent.getStringExtra("com.tormemex.primex1jt.extra.PATH"));
			cache.setDownloaded(key, true);
			// notifies only if the map in use has a statusListener set; a map built here has none
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			// the whole map is rewritten, including every other key's path and downloaded flag
			cache.write(file);
		}
		catch (IOException e) {
			outgoing.setAction("com.tormemex.primex1jt.AudioCacheUpdater.broadcast.ERROR");
		}
		outgoing.addCategory(Intent.CATEGORY_DEFAULT);
		outgoing.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(outgoing);
	}
}
