/*
 * Holds a track list with its play position and modes, and carries two nested helpers. Builder
 * turns a list's string arrays into items and expands .m3u and .pls links from the assets or over
 * HTTP. PlaylistLoader saves a list to a JSON file and restores it. next and previous walk the
 * play order, which is the item order or, while shuffling, shuffleOrder, drawn again whenever its
 * length stops matching the items. currentIndex holds an item index, not a play-order position,
 * and the private helpers convert between the two.
 */
package seven.turkish.music.sh;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with a current index, a shuffle order and the shuffle and repeat modes. A list
 * is identified by playlistId (the resource path, e.g. "Audio44554/playlist_...") together with
 * ownerClassName (the activity that shows it).
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Kind of a track. The track type strings "file", "stream" and "playlist" map to FILE,
     * LIVE_STREAM and PLAYLIST; "" is AUTOMATIC, decided by the uri's extension when the list is
     * built (.m3u/.pls is a PLAYLIST link, anything else a FILE).
     */
    public enum SourceType {
        AUTOMATIC,
        FILE,
        LIVE_STREAM,
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /** Why the list moves on: the user asked (MANUAL) or the track ended (COMPLETED). */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    public String playlistId;
    public String name;
    public String title;
    public String description;
    public String url;
    /** Asset folder the items' relative uris are read from: playlistId up to its last '/'. */
    public String audioFolder;
    public String ownerClassName;
    public Builder.Source source;
    public Builder.State expandState;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    /** Item indices in play order while shuffling. */
    public List<Integer> shuffleOrder;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track. setCurrentIndex stores any value unchecked, and getCurrentItem
     * then gives null for an out-of-range index.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The list the loader read from the playlist file. The context is not needed. */
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist loaded = loader.playlist;
        // A loader that read nothing leaves every field at its initial value: empty items,
        // SEQUENTIAL, OFF and index -1.
        if (loaded == null) {
            return;
        }
        playlistId = loaded.playlistId;
        name = loaded.name;
        title = loaded.title;
        description = loaded.description;
        url = loaded.url;
        audioFolder = loaded.audioFolder;
        ownerClassName = loaded.ownerClassName;
        source = loaded.source;
        expandState = loaded.expandState;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        // The loaded list objects are shared rather than copied, so changes to items or
        // shuffleOrder show in both; playerState is not copied and stays Stopped.
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        currentIndex = loaded.currentIndex;
    }

    public int size() {
        // Null items count as an empty list, which every index check relies on.
        return items == null ? 0 : items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Index of the current track, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps index -1 from matching when the list has no current track.
        return index != -1 && index == currentIndex;
    }

    /**
     * Moves to the next track in play order (the shuffle order while shuffling) and returns the
     * new current index. A completed track stays current under ONE_TRACK; at the end of the list
     * ALL_TRACKS and MANUAL wrap to the start, while a completed track under OFF returns -1 and
     * leaves the index. An empty list returns -1.
     */
    public int next(AdvanceReason reason) {
        int size = size();
        if (size == 0) {
            return -1;
        }
        // Trace for a sequential list of 3 items with current index 2: COMPLETED under OFF reaches
        // position 3, returns -1 and keeps index 2, while MANUAL or ALL_TRACKS wrap to 0. With no
        // current track the position is -1, so the step lands on position 0.
        int position = currentPosition();
        // position != -1 keeps ONE_TRACK from repeating when no track is current; the list then
        // starts at its first position.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && position != -1) {
            return currentIndex;
        }
        position++;
        if (position >= size) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        // Shuffling example: with order [2, 0, 1], current index 0 is at position 1, so next makes
        // index 1 current.
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Moves to the previous track in play order, wrapping to the last; -1 for an empty list. */
    public int previous() {
        int size = size();
        if (size == 0) {
            return -1;
        }
        // No current track gives -2, which wraps to the last position just as position 0 does.
        int position = currentPosition() - 1;
        if (position < 0) {
            position = size - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Draws a new random play order of all indices. */
    public void shuffle() {
        // Builds the order 0..size-1 before shuffling, so every item appears exactly once; an
        // empty list yields an empty order.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** Whether both are the same list: same playlistId and ownerClassName. */
    public boolean isSameList(Playlist other) {
        // Items are not compared, so a rebuilt list with the same id and owner counts as the same
        // list.
        return other != null && ObjectsUtil.equal(playlistId, other.playlistId)
                && ObjectsUtil.equal(ownerClassName, other.ownerClassName);
    }

    /** Key of the track's stored playback progress: its uri (null for an invalid index). */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Lists hold no shared state, so there is nothing to check. */
    public static void validate() {
    }

    /** Whether the shipped track list holds a playlist link (.m3u/.pls) that must be expanded. */
    public static boolean isExpandable(Context context) {
        Resources res = context.getResources();
        // Only the Audio44554 arrays are checked. Files beyond the end of a shorter types array
        // get "" and fall to the extension test.
        String[] files = res.getStringArray(R.array.Audio44554_track_files);
        String[] types = res.getStringArray(R.array.Audio44554_track_types);
        for (int i = 0; i < files.length; i++) {
            if (typeOf(at(types, i), files[i], SourceType.AUTOMATIC) == SourceType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Position of the current track in play order, -1 for none. */
    private int currentPosition() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // indexOf gives -1 when currentIndex is not in the order, for example -1 itself;
            // playOrder may draw a new order first when the stored one has the wrong length.
            return playOrder().indexOf(currentIndex);
        }
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    private int indexAt(int position) {
        // position must lie in 0..size-1; next and previous wrap it before calling.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().get(position) : position;
    }

    /** The shuffle order, drawn anew when missing or not matching the items. */
    private List<Integer> playOrder() {
        // Example: an order drawn for 3 items is discarded once the list holds 4, so indices from
        // the old order are not reused.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    private static String at(String[] values, int index) {
        // A null array, or one shorter than files, gives "" for the missing entries; index is
        // assumed non-negative.
        return values != null && index < values.length ? values[index] : "";
    }

    /** Type of a track from its type string; AUTOMATIC (or unknown) falls to fallback, then the extension. */
    private static SourceType typeOf(String typeName, String uri, SourceType fallback) {
        // Type strings are trimmed and lower-cased first, so " Stream" means LIVE_STREAM.
        String type = typeName == null ? "" : typeName.trim().toLowerCase(Locale.US);
        SourceType result;
        if ("file".equals(type)) {
            result = SourceType.FILE;
        } else if ("stream".equals(type)) {
            result = SourceType.LIVE_STREAM;
        } else if ("playlist".equals(type)) {
            result = SourceType.PLAYLIST;
        } else {
            // An unknown string such as "video" is treated like an empty one. A fallback other
            // than AUTOMATIC skips the extension test, so "" with fallback LIVE_STREAM stays
            // LIVE_STREAM.
            result = fallback == null ? SourceType.AUTOMATIC : fallback;
        }
        if (result == SourceType.AUTOMATIC) {
            String path = pathOf(uri);
            // Example: "Radio/List.M3U?x=1" becomes "radio/list.m3u" and is a PLAYLIST, while
            // "song.mp3" is a FILE.
            result = path.endsWith(".m3u") || path.endsWith(".pls") ? SourceType.PLAYLIST : SourceType.FILE;
        }
        return result;
    }

    /** The uri in lower case without its query or fragment, so its extension can be read; null gives "". */
    private static String pathOf(String uri) {
        // The regex cuts from the first '?' or '#' to the end of the string.
        return uri == null ? "" : uri.replaceFirst("[?#].*$", "").toLowerCase(Locale.US);
    }

    /**
     * Builds a list from track arrays, expanding playlist links: a link (type PLAYLIST) is read
     * from the assets (audioFolder/uri) or over HTTP and replaced by its entries (.m3u: the
     * lines not starting with '#'; .pls: FileN= with TitleN=). build() returns null with state
     * FAILED when a link cannot be read, and null with state CANCELLED after cancel().
     */
    public static class Builder {

        public enum Source {
            RESOURCES
        }

        public enum State {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        private static final int TIMEOUT_MILLIS = 15000;
        private static final Pattern PLS_LINE = Pattern.compile("(?i)^(file|title)(\\d+)=(.*)$");

        /** Application context recorded by Builder(Context), for reading asset links later. */
        private static volatile Context appContext;

        /**
         * The state and the cancel flag are read and written from different threads: cancel sets
         * the flag, and build and readLines poll it.
         */
        public volatile State state = State.PENDING;
        private volatile boolean cancelled;

        /** The list's id; the audio folder is the part before the last '/'. */
        public String path;
        public Source source = Source.RESOURCES;
        /** Type of entries whose type string is empty. */
        public SourceType sourceType = SourceType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Owner activity's class name. */
        public String className;
        public String title;
        public String description;
        public String url;

        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public Builder(Context context) {
            // Stored in a static field, so one Builder(Context) serves every later builder,
            // including those made with Builder(String, String), which leave it untouched. Until
            // one has been made, any asset link makes build fail.
            appContext = context.getApplicationContext();
        }

        public Builder(String playlistId, String owner) {
            path = playlistId;
            className = owner;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        public Builder withEntries(String[] urls, String[] titles, String[] descriptions, String[] types) {
            setTracks(urls, titles, descriptions, types);
            return this;
        }

        public void cancel() {
            cancelled = true;
            // Only a build that has not started is marked CANCELLED here. A running build sees the
            // flag while reading a link or after the item loop, and then sets CANCELLED itself.
            if (state == State.PENDING) {
                state = State.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public Playlist build() {
            if (cancelled) {
                state = State.CANCELLED;
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.playlistId = path;
            // Example: "Audio44554/playlist_a" gives folder "Audio44554" and name "playlist_a"; a
            // path without '/' gives folder "" and the whole path as the name.
            int slash = path == null ? -1 : path.lastIndexOf('/');
            playlist.audioFolder = slash >= 0 ? path.substring(0, slash) : "";
            playlist.name = path == null ? null : path.substring(slash + 1);
            playlist.title = title;
            playlist.description = description;
            playlist.url = url;
            playlist.ownerClassName = className;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // files sets the item count; shorter title, description or type arrays fill in ""
            // through at.
            int count = files == null ? 0 : files.length;
            for (int i = 0; i < count; i++) {
                AudioItem item = new AudioItem();
                item.uri = files[i];
                item.title = at(titles, i);
                item.description = at(descriptions, i);
                // The builder's sourceType is the fallback for empty or unknown type strings.
                item.sourceType = typeOf(at(types, i), files[i], sourceType);
                if (item.sourceType != SourceType.PLAYLIST) {
                    playlist.items.add(item);
                    continue;
                }
                try {
                    // A link's entries take its place in file order, so the positions of later
                    // items shift by the number of entries.
                    playlist.items.addAll(expand(item, playlist.audioFolder));
                } catch (IOException e) {
                    // An IOException caused by cancel is reported as CANCELLED and any other as
                    // FAILED; the partial list is discarded.
                    state = cancelled ? State.CANCELLED : State.FAILED;
                    return null;
                }
            }
            // Catches a cancel that arrived after the last link was read.
            if (cancelled) {
                state = State.CANCELLED;
                return null;
            }
            // The order is drawn only after expansion, so it covers every entry.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = State.DONE;
            playlist.expandState = State.DONE;
            return playlist;
        }

        /** The entries of a playlist link; each takes the link's title unless the file names one. */
        private List<AudioItem> expand(AudioItem link, String audioFolder) throws IOException {
            // isRemote decides between an HTTP fetch of the link's uri and an asset under
            // audioFolder.
            List<String> lines = link.isRemote() ? readHttp(link.uri) : readAsset(audioFolder, link.uri);
            List<String[]> entries = new ArrayList<>();
            if (pathOf(link.uri).endsWith(".pls")) {
                // The TreeMaps order entries by number, so File2 comes before File10, and a
                // repeated FileN keeps its last value.
                Map<Integer, String> plsFiles = new TreeMap<>();
                Map<Integer, String> plsTitles = new TreeMap<>();
                for (String line : lines) {
                    Matcher m = PLS_LINE.matcher(line);
                    if (m.matches()) {
                        Map<Integer, String> target = "file".equalsIgnoreCase(m.group(1)) ? plsFiles : plsTitles;
                        target.put(Integer.valueOf(m.group(2)), m.group(3).trim());
                    }
                }
                for (Map.Entry<Integer, String> e : plsFiles.entrySet()) {
                    // A File without a matching Title gets null here, and below it takes the
                    // link's title.
                    entries.add(new String[] {e.getValue(), plsTitles.get(e.getKey())});
                }
            } else {
                for (String line : lines) {
                    // Lines are already trimmed, so blank and '#' lines are skipped and any other
                    // line counts as a uri.
                    if (line.length() > 0 && !line.startsWith("#")) {
                        entries.add(new String[] {line, null});
                    }
                }
            }
            List<AudioItem> result = new ArrayList<>();
            for (String[] entry : entries) {
                AudioItem item = new AudioItem();
                item.uri = entry[0];
                // Relative entries of a remote list are relative to the list's address.
                if (link.isRemote() && !entry[0].contains("://")) {
                    // Resolved against the link's address: entry "a.mp3" in ".../dir/list.m3u"
                    // becomes ".../dir/a.mp3", while "/a.mp3" resolves from the host root.
                    item.uri = new URL(new URL(link.uri), entry[0]).toString();
                }
                item.title = entry[1] != null && entry[1].length() > 0 ? entry[1] : link.title;
                item.description = link.description;
                // Entries are typed by extension only and are not expanded again, so a nested .m3u
                // stays a PLAYLIST item.
                item.sourceType = typeOf("", item.uri, SourceType.AUTOMATIC);
                result.add(item);
            }
            return result;
        }

        private List<String> readAsset(String audioFolder, String name) throws IOException {
            Context context = appContext;
            if (context == null) {
                throw new IOException("No context to read the asset " + name);
            }
            // Example: folder "Audio44554" and name "list.m3u" open the asset
            // "Audio44554/list.m3u"; an empty folder uses the name alone.
            String assetPath = audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + name : name;
            return readLines(context.getAssets().open(assetPath));
        }

        private List<String> readHttp(String address) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                // readLines consumes the whole body before the finally block disconnects.
                return readLines(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }

        /** The trimmed lines of a text; stops with an IOException once cancelled. */
        private List<String> readLines(InputStream in) throws IOException {
            List<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Checked on every line, so a cancel stops a long list without waiting for its
                    // end; the exception reaches build, which records CANCELLED.
                    if (cancelled) {
                        throw new IOException("Cancelled");
                    }
                    // Removes byte order marks wherever they occur, so the first .m3u line or a
                    // PLS key still matches.
                    lines.add(line.replace("\uFEFF", "").trim());
                }
            }
            return lines;
        }
    }

    /**
     * Reads and writes a list as JSON (org.json). The file holds the time it was saved, which
     * load() gives as loadedAt so the manager can tell a stale file.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * A caller cancels by setting CANCELLED, and load then returns without touching playlist;
         * write never changes the state.
         */
        public volatile LoadState loadState = LoadState.LOADING;
        /** Save time stored in the loaded file (ms since the epoch). */
        public long loadedAt;
        /** The list to write, or the list read by load(). */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        /**
         * Reads the list from the app's private file. A missing file throws
         * FileNotFoundException, unreadable contents an IOException (state FAILED).
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            loadState = LoadState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput reads from the app's private files directory, and the whole file is
            // read before any parsing.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                // Optional text keys read as null when absent. shuffleMode, repeatMode,
                // currentIndex, items, each sourceType and savedAt are required, and a missing one
                // throws JSONException.
                loaded.playlistId = text(json, "playlistId");
                loaded.name = text(json, "name");
                loaded.title = text(json, "title");
                loaded.description = text(json, "description");
                loaded.url = text(json, "url");
                loaded.audioFolder = text(json, "audioFolder");
                loaded.ownerClassName = text(json, "ownerClassName");
                String source = text(json, "source");
                // An unknown enum name makes valueOf throw IllegalArgumentException, which is
                // caught below as a bad file.
                loaded.source = source != null ? Builder.Source.valueOf(source) : null;
                String expandState = text(json, "expandState");
                loaded.expandState = expandState != null ? Builder.State.valueOf(expandState) : null;
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = text(o, "title");
                    item.artist = text(o, "artist");
                    item.album = text(o, "album");
                    item.year = text(o, "year");
                    item.uri = text(o, "uri");
                    item.description = text(o, "description");
                    item.sourceType = SourceType.valueOf(o.getString("sourceType"));
                    loaded.items.add(item);
                }
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loaded.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        loaded.shuffleOrder.add(order.getInt(i));
                    }
                }
                loadedAt = json.getLong("savedAt");
                // playlist is replaced only after everything has parsed, so a bad file leaves the
                // previous list in place.
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                loadState = LoadState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
            loadState = LoadState.DONE;
        }

        /** Writes the list as UTF-8 JSON, stamped with the current time. */
        public void write(DataOutputStream out) throws IOException {
            // Needs a loader made with PlaylistLoader(Playlist). Both modes and every item's
            // sourceType must be non-null, since name() is called on them.
            Playlist p = playlist;
            try {
                JSONObject json = new JSONObject();
                json.put("savedAt", System.currentTimeMillis());
                // org.json drops a key whose value is null, so null text fields are missing from
                // the file and text reads them back as null.
                json.put("playlistId", p.playlistId);
                json.put("name", p.name);
                json.put("title", p.title);
                json.put("description", p.description);
                json.put("url", p.url);
                json.put("audioFolder", p.audioFolder);
                json.put("ownerClassName", p.ownerClassName);
                json.put("source", p.source != null ? p.source.name() : null);
                json.put("expandState", p.expandState != null ? p.expandState.name() : null);
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("repeatMode", p.repeatMode.name());
                json.put("currentIndex", p.currentIndex);
                JSONArray items = new JSONArray();
                for (int i = 0; i < p.size(); i++) {
                    AudioItem item = p.items.get(i);
                    JSONObject o = new JSONObject();
                    o.put("title", item.title);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("uri", item.uri);
                    o.put("description", item.description);
                    o.put("sourceType", item.sourceType.name());
                    items.put(o);
                }
                json.put("items", items);
                if (p.shuffleOrder != null) {
                    // Written only when present; load leaves shuffleOrder null when the key is
                    // missing, and playOrder then draws a new one.
                    json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                // The stream is neither flushed nor closed here; the caller owns it.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("Cannot write the playlist", e);
            }
        }

        /** The string under key, or null when absent. */
        private static String text(JSONObject json, String key) throws JSONException {
            // has() guards the lookup, so a missing key gives null instead of a JSONException.
            return json.has(key) ? json.getString(key) : null;
        }
    }
}
