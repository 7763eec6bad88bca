/*
 * The constants come in groups, first UNKNOWN, then load states up to CANCELLED_LOADING, then
 * expand states, then save states.
 */
package net.mivorio.dev260045.app406940;

/**
 * Progress of a playlist manager's load, expand or save request. The names are persisted in
 * shared preferences and sent in broadcasts, so they must not change.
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
