package com.tormeren.camila_cabello_piano_music;

/**
 * Fills the activity's track fields for the captured item and opens dialog 2 in place of dialog 3.
 */
final class AudioplayerActivity$17 implements ResultCallback {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onResult(ResultInfo info) {
        this.this$0.removeDialog(AudioplayerActivity.DIALOG_READING);
        AudioplayerActivity.cancelTrackInfoLoader(this.this$0);
        // Title and location always come from the item, whatever info holds.
        this.this$0.trackTitle = val$item.title;
        // Without info, artist, album and details are blanked so values from an earlier track
        // don't show.
        if (info != null) {
            this.this$0.trackArtist = info.artist;
            this.this$0.trackAlbum = info.album;
            this.this$0.trackDetails = info.details;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackDetails = "";
        }

        this.this$0.trackComment = "";
        this.this$0.trackLocation = val$item.location;
        AudioplayerActivity.fillTrackInfoText(this.this$0);
        this.this$0.trackInfoDialogShown = true;
        AudioplayerActivity.removeTrackInfoDialog(this.this$0);
        this.this$0.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
