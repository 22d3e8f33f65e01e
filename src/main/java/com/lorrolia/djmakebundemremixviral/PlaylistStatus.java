package com.lorrolia.djmakebundemremixviral;

/**
 * What the playlist managers are doing, or last did.
 */
public enum PlaylistStatus {
    /**
     * Load, expand and save each have an in-progress, a done and an error value; only load and
     * expand can be cancelled.
     */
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
