package com.tormeren.camila_cabello_piano_music;

/**
 * Hands loaded track info for the captured item back to the activity.
 */
final class AudioplayerActivity$16 implements TrackInfoLoader.LoadListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo info) {
        AudioplayerActivity.onTrackInfoLoaded(activity, item, info);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Keeps the message only for an unreadable source or a failed read; other codes are ignored.
        if (code == TrackInfoLoader.STATUS_UNREADABLE || code == TrackInfoLoader.STATUS_ERROR) {
            activity.trackInfoMessage = message;
        }

    }
}
