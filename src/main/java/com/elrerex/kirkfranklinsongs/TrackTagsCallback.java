/*
 * Listener that, once track tags arrive, closes the owner's lookup dialog and shows its track-info
 * dialog, taking title and description from the audio item and artist, album and year from the
 * tags.
 */
package com.elrerex.kirkfranklinsongs;

final class TrackTagsCallback  implements TrackInfoListener
{
	final Audio567507 owner;
	
	final AudioItem item;

	TrackTagsCallback(Audio567507 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackTags)
	{
		owner.removeDialog(Audio567507.DIALOG_LOOK_UP_TRACK);
		
		owner.clearTrackInfo();
		
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog; the three tag fields become empty strings instead
		// of being read from trackTags.
		if (trackTags != null)
		{
			owner.trackInfoArtist = trackTags.artist;
			owner.trackInfoAlbum = trackTags.album;
			owner.trackInfoYear = trackTags.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = ""; 
		owner.trackInfoDescription = item.description;						
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// Unlike ShowTrackInfoTask, prepareTrackInfoDialog runs here after the fields and views
		// are updated, just before the dialog is shown.
		owner.prepareTrackInfoDialog();
		
		owner.showDialog(Audio567507.DIALOG_TRACK_INFO);					
	}

}
