/*
 * Drives the Audio44554 screen as a user would: long-press a row in the list, pick the first
 * context-menu item, then read the dialog that opens. Track tags come from
 * ShadowMediaMetadataRetriever, and live-stream figures come from a local HttpServer that answers
 * /7.html. The tests cover a shipped track, a live stream, a failing page, cancelling the progress
 * dialog, and recreating the screen. Dialog id 2 is the track info and id 3 is the progress
 * dialog.
 */
package seven.turkish.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The "Track info" item of a row's context menu, as the screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Kept so tearDown can finish the screen and the recreate test can rebuild it; activity must
     * be read again after each recreate.
     */
    private ActivityController<Audio44554> controller;
    private Audio44554 activity;

    @Before
    public void setUp() {
        Host.install();
        controller = Robolectric.buildActivity(Audio44554.class).setup();
        activity = controller.get();
        Host.run();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private Playlist playlist() {
        // The same Playlist object the adapter binds, so items a test adds show up after
        // notifyDataSetChanged.
        return ((TrackAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /** Long-presses the row and picks "Track info"; returns the dialog that opens. */
    private Dialog trackInfo(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Rebinds rows for items added by a test. The fixed 1080 by 4000 layout makes the rows
        // real children, so getChildAt(position) finds them.
        list.getAdapter().notifyDataSetChanged();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        list.getChildAt(position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("context menu", menu);
        // Item 0 of the context menu is "Track info".
        shadowOf(menu).clickOnItem(0);
        Host.run();
        // Normally the track info dialog; when the fetch is held back, this is the progress dialog
        // instead.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view counts as empty, so "" means either no text or not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void shippedTrackShowsTitleDescriptionAndTags() throws Exception {
        AudioItem item = playlist().getItem(0);
        // The descriptors the screen opens differ from this one only by number: key them by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = activity.getAssets().openFd("Audio44554/" + item.uri);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // Only the offset matters for the key, so the descriptor can be closed before the screen
        // opens its own.
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ayşe");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Türküler");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Dialog dialog = trackInfo(0);
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
        assertEquals("Ayşe|Türküler|1999", text(dialog, R.id.artist_text) + "|"
                + text(dialog, R.id.album_text) + "|" + text(dialog, R.id.year_text));
    }

    /** A live stream on a local server whose /7.html answers with the given page. */
    private HttpServer stream(String page, AtomicInteger hits) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Counts fetches of the page, so a test can show it was asked only once.
            hits.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        AudioItem item = new AudioItem();
        item.title = "Radyo";
        item.description = "Canlı yayın";
        item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        // LIVE_STREAM sends the dialog down the server-statistics path instead of reading tags.
        item.sourceType = Playlist.SourceType.LIVE_STREAM;
        // Added at the end; the tests then open row 4, which relies on the shipped list holding
        // rows 0 to 3.
        playlist().items.add(item);
        return server;
    }

    @Test
    public void liveStreamShowsTheServerFigures() throws Exception {
        HttpServer server = stream("<html><body>12,1,40,100,9,128,Barış Manço - Dönence</body></html>",
                new AtomicInteger());
        try {
            Dialog dialog = trackInfo(4);
            String nl = System.lineSeparator();
            // The dialog title is the item title, a blank line, then the server title taken from
            // the page.
            assertEquals("Radyo" + nl + nl + "Barış Manço - Dönence", text(dialog, R.id.title_text));
            // From 12,1,40,100,9,128: status 1 reads "Server online", 12 current listeners with 9
            // unique, 40 peak, 100 maximum, 128 kbps.
            assertEquals("Server online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                    + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
            assertEquals("Canlı yayın", text(dialog, R.id.description_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failingPageOpensTheDialogWithoutFiguresAndIsNotAskedAgain() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = stream("<html><body>Server is busy</body></html>", hits);
        try {
            Dialog dialog = trackInfo(4);
            // The page cannot be parsed, so the title stays plain and the figures text is empty or
            // hidden.
            assertEquals("Radyo|", text(dialog, R.id.title_text) + "|" + text(dialog, R.id.shoutcast_text));
            dialog.dismiss();
            assertEquals("Radyo", text(trackInfo(4), R.id.title_text));
            // The second open shows the dialog without fetching again; one hit means the failed
            // result is kept.
            assertEquals(1, hits.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        List<Runnable> held = new ArrayList<>();
        // Background work is stored, not run, so the fetch stays pending and the progress dialog
        // stays open.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Dialog progress = trackInfo(0);
        TrackInfoTask<?> task = activity.infoTask;
        assertEquals(1, held.size());
        progress.cancel();
        // The held work runs only after the cancel, so the task must finish as cancelled and never
        // open dialog 2.
        held.get(0).run();
        Host.run();
        assertTrue(task.isCancelled());
        assertNull("progress removed", shadowOf(activity).getDialogById(3));
        assertNull("no track info", shadowOf(activity).getDialogById(2));
    }

    @Test
    public void recreatedScreenShowsTheDialogAgainAtItsScrollPosition() {
        AudioItem item = playlist().getItem(0);
        // The 200 null chars become 200 copies of the line, long enough to scroll 300 pixels.
        item.description = new String(new char[200]).replace("\0", "Uzun bir açıklama satırı.\n");
        ((ScrollView) trackInfo(0).findViewById(R.id.scrollview)).scrollTo(0, 300);
        controller.recreate();
        activity = controller.get();
        // Robolectric's showDialog shadow keeps the framework from saving and re-showing managed
        // dialogs; this is the call the framework's restore makes.
        activity.showDialog(2);
        Host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(item.title + "|" + item.description,
                text(dialog, R.id.title_text) + "|" + text(dialog, R.id.description_text));
        // The scroll offset set before recreate must survive into the new dialog.
        assertEquals(300, dialog.findViewById(R.id.scrollview).getScrollY());
    }
}
