/*
 * Shows the track-info dialog with no tag data: it closes the reading dialog, stops the loader,
 * removes any earlier track-info dialog, clears artist, album, details and comment, and keeps only
 * the item's title and location.
 */
package com.tormeren.camila_cabello_piano_music;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(AudioplayerActivity.DIALOG_READING);
        AudioplayerActivity.cancelTrackInfoLoader(activity);
        AudioplayerActivity.removeTrackInfoDialog(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackDetails = "";
        activity.trackComment = "";
        activity.trackLocation = item.location;
        AudioplayerActivity.fillTrackInfoText(activity);
        activity.trackInfoDialogShown = true;
        activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
