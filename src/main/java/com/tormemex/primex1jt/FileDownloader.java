/*
 * Downloads one URL per request to a target path on a worker thread, writing first to a .part file
 * and renaming it into place once the body is complete. Each stage goes out as a local broadcast
 * carrying the request's extras: DOWNLOADING at the start, PROGRESS after every chunk, then one of
 * DOWNLOADED, CANCELLED or ERROR. A volatile flag set in onDestroy is checked between chunks, so a
 * stopped service abandons the transfer.
 */
package com.tormemex.primex1jt;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FileDownloader extends IntentService {
	private volatile boolean destroyed;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
	
	// every broadcast carries the incoming extras back
	private void broadcast(Intent outgoing, Intent incoming) {
		outgoing.addCategory(Intent.CATEGORY_DEFAULT);
		outgoing.putExtras(incoming);
		LocalBroadcastManager.getInstance(this).sendBroadcast(outgoing);
	}
	
	/**
	 * ERROR carries readable text: either an HTTP status line or the exception's toString
	 */
	private void broadcastError(Intent incoming, String errorMessage) {
		Intent outgoing = new Intent("com.tormemex.primex1jt.FileDownloader.broadcast.ERROR");
		outgoing.putExtra("com.tormemex.primex1jt.extra.ERROR_MESSAGE", errorMessage);
		broadcast(outgoing, incoming);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String toPath = intent.getStringExtra("com.tormemex.primex1jt.extra.TO_PATH");
		// sent before connecting, so receivers see DOWNLOADING even for a request that then fails
		broadcast(new Intent("com.tormemex.primex1jt.FileDownloader.broadcast.DOWNLOADING"), intent);
		File file = new File(toPath);
		File partial = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra("com.tormemex.primex1jt.extra.FROM_URI")).openConnection();
			String accept = intent.getStringExtra("com.tormemex.primex1jt.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// getResponseCode performs the request; a code of 400 or above is reported as, e.g.,
			// HTTP 404 Not Found, and no file is written
			int code = connection.getResponseCode();
			if (code >= 400) {
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.tormemex.primex1jt.extra.UNACCEPTABLE_MIME_TYPES");
			// only the media type is compared, trimmed and lowercased, so audio/mpeg; charset=x
			// matches a list entry audio/mpeg; entries must be lowercase to match
			if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
				broadcastError(intent, "Unacceptable content type " + contentType);
				return;
			}
			// -1 when the server sends no length, and receivers get that -1 as TOTAL_BYTES
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) > 0; ) {
					// checked after each read, so a cancel drops the chunk just read and removes
					// the partial file
					if (destroyed) {
						partial.delete();
						broadcast(new Intent("com.tormemex.primex1jt.FileDownloader.broadcast.CANCELLED"), intent);
						return;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					// one PROGRESS per chunk read; with full 8192-byte reads a 20000-byte body
					// reports 8192, 16384, then 20000
					Intent progress = new Intent("com.tormemex.primex1jt.FileDownloader.broadcast.PROGRESS");
					progress.putExtra("com.tormemex.primex1jt.extra.PROGRESS_BYTES", progressBytes);
					progress.putExtra("com.tormemex.primex1jt.extra.TOTAL_BYTES", totalBytes);
					broadcast(progress, intent);
				}
			}
			// the old file is removed first so the download replaces it; a failed rename becomes
			// an IOException so the catch removes the .part file and reports ERROR
			file.delete();
			if (! partial.renameTo(file))
				throw new IOException("Unable to write " + toPath);
			broadcast(new Intent("com.tormemex.primex1jt.FileDownloader.broadcast.DOWNLOADED"), intent);
		}
		catch (IOException e) {
			// also reached on connection failures, when the .part file may not exist yet
			partial.delete();
			broadcastError(intent, e.toString());
		}
		finally {
			// runs on every return path, including the early error and cancel returns
			if (connection != null)
				connection.disconnect();
		}
	}
}
