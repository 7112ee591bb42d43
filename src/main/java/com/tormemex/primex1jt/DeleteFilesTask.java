/*
 * Deletes the given paths on a background thread and tells an optional listener on the main thread
 * whether each existing file was removed.
 */
package com.tormemex.primex1jt;

import android.os.AsyncTask;

import java.io.File;

public class DeleteFilesTask extends AsyncTask<String, Void, Boolean> {
	public interface Listener {
		void onFinished(boolean result);
	}
	
	private final Listener listener;
	
	public DeleteFilesTask(Listener listener) {
		this.listener = listener;
	}
	
	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			File file = new File(path);
			// missing files count as success; one failed delete makes the result false, but later
			// paths are still tried; with no paths the result is true
			if (file.exists() && ! file.delete())
				result = false;
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if (listener != null)
			listener.onFinished(result);
	}
}
