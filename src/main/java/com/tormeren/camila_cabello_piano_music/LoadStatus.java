/*
 * Names each stage a playlist manager passes through while loading, expanding or saving, with its
 * outcomes and cancels.
 */
package com.tormeren.camila_cabello_piano_music;

/**
 * The playlist managers' statuses. They are stored by name, so a rename breaks reading a stored one.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
