// Stand-in: the ad network is not rebuilt. This class only keeps the calls of the screen working
// and shows no ad.
package seven.turkish.music.sh;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** Stand-in for the ad helper: there is no ad state to reset and no ad to show. */
final class AdsHelper {

    private AdsHelper() {
    }

    /** Nothing to reset: no ad is ever loaded. */
    static void resetAdState() {
    }

    /** Shows no ad: the ad area is hidden so it takes no room. */
    static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }
}
