package seven.turkish.music.sh;

// Anonymous inner class for ShoutcastInfoFetcher.TrackListener
final class Audio44554$16 implements ShoutcastInfoFetcher.TrackListener {
    final Audio44554 audio;
    final AudioItem item;

    Audio44554$16(Audio44554 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStatus(String html, int status) {
        // Only statuses -3 and -1 record the HTML; any other status leaves lastBadHtml as it was.
        if (status == -3 || status == -1) {
            audio.lastBadHtml = html;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        audio.showTrackInfoDialog(item, info);
    }
}
