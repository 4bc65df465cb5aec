package com.bravenix.campursari.mp3.populer;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and tells the listener on the main
 * thread whether it went.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteTaskListener {
		void onDeleted(boolean success);
	}

	private final DeleteTaskListener listener;

	public DeleteTask(DeleteTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onDeleted(success);
	}
}
