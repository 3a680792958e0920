package com.belvotor.laguexolengkap;

/**
 * The state of the playlist manager's latest load, expansion or save.
 */
public enum LoadStatus {
    /**
     * LOADING, EXPANDING and SAVING mean work in progress; the values after each are its outcomes.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
