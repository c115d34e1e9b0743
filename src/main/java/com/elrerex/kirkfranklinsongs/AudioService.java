/*
 * Plays playlist tracks with one MediaPlayer at a time, taking commands as start intents and
 * binder calls and reporting state, track, text, position and errors as local broadcasts. A play
 * request for a playlist the service does not hold waits in pendingPlaylistId while a
 * PendingIntent asks a manager to load it; onPlaylistLoaded then resumes it through the static
 * instance. Each track goes through startTrack, which picks an asset, a cached download or the
 * network and prepares asynchronously; onPrepared starts it, onCompletion advances by the
 * playlist's rules and errors end in fail. setState mirrors each state into the playlist and moves
 * the service in and out of the foreground.
 */
package com.elrerex.kirkfranklinsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the screens' playlists with MediaPlayer. Started with the action strings below and bound
 * through ServiceBinder; tells the screens what it does with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PREFIX = "com.elrerex.kirkfranklinsongs.audio.action.";
	private static final String EXTRA_PREFIX = "com.elrerex.kirkfranklinsongs.extra.";
	private static final String BROADCAST_PREFIX = "com.elrerex.kirkfranklinsongs.broadcast.";
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	// Playlists the managers loaded, by id, so a play request naming a playlist can find it.
	private static final Map<String, Playlist> playlists = new ConcurrentHashMap<String, Playlist>();
	/**
	 * The running service, set in onCreate and cleared in onDestroy so the static callbacks can
	 * reach it; null while no service exists.
	 */
	private static AudioService instance;

	/**
	 * Position in ms a track started through play begins at; tracks started by completion or
	 * next/previous begin at 0.
	 */
	public int startPosition;
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private boolean resumeEnabled = true;
	private int playerType;
	private MediaPlayer player;
	private AudioItem currentItem;
	/**
	 * Where onPrepared seeks before starting; seekTo during preparation updates it, so that seek
	 * is not lost.
	 */
	private int preparePosition;
	/**
	 * True only when the data source is the uri itself, with no asset and no cached copy.
	 */
	private boolean streaming;
	/**
	 * Id of the playlist a play request waits for, with pendingTrackIndex as the track to play
	 * once it loads; null when nothing waits.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private LocalBroadcastManager localBroadcastManager;

	/** A manager loaded this playlist fresh from its file; a play request waiting for it goes on. */
	public static void onPlaylistLoaded(final Playlist playlist)
	{
		if (playlist == null || playlist.id == null)
			return;
		playlists.put(playlist.id, playlist);
		// Posted to the main looper so play() runs on the main thread, as start commands do,
		// whatever thread calls this.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				// Only a request still waiting for this very id goes on; a later request for
				// another unloaded playlist has replaced the id.
				if (instance != null && playlist.id.equals(instance.pendingPlaylistId))
				{
					instance.pendingPlaylistId = null;
					instance.playlist = playlist;
					instance.play(instance.pendingTrackIndex);
				}
			}
		});
	}

	/** A manager replaced this (pre-expansion) playlist by its expansion. */
	public static void onPlaylistExpanded(Playlist oldPlaylist)
	{
		if (oldPlaylist != null && oldPlaylist.id != null)
			playlists.remove(oldPlaylist.id);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (action != null)
		{
			// The last player type stays when the intent carries none; every state broadcast
			// reports it.
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
			if (action.equals(getPlayAction()))
				onPlayRequest(intent);
			else if (action.equals(getPauseAction()))
				pause();
			else if (action.equals(getStopAction()))
				stop();
			else if (action.equals(getNextAction()))
				move(true);
			else if (action.equals(getPreviousAction()))
				move(false);
		}
		// setResumeEnabled(false) holds for the next command only.
		resumeEnabled = true;
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	private void onPlayRequest(Intent intent)
	{
		// -1 when absent, which play turns into the current index or 0.
		int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		// Only a different playlist is looked up; the same id keeps the held object with its
		// current index.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			Playlist known = playlists.get(playlistId);
			if (known == null)
			{
				// Not held: the manager loads it, and onPlaylistLoaded plays the track.
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
				if (loadIntent != null)
				{
					pendingPlaylistId = playlistId;
					pendingTrackIndex = trackIndex;
					try
					{
						loadIntent.send();
					}
					catch (PendingIntent.CanceledException e)
					{
						// The load request could not be sent, so nothing will arrive and the wait
						// is dropped; this request plays nothing.
						pendingPlaylistId = null;
					}
				}
				return;
			}
			playlist = known;
		}
		play(trackIndex);
	}

	private void play(int trackIndex)
	{
		if (playlist == null || playlist.size() == 0)
			return;
		// Example: index -1 with current index 3 in a five-track list plays track 3; with no valid
		// current index it plays track 0.
		if (!playlist.isValidIndex(trackIndex))
			trackIndex = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;

		AudioItem item = playlist.getItem(trackIndex);
		// With resume disabled the same track starts over from startPosition instead.
		if (resumeEnabled && state != PlaybackState.Stopped && item.matches(currentItem))
		{
			// The track is already under way: a paused one goes on from where it stopped.
			playlist.setCurrentIndex(trackIndex);
			// A playing track is left as it is and a preparing one goes on preparing; only a
			// paused player is started again.
			if (state == PlaybackState.Paused)
			{
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		startTrack(trackIndex, startPosition);
	}

	private void startTrack(int trackIndex, int position)
	{
		// The old player is released first, so only one player ever exists; the listeners are set
		// on the new one before it prepares.
		releasePlayer();
		playlist.setCurrentIndex(trackIndex);
		currentItem = playlist.getItem(trackIndex);
		preparePosition = position;
		streaming = false;

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		// Both broadcasts go out before Preparing, so screens show the new title while it loads.
		localBroadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		Intent textIntent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
		localBroadcastManager.sendBroadcast(textIntent);
		setState(PlaybackState.Preparing);

		try
		{
			// Assets are never looked up in the cache; other tracks use a downloaded copy when
			// getCachedPath finds one.
			String cachedPath = currentItem.isAsset() ? null : getCachedPath(currentItem.uri);
			if (currentItem.isAsset())
			{
				// The asset path is relative to the playlist's folder: folder "songs" and uri
				// "a.mp3" open "songs/a.mp3".
				String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else if (cachedPath != null)
			{
				player.setDataSource(cachedPath);
			}
			else
			{
				player.setDataSource(currentItem.uri);
				streaming = true;
			}
			// Returns at once; onPrepared or onError follows later.
			player.prepareAsync();
		}
		catch (Exception e)
		{
			// Any failure while setting the source, such as a missing asset or a bad uri, stops
			// playback and broadcasts the error.
			fail();
		}
	}

	/** The downloaded copy of a remote track, or null. */
	private String getCachedPath(String uri)
	{
		// The map AudioCacheService holds under this file name; null while none is held, and the
		// track then streams.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
		if (cacheMap == null || uri == null || !cacheMap.isCached(uri))
			return null;
		String path = cacheMap.getFilePath(uri);
		// An entry marked kept whose file is gone falls back to streaming.
		return path != null && new File(path).exists() ? path : null;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// A position of 0 starts from the beginning without a seek.
		if (preparePosition > 0)
			mp.seekTo(preparePosition);
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// The playlist's rule: the same track with repeat one, the first after the last with
		// repeat all, and nothing more at the end with repeat off.
		if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) && playlist.next(Playlist.ChangeReason.COMPLETED))
			startTrack(playlist.getCurrentIndex(), 0);
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	/** The track cannot be played: stop and say so. */
	private void fail()
	{
		// The message is built before stop(), which clears currentItem and would leave only the
		// no-track text.
		String message = getString(R.string.unable_to_play_track, getNowPlayingText());
		stop();
		Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void pause()
	{
		if (state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
		else if (state == PlaybackState.Preparing)
		{
			// A player still preparing cannot be paused, so it is stopped instead.
			stop();
		}
	}

	private void stop()
	{
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void move(boolean forward)
	{
		if (playlist == null)
			return;
		int before = playlist.getCurrentIndex();
		if (forward)
			playlist.next(Playlist.ChangeReason.MANUAL);
		else
			playlist.previous();
		int index = playlist.getCurrentIndex();
		// A move that leaves the index where it was restarts nothing while a track is loaded; with
		// no track loaded it starts the track at that index.
		if (playlist.isValidIndex(index) && (index != before || !hasTrack()))
			startTrack(index, 0);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		// Mirrored into the playlist so code holding the playlist sees the player's state.
		if (playlist != null)
			playlist.playerState = newState;

		Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		localBroadcastManager.sendBroadcast(intent);

		// Playing keeps the service in the foreground with the ongoing notification; pausing
		// leaves the notification up, stopping removes it.
		if (newState == PlaybackState.Playing)
			startForeground(NOTIFICATION_ID, buildNotification());
		else if (newState == PlaybackState.Paused)
			stopForeground(false);
		else if (newState == PlaybackState.Stopped)
			stopForeground(true);
	}

	private Notification buildNotification()
	{
		NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
			.setContentTitle(getNowPlayingText())
			.setSmallIcon(R.drawable.ic_play)
			.setOngoing(true)
			.setShowWhen(false);
		if (playlist != null && playlist.id != null)
		{
			// The playlist id is the class name of the screen that plays it.
			Intent intent = new Intent().setClassName(this, playlist.id);
			intent.putExtra("fromNotification", true);
			builder.setContentText(playlist.title)
				.setContentIntent(PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	/** Playing from the network (a live stream or a remote file with no cached copy). */
	public boolean isStreaming()
	{
		return isPlaying() && streaming;
	}

	public boolean hasTrack()
	{
		return currentItem != null;
	}

	public void setResumeEnabled(boolean enabled)
	{
		resumeEnabled = enabled;
	}

	public String getPlayAction()
	{
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction()
	{
		return ACTION_PREFIX + "NEXT";
	}

	public String getPreviousAction()
	{
		return ACTION_PREFIX + "PREVIOUS";
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		repeatMode = mode;
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// A held playlist's own mode wins; the field keeps the mode set while no playlist is held.
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getNowPlayingText()
	{
		if (currentItem == null)
			return getString(R.string.no_track);
		// The title, or the uri when the title is null or empty.
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public void seekTo(int ms)
	{
		// Only a prepared player can seek; during preparation the position waits in
		// preparePosition, and when stopped the call does nothing.
		if (state == PlaybackState.Playing || state == PlaybackState.Paused)
		{
			player.seekTo(ms);
			Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
			localBroadcastManager.sendBroadcast(intent);
		}
		else if (state == PlaybackState.Preparing)
		{
			preparePosition = ms;
		}
	}

	public int getPosition()
	{
		// -1 whenever there is no prepared player to ask.
		return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
	}

	public int getDuration()
	{
		return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
	}
}
