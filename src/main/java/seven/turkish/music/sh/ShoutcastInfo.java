/*
 * Turns the body of a SHOUTcast /7.html page into listener counts, status, bitrate and title.
 * parse builds a fresh instance on success and returns null for any malformed page. none() gives
 * one shared empty instance.
 */
package seven.turkish.music.sh;

import java.util.Locale;

/**
 * Figures of a SHOUTcast server, read from its statistics page (/7.html), whose body holds
 * "current,status,peak,max,unique,bitrate,title".
 */
public class ShoutcastInfo {
    /**
     * Never filled by parse, so its numbers stay 0 and its title "", which makes its status read
     * as offline.
     */
    private static final ShoutcastInfo NONE = new ShoutcastInfo();

    /** 1 when the server is online with a source, 0 when offline. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String serverTitle = "";

    /** The shared "no information" instance; callers compare against it by reference. */
    public static ShoutcastInfo none() {
        return NONE;
    }

    /** The title the server gives for the current song, "" when none. */
    public String getServerTitle() {
        return serverTitle;
    }

    /**
     * Parses a statistics page: the text inside &lt;body&gt;..&lt;/body&gt; is six numbers and the
     * title, separated by commas (the title is everything after the sixth comma and may hold
     * commas itself). Returns null when the page does not give six numbers.
     */
    static ShoutcastInfo parse(String page) {
        if (page == null) {
            return null;
        }
        // Tags are searched in a lower-cased copy so their case does not matter, while the text is
        // cut from the original page to keep the title's case.
        String lower = page.toLowerCase(Locale.ROOT);
        int open = lower.indexOf("<body");
        // The '>' after "<body" skips any attributes of the body tag; a missing piece gives -1,
        // which carries through to the null return.
        int start = open < 0 ? -1 : lower.indexOf('>', open);
        int end = start < 0 ? -1 : lower.indexOf("</body>", start);
        if (end < 0) {
            return null;
        }
        // The limit of 7 keeps commas inside the title, e.g. "<body>3,1,10,100,8,128,Song,
        // Live</body>" gives title "Song, Live"; exactly six parts means an empty title.
        String[] parts = page.substring(start + 1, end).split(",", 7);
        if (parts.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Whitespace around a number is allowed; any field that is not an integer or is
                // outside the int range rejects the whole page.
                numbers[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        info.currentListeners = numbers[0];
        info.status = numbers[1];
        info.peakListeners = numbers[2];
        info.maxListeners = numbers[3];
        info.uniqueListeners = numbers[4];
        info.bitrate = numbers[5];
        info.serverTitle = parts.length > 6 ? parts[6].trim() : "";
        return info;
    }
}
