package com.tormemex.primex1jt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part under Robolectric, which does not run the services that the app starts:
 * creates each started service once and hands it its intents, idles the main looper, and
 * collects every AudioCache.broadcast.* that the service sends.
 */
final class ServiceHost extends BroadcastReceiver {
	final Application application = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private int received;
	private int startId;
	boolean print;
	
	ServiceHost() {
		// Set before any service is created, so the cache finds external storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter();
		// Only these actions are collected; await can never see an action that is left out here.
		for (String action : new String[] { "com.tormemex.primex1jt.AudioCache.broadcast.DOWNLOADING",
				"com.tormemex.primex1jt.AudioCache.broadcast.DOWNLOADED", "com.tormemex.primex1jt.AudioCache.broadcast.ALREADY_IN_CACHE",
				"com.tormemex.primex1jt.AudioCache.broadcast.DELETED", "com.tormemex.primex1jt.AudioCache.broadcast.LOADED",
				"com.tormemex.primex1jt.AudioCache.broadcast.SAVED", "com.tormemex.primex1jt.AudioCache.broadcast.CANCELLED",
				"com.tormemex.primex1jt.AudioCache.broadcast.ERROR", "com.tormemex.primex1jt.AudioCache.broadcast.STATUS_CHANGE" })
			filter.addAction(action);
		// An intent filter matches only if it lists every category the broadcast carries, so the
		// default category is added.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(application).registerReceiver(this, filter);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		broadcasts.add(intent);
		if (print)
			System.out.println(intent.getAction() + " " + intent.getExtras());
	}
	
	/** An intent for AudioCacheService with the action and the extras, given as name, value, ... */
	static Intent intent(String action, Object... extras) {
		Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
		// Extras come in name, value pairs. Boolean and Integer are tested before Parcelable, and
		// any other value is cast to String, so other types fail.
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Boolean)
				intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
			else if (extras[i + 1] instanceof Integer)
				intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
			else if (extras[i + 1] instanceof Parcelable)
				intent.putExtra((String) extras[i], (Parcelable) extras[i + 1]);
			else
				intent.putExtra((String) extras[i], (String) extras[i + 1]);
		}
		return intent;
	}
	
	/** Starts the services as the app does, one after the other, and runs what follows. */
	AudioCacheService start(Intent... intents) {
		for (Intent intent : intents)
			application.startService(intent);
		run();
		return service(AudioCacheService.class);
	}
	
	/** Binds AudioCacheService as the app does, creating it when it is not running. */
	@SuppressWarnings("unchecked")
	AudioCacheController bind() {
		if (! services.containsKey(AudioCacheService.class))
			services.put(AudioCacheService.class, Robolectric.buildService(AudioCacheService.class).create());
		Intent intent = new Intent(application, AudioCacheService.class);
		return ((ServiceBinder<AudioCacheController>) service(AudioCacheService.class).onBind(intent)).getService();
	}
	
	<T extends Service> T service(Class<T> serviceClass) {
		return serviceClass.cast(services.get(serviceClass).get());
	}
	
	/** Runs each service that has been started until nothing is left to start. */
	void run() {
		shadowOf(Looper.getMainLooper()).idle();
		// Each service class gets one instance, created with its first intent. Later intents go to
		// that instance with a start id that counts up across all services. Idling after each
		// command lets what it posted run before the next one.
		for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
			ServiceController<? extends Service> controller = services.get(classOf(intent));
			if (controller == null) {
				controller = Robolectric.buildService(classOf(intent), intent).create();
				services.put(classOf(intent), controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
	
	private static Class<? extends Service> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		}
		catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
	
	/** Runs the started services until one of the actions is broadcast after the last one awaited; returns it. */
	Intent await(String... actions) throws InterruptedException {
		// received outlives the call: broadcasts passed over while waiting are consumed and never
		// returned by a later await. The sleep gives worker threads time between rounds.
		for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline; Thread.sleep(5)) {
			run();
			while (received < broadcasts.size()) {
				Intent intent = broadcasts.get(received++);
				if (Arrays.asList(actions).contains(intent.getAction()))
					return intent;
			}
		}
		throw new AssertionError("no broadcast of " + Arrays.toString(actions));
	}
	
	/** Destroys the services, as the host does when the app is gone, and stops listening. */
	void finish() {
		for (ServiceController<? extends Service> controller : services.values())
			controller.destroy();
		services.clear();
		// Pending starts are dropped and the receiver removed, so a new host starts clean and this
		// one stops collecting.
		shadowOf(application).clearStartedServices();
		LocalBroadcastManager.getInstance(application).unregisterReceiver(this);
	}
}
