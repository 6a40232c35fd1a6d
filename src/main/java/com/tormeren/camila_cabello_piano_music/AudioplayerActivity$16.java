package com.tormeren.camila_cabello_piano_music;

/**
 * Hands loaded track info for the captured item back to the activity.
 */
final class AudioplayerActivity$16 implements TrackInfoLoader.LoadListener {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onLoaded(TrackInfo info) {
        AudioplayerActivity.onTrackInfoLoaded(this.this$0, this.val$item, info);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Keeps the message only for an unreadable source or a failed read and ignores every other
        // code.
        if (code == TrackInfoLoader.STATUS_UNREADABLE || code == TrackInfoLoader.STATUS_ERROR) {
            this.this$0.trackInfoMessage = message;
        }

    }
}
