/*
 * Runnable that closes the owner's track lookup dialog and opens its track-info dialog instead,
 * filling it only from the audio item's title and description.
 */
package com.elrerex.kirkfranklinsongs;

final class ShowTrackInfoTask implements Runnable
{
	final Audio567507 owner;
	
	final AudioItem item;

	ShowTrackInfoTask(Audio567507 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(Audio567507.DIALOG_LOOK_UP_TRACK);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();						
		owner.trackInfoTitle = item.title;
		// The item supplies only a title and description, so the other four fields are set to
		// empty strings.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;						
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio567507.DIALOG_TRACK_INFO);					
	}
}
