package com.tormeren.camila_cabello_piano_music;

final class Audioplayer_1586885503_1f9bcb96e7$17 implements ResultCallback
{
	final Audioplayer_1586885503_1f9bcb96e7 outer;

	final AudioItem item;

	Audioplayer_1586885503_1f9bcb96e7$17(Audioplayer_1586885503_1f9bcb96e7 activity, AudioItem audioItem)
	{
		outer = activity;

		item = audioItem;
	}

	@Override
	public final void onResult(ResultInfo pinfo)
	{
		// Every dialog field is filled before showDialog(2), so the dialog shows this item.
		outer.removeDialog(3);
		Audioplayer_1586885503_1f9bcb96e7.access$5300(outer);
		outer.dialogItemTitle = item.title;
		// A null result blanks title, subtitle and details, so values from an earlier item are not
		// shown.
		if (pinfo != null)
		{
			outer.dialogTitle = pinfo.title;
			outer.dialogSubtitle = pinfo.subtitle;
			outer.dialogDetails = pinfo.details;
		}
		else
		{
			outer.dialogTitle = "";
			outer.dialogSubtitle = "";
			outer.dialogDetails = "";
		}
		outer.dialogExtra = "";
		outer.dialogItemDescription = item.description;
		Audioplayer_1586885503_1f9bcb96e7.access$5100(outer);
		outer.dialogPending = true;
		Audioplayer_1586885503_1f9bcb96e7.access$5500(outer);
		outer.showDialog(2);
	}
}
