/*
 * Keeps each uri's cache entry (state, kept flag, progress, file name) in a HashMap guarded by the
 * object's own monitor. It saves entries to a versioned binary file through AtomicFile and names
 * and deletes the downloaded files under external storage. Listener calls and file deletions run
 * outside the lock. A status change notifies statusListener. Giving an entry a new file starts a
 * FileDeleteTask for the old one, whose result goes to deleteListener.
 */
package seven.turkish.music.sh;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import seven.turkish.music.sh.AudioCacheListener.StatusListener;
import seven.turkish.music.sh.CacheItem.CacheState;

/**
 * The cache entries of one cache file, keyed by track uri. Downloaded files live in
 * getDirectory(); an entry records only the file's name. The map is shared between the main
 * thread and the loader, saver and updater threads, so every access to the entries locks it.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String fromUri, String toPath, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Cache file format version, written first.
	 */
	private static final int VERSION = 1;

	StatusListener statusListener;
	/**
	 * Told when a file the map dropped (an entry given a new file) has been deleted.
	 */
	DeleteListener deleteListener;

	/**
	 * Keyed by the uri string exactly as given, with no normalizing, so differently escaped forms
	 * of one uri are separate entries.
	 */
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(final DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * Takes in the entries of other, the newer map. Its entry replaces this map's one, except that
	 * an entry without a kept file never replaces one with a kept file. The file of a replaced
	 * entry is deleted when the new entry names another one.
	 */
	final void merge(final AudioCacheMap other)
	{
		final Map<String, CacheItem> theirs;
		// other's entries are copied under other's lock and then applied under this lock one at a
		// time. The two monitors are never held together, so two maps merging each other cannot
		// deadlock.
		synchronized (other)
		{
			theirs = new HashMap<>(other.items);
		}
		for (Map.Entry<String, CacheItem> entry : theirs.entrySet())
		{
			final CacheItem their = entry.getValue();
			synchronized (this)
			{
				final CacheItem mine = items.get(entry.getKey());
				// Example: mine is kept with file a.mp3 and theirs is not kept. Mine stays
				// untouched, file name included.
				if ((mine != null) && mine.persistent && !their.persistent)
				{
					continue;
				}
				final CacheItem item = obtain(entry.getKey());
				item.state = their.state;
				item.persistent = their.persistent;
				item.progress = their.progress;
			}
			// Runs after the lock is released, because setPath takes the lock itself and may start
			// a file deletion.
			setPath(entry.getKey(), their.fileName);
		}
	}

	final void setStatus(final String fromUri, final CacheState state)
	{
		synchronized (this)
		{
			// obtain adds an entry when none exists, so setting a status for an unknown uri
			// creates its entry.
			obtain(fromUri).state = state;
		}
		// The listener is read once into a local and called outside the lock, so a callback never
		// runs while it holds the map.
		final StatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(fromUri, state);
		}
	}

	final synchronized void setProgress(final String fromUri, final int progress)
	{
		obtain(fromUri).progress = progress;
	}

	final synchronized void setCached(final String fromUri, final boolean cached)
	{
		obtain(fromUri).persistent = cached;
	}

	final synchronized boolean isCached(final String fromUri)
	{
		final CacheItem item = items.get(fromUri);
		return (item != null) && item.persistent;
	}

	/**
	 * The full path of the uri's file, "" when it has none.
	 */
	final synchronized String getPath(final String fromUri)
	{
		final CacheItem item = items.get(fromUri);
		// The full path is rebuilt from the current getDirectory() on each call. Example: fileName
		// "song.mp3" gives the directory path plus "/song.mp3".
		return ((item == null) || (item.fileName.length() == 0)) ? "" : new File(getDirectory(), item.fileName).getPath();
	}

	/**
	 * Records the file name of path for the uri. When the uri had another file, that file is
	 * deleted, so a new download does not leave the old one behind.
	 */
	final void setPath(final String fromUri, final String path)
	{
		// Only the last path component is stored, so "/x/y/song-1.mp3" records "song-1.mp3".
		// getPath later joins it to getDirectory().
		final String fileName = new File(path).getName();
		// The old path must be read before the new name is stored, or it would already return the
		// new one.
		final String oldPath = getPath(fromUri);
		synchronized (this)
		{
			obtain(fromUri).fileName = fileName;
		}
		// No deletion happens when the name is unchanged (the same file recorded again) or when
		// the old file no longer exists.
		if ((oldPath.length() > 0) && !new File(oldPath).getName().equals(fileName) && new File(oldPath).exists())
		{
			new FileDeleteTask(new FileDeleteTask.DeleteCallback()
			{
				@Override
				public void onComplete(final boolean success)
				{
					// deleteListener is read when the deletion completes, not when it starts, so a
					// listener set in between is the one told.
					final DeleteListener listener = deleteListener;
					if (listener != null)
					{
						listener.onDeleted(fromUri, oldPath, success);
					}
				}
			}).execute(oldPath);
		}
	}

	final String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/seven.turkish.music.sh/cache/audio").getPath();
	}

	/**
	 * A path in the directory named after the uri's last segment, with "-1", "-2"... before the
	 * extension while that name is taken by a file or by another entry.
	 */
	final synchronized String createPath(final String fromUri)
	{
		String name = Uri.parse(fromUri).getLastPathSegment();
		if ((name == null) || (name.length() == 0))
		{
			name = "audio";
		}
		// Replaces each of the characters \ / : * ? " < > | with '_'.
		name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
		final int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading dot in the base. ".mp3" has extension "", and "a.b.mp3" splits
		// into "a.b" and ".mp3".
		final String base = (dot > 0) ? name.substring(0, dot) : name;
		final String extension = (dot > 0) ? name.substring(dot) : "";

		String candidate = name;
		// Example: "song.mp3" exists on disk and another entry uses "song-1.mp3", so the loop
		// returns the path of "song-2.mp3". The name counts as used only once setPath records it.
		for (int n = 1; new File(getDirectory(), candidate).exists() || isFileNameUsed(candidate); n++)
		{
			candidate = base + "-" + n + extension;
		}
		return new File(getDirectory(), candidate).getPath();
	}

	/**
	 * The uri's entry, or a new empty item (not added) when there is none.
	 */
	final synchronized CacheItem getItem(final String fromUri)
	{
		final CacheItem item = items.get(fromUri);
		// The empty item is never stored, so changing it does not change the map.
		return (item != null) ? item : CacheItem.empty();
	}

	final synchronized boolean contains(final String fromUri)
	{
		return items.containsKey(fromUri);
	}

	final synchronized CacheState getState(final String fromUri)
	{
		final CacheItem item = items.get(fromUri);
		// Gives NONE for an unknown uri without adding an entry.
		return (item != null) ? item.state : CacheState.NONE;
	}

	/**
	 * Reads the cache file filename from the app's files directory. Throws FileNotFoundException
	 * when there is none.
	 */
	static AudioCacheMap read(final Context context, final String filename) throws IOException
	{
		final AudioCacheMap map = new AudioCacheMap(null);
		// AtomicFile.openRead first restores the backup left by an interrupted write. When neither
		// file exists it throws FileNotFoundException, which reaches the caller unchanged.
		final DataInputStream in = new DataInputStream(new BufferedInputStream(new AtomicFile(context.getFileStreamPath(filename)).openRead()));
		try
		{
			// File layout: an int version, an int count, then for each entry the uri, state name,
			// kept flag, file name and an int progress. write() uses the same order, and changing
			// one without the other breaks old files.
			if (in.readInt() != VERSION)
			{
				throw new IOException("Unknown cache file version");
			}
			// A count of zero or less reads no entries and gives an empty map.
			for (int count = in.readInt(); count > 0; count--)
			{
				final CacheItem item = new CacheItem();
				final String fromUri = in.readUTF();
				// valueOf throws IllegalArgumentException for a state name that is not in
				// CacheState. The catch below turns it into an IOException, so callers see a
				// single failure type.
				item.state = CacheState.valueOf(in.readUTF());
				item.persistent = in.readBoolean();
				item.fileName = in.readUTF();
				item.progress = in.readInt();
				// Filled without the lock, since no other thread can see this new map yet.
				map.items.put(fromUri, item);
			}
		}
		catch (IllegalArgumentException ex)
		{
			throw new IOException(ex);
		}
		finally
		{
			in.close();
		}
		return map;
	}

	/**
	 * Writes the map to the cache file filename in the app's files directory, replacing it only
	 * once the whole map is written.
	 */
	final void write(final Context context, final String filename) throws IOException
	{
		final AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
		// startWrite moves the existing file to a backup and writes under the real name.
		// finishWrite deletes the backup, and failWrite puts it back, so a failed save leaves the
		// previous contents.
		final FileOutputStream stream = file.startWrite();
		try
		{
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
			// Written under the lock so the count always matches the entries that follow it.
			synchronized (this)
			{
				out.writeInt(VERSION);
				out.writeInt(items.size());
				for (Map.Entry<String, CacheItem> entry : items.entrySet())
				{
					final CacheItem item = entry.getValue();
					out.writeUTF(entry.getKey());
					out.writeUTF(item.state.name());
					out.writeBoolean(item.persistent);
					out.writeUTF(item.fileName);
					out.writeInt(item.progress);
				}
			}
			// Pushes the buffered bytes into the stream before finishWrite syncs and closes it;
			// without this the tail of the file could be lost.
			out.flush();
			file.finishWrite(stream);
		}
		catch (IOException ex)
		{
			file.failWrite(stream);
			throw ex;
		}
	}

	/**
	 * Callers hold the lock. The new entry is stored at once, so later setters on the same uri
	 * update the same object.
	 */
	private CacheItem obtain(final String fromUri)
	{
		CacheItem item = items.get(fromUri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	/**
	 * A linear scan over all entries, run while the caller holds the lock.
	 */
	private boolean isFileNameUsed(final String fileName)
	{
		for (CacheItem item : items.values())
		{
			if (fileName.equals(item.fileName))
			{
				return true;
			}
		}
		return false;
	}
}
