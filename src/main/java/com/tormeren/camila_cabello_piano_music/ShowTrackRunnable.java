/*
 * Closes the reading dialog, cancels any track info loader and replaces an open track info dialog
 * with a fresh one built only from the item's own title and location.
 */
package com.tormeren.camila_cabello_piano_music;

/**
 * Shows the item's info with only its title and location, clearing the album, artist, details and
 * comment fields.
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
        player.removeDialog(AudioplayerActivity.DIALOG_READING);
        AudioplayerActivity.cancelTrackInfoLoader(player);
        AudioplayerActivity.removeTrackInfoDialog(player);
        // Album, artist, details and comment are set to empty strings so none keeps a value from
        // the previously shown track.
        player.trackTitle = item.title;
        player.trackAlbum = "";
        player.trackArtist = "";
        player.trackDetails = "";
        player.trackComment = "";
        player.trackLocation = item.location;
        AudioplayerActivity.fillTrackInfoText(player);
        player.trackInfoDialogShown = true;
        player.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
