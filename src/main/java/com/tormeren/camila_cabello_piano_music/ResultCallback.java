/*
 * Single-method callback through which a ResultInfo is handed over.
 */
package com.tormeren.camila_cabello_piano_music;

/**
 * Takes a track's info on the main thread.
 */
public interface ResultCallback {
    void onResult(ResultInfo info);
}
