/*
 * Keeps a map of cached audio items for the current cache file and drives the services that
 * download audio and that save, load and update those maps, following their results through local
 * broadcasts. Commands arrive as start intents in onStartCommand or as direct calls through the
 * binder. Four inner receivers, registered in onCreate and unregistered in onDestroy, turn result
 * broadcasts into status changes in cacheMap, the pending set and the active download count, then
 * re-broadcast them under the AudioCache actions. Each status change stamps lastUpdateTime, and
 * isDirty compares that with lastSaveTime to decide when saveIfChanged starts a save. The
 * foreground notification stays up while activeDownloads is above zero.
 */
package seven.turkish.music.sh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import seven.turkish.music.sh.AudioCacheListener.StatusListener;
import seven.turkish.music.sh.AudioCacheMap.DeleteListener;
import seven.turkish.music.sh.CacheItem.CacheState;
import seven.turkish.music.sh.FileDeleteTask.DeleteCallback;

/**
 * One map is current at a time: cacheMap holds the items and currentFile holds the name it is
 * saved and loaded under; the static registry links other names to their maps.
 */
public class AudioCacheService extends Service implements AudioCacheListener
{
	/**
	 * Static, so it is shared by every instance and outlives onDestroy, which clears only the
	 * instance field cacheMap. It is created on the first registerCacheMap call, so it is null
	 * until then; getCacheMap allows for that.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A null receiver means it is not registered: onCreate registers only null receivers and
	 * onDestroy unregisters them and sets them back to null.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Package-private so the inner receivers can use it; it is set in onCreate, so every broadcast
	 * helper needs onCreate to have run first.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;

	/**
	 * Stamped by each status change and after each applied load; the map counts as dirty while
	 * this is later than lastSaveTime. Both start at zero, so nothing is dirty before the first
	 * change.
	 */
	private long lastUpdateTime;
	/**
	 * Stamped only when a SAVED reply matches savingFile. Example: change at 1000 and save reply
	 * at 900 gives dirty; a later reply at 1200 makes it clean.
	 */
	private long lastSaveTime;
	/**
	 * Raised only in download, after the network check; each result path lowers it, clamps it at
	 * zero and, at zero, saves if dirty and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * Name of the save in flight, or empty when none; a repeat save of the same name is dropped
	 * and saver replies for any other name are ignored.
	 */
	private String savingFile;
	/**
	 * Name of the load in flight, or empty when none; it plays the same role for loads and loader
	 * replies as savingFile does for saves.
	 */
	private String loadingFile;

	/**
	 * Fallback name for SAVE_CACHE and LOAD_CACHE commands without a filename. It is also sent
	 * with each download so results can be matched to the map that was current.
	 */
	String currentFile = "";
	/**
	 * A name to load once the running save ends; the saver receiver reads it and loadCache clears
	 * it when it matches.
	 */
	private String queuedFile = "";

	/**
	 * URIs with a download started here or reported as DOWNLOADING. Created on first add and set
	 * back to null when emptied, so null means none; isPending allows for that.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Built once and reused, so progress updates rewrite the same notification and keep its title
	 * and settings.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Optional outside listener; when null, status changes are only broadcast.
	 */
	private StatusListener listener;

	/**
	 * Given to every map this service creates or adopts, so deletions done by a map end in a
	 * DELETED or an ERROR broadcast here.
	 */
	private DeleteListener deleteListener = new DeleteListener()
	{
		@Override
		public final void onDeleted(final String fromUri, final String toPath, final boolean success)
		{
			if (success)
			{
				broadcastDeleted(fromUri, toPath);
			}
			else
			{
				// The resource string is formatted with the path, and the message is sent with the
				// URI so receivers can tell which item failed.
				final String errorMessage = getString(R.string.unable_to_delete_file, toPath);
				broadcastErrorMessage(fromUri, errorMessage);
			}
		}
	};

	/**
	 * Created before onCreate runs; onCreate keeps it unless it is null or the EMPTY map.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	/**
	 * Attached to the current map. Each change stamps lastUpdateTime, broadcasts STATUS_CHANGE,
	 * then forwards to listener.
	 */
	private StatusListener statusChangeListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged(final String fromUri, final CacheState state)
		{
			// This stamp is what makes isDirty true, so saveIfChanged will save after this change.
			lastUpdateTime = System.currentTimeMillis();

			Intent broadcast = new Intent();
			broadcast.setAction("seven.turkish.music.sh.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The state goes out as its enum name, so receivers can turn it back with
			// CacheState.valueOf.
			broadcast.putExtra("seven.turkish.music.sh.extra.STATUS", state.name());
			broadcast.putExtra("seven.turkish.music.sh.extra.FILE", fromUri);
			broadcastManager.sendBroadcast(broadcast);

			if (listener != null)
			{
				listener.onStatusChanged(fromUri, state);
			}
		}
	};

