package com.elrerex.kirkfranklinsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background, then calls back on the main thread: success when every file
 * is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onComplete(boolean success);
	}

	private final Callback callback;

	public FileDeleter(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths)
		{
			File file = new File(path);
			// A failed delete of a file that no longer exists still counts as success; only a file
			// left behind fails the run.
			if (!file.delete() && file.exists())
				success = false;
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		// Without a callback the files are still deleted, with no report.
		if (callback != null)
			callback.onComplete(success);
	}
}
