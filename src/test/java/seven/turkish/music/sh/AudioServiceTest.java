/*
 * Robolectric tests of the player, driven through Audio44554's controls and through AudioService
 * intents. setUp records each ShadowMediaPlayer as it is created, clears the current playlist,
 * starts the activity and fetches the running AudioService. It also logs every player broadcast in
 * sent as "NAME lastExtra". The helpers tap rows, click views and menu items, send service
 * actions, or advance the main looper to stand for playing time; each one calls Host.run()
 * afterwards. Tests then compare service state, view text and visibility, and the logged
 * broadcasts.
 */
package seven.turkish.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player: the activity's controls through AudioService, and the service's rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix shared by actions, extras, broadcasts and the preferences file name.
     */
    private static final String X = "seven.turkish.music.sh.";

    private Audio44554 activity;
    private AudioService service;
    private ShadowMediaPlayer player;
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() {
        Host.install();
        // Each new MediaPlayer replaces player, so player always holds the most recently created
        // one.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        // setCurrentPlaylist is static, so without this reset a playlist set by an earlier test in
        // the same JVM could carry over.
        AudioService.setCurrentPlaylist(null);
        activity = Robolectric.buildActivity(Audio44554.class).setup().get();
        Host.run();
        service = Host.service(AudioService.class);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(X + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Holds the value of the last extra key, or "" when there are no extras; a PLAY of
                // index 2 logs "TRACK_CHANGED 2". This is only unambiguous for broadcasts with one
                // extra.
                String extra = "";
                if (intent.getExtras() != null) {
                    for (String key : intent.getExtras().keySet()) {
                        extra = String.valueOf(intent.getExtras().get(key));
                    }
                }
                // Strips X + "broadcast." so that only the short name remains.
                sent.add(intent.getAction().substring((X + "broadcast.").length()) + " " + extra);
            }
        }, filter);
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A measure and layout pass at 480 by 2000 makes RecyclerView bind its rows; without it,
        // findViewHolderForAdapterPosition would find no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) {
        row(position).performClick();
        Host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        Host.run();
    }

    /**
     * Callers pass -1 for actions that do not pick a track.
     */
    private void send(String action, int index) {
        activity.startService(new Intent(X + "audio.action." + action, null, activity, AudioService.class)
                .putExtra(X + "extra.TRACK_INDEX", index));
        Host.run();
    }

    private void play(long millis) {
        // Advances Robolectric's clock, which runs the main-looper tasks due in that time, such as
        // playback progress and track completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String current() {
        // Gives "Stopped" alone; otherwise it gives state and title, as in "Paused Sabah Havası".
        return service.isStopped() ? "Stopped" : service.getState() + " " + service.getCurrentItem().title;
    }

    @Test
    public void tappingARowPlaysIt() {
        tap(1);
        assertEquals("Playing Rüzgâr", current());
        assertEquals("Rüzgâr", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("0:03", text(R.id.time_total));
    }

    @Test
    public void theLaunchingIntentsAutoPlayTrackPlaysThatTrack() {
        Robolectric.buildActivity(Audio44554.class,
                new Intent(activity, Audio44554.class).putExtra("AutoPlayTrack", 2)).setup();
        Host.run();
        assertEquals("Playing Deniz Kenarı", current());
    }

    @Test
    public void playPauseAndStop() {
        tap(0);
        play(1000);
        click(R.id.pause);
        assertEquals("Paused Sabah Havası", current());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertEquals("Playing Sabah Havası", current());
        // play(1000) ran 1000 ms before the pause, so resuming must start at 1000 ms or later.
        assertTrue(service.getCurrentPosition() >= 1000);
        menu(R.id.stop);
        assertEquals("Stopped", current());
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void previousAndNext() {
        tap(0);
        click(R.id.next);
        assertEquals("Playing Rüzgâr", current());
        assertEquals("Rüzgâr", text(R.id.track_title));
        // From index 0, next goes to 1 and prev returns to 0; a second prev wraps to index 3, the
        // last of the four tracks.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Playing Yayla Yolu", current());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // fromUser = true stands for a drag; 2000 ms shows as "0:02" and is broadcast as a
        // position change.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        Host.run();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(sent.contains("POSITION_CHANGED 2000"));
    }

    @Test
    public void shuffleAndRepeatButtonsChangeModes() {
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        ImageView play = activity.findViewById(R.id.play);
        android.content.SharedPreferences prefs =
                activity.getSharedPreferences(X + "AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Shuffling orders all four tracks.
        assertEquals(4, service.getPlaylist().shuffleOrder.size());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // An active indicator takes the play button's color filter, and an inactive one loses it.
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        click(R.id.indicator_repeat);
        // Each repeat click moves on by one step: OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
        // again. Each step is saved under REPEAT_MODE and shown with its own drawable.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        tap(2);
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Deniz Kenarı", share.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing from row 3's context menu names that row's track, not the track that is playing.
        contextMenu(3, 4);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Yayla Yolu", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Groups of the row's context menu, after choosing the given group's entry when not 0. */
    private String contextMenu(int position, int choose) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        // Groups 14 to 18 are the row's playback entries.
        return Host.chooseInMenu(activity, menu, choose, 14, 15, 16, 17, 18);
    }

    @Test
    public void contextMenuPlaysPausesResumesResetsAndStops() {
        // An idle row offers only 14. Row 0 shows only 14 even while row 1 plays. The playing row
        // offers 16, 17 and 18, and a paused one 15, 17 and 18. Group 18 resets the position to 0
        // and group 17 stops.
        assertEquals("14", contextMenu(1, 14));
        assertEquals("Playing Rüzgâr", current());
        assertEquals("14", contextMenu(0, 0));
        play(1500);
        assertEquals("16 17 18", contextMenu(1, 16));
        assertEquals("Paused Rüzgâr", current());
        assertEquals("15 17 18", contextMenu(1, 15));
        assertEquals("Playing Rüzgâr", current());
        contextMenu(1, 18);
        assertEquals(0, service.getCurrentPosition());
        contextMenu(1, 17);
        assertEquals("Stopped", current());
    }

    @Test
    public void stateChangesAreBroadcastAndKeptOnTheList() {
        send("PLAY", 2);
        // A PLAY announces the track and its title first, then passes through Preparing to
        // Playing.
        assertEquals("[TRACK_CHANGED 2, NOW_PLAYING_TEXT_CHANGED Deniz Kenarı, STATE_CHANGED Preparing, "
                + "STATE_CHANGED Playing]", sent.toString());
        // The playlist keeps its own copy of the player state, which follows each change.
        assertEquals(AudioService.PlayerState.Playing, service.getPlaylist().playerState);
        sent.clear();
        send("PAUSE", -1);
        send("PLAY", 2);
        send("STOP", -1);
        assertEquals("[STATE_CHANGED Paused, STATE_CHANGED Playing, STATE_CHANGED Stopped]", sent.toString());
        assertEquals(AudioService.PlayerState.Stopped, service.getPlaylist().playerState);
    }

    @Test
    public void errorsAreBroadcastAndStop() {
        AudioItem item = service.getPlaylist().getItem(3);
        item.uri = "http://localhost/yayla.mp3";
        // Makes setDataSource throw for this URI, so the PLAY fails before playback starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(item.uri), new IOException("gone"));
        send("PLAY", 3);
        // sent.toString() is the failure message, so a mismatch shows everything that was logged.
        assertTrue(sent.toString(), sent.contains("ERROR Unable to play Yayla Yolu"));
        assertEquals("Stopped", current());
        assertEquals("Unable to play Yayla Yolu", text(R.id.track_title));

        send("PLAY", 0);
        sent.clear();
        // 1 and -1004 are MediaPlayer's MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO, reported while
        // track 0 plays.
        player.invokeErrorListener(1, -1004);
        Host.run();
        // The stop is broadcast before the error text.
        assertEquals("[STATE_CHANGED Stopped, ERROR Unable to play Sabah Havası]", sent.toString());
        assertEquals("Stopped", current());
    }

    @Test
    public void remoteTracksPlayTheirDownloadOrStream() throws IOException {
        AudioItem item = service.getPlaylist().getItem(1);
        item.uri = "http://localhost/ruzgar.mp3";
        send("PLAY", 1);
        // With no cached copy, an http uri is streamed, and the uri itself becomes the data
        // source.
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(item.uri), player.getDataSource());

        // Uses the map registered for the app's cache file, or registers one, so that AudioService
        // looks up this entry.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        if (map == null) {
            map = new AudioCacheMap(null);
            AudioCacheService.registerCacheMap("audio_cache.dat", map);
        }
        // An empty file at the path the map would pick, marked as cached, is enough for the next
        // PLAY to use the file instead of the network.
        File file = new File(map.createPath(item.uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        map.setPath(item.uri, file.getPath());
        map.setCached(item.uri, true);
        send("STOP", -1);
        send("PLAY", 1);
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(file.getPath()), player.getDataSource());
        send("PLAY", 0);
        // Track 0 is not streamed either.
        assertFalse(service.isStreaming());
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatMode() {
        // The first click sets ONE_TRACK, so the end of track 3 replays it and broadcasts
        // TRACK_CHANGED 3. ALL_TRACKS then wraps from 3 to 0, and OFF stops after the last track
        // while leaving index 3 current.
        click(R.id.indicator_repeat);
        tap(3);
        sent.clear();
        play(Host.TRACK_MILLIS);
        assertEquals("Playing Yayla Yolu", current());
        assertTrue(sent.contains("TRACK_CHANGED 3"));
        click(R.id.indicator_repeat);
        play(Host.TRACK_MILLIS);
        assertEquals("Playing Sabah Havası", current());
        assertEquals("Sabah Havası", text(R.id.track_title));
        click(R.id.indicator_repeat);
        tap(3);
        play(Host.TRACK_MILLIS);
        assertEquals("Stopped", current());
        assertEquals(3, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playingAnotherListWaitsForItsLoad() {
        Playlist list = service.getPlaylist();
        // The playlist manager saves the list to a file; then the service forgets it, and a PLAY
        // carrying the list's id and a load PendingIntent must wait for that load before playing
        // index 2.
        Audio44554_PlaylistManager.setSharedPlaylist(list);
        activity.startService(new Intent(Audio44554_PlaylistManager.getActionPrefix() + "action.SAVE", null,
                activity, Audio44554_PlaylistManager.class)
                .putExtra(Audio44554_PlaylistManager.FILENAME_EXTRA, "Audio44554_playlist.json"));
        Host.run();
        service.setPlaylist(null);
        Intent load = Audio44554_PlaylistManager.createLoadIntent(activity, "Audio44554_playlist.json");
        activity.startService(new Intent(X + "audio.action.PLAY", null, activity, AudioService.class)
                .putExtra(X + "extra.TRACK_INDEX", 2)
                .putExtra(X + "extra.PLAYLIST_ID", list.playlistId)
                .putExtra(X + "extra.PLAYLIST_MANAGER_PREFIX", Audio44554_PlaylistManager.getActionPrefix())
                .putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 1, load, 0)));
        Host.run();
        assertEquals("Playing Deniz Kenarı", current());
        // The played list is a new object loaded from the file, yet it is the same list by
        // isSameList.
        assertTrue(list != service.getPlaylist() && list.isSameList(service.getPlaylist()));

        service.setPlaylist(null);
        send("STOP", -1);
        // This time the PLAY carries only the list's id, and it still reaches index 1.
        activity.startService(new Intent(X + "audio.action.PLAY", null, activity, AudioService.class)
                .putExtra(X + "extra.TRACK_INDEX", 1).putExtra(X + "extra.PLAYLIST_ID", list.playlistId));
        Host.run();
        assertEquals("Playing Rüzgâr", current());
    }

    @Test
    public void theActivityShowsEachBroadcast() {
        tap(0);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
        // Broadcasts sent straight to the activity, without the service, must still update its
        // views.
        manager.sendBroadcast(new Intent(X + "broadcast.STATE_CHANGED").putExtra(X + "extra.STATE", "Paused"));
        manager.sendBroadcast(new Intent(X + "broadcast.POSITION_CHANGED").putExtra(X + "extra.SEEK_POSITION", 2000));
        Host.run();
        assertTrue(shown(R.id.play));
        assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:02", text(R.id.time_current));
        manager.sendBroadcast(new Intent(X + "broadcast.NOW_PLAYING_TEXT_CHANGED"));
        Host.run();
        // A NOW_PLAYING_TEXT_CHANGED without text shows "No track".
        assertEquals("No track", text(R.id.track_title));
        manager.sendBroadcast(new Intent(X + "broadcast.ERROR").putExtra(X + "extra.ERROR_MESSAGE", "boom"));
        Host.run();
        assertEquals("boom", text(R.id.track_title));

        Playlist other = new Playlist.Builder("other", "Other").build();
        service.setPlaylist(other);
        manager.sendBroadcast(new Intent(X + "broadcast.ERROR").putExtra(X + "extra.ERROR_MESSAGE", "elsewhere"));
        Host.run();
        // Once the service holds another playlist, the activity no longer shows ERROR broadcasts,
        // so the title keeps "boom".
        assertEquals("boom", text(R.id.track_title));
    }
}
