package com.tormeren.camila_cabello_piano_music;

/**
 * Shows the item's info with only its title and details, clearing the album, artist, year and
 * extra fields.
 */
final class ShowTrackRunnable implements Runnable
{
    final AudioplayerActivity player;
    final AudioItem item;

    ShowTrackRunnable(AudioplayerActivity activity,
                      AudioItem audioItem)
    {
        player = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        AudioplayerActivity.access$5300(player);
        AudioplayerActivity.access$5500(player);
        player.infoTitle = item.title;
        player.infoAlbum = "";
        player.infoArtist = "";
        player.infoYear = "";
        player.infoExtra = "";
        player.infoDetails = item.details;
        AudioplayerActivity.access$5100(player);
        player.infoDialogShown = true;
        player.showDialog(2);
    }
}
