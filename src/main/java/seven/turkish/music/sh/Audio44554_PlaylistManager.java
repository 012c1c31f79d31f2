/*
 * An IntentService that handles load, expand, save and cancel requests for a playlist one at a
 * time on its worker thread and reports each outcome by local broadcast. Every step records a
 * PlaylistStatus in the status field and in private SharedPreferences, so the static helpers can
 * query progress from any context. A loaded or expanded playlist is kept in the static
 * sharedPlaylist, which expand and save requests read, so a load or setSharedPlaylist call must
 * come first. Cancel intents are acted on in onStartCommand, before queueing, by flagging
 * whichever loader and builder exist.
 */
package seven.turkish.music.sh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class is responsible for running various playlist-related tasks in the background.
 * It supports loading playlists, expanding playlists, and saving playlists, as well as
 * reporting on the status of the playlist being worked on and giving status reports via
 * the use of Intents and sending the corresponding broadcasts.
 */
public class Audio44554_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "seven.turkish.music.sh.Audio44554.PlaylistManager.";
    private static final String EXTRA_PREFIX = "seven.turkish.music.sh.PlaylistManager.";
    private static final String SHARED_PREFERENCES_NAME = "seven.turkish.music.sh.Audio44554.PlaylistManager";
    /**
     * 86400000 ms is 24 hours. It is used only when a load intent has no MAX_AGE_MILLIS_EXTRA.
     */
    static final long DEFAULT_SHARED_PLAYLIST_MAX_AGE_MILLIS = 86400000L;
    protected static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    public static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    protected static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    protected static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
    protected static final String SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    protected static final String LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    protected static final String EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    protected static final String NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";
    public static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
    protected static final String MAX_AGE_MILLIS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String FILES_RESOURCE_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String TITLES_RESOURCE_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RESOURCE_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RESOURCE_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    protected static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
    /**
     * These three are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read or cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.Builder playlistExpander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate; every broadcast method depends on it being initialised first.
     */
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a single service instance for as long as the process lives;
     * load and expand replace it, and expand and save read it.
     */
    private static Playlist sharedPlaylist;
    protected static final String STATUS_KEY = "STATUS";

    // Static factory - create the intent and return it
    static Intent createLoadIntent(Context context, String filename) {
        // Create an intent to load a playlist with the filename to load
        // and a maximum age of 0
        Intent loadIntent = new Intent(LOAD_ACTION, null, context,
                Audio44554_PlaylistManager.class);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any file that loads is
        // treated as fresh.
        loadIntent.putExtra(FILENAME_EXTRA, filename);
        loadIntent.putExtra(MAX_AGE_MILLIS_EXTRA, 0L);
        return loadIntent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The name is passed to IntentService, which uses it for the worker thread.
     */
    public Audio44554_PlaylistManager() {
        super("Audio44554_PlaylistManager");
    }

    // Load a playlist from the given filename, however any files older
    // than maxAgeMillis should be considered stale, or non-existing,
    // and should be skipped
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long now, age;
        Playlist playlist = null;

        // Try to open the given file and read in the playlist
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus loadStatusError = PlaylistStatus.UNKNOWN;
            try {
				// The time is taken before load so the age is measured against the moment the
				// request started.
				now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load returns null without setting a status, so the caller reports
				// it as cancelled. A failed load returns null with ERROR_LOADING.
				if (playlistLoader.isCancelled()
						|| playlistLoader.loadState == Playlist.PlaylistLoader.LoadState.FAILED) {
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: with maxAgeMillis 86400000 and loadedAt 90000000 ms before now, age is
				// 90000000, which exceeds the limit, so the playlist is reported STALE. A negative
				// age, meaning loadedAt lies after now, is also stale.
				age = now - playlistLoader.loadedAt;
				
				// Verify the file isn't too old
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// Only a load that passes both checks builds a Playlist; it is marked FRESH and
				// handed to AudioService, and the caller also stores it in sharedPlaylist.
				playlist = new Playlist(playlistLoader, this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.setCurrentPlaylist(playlist);
				return playlist;
            } catch (FileNotFoundException fnfe) {
                // Both exception paths fall through to a single setStatus call and return null, so
                // the caller sends a not-loaded broadcast carrying NOT_FOUND or ERROR_LOADING.
                loadStatusError = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
            	ioe.printStackTrace();
                loadStatusError = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(loadStatusError);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // Gives UNKNOWN when no status has been stored yet. valueOf throws
        // IllegalArgumentException if the stored string is not a PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            String statusString = preferences.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    // Broadcast an error message for the given filename and/or playlist ID
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the current status field, so every caller sets the status before
        // calling this.
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    // Save a playlist to the given filename
    private void savePlaylist(Playlist playlist, String filename) {
    	// An empty or null filename, or no playlist, fails immediately with ERROR_SAVING and an
    	// error broadcast, without touching any file.
    	if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is built around the playlist so that its write method can serialise it.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            // The SAVING state lets onStartCommand and onDestroy see that a write is under way.
            playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.SAVING;
            DataOutputStream out = null;
            try {
                // openFileOutput with MODE_PRIVATE creates or replaces the file in the app's
                // private files directory.
                out = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(filename, MODE_PRIVATE)));
                playlistLoader.write(out);
                playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.DONE;
            } catch (IOException ioe) {
                playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.FAILED;
                throw ioe;
            } finally {
                // Flush and close run on both success and failure, and close runs even when flush
                // fails. An IOException from either also reaches the outer catch.
                if (out != null) {
                    try {
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            }
            // Reached only when write, flush and close all succeed; any IOException goes to the
            // catch below, so SAVED and ERROR_SAVING never both occur.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(SAVED_BROADCAST_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before the preferences so the in-process value is current even
        // while the write is pending.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                // commit writes synchronously, so once setStatus returns, readStatus called from
                // another component sees the new value.
                editor.commit();
            }
        }
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status, not the field, so they work from any
        // ContextWrapper without a reference to the running service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING; otherwise a loader still loading or
        // saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.loadState == Playlist.PlaylistLoader.LoadState.LOADING
                    || playlistLoader.loadState == Playlist.PlaylistLoader.LoadState.SAVING) {
                playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            // Only a builder that is running or pending is cancelled; a finished one is left
            // unchanged.
            if (playlistExpander.state == Playlist.Builder.State.RUNNING
                    || playlistExpander.state == Playlist.Builder.State.PENDING) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
            // LOADING is recorded first so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            long ageMillis = intent.getLongExtra(MAX_AGE_MILLIS_EXTRA,
                    DEFAULT_SHARED_PLAYLIST_MAX_AGE_MILLIS);

            // Without a filename there is nothing to load
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist newPlaylist = loadPlaylist(filename, ageMillis);
            // Cancellation is checked after the load returns. The flag, a cancelled loader, or a
            // cancelled builder left by an earlier expand on this instance all end the request as
            // CANCELLED_LOADING.
            if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander
                            .isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (newPlaylist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(LOADED_BROADCAST_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before broadcasting so receivers that react by sending expand or save
                // intents find this playlist.
                sharedPlaylist = newPlaylist;
                broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.playlistId);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(NOT_LOADED_BROADCAST_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // On this path the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
                // loadPlaylist, since cancelled loads were handled above.
                broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist newPlaylist = null;
            // Expansion works on whatever sharedPlaylist holds; without one the request ends in
            // ERROR_EXPANDING with no filename or id.
            Playlist originalPlaylist = getSharedPlaylist();
            if (originalPlaylist != null) {
                String playlistId = originalPlaylist.playlistId;
                // Each extra names a string-array resource; missing extras give 0. The four arrays
                // are read together and passed to withEntries.
                int fileListResource = intent.getIntExtra(
                        FILES_RESOURCE_EXTRA, 0);
                int titleListResource = intent.getIntExtra(
                        TITLES_RESOURCE_EXTRA, 0);
                int descriptionListResource = intent.getIntExtra(
                        DESCRIPTIONS_RESOURCE_EXTRA, 0);
                int trackTypeListResource = intent.getIntExtra(
                        TRACK_TYPES_RESOURCE_EXTRA, 0);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Saving is skipped when the filename is the empty string. A missing filename
                // (null) still passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpansion = !"".equals(filename)
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,
                                false);

                // Check for cancellation before expanding the playlist,
                // and again afterwards

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.playlistId);
                    return;
                } else if (originalPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new builder keeps the original playlist's id and owner class name.
                        playlistExpander = new Playlist.Builder(
                                originalPlaylist.playlistId,
                                originalPlaylist.ownerClassName);
                        if (playlistExpander != null) {
                            String[] urlArray = res
                                    .getStringArray(fileListResource);
                            String[] titleArray = res
                                    .getStringArray(titleListResource);
                            String[] descriptionArray = res
                                    .getStringArray(descriptionListResource);
                            String[] trackTypeArray = res
                                    .getStringArray(trackTypeListResource);
                            // Title, description, url and source are copied from the original, so
                            // the expanded playlist keeps them and gains only the new entries.
                            playlistExpander.title = originalPlaylist.title;
                            playlistExpander.description = originalPlaylist.description;
                            playlistExpander.url = originalPlaylist.url;
                            playlistExpander.source = originalPlaylist.source;
                            newPlaylist = playlistExpander.withEntries(
                                    urlArray, titleArray, descriptionArray,
                                    trackTypeArray).build();
                        }
                    }
                }
                // The builder may be cancelled from onStartCommand or onDestroy while build runs;
                // in that case the built result is discarded.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before the broadcast. sharedPlaylist
                    // is replaced, so a later SAVE_ACTION writes the expanded version.
                    AudioService.setExpandedPlaylist(newPlaylist);
                    if (newPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(EXPANDED_BROADCAST_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = newPlaylist;
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread after the expanded broadcast, and
                    // its SAVING then SAVED or ERROR_SAVING status replaces EXPANDED.
                    if (saveAfterExpansion) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (SAVE_ACTION.equals(action)) {
            // savePlaylist sets SAVING again itself; if sharedPlaylist is null it fails with
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getSharedPlaylist(),
                    intent.getStringExtra(FILENAME_EXTRA));
        } else if (CANCEL_ACTION.equals(action)) {
            // Cancel intents are still queued and reach here, but the work was already done in
            // onStartCommand.
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread before the intent is queued, so it can reach a load or
            // expand that is currently blocking the worker thread. The cancelled flag is never
            // cleared, so any load or expand this instance handles afterwards is reported as
            // cancelled.
            if (CANCEL_ACTION.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any builder still pending
                // or running.
                stopSelf();
            }
        }
        // The superclass queues the intent, including cancel intents, for onHandleIntent and
        // returns the service's restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
