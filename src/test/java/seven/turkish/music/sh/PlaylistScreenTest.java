/*
 * Opens Audio44554 under Robolectric, with Host standing in for the system, and checks what the
 * list screen shows and keeps. It covers the rows, the status text, the stored shuffle and repeat
 * modes, the scroll position, and lists expanded from a local HTTP server. Screens are opened
 * through open(), which records each controller so tearDown can close it and runs Host so service
 * and AsyncTask work is done before any assert. The server is created by the first serve() and
 * reused. Later calls only swap the body it answers, so one test can make the same link succeed
 * and then return 404.
 */
package seven.turkish.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The list screen as the app opens it: the shipped list, the stored modes, an expandable list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    /**
     * Holds the controllers in the order the screens were opened. Tests reach the first screen as
     * get(0), and a test that closes one itself removes it from this list.
     */
    private final List<ActivityController<Audio44554>> opened = new ArrayList<>();
    private HttpServer server;
    /** What the test server answers for list.m3u; null answers 404. */
    private volatile String served;

    @Before
    public void setUp() {
        Host.install();
    }

    /** Closes the screens, so their receivers do not outlive the test. */
    @After
    public void tearDown() {
        for (ActivityController<Audio44554> controller : opened) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves body (null: 404) as http://127.0.0.1:18554/list.m3u, the mcc999 arrays' link. */
    private void serve(String body) throws IOException {
        served = body;
        if (server == null) {
            // Listens on loopback at the port named in the mcc999 resources. A backlog of 0 makes
            // HttpServer use the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18554), 0);
            server.createContext("/list.m3u", exchange -> {
                // Read once per request, so a body swapped between requests takes effect on the
                // next fetch.
                String text = served;
                byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells the server there is no body for the 404. The empty array
                // written next adds nothing.
                exchange.sendResponseHeaders(text == null ? 404 : 200, text == null ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        }
    }

    private Audio44554 open() {
        ActivityController<Audio44554> controller = Robolectric.buildActivity(Audio44554.class);
        opened.add(controller);
        // setup() drives the activity from create to resume. Host.run() then delivers whatever the
        // screen started meanwhile.
        Audio44554 activity = controller.setup().get();
        Host.run();
        return activity;
    }

    private static Playlist shown(Audio44554 activity) {
        // Reads the adapter's playlist field directly, which is the list the screen actually
        // displays.
        return ((TrackAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /** The texts of the rows the list lays out. */
    private static List<String> rows(Audio44554 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Lays the list out at 1080 by 4000 pixels so every row of these short lists gets a child
        // view. Each row must be a TextView, or the cast fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /** The Refresh item of the menu on the toolbar; its action view is the progress indicator. */
    private static MenuItem refreshItem(Audio44554 activity) {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
    }

    private static LinearLayoutManager rowLayout(Audio44554 activity) {
        return (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager();
    }

    @Test
    public void opensWithOneRowPerShippedTrackNoTrackAndTheTitle() {
        Audio44554 activity = open();
        // Expects one row per entry of the shipped titles array, in the same order.
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.Audio44554_track_titles)),
                rows(activity));
        assertEquals(activity.getString(R.string.no_track),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(activity.getString(R.string.Audio44554_activity_title),
                activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void listBuiltInOnCreateKeepsTheStoredModes() {
        // Stores the enum names under the keys the screen's list build reads. commit() writes
        // synchronously, so open() already sees them.
        RuntimeEnvironment.getApplication().getSharedPreferences("seven.turkish.music.sh.AudioActivity", 0)
                .edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        Playlist playlist = shown(open());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        // Sorting the shuffle order and comparing it with 0..3 checks that it is a permutation of
        // the four shipped tracks.
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2, 3), order);
        assertEquals("Audio44554", playlist.audioFolder);
    }

    /**
     * The mcc999 arrays hold a link to 127.0.0.1:18554/list.m3u: no saved file, so the manager
     * expands the list from the server and saves it; the next screen loads the saved file.
     */
    @Test
    @Config(qualifiers = "mcc999")
    public void expandableListIsExpandedSavedAndLoadedBack() throws Exception {
        serve("#EXTM3U\nhttp://127.0.0.1:18554/a.mp3\nb.mp3\n");
        // Expects the shipped entry followed by the link's two entries, both of which carry the
        // link's title.
        List<String> expected = Arrays.asList("Sabah Havası", "Linked list", "Linked list");
        Audio44554 activity = open();
        assertEquals(expected, rows(activity));
        assertEquals("http://127.0.0.1:18554/b.mp3", shown(activity).getItem(2).uri);
        Context context = activity;
        assertEquals(PlaylistStatus.SAVED, Audio44554_PlaylistManager.readStatus(activity));
        assertEquals(true, context.getFileStreamPath("Audio44554_playlist.json").exists());
        // A player without the list, told to play its third track, takes the list the manager built.
        AudioService player = Host.service(AudioService.class);
        // Clears the player's list so that PLAY has to take the list from the manager by the id it
        // is given.
        player.setPlaylist(null);
        // Uses the PLAY action, which isBinding does not treat as a bind, so Host delivers it to
        // onStartCommand.
        activity.startService(new Intent("seven.turkish.music.sh.audio.action.PLAY", null, activity, AudioService.class)
                .putExtra("seven.turkish.music.sh.extra.TRACK_INDEX", 2)
                .putExtra("seven.turkish.music.sh.extra.PLAYLIST_ID", shown(activity).playlistId));
        Host.run();
        assertEquals("http://127.0.0.1:18554/b.mp3", player.getCurrentItem().uri);
        // From now on the link returns 404, so the last screen can only get its rows from the
        // saved file.
        serve(null);
        assertEquals(expected, rows(open()));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void refreshShowsProgressUntilTheNewEntriesArrive() throws Exception {
        serve("a.mp3\n");
        Audio44554 activity = open();
        MenuItem refresh = refreshItem(activity);
        assertFalse(refresh.isActionViewExpanded());
        // The refresh finds two entries instead of one, so the rows grow from two to three and the
        // third row resolves to d.mp3.
        serve("c.mp3\nd.mp3\n");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The progress view is expanded as soon as the item is clicked, before Host.run() lets the
        // refresh finish.
        assertTrue(refresh.isActionViewExpanded());
        Host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("Sabah Havası", "Linked list", "Linked list"), rows(activity));
        assertEquals("http://127.0.0.1:18554/d.mp3", shown(activity).getItem(2).uri);
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void unreadableLinkOnRefreshStopsProgressAndKeepsTheList() throws Exception {
        serve("a.mp3\n");
        Audio44554 activity = open();
        // Makes the refresh's fetch return 404 while the list from the first load stays on screen.
        serve(null);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Host.run();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio44554_PlaylistManager.readStatus(activity));
        assertFalse(refreshItem(activity).isActionViewExpanded());
        assertEquals(Arrays.asList("Sabah Havası", "Linked list"), rows(activity));
    }

    /** The framework shows the open progress dialog again before the recreated screen has its list. */
    @Test
    @Config(qualifiers = "mcc999")
    public void recreationWhileAShippedTracksInfoIsFetchedShowsTheInfo() throws Exception {
        serve("a.mp3\n");
        Audio44554 activity = open();
        // From here on, AsyncTasks are queued and never run, so the info fetch started by the menu
        // choice is still pending when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, 0);
        // Selects the group-6 entry of row 0's context menu. No groups are listed, so the returned
        // text is not needed.
        Host.chooseInMenu(activity, menu, 6);
        Audio44554 again = opened.get(0).recreate().get();
        again.showDialog(3);
        Host.run();
        assertEquals("Sabah Havası",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void statusTextSurvivesRecreation() {
        Audio44554 activity = open();
        // Lays the list out first. Without a layout, findViewHolderForAdapterPosition finds no
        // holder and the click below would fail.
        rows(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        Host.run();
        Audio44554 again = opened.get(0).recreate().get();
        Host.run();
        // Expects the second shipped title, the row that was clicked, after recreation.
        assertEquals("Rüzgâr", ((TextView) again.findViewById(R.id.track_title)).getText().toString());
    }

    /**
     * A short screen, so the four rows scroll. Recreation alone gets the position back through the
     * list's own saved state; the next start needs the position the screen stores when it pauses.
     */
    @Test
    @Config(qualifiers = "h300dp")
    public void firstVisibleRowIsKeptForTheNextStart() {
        // Scrolls so that row 2 is at the top, then lets posted work finish before the screen is
        // closed.
        rowLayout(open()).scrollToPositionWithOffset(2, 0);
        Host.run();
        // Removed from opened so tearDown does not close it a second time. Pausing is when the
        // screen stores the position that the next open() restores.
        opened.remove(0).pause().stop().destroy();
        Audio44554 again = open();
        assertEquals(2, rowLayout(again).findFirstCompletelyVisibleItemPosition());
    }
}
