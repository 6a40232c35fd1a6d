package com.tormeren.camila_cabello_piano_music;

/**
 * Fills the info fields for the item from the result and shows dialog 2 after removing dialog 3. A
 * null result leaves album, artist and details empty.
 */
final class ResultCallbackHandler implements ResultCallback
{
    final AudioplayerActivity player;
    final AudioItem item;

    ResultCallbackHandler(AudioplayerActivity activity,
                          AudioItem audioItem)
    {
        player = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(ResultInfo info)
    {
        player.removeDialog(AudioplayerActivity.DIALOG_READING);
        AudioplayerActivity.cancelTrackInfoLoader(player);
        player.trackTitle = item.title;
        if(info != null)
        {
            player.trackAlbum = info.album;
            player.trackArtist = info.artist;
            player.trackDetails = info.details;
        }
        else
        {
            // Empty strings rather than null, so the player fields are always set.
            player.trackAlbum = "";
            player.trackArtist = "";
            player.trackDetails = "";
        }
        player.trackComment = "";
        player.trackLocation = item.location;
        AudioplayerActivity.fillTrackInfoText(player);
        player.trackInfoDialogShown = true;
        AudioplayerActivity.removeTrackInfoDialog(player);
        player.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
