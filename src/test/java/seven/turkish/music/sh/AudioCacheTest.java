/*
 * Robolectric tests of the download cache, run against a local HttpServer. setUp serves a
 * 100000-byte song, a small HTML page and a slow endless-looking stream, and collects the cache,
 * downloader, saver and loader broadcasts into caught. Most tests start Audio44554 through
 * startApp to get the bound AudioCacheService, then request downloads, deletes or menu entries.
 * Others drive AudioCacheMap, AudioCacheSaver, AudioCacheLoader and FileDownloader directly. Every
 * request is followed by Host.run() before its results are asserted, and tearDown stops the server
 * and its threads.
 */
package seven.turkish.music.sh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import seven.turkish.music.sh.CacheItem.CacheState;

/** The download cache: AudioCacheService with its map, loader, saver, updater and downloader. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Name startApp expects as the service's current cache file; the tests read it back from disk
     * with AudioCacheMap.read.
     */
    private static final String FILE = "audio_cache.dat";
    /**
     * Prefix of every intent extra key used here, as in EXTRA + "FILENAME".
     */
    private static final String EXTRA = "seven.turkish.music.sh.extra.";
    /**
     * Action suffixes only: setUp and caught(action) both put "seven.turkish.music.sh." in front,
     * so the same short name works for registering and for lookup.
     */
    private static final String[] CAUGHT = {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
            "AudioCache.broadcast.ERROR", "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.DOWNLOADED",
            "FileDownloader.broadcast.ERROR", "AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED",
            "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.ERROR"};
    /**
     * Contents of /song.mp3, compared byte for byte after each download; /slow.mp3 repeatedly
     * sends its first 1000 bytes.
     */
    private static final byte[] SONG = new byte[100000];

    static {
        for (int i = 0; i < SONG.length; i++) {
            // The cast wraps every 256, so i = 256 gives 0 and i = 200 gives -56; a truncated or
            // shifted copy therefore fails the comparison.
            SONG[i] = (byte) i;
        }
    }

    /**
     * Robolectric's application context, used for broadcasts, services, the connectivity shadow
     * and file paths.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast in arrival order; tests that want only their own broadcasts clear
     * it first.
     */
    private final List<Intent> caught = new ArrayList<>();
    /**
     * A cached pool lets the server answer /slow.mp3 and other requests at once; shutdownNow in
     * tearDown interrupts the slow handler's sleep.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;
    /**
     * Volatile because a server thread writes it and the test thread reads it.
     */
    private volatile String accept;
    /**
     * Kept so that cacheMenu and the restart test can reach the running screen.
     */
    private ActivityController<Audio44554> activity;

    @Before
    public void setUp() throws IOException {
        Host.install();
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/song.mp3", exchange -> {
            // Recorded so the downloader test can check that the ACCEPT_HEADER extra reached the
            // request.
            accept = exchange.getRequestHeaders().getFirst("Accept");
            reply(exchange, "audio/mpeg", SONG);
        });
        // Ten bytes with an HTML content type; the error test expects a download of it to fail
        // with a message naming text/html.
        server.createContext("/page.html", exchange -> reply(exchange, "text/html; charset=utf-8", new byte[10]));
        // 200 parts 50 ms apart: ten seconds unless the download is cancelled.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of 0 asks for chunked encoding, so the client learns no size in advance.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(SONG, 0, 1000);
                    out.flush();
                    // 200 writes of 1000 bytes, 50 ms apart: 200000 bytes over about ten seconds,
                    // which the cancel test must cut short.
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String action : CAUGHT) {
            filter.addAction("seven.turkish.music.sh." + action);
        }
        // An IntentFilter matches only when every category of the intent is in the filter, so
        // broadcasts that carry CATEGORY_DEFAULT also match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the intent with its extras for caught(action) to filter later.
                caught.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server without waiting for open exchanges, such as a
        // still-running /slow.mp3.
        server.stop(0);
        executor.shutdownNow();
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        // The fixed length gives the client a Content-Length; closing the body stream ends the
        // exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the screen, which binds the cache service and makes it load the cache file. */
    private AudioCacheService startApp() {
        // setup() drives the activity through create, start, resume and visible.
        activity = Robolectric.buildActivity(Audio44554.class).setup();
        Host.run();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // Because this is asserted here, every test that starts the app also checks the service's
        // default cache file.
        assertEquals(FILE, cache.currentFile);
        return cache;
    }

    private String download(AudioCacheService cache, String path) {
        String uri = url(path);
        // The call must accept the request; Host.run() then lets the download complete before the
        // caller asserts.
        assertTrue(cache.download(uri, false, false, null));
        Host.run();
        return uri;
    }

    /**
     * Order is kept, so get(0) is the earliest broadcast of that action.
     */
    private List<Intent> caught(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : caught) {
            if (intent.getAction().equals("seven.turkish.music.sh." + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Makes uri a finished download in map: file name, cached flag and DOWNLOADED state, as the
     * merge and round-trip tests need.
     */
    private static void keep(AudioCacheMap map, String uri, String fileName) {
        map.setPath(uri, fileName);
        map.setCached(uri, true);
        map.setStatus(uri, CacheState.DOWNLOADED);
    }

    @Test
    public void downloadMarksTheTrackAndSavesTheCacheFile() throws IOException {
        AudioCacheService cache = startApp();
        String uri = download(cache, "/song.mp3");

        assertEquals(CacheState.DOWNLOADED, cache.getItem(uri).state);
        File file = new File(cache.getFilePath(uri));
        // The file must lie directly in the map's cache directory and hold exactly SONG.
        assertEquals(cache.cacheMap.getDirectory(), file.getParent());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // Reads the cache file anew from disk, so this shows the mark was saved, not only set in
        // memory.
        assertTrue(AudioCacheMap.read(app, FILE).isCached(uri));
        assertEquals(1, caught("AudioCache.broadcast.DOWNLOADED").size());
        // Asked again, the service finds the kept file and shows no download.
        assertTrue(cache.download(uri, false, false, null));
        // ShadowService reports that stopForeground was called, so the service did not stay in the
        // foreground for a second download.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** The row's cache entries (groups 11-13, 19), after choosing the given group's entry when not 0. */
    private String cacheMenu(int position, int choose) {
        // With choose = 0, cacheMenu only lists the entries; otherwise it also runs the chosen
        // one.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity.get());
        activity.get().onCreateItemContextMenu(menu, position);
        return Host.chooseInMenu(activity.get(), menu, choose, 11, 12, 13, 19);
    }

    @Test
    public void theContextMenuOffersTheCacheEntriesThatApply() {
        AudioCacheService cache = startApp();
        AudioItem remote = ((TrackAdapter) ((RecyclerView) activity.get().findViewById(R.id.recycler))
                .getAdapter()).playlist.getItem(1);
        // Row 1's track now points at the local server, so its download entry fetches SONG.
        remote.uri = url("/song.mp3");
        // Before the download the row offers groups 12 and 11. Choosing 11 leaves the track cached
        // and the player playing it from the file rather than streaming it.
        assertEquals("12 11", cacheMenu(1, 11));
        assertTrue(cache.isCached(remote.uri));
        AudioService player = Host.service(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertFalse(player.isStreaming());
        // Once the track is cached, only group 19 is offered, and choosing it removes the cache
        // mark.
        assertEquals("19", cacheMenu(1, 19));
        assertFalse(cache.isCached(remote.uri));
        cache.setStatus(remote.uri, CacheState.QUEUED);
        // A QUEUED track offers only group 13.
        assertEquals("13", cacheMenu(1, 0));
    }

    @Test
    public void aRestartedServiceLoadsTheMarkFromTheCacheFile() {
        AudioCacheService cache = startApp();
        String uri = download(cache, "/song.mp3");

        // The process ends; a new one has no maps registered and a new service instance.
        activity.pause().stop().destroy();
        cache.onDestroy();
        Host.run();
        Host.install();
        AudioCacheService restarted = startApp();

        // The restarted service is a new instance, so its mark can only have come from the cache
        // file.
        assertNotSame(cache, restarted);
        assertTrue(restarted.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, restarted.getItem(uri).state);
    }

    @Test
    public void deleteRemovesTheFileAndTheMark() {
        AudioCacheService cache = startApp();
        String uri = download(cache, "/song.mp3");
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        // Deleting a kept file needs no network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        assertTrue(cache.deleteCachedFile(uri));
        // Lets the delete and its broadcast complete before the file is checked.
        Host.run();

        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(1, caught("AudioCache.broadcast.DELETED").size());
    }

    @Test
    public void aFailingUrlAndAnHtmlPageEndInError() {
        AudioCacheService cache = startApp();
        // Clears whatever arrived during startApp, so that only this test's two errors are
        // counted.
        caught.clear();
        // No context serves /missing.mp3, so HttpServer answers 404.
        String missing = download(cache, "/missing.mp3");
        String page = download(cache, "/page.html");

        assertEquals(CacheState.ERROR, cache.getItem(missing).state);
        assertEquals(CacheState.ERROR, cache.getItem(page).state);
        // Neither failure may leave a partial file in the cache directory.
        assertEquals(0, new File(cache.cacheMap.getDirectory()).list().length);
        List<Intent> errors = caught("AudioCache.broadcast.ERROR");
        assertEquals(2, errors.size());
        // The first error is the 404, because download() runs each request to its end before the
        // next one starts.
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("HTTP 404"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void cancelStopsTheDownload() {
        AudioCacheService cache = startApp();
        String uri = url("/slow.mp3");
        // The slow stream would take about ten seconds, so the cancel is sent before Host.run()
        // lets it proceed.
        assertTrue(cache.download(uri, false, false, null));
        // As the track's "cancel download" item does.
        cache.startService(new Intent("seven.turkish.music.sh.FileDownloader.action.CANCEL", null, app,
                FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri));
        Host.run();

        // Cancelling leaves the track CANCELLED rather than ERROR, no longer pending, and leaves
        // no partial file.
        assertEquals(CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(cache.isPending(uri));
        assertEquals(0, new File(cache.cacheMap.getDirectory()).list().length);
    }

    @Test
    public void mapMergeTakesTheNewerEntriesButKeepsKeptFiles() throws IOException {
        List<String> deleted = new ArrayList<>();
        List<String> changes = new ArrayList<>();
        // The delete listener records "path success" and the status listener records state names,
        // so the asserts can compare plain strings.
        AudioCacheMap mine = new AudioCacheMap((uri, path, success) -> deleted.add(path + " " + success));
        mine.statusListener = (uri, state) -> changes.add(state.name());
        File dir = new File(mine.getDirectory());
        dir.mkdirs();
        String a = "http://h/a.mp3", b = "http://h/b.mp3", c = "http://h/c.mp3";
        // Before merging: a is kept in mine but ERROR in theirs, b is kept in both under different
        // files, and c exists in theirs only, with progress. b.mp3 and c.mp3 exist on disk.
        keep(mine, a, "a.mp3");
        keep(mine, b, "b.mp3");
        new File(dir, "b.mp3").createNewFile();
        new File(dir, "c.mp3").createNewFile();
        AudioCacheMap theirs = new AudioCacheMap(null);
        theirs.setStatus(a, CacheState.ERROR);
        keep(theirs, b, "b-1.mp3");
        theirs.setProgress(c, 1500);

        mine.merge(theirs);
        // Idling the main looper runs any callbacks that merge posted there before the listener
        // lists are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("DOWNLOADED", "DOWNLOADED"), changes);
        // a keeps mine's DOWNLOADED state and a.mp3 despite theirs' ERROR. b takes theirs'
        // b-1.mp3, and its old b.mp3 reaches the delete listener with true. c gets theirs' 1500
        // progress but stays uncached.
        assertEquals(CacheState.DOWNLOADED, mine.getState(a));
        assertEquals(new File(dir, "a.mp3").getPath(), mine.getPath(a));
        assertEquals(new File(dir, "b-1.mp3").getPath(), mine.getPath(b));
        assertEquals(Arrays.asList(new File(dir, "b.mp3").getPath() + " true"), deleted);
        assertEquals(1500, mine.getItem(c).progress);
        assertFalse(mine.isCached(c));
        // An unknown uri reads as NONE, and reading it does not add an entry.
        assertEquals(CacheState.NONE, mine.getState("http://h/d.mp3"));
        assertFalse(mine.contains("http://h/d.mp3"));
        // New paths avoid names held by an entry (a.mp3) or by a file (c.mp3).
        assertEquals(new File(dir, "a-1.mp3").getPath(), mine.createPath("http://x/a.mp3?q=1"));
        assertEquals(new File(dir, "c-1.mp3").getPath(), mine.createPath("http://x/y/c.mp3"));
        assertEquals(new File(dir, "b.mp3").getPath(), mine.createPath("http://x/b.mp3"));
    }

    @Test
    public void saverAndLoaderRoundTripTheCacheFile() throws IOException {
        String uri = "http://h/a.mp3";
        AudioCacheMap map = new AudioCacheMap(null);
        keep(map, uri, "a.mp3");
        map.setProgress(uri, 1234);
        // The saver finds the map by its registered name; unregistering it afterwards with null
        // makes the loader build a new map.
        AudioCacheService.registerCacheMap("x.dat", map);
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "x.dat"));
        Host.run();
        AudioCacheService.registerCacheMap("x.dat", null);
        // Five bytes that the loader must reject, so it sends its ERROR broadcast.
        Files.write(app.getFileStreamPath("bad.dat").toPath(), new byte[] {0, 0, 0, 1, 0});
        for (String name : new String[] {"x.dat", "none.dat", "bad.dat"}) {
            // Only none.dat is sent with MERGE_AND_DELETE true, so the FILE_NOT_FOUND broadcast
            // can be checked to carry the flag back.
            app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", name)
                    .putExtra(EXTRA + "MERGE_AND_DELETE", name.equals("none.dat")));
        }
        Host.run();

        assertEquals("x.dat", caught("AudioCacheSaver.broadcast.SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap loaded = AudioCacheService.getCacheMap("x.dat");
        assertNotSame(map, loaded);
        assertTrue(loaded.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, loaded.getState(uri));
        assertEquals(map.getPath(uri), loaded.getPath(uri));
        assertEquals(1234, loaded.getItem(uri).progress);
        assertEquals(1, caught("AudioCacheLoader.broadcast.LOADED").size());
        Intent notFound = caught("AudioCacheLoader.broadcast.FILE_NOT_FOUND").get(0);
        assertEquals("none.dat", notFound.getStringExtra(EXTRA + "FILENAME"));
        assertTrue(notFound.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        assertEquals("bad.dat", caught("AudioCacheLoader.broadcast.ERROR").get(0).getStringExtra(EXTRA + "FILENAME"));
        // A failed load registers no map under its name.
        assertNull(AudioCacheService.getCacheMap("bad.dat"));
    }

    @Test
    public void downloaderKeepsAnExistingFileUnlessToldToOverwrite() throws IOException {
        String uri = url("/song.mp3");
        File target = new File(app.getFilesDir(), "song.mp3");
        // An existing target: without OVERWRITE, the downloader must send ERROR and leave these
        // three bytes unchanged.
        Files.write(target.toPath(), new byte[] {1, 2, 3});
        Intent request = new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "TO_PATH", target.getPath()).putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        app.startService(request);
        Host.run();

        assertEquals(1, caught("FileDownloader.broadcast.ERROR").size());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(target.toPath()));

        // A copy of the same request, with OVERWRITE added.
        app.startService(new Intent(request).putExtra(EXTRA + "OVERWRITE", true));
        Host.run();

        assertEquals(uri, caught("FileDownloader.broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertArrayEquals(SONG, Files.readAllBytes(target.toPath()));
        // The ACCEPT_HEADER extra was sent as the request's Accept header.
        assertEquals("audio/*", accept);
    }

    @Test
    public void serviceCountsEachPendingDownloadOnceAndTheUpdaterMarksItsFile() throws IOException {
        AudioCacheService cache = startApp();
        String uri = url("/song.mp3");
        assertTrue(cache.download(uri, false, false, null));
        // A second request for the same uri while the first is pending still returns true, yet
        // only one DOWNLOADING broadcast follows.
        assertTrue(cache.download(uri, false, false, null));
        assertTrue(cache.isPending(uri));
        // The result comes after the app moved to another cache file: the updater marks the first.
        cache.setCurrentFile("other.dat", false);
        Host.run();

        assertFalse(cache.isPending(uri));
        assertEquals(1, caught("FileDownloader.broadcast.DOWNLOADING").size());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The mark lands in the first cache file, and the map now current for other.dat gets no
        // entry.
        assertTrue(AudioCacheMap.read(app, FILE).isCached(uri));
        assertFalse(cache.cacheMap.contains(uri));
        assertEquals(1, caught("AudioCache.broadcast.DOWNLOADED").size());
    }
}
