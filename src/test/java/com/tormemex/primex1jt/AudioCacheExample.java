package com.tormemex.primex1jt;

import static com.tormemex.primex1jt.ServiceHost.intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: mvn -q test -Dtest=AudioCacheExample -Dfile=NAME -Durls=URL,URL
 * opens the cache file NAME, downloads each url into the cache, saves the cache and prints every
 * AudioCache.broadcast.* that the service sends. ServiceHost does the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
	@Test
	public void run() throws InterruptedException {
		ServiceHost host = new ServiceHost();
		host.print = true;
		host.start(intent("com.tormemex.primex1jt.AudioCache.action.START", "com.tormemex.primex1jt.extra.FILENAME", System.getProperty("file", "example")));
		// A file name with no file yet ends in ERROR rather than LOADED, so either one lets the
		// run go on.
		host.await("com.tormemex.primex1jt.AudioCache.broadcast.LOADED", "com.tormemex.primex1jt.AudioCache.broadcast.ERROR");
		String[] urls = System.getProperty("urls", "").split(",");
		for (String url : urls)
			if (url.length() > 0)
				host.start(intent("com.tormemex.primex1jt.AudioCache.action.DOWNLOAD", "com.tormemex.primex1jt.extra.FROM_URI", url));
		// One await per url: each returns the next outcome broadcast after the last one returned,
		// whichever url that outcome belongs to.
		for (String url : urls)
			if (url.length() > 0)
				host.await("com.tormemex.primex1jt.AudioCache.broadcast.DOWNLOADED", "com.tormemex.primex1jt.AudioCache.broadcast.ALREADY_IN_CACHE", "com.tormemex.primex1jt.AudioCache.broadcast.ERROR");
		host.start(intent("com.tormemex.primex1jt.AudioCache.action.SAVE_CACHE"));
		host.await("com.tormemex.primex1jt.AudioCache.broadcast.SAVED", "com.tormemex.primex1jt.AudioCache.broadcast.ERROR");
		host.finish();
	}
}
