/*
 * Names the outcomes of a playlist manager's loading, expanding and saving steps; a renamed
 * constant no longer matches values stored under its old name.
 */
package com.ZALRERIA.DJdonal;

/**
 * What a playlist manager last did; it is stored by name.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
