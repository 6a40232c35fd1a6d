package com.tormeren.camila_cabello_piano_music;

/**
 * Opens dialog 2 with only the item's title and location. All other track fields are blanked so
 * nothing from an earlier track shows.
 */
final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, as in the result callback.
        this.this$0.removeDialog(AudioplayerActivity.DIALOG_READING);
        AudioplayerActivity.cancelTrackInfoLoader(this.this$0);
        AudioplayerActivity.removeTrackInfoDialog(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackDetails = "";
        this.this$0.trackComment = "";
        this.this$0.trackLocation = this.val$item.location;
        AudioplayerActivity.fillTrackInfoText(this.this$0);
        this.this$0.trackInfoDialogShown = true;
        this.this$0.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
