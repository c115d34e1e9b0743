package com.elrerex.kirkfranklinsongs;

import android.os.AsyncTask;

/**
 * Deletes files in the background, then calls back. SKELETON: to be completed.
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
		return false;
	}
}
