/*
 * Runs the deletions on AsyncTask's background thread and reports one combined result to the
 * callback on the main thread through onPostExecute.
 */
package seven.turkish.music.sh;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread. Success means none of them exists
 * afterwards.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(final DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths)
	{
		boolean success = true;
		for (String path : paths)
		{
			final File file = new File(path);
			file.delete();
			// Checks whether the file still exists rather than using delete()'s return, so a path
			// that was already missing counts as success; with no paths the result is true.
			success &= !file.exists();
		}
		return success;
	}

	@Override
	protected void onPostExecute(final Boolean success)
	{
		callback.onComplete(success);
	}
}
