/*
 * Closes the owner's waiting dialog and shows a long toast saying track info could not be fetched;
 * both calls belong on the UI thread.
 */
package com.elrerex.kirkfranklinsongs;

import android.widget.Toast;

final class Audio567502ErrorRunnable implements Runnable
{
  final Audio567502 owner;

  Audio567502ErrorRunnable( final Audio567502 owner )
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog( 3 );  // waiting dialog
    Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
  }
}
