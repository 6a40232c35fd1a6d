package com.tormeren.camila_cabello_piano_music;

/**
 * Shows dialog 2 with only the item's title and location, all result fields blank.
 */
final class Audioplayer_1586885503_1f9bcb96e7$18 implements Runnable
{
	final AudioplayerActivity outer;

	final AudioItem item;

	Audioplayer_1586885503_1f9bcb96e7$18(AudioplayerActivity activity, AudioItem audioItem)
	{
		outer = activity;

		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(AudioplayerActivity.DIALOG_READING);
		// Unlike $17, removeTrackInfoDialog is called here before the fields are set.
		AudioplayerActivity.cancelTrackInfoLoader(outer);
		AudioplayerActivity.removeTrackInfoDialog(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackDetails = "";
		outer.trackComment = "";
		outer.trackLocation = item.location;
		AudioplayerActivity.fillTrackInfoText(outer);
		outer.trackInfoDialogShown = true;
		outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
