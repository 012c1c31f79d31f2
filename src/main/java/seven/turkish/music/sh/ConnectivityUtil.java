/*
 * Answers whether the device has a usable network. Both public checks share one lookup, which
 * returns null whenever the application or the connectivity service cannot be reached, and null
 * makes each check false.
 */
package seven.turkish.music.sh;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the device. Callers pass no Context, so the application is taken from the
 * process's ActivityThread.
 */
public final class ConnectivityUtil
{
	private ConnectivityUtil()
	{
	}

	/**
	 * True when the active network is connected.
	 */
	public static boolean isOnline()
	{
		final NetworkInfo info = getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}

	/**
	 * True when there is an active network that can be used, connected or connecting.
	 */
	public static boolean isAvailable()
	{
		final NetworkInfo info = getActiveNetworkInfo();
		return (info != null) && info.isAvailable();
	}

	private static NetworkInfo getActiveNetworkInfo()
	{
		final Context context;
		// Any reflective failure, such as the method being absent, counts as no network rather
		// than throwing.
		try
		{
			context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		}
		catch (ReflectiveOperationException ex)
		{
			return null;
		}
		// A null application also means no network.
		if (context == null)
		{
			return null;
		}
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return (manager != null) ? manager.getActiveNetworkInfo() : null;
	}
}
