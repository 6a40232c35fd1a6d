/*
 * Mutable holder for five tag strings and a duration string. hasTags looks only at the five tags,
 * so a track with a duration alone has none.
 */
package com.tormeren.camila_cabello_piano_music;

/**
 * The tags read from a track; null where the track has none.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
    // Milliseconds; not a tag, so a track without tags may have it.
    public String duration;

    public boolean hasTags() {
        return title != null || artist != null || album != null || year != null || genre != null;
    }
}
