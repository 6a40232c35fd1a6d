/*
 * Holds one playlist track as four immutable strings, and its location is both the data of
 * AudioService's play intent and the audio cache key.
 */
package com.tormeren.camila_cabello_piano_music;

/**
 * One track of a playlist. Its location (the track's URL) is also its key in the audio cache.
 */
public class AudioItem {
    public final String location;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String location, String title, String description, String trackType) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
