/*
 * Closes the reading dialog and shows a long toast saying the track info could not be read,
 * leaving every track field unchanged.
 */
package com.tormeren.camila_cabello_piano_music;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final AudioplayerActivity player;

    TrackInfoErrorRunnable(AudioplayerActivity activity)
    {
        player = activity;
    }

    @Override
    public final void run()
    {
        player.removeDialog(AudioplayerActivity.DIALOG_READING);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
