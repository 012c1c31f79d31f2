package seven.turkish.music.sh;

// Anonymous inner class for Runnable
final class Audio44554$18 implements Runnable {
    final Audio44554 audio;
    final AudioItem item;

    Audio44554$18(Audio44554 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the same display as the metadata callback but with no metadata: only title and
        // description are filled, and the rest are empty.
        audio.removeDialog(3);
        audio.prepareTrackInfo();
        audio.updatePreviousButton();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
