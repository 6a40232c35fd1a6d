/*
 * Receives the track-info result, closes the reading dialog and stops the info loader, then copies
 * the item and result fields into the activity and shows the track-info dialog.
 */
package com.tormeren.camila_cabello_piano_music;

final class AudioplayerActivity$17 implements ResultCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ResultInfo info) {
        activity.removeDialog(AudioplayerActivity.DIALOG_READING);
        AudioplayerActivity.cancelTrackInfoLoader(activity);
        activity.trackTitle = item.title;
        // A null result still shows the dialog: artist, album and details are blanked and only the
        // item's title and location are filled.
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackDetails = info.details;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackDetails = "";
        }

        activity.trackComment = "";
        activity.trackLocation = item.location;
        // The text is built before the dialog is shown, so the dialog opens with the fields just
        // set.
        AudioplayerActivity.fillTrackInfoText(activity);
        activity.trackInfoDialogShown = true;
        AudioplayerActivity.removeTrackInfoDialog(activity);
        activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
