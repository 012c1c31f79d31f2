/*
 * Reads a running activity's own manifest entry through the package manager to learn which parent
 * activity it declares, for use by up navigation.
 */
package seven.turkish.music.sh;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/** Activity facts read from the manifest. */
final class ActivityUtil {

    private ActivityUtil() {
    }

    /** The parent activity's class name declared in the manifest, or null when none is declared. */
    static String findParentActivity(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(), 0);
            // parentActivityName is itself null when the manifest entry has no parent. The
            // exception only arises when the component is not found at all.
            return info.parentActivityName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
