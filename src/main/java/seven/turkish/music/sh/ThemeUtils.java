/*
 * Resolves theme attributes of a context into resource ids and colours, and derives faded colours
 * for inactive icons. Every lookup goes through the context's current theme and follows attribute
 * references to their final value.
 */
package seven.turkish.music.sh;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads values from the current theme. */
final class ThemeUtils {

    /** Alpha factor for inactive icons when the theme gives no android:disabledAlpha. */
    private static final float DEFAULT_DISABLED_ALPHA = 0.5f;

    private ThemeUtils() {
    }

    /** Resource id the theme attribute points to, or 0 when the theme does not set it. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, attribute references are followed, so resourceId is the resource
        // at the end of the chain.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the given theme (e.g. a toolbar overlay) applied on top of its own. */
    static Context wrapTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** Colour of the toolbar's navigation icon in this theme: its colorControlNormal. */
    static int getNavigationIconColor(Context context) {
        return resolveColor(context, R.attr.colorControlNormal);
    }

    /** The active colour faded by the theme's android:disabledAlpha, for icons that are off. */
    static int getInactiveIconColor(Context context, int activeColor) {
        float factor = DEFAULT_DISABLED_ALPHA;
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                && value.type == TypedValue.TYPE_FLOAT) {
            factor = value.getFloat();
        }
        // Only the alpha byte changes: e.g. opaque 0xFF2196F3 with factor 0.5 gives alpha
        // round(255 * 0.5) = 128, so 0x802196F3.
        int alpha = Math.round(Color.alpha(activeColor) * factor);
        return (activeColor & 0x00FFFFFF) | (alpha << 24);
    }

    /** Colour the theme attribute gives (a colour or a colour state list's default), 0 when unset. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A literal colour in the theme is used directly.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Otherwise the attribute points to a colour resource or selector, and its default colour,
        // the one for no particular state, is taken.
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        return 0;
    }
}
