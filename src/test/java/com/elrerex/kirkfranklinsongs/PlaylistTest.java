/*
 * Unit tests for Playlist on its own: moving between tracks under each repeat mode, shuffling,
 * matching by id, item or uri, saving and reading back, parsing m3u and pls text, building from
 * resource arrays, and cancelling an expander mid-fetch. playlist() gives lists of remote tracks
 * whose uri, title and description carry their index. Two tests use a StandInServer for the
 * expander's network fetches and stop it in finally.
 */
package com.elrerex.kirkfranklinsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.elrerex.kirkfranklinsongs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Package-visible so other tests can build the same lists. Track i has title "Ti" and
	 * description "Di"; no current index is set.
	 */
	static Playlist playlist(int size, Playlist.RepeatMode repeatMode)
	{
		Playlist playlist = new Playlist();
		playlist.id = "list";
		playlist.repeatMode = repeatMode;
		for (int i = 0; i < size; i++)
			playlist.tracks.add(new AudioItem(AudioItem.Type.REMOTE, "http://localhost/" + i + ".wav", "T" + i, "D" + i));
		return playlist;
	}

	@Test
	public void nextAndPreviousAtTheEndsFollowTheRepeatMode()
	{
		Playlist off = playlist(3, Playlist.RepeatMode.OFF);
		// From no current track, a manual next moves to index 0 and returns true; previous at
		// index 0 stays there under OFF.
		assertTrue(off.next(Playlist.ChangeReason.MANUAL));
		assertEquals(0, off.getCurrentIndex());
		off.previous();
		assertEquals(0, off.getCurrentIndex());
		off.setCurrentIndex(2);
		// At the last index under OFF, next returns false and the index stays at 2.
		assertFalse(off.next(Playlist.ChangeReason.MANUAL));
		assertEquals(2, off.getCurrentIndex());

		Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		// ALL_TRACKS wraps forward from 2 to 0 and back from 0 to 2.
		assertTrue(all.next(Playlist.ChangeReason.COMPLETED));
		assertEquals(0, all.getCurrentIndex());
		all.previous();
		assertEquals(2, all.getCurrentIndex());

		Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		// Under ONE_TRACK a completed track keeps index 1, but manual next moves on, 1 to 2, then
		// wraps 2 to 0.
		assertTrue(one.next(Playlist.ChangeReason.COMPLETED));
		assertEquals(1, one.getCurrentIndex());
		one.next(Playlist.ChangeReason.MANUAL);
		assertTrue(one.next(Playlist.ChangeReason.MANUAL));
		assertEquals(0, one.getCurrentIndex());

		// An empty list cannot advance, even when repeating all.
		assertFalse(playlist(0, Playlist.RepeatMode.ALL_TRACKS).next(Playlist.ChangeReason.MANUAL));
	}

	@Test
	public void shuffleKeepsTheCurrentTrackCurrent()
	{
		// With 30 tracks an unchanged order after shuffling is unlikely enough to assert
		// hasSameOrder false.
		Playlist list = playlist(30, Playlist.RepeatMode.OFF);
		Playlist copy = playlist(30, Playlist.RepeatMode.OFF);
		assertTrue(list.hasSameOrder(copy));
		list.setCurrentIndex(7);
		AudioItem current = list.getCurrentItem();
		list.shuffle();
		// The very same item object is still current after the shuffle.
		assertSame(current, list.getCurrentItem());
		assertFalse(list.hasSameOrder(copy));
		assertEquals(30, list.size());
	}

	@Test
	public void matchesByIdAndIndexOfByItemThenUri()
	{
		Playlist list = playlist(3, Playlist.RepeatMode.OFF);
		Playlist other = playlist(3, Playlist.RepeatMode.OFF);
		assertTrue(list.matches(other));
		// matches compares ids; sameAs is false for two separately built lists with equal ids and
		// tracks.
		assertFalse(list.sameAs(other));
		other.id = "other";
		assertFalse(list.matches(other));
		assertFalse(list.matches(null));

		AudioItem sameUri = new AudioItem(AudioItem.Type.REMOTE, list.getTrackUri(1), "x", "y");
		// indexOf looks for the item itself, so a new item with the same uri gives -1; indexOfUri
		// finds it at 1, and areSame accepts it despite the other title.
		assertEquals(-1, list.indexOf(sameUri));
		assertEquals(1, list.indexOfUri(sameUri.uri));
		assertEquals(1, list.indexOf(list.getItem(1)));
		assertTrue(AudioItem.areSame(sameUri, list.getItem(1)));
		assertFalse(list.getItem(1).matches(AudioItem.empty()));
		// An index past the end gives null, and setting current index 5 on a three-track list
		// leaves -1.
		assertNull(list.getItem(3));
		list.setCurrentIndex(5);
		assertEquals(-1, list.getCurrentIndex());
	}

	@Test
	public void savedPlaylistReadsBackWithItsTimestamp() throws Exception
	{
		Playlist list = playlist(2, Playlist.RepeatMode.ALL_TRACKS);
		list.folder = "Audio567488/playlist_0";
		list.tracks.get(1).type = AudioItem.Type.ASSET;
		list.tracks.get(1).artist = "Artist";
		list.setCurrentIndex(1);
		// Taken before the save, so the stored timestamp must be at least this value.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(list).save(context, "list.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "list.json");
		assertTrue(loader.timestamp >= before);
		Playlist read = loader.readPlaylist(context);
		assertTrue(read.matches(list) && read.hasSameOrder(list));
		assertEquals("Audio567488/playlist_0", read.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
		assertEquals(1, read.getCurrentIndex());
		assertTrue(read.getCurrentItem().isAsset());
		assertEquals("Artist", read.getCurrentItem().artist);
		// A title never set reads back as null.
		assertNull(read.title);

		try
		{
			new Playlist.PlaylistLoader().load(context, "missing.json");
			fail();
		}
		catch (FileNotFoundException expected)
		{
		}
	}

	@Test
	public void m3uAndPlsSkipLinesThatAreNotUrls() throws Exception
	{
		AudioItem entry = new AudioItem(AudioItem.Type.PLAYLIST, "http://localhost/list.m3u", "Entry", "Desc");
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "t");
		List<AudioItem> tracks = expander.parseTracks(new BufferedReader(new StringReader(
			"#EXTM3U\n#EXTINF:2,Track One\nhttp://localhost/1.wav\nnot a url\n#EXTINF:2,Bad\ntrack2.wav\n\nhttp://localhost/3.wav\n")), entry);
		assertEquals(2, tracks.size());
		assertEquals("Track One", tracks.get(0).title);
		assertEquals("http://localhost/3.wav", tracks.get(1).uri);
		assertEquals("Entry", tracks.get(1).title);
		assertTrue(tracks.get(1).isRemote());

		tracks = expander.parseTracks(new BufferedReader(new StringReader(
			"[playlist]\nFile1=http://localhost/a.mp3\nTitle1=A\nFile2=c:\\b.mp3\nTitle2=B\nNumberOfEntries=2\n")), entry);
		assertEquals(1, tracks.size());
		assertEquals("A", tracks.get(0).title);
	}

	@Test
	public void builderKeepsPlaylistEntriesForTheManager()
	{
		// Audio567507's arrays contain a playlist-type entry to expand; Audio567488's do not.
		assertFalse(Playlist.isExpandable(context, R.array.Audio567488_track_types, R.array.Audio567488_track_files));
		assertTrue(Playlist.isExpandable(context, R.array.Audio567507_track_types, R.array.Audio567507_track_files));

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.storageKey = "Audio567507/playlist_2";
		builder.playlistId = "Audio567507";
		Playlist list = builder.addTracks(context, R.array.Audio567507_track_files, R.array.Audio567507_track_titles,
			R.array.Audio567507_track_descriptions, R.array.Audio567507_track_types).build();
		assertEquals("Audio567507", list.id);
		assertEquals("Audio567507/playlist_2", list.folder);
		// Building keeps both entries unexpanded. The live stream counts as neither remote nor
		// asset, and no current index is set.
		assertEquals(2, list.size());
		assertTrue(list.getItem(0).type.isLiveStream());
		assertFalse(list.getItem(0).isRemote() || list.getItem(0).isAsset());
		assertEquals(AudioItem.Type.PLAYLIST, list.getItem(1).type);
		assertEquals(-1, list.getCurrentIndex());
	}

	@Test
	public void expanderCancelledDuringAFetchGivesNoPlaylist() throws Exception
	{
		// Port 0 lets the system pick a free port, read back with getPort.
		StandInServer server = StandInServer.start(0);
		try
		{
			final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "t");
			final String live = "http://localhost:" + server.getPort() + "/live";
			Thread worker = new Thread(new Runnable()
			{
				public void run()
				{
					expander.addTracks(new String[] { live }, new String[] { "L" }, new String[] { "" }, new String[] { "playlist" });
				}
			});
			worker.start();
			// Waits up to 100 × 20 ms = 2 s for the fetch to start, then 300 ms more, and checks
			// it is still running before cancelling.
			for (int i = 0; i < 100 && !expander.isRunning(); i++)
				Thread.sleep(20);
			Thread.sleep(300);
			assertTrue(expander.isRunning());
			expander.cancel();
			// join is bounded at 10 s; after a cancel, build gives null.
			worker.join(10000);
			assertTrue(expander.isCancelled());
			assertNull(expander.build());

			Playlist.PlaylistExpander notFound = new Playlist.PlaylistExpander("id", "t");
			// A path the server does not have leaves nothing to build, so build gives null.
			notFound.addTracks(new String[] { live + "/none.m3u" }, new String[] { "N" }, new String[] { "" }, new String[] { "playlist" });
			assertNull(notFound.build());
		}
		finally
		{
			server.stop();
		}
	}
}
