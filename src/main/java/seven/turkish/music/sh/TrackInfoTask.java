/*
 * Base for tasks that read track information off the main thread. A subclass's doInBackground
 * packs the listener call it picked into a Runnable, and onPostExecute runs it on the main thread.
 * A cancelled task never reaches onPostExecute, because AsyncTask calls onCancelled instead.
 */
package seven.turkish.music.sh;

import android.os.AsyncTask;

/**
 * Reads information about a track in the background and hands it to a {@link Listener} on the
 * main thread. A cancelled task tells the listener nothing.
 *
 * @param <P> what the task reads from (a stream URI, an asset descriptor ...)
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Runnable> {

    /** Receives a task's result; each task calls only the members that fit what it reads. */
    public interface Listener {
        /** The figures of a live stream's server, or {@link ShoutcastInfo#none()}. */
        void onTrackInfo(ShoutcastInfo info);

        /** A live stream's statistics page could not be used: -1 unreachable, -3 unreadable. */
        default void onStatus(String uri, int status) {}

        /** The tags of a file, or null when they could not be read. */
        default void onTrackInfo(TrackMetadata metadata) {}

        /** The task could not read anything. */
        default void onFailure() {}
    }

    /**
     * Package-private so that subclasses here can capture it in the Runnable they return.
     */
    final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /** Runs the delivery that doInBackground worked out. */
    @Override
    protected void onPostExecute(Runnable delivery) {
        // doInBackground must return a non-null Runnable. AsyncTask calls this method on the main
        // thread, so every listener member runs there.
        delivery.run();
    }
}
