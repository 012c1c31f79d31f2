package seven.turkish.music.sh;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. The uri is either a path relative to the playlist's audio folder in
 * the assets, or an http(s) address.
 */
public class AudioItem implements Parcelable {

    /**
     * Every text starts as "". Being public, a field can be set to null, and the uri checks and
     * same() allow for that.
     */
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri = "";
    public String description = "";
    /**
     * writeToParcel calls name() on this value, so it must not be null when the item is parcelled.
     */
    public Playlist.SourceType sourceType = Playlist.SourceType.AUTOMATIC;

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            // Fields are read in exactly the order writeToParcel writes them. Changing one order
            // without the other mixes up the fields.
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            // valueOf throws for a name that is not in SourceType.
            item.sourceType = Playlist.SourceType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** An item with no track: every text empty. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** Whether the uri is an http or https address. */
    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String lower = uri.trim().toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Whether the uri is a relative path (read from the assets), not an address. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !isRemote()
                && Uri.parse(uri).getScheme() == null && !uri.startsWith("/");
    }

    /** Whether the uri can be downloaded to the cache: an http(s) address. Callers leave live streams out. */
    public boolean isCacheable() {
        return isRemote();
    }

    /** Whether both items name the same track: equal normalized uris, ignoring case. */
    public static boolean same(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /** The uri trimmed and percent-decoded, so differently escaped forms compare equal; null gives "". */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : Uri.decode(uri.trim());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(sourceType.name());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Compares every field, unlike same(), so two items for one track with different titles
        // are not equal.
        return ObjectsUtil.equal(title, other.title)
                && ObjectsUtil.equal(artist, other.artist)
                && ObjectsUtil.equal(album, other.album)
                && ObjectsUtil.equal(year, other.year)
                && ObjectsUtil.equal(uri, other.uri)
                && ObjectsUtil.equal(description, other.description)
                && sourceType == other.sourceType;
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal items hash alike. Arrays.hashCode allows
        // null elements.
        return Arrays.hashCode(new Object[] {title, artist, album, year, uri, description, sourceType});
    }
}
