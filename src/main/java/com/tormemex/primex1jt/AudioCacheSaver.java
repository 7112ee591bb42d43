/*
 * Writes the cache map that AudioCacheService holds for a file name back to that file in the app's
 * private files directory, running as a foreground service. It announces SAVED, CANCELLED or ERROR
 * as a local broadcast that carries the request's extras.
 */
package com.tormemex.primex1jt;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// the foreground notification on the audio_cache channel keeps the service running while
		// it writes; it has only a small icon
		startForeground(R.id.audio_save_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.tormemex.primex1jt.extra.FILENAME");
		Intent outgoing = new Intent("com.tormemex.primex1jt.AudioCacheSaver.broadcast.SAVED");
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		// no map held for this name means nothing to save, so no file is touched
		if (cache == null)
			outgoing.setAction("com.tormemex.primex1jt.AudioCacheSaver.broadcast.CANCELLED");
		else {
			try {
				cache.write(getFileStreamPath(fileName));
			}
			catch (IOException e) {
				outgoing.setAction("com.tormemex.primex1jt.AudioCacheSaver.broadcast.ERROR");
			}
		}
		outgoing.addCategory(Intent.CATEGORY_DEFAULT);
		outgoing.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(outgoing);
	}
}
