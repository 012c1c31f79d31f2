/*
 * Turns a position in the activity_000_classes string array into that activity's title, which it
 * finds by building a resource name from the class entry and looking it up at run time.
 */
package seven.turkish.music.sh;

import android.content.Context;
import android.content.res.Resources;

/** Titles of the app's activities, in the order of R.array.activity_000_classes. */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * Title of the activity at index in activity_000_classes (the string
     * "&lt;ClassName&gt;_activity_title"), or "" for an index out of range or a missing string.
     */
    static String getTitle(Context context, int index) {
        Resources res = context.getResources();
        String[] classes = res.getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        // getIdentifier looks the name up at run time, so a missing string is not caught at build
        // time. It returns 0 in that case, which gives "".
        int id = res.getIdentifier(classes[index] + "_activity_title", "string",
                context.getPackageName());
        return id != 0 ? res.getString(id) : "";
    }
}
