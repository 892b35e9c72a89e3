/*
 * Only the first path given to execute is used. File.delete returns false when the file is missing
 * or can't be removed, and DeleteCallback turns that false into an error broadcast.
 */
package com.torvevio.turqia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and hands the result to the callback on
 * the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
	private final DeleteCallback callback;
	
	public DeleteFileTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onResult(deleted);
	}
}
