package com.elrerex.kirkfranklinsongs;

/**
 * Passes loaded metadata to the owner and keeps the stream address from errors -3 and -1 in the owner's
 * lastBadHtml.
 */
final class Audio567488LoadCallback implements TrackMetadataLoader.LoadCallback
{
  final Audio567488 owner;
  final AudioItem item;

  Audio567488LoadCallback( final Audio567488 owner, final AudioItem item )
  {
    this.owner = owner;
    this.item = item;
  }


  @Override
  public final void onLoaded( final TrackMetadata trackMetadata )
  {
    owner.fetchTrackInfo( item, trackMetadata );
  }

  @Override
  public final void onError( final String streamUri, final int errorCode )
  {
    // Other error codes are ignored and leave lastBadHtml unchanged.
    if ( errorCode == StreamInfoTask.ERROR_BAD_PAGE
      || errorCode == StreamInfoTask.ERROR_NO_PAGE )
    {
      owner.lastBadHtml = streamUri;
    }
  }
}
