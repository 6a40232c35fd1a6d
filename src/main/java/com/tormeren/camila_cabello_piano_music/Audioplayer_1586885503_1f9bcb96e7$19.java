/*
 * Closes the reading dialog on the given activity, then shows a long toast saying the track info
 * could not be read.
 */
package com.tormeren.camila_cabello_piano_music;

import android.widget.Toast;

final class Audioplayer_1586885503_1f9bcb96e7$19 implements Runnable
{
	final AudioplayerActivity outer;

	Audioplayer_1586885503_1f9bcb96e7$19(AudioplayerActivity activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast.
		outer.removeDialog(AudioplayerActivity.DIALOG_READING);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
