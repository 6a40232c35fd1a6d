package com.tormeren.camila_cabello_piano_music;

/**
 * Hands the loaded track info for this item to the activity.
 */
final class Audioplayer_1586885503_1f9bcb96e7$16 implements TrackInfoLoader.LoadListener
{
	final AudioplayerActivity outer;

	final AudioItem item;

	Audioplayer_1586885503_1f9bcb96e7$16(AudioplayerActivity activity, AudioItem audioItem)
	{
		outer = activity;

		item = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo trackinfo)
	{
		AudioplayerActivity.onTrackInfoLoaded(outer, item, trackinfo);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Only an unreadable source or a failed read stores the message; other codes are ignored.
		if (code == TrackInfoLoader.STATUS_UNREADABLE || code == TrackInfoLoader.STATUS_ERROR)
			outer.trackInfoMessage = message;
	}
}
