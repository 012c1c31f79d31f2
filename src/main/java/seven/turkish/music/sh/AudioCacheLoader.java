/*
 * Runs on IntentService's single worker thread and handles one intent at a time. A stop while the
 * file is being read discards the map instead of registering it.
 */
package seven.turkish.music.sh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (FILENAME) from the app's files directory and registers its map with
 * AudioCacheService under that name. The result is broadcast as LOADED, FILE_NOT_FOUND, ERROR,
 * or CANCELLED when the service is stopped meanwhile, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String EXTRA = "seven.turkish.music.sh.extra.";

	/**
	 * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result;
		try
		{
			final AudioCacheMap map = AudioCacheMap.read(this, filename);
			// Checked after the read, so a stop that happens during the slow read keeps the map
			// from being registered.
			if (cancelled)
			{
				result = "CANCELLED";
			}
			else
			{
				AudioCacheService.registerCacheMap(filename, map);
				result = "LOADED";
			}
		}
		catch (FileNotFoundException ex)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException ex)
		{
			result = "ERROR";
		}

		// The result word ends the action, so receivers filter on each outcome separately.
		final Intent broadcast = new Intent("seven.turkish.music.sh.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		// MERGE_AND_DELETE is only passed through here; this service does not act on it.
		broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
