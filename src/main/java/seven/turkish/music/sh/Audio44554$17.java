package seven.turkish.music.sh;

// Anonymous inner class for TrackInfoCallback
final class Audio44554$17 implements TrackInfoCallback {
    final Audio44554 audio;
    final AudioItem item;

    Audio44554$17(Audio44554 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // Dialog 3 is removed first, and dialog 2 is shown only after every field is set and
        // refreshed.
        audio.removeDialog(3);
        audio.prepareTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null metadata result still opens the dialog, with artist, album and year set to empty
        // strings rather than null.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.updatePreviousButton();
        audio.showDialog(2);
    }
}
