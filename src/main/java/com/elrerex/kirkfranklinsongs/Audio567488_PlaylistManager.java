/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in a static current playlist, and announces each outcome with local broadcasts.
 * onHandleIntent dispatches on action names built from getActionPrefix. LOAD reads a stored
 * playlist and checks its age, EXPAND rebuilds the current playlist with tracks from string-array
 * resources and may then save it, and SAVE writes the current playlist. Each status change is also
 * written to private SharedPreferences, so other components can query progress through the static
 * readStatus helpers. CANCEL is handled on the main thread in onStartCommand, which reaches the
 * running loader or expander through volatile fields.
 */
package com.elrerex.kirkfranklinsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio567488_PlaylistManager extends IntentService
{
  /**
   * Each action and broadcast name is this prefix plus a suffix such as action.LOAD or
   * broadcast.ERROR, so senders and receivers must build their names the same way.
   */
  public static String getActionPrefix()
  {
    return "com.elrerex.kirkfranklinsongs.Audio567488" + ".PlaylistManager.";
  }

  /**
   * Shared across service instances and callers. LOAD and EXPAND replace it before they broadcast,
   * and EXPAND and SAVE read it, so EXPAND fails with ERROR_EXPANDING until a load or
   * setCurrentPlaylist has stored a playlist.
   */
  private static Playlist currentPlaylist = null;

  static void setCurrentPlaylist( final Playlist playlist ) { currentPlaylist = playlist; }
  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  /**
   * These are volatile because onStartCommand and onDestroy run on the main thread, while
   * onHandleIntent creates and drives them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  private LocalBroadcastManager broadcaster;
  /**
   * Mirrors the value last written to preferences; broadcastError sends its name, and onDestroy
   * reads it so that it leaves a save alone.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by CANCEL on the main thread; LOAD checks it after loading and EXPAND checks it before
   * expanding.
   */
  private volatile boolean cancelled;


  public Audio567488_PlaylistManager()
  {
    super( "Audio567488_PlaylistManager" );
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Local broadcasts stay inside this app's process, so receivers must register with this same
    // LocalBroadcastManager instance.
    this.broadcaster = LocalBroadcastManager.getInstance( this );
  }

  @Override
  public void onDestroy()
  {
    // A loader that is still running is marked cancelled unless the status is SAVING, so
    // destroying the service does not abandon a save in progress. A running or cancelling expander
    // is cancelled either way.
    if ( this.status != PlaylistStatus.SAVING && this.loader != null
      && ( this.loader.isRunning() || this.loader.isCancelling() ) )
    {
      this.loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
    }
    if ( this.expander != null && ( this.expander.isRunning() || this.expander.isCancelling() ) )
    {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand( final Intent intent, final int flags, final int startId )
  {
    // CANCEL is acted on here rather than in onHandleIntent because this method runs on the main
    // thread at once, while onHandleIntent would only see the intent after the current request
    // finishes.
    if ( intent != null )
    {
      final String action = intent.getAction();
      if ( ( Audio567488_PlaylistManager.getActionPrefix() + "action.CANCEL" ).equals( action ) )
      {
        this.cancelled = true;
        if ( this.loader != null ) this.loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        if ( this.expander != null ) this.expander.cancel();
        // super.onStartCommand below still queues this intent, and onHandleIntent ignores CANCEL.
        stopSelf();
      }
    }
    return super.onStartCommand( intent, flags, startId );
  }

  @Override
  protected void onHandleIntent( final Intent intent )
  {
    if ( intent != null )
    {
      final String action = intent.getAction();
      if ( ( Audio567488_PlaylistManager.getActionPrefix() + "action.LOAD" ).equals( action ) )
      {
        this.setStatus( PlaylistStatus.LOADING );
        // A null or empty filename fails with ERROR_LOADING before any loader is created.
        final String filename = intent.getStringExtra( "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.FILENAME" );
        final long  maxAgeMillisecs = intent.getLongExtra( "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS ); // 24 hours by default
        if ( filename == null || "".equals( filename ) )
        {
          this.setStatus( PlaylistStatus.ERROR_LOADING );
          this.broadcastError( filename, null );
        }
        else
        {
          // Cancellation is checked after loading. A cancelled load therefore reports
          // CANCELLED_LOADING even when a playlist came back, and this overrides the FRESH status
          // that loadPlaylist may already have written.
          final Playlist playlist = this.loadPlaylist( filename, maxAgeMillisecs );
          // handle request for cancellation during load or expand
          if ( this.cancelled
            || ( this.loader != null && this.loader.isCancelled() )
            || ( this.expander != null && this.expander.isCancelled() ) )
          {
            this.setStatus( PlaylistStatus.CANCELLED_LOADING );
            this.broadcastError( filename, null );
          }
          else
          {
            // A null playlist means STALE, NOT_FOUND or ERROR_LOADING, or a loader that reported
            // failure, which leaves the status at LOADING. The PLAYLIST_NOT_LOADED broadcast
            // carries that status name so receivers can tell which case occurred.
            if ( playlist != null )
            {
              // putStatus() already done by loadPlaylist()

              // broadcast results
              if ( playlist != null )
              {
                final Intent bcastIntent = new Intent();
                bcastIntent.setAction( Audio567488_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
                bcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                // The shared playlist is set before sending, so a receiver that calls
                // getCurrentPlaylist gets the playlist named by PLAYLIST_ID.
                Audio567488_PlaylistManager.setCurrentPlaylist( playlist );
                bcastIntent.putExtra( "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.FILENAME", filename );
                bcastIntent.putExtra( "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                this.broadcaster.sendBroadcast( bcastIntent );
              }
            }
            else
            {
              final Intent bcastIntent = new Intent();
              bcastIntent.setAction( Audio567488_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
              bcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
              bcastIntent.putExtra( "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.STATUS", this.status.name() );
              bcastIntent.putExtra( "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.FILENAME", filename );
              this.broadcaster.sendBroadcast( bcastIntent );
            }
          }
        }
      }

      else if ( ( Audio567488_PlaylistManager.getActionPrefix() + "action.EXPAND" ).equals( action ) )
      {
        this.setStatus( PlaylistStatus.EXPANDING );

        // EXPAND works on whatever playlist the last load or expand stored. Without one, it
        // broadcasts ERROR with neither a filename nor a playlist ID.
        final Playlist origPlaylist = Audio567488_PlaylistManager.getCurrentPlaylist();
        if ( origPlaylist == null )
        {
          this.setStatus( PlaylistStatus.ERROR_EXPANDING );
          this.broadcastError( null, null );
        }
        else
        {
          final String playlistId = origPlaylist.id;
          // Callers must pass all four string-array IDs, because the 0 default names no resource
          // and getStringArray throws Resources.NotFoundException for it. The four arrays are
          // handed to addTracks together.
          final int filesResId = intent.getIntExtra( "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.FILES_RES_ID", 0 );
          final int titlesResId = intent.getIntExtra( "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.TITLES_RES_ID", 0 );
          final int descriptionsResId = intent.getIntExtra( "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
          final int trackTypesResId = intent.getIntExtra( "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
          final String filename = intent.getStringExtra( "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.FILENAME" );  // optional

          // A null filename passes this test; savePlaylist then finds no name and reports
          // ERROR_SAVING after the expand has already succeeded.
          final boolean saveAfterExpanding = !"".equals( filename ) &&
            intent.getBooleanExtra( "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

          // Cancellation is checked twice: once here before expanding, and again after build
          // through the expander's own state.
          Playlist newPlaylist = null;
          // handle request for cancellation immediately before expansion
          if ( this.cancelled )
          {
            this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            this.broadcastError( null, origPlaylist.id );
            return;
          }
          else if ( origPlaylist != null )
          {
            final Resources resources = this.getResources();
            if ( resources != null )
            {
              // The expander is stored in the field before the long work starts, so CANCEL or
              // onDestroy can reach it. It copies the original's metadata and tracks, then adds
              // the resource tracks.
              this.expander = new Playlist.PlaylistExpander( origPlaylist.id, origPlaylist.title );
              if ( this.expander != null )
              {
                final String[] urls = resources.getStringArray( filesResId );
                final String[] titles = resources.getStringArray( titlesResId );
                final String[] descriptions = resources.getStringArray( descriptionsResId );
                final String[] types = resources.getStringArray( trackTypesResId );
                final Playlist.PlaylistExpander builder = this.expander;
                builder.description = origPlaylist.description;
                builder.author = origPlaylist.author;
                builder.artwork = origPlaylist.artwork;
                builder.tracks = origPlaylist.tracks;
                newPlaylist = builder.addTracks( urls, titles, descriptions, types ).build();
              }
            }
          }
          if ( this.expander != null && this.expander.isCancelled() )
          {
            this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            this.broadcastError( null, playlistId );
          }
          else
          {
            if ( newPlaylist != null )
            {
              this.setStatus( PlaylistStatus.EXPANDED );
              // AudioService is told with the original playlist, before the new one replaces it as
              // current.
              AudioService.onPlaylistExpanded( origPlaylist );

              if ( newPlaylist != null )
              {
                final Intent bcastIntent = new Intent();
                bcastIntent.setAction( Audio567488_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
                bcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                Audio567488_PlaylistManager.setCurrentPlaylist( newPlaylist);
                bcastIntent.putExtra( "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id );
                this.broadcaster.sendBroadcast( bcastIntent );
              }

              // Saving runs only after the EXPANDED broadcast, so receivers learn of the expanded
              // playlist before any PLAYLIST_SAVED or save ERROR arrives.
              if ( saveAfterExpanding ) this.savePlaylist( newPlaylist, filename );
            }
            else
            {
              this.setStatus( PlaylistStatus.ERROR_EXPANDING );
              this.broadcastError( null, playlistId );
            }
          }
        }
      }

      else if ( ( Audio567488_PlaylistManager.getActionPrefix() + "action.SAVE" ).equals( action ) )
      {
        // SAVE writes whatever playlist is current. With no current playlist or no filename,
        // savePlaylist reports ERROR_SAVING.
        this.setStatus( PlaylistStatus.SAVING );
        final Playlist playlist = Audio567488_PlaylistManager.getCurrentPlaylist();
        final String filename = intent.getStringExtra( "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.FILENAME" );
        this.savePlaylist( playlist, filename );
      }

      else if ( ( Audio567488_PlaylistManager.getActionPrefix() + "action.CANCEL" ).equals( action ) )
      {
        // cancellation is handled in onStartCommand()
      }
    }
  }

  /**
   * Returns a playlist only when the stored copy loads without being cancelled or failing and is
   * fresh enough, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING along the way. Example: with
   * the 24-hour default, a copy stored 2 hours before now is FRESH, one stored 30 hours before is
   * STALE, and a timestamp after now gives a negative age and also STALE. A max age of 0, which
   * createLoadIntent sends, accepts all three.
   */
  private Playlist loadPlaylist( final String filename, final long maxAgeMillisecs )
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if ( this.loader != null )
    {
      try
      {
        // The clock is read before load, so time spent reading the file does not count toward the
        // age.
        final long now = System.currentTimeMillis();
        this.loader.load( this, filename );
        if ( !this.loader.isCancelled() && !this.loader.isFailed() )
        {
          final long age = now - this.loader.timestamp;
          // a max age of zero or less accepts a stored playlist of any age
          if ( maxAgeMillisecs <= 0L || ( age >= 0L && age <= maxAgeMillisecs ) )
          {
            playlist = this.loader.readPlaylist( this );
            this.setStatus( PlaylistStatus.FRESH );
            AudioService.onPlaylistLoaded( playlist );
          }
          else this.setStatus( PlaylistStatus.STALE );
        }
      }
      catch( final FileNotFoundException ex )
      {
        // FileNotFoundException is a subclass of IOException, so it has to be caught first to
        // report NOT_FOUND rather than ERROR_LOADING.
        this.setStatus( PlaylistStatus.NOT_FOUND );
      }
      catch( final IOException ex )
      {
        ex.printStackTrace();
        this.setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }

    return playlist;
  }

  /**
   * Builds a new loader around the playlist to write it under filename, then sends PLAYLIST_SAVED.
   * A null playlist, a null or empty filename, or an IOException each fall through to ERROR_SAVING
   * and an ERROR broadcast.
   */
  private void savePlaylist( final Playlist playlist, final String filename )
  {
    if ( playlist != null && filename != null && !"".equals( filename ) )
    {
      this.setStatus( PlaylistStatus.SAVING );
      // Putting this writer in the loader field means a CANCEL arriving now acts on the save,
      // while onDestroy leaves it alone because the status is SAVING.
      this.loader = new Playlist.PlaylistLoader( playlist );  // reuse playlist store for writing
      if ( this.loader == null ) return;
      // save playlist
      try
      {
        this.loader.save( this, filename );
        this.setStatus( PlaylistStatus.SAVED );
        this.broadcastSaved( filename );
        return;
      }
      catch ( final IOException ex )
      {
        ex.printStackTrace();
      }
    }

    // report error
    this.setStatus( PlaylistStatus.ERROR_SAVING );
    this.broadcastError( filename, null );
  }

  /**
   * The field and the stored preference are updated together so that in-process checks and
   * readStatus agree.
   */
  private void setStatus( final PlaylistStatus newStatus )
  {
    this.status = newStatus;
    this.putStatus( "STATUS", newStatus );
  }

  private void putStatus( final String name, final PlaylistStatus status )
  {
    final SharedPreferences prefs
      = this.getSharedPreferences( "com.elrerex.kirkfranklinsongs.Audio567488.PlaylistManager", Context.MODE_PRIVATE );
    if ( prefs != null )
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if ( editor != null )
      {
        editor.putString( name, status.name() );
        // commit writes synchronously on this worker thread, so a readStatus right after setStatus
        // sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN until the service has written a status. The stored value is kept after each
   * request, so it reports the last outcome, such as FRESH or SAVED, rather than an idle state.
   */
  static PlaylistStatus readStatus( final ContextWrapper parent )
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = parent.getSharedPreferences( "com.elrerex.kirkfranklinsongs.Audio567488.PlaylistManager", Context.MODE_PRIVATE );
    if ( prefs != null && prefs.contains( "STATUS" ) )
    {
      status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
    }
    return status;
  }

  static boolean isExpanding( final ContextWrapper parent )
  {
    return Audio567488_PlaylistManager.readStatus( parent ) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding( final ContextWrapper parent )
  {
    final PlaylistStatus status = Audio567488_PlaylistManager.readStatus( parent );
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding( final ContextWrapper parent )
  {
    final PlaylistStatus status = Audio567488_PlaylistManager.readStatus( parent );
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Builds an explicit LOAD intent for this service with no age limit. Starting it queues the load
   * behind any request already running.
   */
  static Intent createLoadIntent( final Context context, final String filename )
  {
    final Intent loadIntent = new Intent( Audio567488_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio567488_PlaylistManager.class );
    loadIntent.putExtra( "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.FILENAME", filename );
    loadIntent.putExtra( "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L ); // 0 is infinity
    return loadIntent;
  }

  private void broadcastSaved( final String filename )
  {
    final Intent intent = new Intent();
    intent.setAction( Audio567488_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.FILENAME", filename );
    this.broadcaster.sendBroadcast( intent );
  }

  /**
   * Each error broadcast carries the current status name so receivers can tell the cause; the
   * filename and playlist ID are added only when they are non-null.
   */
  private void broadcastError( final String filename, final String playlistId )
  {
    final Intent intent = new Intent();
    intent.setAction( Audio567488_PlaylistManager.getActionPrefix() + "broadcast.ERROR" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.STATUS", this.status.name() );
    if ( filename != null ) intent.putExtra( "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.FILENAME", filename );
    if ( playlistId != null ) intent.putExtra( "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId );
    this.broadcaster.sendBroadcast( intent );
  }
}
