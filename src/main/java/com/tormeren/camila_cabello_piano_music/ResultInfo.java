/*
 * Immutable holder of three strings, all final and set only by its constructor; callers read the
 * fields directly.
 */
package com.tormeren.camila_cabello_piano_music;

/**
 * What the track info dialog shows of a track's tags.
 */
public class ResultInfo {
    public final String artist;
    public final String album;
    // The other tags worth showing, in one line.
    public final String details;

    public ResultInfo(String artist, String album, String details) {
        this.artist = artist;
        this.album = album;
        this.details = details;
    }
}
