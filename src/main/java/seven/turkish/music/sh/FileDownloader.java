/*
 * Runs queued download requests on the IntentService worker thread, while onStartCommand, on the
 * main thread, first records each uri in the shared downloads map. A CANCEL flips that uri's flag.
 * download checks the flag before it starts and copy checks it after every read, so a queued
 * request ends as CANCELLED without connecting and a running one stops within one buffer.
 * onDestroy sets destroyed, which cancels whatever is still running. Every outcome is reported
 * through result, which copies the request's identifying extras into the broadcast.
 */
package seven.turkish.music.sh;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. The body goes to TO_PATH +
 * ".part", renamed to TO_PATH once complete, so a failed, refused or cancelled download leaves no
 * file. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED,
 * CANCELLED or ERROR (ERROR_MESSAGE), each echoing FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY and AUTOPLAY_INTENT. The CANCEL action (FROM_URI) is handled at once in
 * onStartCommand and stops that uri's download, whether running or still queued.
 */
public class FileDownloader extends IntentService
{
	private static final String EXTRA = "seven.turkish.music.sh.extra.";
	private static final String ACTION_CANCEL = "seven.turkish.music.sh.FileDownloader.action.CANCEL";
	private static final int TIMEOUT_MILLIS = 30000;
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * Uris queued or downloading, mapped to whether a CANCEL asked them to stop.
	 */
	private final Map<String, Boolean> downloads = new ConcurrentHashMap<>();
	/**
	 * Set once in onDestroy and polled by isCancelled from the worker thread, so a download still
	 * copying stops at its next read.
	 */
	private volatile boolean destroyed;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			// Only a uri that is queued or running is marked. The intent still goes to the queue
			// (where it does nothing) so the service stops itself once the queue is empty.
			downloads.replace(fromUri, Boolean.TRUE);
		}
		else
		{
			// Registers the uri before the intent is queued, so a CANCEL that arrives while the
			// request waits already finds it. A second request for the same uri resets the flag to
			// not cancelled.
			downloads.put(fromUri, Boolean.FALSE);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}
		final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		try
		{
			download(intent, fromUri);
		}
		finally
		{
			// Removed whatever the outcome, even when download throws, so a later request for the
			// same uri starts unflagged.
			downloads.remove(fromUri);
		}
	}

	private boolean isCancelled(final String fromUri)
	{
		return destroyed || Boolean.TRUE.equals(downloads.get(fromUri));
	}

	private void download(final Intent request, final String fromUri)
	{
		// Example: request A waits behind B and a CANCEL for A arrives; when A's turn comes this
		// sends CANCELLED and no connection is made.
		if (isCancelled(fromUri))
		{
			broadcast(request, "CANCELLED");
			return;
		}
		broadcast(request, "DOWNLOADING");

		final File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		// OVERWRITE defaults to false, so an existing file is kept and reported as an ERROR, which
		// follows the DOWNLOADING broadcast already sent.
		if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false))
		{
			broadcastError(request, "File exists: " + target);
			return;
		}

		final File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}

			// Any final status other than 200 becomes an ERROR carrying the code and message;
			// returning here still disconnects in the finally block.
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
				return;
			}
			final String mimeType = getMimeType(connection.getContentType());
			final List<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the server's value is normalised, so the refused list must hold lower-case
			// types without parameters: a header of "Text/HTML; charset=utf-8" matches an entry
			// "text/html".
			if ((refused != null) && refused.contains(mimeType))
			{
				broadcastError(request, "Unacceptable content type " + mimeType + ": " + fromUri);
				return;
			}

			// getContentLengthLong gives -1 when the server sends no length, and that -1 is passed
			// on as TOTAL_BYTES.
			if (copy(request, fromUri, connection.getInputStream(), part, connection.getContentLengthLong()))
			{
				// A failed rename throws into the catch below, which deletes the part file and
				// reports ERROR instead of DOWNLOADED.
				if (!part.renameTo(target))
				{
					throw new IOException("Unable to write " + target);
				}
				broadcast(request, "DOWNLOADED");
			}
			else
			{
				part.delete();
				broadcast(request, "CANCELLED");
			}
		}
		catch (IOException ex)
		{
			// Also runs for failures before the part file exists; deleting a missing file simply
			// returns false.
			part.delete();
			broadcastError(request, ex.toString());
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * Copies the body to file with PROGRESS broadcasts at most every PROGRESS_INTERVAL_MILLIS.
	 * Returns false when the download was cancelled.
	 */
	private boolean copy(final Intent request, final String fromUri, final InputStream body, final File file, final long totalBytes) throws IOException
	{
		final byte[] buffer = new byte[16384];
		long progressBytes = 0;
		// Starting at 0 normally makes the first chunk report at once, since elapsedRealtime
		// counts from boot; later reports wait at least 500 ms.
		long lastProgressTime = 0;
		final OutputStream out = new FileOutputStream(file);
		try
		{
			int count;
			while ((count = body.read(buffer)) != -1)
			{
				// Checked before each chunk is written, so a cancel discards at most the chunk
				// just read; the caller deletes the part file.
				if (isCancelled(fromUri))
				{
					return false;
				}
				out.write(buffer, 0, count);
				progressBytes += count;
				final long now = SystemClock.elapsedRealtime();
				if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS)
				{
					lastProgressTime = now;
					final Intent progress = result(request, "PROGRESS");
					progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
					progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
					LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
				}
			}
			// A cancel that lands after the last read still counts, so a complete body can end as
			// CANCELLED.
			return !isCancelled(fromUri);
		}
		finally
		{
			// Both streams are closed on every path, including a cancel return or a write error.
			out.close();
			body.close();
		}
	}

	/**
	 * The type without parameters, in lower case: "text/html; charset=utf-8" gives "text/html".
	 */
	private static String getMimeType(final String contentType)
	{
		if (contentType == null)
		{
			return "";
		}
		final int semicolon = contentType.indexOf(';');
		return ((semicolon >= 0) ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.US);
	}

	private void broadcastError(final Intent request, final String message)
	{
		final Intent broadcast = result(request, "ERROR");
		broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void broadcast(final Intent request, final String name)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, name));
	}

	private Intent result(final Intent request, final String name)
	{
		// The action is a fixed prefix plus the event name, such as the PROGRESS action, so
		// receivers can filter on each event separately.
		final Intent broadcast = new Intent("seven.turkish.music.sh.FileDownloader.broadcast." + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		broadcast.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		broadcast.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		// The cast selects putExtra's Parcelable overload; a missing extra is put as null.
		broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		return broadcast;
	}
}
