/*
 * Checks how ShoutcastInfo.parse reads the comma list inside a body tag, and what HttpInfoTask,
 * AssetInfoTask and RemoteInfoTask tell a listener when they cannot read. Recorder turns each
 * callback into a short string, so one assertEquals checks the whole sequence and its order. Each
 * task is started with execute, and the main looper is then idled so the queued callbacks run
 * before the calls are compared.
 */
package seven.turkish.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The statistics page parser and what each task tells its listener when it cannot read. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** Writes down each call as text, in order. */
    static class Recorder implements TrackInfoTask.Listener {
        /**
         * Kept in arrival order; one recorder can be shared by two tasks, so the list also shows
         * which task reported first.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onTrackInfo(ShoutcastInfo info) {
            // Compared by identity, so only the exact object from ShoutcastInfo.none() records
            // "none"; any other object records "info".
            calls.add(info == ShoutcastInfo.none() ? "none" : "info");
        }

        @Override
        public void onStatus(String uri, int status) {
            calls.add(uri + " " + status);
        }

        @Override
        public void onTrackInfo(TrackMetadata metadata) {
            calls.add(metadata == null ? "no tags" : "tags");
        }

        @Override
        public void onFailure() {
            calls.add("failure");
        }
    }

    @Before
    public void setUp() {
        Host.install();
    }

    @Test
    public void parsesTheStatisticsPage() {
        // Six numbers come first, then the title. The title "Ali, Veli - Şarkı" comes back whole,
        // so every comma after the sixth field belongs to the title.
        ShoutcastInfo info = ShoutcastInfo.parse("<HTML><BODY>12,1,40,100,9,128,Ali, Veli - Şarkı</BODY></HTML>");
        assertEquals("12 1 40 100 9 128 Ali, Veli - Şarkı", info.currentListeners + " " + info.status + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " "
                + info.bitrate + " " + info.getServerTitle());
        // Six numbers with no title give an empty title, not null.
        assertEquals("", ShoutcastInfo.parse("<body>0,0,0,32,0,64</body>").getServerTitle());
        // One field that is not a number, too few fields, or no body tag makes the whole parse
        // return null.
        assertNull(ShoutcastInfo.parse("<body>12,1,40,x,9,128,Title</body>"));
        assertNull(ShoutcastInfo.parse("<body>12,1,40</body>"));
        assertNull(ShoutcastInfo.parse("12,1,40,100,9,128,Title"));
    }

    @Test
    public void httpTaskReportsUnreadableFailingAndHostlessStreams() throws Exception {
        AtomicInteger code = new AtomicInteger(200);
        // Port 0 lets the system pick a free port, which is read back to build the URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The page is given to browsers only.
            boolean browser = "Mozilla/5.0".equals(exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = "<html><body>busy</body></html>".getBytes(StandardCharsets.UTF_8);
            // The -3 result below needs code 200, so the task must send User-Agent "Mozilla/5.0";
            // any other agent gets 403.
            exchange.sendResponseHeaders(browser ? code.get() : 403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        try {
            // A 200 page whose body is not a comma list gives status -3 and then the empty info.
            assertEquals(List.of(uri + " -3", "none"), run(uri));
            code.set(500);
            // A 500 answer gives status -1 instead, again followed by the empty info.
            assertEquals(List.of(uri + " -1", "none"), run(uri));
        } finally {
            server.stop(0);
        }
        // A URI with no scheme or host gives only onFailure, with no status and no info.
        assertEquals(List.of("failure"), run("stream.mp3"));
    }

    private static List<String> run(String uri) {
        // A fresh recorder for each run keeps the calls of separate runs apart.
        Recorder recorder = new Recorder();
        new HttpInfoTask(recorder).execute(uri);
        ShadowLooper.idleMainLooper();
        return recorder.calls;
    }

    @Test
    public void tagTasksReportFilesTheRetrieverCannotRead() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio44554/deniz.wav");
        // The retriever throws for this exact descriptor, offset and length, so the shipped asset
        // reads as unreadable.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(fd.getFileDescriptor(),
                fd.getStartOffset(), fd.getLength()), new IllegalArgumentException("not audio"));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1/a.mp3"),
                new IllegalArgumentException("not found"));
        Recorder recorder = new Recorder();
        new AssetInfoTask(recorder).execute(fd);
        new RemoteInfoTask(recorder).execute("http://127.0.0.1/a.mp3");
        ShadowLooper.idleMainLooper();
        // Both tasks fail in the same way, yet report it differently: the asset task passes null
        // metadata, while the remote task calls onFailure.
        assertEquals(List.of("no tags", "failure"), recorder.calls);
    }
}
