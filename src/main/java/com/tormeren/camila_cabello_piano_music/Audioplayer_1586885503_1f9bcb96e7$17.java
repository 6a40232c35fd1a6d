/*
 * Receives a track-info result for one item, closes the reading dialog and stops the track-info
 * loader. It then fills the activity's track fields, taking title and location from the item and
 * artist, album and details from the result, and rebuilds and shows the track-info dialog.
 */
package com.tormeren.camila_cabello_piano_music;

final class Audioplayer_1586885503_1f9bcb96e7$17 implements ResultCallback
{
	final AudioplayerActivity outer;

	final AudioItem item;

	Audioplayer_1586885503_1f9bcb96e7$17(AudioplayerActivity activity, AudioItem audioItem)
	{
		outer = activity;

		item = audioItem;
	}

	@Override
	public final void onResult(ResultInfo info)
	{
		outer.removeDialog(AudioplayerActivity.DIALOG_READING);
		AudioplayerActivity.cancelTrackInfoLoader(outer);
		outer.trackTitle = item.title;
		// A null result blanks artist, album and details, so values from an earlier item are not
		// shown.
		if (info != null)
		{
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackDetails = info.details;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackDetails = "";
		}
		// The comment is always blanked and the location always comes from the item, whatever the
		// result holds.
		outer.trackComment = "";
		outer.trackLocation = item.location;
		AudioplayerActivity.fillTrackInfoText(outer);
		outer.trackInfoDialogShown = true;
		AudioplayerActivity.removeTrackInfoDialog(outer);
		outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
