package com.elrerex.kirkfranklinsongs;

import android.widget.Toast;

/*
 * Removes dialog 3 and shows a message that the track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable
{
	final Audio567507 owner;
	
	TrackInfoErrorTask(Audio567507 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed first so it does not remain on screen behind the toast.
		owner.removeDialog(Audio567507.DIALOG_LOOK_UP_TRACK);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
