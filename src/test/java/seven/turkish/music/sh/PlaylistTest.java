/*
 * Tests Playlist directly and through Audio44554_PlaylistManager. It covers index navigation under
 * each shuffle and repeat mode, identity by id and owner, writing and reading the saved JSON, the
 * manager's age check, and expanding .m3u and .pls links fetched from a local HTTP server. list()
 * builds lists of files named t0.wav, t1.wav and so on with the chosen modes. managerLoad() starts
 * the manager with a filename and an age limit, runs it through Host, and returns the status it
 * stored.
 */
package seven.turkish.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Rules of the playlist: navigation, identity, the saved file and its age, link expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private Context context;

    @Before
    public void setUp() {
        Host.install();
        context = RuntimeEnvironment.getApplication();
    }

    private static Playlist list(int size, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
        }
        // Every list here shares the id "Audio44554/p" and the owner "Owner", so any two of them
        // count as the same list for isSameList.
        Playlist.Builder builder = new Playlist.Builder("Audio44554/p", "Owner").withEntries(files, null, null, null);
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void nextAndPreviousHonourRepeatAndShuffle() {
        Playlist p = list(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // On a fresh list a manual next gives 0.
        assertEquals(0, p.next(Playlist.AdvanceReason.MANUAL));
        p.setCurrentIndex(2);
        // At the last index with repeat OFF, a completed track gives -1 and leaves the index at 2.
        // A manual next from there wraps to 0, and previous wraps back to 2.
        assertEquals(-1, p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertEquals(0, p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.previous());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only when a track completes. A manual next still moves on, from 2 to
        // 0.
        assertEquals(2, p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.next(Playlist.AdvanceReason.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertEquals(0, p.next(Playlist.AdvanceReason.COMPLETED));

        Playlist s = list(4, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        // Fixes the order so the path can be traced. From track 2 the steps go 0, then 3, then 1,
        // and under ALL_TRACKS completion wraps back to 2. Previous from 2 wraps to the end, which
        // is 1.
        s.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        s.setCurrentIndex(2);
        assertEquals(0, s.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, s.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, s.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, s.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, s.previous());
        // shuffle() may reorder, but the result must still be a permutation of 0..3.
        s.shuffle();
        List<Integer> order = new ArrayList<>(s.shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2, 3), order);
    }

    @Test
    public void sameListMeansSameIdAndOwner() {
        Playlist p = list(2, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // A builder with no entries still counts as the same list, because only the id and owner
        // are compared.
        assertTrue(p.isSameList(new Playlist.Builder("Audio44554/p", "Owner").build()));
        assertFalse(p.isSameList(new Playlist.Builder("Audio44554/q", "Owner").build()));
        assertFalse(p.isSameList(new Playlist.Builder("Audio44554/p", "Other").build()));
        assertFalse(p.isSameList(null));
    }

    private PlaylistStatus managerLoad(String filename, long maxAgeMillis) {
        context.startService(new Intent(Audio44554_PlaylistManager.LOAD_ACTION, null, context,
                Audio44554_PlaylistManager.class)
                .putExtra(Audio44554_PlaylistManager.FILENAME_EXTRA, filename)
                .putExtra(Audio44554_PlaylistManager.MAX_AGE_MILLIS_EXTRA, maxAgeMillis));
        Host.run();
        return Audio44554_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savedListLoadsBackAndTheManagerChecksItsAge() throws Exception {
        Playlist p = list(3, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
        p.setCurrentIndex(1);
        p.items.get(0).artist = "Artist";
        // Mode 0 is MODE_PRIVATE. The loader writes the list, with its index, modes and the artist
        // just set, into the app's files directory.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("list.json", 0))) {
            new Playlist.PlaylistLoader(p).write(out);
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        Playlist q = new Playlist(loader, context);
        // Checks that loadedAt is within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.loadedAt) < 60000L);
        assertTrue(q.isSameList(p));
        assertEquals(p.items, q.items);
        assertEquals(p.shuffleOrder, q.shuffleOrder);
        assertEquals(1, q.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, q.repeatMode);
        assertEquals("Audio44554", q.audioFolder);

        // 86400000 ms is one day. A file that was just saved is FRESH, and the manager publishes
        // the loaded list as the shared playlist.
        assertEquals(PlaylistStatus.FRESH, managerLoad("list.json", 86400000L));
        assertTrue(p.isSameList(Audio44554_PlaylistManager.getSharedPlaylist()));
        // Saved two days ago: too old for a one-day limit.
        java.io.File file = context.getFileStreamPath("list.json");
        // Rewrites savedAt to now minus 172800000 ms, which is two days. The regex expects no
        // space after the colon.
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replaceFirst(
                "\"savedAt\":\\d+", "\"savedAt\":" + (System.currentTimeMillis() - 2 * 86400000L));
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        assertEquals(PlaylistStatus.STALE, managerLoad("list.json", 86400000L));
        // With no age limit, a missing file gives NOT_FOUND and unparsable text gives
        // ERROR_LOADING, so the two failures stay distinguishable.
        assertEquals(PlaylistStatus.NOT_FOUND, managerLoad("none.json", 0L));
        try (FileOutputStream out = context.openFileOutput("bad.json", 0)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, managerLoad("bad.json", 0L));
    }

    /**
     * Always answers 200 with the fixed body, whatever the request, including its query string.
     */
    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @Test
    public void linksExpandIntoTheirEntriesAndAnUnreadableLinkFails() throws Exception {
        // Port 0 picks a free port, which is read back below to form base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The m3u has comment lines and a blank line that yield no entries. The relative two.mp3
        // resolves against /a.m3u to base/two.mp3.
        serve(server, "/a.m3u", "#EXTM3U\n#EXTINF:1,x\nhttp://h/one.mp3\n\ntwo.mp3\n");
        // The pls entries come out in numbering order, not line order, so File1 precedes File2.
        // Title1 names the first entry, and File2, which has no title, takes the link's title "B".
        serve(server, "/b.pls", "[playlist]\nFile2=http://h/s2\nTitle1=First\nFile1=http://h/s1\nNumberOfEntries=2\n");
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist.Builder builder = new Playlist.Builder("Audio44554/p", "Owner").withEntries(
                    new String[] {"x.wav", "http://h/live", base + "/a.m3u", base + "/b.pls?x=1", "y.mp3"},
                    new String[] {"X", "Live", "A", "B", "Y"}, null,
                    new String[] {"", "stream", "", "playlist", "file"});
            Playlist p = builder.build();
            assertEquals(Playlist.Builder.State.DONE, builder.state);
            List<String> uris = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            List<Playlist.SourceType> types = new ArrayList<>();
            for (AudioItem item : p.items) {
                uris.add(item.uri);
                titles.add(item.title);
                types.add(item.sourceType);
            }
            assertEquals(Arrays.asList("x.wav", "http://h/live", "http://h/one.mp3", base + "/two.mp3",
                    "http://h/s1", "http://h/s2", "y.mp3"), uris);
            assertEquals(Arrays.asList("X", "Live", "A", "A", "First", "B", "Y"), titles);
            assertEquals(Playlist.SourceType.LIVE_STREAM, types.get(1));
            assertEquals(Collections.frequency(types, Playlist.SourceType.FILE), 6);

            Playlist.Builder missing = new Playlist.Builder("Audio44554/p", "Owner")
                    .withEntries(new String[] {"x.wav", base + "/missing.pls"}, null, null, null);
            // One unreadable link makes the whole build return null, even though x.wav alone was
            // fine.
            assertNull(missing.build());
            assertEquals(Playlist.Builder.State.FAILED, missing.state);
            Playlist.Builder cancelled = new Playlist.Builder("Audio44554/p", "Owner")
                    .withEntries(new String[] {base + "/a.m3u"}, null, null, null);
            // Cancelling before build() makes it return null with state CANCELLED instead of
            // fetching the link.
            cancelled.cancel();
            assertNull(cancelled.build());
            assertEquals(Playlist.Builder.State.CANCELLED, cancelled.state);
        } finally {
            server.stop(0);
        }
    }
}
