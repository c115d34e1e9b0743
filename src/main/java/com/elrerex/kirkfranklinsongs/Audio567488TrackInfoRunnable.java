/*
 * Shows the owner's track-info dialog for one AudioItem after closing the progress-info dialog,
 * using only the item's title and description and leaving artist, album, year and the shoutcast
 * field blank.
 */
package com.elrerex.kirkfranklinsongs;

final class Audio567488TrackInfoRunnable implements Runnable
{
  final Audio567488 owner;
  final AudioItem item;

  Audio567488TrackInfoRunnable( final Audio567488 owner, final AudioItem item )
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog( Audio567488.DIALOG_PROGRESS_INFO );
    owner.clearTrackInfo();
    owner.prepareTrackInfoDialog();

    owner.trackInfoTitle = this.item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.item.description;

    // The views are refreshed from the fields just set, so every assignment above must come before
    // this call.
    owner.updateTrackInfoViews();

    // show track info dialog
    owner.showingTrackInfo = true;
    owner.showDialog( Audio567488.DIALOG_TRACK_INFO );
  }
}
