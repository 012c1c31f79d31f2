/*
 * Holds one static lookup for the audio screen's player settings; the private constructor keeps
 * the class from being instantiated.
 */
package seven.turkish.music.sh;

import android.content.Context;

/** Player settings of the audio screen. */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player type in use. The app has no setting for another one, so it is always STREAM. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
