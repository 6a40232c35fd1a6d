package com.tormeren.camila_cabello_piano_music;

/**
 * Passes the loaded track info for an audio item on to the player.
 */
final class TrackInfoLoadListener implements TrackInfoLoader.LoadListener
{
    final AudioplayerActivity player;
    final AudioItem item;

    TrackInfoLoadListener(AudioplayerActivity activity,
                          AudioItem audioItem)
    {
        player = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo)
    {
        AudioplayerActivity.onTrackInfoLoaded(player, item, trackInfo);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only an unreadable source or a failed read stores the message for the player.
        if(code == TrackInfoLoader.STATUS_UNREADABLE || code == TrackInfoLoader.STATUS_ERROR)
        {
            player.trackInfoMessage = message;
        }
    }
}
