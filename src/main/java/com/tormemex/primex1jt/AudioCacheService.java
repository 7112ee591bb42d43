/*
 * Keeps an in-memory map of cached audio items for one cache file at a time and starts the
 * download, load, save and update worker services by intent. It turns the broadcasts those workers
 * send back into item status changes and outgoing local broadcasts. Commands arrive through
 * onStartCommand actions or through the bound controller interface, and both paths act on
 * currentMap and currentFileName, which setCurrentFile switches. A static registry maps file names
 * to maps, and the saver is started only after putCache has registered the map under the name it
 * is given. Started downloads are counted in activeDownloads and tracked by URI in
 * pendingDownloads; when the count returns to zero the service saves changes and leaves the
 * foreground, and a load requested during a save waits in queuedFileName until the saver reports
 * back.
 */
package com.tormemex.primex1jt;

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

public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Each receiver is created and registered in onCreate only while null, and unregistered and
	 * nulled in onDestroy, so a second onCreate on the same instance does not register twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Incremented once per started download in startDownload and decremented only when a counted
	 * download finishes, is cancelled or fails. It is clamped at zero, and reaching zero triggers
	 * saveIfChanged and stopForeground.
	 */
	private int activeDownloads;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Name the saver worker is working on, or empty when none. startSaver refuses a second save of
	 * the same name, and loadCache defers every load while it is non-empty.
	 */
	private String savingFileName;
	/**
	 * Name being loaded, or empty; loader CANCELLED, FILE_NOT_FOUND and ERROR broadcasts for any
	 * other name are ignored.
	 */
	private String loadingFileName;
	/**
	 * hasUnsavedChanges compares this with lastUpdateTime. lastSaveTime is stamped when the saver
	 * confirms a save, and lastUpdateTime on each status change and after each load; an update at
	 * 5000 ms after a save at 4000 ms means unsaved changes.
	 */
	private long lastSaveTime;
	private long lastUpdateTime;
	/**
	 * URIs with a download in flight. The set is created lazily and reset to null once emptied, so
	 * every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	
	/**
	 * Compared with each downloader broadcast's AUDIO_CACHE_FILENAME extra to decide whether that
	 * broadcast belongs to the current file.
	 */
	String currentFileName = "";
	/**
	 * At most one load parked behind a running save; a later request replaces an earlier one. The
	 * saver receiver starts it once the save ends in any way.
	 */
	private String queuedFileName = "";
	/**
	 * Static, so it outlives any one service instance. It is created lazily by the first putCache
	 * with a non-empty name and is a ConcurrentHashMap, which allows access from several threads.
	 */
	private static Map<String, AudioCacheMap> caches;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Given to every map the service adopts; turns the map's delete results into DELETED or ERROR
	 * broadcasts carrying the key.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
				return;
			}
			broadcastError(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Created at field initialisation without a status listener; onCreate attaches statusCallback
	 * before any command is handled.
	 */
	AudioCacheMap currentMap = new AudioCacheMap(deleteListener);
	
	/**
	 * Null or empty names are ignored. A null cache removes the entry, which is how a name is
	 * dropped from the registry.
	 */
	public static void putCache(String fileName, AudioCacheMap cache) {
		if (fileName == null || fileName.length() <= 0)
			return;
		if (caches == null)
			caches = new ConcurrentHashMap<>();
		if (cache != null)
			caches.put(fileName, cache);
		else
			caches.remove(fileName);
	}
	
	/**
	 * Reads the flag markNotFound writes in the service's private preferences. An empty name
	 * returns false without reading, and the name must not be null because length() is called on
	 * it directly.
	 */
	static boolean isMarkedNotFound(Context context, String fileName) {
		boolean marked = false;
		if (fileName.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null)
				marked = preferences.getBoolean("notfound_" + fileName, false);
		}
		return marked;
	}
	
	/**
	 * Starts a save of the current file only when an update is newer than the last confirmed save.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, currentMap);
		}
	}
	
	/**
	 * The saver is told only the name, so the map must be registered under it first. A save
	 * already running for the same name makes this a no-op, and null or empty names and a null map
	 * do nothing.
	 */
	private void startSaver(String fileName, AudioCacheMap map) {
		if (fileName == null || fileName.length() <= 0)
			return;
		if (map == null)
			return;
		if (fileName.equals(savingFileName))
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		putCache(fileName, map);
		intent.putExtra("com.tormemex.primex1jt.extra.FILENAME", fileName);
		savingFileName = fileName;
		// Started with startForegroundService, which on Android O and later obliges the started
		// service to call startForeground itself shortly after starting.
		ContextCompat.startForegroundService(this, intent);
	}
	
	/**
	 * Returns null for a null or empty name and before the first putCache has created the
	 * registry.
	 */
	public static AudioCacheMap getCache(String fileName) {
		if (fileName == null || fileName.length() <= 0)
			return null;
		if (caches == null)
			return null;
		return caches.get(fileName);
	}
	
	/**
	 * Stores notfound_ plus the name as true. apply() writes to disk asynchronously, but a
	 * following isMarkedNotFound already sees the value in memory.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName == null || fileName.length() <= 0)
			return;
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (preferences == null)
			return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null)
			return;
		editor.putBoolean("notfound_" + fileName, true);
		editor.apply();
	}
	
    /**
     * Both times start at zero, so a fresh service reports no changes until the first status
     * change or load.
     */
    private boolean hasUnsavedChanges() {
		return lastUpdateTime > lastSaveTime;
    }
	
	/**
	 * Built once and reused, so each progress update rebuilds the same notification. Its channel
	 * id matches the channel onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		return notificationBuilder;
	}
	
	/**
	 * Also called from the DOWNLOADING handler; adding a URI that is already present changes
	 * nothing.
	 */
	private void trackPending(String fileName) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fileName);
	}
	
	/**
	 * Sends ERROR with an empty FILE and no ERROR_MESSAGE extra, so listeners must cope with a
	 * missing message.
	 */
	final void broadcastGenericError() {
		Intent intent = new Intent();
		intent.setAction("com.tormemex.primex1jt.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tormemex.primex1jt.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Always saves currentMap whatever is registered for filename, because startSaver registers
	 * currentMap under that name before starting the saver.
	 */
	final void requestSave(String filename) {
		startSaver(filename, currentMap);
	}
	
	/**
	 * currentMap is set to null only in onDestroy, so calls arriving after that are ignored.
	 */
	public final void setItemProgress(String key, int percentage) {
		if (currentMap == null)
			return;
		currentMap.setProgress(key, percentage);
	}
	
	public final void setItemStatus(String key, CacheItem.Status newStatus) {
		if (currentMap == null)
			return;
		currentMap.setStatus(key, newStatus);
	}
	
	/**
	 * Used for downloads completed in the current map and for those the updater recorded in
	 * another cache file.
	 */
	final void broadcastDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.tormemex.primex1jt.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tormemex.primex1jt.extra.FROM_URI", uri);
		intent.putExtra("com.tormemex.primex1jt.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * With no registered map, a new empty map becomes current at once and a load is requested. If
	 * the loader registers its map under the name, its LOADED broadcast calls back here with merge
	 * true, and that map absorbs the entries collected meanwhile. For example, START for a.cache
	 * creates an empty map, downloads started before loading ends go into it, and on LOADED the
	 * loaded map for a.cache merges them. With a map already registered, its listeners are rewired
	 * to this service before it becomes current.
	 */
	final void setCurrentFile(String fileName, boolean merge) {
		AudioCacheMap cache = getCache(fileName);
		if (cache == null) {
			currentMap = new AudioCacheMap(deleteListener);
			currentMap.statusListener = statusCallback;
			putCache(fileName, currentMap);
			loadCache(fileName);
		}
		else {
			cache.deleteListener = deleteListener;
			cache.statusListener = statusCallback;
			if (merge && currentMap != null && cache != currentMap)
				cache.merge(currentMap);
			currentMap = cache;
		}
		currentFileName = fileName;
	}
	
	/**
	 * Returns true when the URI is already pending, when it is cached and its file still exists
	 * (the item is marked READY and ALREADY_IN_CACHE is broadcast), or when a download was
	 * started. Returns false for a null map, an empty URI or unavailable storage. A cached entry
	 * whose file is gone falls through and is downloaded again.
	 */
	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(uri))
			return true;
		if (currentMap == null)
			return false;
		if (uri == null || uri.length() <= 0)
			return false;
		if ((! overwrite) && currentMap.isCached(uri)) {
			String path = currentMap.getPath(uri);
			File file = new File(path);
			if (file.exists()) {
				currentMap.setStatus(uri, CacheItem.Status.READY);
				Intent intent = new Intent();
				intent.setAction("com.tormemex.primex1jt.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.tormemex.primex1jt.extra.FROM_URI", uri);
				intent.putExtra("com.tormemex.primex1jt.extra.TO_PATH", path);
				localBroadcastManager.sendBroadcast(intent);
				return true;
			}
		}
		if (! StorageUtils.isAvailable())
			return false;
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		// Paired with the decrement in the DOWNLOADED, CANCELLED and ERROR handling, which happens
		// only for downloads that count as current or pending.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
		currentMap.setStatus(uri, CacheItem.Status.QUEUED);
		// The directory must exist before a path inside it is created; mkdirs returns false when
		// it already exists, which is not checked.
		File directory = new File(currentMap.getDirectory());
		directory.mkdirs();
		// The path is stored in the map before the downloader starts, so lookups by URI find it
		// while the download runs.
		String path = currentMap.createPath(uri);
		currentMap.setPath(uri, path);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.tormemex.primex1jt.extra.FROM_URI", uri);
		intent.putExtra("com.tormemex.primex1jt.extra.TO_PATH", currentMap.getPath(uri));
		intent.putExtra("com.tormemex.primex1jt.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.tormemex.primex1jt.extra.AUTOPLAY", autoplay);
		// Carries the cache file the download was started for, because the current file may change
		// before the downloader reports back; the receivers compare it with currentFileName.
		intent.putExtra("com.tormemex.primex1jt.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.tormemex.primex1jt.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
			intent.putExtra("com.tormemex.primex1jt.extra.AUTOPLAY_INTENT", autoplayIntent);
		intent.putExtra("com.tormemex.primex1jt.extra.OVERWRITE", false);// we have already checked for overwrite set
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.tormemex.primex1jt.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(intent);
		// Once tracked, isPending makes a repeat request for the same URI return true without
		// starting a second download.
		trackPending(uri);
		return true;
	}
	
	/**
	 * Skips a name that is already loading. While any save is running the name is parked in
	 * queuedFileName instead, and the saver receiver retries it once the save finishes, is
	 * cancelled or fails.
	 */
	final void loadCache(String fileName) {
		if (fileName == null || fileName.length() <= 0)
			return;
		if (fileName.equals(loadingFileName))
			return;
		if (savingFileName != null && savingFileName.length() > 0) {
			queuedFileName = fileName;
			return;
		}
		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.tormemex.primex1jt.extra.FILENAME", fileName);
		loadingFileName = fileName;
		startService(intent);
		// Clears the queue only when the load just started was the queued one.
		if (fileName.equals(queuedFileName))
			queuedFileName = "";
	}
	
	final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.tormemex.primex1jt.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tormemex.primex1jt.extra.FROM_URI", uri);
		intent.putExtra("com.tormemex.primex1jt.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	public final void setItemFlag(String key, boolean downloaded) {
		if (currentMap == null)
			return;
		currentMap.setDownloaded(key, downloaded);
	}
	
	/**
	 * FILE carries the item URI, or for a failed cache-file deletion the file path.
	 */
	final void broadcastError(String uri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.tormemex.primex1jt.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tormemex.primex1jt.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.tormemex.primex1jt.extra.FILE", uri);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final boolean isPending(String uri) {
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}
	
	/**
	 * Downloads without overwrite or autoplay, so an item whose file already exists is only
	 * reported as ALREADY_IN_CACHE.
	 */
	public final boolean download(String uri) {
		return startDownload(uri, false, false, null);
	}
	
	/**
	 * Returns false only when a precondition fails; true means a deletion started or there was
	 * nothing on disk. An existing file is deleted on a background task and the map is updated in
	 * its callback, while a missing file resets the flag and status at once. An entry with an
	 * empty stored path is left untouched but still returns true.
	 */
	public final boolean deleteItem(final String key) {
		if (currentMap == null)
			return false;
		if (key == null || key.length() <= 0)
			return false;
		if (! StorageUtils.isAvailable())
			return false;
		if (! currentMap.isCached(key))
			return false;
		final String path = currentMap.getPath(key);
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.exists()) {
				// On success the item is marked not downloaded and READY before DELETED is
				// broadcast; on failure the item is left as it was and an ERROR names the path.
				new DeleteFilesTask(new DeleteFilesTask.Listener() {
					@Override
					public final void onFinished(boolean result) {
						if (result) {
							currentMap.setDownloaded(key, false);
							currentMap.setStatus(key, CacheItem.Status.READY);
							broadcastDeleted(key, path);
							return;
						}
						broadcastError(key, getString(R.string.unable_to_delete_file, path));
					}
				}).execute(path);
				return true;
			}
			currentMap.setDownloaded(key, false);
			currentMap.setStatus(key, CacheItem.Status.READY);
		}
		return true;
	}
	
	/**
	 * Falls back to CacheItem.empty() rather than null once currentMap is gone.
	 */
	public final CacheItem getItem(String key) {
		if (currentMap != null)
			return currentMap.getItem(key);
		return CacheItem.empty();
	}
	
	public final boolean hasItem(String key) {
		if (currentMap != null)
			return currentMap.hasItem(key);
		return false;
	}
	
	public final boolean isCached(String uri) {
		if (currentMap != null)
			return currentMap.isCached(uri);
		return false;
	}
	
	/**
	 * Returns an empty string, not null, when there is no map.
	 */
	public final String getItemPath(String uri) {
		if (currentMap != null)
			return currentMap.getPath(uri);
		return "";
	}
	
	final void broadcastLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.tormemex.primex1jt.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tormemex.primex1jt.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sent both when the loader and when the saver report cancellation for the name they were
	 * working on.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.tormemex.primex1jt.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tormemex.primex1jt.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	public AudioCacheService() {
	}
	
	/**
	 * Each bind returns a new ServiceBinder around this service, exposed through its controller
	 * interface.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheController>(this);
	}
	
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// Notification channels exist only from Android O. Low importance, no lights, vibration or
		// badge and secret lock-screen visibility keep the progress notification quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			String channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// Replaces a missing map or the shared EMPTY instance before statusCallback is attached,
		// so the callback is never set on EMPTY.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
			currentMap = new AudioCacheMap(deleteListener);
		currentMap.statusListener = statusCallback;
		
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.tormemex.primex1jt.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.tormemex.primex1jt.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.tormemex.primex1jt.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.tormemex.primex1jt.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.tormemex.primex1jt.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.tormemex.primex1jt.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.tormemex.primex1jt.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.tormemex.primex1jt.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// The saving and loading names start empty rather than null, which the emptiness
			// checks in startSaver and loadCache expect.
			savingFileName = "";
		}
		
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.tormemex.primex1jt.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.tormemex.primex1jt.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.tormemex.primex1jt.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.tormemex.primex1jt.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFileName = "";
		}
		
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.tormemex.primex1jt.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.tormemex.primex1jt.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.tormemex.primex1jt.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	
	/**
	 * Receivers are unregistered before saveIfChanged, so the saver's reply reaches no receiver of
	 * this instance. Listeners are detached because the map can stay registered in the static
	 * caches after the service is gone.
	 */
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (currentMap != null) {
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;
		super.onDestroy();
	}
	
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	/**
	 * Dispatches on the intent action, and unknown actions do nothing. START_NOT_STICKY tells the
	 * system not to recreate the service after killing it unless new start intents are pending.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.tormemex.primex1jt.AudioCache.action.START")) {
			String fileName = intent.getStringExtra("com.tormemex.primex1jt.extra.FILENAME");
			if (fileName != null && fileName.length() > 0)
				setCurrentFile(fileName, false);
		}
		else if (action.equals("com.tormemex.primex1jt.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.tormemex.primex1jt.extra.FILENAME");
			// SAVE_CACHE and LOAD_CACHE fall back to the current file name when the intent carries
			// none.
			if ((fileName == null || fileName.length() <= 0) && currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;
			boolean onlyIfChanged = intent.getBooleanExtra("com.tormemex.primex1jt.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set nothing is saved unless an update is newer than the last
			// confirmed save; without it the save always starts.
			if (! onlyIfChanged || hasUnsavedChanges())
				requestSave(fileName);
		}
		else if (action.equals("com.tormemex.primex1jt.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.tormemex.primex1jt.extra.FILENAME");
			if ((fileName == null || fileName.length() <= 0) && currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;
			loadCache(fileName);
		}
		else if (action.equals("com.tormemex.primex1jt.AudioCache.action.SET_ITEM")) {
			String uri = intent.getStringExtra("com.tormemex.primex1jt.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (intent.hasExtra("com.tormemex.primex1jt.extra.STATUS"))
					setItemStatus(uri, CacheItem.Status.valueOf(intent.getStringExtra("com.tormemex.primex1jt.extra.STATUS")));
				if (intent.hasExtra("com.tormemex.primex1jt.extra.PROGRESS"))
					setItemProgress(uri, intent.getIntExtra("com.tormemex.primex1jt.extra.PROGRESS", 0));
				if (intent.hasExtra("com.tormemex.primex1jt.extra.FLAG"))
					setItemFlag(uri, intent.getBooleanExtra("com.tormemex.primex1jt.extra.FLAG", false));
			}
		}
		else if (action.equals("com.tormemex.primex1jt.AudioCache.action.DOWNLOAD")) {
			startDownload(intent.getStringExtra("com.tormemex.primex1jt.extra.FROM_URI"), intent.getBooleanExtra("com.tormemex.primex1jt.extra.OVERWRITE", false), intent.getBooleanExtra("com.tormemex.primex1jt.extra.AUTOPLAY", false), intent.getParcelableExtra("com.tormemex.primex1jt.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.tormemex.primex1jt.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("com.tormemex.primex1jt.extra.FROM_URI"));
		}
		return Service.START_NOT_STICKY;
	}
	
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Returning true asks the system to call onRebind instead of onBind when a client binds again.
	 */
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	/**
	 * Applies downloader broadcasts to the current map. A broadcast counts as current when its
	 * cache file name equals currentFileName, and one for another file is still applied when the
	 * current map holds its URI. DOWNLOADED for another file is also forwarded to the updater
	 * service.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.tormemex.primex1jt.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = (filename != null && filename.equals(currentFileName));
			if ("com.tormemex.primex1jt.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.tormemex.primex1jt.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				// A broadcast for another file whose URI the current map does not hold is dropped
				// without any status change.
				if ((! isCurrent) && ! currentMap.hasItem(fromUri))
					return;
				String toPath = intent.getStringExtra("com.tormemex.primex1jt.extra.TO_PATH");
				currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
				// Tracks the URI even if this instance did not start it, so its later result
				// adjusts activeDownloads.
				trackPending(fromUri);
				Intent outgoing = new Intent();
				outgoing.setAction("com.tormemex.primex1jt.AudioCache.broadcast.DOWNLOADING");
				outgoing.addCategory(Intent.CATEGORY_DEFAULT);
				outgoing.putExtra("com.tormemex.primex1jt.extra.FROM_URI", fromUri);
				outgoing.putExtra("com.tormemex.primex1jt.extra.TO_PATH", toPath);
				localBroadcastManager.sendBroadcast(outgoing);
			}
			if ("com.tormemex.primex1jt.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.tormemex.primex1jt.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (isCurrent || currentMap.hasItem(fromUri)) {
					String toPath = intent.getStringExtra("com.tormemex.primex1jt.extra.TO_PATH");
					currentMap.setDownloaded(fromUri, true);
					currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.tormemex.primex1jt.extra.AUTOPLAY", false);
					// A cancelled PendingIntent is ignored; the download still counts as
					// completed.
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.tormemex.primex1jt.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Only downloads for the current file or tracked as pending change the
					// counter. For example, two started downloads give 2; the first DOWNLOADED
					// leaves 1 and the notification stays, and the second reaches 0, which saves
					// and stops the foreground.
					boolean counts = isCurrent || isPending(fromUri);
					if (counts) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
					}
					broadcastDownloaded(fromUri, toPath);
					if (counts) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// Runs for every broadcast not belonging to the current file, including one the
				// current map also recorded above; a missing file name or path stops the forward.
				if (! isCurrent) {
					String path = intent.getStringExtra("com.tormemex.primex1jt.extra.TO_PATH");
					if (filename == null || filename.isEmpty() || path == null || path.isEmpty())
						return;
					// the download belongs to another cache file, let the updater record it there
					Intent updaterIntent = new Intent("com.tormemex.primex1jt.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					// Copies all downloader extras, such as AUTOPLAY and AUTOPLAY_INTENT, then
					// adds the cache file name, KEY and PATH.
					updaterIntent.putExtras(intent.getExtras());
					updaterIntent.putExtra("com.tormemex.primex1jt.extra.AUDIO_CACHE_FILENAME", filename);
					updaterIntent.putExtra("com.tormemex.primex1jt.extra.KEY", fromUri);
					updaterIntent.putExtra("com.tormemex.primex1jt.extra.PATH", path);
					ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
				}
				return;
			}
			// Shows the name after the last slash of TO_PATH, or after the last backslash if there
			// is no slash; /x/y/a.mp3 shows a.mp3.
			if ("com.tormemex.primex1jt.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.tormemex.primex1jt.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (isCurrent || currentMap.hasItem(fromUri)) {
					long progressBytes = intent.getLongExtra("com.tormemex.primex1jt.extra.PROGRESS_BYTES", 0);
					long totalProgressBytes = intent.getLongExtra("com.tormemex.primex1jt.extra.TOTAL_BYTES", 0);
					String text = intent.getStringExtra("com.tormemex.primex1jt.extra.TO_PATH");
					if (text == null)
						text = "";
					int slash = text.lastIndexOf('/');
					if (slash < 0)
						slash = text.lastIndexOf('\\');
					if (slash >= 0)
						text = text.substring(slash + 1);
					// The long byte counts are cast to int for setProgress, so counts above
					// Integer.MAX_VALUE wrap when cast.
					notificationManager.notify(R.id.audio_download_notification, getNotificationBuilder()
							.setContentText(text)
							.setProgress((int) totalProgressBytes, (int)progressBytes, false)
							.build());
				}
				return;
			}
			// Marks the item CANCELLED and releases its counted slot; this handler sends no
			// broadcast of its own.
			if ("com.tormemex.primex1jt.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.tormemex.primex1jt.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (isCurrent || currentMap.hasItem(fromUri)) {
					currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
					boolean counts = isCurrent || isPending(fromUri);
					if (counts) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
					}
					if (counts) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			// Forwards the downloader's message with the URI, or sends the generic error with an
			// empty FILE when the message is missing or empty.
			if ("com.tormemex.primex1jt.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.tormemex.primex1jt.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (isCurrent || currentMap.hasItem(fromUri)) {
					currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
					String errorMessage = intent.getStringExtra("com.tormemex.primex1jt.extra.ERROR_MESSAGE");
					if (errorMessage != null && (errorMessage.length() > 0)) {
						Intent outgoing = new Intent();
						outgoing.setAction("com.tormemex.primex1jt.AudioCache.broadcast.ERROR");
						outgoing.addCategory(Intent.CATEGORY_DEFAULT);
						outgoing.putExtra("com.tormemex.primex1jt.extra.ERROR_MESSAGE", errorMessage);
						outgoing.putExtra("com.tormemex.primex1jt.extra.FILE", fromUri);
						localBroadcastManager.sendBroadcast(outgoing);
					}
					else
						broadcastGenericError();
					boolean counts = isCurrent || isPending(fromUri);
					if (counts) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
					}
					if (counts) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Replies from the updater service, which records downloads into cache files other than the
	 * current one. These carry KEY and PATH rather than FROM_URI, and a pending key also releases
	 * its slot in activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.tormemex.primex1jt.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.tormemex.primex1jt.extra.KEY");
				if (key == null || key.length() <= 0)
					return;
				String path = intent.getStringExtra("com.tormemex.primex1jt.extra.PATH");
				if (intent.getBooleanExtra("com.tormemex.primex1jt.extra.AUTOPLAY", false)) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.tormemex.primex1jt.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
				}
				// SAVED broadcasts DOWNLOADED whether or not the key is pending; only the pending
				// case removes it from the set and decrements the counter.
				boolean counts = isPending(key);
				if (counts) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					broadcastDownloaded(key, path);
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				else
					broadcastDownloaded(key, path);
				return;
			}
			// CANCELLED and ERROR broadcast nothing and change only the pending set and the
			// counter.
			if ("com.tormemex.primex1jt.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.tormemex.primex1jt.extra.KEY");
				if (key == null || key.length() <= 0)
					return;
				boolean counts = isPending(key);
				if (counts) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
			if ("com.tormemex.primex1jt.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.tormemex.primex1jt.extra.KEY");
				if (key == null || key.length() <= 0)
					return;
				boolean counts = isPending(key);
				if (counts) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Handles the loader's results. Plain results count only for the name being loaded, while
	 * MERGE_AND_DELETE results fold another cache file into the current one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.tormemex.primex1jt.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.tormemex.primex1jt.extra.FILENAME");
				if (filename == null || filename.length() <= 0)
					return;
				if (intent.getBooleanExtra("com.tormemex.primex1jt.extra.MERGE_AND_DELETE", false)) {
					boolean counts = false;
					AudioCacheMap cache = getCache(filename);
					// Skipped when no map was registered under the name or the name is the current
					// file, and then nothing is broadcast.
					if (cache != null && ! filename.equals(currentFileName)) {
						cache.deleteListener = deleteListener;
						cache.statusListener = statusCallback;
						if (cache != currentMap)
							if (currentMap != null)
								cache.merge(currentMap);
						currentMap = cache;
						// The merged map is registered under the current file's name, so the next
						// save writes it there.
						putCache(currentFileName, currentMap);
						// Resolves the source name in the app's private files directory; an absent
						// file skips deletion but the name is still marked and dropped.
						File file = getFileStreamPath(filename);
						final String path = file.getAbsolutePath();
						if (file.exists()) {
							new DeleteFilesTask(new DeleteFilesTask.Listener() {
								@Override
								public final void onFinished(boolean result) {
									if (! result)
										broadcastError(path, getString(R.string.unable_to_delete_file, path));
								}
							}).execute(path);
						}
						// Marked before the background deletion finishes, so isMarkedNotFound
						// reports it at once.
						markNotFound(AudioCacheService.this, filename);
						if (caches != null)
							caches.remove(filename);
						counts = true;
					}
					if (counts) {
						// Stamping the update time makes hasUnsavedChanges true, so the merged
						// result is saved by the next saveIfChanged.
						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				}
				else {
					// A load for a name that is no longer current is ignored and leaves
					// loadingFileName unchanged.
					if (filename.equals(currentFileName)) {
						// With merge true, the map the loader registered absorbs the placeholder
						// map collected since loading began.
						setCurrentFile(filename, true);
						if (filename.equals(queuedFileName))
							queuedFileName = "";
						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
				}
				return;
			}
			if ("com.tormemex.primex1jt.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.tormemex.primex1jt.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
				return;
			}
			// In merge mode the name is only marked not found; otherwise only the name being
			// loaded produces a generic error.
			if ("com.tormemex.primex1jt.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.tormemex.primex1jt.extra.FILENAME");
				if (intent.getBooleanExtra("com.tormemex.primex1jt.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename == null || ! filename.equals(loadingFileName))
					return;
				broadcastGenericError();
				loadingFileName = "";
				return;
			}
			// Merge-mode errors end here without a broadcast.
			if ("com.tormemex.primex1jt.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.tormemex.primex1jt.extra.FILENAME");
				if (intent.getBooleanExtra("com.tormemex.primex1jt.extra.MERGE_AND_DELETE", false))
					return;
				if (filename == null || ! filename.equals(loadingFileName))
					return;
				broadcastGenericError();
				loadingFileName = "";
				return;
			}
		}
	}

	/**
	 * Each outcome for the name being saved clears savingFileName, then starts any load queued
	 * behind the save; replies for other names are ignored. Only SAVED advances lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.tormemex.primex1jt.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.tormemex.primex1jt.extra.FILENAME");
				if (filename == null || ! filename.equals(savingFileName))
					return;
				// Stamped when the save is confirmed; hasUnsavedChanges stays false until a later
				// update.
				lastSaveTime = System.currentTimeMillis();
				Intent outgoing = new Intent();
				outgoing.setAction("com.tormemex.primex1jt.AudioCache.broadcast.SAVED");
				outgoing.addCategory(Intent.CATEGORY_DEFAULT);
				outgoing.putExtra("com.tormemex.primex1jt.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(outgoing);
				savingFileName = "";
				if (queuedFileName == null || queuedFileName.length() <= 0)
					return;
				// savingFileName was cleared just before, otherwise loadCache would park the name
				// in the queue again.
				loadCache(queuedFileName);
				queuedFileName = "";
				return;
			}
			if ("com.tormemex.primex1jt.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.tormemex.primex1jt.extra.FILENAME");
				if (filename == null || ! filename.equals(savingFileName))
					return;
				broadcastCancelled(filename);
				savingFileName = "";
				if (queuedFileName == null || queuedFileName.length() <= 0)
					return;
				loadCache(queuedFileName);
				queuedFileName = "";
				return;
			}
			if ("com.tormemex.primex1jt.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.tormemex.primex1jt.extra.FILENAME");
				if (filename == null || ! filename.equals(savingFileName))
					return;
				broadcastGenericError();
				savingFileName = "";
				if (queuedFileName == null || queuedFileName.length() <= 0)
					return;
				loadCache(queuedFileName);
				queuedFileName = "";
				return;
			}
		}
	}

	private AudioCacheController.StatusListener listener;
	
	/**
	 * Attached to every map the service adopts. Each status change stamps lastUpdateTime, which
	 * marks the cache unsaved, broadcasts STATUS_CHANGE with the status name and URI, and is then
	 * passed on to listener when one is set.
	 */
	private AudioCacheController.StatusListener statusCallback = new AudioCacheController.StatusListener() {
		@Override
		public final void onStatusChanged(String uri, CacheItem.Status newStatus) {
			lastUpdateTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.tormemex.primex1jt.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.tormemex.primex1jt.extra.STATUS", newStatus.name());
			intent.putExtra("com.tormemex.primex1jt.extra.FILE", uri);
			localBroadcastManager.sendBroadcast(intent);
			if (listener != null)
				listener.onStatusChanged(uri, newStatus);
		}
	};
}
