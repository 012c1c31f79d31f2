/*
 * Owns one MediaPlayer that is created on first use, reset between tracks and released in
 * onDestroy. It also holds a Playlist whose current index and playerState it keeps in step with
 * its own state. Start commands drive play, pause, stop and skipping. A PLAY naming a list the
 * service does not hold either takes the list last published in sKnownPlaylist or asks the
 * playlist manager to load it, and starts once the load broadcast arrives. Remote tracks play from
 * their downloaded file when the audio cache holds one and stream otherwise. Asset tracks are
 * opened from the playlist's audio folder.
 */
package seven.turkish.music.sh;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the Playlist it is handed with a MediaPlayer. Activities bind to it to read
 * its state and start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; every change is
 * reported through local broadcasts (STATE_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, ERROR).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped means nothing is loaded, Preparing means prepareAsync is pending, and Playing and
     * Paused both mean a prepared track.
     */
    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "seven.turkish.music.sh.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";

    /** The cache file whose downloaded tracks are played instead of streaming them. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The list the playlist manager last loaded or expanded. It is written on the manager's
     * thread and read here when a PLAY names a list this service does not hold.
     */
    private static volatile Playlist sKnownPlaylist;

    /**
     * Position in ms the next prepared track starts at. It is used once and then reset to 0.
     */
    int savedPosition;

    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    /** Whether a track starts as soon as it is prepared; a prepared track otherwise waits paused. */
    private boolean playWhenReady;
    /**
     * True when the current remote track had no cached file and its uri went to the player; it is
     * reset for each track.
     */
    private boolean streaming;
    /** The item in the player, null when it holds none. */
    private AudioItem loadedItem;
    /**
     * Set in onCreate. Everything sent through send() reaches only receivers inside this app.
     */
    private LocalBroadcastManager broadcastManager;

    /** Id and track of a PLAY that waits for its list to be loaded by the playlist manager. */
    private String pendingPlaylistId;
    private int pendingIndex;
    /**
     * Registered at most once in the service's life, on the first wait that carries a manager
     * prefix, and removed in onDestroy.
     */
    private BroadcastReceiver loadReceiver;

    /**
     * Both setters write the same field, so whichever list was published last is the one a PLAY
     * can take over.
     */
    static void setCurrentPlaylist(Playlist loaded) {
        sKnownPlaylist = loaded;
    }

    static void setExpandedPlaylist(Playlist expanded) {
        sKnownPlaylist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action and only clears a pending PLAY.
        String action = intent != null ? intent.getAction() : null;
        // Any command drops a PLAY still waiting for its list; a new wait sets it again.
        pendingPlaylistId = null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playIndex(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playIndex(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        // START_NOT_STICKY means that if the process is killed, the service is not recreated until
        // a new command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        setState(PlayerState.Stopped);
        super.onDestroy();
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: the service holds list "a" and PLAY names "b". If sKnownPlaylist holds "b", it
        // is taken at once; otherwise the load is requested and this PLAY waits for it.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            Playlist known = sKnownPlaylist;
            if (known == null || !playlistId.equals(known.playlistId)) {
                waitForPlaylist(playlistId, index, intent);
                return;
            }
            setPlaylist(known);
        }
        // With no list held and none adopted, the PLAY is ignored.
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // A PLAY without an index plays the list's current track; a negative current index
            // gives 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // equals compares every field, so an item with a changed title counts as a different track
        // and is loaded again.
        if (loadedItem != null && loadedItem.equals(playlist.getItem(index))) {
            // The track asked for is the one in the player: resume it, or let it go on.
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
                return;
            }
            if (state == PlayerState.Preparing) {
                playWhenReady = true;
                return;
            }
            if (state == PlayerState.Playing) {
                return;
            }
        }
        // Reached for a different track, or for the same one while Stopped, which reloads it from
        // the start.
        playIndex(index);
    }

    /** Asks the playlist manager to load the list with the intent's PendingIntent. */
    private void waitForPlaylist(String playlistId, int index, Intent intent) {
        // onStartCommand clears these for every later command, after which the load broadcast is
        // ignored.
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a manager prefix no receiver is registered, so the load broadcast is never heard
        // and only a later command ends the wait.
        if (loadReceiver == null && managerPrefix != null) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent loaded) {
                    // The broadcast's contents are not read. It only triggers a check that the
                    // published list matches the id still pending, so loads of other lists and
                    // stale loads are ignored.
                    Playlist known = sKnownPlaylist;
                    if (pendingPlaylistId != null && known != null
                            && pendingPlaylistId.equals(known.playlistId)) {
                        pendingPlaylistId = null;
                        setPlaylist(known);
                        // A negative pending index means none was given, so play starts at the
                        // first track.
                        playIndex(pendingIndex < 0 ? 0 : pendingIndex);
                    }
                }
            };
            broadcastManager.registerReceiver(loadReceiver, filter);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent ends the wait at once and is reported as a playback
                // failure.
                pendingPlaylistId = null;
                fail(e.toString());
            }
        }
    }

    private void pause() {
        // While Preparing, clearing playWhenReady makes onPrepared leave the track Paused instead
        // of starting it. In other states pause does nothing.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            playWhenReady = false;
        }
    }

    private void stop() {
        if (player != null) {
            // reset returns the player to idle but keeps it for the next track.
            player.reset();
        }
        loadedItem = null;
        setState(PlayerState.Stopped);
    }

    /** Prepares the list's track at index and starts it once prepared; an invalid index stops. */
    private void playIndex(int index) {
        // Besides out-of-range indexes, onCompletion passes -1 when there is no list, and both
        // stop playback.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);

        // The track and text broadcasts go out before preparing, so screens update even when the
        // source then fails.
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        send(trackChanged);
        Intent textChanged = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        send(textChanged);

        // Listeners are attached once, when the player is created; reset keeps them.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // setDataSource is only valid on an idle player, so a player already in use is reset
            // first.
            player.reset();
        }
        try {
            streaming = false;
            if (item.isAsset()) {
                // Example: audioFolder "audio" and uri "intro.mp3" open the asset
                // "audio/intro.mp3". Closing the descriptor right after setDataSource is allowed,
                // because the player keeps its own reference.
                AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A uri that is neither an asset nor remote, such as an absolute path, is passed
                // to the player unchanged.
                String path = item.isRemote() ? getDownloadedPath(item.uri) : item.uri;
                streaming = path == null;
                player.setDataSource(streaming ? item.uri : path);
            }
            loadedItem = item;
            // Every new track starts when prepared, unless pause or setPlayWhenReady(false) clears
            // this before onPrepared runs.
            playWhenReady = true;
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Resetting after a failure puts the player back to idle, so the next playIndex can
            // set a source.
            player.reset();
            fail(e.toString());
        }
    }

    /** The downloaded file of a remote track, or null when the cache does not hold one. */
    static String getDownloadedPath(String uri) {
        // Only the map already registered under this name is consulted; nothing is loaded here.
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (map != null && map.isCached(uri)) {
            String path = map.getPath(uri);
            // A kept entry whose file no longer exists falls back to streaming.
            if (path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /** Goes Stopped and reports the failure of the current track. */
    private void fail(String detail) {
        loadedItem = null;
        setState(PlayerState.Stopped);
        Intent error = new Intent(BROADCAST_ERROR);
        // The message names the current item's title, its uri, or the no_track text.
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, getNowPlayingText()));
        send(error);
        Log.w("AudioService", detail);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Seeks before starting, so the track begins at the saved point. Example: seekTo(30000)
        // while Stopped makes the next prepared track begin at 30 s.
        if (savedPosition > 0) {
            mp.seekTo(savedPosition);
            savedPosition = 0;
        }
        if (playWhenReady) {
            mp.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's next decides the following index; an invalid result stops playback
        // through playIndex.
        playIndex(playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        mp.reset();
        fail("MediaPlayer error " + what + ", " + extra);
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist, so whoever holds the list sees the player state without
            // binding.
            playlist.playerState = newState;
        }
        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, newState.name());
        send(changed);
    }

    private void send(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filters, since a filter matches only
        // intents whose categories it all contains.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        // The old list is marked Stopped so it no longer shows this service's state, and the new
        // one takes on the current state. Setting the same list again keeps its state.
        if (playlist != null && playlist != newPlaylist) {
            playlist.playerState = PlayerState.Stopped;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True once the current track is prepared, playing or paused. */
    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** True while the current track plays from its remote uri rather than a local file. */
    public boolean isStreaming() {
        return streaming;
    }

    public int getCurrentPosition() {
        // Gives -1 when nothing is prepared; the player is only asked once a track is prepared.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Seeks the prepared track, or sets where the next prepared track starts. */
    public void seekTo(int position) {
        // While nothing is prepared the position is only stored. onPrepared applies it and no
        // POSITION_CHANGED is sent.
        if (!isPrepared()) {
            savedPosition = position;
            return;
        }
        player.seekTo(position);
        Intent moved = new Intent(BROADCAST_POSITION_CHANGED);
        moved.putExtra(EXTRA_SEEK_POSITION, position);
        send(moved);
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** The current item's title, else its uri, else the no_track text. */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return getString(R.string.no_track);
        }
        // An empty or null title falls back to the uri.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored when no list is held; the getters below give OFF and SEQUENTIAL in that case.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
