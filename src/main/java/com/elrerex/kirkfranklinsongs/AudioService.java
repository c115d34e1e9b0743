package com.elrerex.kirkfranklinsongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists with MediaPlayer.
 * SKELETON: bodies to be completed.
 */
public class AudioService extends Service
{
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	public int startPosition;
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;

	public static void onPlaylistLoaded(Playlist playlist)
	{
	}

	public static void onPlaylistExpanded(Playlist oldPlaylist)
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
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

	public boolean isStreaming()
	{
		return false;
	}

	public boolean hasTrack()
	{
		return false;
	}

	public void setResumeEnabled(boolean enabled)
	{
	}

	public String getPlayAction()
	{
		return "com.elrerex.kirkfranklinsongs.audio.action.PLAY";
	}

	public String getPauseAction()
	{
		return "com.elrerex.kirkfranklinsongs.audio.action.PAUSE";
	}

	public String getStopAction()
	{
		return "com.elrerex.kirkfranklinsongs.audio.action.STOP";
	}

	public String getNextAction()
	{
		return "com.elrerex.kirkfranklinsongs.audio.action.NEXT";
	}

	public String getPreviousAction()
	{
		return "com.elrerex.kirkfranklinsongs.audio.action.PREVIOUS";
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getNowPlayingText()
	{
		return "";
	}

	public AudioItem getCurrentItem()
	{
		return null;
	}

	public void seekTo(int ms)
	{
	}

	public int getPosition()
	{
		return -1;
	}

	public int getDuration()
	{
		return -1;
	}
}
