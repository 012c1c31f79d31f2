/*
 * Runs as a foreground IntentService. onCreate posts the ongoing notification, then each intent is
 * handled in turn on the worker thread, and the outcome goes out as a local broadcast whose action
 * ends with the result word. The write is done by AudioCacheMap.write, so a failed save leaves the
 * earlier file in place.
 */
package seven.turkish.music.sh;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * files directory. The result is broadcast as SAVED, ERROR (also when no map is registered), or
 * CANCELLED when the service is stopped before writing, echoing FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA = "seven.turkish.music.sh.extra.";
	/**
	 * Differs from AudioCacheUpdater's id 2, so each service keeps its own notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * Started with startForegroundService, so this service (and AudioCacheUpdater) runs in the
	 * foreground with a small notification on AudioCacheService's "audio_cache" channel.
	 */
	static void startInForeground(final Service service, final int id)
	{
		// A service started with startForegroundService must call startForeground within a short
		// time or the system stops the app. Calling it from onCreate covers every start.
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
			.setOngoing(true)
			.build());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startInForeground(this, NOTIFICATION_ID);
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
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result;
		// Checked only before the write: a stop ahead of this intent skips the save, while a write
		// already under way is not interrupted.
		if (cancelled)
		{
			result = "CANCELLED";
		}
		else if (map == null)
		{
			result = "ERROR";
		}
		else
		{
			try
			{
				map.write(this, filename);
				result = "SAVED";
			}
			catch (IOException ex)
			{
				result = "ERROR";
			}
		}

		final Intent broadcast = new Intent("seven.turkish.music.sh.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
