/*
 * Handles the tag result for one AudioItem: it closes the progress-info dialog, fills the owner's
 * track-info fields from the tags and the item, refreshes the views, then shows the track-info
 * dialog.
 */
package com.elrerex.kirkfranklinsongs;

final class Audio567488TagsCallback implements TrackInfoListener
{
  final Audio567488 owner;
  final AudioItem item;


  Audio567488TagsCallback( final Audio567488 owner, final AudioItem item )
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo( final TrackInfo trackInfo )
  {
    owner.removeDialog( Audio567488.DIALOG_PROGRESS_INFO );
    owner.clearTrackInfo();

    owner.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings and
    // only title and description taken from the item.
    if ( trackInfo != null )
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.item.description;

    owner.updateTrackInfoViews();

    // show track info dialog
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog( Audio567488.DIALOG_TRACK_INFO );
  }
}
