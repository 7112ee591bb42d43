/*
 * Runs AudioCacheService under Robolectric through ServiceHost, which hands the service its
 * intents and collects its local broadcasts, then checks those broadcasts, the files on disk and
 * the item state that follow. Downloads come from an HTTP server on the loopback address that
 * answers every path with the same 20000 bytes. The server labels paths ending in page.mp3 as HTML
 * and all others as MPEG audio. setUp gives each test a fresh host and server, and tearDown
 * finishes the host and stops the server, so a test that replaces its host must finish the old one
 * first. The last test calls AudioCacheMap.merge directly, without the service.
 */
package com.tormemex.primex1jt;

import static com.tormemex.primex1jt.ServiceHost.intent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Shared by the server and the assertions; setUp fills it with (byte) i, so values repeat
	 * every 256 bytes, e.g. index 300 holds 44.
	 */
	private static final byte[] AUDIO = new byte[20000];
	private ServiceHost host;
	private HttpServer server;
	
	@Before
	public void setUp() throws IOException {
		host = new ServiceHost();
		// Port 0 lets the system choose a free port, which url() reads back; a backlog of 0 leaves
		// the queue length at the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The body is still the audio bytes and only the content type differs, so the HTML
			// test can expect the error message to name text/html.
			boolean html = exchange.getRequestURI().getPath().endsWith("page.mp3");
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO);
			}
		});
		server.start();
		// No test sends a request until setUp returns, so the server never writes the array before
		// it is filled.
		for (int i = 0; i < AUDIO.length; i++)
			AUDIO[i] = (byte) i;
	}
	
	@After
	public void tearDown() {
		// Destroys the services and unregisters the receiver before the server goes; stop(0) gives
		// open exchanges no time to finish.
		host.finish();
		server.stop(0);
	}
	
	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}
	
	/**
	 * Waits for the DOWNLOADED whose FROM_URI is this url; ERROR is not awaited, so a failed
	 * download shows up as await's AssertionError after 10 seconds.
	 */
	private AudioCacheService download(String url) throws InterruptedException {
		AudioCacheService service = host.start(intent("com.tormemex.primex1jt.AudioCache.action.DOWNLOAD", "com.tormemex.primex1jt.extra.FROM_URI", url));
		assertEquals(url, host.await("com.tormemex.primex1jt.AudioCache.broadcast.DOWNLOADED").getStringExtra("com.tormemex.primex1jt.extra.FROM_URI"));
		return service;
	}
	
	@Test
	public void bindThenSetAndQueryAnItem() {
		// Binding creates the service when needed without any start command, so these calls go
		// straight to the controller.
		AudioCacheController controller = host.bind();
		controller.setItemStatus("song", CacheItem.Status.QUEUED);
		assertTrue(controller.hasItem("song"));
		assertEquals(CacheItem.Status.QUEUED, controller.getItem("song").getStatus());
		assertFalse(controller.hasItem("other"));
		// A key never set still yields an item, with status READY.
		assertEquals(CacheItem.Status.READY, controller.getItem("other").getStatus());
		// A status alone does not mark an item cached; the next test shows that the flag does.
		assertFalse(controller.isCached("song"));
	}
	
	@Test
	public void setItemChangesTheItemAndBroadcastsTheStatus() throws InterruptedException {
		// The intent helper picks the putExtra overload by value type, so 40 travels as an int and
		// true as a boolean, while the status goes as the enum's name.
		AudioCacheService service = host.start(intent("com.tormemex.primex1jt.AudioCache.action.SET_ITEM", "com.tormemex.primex1jt.extra.FROM_URI", "song",
				"com.tormemex.primex1jt.extra.STATUS", "DOWNLOADING", "com.tormemex.primex1jt.extra.PROGRESS", 40, "com.tormemex.primex1jt.extra.FLAG", true));
		Intent change = host.await("com.tormemex.primex1jt.AudioCache.broadcast.STATUS_CHANGE");
		assertEquals("DOWNLOADING", change.getStringExtra("com.tormemex.primex1jt.extra.STATUS"));
		// The status broadcast names the item in the FILE extra rather than in FROM_URI.
		assertEquals("song", change.getStringExtra("com.tormemex.primex1jt.extra.FILE"));
		assertEquals(CacheItem.Status.DOWNLOADING, service.getItem("song").getStatus());
		assertEquals(40, service.getItem("song").getProgress());
		// The flag alone makes the item count as cached, though no file was downloaded.
		assertTrue(service.isCached("song"));
	}
	
	@Test
	public void downloadCachesTheFileAndSendsTheAutoplayIntent() throws Exception {
		String url = url("a.mp3");
		// The autoplay broadcast is checked through Robolectric's record of the application's
		// broadcasts, since ServiceHost collects only the service's local broadcasts.
		PendingIntent autoplay = PendingIntent.getBroadcast(host.application, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		AudioCacheService service = host.start(intent("com.tormemex.primex1jt.AudioCache.action.DOWNLOAD", "com.tormemex.primex1jt.extra.FROM_URI", url,
				"com.tormemex.primex1jt.extra.AUTOPLAY", true, "com.tormemex.primex1jt.extra.AUTOPLAY_INTENT", autoplay));
		Intent downloaded = host.await("com.tormemex.primex1jt.AudioCache.broadcast.DOWNLOADED");
		String path = service.getItemPath(url);
		assertEquals(path, downloaded.getStringExtra("com.tormemex.primex1jt.extra.TO_PATH"));
		// The cached file must hold all 20000 bytes exactly as served.
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).getStatus());
		List<String> sent = new ArrayList<>();
		for (Intent broadcast : shadowOf(host.application).getBroadcastIntents())
			sent.add(broadcast.getAction());
		assertTrue(sent.contains("test.AUTOPLAY"));
		
		// A second download of the same url is answered from the cache with the same path, and
		// afterwards the service has left the foreground.
		host.start(intent("com.tormemex.primex1jt.AudioCache.action.DOWNLOAD", "com.tormemex.primex1jt.extra.FROM_URI", url));
		assertEquals(path, host.await("com.tormemex.primex1jt.AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra("com.tormemex.primex1jt.extra.TO_PATH"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
	
	@Test
	public void anHtmlAnswerEndsInAnErrorAndNoFile() throws InterruptedException {
		String url = url("page.mp3");
		AudioCacheService service = host.start(intent("com.tormemex.primex1jt.AudioCache.action.DOWNLOAD", "com.tormemex.primex1jt.extra.FROM_URI", url));
		Intent error = host.await("com.tormemex.primex1jt.AudioCache.broadcast.ERROR");
		assertEquals(url, error.getStringExtra("com.tormemex.primex1jt.extra.FILE"));
		assertTrue(error.getStringExtra("com.tormemex.primex1jt.extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, service.getItem(url).getStatus());
		assertFalse(service.isCached(url));
		// Neither the final file nor its .part file may remain after the rejected answer.
		assertFalse(new File(service.getItemPath(url)).exists());
		assertFalse(new File(service.getItemPath(url) + ".part").exists());
	}
	
	@Test
	public void deleteRemovesTheCachedFile() throws InterruptedException {
		String url = url("b.mp3");
		AudioCacheService service = download(url);
		String path = service.getItemPath(url);
		// DELETE takes the url in FROM_URI, and DELETED reports the removed file's path in
		// TO_PATH.
		host.start(intent("com.tormemex.primex1jt.AudioCache.action.DELETE", "com.tormemex.primex1jt.extra.FROM_URI", url));
		assertEquals(path, host.await("com.tormemex.primex1jt.AudioCache.broadcast.DELETED").getStringExtra("com.tormemex.primex1jt.extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
	}
	
	@Test
	public void aSavedCacheFileIsOpenedAgainByStart() throws InterruptedException {
		String url = url("c.mp3");
		host.start(intent("com.tormemex.primex1jt.AudioCache.action.START", "com.tormemex.primex1jt.extra.FILENAME", "saved"));
		String path = download(url).getItemPath(url);
		host.start(intent("com.tormemex.primex1jt.AudioCache.action.SAVE_CACHE", "com.tormemex.primex1jt.extra.FILENAME", "saved"));
		assertEquals("saved", host.await("com.tormemex.primex1jt.AudioCache.broadcast.SAVED").getStringExtra("com.tormemex.primex1jt.extra.FILENAME"));
		host.finish();
		AudioCacheService.putCache("saved", null);
		
		// A new host creates a new service instance, which must report LOADED for the saved name
		// and then know the item at its former path.
		host = new ServiceHost();
		AudioCacheService service = host.start(intent("com.tormemex.primex1jt.AudioCache.action.START", "com.tormemex.primex1jt.extra.FILENAME", "saved"));
		assertEquals("saved", host.await("com.tormemex.primex1jt.AudioCache.broadcast.LOADED").getStringExtra("com.tormemex.primex1jt.extra.FILENAME"));
		assertTrue(service.isCached(url));
		assertEquals(path, service.getItemPath(url));
	}
	
	@Test
	public void loadingAMissingFileEndsInAnError() throws InterruptedException {
		host.start(intent("com.tormemex.primex1jt.AudioCache.action.LOAD_CACHE", "com.tormemex.primex1jt.extra.FILENAME", "missing"));
		host.await("com.tormemex.primex1jt.AudioCache.broadcast.ERROR");
		assertFalse(host.application.getFileStreamPath("missing").exists());
	}
	
	@Test
	public void anOldCacheFileIsMergedAndDeleted() throws InterruptedException {
		host.start(intent("com.tormemex.primex1jt.AudioCache.action.START", "com.tormemex.primex1jt.extra.FILENAME", "old"));
		// With nothing saved under this name yet, START ends in ERROR.
		host.await("com.tormemex.primex1jt.AudioCache.broadcast.ERROR");
		// Both intents are started before the host runs them, in this order, so the item is set
		// before the cache is saved.
		host.start(intent("com.tormemex.primex1jt.AudioCache.action.SET_ITEM", "com.tormemex.primex1jt.extra.FROM_URI", "song", "com.tormemex.primex1jt.extra.FLAG", true),
				intent("com.tormemex.primex1jt.AudioCache.action.SAVE_CACHE"));
		host.await("com.tormemex.primex1jt.AudioCache.broadcast.SAVED");
		File old = host.application.getFileStreamPath("old");
		assertTrue(old.exists());
		AudioCacheService service = host.start(intent("com.tormemex.primex1jt.AudioCache.action.START", "com.tormemex.primex1jt.extra.FILENAME", "current"));
		// Switching to another file leaves the service without the item.
		assertFalse(service.hasItem("song"));
		
		// The loader is a separate service class, so its intent is built directly rather than with
		// intent(), which always targets AudioCacheService.
		host.start(new Intent(host.application, AudioCacheLoader.class).putExtra("com.tormemex.primex1jt.extra.FILENAME", "old")
				.putExtra("com.tormemex.primex1jt.extra.MERGE_AND_DELETE", true));
		assertEquals("old", host.await("com.tormemex.primex1jt.AudioCache.broadcast.LOADED").getStringExtra("com.tormemex.primex1jt.extra.FILENAME"));
		assertTrue(service.isCached("song"));
		assertTrue(AudioCacheService.isMarkedNotFound(service, "old"));
		// The old file may still exist when LOADED arrives, so the host keeps running started
		// services every 5 ms for up to 10 seconds until it is gone.
		for (long deadline = System.currentTimeMillis() + 10000; old.exists() && System.currentTimeMillis() < deadline; Thread.sleep(5))
			host.run();
		assertFalse(old.exists());
	}
	
	@Test
	public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws IOException, InterruptedException {
		String url = url("d.mp3");
		host.start(intent("com.tormemex.primex1jt.AudioCache.action.START", "com.tormemex.primex1jt.extra.FILENAME", "first"));
		// START of the second file is queued behind the DOWNLOAD before anything runs, so the
		// download finishes after the switch.
		AudioCacheService service = host.start(intent("com.tormemex.primex1jt.AudioCache.action.DOWNLOAD", "com.tormemex.primex1jt.extra.FROM_URI", url),
				intent("com.tormemex.primex1jt.AudioCache.action.START", "com.tormemex.primex1jt.extra.FILENAME", "second"));
		Intent downloaded = host.await("com.tormemex.primex1jt.AudioCache.broadcast.DOWNLOADED");
		assertEquals(url, downloaded.getStringExtra("com.tormemex.primex1jt.extra.FROM_URI"));
		// The finished item is recorded in the first file, not in the map the service now holds.
		assertFalse(service.hasItem(url));
		// The map is read straight from the file that the first START named, with no listener.
		AudioCacheMap first = new AudioCacheMap(null);
		first.read(host.application.getFileStreamPath("first"));
		assertTrue(first.isCached(url));
		assertEquals(downloaded.getStringExtra("com.tormemex.primex1jt.extra.TO_PATH"), first.getPath(url));
	}
	
	@Test
	public void mergeDeletesADownloadedFileThatTheNewerItemLeavesBehind() throws IOException {
		File dropped = File.createTempFile("dropped", ".mp3");
		File kept = File.createTempFile("kept", ".mp3");
		List<String> deleted = new ArrayList<>();
		// The older map reports each file it deletes to this listener as key, path and success,
		// collected here as one string per call.
		AudioCacheMap older = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + path + " " + success));
		AudioCacheMap newer = new AudioCacheMap(null);
		// Both maps hold kept at the same path with the downloaded flag, so the merge leaves that
		// file alone.
		for (AudioCacheMap map : new AudioCacheMap[] { older, newer }) {
			map.setPath("kept", kept.getPath());
			map.setDownloaded("kept", true);
		}
		older.setPath("moved", dropped.getPath());
		older.setDownloaded("moved", true);
		// The newer map has moved at another path and without the downloaded flag.
		newer.setPath("moved", "elsewhere.mp3");
		// Merging newer into older takes newer's path for moved and deletes the file older had
		// downloaded for it, reporting that file once with success true.
		older.merge(newer);
		assertEquals("elsewhere.mp3", older.getPath("moved"));
		assertFalse(dropped.exists());
		assertTrue(kept.exists());
		assertEquals(List.of("moved " + dropped.getPath() + " true"), deleted);
	}
}
