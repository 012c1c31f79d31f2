/*
 * Reads the artist, album and year tags of a track packed in the assets, working from an
 * AssetFileDescriptor inside doInBackground. It returns a Runnable that hands the result to the
 * listener. readTags and release are static, so they can be used without a task.
 */
package seven.turkish.music.sh;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a shipped track and hands them to onTrackInfo(TrackMetadata): null
 * when the retriever cannot read the file. The descriptor is closed afterwards.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Runnable doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackMetadata metadata = null;
        try {
            // The offset and length pick the track out of the packed file that the asset
            // descriptor points into. The descriptor does not stand for a separate file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            metadata = readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // The retriever and the descriptor are both closed in every case, including after a
            // failure.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final TrackMetadata result = metadata;
        // The delivery is returned as a Runnable instead of run here, so the caller chooses the
        // thread on which the listener is told.
        return () -> listener.onTrackInfo(result);
    }

    /** Artist, album and year of the retriever's source. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        // extractMetadata gives null for a missing tag, so each of the three fields may be null.
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
