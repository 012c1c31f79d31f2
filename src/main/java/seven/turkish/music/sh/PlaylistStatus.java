/*
 * Lists the states of the three playlist jobs, loading, expanding and saving, each with
 * in-progress, done, error and cancelled values.
 */
package seven.turkish.music.sh;

/**
 * Status of the playlist manager's last task. Stored by name in shared preferences, so a renamed
 * constant breaks stored statuses.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
