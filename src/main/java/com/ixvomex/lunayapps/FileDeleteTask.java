package com.ixvomex.lunayapps;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and tells its callback on the main
 * thread whether they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			final File file = new File(path);
			deleted &= file.delete() || !file.exists();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (callback != null) {
			callback.onResult(deleted);
		}
	}
}
