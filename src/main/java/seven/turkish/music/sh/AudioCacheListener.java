/*
 * Holds the callback that AudioCacheMap calls when a track's cache state changes.
 */
package seven.turkish.music.sh;

/**
 * Marks a listener of the audio cache.
 */
public interface AudioCacheListener
{
	interface StatusListener
	{
		void onStatusChanged(String fromUri, CacheItem.CacheState state);
	}
}
