/*
 * Keeps per-key download state for audio files in a concurrent map of CacheItem, saves each item's
 * path and downloaded flag as JSON, and folds a newer map into this one. Lookups return a
 * throwaway empty item for unknown keys, while every setter creates the item on first use through
 * item(). A status change goes to statusListener when one is set, and merge reports each file it
 * removes from disk to deleteListener. Downloaded files live in a fixed folder on external
 * storage, named by the last segment of their source URI.
 */
package com.tormemex.primex1jt;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}
	
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	
	AudioCacheController.StatusListener statusListener;
	DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	
	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}
	
	/**
	 * creates and stores the item on first use so setters never touch null; unlike getItem, this
	 * changes the map
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
	
	/**
	 * a null or unknown key gives a new empty item that is not stored, so writes to it are lost
	 * and isCached is false for it
	 */
	public final CacheItem getItem(String key) {
		CacheItem item = (key != null) ? items.get(key) : null;
		if (item == null)
			return CacheItem.empty();
		return item;
	}
	
	public final boolean hasItem(String key) {
		return key != null && items.containsKey(key);
	}
	
	public final boolean isCached(String key) {
		return getItem(key).downloaded;
	}
	
	public final String getPath(String key) {
		return getItem(key).path;
	}
	
	public final void setPath(String key, String path) {
		item(key).path = path;
	}
	
	public final void setStatus(String key, CacheItem.Status newStatus) {
		// only a status change notifies; path, progress and downloaded changes are silent
		item(key).status = newStatus;
		if (statusListener != null)
			statusListener.onStatusChanged(key, newStatus);
	}
	
	public final void setProgress(String key, int percentage) {
		item(key).progress = percentage;
	}
	
	public final void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}
	
	public final String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.tormemex.primex1jt/audio").getAbsolutePath();
	}
	
	/**
	 * a URI whose last path segment is song.mp3 maps to .../audio/song.mp3, so two URIs ending in
	 * the same name share one file
	 */
	public final String createPath(String uri) {
		return new File(getDirectory(), Uri.parse(uri).getLastPathSegment()).getAbsolutePath();
	}
	
	// the other map's items are the newer state; a downloaded file that they leave behind is deleted
	public final void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			// the other map's item objects are stored as they are, not copied; keys found only in
			// this map stay
			CacheItem old = items.put(entry.getKey(), entry.getValue());
			if (old == null || ! old.downloaded || old.path.length() <= 0 || old.path.equals(entry.getValue().path))
				continue;
			boolean success = new File(old.path).delete();
			if (deleteListener != null)
				deleteListener.onDeleted(entry.getKey(), old.path, success);
		}
	}
	
	// the cache file: a JSON object of key -> { "path", "downloaded" }
	final void write(File file) throws IOException {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				JSONObject item = new JSONObject();
				// status and progress are not written, so a reloaded item starts READY with
				// progress 0
				item.put("path", entry.getValue().path);
				item.put("downloaded", entry.getValue().downloaded);
				json.put(entry.getKey(), item);
			}
		}
		catch (JSONException e) {
			throw new IOException(e);
		}
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
			writer.write(json.toString());
		}
	}
	
	final void read(File file) throws IOException {
		StringBuilder text = new StringBuilder();
		try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
			char[] buffer = new char[4096];
			for (int count; (count = reader.read(buffer)) > 0; )
				text.append(buffer, 0, count);
		}
		try {
			JSONObject json = new JSONObject(text.toString());
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject item = json.getJSONObject(key);
				// goes through the setters, so keys already in the map are updated rather than
				// cleared and statusListener is not called; a malformed entry throws after earlier
				// keys were applied
				setPath(key, item.getString("path"));
				setDownloaded(key, item.getBoolean("downloaded"));
			}
		}
		catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
