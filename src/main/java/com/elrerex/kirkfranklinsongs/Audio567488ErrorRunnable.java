/*
 * Closes the owner's progress-info dialog and shows a long toast saying track info could not be
 * fetched; both calls belong on the UI thread.
 */
package com.elrerex.kirkfranklinsongs;

import android.widget.Toast;

final class Audio567488ErrorRunnable implements Runnable
{
  final Audio567488 owner;

  Audio567488ErrorRunnable( final Audio567488 owner )
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog( Audio567488.DIALOG_PROGRESS_INFO );
    Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
  }
}
