/*
 * Records one finished download in a cache file and saves it, running as a foreground
 * IntentService with AudioCacheSaver's notification setup. It prefers the map registered with
 * AudioCacheService, so the in-memory entries and the file stay in step. Otherwise it builds a map
 * from disk or from scratch, which is saved but not registered. The autoplay extras are only
 * passed through to whoever receives the result.
 */
package seven.turkish.music.sh;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import seven.turkish.music.sh.CacheItem.CacheState;

/**
 * SET_DOWNLOADED marks KEY as downloaded and cached at PATH in the cache file
 * AUDIO_CACHE_FILENAME (its registered map, else the file read from disk, else a new map) and
 * saves that file. The result is broadcast as SAVED, ERROR, or CANCELLED when the service is
 * stopped before the update, echoing KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String EXTRA = "seven.turkish.music.sh.extra.";
	private static final int NOTIFICATION_ID = 2;

	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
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
		// Intents with any other action are dropped without sending any broadcast.
		if (!"seven.turkish.music.sh.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA + "KEY");
		final String path = intent.getStringExtra(EXTRA + "PATH");
		String result;
		if (cancelled)
		{
			result = "CANCELLED";
		}
		else
		{
			try
			{
				// A registered map is changed in place, so readers of that map, such as
				// AudioService.getDownloadedPath, see the download at once.
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null)
				{
					try
					{
						map = AudioCacheMap.read(this, filename);
					}
					catch (FileNotFoundException ex)
					{
						// Only a missing file starts an empty map. A bad version or unreadable
						// data ends in ERROR with nothing written, so that file is not
						// overwritten.
						map = new AudioCacheMap(null);
					}
				}
				// The path is set first so a different old file gets deleted, then the kept flag.
				// The status comes last because it notifies the status listener once the entry is
				// complete.
				map.setPath(key, path);
				map.setCached(key, true);
				map.setStatus(key, CacheState.DOWNLOADED);
				// Writes the whole map, including changes other threads have made to a registered
				// map.
				map.write(this, filename);
				result = "SAVED";
			}
			catch (IOException ex)
			{
				result = "ERROR";
			}
		}

		final Intent broadcast = new Intent("seven.turkish.music.sh.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "KEY", key);
		broadcast.putExtra(EXTRA + "PATH", path);
		broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		// The cast picks the putExtra(String, Parcelable) overload; a missing extra is put as
		// null.
		broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
