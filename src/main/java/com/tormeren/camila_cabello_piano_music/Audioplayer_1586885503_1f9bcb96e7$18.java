package com.tormeren.camila_cabello_piano_music;

/**
 * Shows dialog 2 with only the item's title and description, all result fields blank.
 */
final class Audioplayer_1586885503_1f9bcb96e7$18 implements Runnable
{
	final Audioplayer_1586885503_1f9bcb96e7 outer;

	final AudioItem item;

	Audioplayer_1586885503_1f9bcb96e7$18(Audioplayer_1586885503_1f9bcb96e7 activity, AudioItem audioItem)
	{
		outer = activity;

		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Unlike $17, access$5500 is called here before the fields are set.
		Audioplayer_1586885503_1f9bcb96e7.access$5300(outer);
		Audioplayer_1586885503_1f9bcb96e7.access$5500(outer);
		outer.dialogItemTitle = item.title;
		outer.dialogTitle = "";
		outer.dialogSubtitle = "";
		outer.dialogDetails = "";
		outer.dialogExtra = "";
		outer.dialogItemDescription = item.description;
		Audioplayer_1586885503_1f9bcb96e7.access$5100(outer);
		outer.dialogPending = true;
		outer.showDialog(2);
	}
}
