/*
 * A single static helper; the a == b test covers two nulls and the same reference before equals is
 * tried.
 */
package seven.turkish.music.sh;

/** Null-safe comparison of two values. */
final class ObjectsUtil {

    private ObjectsUtil() {
    }

    /** True when both are null or a equals b. */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
