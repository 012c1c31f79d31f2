/*
 * Shows a list of audio tracks with playback, shuffle and repeat controls, playing them through a
 * bound AudioService and showing download states kept by a bound AudioCacheService. onCreate
 * builds the playlist from resource arrays or asks the playlist manager service to load or expand
 * it; onStart binds both services and registers local broadcast receivers, and onStop undoes this,
 * so service calls sit behind null or connection checks. The receivers feed player, cache,
 * ringtone and playlist manager results back into the playlist, the controls and the rows. Context
 * menu actions start downloads, open a track info dialog filled by lookup tasks, or set tones
 * after settings and storage permission checks.
 */
package seven.turkish.music.sh;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own listener for control clicks, row clicks and row context menus, so
 * onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected all share the same
 * playlist, audioService and cacheService fields.
 */
public class Audio44554 extends AndromoActivity implements View.OnClickListener,
        TrackAdapter.ItemClickListener, TrackAdapter.ContextMenuListener {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; renaming one on only
     * one side silently drops that value across a configuration change.
     */
    static final String INSTANCE_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String INSTANCE_STATE_LAST_BAD_7_HTML = "LastBad7Html";
    static final String INSTANCE_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String INSTANCE_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String INSTANCE_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String INSTANCE_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String INSTANCE_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String INSTANCE_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String INSTANCE_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String INSTANCE_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final String INSTANCE_STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    static final String INSTANCE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static final String INSTANCE_STATE_STATUS_TEXT = "StatusText";

    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds each dialog
     * once and onPrepareDialog fills it on every showing.
     */
    private static final int DIALOG_SHOWING_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean sKeepSeekBar = true;

    /**
     * Static, so every instance of this activity in the process shares one cached answer for
     * isUpNavigationEnabled.
     */
    private static AndromoActivity.SharedState sSharedState = new AndromoActivity.SharedState();

    /**
     * Returned by getActivityType.
     */
    private static final String TAG = "Audio";

    /**
     * Lowercased by getEventName into "audio_event".
     */
    private static final String NAME = "Audio";

    /**
     * Cache file that cacheConnection makes current in the cache service each time the service
     * connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Older cache file that cacheConnection asks AudioCacheLoader to merge into the current one
     * and delete.
     */
    private static final String OLD_CACHE_FILENAME = "Audio44554_cache.dat";

    /**
     * Key in the getPrefs file holding the ShuffleMode name; getShuffleMode passes the stored text
     * to valueOf, which throws for a name that matches no constant.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String DEFAULT_SHUFFLE_MODE =
            Playlist.ShuffleMode.SEQUENTIAL.name();

    /**
     * Key in the getPrefs file holding the RepeatMode name, read by getRepeatMode with OFF as the
     * default.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String DEFAULT_REPEAT_MODE =
            Playlist.RepeatMode.OFF.name();

    /**
     * Index of this class in the activity_000_classes array, found in onCreate, or -1 when absent;
     * share uses it to pick the fallback title.
     */
    int activityIndex = -1;

    /** Used for storing which storage permission has been requested. */
    private int pendingRequestCode = -1;
    /**
     * Row index waiting for the permission flow; reset to -1 together with pendingRequestCode
     * whenever the flow ends, is refused or is cancelled.
     */
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors when a color is passed in or the toolbar theme resolves;
     * otherwise this initial value stays in use.
     */
    private int accentColor = -536870913;
    /**
     * Color for the inactive shuffle and repeat indicators; applyThemeColors derives it from
     * accentColor.
     */
    private int tintColor = -536870913;

    /** Whether connected to player service or not. */
    private boolean serviceConnected = false;

    /** Whether currently connecting to player service or not. */
    private boolean serviceBinding = false;

    /** Separate receiver to receive broadcasts from AudioService. */
    private AudioServiceReceiver audioReceiver;

    /** Separate receiver to receive broadcasts from SetRingtoneService. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Separate receiver to receive broadcasts from PlaylistManager. */
    private PlaylistManagerReceiver playlistReceiver;

    /** Separate receiver to receive broadcasts from AudioCacheService. */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * These flags gate both the context menu entries and their handlers; with the values set here,
     * share is the only one of groups 1 to 4 that appears.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareActionVisible = true;

    /**
     * Visibility the next blink tick gives the current time; each tick flips it.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created with the activity, so it posts to the thread that created the activity; track info
     * callbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    /** Item whose track info is being retrieved. */
    AudioItem pendingItem;
    /**
     * The running track info lookup; onDestroy and the progress dialog's cancel listener cancel it
     * and set it to null.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose lookup reported status -3 or -1; hasNewBadHtml compares
     * against it so that stream is not fetched again. Declared volatile, so a write from any
     * thread is seen by the others.
     */
    volatile String lastBadHtml;

    /**
     * Texts shown by the track info dialog; they are set before showDialog and saved in the bundle
     * so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description, read from the live view in
     * onSaveInstanceState and reapplied in onPrepareDialog; 0 for a new dialog.
     */
    int trackInfoScrollY;
    /**
     * True from the moment the info dialog is shown until OK or cancel; saved so onCreate knows a
     * dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog; while it is null onPrepareDialog fills nothing and
     * onSaveInstanceState keeps the old scroll offset.
     */
    private View trackInfoView;

    /**
     * Toolbar action text color, used as the background of the music controls.
     */
    private int listBackgroundColor;

    /**
     * Row index from the "AutoPlayTrack" intent extra, -1 for none; set back to -1 once
     * refreshAdapter or playerConnection has acted on it.
     */
    private int autoPlayTrack = -1;

    /** Whether playing the first track is still pending. */
    private boolean autoPlayPending;

    /**
     * Local broadcast manager used to register receivers in onStart and unregister them in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /** Text currently shown as the track title. */
    private String statusText;
    /** TextView for updating the text of the current track's title. */
    private TextView titleView;
    /** TextView for updating the text of the total time. */
    private TextView totalTimeView;
    /** TextView for updating the text of the current time. */
    private TextView currentTimeView;
    /** ImageButton for hiding and restoring the play button. */
    private ImageButton playButton;
    /** ImageButton for hiding and restoring the pause button. */
    private ImageButton pauseButton;
    /** SeekBar for updating its progress when playback position changes. */
    private SeekBar seekBar;

    /** Playlist shown by this activity. */
    private Playlist playlist;

    /** Service for playing tracks from the current playlist. */
    private AudioService audioService;

    /** Service for caching audio files. */
    private AudioCacheService cacheService;
    /** Whether connected to cache service or not. */
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener pendingLoader;
    /** Task that synchronizes the playlist status with the cached files status. */
    private CacheSyncTask cacheTask;

    /** RecyclerView for displaying audio tracks. */
    protected RecyclerView recyclerView;

    /**
     * Its first fully visible row is stored by savePosition and scrolled back to by
     * refreshAdapter.
     */
    protected LinearLayoutManager layoutManager;

    /** Whether this activity instance passed on to a config change instance. */
    private boolean retainedInstance;

    /**
     * True when the playlist comes from the playlist manager service through load, expand and save
     * intents rather than from resource arrays; kept in the bundle across recreation.
     */
    private boolean playlistExpandable;

    /** Is created during onCreateOptionsMenu, or is null. */
    private MenuItem refreshItem;

    /** Whether the progress indicator should be shown once the refresh action exists. */
    private boolean startProgressWhenReady;

    /** Whether a refresh action will be needed, even if this action is not currently shown. */
    private boolean needRefreshAction;

    /**
     * Connects to the player service and hands it the current playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder, so this connection works only with services
            // that return that type; audioService is null-checked below before use.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceConnected = true;
            // The controls are refreshed first so they show the service's state even when the
            // playlist handoff below changes nothing.
            updateUi();

            /* Blink the current time for attention if paused. */
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }

            // Three cases: the service has no tracks, so it takes this playlist paused at the
            // start; it has the same list, so this activity adopts the service's instance so both
            // share one current index and player state; or it plays another list, which is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Zeroing the saved position and clearing play-when-ready keep the handoff
                    // from starting or resuming playback by itself.
                    audioService.savedPosition = 0;
                    audioService.setPlayWhenReady(false);
                } else if (playlist.isSameList(servicePlaylist)) {
                    // From here on the adapter must show the service's instance too, or row states
                    // would follow a different object than the one the service advances.
                    playlist = servicePlaylist;

                    audioService.savedPosition = 0;
                    audioService.setPlayWhenReady(false);

                    TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent wins over autoPlayPending; both are
                // cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the stored modes, not from the service, so they
            // match what the user last chose.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared and audioService keeps its last value; playTrack sees the
            // flag and binds again.
            serviceConnected = false;
        }
    };

    /** Connects to the audio cache service and makes sure the right cache file is loaded. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // cacheBound is set before startCacheSync runs at the end, because startCacheSync
            // starts nothing without it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;

            AudioCacheService service = cacheService;
            if (CACHE_FILENAME.length() > 0) {
                // When no map is loaded the cache file is simply made current; when a map is
                // loaded for another named file, that file is saved first and its registration
                // replaced with null before switching, so its entries are written out rather than
                // lost.
                if (service.cacheMap != null) {
                    if (!CACHE_FILENAME.equals(service.currentFile)) {
                        // A loaded map with no file name is taken over under this file name.
                        if (service.currentFile == null || service.currentFile.length() <= 0) {
                            service.setCurrentFile(CACHE_FILENAME, true);
                        } else {
                            service.saveCache(service.currentFile);
                            AudioCacheService.registerCacheMap(service.currentFile, null);
                            service.setCurrentFile(CACHE_FILENAME, false);
                        }
                    }
                } else {
                    service.setCurrentFile(CACHE_FILENAME, false);
                }
            }

            /* Merge the old cache file into the current one if not done yet. */
            // The old per-activity cache is merged into the current file and deleted by
            // AudioCacheLoader. This is skipped once wasMerged reports it done, and skipped when
            // the old file is the one loaded, so a file is never merged into itself.
            if (OLD_CACHE_FILENAME.length() > 0
                    && !AudioCacheService.isNotFound(service, OLD_CACHE_FILENAME)
                    && !OLD_CACHE_FILENAME.equals(service.currentFile)) {
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("seven.turkish.music.sh.extra.FILENAME", OLD_CACHE_FILENAME);
                intent.putExtra("seven.turkish.music.sh.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }

            // Called last, after the current cache file has been set, so the sync compares the
            // playlist against the right cache map.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound stops startCacheSync from starting new tasks until the service
            // connects again.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /** Blinks the current time while paused. */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        public void run() {
            // Each tick flips the current time between shown and hidden; titleBlinkVisible starts
            // false, so the first tick hides it, sets the flag true, and the next tick shows it
            // again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once, then reposts itself after 1000 ms only while the
     * service is playing, so the ticks stop on pause; it also stops when onStop has cleared
     * seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int pos = audioService.getCurrentPosition();
            // A position of -1 means none is known; setProgress(-1) is clamped to the bar's
            // minimum and the label shows "0:00".
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }

            /* Update again every second, if still playing. */
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Builds "audio_event" from NAME; its callers discard the result.
     */
    private static String getEventName() {
        return NAME.toLowerCase() + "_event";
    }

    /**
     * Builds the share text from an item's tags. Example: title "Song", no artist, album "Best",
     * year "1999" gives "Song (Best, 1999)"; with an artist it gives "Song (Artist, Best, 1999)".
     * A remote item gets a space and its URI appended; an item with no title uses its URI alone; a
     * null item leaves the status empty.
     */
    private String buildListeningText(AudioItem audioItem) {
        String status = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            // The parentheses are added only when at least one of artist, album or year is
            // non-empty, so a bare title stays "Song".
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                }
                title += ")";
            }
            status = title;
            if (audioItem.isRemote()) {
                if (status.length() > 0) {
                    status += " ";
                }
                status += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            // Only reached when the title is null or empty, so the URI alone names the track.
            status = audioItem.uri;
        }
        // Whatever status was built, the result is the listening_to string formatted around it,
        // including when status is empty.
        return getString(R.string.listening_to, status);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only a manager-backed playlist is refreshed on restart; a resource-built list needs
        // nothing.
        if (playlistExpandable) {
            AdsHelper.resetAdState();

            // EXPANDED expands the list again and SAVED loads the saved file with the default
            // maximum age; any other status leaves the list as it is.
            PlaylistStatus status = Audio44554_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(Audio44554_PlaylistManager.DEFAULT_SHARED_PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file no older than ms milliseconds. The
     * answer arrives as PLAYLIST_LOADED, handled by adopting the list, or PLAYLIST_NOT_LOADED,
     * which triggers expandPlaylist.
     */
    private void startLoadPlaylist(long ms) {
        Intent loadIntent = new Intent("seven.turkish.music.sh.Audio44554.PlaylistManager.action.LOAD",
                null, this, Audio44554_PlaylistManager.class);

        loadIntent.putExtra("seven.turkish.music.sh.PlaylistManager.extra.FILENAME",
                "Audio44554_playlist.json");

        loadIntent.putExtra("seven.turkish.music.sh.PlaylistManager.extra.MAX_AGE_MILLISECS", ms);

        startService(loadIntent);
    }

    @Override
    protected final boolean isUpNavigationEnabled() {
        // The parent lookup runs once per process; later calls and later instances read the cached
        // value.
        AndromoActivity.SharedState sharedState = sSharedState;
        if (!sharedState.initialized) {
            sharedState.value = ActivityUtil.findParentActivity(this) != null;
            sharedState.initialized = true;
        }
        return sharedState.value;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return TAG;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio44554_activity_title);
    }

    @Override
    protected final void applyToolbarColors(int actionTextColor, int actionIconColor) {
        // -1 means no color is given; the action icon color is always passed on, and
        // applyThemeColors treats -1 as a request to use the theme's color.
        if (actionTextColor != -1) {
            listBackgroundColor = actionTextColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(listBackgroundColor);
            }
        }

        applyThemeColors(actionIconColor);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void applyThemeColors(int dynamicAccentColor) {
        /* Without a given color, fall back to the toolbar's navigation icon color. */
        if (dynamicAccentColor == -1) {
            // Without a resolvable toolbar theme and with no color given, accentColor keeps its
            // previous value.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getNavigationIconColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        } else {
            accentColor = dynamicAccentColor;
        }

        // tintColor starts equal to accentColor and is replaced by the theme's inactive icon color
        // for that accent when the toolbar theme resolves.
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getInactiveIconColor(ThemeUtils.wrapTheme(this, toolbarTheme), accentColor);
        }

        // Play, pause, previous, next, title and times take the accent color; shuffle and repeat
        // take the tint, and updateShuffleIndicator and updateRepeatIndicator recolor them later
        // by mode.
        ImageView playResView = findViewById(R.id.play);
        if (playResView != null) {
            playResView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseResView = findViewById(R.id.pause);
        if (pauseResView != null) {
            pauseResView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }

        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }

        ImageView prevResView = findViewById(R.id.prev);
        if (prevResView != null) {
            prevResView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextResView = findViewById(R.id.next);
        if (nextResView != null) {
            nextResView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleResView = findViewById(R.id.indicator_shuffle);
        if (shuffleResView != null) {
            shuffleResView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatResView = findViewById(R.id.indicator_repeat);
        if (repeatResView != null) {
            repeatResView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    /** Clears the request, so a late callback, or cancelling the progress dialog, finds nothing pending. */
    void clearTrackInfoRequest() {
        infoTask = null;
        pendingItem = null;
    }

    /** A new dialog starts at the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Redraws the playback buttons, which the dialog leaves as they were. */
    void refreshPlayButtons() {
        updatePlayButtons(audioService != null && audioService.isPlaying());
    }

    void showTrackInfoFailure() {
        // The progress dialog is dismissed first, and the failure is reported only as a long toast.
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /** Shows the track info dialog for the given item. */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // The request is cleared at once on the calling thread, and the dialog work is posted to
        // handler so it runs on the activity's thread.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    /* Remove the progress dialog. */
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String status;
                    String nl = System.getProperty("line.separator");
                    // ShoutcastInfo.none() is compared by identity; it and null both give a dialog
                    // with only the item title and no server status.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.none()) {
                        trackInfoTitle = item.title;
                        status = "";
                    } else {
                        // The server title, when present, follows the track title after two line
                        // separators.
                        if (shoutcastInfo.getServerTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + shoutcastInfo.getServerTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status reads as online; then current and unique listeners,
                        // peak, maximum and bitrate each follow on a new line.
                        status = getString(shoutcastInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        status += nl + getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        status += nl + getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners);
                        status += nl + getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners);
                        status += nl + getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    }
                    trackInfoShoutcast = status;

                    // Artist, album and year are emptied so values from an earlier dialog never
                    // show; onPrepareDialog hides empty sections.
                    trackInfoArtist = "";

                    trackInfoAlbum = "";

                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A new dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOWING_TRACK_INFO);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Updates the shuffle mode indicator image. */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = findViewById(R.id.indicator_shuffle);
        if (view == null) {
            return;
        }

        int newColor = tintColor;
        // SEQUENTIAL shows the shuffle icon in the inactive tint; SHUFFLE keeps the current icon
        // and switches to the accent color; any other mode resets icon and tint and returns early.
        switch (shuffleMode) {
            case SEQUENTIAL:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                newColor = tintColor;
                break;
            case SHUFFLE:
                newColor = accentColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        view.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Setting SHUFFLE also reshuffles this playlist, so each switch to shuffle gives a new
        // order.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        /* Also set the mode on the service's playlist. */
        if (audioService != null) {
            // The service's playlist can be a different object than this one, so the mode is set
            // on both.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                /* Reuse this activity's shuffle order when it fits the service's playlist. */
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // The order is copied only when its size matches the service's item count or
                    // the service has no items. Example: 10 entries against 10 service items are
                    // copied; against 12 items the service reshuffles itself instead.
                    boolean cloned = false;
                    if (playlist != null) {
                        if (playlist.shuffleOrder != null) {
                            if (servicePlaylist.items == null ||
                                    (servicePlaylist.items.size() == 0) ||
                                    (playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                                // A new list is made so the two playlists never share one mutable
                                // order list.
                                servicePlaylist.shuffleOrder =
                                        new ArrayList<>(playlist.shuffleOrder);
                                cloned = true;
                            }
                        }
                    }
                    // Without a usable order to copy, the service's playlist gets its own order.
                    if (!cloned) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is stored in the shared preferences file, from which getShuffleMode reads it
        // back; commit writes it synchronously.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        /* If a message was given, show it. */
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /** Updates the repeat mode indicator image. */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }

        // OFF uses the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in
        // the accent color, and ALL_TRACKS ends with the plain icon in the accent color, so each
        // mode differs from the others by icon or color.
        int newColor = accentColor;
        switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                newColor = tintColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                newColor = accentColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                newColor = accentColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        view.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        /* Also set the mode on the service. */
        if (audioService != null) {
            // The service is told first, so the change applies to playback even when this playlist
            // is not the one it plays.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        /* If a message was given, show it. */
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void updatePlayButtons(boolean playing) {
        /* Only show the pause button while this playlist is the one playing. */
        boolean hide = playing && isPlayingPlaylist();
        // The pause button shows only while this playlist is the one playing. Example: the service
        // plays another activity's list, so playing is true but hide is false and the play button
        // stays visible. Both buttons are found lazily.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (hide) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (hide) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Returns whether the given URI differs from the last one whose 7.html was bad. */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // Needs a bound cache service and a non-empty name; the file is looked up in the cache
        // map's directory.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.cacheMap.getDirectory(), fileName).exists();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Null and empty messages are ignored; otherwise the one reused toast gets the new
            // text and is shown.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Hands the given playlist to the service, keeping the service's current track if possible. */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded or expanded playlist to the service. Unless it matches the
        // service's playlist in every compared field, it is handed over only when it is the same
        // list as the service's; the service's current track is then located in it. The player
        // state is copied over and the saved position reset.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist the new list is handed over directly, without the state
            // copy.
            if (servicePlaylist != null) {
                Playlist.validate();
                // The activity's playlist field, which callers have already set to newPlaylist.
                Playlist adapterPlaylist = playlist;
                boolean sameMode = true;
                // The same object counts as matching; otherwise every listed field must be equal
                // for the lists to match.
                if (adapterPlaylist != servicePlaylist) {
                    if (adapterPlaylist instanceof Playlist) {
                        sameMode =
                                ObjectsUtil.equal(servicePlaylist.name, adapterPlaylist.name) &&
                                        ObjectsUtil.equal(servicePlaylist.playlistId, adapterPlaylist.playlistId) &&
                                        ObjectsUtil.equal(servicePlaylist.source, adapterPlaylist.source) &&
                                        ObjectsUtil.equal(servicePlaylist.audioFolder, adapterPlaylist.audioFolder) &&
                                        ObjectsUtil.equal(servicePlaylist.shuffleMode, adapterPlaylist.shuffleMode) &&
                                        ObjectsUtil.equal(servicePlaylist.expandState, adapterPlaylist.expandState) &&
                                        ObjectsUtil.equal(servicePlaylist.repeatMode, adapterPlaylist.repeatMode) &&
                                        ObjectsUtil.equal(servicePlaylist.ownerClassName, adapterPlaylist.ownerClassName) &&
                                        ObjectsUtil.equal(servicePlaylist.items, adapterPlaylist.items) &&
                                        ObjectsUtil.equal(servicePlaylist.shuffleOrder, adapterPlaylist.shuffleOrder);
                    } else {
                        sameMode = false;
                    }
                }

                // Only a non-matching list needs the current track carried over.
                if (!sameMode) {
                    // A playlist that is not the same list as the one the service plays is not
                    // handed over at all.
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    /* Find the service's current track in the new playlist. */
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is searched for in the new list.
                    if (index == -1 ||
                            !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // The search tries equals first, then a case-insensitive URI match.
                        // Example: the current item's URI differs only in case from entry 5, so
                        // equals fails for every entry and index becomes 5.
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (item.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = item.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, or one past the new list's end, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the player state keeps rows and buttons showing the service's actual
                // state.
                newPlaylist.playerState = audioService.getState();
            }

            // The saved position is zeroed on each handoff, so playback does not resume from the
            // old list's offset.
            audioService.setPlaylist(newPlaylist);
            audioService.savedPosition = 0;
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        // The activity's cursor moves even when nothing is started, so the row shows as current.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Playback starts only if the adapter's playlist has an item at that index and a service
        // reference exists.
        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null) != null
                && audioService != null) {
            // The service is given this playlist first, so TRACK_INDEX refers to its items.
            audioService.setPlaylist(playlist);
            audioService.savedPosition = 0;
            audioService.setPlayWhenReady(false);
            // The play intent goes to the service's own class, and TRACK_INDEX tells it which item
            // to start.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("seven.turkish.music.sh.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes setStatusText look it up again.
            titleView = null;
            // When not connected, the same intent is used to bind; playerConnection then calls
            // updateUi, so returning here skips a refresh with stale state.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setStatusText(String text) {
        // statusText is kept even when the view is missing, because it is saved in the bundle and
        // compared by updateUi and the receivers.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // Asks the playlist manager to build the list from the track resource arrays and save it
        // afterward; the result arrives as PLAYLIST_EXPANDED, or as an ERROR broadcast with
        // ERROR_EXPANDING.
        Intent intent = new Intent("seven.turkish.music.sh.Audio44554.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio44554_PlaylistManager.class);
        // The builder carries only the path, modes and owner class; the manager reads it from its
        // shared slot, so setSharedPlaylist must run before startService.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio44554/playlist_374061_271569_44554";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio44554_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("seven.turkish.music.sh.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio44554_track_files);
        intent.putExtra("seven.turkish.music.sh.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio44554_track_titles);
        intent.putExtra("seven.turkish.music.sh.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio44554_track_descriptions);
        intent.putExtra("seven.turkish.music.sh.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio44554_track_types);
        intent.putExtra("seven.turkish.music.sh.PlaylistManager.extra.FILENAME", "Audio44554_playlist.json");
        // Asks the manager to save the list as soon as it is expanded.
        intent.putExtra("seven.turkish.music.sh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress indicator stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // hideRefreshing.
        showRefreshing();
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as all three listeners; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist));
        } else {
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // A new playlist means row cache states must be recomputed.
        startCacheSync();
        // getPreferences(MODE_PRIVATE) is this activity's private file, where savePosition stores
        // the first fully visible row.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // The row stored by savePosition, or 0 when nothing was stored, is scrolled back into
        // view.
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // With no playlist or service yet, the pending auto-play stays for playerConnection to act
        // on.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another list.
                // Example: autoPlayTrack 2 with the service paused on this same list plays
                // nothing, yet autoPlayTrack is still reset.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play there is nothing to start and autoPlayPending stays
                // as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached only after a decision was made, whether or not playback started.
            autoPlayPending = false;
        }
    }

    /**
     * A named file shared by every component that opens this name. It is separate from the
     * per-activity getPreferences(MODE_PRIVATE).
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("seven.turkish.music.sh.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            // With a preferences object, valueOf either returns a mode or throws, so the fallbacks
            // below run only when no preferences object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, DEFAULT_REPEAT_MODE));
        } else {
            repeatMode = null;
        }
        // The fallback order is the activity's playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_SHUFFLE_MODE, DEFAULT_SHUFFLE_MODE));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, and 0 is stored instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is -1, so without this guard -1 would be stored and handed to
            // scrollToPosition later.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            // Stored in this activity's own preferences file next to the player state and current
            // track.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // playerState and currentTrack are written only when a playlist exists;
                    // listIndex always is.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            // The running flag keeps a second call from posting another tick; stopTitleBlink
            // clears it.
            if (!titleBlinker.running) {
                titleBlinker.handler.postDelayed(titleBlinker.runnable, titleBlinker.delayMillis);
                titleBlinker.running = true;
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // Holds only with a service, a playlist and the service playing the same list; most
        // controls and receivers branch on it.
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone; only PHONE_TYPE_NONE counts as not one.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Shows the progress indicator, or remembers to show it once the refresh action exists. */
    private void showRefreshing() {
        // Expanding the refresh action view shows the progress; before the menu exists the request
        // is kept in startProgressWhenReady and applied by onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /** Stops the progress indicator. */
    private void hideRefreshing() {
        // The flag is cleared even when the action is missing, so a later menu creation does not
        // show progress again.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void updateUi() {
        // The seek bar is looked up again on every call, because onStop sets it to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only when this playlist is the service's is the bar live; otherwise every control is
            // reset to its idle state.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are read only once the service is prepared; before that
                // the bar sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is shown yet or it
                    // shows no_track, so a text set by a broadcast, such as an error, is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The ticker starts only while playing; progressRunnable then keeps reposting
                    // itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags count; they seek the service
                // only while this list is the one playing, otherwise just the time label changes.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Changes made by setProgress calls in this class arrive with fromUser
                        // false and are ignored here.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            // Idle state: disabled bar, zero times, play button shown, no_track title and no
            // blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopTitleBlink();
            // Rows are redrawn so none still shows a playing or paused state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // Saves the current playlist, including its modes, to the playlist file through the
        // manager's shared slot, which must be filled before the service starts.
        Intent intent = new Intent("seven.turkish.music.sh.Audio44554.PlaylistManager.action.SAVE", null, this,
                Audio44554_PlaylistManager.class);
        intent.putExtra("seven.turkish.music.sh.PlaylistManager.extra.FILENAME", "Audio44554_playlist.json");
        Audio44554_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void stopTitleBlink() {
        // Removes the pending tick, clears running so startTitleBlink can post again, and leaves
        // the time visible; without a current time view nothing is done.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.handler.removeCallbacks(titleBlinker.runnable);
            titleBlinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        // The event name and title are computed and their values discarded.
        getEventName();
        getString(R.string.Audio44554_activity_title);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // The content ad is reloaded into the same layout onCreate fills.
        AdsHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean trackInfoOpen;

        // The base class runs first, and setContentLayout gives it the audio_main layout, so the
        // views below exist.
        super.onCreate(savedInstanceState);

        // Receivers are registered through this manager in onStart, so it must exist before
        // onStart runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio44554_activity_title);
        }

        // The controls layout is inflated from the stub before the buttons are looked up;
        // setInflatedId(View.NO_ID) keeps the inflated root's own id.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            /* Inflate the stub layout. */
            stub.setInflatedId(View.NO_ID);
            // When inflation yields no view, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button sends its clicks to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler and its layout manager must exist before refreshAdapter, which may run
        // further down in this method.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        /* Find this activity's position in the list of activity classes. */
        if (activityIndex == -1) {
            // Example: with the package name as prefix, the entry matching this class's simple
            // name gives its array index; when no entry matches, i ends equal to len and -1 is
            // stored.
            String[] classNames = getResources()
                    .getStringArray(R.array.activity_000_classes);
            String fullName = getClass().getName();
            String fullPrefix = getPackageName() + ".";
            int i = 0, len;
            for (len = classNames.length; i < len; i++) {
                if (fullName.equals(fullPrefix + classNames[i])) {
                    break;
                }
            }

            // Computed only while activityIndex is -1; a class not in the list stays -1 and is
            // searched again on each onCreate.
            activityIndex = (i < len) ? i : -1;
        }

        /* Restore the track info dialog state. */
        if (savedInstanceState != null) {
            // trackInfoOpen becomes true when a dialog was showing or a lookup was pending; it
            // decides the load age below.
            trackInfoOpen = savedInstanceState.getBoolean(INSTANCE_STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoOpen;
            lastBadHtml = savedInstanceState.getString(INSTANCE_STATE_LAST_BAD_7_HTML);
            // A non-null pendingItem means a lookup was running when the old instance went away.
            pendingItem = savedInstanceState.getParcelable(INSTANCE_STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoOpen = true;
            }
            trackInfoTitle = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_STATE_TRACK_INFO_SCROLL_Y, 0);

            // The saved title text is shown at once, before the service connects.
            statusText = savedInstanceState.getString(INSTANCE_STATE_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }

            // These three flags restore the refresh action and progress state, so
            // onCreateOptionsMenu rebuilds the menu as it was.
            startProgressWhenReady = savedInstanceState.getBoolean(INSTANCE_STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoOpen = false;
        }

        intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending starts false on every creation.
        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from the manager and any other
        // list is built right here from resources; while it is busy its result arrives through the
        // receiver registered in onStart.
        if (!Audio44554_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 replaces the default whenever a track info dialog was open or
                // pending.
                startLoadPlaylist((!showingTrackInfo && !trackInfoOpen)
                        ? Audio44554_PlaylistManager.DEFAULT_SHARED_PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                // The four resource arrays give each track's file, title, description and type.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio44554/playlist_374061_271569_44554";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio44554_track_files),
                        resources.getStringArray(R.array.Audio44554_track_titles),
                        resources.getStringArray(R.array.Audio44554_track_descriptions),
                        resources.getStringArray(R.array.Audio44554_track_types));
                builder.sourceType = Playlist.SourceType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                // Modes come from the stored preferences, so a rebuilt list keeps the user's
                // shuffle and repeat choices.
                playlist = builder.build();

                // The adapter is set up at once; autoplay inside refreshAdapter waits because
                // audioService is not bound yet.
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation the restored ones are
            // kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // The progress is shown again while the manager is still expanding.
            if (Audio44554_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdsHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Calls getDefaultDisplay on the window manager and records the display rotation when a
        // display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding keeps a second onStart from binding again before the first connection
        // completes.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("seven.turkish.music.sh.audio.action.START", null, this, AudioService.class);
            intent.putExtra("seven.turkish.music.sh.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound is set by the connection callback, so a start that comes before the callback
        // binds again.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so each start registers a fresh one.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("seven.turkish.music.sh.broadcast.STATE_CHANGED");
            filter.addAction("seven.turkish.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("seven.turkish.music.sh.broadcast.POSITION_CHANGED");
            filter.addAction("seven.turkish.music.sh.broadcast.TRACK_CHANGED");
            filter.addAction("seven.turkish.music.sh.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Ringtone results from SetRingtoneService arrive as RINGTONE_SET or ERROR.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "seven.turkish.music.sh.SetRingtoneService.RINGTONE_SET");
            filter
                    .addAction("seven.turkish.music.sh.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Load, not-loaded, save, expand and error results from the playlist manager all go to one
        // receiver that tells them apart by action.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "seven.turkish.music.sh.Audio44554.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter
                    .addAction("seven.turkish.music.sh.Audio44554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("seven.turkish.music.sh.Audio44554.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("seven.turkish.music.sh.Audio44554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("seven.turkish.music.sh.Audio44554.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Loaded, downloaded and deleted cache events each trigger a cache sync.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("seven.turkish.music.sh.AudioCache.broadcast.LOADED");
            filter.addAction("seven.turkish.music.sh.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("seven.turkish.music.sh.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        /* Update title, total time, current time and seekbar progress,
         * and play/pause buttons. */
        updateUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A manager-backed list is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio44554_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        /* Stop the cacheTask when the app is not visible, because the results aren't viewable. */
        if (cacheTask != null) {
            // cancel(true) also makes the task's loop stop at its next isCancelled check and skips
            // onPostExecute.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A completed or pending connection is unbound.
        if (serviceConnected || serviceBinding) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        // The binding made in onStart is dropped whether or not it has connected yet.
        unbindService(cacheConnection);
        // cacheBound is cleared so the next onStart binds again.
        cacheBound = false;

        // Receivers are unregistered and nulled so onStart registers new ones; no broadcast
        // reaches a stopped activity.
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling the seek bar also makes the next progressRunnable tick return without reposting.
        titleView = null;
        seekBar = null;
        // The progress is hidden; needRefreshAction stays, so the next menu still offers refresh.
        hideRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only while a lookup is outstanding; onCreate treats its
        // presence as an open dialog.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(INSTANCE_STATE_GETTING_TRACK_INFO, pendingItem);
        }

        // Saved so a recreated instance still skips fetching a stream that reported a bad status.
        savedInstanceState.putString(INSTANCE_STATE_LAST_BAD_7_HTML, lastBadHtml);

        savedInstanceState.putBoolean(INSTANCE_STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(INSTANCE_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(INSTANCE_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(INSTANCE_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(INSTANCE_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(INSTANCE_STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(INSTANCE_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(INSTANCE_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Saves the three flags that control the refresh action and its progress indicator, plus
        // the title text, for onCreate to read back.
        savedInstanceState.putBoolean(INSTANCE_STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(INSTANCE_STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the instance passes on retained state and cleared again in onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled and its item dropped, so no result is shown for an activity that
        // is gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // The service reference is dropped; the binding itself was already released in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on every pause, so refreshAdapter can scroll back to it.
        savePosition();
        // Cleared here, so it is true only from onRetainCustomNonConfigurationInstance until the
        // next pause.
        retainedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // Buttons are told apart by view id.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts its current index, or index 0
            // when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.savedPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("seven.turkish.music.sh.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("seven.turkish.music.sh.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio44554_activity_title);
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent whenever a service reference exists, even if it plays
            // another list.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only while it plays this list; otherwise only
            // this playlist's cursor moves and the rows are redrawn, without playback.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                // Moves only the cursor of this activity's playlist.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes; any mode other than SEQUENTIAL
            // turns shuffle off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each time with
            // a toast.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entry matching the stored mode is checked each time the menu is prepared.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                // Only SEQUENTIAL checks the off entry; every other mode checks the on entry.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The off entry is checked unless the mode is ONE_TRACK or ALL_TRACKS.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu is rebuilt from the layout on each creation, so refreshItem is reset below
        // every time.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, share is pinned to the toolbar with its icon; otherwise it is removed.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for manager-backed lists; a showRefreshing call made
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            /* Show refreshing if a refresh request happened before creating the action. */
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            // A null refreshItem makes showRefreshing defer and hideRefreshing skip the view.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's onMenuInflated gives the return value.
        return super.onMenuInflated(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Handled actions leave result true; the rest set it false so the base class gets a turn.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This action only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The position is saved before expanding, because the new list makes
                // refreshAdapter scroll to the stored row.
                savePosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio44554_activity_title);
                break;
            case R.id.repeat_mode_all:
                // Repeat entries act only with a playlist; without one the base class gets the
                // item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.share:
                /* Share what is being listened to. */
                String title = "";
                // The text comes from the service only once it is prepared; a now-playing text
                // equal to no_track leaves it empty, and a remote item's URI is appended, so it
                // can be the URI alone.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 &&
                            !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlayingTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the playlist's current item gives the text; with
                    // no current index it stays empty.
                    title = buildListeningText(playlist.getCurrentItem());
                }
                // Empty text falls back to the listening_to string with this activity's title.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }

                // A plain-text ACTION_SEND intent lets the user pick the app that shares it.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                break;
            // The shuffle entries set result false after acting, so the base class also handles
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                result = false;
        }

        /* If our action wasn't dealt with, but another one is registered... */
        if (!result) {
            // Unhandled or passed-on items go to the base class, whose answer is returned.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Synchronizes the cache states of the playlist's items with the cached files and
     * the player state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's fields through
         * it from the worker thread.
         */
        Audio44554 activity;

        @Override
        protected Object doInBackground(Object... params) {
            // Tracks whether any item changed, so onPostExecute redraws only when needed.
            boolean changed = false;

            // Without a playlist or a cache service the task returns false at once.
            if (activity.playlist == null || activity.cacheService == null) {
                return Boolean.valueOf(changed);
            }

            // Files can be checked only on mounted storage, read-write or read-only; when
            // unmounted every downloaded file counts as missing.
            boolean mounted = false;
            String readState = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(readState) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(readState)) {
                mounted = true;
            }

            // Online state decides below whether queued downloads start.
            boolean online = ConnectivityUtil.isOnline();

            // With a service, cache states are also matched to what is playing; without one only
            // file presence is checked.
            if (activity.audioService != null) {
                boolean playingPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                AudioItem playingItem;
                // When the service plays another list, AudioItem.empty() is used for the playing
                // item.
                if (playingPlaylist) {
                    playingItem = activity.audioService.getCurrentItem();
                } else {
                    playingItem = AudioItem.empty();
                }

                // The loop checks isCancelled on each item, so onStop's cancel ends it early.
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        boolean itemIsPlaying = false;
                        // Items are matched by normalized URI, ignoring case.
                        if (playingItem != null &&
                                audioItem.uri != null && playingItem.uri != null) {
                            itemIsPlaying =
                                    AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(
                                            AudioItem.normalizeUri(playingItem.uri));
                        }
                        // Only downloaded entries are checked against their files.
                        if (activity.cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A persistent entry whose file is gone, or whose storage is
                            // unmounted, loses its cache flag.
                            if (cacheItem.persistent) {
                                if (!mounted || !activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setCacheFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded, non-persistent entry falls back to NONE when its
                                // file is missing, or gets its cache flag set when present; both
                                // count as a change.
                                if (!mounted || !activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService
                                            .setStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setCacheFlag(uri, true);
                                }
                                changed = true;
                            }

                            // A PLAYING or STREAMING item that is not the one playing in this list
                            // is marked STOPPED; a QUEUED item while online starts downloading
                            // instead.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Offline, a queued item stays queued, and only the playing-state
                            // check applies.
                            if (!online || cacheState != CacheItem.CacheState.QUEUED) {
                                if (cacheState == CacheItem.CacheState.PLAYING
                                        || (cacheState
                                        == CacheItem.CacheState.STREAMING)) {
                                    if (!playingPlaylist || !itemIsPlaying) {
                                        activity.cacheService
                                                .setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            } else {
                                /* Queued and online, so start the download. */
                                if (audioItem.isCacheable() && !audioItem.sourceType.isLiveStream()) {
                                    // Cacheable items that are not live streams are downloaded.
                                    activity.cacheService.startDownload(audioItem.uri);
                                }
                            }
                        }

                        // Runs for every item, downloaded or not: the playing item becomes
                        // STREAMING or PLAYING while the service plays, or PAUSED while paused.
                        if (playingPlaylist && itemIsPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                // Marks the playing item PAUSED while the service is paused.
                                activity.cacheService.setStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only the file checks run, with the same rules as above.
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (activity.cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.persistent) {
                                if (!mounted || !activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setCacheFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!mounted || !activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService
                                            .setStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setCacheFlag(uri, true);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The result goes to onPostExecute as a Boolean.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object resultObject) {
            // Rows are redrawn only when something changed, the task was not cancelled and the
            // list still exists.
            Boolean result = (Boolean) resultObject;
            if (!isCancelled() && result &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /** Fills in the track info dialog, or starts getting the track info. */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Runs each time a managed dialog is shown; for the info dialog it fills sections, and for
        // the progress dialog it starts the lookup.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO: {
                // Nothing is filled before onCreateDialog has inflated the view.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title shows track_has_no_title.
                    if (titleText != null) {
                        titleText.setText(
                                (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                        trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each section, with its heading and divider, shows only when its text is
                    // non-empty and is hidden otherwise, so stale sections never remain.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // The server status section built by showTrackInfoDialog; empty for tracks
                    // that are not live streams.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // The description section is the only one that restores the scroll offset.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Without a scroll view the saved offset is not applied.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until after work already queued on the
                                // view, such as layout.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        /* Scroll to the last position. */
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // A null pendingItem means the request was cancelled before the dialog was
                // prepared.
                final AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {
                    // Live streams are looked up over HTTP; other tracks read asset or remote file
                    // metadata.
                    if (requestedItem.sourceType.isLiveStream()) {
                        // A stream whose URI last reported a bad status is not fetched again; its
                        // dialog shows the title and description with no server status.
                        if (hasNewBadHtml(requestedItem.uri)) {
                            pendingItem = requestedItem;

                            // onStatus only records bad URIs; the result or failure comes through
                            // onTrackInfo or onFailure.
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(ShoutcastInfo shoutcastInfo) {
                                    showTrackInfoDialog(requestedItem, shoutcastInfo);
                                }

                                @Override
                                public final void onStatus(String uri, int status) {
                                    // Only statuses -3 and -1 record the URI; any other status leaves lastBadHtml as it was.
                                    if (status == -3 || status == -1) {
                                        lastBadHtml = uri;
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    showTrackInfoFailure();
                                }
                            };

                            // The task is kept in infoTask so the dialog's cancel and onDestroy
                            // can stop it.
                            HttpInfoTask httpInfoTask = new HttpInfoTask(listener);
                            infoTask = httpInfoTask;
                            httpInfoTask.execute(new String[]{requestedItem.uri});
                        } else {
                            showTrackInfoDialog(requestedItem, ShoutcastInfo.none());
                        }
                        break;
                    }

                    // Non-stream lookups use a listener that also accepts TrackMetadata with
                    // artist, album and year.
                    pendingItem = requestedItem;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(ShoutcastInfo shoutcastInfo) {
                            showTrackInfoDialog(requestedItem, shoutcastInfo);
                        }

                        @Override
                        public final void onTrackInfo(TrackMetadata metadata) {
                            // The progress dialog is removed first, and the info dialog is shown only after every
                            // field is set and refreshed.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            clearTrackInfoRequest();
                            trackInfoTitle = requestedItem.title;
                            // Null metadata still opens the dialog, with only the title and
                            // description.
                            if (metadata != null) {
                                trackInfoArtist = metadata.artist;
                                trackInfoAlbum = metadata.album;
                                trackInfoYear = metadata.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            // File tracks never show a server status section.
                            trackInfoShoutcast = "";
                            trackInfoDescription = requestedItem.description;
                            resetTrackInfoScroll();
                            showingTrackInfo = true;
                            // The play buttons are redrawn before the dialog opens.
                            refreshPlayButtons();
                            showDialog(DIALOG_SHOWING_TRACK_INFO);
                        }

                        @Override
                        public void onFailure() {
                            showTrackInfoFailure();
                        }
                    };

                    // Bundled tracks are read from the APK's assets through a file descriptor; any
                    // other track is fetched by RemoteInfoTask from its URI.
                    if (requestedItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        infoTask = assetInfoTask;
                        try {
                            String relativePath = requestedItem.uri;
                            // A restored request can come before the list has loaded.
                            String audioFolder = playlist != null ? playlist.audioFolder : null;
                            // Example: audio folder "music" and URI "a.mp3" open "music/a.mp3"; a
                            // null or empty folder opens the URI as is.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                relativePath = audioFolder + "/" + relativePath;
                            }

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened this way, which leads to the fallback below.
                            AssetFileDescriptor fd = getAssets().openFd(relativePath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            // On failure the dialog still opens with title and description only;
                            // posting defers the removal of the progress dialog until after this
                            // onPrepareDialog call has returned.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        clearTrackInfoRequest();
                                        refreshPlayButtons();
                                        trackInfoTitle = requestedItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = requestedItem.description;
                                        resetTrackInfoScroll();
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_SHOWING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    // Remote tracks are looked up from their URI on a background task.
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                    infoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{requestedItem.uri});
                } else {
                    /* The request was canceled in the meantime. */
                    if (handler != null) {
                        // The progress dialog is removed in a posted call, after this
                        // onPrepareDialog call returns.
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        // OK and cancel both clear the flag, so a later recreation does not count
                        // the dialog as open.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner is shown while a lookup runs.
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling only acts while a task exists: it stops the task, drops the
                        // request and removes the dialog so it is built fresh next time.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The item id carries the row position and the group id the action: 6 track info, 1
        // ringtone, 2 notification sound, 3 alarm, 4 share, and the playback and cache actions
        // below. The ringtone entry appears only on phones.
        if (playlist != null && playlist.isValidIndex(position)) {
            // The header is the track title; an index with no item gets the generic header and
            // only the tone and share entries.
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);

                // 14 play, 15 resume the paused current track, 16 pause, 17 stop, 18 reset progress.
                boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(position);
                // current implies isPlayingPlaylist held, which means audioService is non-null for
                // these two calls.
                boolean playing = current && audioService.isPlaying();
                boolean paused = current && audioService.isPaused();
                // The current track offers pause while it plays, resume while paused, and play
                // otherwise; stop appears only while it plays or is paused.
                if (playing) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                } else {
                    menu.add(paused ? 15 : 14, position, 0,
                            paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
                }
                if (playing || paused) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Reset is offered for the current track, or for any track with saved progress
                // above 0 under its track key.
                if (current || (cacheService != null
                        && cacheService.getItem(playlist.getTrackKey(position)).progress > 0)) {
                    menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
                }

                // 12 download, 11 download and play, 13 cancel the download, 19 delete the file.
                if (audioItem.isCacheable() && !audioItem.sourceType.isLiveStream()) {
                    // Without a cache service the state reads as NONE and cached as false, so
                    // download entries appear and are handled by starting the cache service
                    // directly.
                    boolean cached = cacheService != null && cacheService.isCached(audioItem.uri);
                    CacheItem.CacheState state = cacheService != null
                            ? cacheService.getItem(audioItem.uri).state : CacheItem.CacheState.NONE;
                    // A queued or running download offers only cancel, and only with a bound cache
                    // service.
                    if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                        if (cacheService != null) {
                            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                        }
                    } else if (!cached) {
                        // Download and download-and-play appear only for tracks not yet cached.
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    }
                    // A cached file can be deleted.
                    if (cached) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    }
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on phones.
            if (ringtoneEnabled &&
                    isPhoneDevice()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            // Share is the last entry and appears for every valid position while shareEnabled is
            // true.
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        // The item id is the row position given by onCreateItemContextMenu; -1 goes to the base
        // class.
        int index = item.getItemId();
        if (index != -1) {
            Intent intent;

            // The group id picks the action, with the same numbering used when the menu was built.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Tone actions first check the system settings write permission, then
                        // storage permission, then set the tone.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Share sends the track's listening text, or toasts when there is no
                        // playlist or item.
                        intent = null;
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String title = buildListeningText(audioItem);
                                // Empty text falls back to this activity's title.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            ActivityTitles.getTitle(this, activityIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // The item is stored in pendingItem before showDialog, because onPrepareDialog
                // reads it to start the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.sourceType.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.sourceType.isLiveStream()) {
                            /* Download the file and play it when done. */
                            int requestCode = IdGenerator.nextId();
                            // Download-and-play builds a PLAY intent for AudioService that the
                            // cache service fires once the download ends.
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // The track index, playlist id, manager action prefix and title let
                            // the service find and play the track even if this activity is gone.
                            Intent serviceIntent = new Intent(
                                    "seven.turkish.music.sh.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("seven.turkish.music.sh.extra.TRACK_INDEX",
                                    index);
                            serviceIntent.putExtra(
                                    "seven.turkish.music.sh.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("seven.turkish.music.sh.extra.PLAYLIST_ID",
                                        currentPlaylist.playlistId);
                            }

                            // The manager's action prefix is added to the play intent.
                            serviceIntent.putExtra(
                                    "seven.turkish.music.sh.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio44554_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra(
                                        "seven.turkish.music.sh.extra.TITLE", title);
                            }

                            // A pending load intent for the playlist file is added, so the
                            // playlist can be reloaded before playing.
                            Intent loadIntent = Audio44554_PlaylistManager.createLoadIntent(
                                    this, "Audio44554_playlist.json");

                            // Each PendingIntent gets a fresh request code from IdGenerator;
                            // PendingIntents that differ only in extras would otherwise match and
                            // reuse an earlier one.
                            serviceIntent.putExtra(
                                    "seven.turkish.music.sh.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.nextId(), loadIntent, 0));

                            // With flags 0, an existing PendingIntent with the same request code
                            // and an equal intent would be reused.
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode,
                                    serviceIntent, 0);
                            if (playIntent != null) {
                                // A bound cache service takes the download directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY and the play intent starts the
                                // service.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, playIntent);
                                } else {
                                    /* The cache service is not bound, so start it directly. */
                                    intent = new Intent(
                                            "seven.turkish.music.sh.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                            "seven.turkish.music.sh.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("seven.turkish.music.sh.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "seven.turkish.music.sh.extra.AUTOPLAY_INTENT",
                                            playIntent);

                                    startService(intent);
                                }
                                getEventName();
                                getString(R.string.Audio44554_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Plain download: a bound service starts it, otherwise a DOWNLOAD intent
                    // without autoplay does.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.sourceType.isLiveStream()) {
                            // Returns at once with true; a track that is not cacheable or is a
                            // live stream falls through to break, which also returns true.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri);
                                return true;
                            }
                            /* The cache service is not bound, so start it directly. */
                            intent = new Intent(
                                    "seven.turkish.music.sh.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("seven.turkish.music.sh.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("seven.turkish.music.sh.extra.AUTOPLAY", false);

                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancel needs a bound cache service.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            /* Cancel a queued or running download. */
                            AudioCacheService service = cacheService;
                            String uri = audioItem.uri;
                            // The state is read again from the cache map, so cancel is sent only
                            // for a download that is still queued or running.
                            if (service.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheState state = service.cacheMap.getState(uri);
                                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                    // The cancel goes to FileDownloader with the URI, the current
                                    // time and the current cache file name.
                                    Intent cancelIntent = new Intent("seven.turkish.music.sh.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("seven.turkish.music.sh.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("seven.turkish.music.sh.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("seven.turkish.music.sh.extra.AUDIO_CACHE_FILENAME",
                                            service.currentFile);
                                    service.startService(cancelIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                // Play and resume both go through playTrack with the row index.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getString(R.string.Audio44554_activity_title);
                    break;
                case 16:
                    // Pause and stop act only on the current track of the list the service plays;
                    // anything else is ignored.
                    if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            // Zeroing the saved position and clearing play-when-ready keep the
                            // service from resuming by itself afterward.
                            audioService.savedPosition = 0;
                            audioService.setPlayWhenReady(false);

                            intent = new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.savedPosition = 0;
                            audioService.setPlayWhenReady(false);

                            intent = new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 18:
                    // Reset needs a service reference, even for tracks that are not playing.
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        // The current track of the playing list is held and seeked to 0 before its
                        // stored progress is zeroed.
                        if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            /* Stop playing, then reset the progress. */
                            audioService.savedPosition = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackKey(index), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            // For other tracks only the stored progress under the track key is
                            // zeroed, which needs a bound cache service.
                            cacheService.setProgress(playlist.getTrackKey(index), 0);
                            reset = true;
                        }

                        // Rows are redrawn so the progress disappears; without an adapter result
                        // stays true.
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete goes to the bound cache service or, without one, to a DELETE intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            intent = new Intent(
                                    "seven.turkish.music.sh.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("seven.turkish.music.sh.extra.FROM_URI", audioItem.uri);
                            startService(intent);

                            return true;
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            // Items with id -1 are passed to the base class.
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Stores the request and row, then asks the user to open the system screen for writing
     * settings; the answer returns to onActivityResult with request code 50.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The data URI names this package, so the settings screen opens
                                // for this app.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:seven.turkish.music.sh"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any answer other than OK clears the pending request.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        // Only request code 50 belongs to the settings flow; other results go straight to the base
        // class.
        if (requestCode == 50) {
            // Back from the settings screen, the grant is checked again, and only a kept request
            // moves on to storage permission.
            if (canWriteSettings()){
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // The base class sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, intentData);
    }

    /**
     * Stores the request and row, then either acts at once when storage permission is granted or
     * asks for it; the request code, 1 to 3, also picks the tone type in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        // When a rationale should be shown, a confirm dialog runs first and OK requests the
        // permission; otherwise it is requested at once.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            /* Should we show an explanation? */
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio44554.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                /* No explanation needed, so request the permission. */
                ActivityCompat.requestPermissions(Audio44554.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            /* The permission is already granted. */
            switch (requestCode) {
                // Already granted: request codes 1, 2 and 3 set ringtone, notification and alarm
                // sound, and the pending state is cleared.
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The callback carries only the request code, so the row comes from pendingItemIndex; a
        // denial or an empty result does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including unknown codes handled by the base class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void setAsRingtone(int index, int ringtoneType) {
        // Needs mounted read-write storage; read-only counts as unavailable.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid index leaves the item null and gives the could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    // Live streams cannot become tones, and a ringtone needs a phone; both cases
                    // toast instead.
                    if (audioItem.sourceType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        /* Ringtones require a phone. */
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist's audio folder and the
                        // tone type; its result comes back as a RINGTONE_SET or ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("seven.turkish.music.sh.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("seven.turkish.music.sh.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("seven.turkish.music.sh.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            /* External storage is not available, so show a warning. */
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three tone types to their names for toasts; any other type throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"seven.turkish.music.sh.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "seven.turkish.music.sh.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Registered in onStart for the cache service's LOADED, DOWNLOADED and DELETED broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file, a finished download or a deleted file changes what the rows
            // reflect.
            startCacheSync();
        }
    }

    /** Runs CacheSyncTask once both the cache and the list are there, and none is running. */
    private void startCacheSync() {
        if (cacheBound && playlist != null
                && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // A new task is made each time, because an AsyncTask can be executed only once; while
            // one runs, further calls do nothing.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // All player broadcasts are ignored while the service plays a different list.
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            // The state extra is converted with valueOf, which throws for a null or unknown name.
            if ("seven.turkish.music.sh.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("seven.turkish.music.sh.extra.STATE");
                intent.getIntExtra("seven.turkish.music.sh.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing shows the pause button early and resets the time, so the controls
                    // respond before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and time and shows play; a title other than no_track
                    // is blanked rather than replaced.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        /* Stopped, so show play button. */
                        updatePlayButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    // Playing refreshes everything through updateUi, which also restarts the
                    // progress ticker.
                    case Playing:
                        updateUi();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows play and blinks the current time.
                    case Paused:
                        updatePlayButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so their state icons follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("seven.turkish.music.sh.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra, 0 when missing, moves the bar and the time label.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("seven.turkish.music.sh.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("seven.turkish.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("seven.turkish.music.sh.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped and showing something other than
                // no_track, the title is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setStatusText(text);
            } else if (!"seven.turkish.music.sh.broadcast.TRACK_CHANGED".equals(action)
                    && "seven.turkish.music.sh.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts with a message show it as the title; TRACK_CHANGED is left
                // to the other actions.
                final String error = intent.getStringExtra("seven.turkish.music.sh.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Receives the results of loading, expanding and saving the playlist.
     **/
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver tells load, expand, save and error results apart by action.
            final String action = intent.getAction();

            if ("seven.turkish.music.sh.Audio44554.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist field changes: the service is refreshed when it has
                // no playlist or plays the same list as the old one; with no service nothing is
                // refreshed.
                boolean refreshService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    refreshService = false;
                }
                // The stored modes are read before the loaded list replaces the field, so the
                // file's own modes do not override the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is taken from the manager's shared slot.
                Playlist loadedPlaylist = Audio44554_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    /* Restore the modes the user had set on the activity. */
                    playlist.repeatMode = repeatMode;
                    // The stored modes overwrite the ones read from the file.
                    playlist.shuffleMode = shuffleMode;

                    // updateServicePlaylist runs before the direct handoff below and may already
                    // give the list to the service.
                    updateServicePlaylist(playlist);

                    // The rows show the new list and the cache sync restarts.
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saved again, so the file holds the modes just applied.
                    savePlaylist();

                    // Makes sure the service holds the new list, starting from position 0.
                    if (refreshService) {
                        audioService.setPlaylist(playlist);
                        audioService.savedPosition = 0;
                    }

                    // The controls follow the new list, and a paused track starts blinking.
                    updateUi();

                    /* Blink the current time for attention if paused. */
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("seven.turkish.music.sh.Audio44554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so the list is built anew by expanding.
                expandPlaylist();
            } else if ("seven.turkish.music.sh.Audio44554.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a loaded list, without saving, since expandPlaylist asked the
                // manager to save after expanding.
                boolean refreshService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    refreshService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The expanded list is taken from the manager's shared slot.
                Playlist expandedPlaylist = Audio44554_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    /* Restore the modes the user had set on the activity. */
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Makes sure the service holds the expanded list, starting from position 0.
                    if (refreshService) {
                        audioService.setPlaylist(playlist);
                        audioService.savedPosition = 0;
                    }
                }

                // The progress is hidden whether or not a list was delivered.
                hideRefreshing();
            } else if (!"seven.turkish.music.sh.Audio44554.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action) && "seven.turkish.music.sh.Audio44554.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra names which step failed; only an expand failure changes the UI.
                String status = intent.getStringExtra("seven.turkish.music.sh.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status name that matches no PlaylistStatus constant makes valueOf throw.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
