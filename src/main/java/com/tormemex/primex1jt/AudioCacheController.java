/*
 * Declares the operations that a client bound to the audio cache service uses: starting downloads,
 * querying and deleting items by key, and setting an item's status, progress and downloaded flag.
 */
package com.tormemex.primex1jt;

import android.app.PendingIntent;

public interface AudioCacheController {
	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.Status newStatus);
	}
	
	boolean download(String uri);
	boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	boolean deleteItem(String key);
	CacheItem getItem(String key);
	boolean hasItem(String key);
	boolean isCached(String uri);
	String getItemPath(String uri);
	void setItemStatus(String key, CacheItem.Status newStatus);
	void setItemProgress(String key, int percentage);
	void setItemFlag(String key, boolean downloaded);
}
