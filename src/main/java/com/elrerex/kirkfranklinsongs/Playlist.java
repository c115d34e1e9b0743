package com.elrerex.kirkfranklinsongs;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen's list of tracks with its current index and play modes.
 * SKELETON: bodies to be completed.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum ExpandMode { AUTOMATIC }

	public enum ChangeReason { MANUAL }

	public String id;
	public String title;
	public String description;
	public String author;
	public String artwork;
	public String publisher;
	public String fileNamePrefix;
	public String format;
	public String category;
	public String folderName;
	public String folder;
	public List<AudioItem> tracks = new ArrayList<AudioItem>();
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	int currentIndex = -1;

	public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes)
	{
		return false;
	}

	public static void checkState()
	{
	}

	public boolean matches(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	public boolean sameAs(Object other)
	{
		return this == other;
	}

	public boolean hasSameOrder(Playlist other)
	{
		return false;
	}

	public int size()
	{
		return tracks.size();
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < tracks.size();
	}

	public boolean isCurrent(int index)
	{
		return index != -1 && index == currentIndex;
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public String getTrackUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item)
	{
		return -1;
	}

	public int indexOfUri(String uri)
	{
		return -1;
	}

	public void shuffle()
	{
	}

	public void previous()
	{
	}

	public boolean next(ChangeReason reason)
	{
		return false;
	}

	/** The screens' builder of a playlist from the four resource arrays. */
	public static class PlaylistBuilder
	{
		public String storageKey;
		public String playlistId;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		public PlaylistBuilder(Context context)
		{
		}

		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			return this;
		}

		public Playlist build()
		{
			return new Playlist();
		}
	}

	/** The managers' worker-thread builder that expands playlist entries into tracks. */
	public static class PlaylistExpander
	{
		public String title;
		public String description;
		public String author;
		public String artwork;
		public String publisher;
		public String fileNamePrefix;
		public String format;
		public String category;
		public List<AudioItem> tracks = new ArrayList<AudioItem>();

		public PlaylistExpander(String id, String title)
		{
			this.title = title;
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			return this;
		}

		public Playlist build()
		{
			return new Playlist();
		}

		public boolean isRunning()
		{
			return false;
		}

		public boolean isPending()
		{
			return false;
		}

		public boolean isCancelling()
		{
			return false;
		}

		public boolean isFinished()
		{
			return false;
		}

		public boolean isCancelled()
		{
			return false;
		}

		public void cancel()
		{
		}
	}

	/** Reads and writes a playlist as JSON in the app's files dir. */
	public static class PlaylistLoader
	{
		public enum StoreState { PENDING, LOADING, SAVING, CANCELLING, CANCELLED, DONE, FAILED }

		public volatile StoreState state = StoreState.PENDING;
		public long timestamp;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
		}

		public boolean isRunning()
		{
			return false;
		}

		public boolean isPending()
		{
			return false;
		}

		public boolean isCancelling()
		{
			return false;
		}

		public boolean isLoading()
		{
			return false;
		}

		public boolean isSaving()
		{
			return false;
		}

		public boolean isCancelled()
		{
			return state == StoreState.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == StoreState.FAILED;
		}

		public void load(Context context, String filename) throws IOException
		{
		}

		public Playlist readPlaylist(Context context) throws IOException
		{
			return null;
		}

		public void save(Context context, String filename) throws IOException
		{
		}
	}
}
