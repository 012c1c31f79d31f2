/*
 * Plain holder for an audio file's artist, album and year tags.
 */
package seven.turkish.music.sh;

/** Tags read from an audio file; a field is null when the file does not carry that tag. */
public class TrackMetadata {
    String artist;
    String album;
    String year;
}
