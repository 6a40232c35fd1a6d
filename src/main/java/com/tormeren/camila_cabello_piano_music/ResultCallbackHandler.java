package com.tormeren.camila_cabello_piano_music;

/**
 * Fills the info fields for the item from the result and shows dialog 2 after removing dialog 3. A
 * null result leaves album, artist and year empty.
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
        player.removeDialog(3);
        AudioplayerActivity.access$5300(player);
        player.infoTitle = item.title;
        if(info != null)
        {
            player.infoAlbum = info.album;
            player.infoArtist = info.artist;
            player.infoYear = info.year;
        }
        else
        {
            // Empty strings rather than null, so the player fields are always set.
            player.infoAlbum = "";
            player.infoArtist = "";
            player.infoYear = "";
        }
        player.infoExtra = "";
        player.infoDetails = item.details;
        AudioplayerActivity.access$5100(player);
        player.infoDialogShown = true;
        AudioplayerActivity.access$5500(player);
        player.showDialog(2);
    }
}
