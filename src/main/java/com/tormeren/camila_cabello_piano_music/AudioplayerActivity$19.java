/*
 * Closes the reading dialog and tells the user, with a long toast, that track information could
 * not be read.
 */
package com.tormeren.camila_cabello_piano_music;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    final AudioplayerActivity activity;

    AudioplayerActivity$19(AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(AudioplayerActivity.DIALOG_READING);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
