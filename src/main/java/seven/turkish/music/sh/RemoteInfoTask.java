/*
 * Extracts a remote track's tags on a background thread and returns the matching listener call as
 * a Runnable instead of calling the listener directly.
 */
package seven.turkish.music.sh;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file by its URI and hands them to onTrackInfo(TrackMetadata);
 * onFailure() when the retriever cannot read it.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    public RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Runnable doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only params[0] is read; the header map is empty.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            final TrackMetadata metadata = AssetInfoTask.readTags(retriever);
            return () -> listener.onTrackInfo(metadata);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return () -> listener.onFailure();
        } finally {
            // Release sits in finally, so the retriever is freed after both a successful read and
            // a failure.
            AssetInfoTask.release(retriever);
        }
    }
}