	@Override
	public IBinder onBind(final Intent intent)
	{
		// Each bind gets a new binder wrapping this instance, through which clients call the
		// public methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 26 a notification must name a channel, so the "audio_cache" channel used by
		// getNotificationBuilder is created here before any download can post one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The user-visible name of the channel.
			String channelName = getString(R.string.audio_manager_notification_channel);
			// Low importance shows the notification without sound.
			int importance = NotificationManager.IMPORTANCE_LOW;

			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channelName, importance);

			// Configure the notification channel.
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}
		// Keeps the map set by the field initializer unless it is missing or the EMPTY map.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
		{
			cacheMap = new AudioCacheMap(deleteListener);
		}
		// Without this listener status changes would neither be broadcast nor mark the map dirty.
		cacheMap.statusListener = statusChangeListener;

		// Each receiver is built and registered only while its field is null, so a receiver is
		// registered at most once per instance.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("seven.turkish.music.sh.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("seven.turkish.music.sh.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("seven.turkish.music.sh.FileDownloader.broadcast.PROGRESS");
			filter.addAction("seven.turkish.music.sh.FileDownloader.broadcast.CANCELLED");
			filter.addAction("seven.turkish.music.sh.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("seven.turkish.music.sh.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("seven.turkish.music.sh.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("seven.turkish.music.sh.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Empty means no save is in flight, so the first saveCache call is not dropped.
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("seven.turkish.music.sh.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("seven.turkish.music.sh.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("seven.turkish.music.sh.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("seven.turkish.music.sh.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Empty means no load is in flight.
				loadingFile = "";
			}
		}

		// Hears results from AudioCacheUpdater, which the downloader receiver starts for downloads
		// made for a cache file other than the current one.
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("seven.turkish.music.sh.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("seven.turkish.music.sh.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("seven.turkish.music.sh.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers go first so no result broadcast lands while the map is being released.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Cleared before saveIfChanged, so a save of the same name still running does not
			// block this final save.
			savingFile = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before cacheMap is set to null, because startSave returns at once for a null
		// map.
		saveIfChanged();

		if (cacheMap != null)
		{
			// The map may stay in the static registry after this instance is gone; clearing the
			// listeners stops it from calling back into it.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Every start intent must carry an action, since equals is called on it directly.
		final String action = intent.getAction();

		// START only brings the service up; SET_ITEM is ignored in the same way.
		if (action.equals("seven.turkish.music.sh.AudioCache.action.START"))
		{
			// pass
		}
		else if (action.equals("seven.turkish.music.sh.AudioCache.action.SAVE_CACHE"))
		{
			// A missing or empty name falls back to currentFile; if that is empty too, startSave
			// rejects it and nothing happens.
			String filename = intent.getStringExtra("seven.turkish.music.sh.extra.FILENAME");
			if ((filename == null) || (filename.length() == 0))
			{
				if ((currentFile != null) && (currentFile.length() > 0))
				{
					filename = currentFile;
				}
			}
			// With ONLY_IF_CHANGED set, the save is skipped unless isDirty is true.
			final boolean saveOnlyIfChanged = intent.getBooleanExtra("seven.turkish.music.sh.extra.ONLY_IF_CHANGED", false);
			if (!saveOnlyIfChanged || isDirty())
			{
				saveCache(filename);
			}
		}
		else if (action.equals("seven.turkish.music.sh.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("seven.turkish.music.sh.extra.FILENAME");
			if ((filename == null) || (filename.length() == 0))
			{
				if ((currentFile != null) && (currentFile.length() > 0))
				{
					filename = currentFile;
				}
			}
			loadCache(filename);
		}
		else if (action.equals("seven.turkish.music.sh.AudioCache.action.SET_ITEM"))
		{
			// Not handled here
		}
		else if (action.equals("seven.turkish.music.sh.AudioCache.action.DOWNLOAD"))
		{
			// The result of download is not reported back to the sender of this intent; outcomes
			// arrive as broadcasts.
			final String fromUri = intent.getStringExtra("seven.turkish.music.sh.extra.FROM_URI");

			final boolean overwrite = intent.getBooleanExtra("seven.turkish.music.sh.extra.OVERWRITE", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("seven.turkish.music.sh.extra.AUTOPLAY_INTENT");
			final boolean autoplay = intent.getBooleanExtra("seven.turkish.music.sh.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("seven.turkish.music.sh.AudioCache.action.DELETE"))
		{
			final String fromUri = intent.getStringExtra("seven.turkish.music.sh.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}

		// The system does not restart the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(final Intent intent)
	{
		// Returning true makes later binds call onRebind instead of onBind.
		return true;
	}

	/**
	 * ArraySet ignores duplicates, so adding a URI twice keeps a single entry.
	 */
	private void addPendingDownload(final String fromUri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(fromUri);
	}

	final boolean isPending(final String fromUri)
	{
		return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
	}

	/**
	 * With no map registered under the name, an empty map is created, registered and filled by a
	 * load from disk, and the old map is not merged. Otherwise the registered map is adopted with
	 * this service's listeners and, when asked, the old current map is merged into it. currentFile
	 * is set in both cases.
	 */
	final void setCurrentFile(final String filename, final boolean mergeWithCurrent)
	{
		AudioCacheMap newCacheMap = getCacheMap(filename);
		if (newCacheMap == null)
		{
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = statusChangeListener;
			registerCacheMap(filename, cacheMap);
			loadCache(filename);
		}
		else
		{
			newCacheMap.deleteListener = deleteListener;
			newCacheMap.statusListener = statusChangeListener;
			if (mergeWithCurrent)
			{
				// Если нужно объединить новый кеш с текущим
				if ((cacheMap != null) && (newCacheMap != cacheMap))
				{
					// The old current map is merged into the adopted one; the adopted map then
					// becomes current.
					newCacheMap.merge(cacheMap);
				}
			}
			cacheMap = newCacheMap;
		}
		currentFile = filename;
	}

	/**
	 * Starts AudioCacheLoader for one name; empty names and a repeat of the load already in flight
	 * are dropped.
	 */
	final void loadCache(final String filename)
	{
		if ((filename == null) || (filename.length() <= 0))
		{
			return;
		}

		if (filename.equals(loadingFile))
		{
			// Уже идет загрузка такого файла
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("seven.turkish.music.sh.extra.FILENAME", filename);
		// Set before the service starts, so any second call for this name returns early until a
		// loader reply clears loadingFile.
		loadingFile = filename;
		startService(intent);

		if (filename.equals(queuedFile))
		{
			queuedFile = "";
		}
	}

	/**
	 * Saves the current map under the given name, which need not be currentFile.
	 */
	final void saveCache(final String filename)
	{
		startSave(filename, cacheMap);
	}

	/**
	 * Drops empty names, a null map and a repeat of the save in flight. Example: saveCache("a")
	 * twice in a row starts one save; the second returns at the savingFile check until a SAVED,
	 * CANCELLED or ERROR reply for "a" clears it.
	 */
	private void startSave(final String filename, final AudioCacheMap cacheMap)
	{
		if ((filename == null) || (filename.length() <= 0))
		{
			return;
		}

		if (cacheMap == null)
		{
			return;
		}

		if (filename.equals(savingFile))
		{
			// Уже запущено сохранение такого файла
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map is registered under the name before the saver starts.
		AudioCacheService.registerCacheMap(filename, cacheMap);
		intent.putExtra("seven.turkish.music.sh.extra.FILENAME", filename);
		savingFile = filename;
		// From API 26 this requires the started saver service to call startForeground soon after
		// it starts.
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Lazily builds the one ongoing, alert-once builder on the "audio_cache" channel.
	 */
	final private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * This and the other setters do nothing when cacheMap is null, which is the case only after
	 * onDestroy.
	 */
	public final void setStatus(final String fromUri, final CacheState newStatus)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(fromUri, newStatus);
		}
	}

	/**
	 * Saves under currentFile; with an empty currentFile startSave returns and nothing is saved.
	 */
	private void saveIfChanged()
	{
		if (isDirty())
		{
			startSave(currentFile, cacheMap);
		}
	}

	public final void setProgress(final String fromUri, final int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(fromUri, progress);
		}
	}

	public final void setCacheFlag(final String fromUri, final boolean cached)
	{
		if (cacheMap != null)
		{
			cacheMap.setCached(fromUri, cached);
		}
	}

	/**
	 * Returns true when the URI is already pending, when the cached file still exists, or when a
	 * download starts; returns false when there is no map, the URI is empty or the network is
	 * down. overwrite only skips the cache check.
	 */
	public final boolean download(final String fromUri, final boolean overwrite, final boolean playAfterDownload, final PendingIntent pendingIntent)
	{
		// Checked first, so a repeat request for a URI in flight returns true without a second
		// download, even with overwrite set.
		if (isPending(fromUri))
		{
			return true;
		}

		if (cacheMap == null)
		{
			return false;
		}
		if ((fromUri == null) || (fromUri.length() <= 0))
		{
			return false;
		}

		if (!overwrite)
		{
			// Проверим, есть ли такой файл в каталоге для кэша и, если да, не
			// будем скачивать его снова
			if (cacheMap.isCached(fromUri))
			{
				String toPath = cacheMap.getPath(fromUri);
				// The cached flag alone is not enough; if the file is gone the method falls
				// through and downloads again.
				if (new File(toPath).exists())
				{
					cacheMap.setStatus(fromUri, CacheState.READY);
					Intent messageIntent = new Intent();
					messageIntent.setAction("seven.turkish.music.sh.AudioCache.broadcast.ALREADY_IN_CACHE");
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					messageIntent.putExtra("seven.turkish.music.sh.extra.FROM_URI", fromUri);
					messageIntent.putExtra("seven.turkish.music.sh.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(messageIntent);
					return true;
				}
			}
		}

		// When there is no network nothing is counted, queued or shown.
		if (!ConnectivityUtil.isAvailable())
		{
			return false;
		}

		// Only a download that starts is counted and shown; each result broadcast lowers the count.
		Notification notification = getNotificationBuilder().setContentText("").build();
		activeDownloads++;
		// PROGRESS broadcasts later update this same notification id in place.
		startForeground(R.id.audio_download_notification, notification);

		// Goes through the status listener, so this also marks the map dirty.
		cacheMap.setStatus(fromUri, CacheState.QUEUED);

		// Если каталог для скачивания не существует, создаем его
		final File cacheDirectory = new File(cacheMap.getDirectory());
		// mkdirs returns false when the directory already exists, so its result is not checked.
		cacheDirectory.mkdirs();

		// The path is created and stored in the map first, so the intent below reads the stored
		// path back.
		String toPath = cacheMap.createPath(fromUri);
		cacheMap.setPath(fromUri, toPath);

		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("seven.turkish.music.sh.extra.FROM_URI", fromUri);
		downloadIntent.putExtra("seven.turkish.music.sh.extra.TO_PATH", cacheMap.getPath(fromUri));
		downloadIntent.putExtra("seven.turkish.music.sh.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("seven.turkish.music.sh.extra.AUTOPLAY", playAfterDownload);
		// FileDownloaderReceiver compares this name with currentFile to decide whether the result
		// belongs to the current map.
		downloadIntent.putExtra("seven.turkish.music.sh.extra.AUDIO_CACHE_FILENAME", currentFile);
		downloadIntent.putExtra("seven.turkish.music.sh.extra.TIMESTAMP", System.currentTimeMillis());

		if (pendingIntent != null)
		{
			downloadIntent.putExtra("seven.turkish.music.sh.extra.AUTOPLAY_INTENT", pendingIntent);
		}

		downloadIntent.putExtra("seven.turkish.music.sh.extra.OVERWRITE", false);
		ArrayList<String> mimeTypes = new ArrayList<>();
		mimeTypes.add("text/html");
		downloadIntent.putStringArrayListExtra("seven.turkish.music.sh.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

		startService(downloadIntent);
		// Marks the URI so repeat calls return early at the isPending check.
		addPendingDownload(fromUri);

		return true;
	}

	/**
	 * No overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean startDownload(final String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns false when there is no map, the URI is empty, or the URI is not flagged as cached.
	 * Deleting needs no network. Returns true when the path is empty and nothing is done, when the
	 * file is already gone, or when deletion has started.
	 */
	public final boolean deleteCachedFile(final String fromUri)
	{
		if (cacheMap == null)
		{
			return false;
		}
		if ((fromUri == null) || (fromUri.length() <= 0))
		{
			return false;
		}

		if (!cacheMap.isCached(fromUri))
		{
			return false;
		}

		// An item with no stored path keeps its cached flag and still counts as handled.
		final String toPath = cacheMap.getPath(fromUri);
		if ((toPath == null) || (toPath.length() <= 0))
		{
			return true;
		}

		File file = new File(toPath);
		// A file already gone is unflagged at once, with no DELETED broadcast.
		if (!file.exists())
		{
			cacheMap.setCached(fromUri, false);
			cacheMap.setStatus(fromUri, CacheState.READY);
			return true;
		}

		// Удаливм файл в отдельном потоке (task)
		// The callback keeps this map, because onDestroy may clear the field before the task ends.
		final AudioCacheMap map = cacheMap;
		FileDeleteTask deleteTask = new FileDeleteTask(new DeleteCallback()
		{
			@Override
			public final void onComplete(final boolean success)
			{
				if (success)
				{
					map.setCached(fromUri, false);
					map.setStatus(fromUri, CacheState.READY);
					broadcastDeleted(fromUri, toPath);
				}
				else
				{
					String errorMessage = getString(R.string.unable_to_delete_file, toPath);
					broadcastErrorMessage(fromUri, errorMessage);
				}
			}
		});
		// The callback runs when the task reports its result; the return below does not wait for
		// it.
		deleteTask.execute(toPath);
		return true;
	}

	/**
	 * Returns CacheItem.empty rather than null when there is no map.
	 */
	public final CacheItem getItem(final String fromUri)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	/**
	 * True only when the current map contains the URI; the cached flag and the file on disk are
	 * not checked.
	 */
	public final boolean isDownloaded(final String fromUri)
	{
		if (cacheMap != null)
		{
			return cacheMap.contains(fromUri);
		}
		return false;
	}

	public final boolean isCached(final String fromUri)
	{
		if (cacheMap != null)
		{
			return cacheMap.isCached(fromUri);
		}
		return false;
	}

	/**
	 * Returns an empty string, not null, when there is no map.
	 */
	public final String getFilePath(final String fromUri)
	{
		if (cacheMap != null)
		{
			return cacheMap.getPath(fromUri);
		}
		return "";
	}

	/**
	 * A null map removes the name's entry, since ConcurrentHashMap rejects null values; empty
	 * names are ignored.
	 */
	public static void registerCacheMap(final String filename, final AudioCacheMap cacheMap)
	{
		if ((filename == null) || (filename.length() <= 0))
		{
			return;
		}

		if (cacheMaps == null)
		{
			cacheMaps = new ConcurrentHashMap<>();
		}

		if (cacheMaps != null)
		{
			if (cacheMap != null)
			{
				cacheMaps.put(filename, cacheMap);
			}
			else
			{
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, before any registration, or when the name has no entry.
	 */
	public static AudioCacheMap getCacheMap(final String filename)
	{
		if ((filename == null) || (filename.length() <= 0))
		{
			return null;
		}

		if (cacheMaps != null)
		{
			return cacheMaps.get(filename);
		}

		return null;
	}

	/**
	 * Only status changes and applied loads raise lastUpdateTime, and only matching SAVED replies
	 * raise lastSaveTime.
	 */
	private boolean isDirty()
	{
		return lastUpdateTime > lastSaveTime;
	}

	/**
	 * Stores a true flag under "notfound_" plus the name in the "AudioCacheService" preferences;
	 * apply writes it in the background.
	 */
	private static void markNotFound(final Context context, final String filename)
	{
		if ((filename == null) || (filename.length() <= 0))
		{
			return;
		}

		SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * filename must not be null. An empty name returns false.
	 */
	static boolean isNotFound(final Context context, final String filename)
	{
		boolean notFound = false;
		if (filename.length() > 0)
		{
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			// Reads the flag written by markNotFound, false when it was never set.
			notFound = (settings != null) && settings.getBoolean("notfound_" + filename, false);
		}
		return notFound;
	}

	// Broadcasting results -- BEGIN
	final void broadcastDownloaded(final String fromUri, final String toPath)
	{
		// Tells listeners a download finished, with the source URI and the local path.
		Intent intent = new Intent();
		intent.setAction("seven.turkish.music.sh.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("seven.turkish.music.sh.extra.FROM_URI", fromUri);
		intent.putExtra("seven.turkish.music.sh.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String fromUri, final String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("seven.turkish.music.sh.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("seven.turkish.music.sh.extra.FROM_URI", fromUri);
		intent.putExtra("seven.turkish.music.sh.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(final String fromUri, final String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("seven.turkish.music.sh.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("seven.turkish.music.sh.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("seven.turkish.music.sh.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries no message and an empty FILE extra, so receivers cannot tie it to one item.
	 */
	final void broadcastGenericError()
	{
		Intent intent = new Intent();
		intent.setAction("seven.turkish.music.sh.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("seven.turkish.music.sh.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction("seven.turkish.music.sh.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("seven.turkish.music.sh.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The value goes in FILENAME whether it is a cache file name or a URI.
	 */
	final void broadcastCancelled(final String fromUri)
	{
		Intent intent = new Intent();
		intent.setAction("seven.turkish.music.sh.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("seven.turkish.music.sh.extra.FILENAME", fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	// Broadcasting results -- END

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 * Each action is ignored unless its FILENAME equals savingFile, so late replies for
		 * another save do nothing; all three clear savingFile and then start any queued load.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("seven.turkish.music.sh.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("seven.turkish.music.sh.extra.FILENAME");
				if ((filename == null) || !filename.equals(savingFile))
				{
					return;
				}
				// Stamping here makes isDirty false until the next status change.
				lastSaveTime = System.currentTimeMillis();
				broadcastManager.sendBroadcast(new Intent("seven.turkish.music.sh.AudioCache.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("seven.turkish.music.sh.extra.FILENAME", filename));
				savingFile = "";

				//
				// Если есть очередь на загрузку, загрузим поставленный в
				// нее файл
				//
				if ((queuedFile != null) && (queuedFile.length() > 0))
				{
					// A queued load waits until the save has ended, whatever its outcome.
					loadCache(queuedFile);
					queuedFile = "";
				}
			}
			else if ("seven.turkish.music.sh.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("seven.turkish.music.sh.extra.FILENAME");
				if ((filename == null) || !filename.equals(savingFile))
				{
					return;
				}
				broadcastCancelled(filename);
				savingFile = "";

				//
				// Если есть очередь на загрузку, загрузим поставленный в
				// нее файл
				//
				if ((queuedFile != null) && (queuedFile.length() > 0))
				{
					loadCache(queuedFile);
					queuedFile = "";
				}
			}
			else if ("seven.turkish.music.sh.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("seven.turkish.music.sh.extra.FILENAME");
				if ((filename == null) || !filename.equals(savingFile))
				{
					return;
				}
				broadcastGenericError();
				savingFile = "";

				//
				// Если есть очередь на загрузку, загрузим поставленный в
				// нее файл
				//
				if ((queuedFile != null) && (queuedFile.length() > 0))
				{
					loadCache(queuedFile);
					queuedFile = "";
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		/**
		 * Handles results from AudioCacheUpdater, keyed by the KEY extra; only a pending URI
		 * lowers activeDownloads, so a result for a URI not pending here only re-broadcasts
		 * DOWNLOADED.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("seven.turkish.music.sh.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String fromUri = intent.getStringExtra("seven.turkish.music.sh.extra.KEY");
				if ((fromUri == null) || (fromUri.length() <= 0))
				{
					return;
				}

				final String toPath = intent.getStringExtra("seven.turkish.music.sh.extra.PATH");

				// Если требуется, то запускаем автозапуск после завершения
				// загрузки
				final boolean autoplay = intent.getBooleanExtra("seven.turkish.music.sh.extra.AUTOPLAY", false);
				if (autoplay)
				{
					final PendingIntent pendingIntent = intent.getParcelableExtra("seven.turkish.music.sh.extra.AUTOPLAY_INTENT");
					if (pendingIntent != null)
					{
						try
						{
							// A cancelled PendingIntent throws CanceledException, which is
							// swallowed, so autoplay simply does not happen.
							pendingIntent.send();
						}
						catch (PendingIntent.CanceledException ex)
						{
						}
					}
				}

				if (isPending(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					broadcastDownloaded(fromUri, toPath);
					activeDownloads--;
					// Clamped at zero. Example: two downloads give 2; the first result gives 1 and
					// the notification stays; the second gives 0, saves if dirty, and
					// stopForeground(true) also removes the notification.
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				else
				{
					broadcastDownloaded(fromUri, toPath);
				}
			}
			else if ("seven.turkish.music.sh.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("seven.turkish.music.sh.extra.KEY");
				if ((fromUri == null) || (fromUri.length() <= 0))
				{
					return;
				}

				if (isPending(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("seven.turkish.music.sh.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("seven.turkish.music.sh.extra.KEY");
				if ((fromUri == null) || (fromUri.length() <= 0))
				{
					return;
				}

				if (isPending(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		/**
		 * MERGE_AND_DELETE marks a load whose map is to be merged into the current one and whose
		 * file is then deleted; without it, only a load of currentFile is applied.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("seven.turkish.music.sh.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("seven.turkish.music.sh.extra.FILENAME");
				if ((filename == null) || (0 == filename.length()))
				{
					return;
				}

				final boolean mergeAndDelete = intent.getBooleanExtra("seven.turkish.music.sh.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					// Merging the current file into itself has nothing to do.
					if (filename.equals(currentFile))
					{
						// Это текущий файл, объединять нечего
					}
					else
					{
						// Получаем кэш для загруженного файла. Если кэш не
						// был загружен, то возвращается null
						AudioCacheMap map = getCacheMap(filename);
						if (map != null)
						{
							if (map != null)
							{
								map.deleteListener = deleteListener;
								map.statusListener = statusChangeListener;
								// The current map is merged into the loaded one, which then
								// becomes current and is registered under currentFile; the loaded
								// name's own entry is removed further down.
								if ((map != cacheMap) && (cacheMap != null))
								{
									map.merge(cacheMap);
								}
								cacheMap = map;
								registerCacheMap(currentFile, cacheMap);
							}

							// Удаляем файл кэша
							File fileCache = getFileStreamPath(filename);
							final String pathname = fileCache.getAbsolutePath();
							if (fileCache.exists())
							{
								// The deletion result is not used.
								new FileDeleteTask(new DeleteCallback()
								{
									@Override
									public final void onComplete(final boolean success)
									{
									}
								}).execute(pathname);
							}
							// isNotFound returns true for this name afterwards.
							markNotFound(AudioCacheService.this, filename);

							if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
							{
								cacheMaps.remove(filename);
							}

							// Marks the merged map dirty so the next saveIfChanged writes it under
							// currentFile.
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
				}
				else if (filename.equals(currentFile))
				{
					// Получаем кэш для загруженного файла
					AudioCacheService.this.setCurrentFile(filename, true);
					if (filename.equals(queuedFile))
					{
						queuedFile = "";
					}

					lastUpdateTime = System.currentTimeMillis();
					AudioCacheService.this.broadcastLoaded(filename);
					loadingFile = "";
				}
				// A load of another file is not applied, but it has ended.
				else if (filename.equals(loadingFile))
				{
					loadingFile = "";
				}
			}
			else if ("seven.turkish.music.sh.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String filename = intent.getStringExtra("seven.turkish.music.sh.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("seven.turkish.music.sh.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					// Файл не найден
					markNotFound(AudioCacheService.this, filename);
				}
				else if ((filename != null) && filename.equals(loadingFile))
				{
					AudioCacheService.this.broadcastGenericError();
					loadingFile = "";
				}
			}
			else if ("seven.turkish.music.sh.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("seven.turkish.music.sh.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("seven.turkish.music.sh.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					// Ошибка при объединении игнорируется
				}
				else if ((filename != null) && filename.equals(loadingFile))
				{
					AudioCacheService.this.broadcastGenericError();
					loadingFile = "";
				}
			}
			else if ("seven.turkish.music.sh.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// Only the load in flight is reported as cancelled and cleared.
				final String filename = intent.getStringExtra("seven.turkish.music.sh.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * A result changes cacheMap only when its download was made for currentFile or the map
		 * already has the URI. cacheMap is used without a null check; it is set to null only in
		 * onDestroy, after this receiver is unregistered.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			final String filename = intent.getStringExtra("seven.turkish.music.sh.extra.AUDIO_CACHE_FILENAME");
			final boolean forCurrentFile = (filename != null) && filename.equals(currentFile);

			if ("seven.turkish.music.sh.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra("seven.turkish.music.sh.extra.FROM_URI");
				if ((fromUri != null) && (0 != fromUri.length()))
				{
					if (forCurrentFile || cacheMap.contains(fromUri))
					{
						final String toPath = intent.getStringExtra("seven.turkish.music.sh.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
						// The URI becomes pending without raising activeDownloads; only download
						// raises the count.
						addPendingDownload(fromUri);
						AudioCacheService.this.broadcastManager.sendBroadcast(new Intent("seven.turkish.music.sh.AudioCache.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT).putExtra("seven.turkish.music.sh.extra.FROM_URI", fromUri).putExtra("seven.turkish.music.sh.extra.TO_PATH", toPath));
					}
				}
			}
			if ("seven.turkish.music.sh.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra("seven.turkish.music.sh.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0))
				{
					return;
				}

				if (forCurrentFile || cacheMap.contains(fromUri))
				{
					final String toPath = intent.getStringExtra("seven.turkish.music.sh.extra.TO_PATH");
					// The item is flagged cached before its status turns DOWNLOADED.
					cacheMap.setCached(fromUri, true);
					cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);

					//
					// Если требуется, то запускаем автозапуск после
					// завершения загрузки
					//
					final boolean autoplay = intent.getBooleanExtra("seven.turkish.music.sh.extra.AUTOPLAY", false);
					if (autoplay)
					{
						final PendingIntent pendingIntent = intent.getParcelableExtra("seven.turkish.music.sh.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException ex)
							{
							}
						}
					}

					//
					// Файл был поставлен в очередь на скачивание
					//
					boolean decrementActive = forCurrentFile || isPending(fromUri);

					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					// Передаем о завершении фонового скачивания
					broadcastDownloaded(fromUri, toPath);

					if (decrementActive)
					{
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				// Runs apart from the branch above, so a URI in the current map but downloaded for
				// another cache file updates both. Original extras are copied, plus KEY and PATH;
				// results return through AudioCacheUpdaterReceiver.
				if (!forCurrentFile)
				{
					final String toPath = intent.getStringExtra("seven.turkish.music.sh.extra.TO_PATH");
					if ((filename != null) && (filename.length() > 0) && (fromUri != null) && (fromUri.length() > 0) && (toPath != null) && (toPath.length() > 0))
					{
						Intent updater = new Intent("seven.turkish.music.sh.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						updater.putExtras(intent.getExtras());
						updater.putExtra("seven.turkish.music.sh.extra.AUDIO_CACHE_FILENAME", filename);
						updater.putExtra("seven.turkish.music.sh.extra.KEY", fromUri);
						updater.putExtra("seven.turkish.music.sh.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, updater);
					}
				}
			}
			else if ("seven.turkish.music.sh.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra("seven.turkish.music.sh.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (forCurrentFile || cacheMap.contains(fromUri)))
				{
					// Both default to zero when missing; a zero total gives an empty bar.
					long progressBytes = intent.getLongExtra("seven.turkish.music.sh.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("seven.turkish.music.sh.extra.TOTAL_BYTES", 0);
					String title = "";
					final String path = intent.getStringExtra("seven.turkish.music.sh.extra.TO_PATH");
					if (path != null)
					{
						title = path;
						// Takes the last path segment as title, falling back to a backslash only
						// when there is no slash. Example: "/data/x/song.mp3" has its last slash
						// at 7, so substring(8) gives "song.mp3".
						int cutAt = title.lastIndexOf('/');
						if (cutAt < 0)
						{
							cutAt = title.lastIndexOf('\\');
						}
						if (cutAt >= 0)
						{
							title = title.substring(++cutAt);
						}
					}
					// The same id as startForeground, so the foreground notification is updated in
					// place.
					Notification notification = getNotificationBuilder().setContentText(title).setProgress((int) totalBytes, (int) progressBytes, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("seven.turkish.music.sh.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("seven.turkish.music.sh.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0))
				{
					return;
				}

				if (forCurrentFile || cacheMap.contains(fromUri))
				{
					// Status is set for any matching URI; the count drops only for the current
					// file or a pending URI.
					cacheMap.setStatus(fromUri, CacheState.CANCELLED);

					final boolean decrementActive = forCurrentFile || isPending(fromUri);
					if (decrementActive)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("seven.turkish.music.sh.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("seven.turkish.music.sh.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0))
				{
					return;
				}

				if (forCurrentFile || cacheMap.contains(fromUri))
				{
					cacheMap.setStatus(fromUri, CacheState.ERROR);

					// A non-empty message goes out with the URI; otherwise a generic error with no
					// item is sent.
					final String errorMessage = intent.getStringExtra("seven.turkish.music.sh.extra.ERROR_MESSAGE");

					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						broadcastErrorMessage(fromUri, errorMessage);
					}
					else
					{
						AudioCacheService.this.broadcastGenericError();
					}

					final boolean decrementActive = forCurrentFile || isPending(fromUri);
					if (decrementActive)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
