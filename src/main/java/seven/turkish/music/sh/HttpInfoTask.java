/*
 * Runs the statistics lookup in doInBackground and returns a Runnable that holds the listener
 * calls, so the network work is kept apart from the notification. fetch builds the page address
 * from the stream uri's host and port, and ShoutcastInfo.parse turns the text into figures. A null
 * from parse is what marks status -3.
 */
package seven.turkish.music.sh;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast statistics page (http://host:port/7.html) of a live stream.
 * Status 0: the figures go to onTrackInfo(info). -1 (server unreachable or HTTP error) and
 * -3 (a page that does not parse): onStatus(streamUri, status), then
 * onTrackInfo(ShoutcastInfo.none()). -2 (a URI without a host): onFailure().
 */
public class HttpInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MILLIS = 15000;

    public HttpInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Runnable doInBackground(String... params) {
        final String streamUri = params[0];
        Uri uri = Uri.parse(streamUri);
        String host = uri.getHost();
        // Nothing is fetched without a host, and the listener then gets only onFailure, not
        // onTrackInfo.
        if (host == null || host.length() == 0) {
            return () -> listener.onFailure();
        }
        int status;
        ShoutcastInfo info = null;
        try {
            // uri.getPort() is -1 when the uri names no port, and a URL built with -1 uses the
            // protocol default of 80. A stream on port 8000 reads /7.html on port 8000.
            info = ShoutcastInfo.parse(fetch(host, uri.getPort()));
            status = info != null ? 0 : -3;
        } catch (IOException e) {
            status = -1;
        }
        if (status == 0) {
            // Copied into a final local because a lambda can capture only effectively final
            // values, and info is assigned inside the try.
            final ShoutcastInfo result = info;
            return () -> listener.onTrackInfo(result);
        }
        final int failure = status;
        // A failure reports the status first and then an empty info, so the listener receives
        // onTrackInfo in every case except a missing host.
        return () -> {
            listener.onStatus(streamUri, failure);
            listener.onTrackInfo(ShoutcastInfo.none());
        };
    }

    /** Returns the page, or throws when the server cannot be reached or answers with an error. */
    private static String fetch(String host, int port) throws IOException {
        URL url = new URL("http", host, port, "/7.html");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers answer a browser with the page, other clients with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A non-200 answer is thrown as an IOException, which doInBackground maps to -1, the
            // same as an unreachable server.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            // The whole body is buffered in memory and decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
