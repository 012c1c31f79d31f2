/*
 * Holds per-track cache state as plain package-visible fields that the owning map reads and writes
 * directly; a new item starts as NONE, not persistent, with an empty file name and progress 0.
 */
package seven.turkish.music.sh;

/**
 * One entry of an AudioCacheMap: the download and playback state of a remote track.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	CacheState state = CacheState.NONE;
	/**
	 * True when the downloaded file is kept, i.e. the track is cached.
	 */
	boolean persistent;
	/**
	 * Name of the downloaded file inside the map's directory, "" for none.
	 */
	String fileName = "";
	/**
	 * Playback position in milliseconds.
	 */
	int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
