package com.elrerex.kirkfranklinsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A screen's list of tracks with its current index and play modes.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum ExpandMode { AUTOMATIC }

	/** Why the current track moves on: a user's request, or the end of the track playing. */
	public enum ChangeReason { MANUAL, COMPLETED }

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
	/**
	 * -1 when there is no current track.
	 */
	int currentIndex = -1;

	/** True when an entry of the arrays is a playlist file that the PlaylistManager must expand. */
	public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes)
	{
		String[] types = context.getResources().getStringArray(trackTypesRes);
		String[] files = context.getResources().getStringArray(trackFilesRes);
		// Stops at the shorter array; entries beyond it are not looked at.
		for (int i = 0; i < types.length && i < files.length; i++)
			if (AudioItem.Type.fromTag(types[i]) == AudioItem.Type.PLAYLIST)
				return true;
		return false;
	}

	/** Nothing needs setting up before sameAs/matches. */
	public static void checkState()
	{
	}

	/** Same playlist: same id. */
	public boolean matches(Playlist other)
	{
		// Playlists without an id never match, not even the same object.
		return other != null && id != null && id.equals(other.id);
	}

	public boolean sameAs(Object other)
	{
		// Identity only; matches() compares ids instead.
		return this == other;
	}

	public boolean hasSameOrder(Playlist other)
	{
		// Compares position by position, so the same tracks in another order do not count as the
		// same.
		if (other == null || other.size() != size())
			return false;
		for (int i = 0; i < size(); i++)
			if (!tracks.get(i).matches(other.tracks.get(i)))
				return false;
		return true;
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
		// An out-of-range index clears the current track instead of failing later in getItem.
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
		// -1 is never current, even when no track is current.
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

	/** Index of this very item, -1 when absent. */
	public int indexOf(AudioItem item)
	{
		return tracks.indexOf(item);
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < tracks.size(); i++)
			if (tracks.get(i).uri != null && tracks.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	/** Puts the tracks in random order; the current track stays the current one. */
	public void shuffle()
	{
		AudioItem current = getCurrentItem();
		Collections.shuffle(tracks);
		// The index follows the current item to its new place; with no current track it stays -1.
		if (current != null)
			currentIndex = tracks.indexOf(current);
	}

	/** Moves back one track; at the first track it wraps to the last unless repeat is off. */
	public void previous()
	{
		if (tracks.isEmpty())
			return;
		// From -1 this lands on the last track when repeat is on, or on the first when it is off.
		if (currentIndex > 0)
			currentIndex--;
		else if (repeatMode != RepeatMode.OFF)
			currentIndex = tracks.size() - 1;
		else
			currentIndex = 0;
	}

	/**
	 * Moves on one track and returns true, or returns false when there is no further track (repeat
	 * off at the last track; the index then stays). When a track ended with repeat one, the same
	 * track stays current; a manual change moves on. With a repeat mode on, the last track wraps
	 * to the first.
	 */
	public boolean next(ChangeReason reason)
	{
		if (tracks.isEmpty())
			return false;
		// A finished track repeats only while the index is valid; from -1 the first track becomes
		// current.
		if (reason == ChangeReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		if (currentIndex + 1 < tracks.size())
			currentIndex++;
		else if (repeatMode != RepeatMode.OFF)
			currentIndex = 0;
		else
			return false;
		return true;
	}

	/** The screens' builder of a playlist from the four resource arrays. */
	public static class PlaylistBuilder
	{
		public String storageKey;
		public String playlistId;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		/**
		 * The context is not kept.
		 */
		public PlaylistBuilder(Context context)
		{
		}

		/** Adds an item for each entry; playlist entries stay as they are (the manager expands them). */
		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			String[] files = context.getResources().getStringArray(filesRes);
			String[] titles = context.getResources().getStringArray(titlesRes);
			String[] descriptions = context.getResources().getStringArray(descriptionsRes);
			String[] types = context.getResources().getStringArray(typesRes);
			// Titles, descriptions and types must be at least as long as files, or this throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length; i++)
				tracks.add(new AudioItem(AudioItem.Type.fromTag(types[i]), files[i], titles[i], descriptions[i]));
			return this;
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			// The storage key becomes the playlist's folder.
			playlist.folder = storageKey;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			playlist.tracks.addAll(tracks);
			// Shuffled before any track is current, so the index stays -1.
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}
	}

	/** The managers' worker-thread builder that expands playlist entries into tracks. */
	public static class PlaylistExpander
	{
		private enum State { PENDING, RUNNING, CANCELLING, CANCELLED, FINISHED, FAILED }

		public String title;
		public String description;
		public String author;
		public String artwork;
		public String publisher;
		public String fileNamePrefix;
		public String format;
		public String category;
		public List<AudioItem> tracks = new ArrayList<AudioItem>();
		private final String id;
		private State state = State.PENDING;

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds the entries after the tracks already set; a playlist entry is fetched and replaced by
		 * the tracks it lists. A fetch that fails makes build() return null.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// A cancel before the start ends here with no tracks added; build() then returns null.
			if (!moveTo(State.RUNNING))
				return this;
			// A fresh list, so a list the caller assigned to tracks is not changed.
			tracks = new ArrayList<AudioItem>(tracks);
			try
			{
				// Checked per entry: a cancel stops before the next one, and moveTo then ends as
				// CANCELLED.
				for (int i = 0; i < files.length && !isCancelling(); i++)
				{
					AudioItem entry = new AudioItem(AudioItem.Type.fromTag(trackTypes[i]), files[i], titles[i], descriptions[i]);
					if (entry.type == AudioItem.Type.PLAYLIST)
						tracks.addAll(fetchTracks(entry));
					else
						tracks.add(entry);
				}
				// After a cancel during the loop this turns CANCELLING into CANCELLED, not
				// FINISHED.
				moveTo(State.FINISHED);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				// A cancel that came during a fetch still wins: the state ends CANCELLED, not
				// FAILED.
				moveTo(State.FAILED);
			}
			return this;
		}

		/** The expanded playlist, or null when cancelled or failed. */
		public Playlist build()
		{
			// Only FINISHED builds; pending, running, cancelled and failed expansions give null.
			if (!isFinished())
				return null;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.publisher = publisher;
			playlist.fileNamePrefix = fileNamePrefix;
			playlist.format = format;
			playlist.category = category;
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		private List<AudioItem> fetchTracks(AudioItem entry) throws IOException
		{
			URLConnection connection = new URL(entry.uri).openConnection();
			// Both timeouts are 15 s, so a server that does not answer fails the expansion instead
			// of blocking the worker.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// The text is read as UTF-8, whatever the server declares.
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try
			{
				return parseTracks(reader, entry);
			}
			finally
			{
				reader.close();
			}
		}

		/**
		 * Reads the tracks of an .m3u (#EXTINF gives the next track's title) or .pls (FileN= and
		 * TitleN=) text until the end or a cancel; lines that are not valid URLs are skipped.
		 * Untitled tracks take the entry's title.
		 */
		List<AudioItem> parseTracks(BufferedReader reader, AudioItem entry) throws IOException
		{
			List<AudioItem> found = new ArrayList<AudioItem>();
			Map<String, AudioItem> plsTracks = new HashMap<String, AudioItem>();
			String title = null;
			String line;
			while (!isCancelling() && (line = reader.readLine()) != null)
			{
				line = line.trim();
				int equals = line.indexOf('=');
				if (line.startsWith("#EXTINF:"))
					title = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
				else if (line.startsWith("Title") && equals > 0 && plsTracks.containsKey(line.substring(5, equals)))
					plsTracks.get(line.substring(5, equals)).title = line.substring(equals + 1).trim();
				else if (!line.startsWith("#"))
				{
					String key = null;
					if (line.startsWith("File") && equals > 0)
					{
						key = line.substring(4, equals);
						line = line.substring(equals + 1).trim();
					}
					// Lines that are no URL, such as "[playlist]", "NumberOfEntries=2" or blank
					// lines, are dropped here.
					if (isUrl(line))
					{
						AudioItem track = new AudioItem(AudioItem.Type.REMOTE, line, title != null ? title : entry.title, entry.description);
						found.add(track);
						if (key != null)
							plsTracks.put(key, track);
					}
					// An #EXTINF title applies only to the next non-comment line, even when that
					// line is no URL.
					title = null;
				}
			}
			return found;
		}

		private static boolean isUrl(String text)
		{
			try
			{
				new URL(text);
				return true;
			}
			catch (MalformedURLException ex)
			{
				return false;
			}
		}

		/** Sets the new state unless a cancel came first; a cancel while running ends as CANCELLED. */
		private synchronized boolean moveTo(State newState)
		{
			if (state == State.CANCELLING)
				state = State.CANCELLED;
			if (state == State.CANCELLED)
				return false;
			state = newState;
			return true;
		}

		public synchronized boolean isRunning()
		{
			return state == State.RUNNING;
		}

		public synchronized boolean isPending()
		{
			return state == State.PENDING;
		}

		public synchronized boolean isCancelling()
		{
			return state == State.CANCELLING;
		}

		public synchronized boolean isFinished()
		{
			return state == State.FINISHED;
		}

		public synchronized boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		/** Stops a pending or running expansion; a finished one is left as it is. */
		public synchronized void cancel()
		{
			// CANCELLING lets a running loop stop at its next check; a pending expansion is
			// cancelled at once.
			if (state == State.RUNNING)
				state = State.CANCELLING;
			else if (state == State.PENDING)
				state = State.CANCELLED;
		}
	}

	/** Reads and writes a playlist as JSON in the app's files dir. */
	public static class PlaylistLoader
	{
		public enum StoreState { PENDING, LOADING, SAVING, CANCELLED, LOADED, SAVED, FAILED }

		/**
		 * Volatile so a cancel set from another thread is seen by a running read loop.
		 */
		public volatile StoreState state = StoreState.PENDING;
		public long timestamp;
		/**
		 * True only while load or save runs, to tell a cancel under way from one that is over.
		 */
		private volatile boolean busy;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isRunning()
		{
			return state == StoreState.LOADING || state == StoreState.SAVING;
		}

		public boolean isPending()
		{
			return state == StoreState.PENDING;
		}

		/** Cancelled while a load or save is still under way. */
		public boolean isCancelling()
		{
			// A cancel with nothing running reads as cancelled but not cancelling.
			return busy && state == StoreState.CANCELLED;
		}

		public boolean isLoading()
		{
			return state == StoreState.LOADING;
		}

		public boolean isSaving()
		{
			return state == StoreState.SAVING;
		}

		public boolean isCancelled()
		{
			return state == StoreState.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == StoreState.FAILED;
		}

		/** Reads the file and its timestamp; FileNotFoundException when there is no such file. */
		public void load(Context context, String filename) throws IOException
		{
			// A loader cancelled before loading reads nothing.
			if (!moveTo(StoreState.LOADING))
				return;
			busy = true;
			try
			{
				StringBuilder text = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(new File(context.getFilesDir(), filename)), "UTF-8"));
				try
				{
					char[] buffer = new char[4096];
					// Checks for a cancel per 4 KB; a cancel stops reading, and the partial text
					// is dropped.
					for (int n; (n = reader.read(buffer)) > 0 && !isCancelled(); )
						text.append(buffer, 0, n);
				}
				finally
				{
					reader.close();
				}
				// Returns without parsing; the state stays CANCELLED.
				if (isCancelled())
					return;
				json = new JSONObject(text.toString());
				// A file without a numeric timestamp fails as a bad playlist file.
				timestamp = json.getLong("timestamp");
				moveTo(StoreState.LOADED);
			}
			catch (JSONException ex)
			{
				// moveTo keeps CANCELLED if a cancel came first; the exception is thrown either
				// way.
				moveTo(StoreState.FAILED);
				throw new IOException("Bad playlist file " + filename, ex);
			}
			catch (IOException ex)
			{
				moveTo(StoreState.FAILED);
				throw ex;
			}
			finally
			{
				busy = false;
			}
		}

		/** The playlist of the file that load() read. */
		public Playlist readPlaylist(Context context) throws IOException
		{
			if (json == null)
				throw new IOException("No playlist loaded");
			try
			{
				Playlist loaded = new Playlist();
				// Fields saved as null are absent from the file, since put with null removes the
				// key, and read back as null.
				loaded.id = json.optString("id", null);
				loaded.title = json.optString("title", null);
				loaded.description = json.optString("description", null);
				loaded.author = json.optString("author", null);
				loaded.artwork = json.optString("artwork", null);
				loaded.publisher = json.optString("publisher", null);
				loaded.fileNamePrefix = json.optString("fileNamePrefix", null);
				loaded.format = json.optString("format", null);
				loaded.category = json.optString("category", null);
				loaded.folderName = json.optString("folderName", null);
				loaded.folder = json.optString("folder", null);
				// A missing or unknown mode name fails the whole read as a bad file.
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				JSONArray items = json.getJSONArray("tracks");
				for (int i = 0; i < items.length(); i++)
				{
					JSONObject item = items.getJSONObject(i);
					AudioItem track = new AudioItem(AudioItem.Type.fromTag(item.getString("type")), item.getString("uri"),
						item.optString("title", null), item.optString("description", null));
					track.album = item.optString("album", null);
					track.artist = item.optString("artist", null);
					track.year = item.optString("year", null);
					loaded.tracks.add(track);
				}
				// An index outside the tracks read becomes -1 through setCurrentIndex.
				loaded.setCurrentIndex(json.optInt("currentIndex", -1));
				return loaded;
			}
			catch (JSONException | IllegalArgumentException ex)
			{
				// Set directly rather than through moveTo, so FAILED replaces even CANCELLED.
				state = StoreState.FAILED;
				throw new IOException("Bad playlist file", ex);
			}
		}

		/** Writes the playlist with the save time as "timestamp". */
		public void save(Context context, String filename) throws IOException
		{
			// Unlike load, the save goes ahead even when cancelled; the state then stays
			// CANCELLED.
			moveTo(StoreState.SAVING);
			busy = true;
			try
			{
				// The same value goes into the file and this field, so a later load gives the same
				// timestamp.
				timestamp = System.currentTimeMillis();
				JSONObject out = new JSONObject();
				out.put("timestamp", timestamp);
				out.put("id", playlist.id);
				out.put("title", playlist.title);
				out.put("description", playlist.description);
				out.put("author", playlist.author);
				out.put("artwork", playlist.artwork);
				out.put("publisher", playlist.publisher);
				out.put("fileNamePrefix", playlist.fileNamePrefix);
				out.put("format", playlist.format);
				out.put("category", playlist.category);
				out.put("folderName", playlist.folderName);
				out.put("folder", playlist.folder);
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				// The raw index is saved; -1 means no current track.
				out.put("currentIndex", playlist.currentIndex);
				JSONArray items = new JSONArray();
				for (AudioItem track : playlist.tracks)
				{
					JSONObject item = new JSONObject();
					// The type is stored by its tag, which fromTag reads back on load.
					item.put("type", track.type.tag);
					item.put("uri", track.uri);
					item.put("title", track.title);
					item.put("description", track.description);
					item.put("album", track.album);
					item.put("artist", track.artist);
					item.put("year", track.year);
					items.put(item);
				}
				out.put("tracks", items);
				Writer writer = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), filename)), "UTF-8");
				try
				{
					writer.write(out.toString());
				}
				finally
				{
					writer.close();
				}
				moveTo(StoreState.SAVED);
			}
			catch (JSONException ex)
			{
				moveTo(StoreState.FAILED);
				throw new IOException("Cannot write playlist " + filename, ex);
			}
			catch (IOException ex)
			{
				moveTo(StoreState.FAILED);
				throw ex;
			}
			finally
			{
				busy = false;
			}
		}

		/** Sets the new state unless the manager cancelled first. */
		private synchronized boolean moveTo(StoreState newState)
		{
			if (state == StoreState.CANCELLED)
				return false;
			state = newState;
			return true;
		}
	}
}
