package com.tormeren.camila_cabello_piano_music;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be fetched.
 */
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
        player.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
