/*
 * Loads a saved audio cache map from a file in the app's private files directory on a worker
 * thread. It then hands the map to AudioCacheService under that file name and reports the result
 * as a local broadcast that carries the request's extras.
 */
package com.tormemex.primex1jt;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.tormemex.primex1jt.extra.FILENAME");
		Intent outgoing = new Intent("com.tormemex.primex1jt.AudioCacheLoader.broadcast.LOADED");
		try {
			AudioCacheMap map = new AudioCacheMap(null);
			map.read(getFileStreamPath(fileName));
			AudioCacheService.putCache(fileName, map);
		}
		catch (FileNotFoundException e) {
			outgoing.setAction("com.tormemex.primex1jt.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		}
		catch (IOException e) {
			outgoing.setAction("com.tormemex.primex1jt.AudioCacheLoader.broadcast.ERROR");
		}
		outgoing.addCategory(Intent.CATEGORY_DEFAULT);
		outgoing.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(outgoing);
	}
}
