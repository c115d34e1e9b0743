/*
 * Tests the three screens' playlist managers, which are IntentServices, by calling onHandleIntent
 * directly with LOAD, EXPAND, SAVE and CANCEL intents whose action strings are built from the
 * screen name. Each manager() call also registers a receiver that records that manager's
 * broadcasts as "ACTION STATUS" strings in one shared list. broadcasts() idles the main looper so
 * those local broadcasts are delivered before a test compares the list. Playlists pass between the
 * test and a manager through static setters and getters, which destroyServices resets after each
 * test along with destroying every created service. Stored status is checked with readStatus.
 */
package com.elrerex.kirkfranklinsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elrerex.kirkfranklinsongs.server.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

/** The managers' jobs, with intents built as the screens build them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Manager extras use their own prefix, not AudioService's.
	 */
	private static final String EXTRA = "com.elrerex.kirkfranklinsongs.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so the After method can destroy each service a test created.
	 */
	private final List<IntentServiceController<?>> services = new ArrayList<IntentServiceController<?>>();
	/**
	 * Shared by every receiver a test registers; tests clear it between steps so each comparison
	 * covers only the latest job.
	 */
	private final List<String> received = new ArrayList<String>();

	@After
	public void destroyServices()
	{
		for (IntentServiceController<?> service : services)
			service.destroy();
		Audio567488_PlaylistManager.setCurrentPlaylist(null);
		Audio567502_PlaylistManager.setCurrentPlaylist(null);
		// Audio567507's manager keeps its list through setLoadedPlaylist, the other two through
		// setCurrentPlaylist.
		Audio567507_PlaylistManager.setLoadedPlaylist(null);
	}

	/** A created manager whose broadcasts are recorded as "ACTION STATUS". */
	private <T extends IntentService> T manager(Class<T> cls, String screen)
	{
		// The recorded text is the action with this per-screen prefix cut off, so only the suffix
		// such as PLAYLIST_LOADED remains.
		final String prefix = "com.elrerex.kirkfranklinsongs." + screen + ".PlaylistManager.broadcast.";
		IntentFilter filter = new IntentFilter();
		// Every category an intent carries must appear in the filter, so this lets broadcasts
		// carrying the default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(prefix + action);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// For example, an ERROR broadcast with STATUS ERROR_LOADING is recorded as "ERROR
				// ERROR_LOADING"; with no status it is just "ERROR".
				received.add(intent.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
			}
		}, filter);
		// create() runs only onCreate. onHandleIntent is then called on the test thread, so each
		// job finishes before the call returns.
		IntentServiceController<T> controller = Robolectric.buildIntentService(cls, null).create();
		services.add(controller);
		return controller.get();
	}

	private static Intent intent(Class<?> cls, String screen, String action, String filename)
	{
		Intent intent = new Intent("com.elrerex.kirkfranklinsongs." + screen + ".PlaylistManager.action." + action, null,
			RuntimeEnvironment.getApplication(), cls);
		// Passing null leaves FILENAME out, which the tests use to reach the managers' error
		// paths.
		if (filename != null)
			intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	private List<String> broadcasts()
	{
		// Runs the main looper's pending tasks, which is where LocalBroadcastManager delivers to
		// the receivers.
		shadowOf(Looper.getMainLooper()).idle();
		return received;
	}

	/** The playlist a screen builds from its arrays (or, with no arrays, the empty one it hands to EXPAND). */
	private Playlist built(String screen, int files, int titles, int descriptions, int types)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.storageKey = screen + "/playlist_0";
		builder.playlistId = "com.elrerex.kirkfranklinsongs." + screen;
		// With files 0 addTracks is skipped, giving an empty list that still has its id and
		// folder.
		if (files != 0)
			builder = builder.addTracks(app, files, titles, descriptions, types);
		return builder.build();
	}

	private void saveFile(Playlist playlist, String filename) throws Exception
	{
		new Playlist.PlaylistLoader(playlist).save(app, filename);
	}

	@Test
	public void loadOfAFreshFileGivesThePlaylist() throws Exception
	{
		saveFile(built("Audio567488", R.array.Audio567488_track_files, R.array.Audio567488_track_titles,
			R.array.Audio567488_track_descriptions, R.array.Audio567488_track_types), "Audio567488_playlist.json");
		Audio567488_PlaylistManager manager = manager(Audio567488_PlaylistManager.class, "Audio567488");
		Intent load = intent(Audio567488_PlaylistManager.class, "Audio567488", "LOAD", "Audio567488_playlist.json");
		// A maximum age of one day, 86,400,000 ms; a file saved moments ago is well within it.
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
		manager.onHandleIntent(load);

		assertEquals("[PLAYLIST_LOADED]", broadcasts().toString());
		Playlist loaded = Audio567488_PlaylistManager.getCurrentPlaylist();
		assertEquals("com.elrerex.kirkfranklinsongs.Audio567488", loaded.id);
		assertEquals(3, loaded.size());
		assertTrue(loaded.getItem(0).isAsset());
		assertEquals(PlaylistStatus.FRESH, Audio567488_PlaylistManager.readStatus(app));
	}

	@Test
	public void loadOfAStaleMissingOrUnnamedFileGivesNoPlaylist() throws Exception
	{
		saveFile(built("Audio567502", R.array.Audio567502_track_files, R.array.Audio567502_track_titles,
			R.array.Audio567502_track_descriptions, R.array.Audio567502_track_types), "Audio567502_playlist.json");
		// Sleeping 20 ms makes the file older than the 10 ms maximum age below, giving STALE.
		Thread.sleep(20);
		Intent load = intent(Audio567502_PlaylistManager.class, "Audio567502", "LOAD", "Audio567502_playlist.json");
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
		manager(Audio567502_PlaylistManager.class, "Audio567502").onHandleIntent(load);
		assertEquals("[PLAYLIST_NOT_LOADED STALE]", broadcasts().toString());
		assertNull(Audio567502_PlaylistManager.getCurrentPlaylist());

		received.clear();
		manager(Audio567507_PlaylistManager.class, "Audio567507")
			.onHandleIntent(Audio567507_PlaylistManager.createLoadIntent(app, "Audio567507_playlist.json"));
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", broadcasts().toString());

		received.clear();
		manager(Audio567488_PlaylistManager.class, "Audio567488")
			.onHandleIntent(intent(Audio567488_PlaylistManager.class, "Audio567488", "LOAD", null));
		assertEquals("[ERROR ERROR_LOADING]", broadcasts().toString());
	}

	@Test
	public void expandFetchesTheRemotePlaylistAndSavesTheResult() throws Exception
	{
		// The arrays name port 8765; another test run on this machine may hold it for a while.
		StandInServer server = null;
		// Up to 201 attempts 300 ms apart, about a minute, while the port is busy; the last
		// BindException is rethrown.
		for (int i = 0; server == null; i++)
			try
			{
				server = StandInServer.start(8765);
			}
			catch (BindException busy)
			{
				if (i == 200)
					throw busy;
				Thread.sleep(300);
			}
		try
		{
			// As Audio567507.expandPlaylist: an empty playlist, the four arrays, save after expanding.
			Audio567507_PlaylistManager.setLoadedPlaylist(built("Audio567507", 0, 0, 0, 0));
			Intent expand = intent(Audio567507_PlaylistManager.class, "Audio567507", "EXPAND", "Audio567507_playlist.json");
			expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio567507_track_files);
			expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio567507_track_titles);
			expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio567507_track_descriptions);
			expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio567507_track_types);
			// Asks for a save after expanding, which adds the PLAYLIST_SAVED broadcast and the
			// SAVED status.
			expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			manager(Audio567507_PlaylistManager.class, "Audio567507").onHandleIntent(expand);
		}
		finally
		{
			// Stopped in finally so the port is freed even if the job throws.
			server.stop();
		}
		// Broadcasts are compared only after the server is stopped; delivery waits for the looper
		// to idle.
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
		Playlist expanded = Audio567507_PlaylistManager.getLoadedPlaylist();
		assertEquals("com.elrerex.kirkfranklinsongs.Audio567507", expanded.id);
		// Audio567507's arrays hold two entries, a live stream and a playlist; expanding keeps the
		// live stream and replaces the playlist with three tracks, 1 + 3 = 4.
		assertEquals(4, expanded.size());
		assertTrue(expanded.getItem(0).type.isLiveStream());
		assertEquals("Track One", expanded.getItem(1).title);
		assertEquals("http://localhost:8765/audio/track3.wav", expanded.getTrackUri(3));
		assertEquals(PlaylistStatus.SAVED, Audio567507_PlaylistManager.readStatus(app));

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "Audio567507_playlist.json");
		// Reading the saved file back gives the same track order as the expanded list in memory.
		assertTrue(loader.readPlaylist(app).hasSameOrder(expanded));
	}

	@Test
	public void expandKeepsTheTracksAlreadyInTheList()
	{
		// Audio567488's manager adds the resource tracks after the working list's own tracks.
		Playlist working = built("Audio567488", 0, 0, 0, 0);
		// One track already in the working list, which the expanded result must keep in front.
		working.tracks.add(new AudioItem(AudioItem.Type.REMOTE, "http://localhost/kept.wav", "Kept", ""));
		Audio567488_PlaylistManager.setCurrentPlaylist(working);
		Intent expand = intent(Audio567488_PlaylistManager.class, "Audio567488", "EXPAND", null);
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio567488_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio567488_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio567488_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio567488_track_types);
		manager(Audio567488_PlaylistManager.class, "Audio567488").onHandleIntent(expand);

		assertEquals("[PLAYLIST_EXPANDED]", broadcasts().toString());
		Playlist expanded = Audio567488_PlaylistManager.getCurrentPlaylist();
		// One kept track plus three resource tracks is 4. An asset track's uri is its bare file
		// name.
		assertEquals(4, expanded.size());
		assertEquals("Kept", expanded.getItem(0).title);
		assertEquals("track1.wav", expanded.getTrackUri(1));
		// The list set before the job still has one track, so the expanded list is a different
		// Playlist.
		assertEquals(1, working.size());
	}

	@Test
	public void saveWritesTheCurrentPlaylistOrReportsAnError()
	{
		Audio567502_PlaylistManager.setCurrentPlaylist(built("Audio567502", R.array.Audio567502_track_files,
			R.array.Audio567502_track_titles, R.array.Audio567502_track_descriptions, R.array.Audio567502_track_types));
		manager(Audio567502_PlaylistManager.class, "Audio567502")
			.onHandleIntent(intent(Audio567502_PlaylistManager.class, "Audio567502", "SAVE", "Audio567502_playlist.json"));
		assertEquals("[PLAYLIST_SAVED]", broadcasts().toString());
		// The manager writes into the app's files directory.
		assertTrue(new File(app.getFilesDir(), "Audio567502_playlist.json").length() > 0);

		received.clear();
		// Audio567507 has no loaded playlist at this point, so its SAVE fails; Audio567488 has a
		// list but no filename, so its SAVE fails too.
		manager(Audio567507_PlaylistManager.class, "Audio567507")
			.onHandleIntent(intent(Audio567507_PlaylistManager.class, "Audio567507", "SAVE", "Audio567507_playlist.json"));
		Audio567488_PlaylistManager.setCurrentPlaylist(built("Audio567488", 0, 0, 0, 0));
		manager(Audio567488_PlaylistManager.class, "Audio567488")
			.onHandleIntent(intent(Audio567488_PlaylistManager.class, "Audio567488", "SAVE", null));
		assertEquals("[ERROR ERROR_SAVING, ERROR ERROR_SAVING]", broadcasts().toString());
		assertFalse(new File(app.getFilesDir(), "Audio567507_playlist.json").exists());
	}

	@Test
	public void cancelEndsTheLoadOrExpandAsCancelled() throws Exception
	{
		saveFile(built("Audio567488", 0, 0, 0, 0), "Audio567488_playlist.json");
		Audio567488_PlaylistManager first = manager(Audio567488_PlaylistManager.class, "Audio567488");
		// The CANCEL goes through onStartCommand, as the system delivers it, before the LOAD is
		// handled; the LOAD then ends as CANCELLED_LOADING.
		first.onStartCommand(intent(Audio567488_PlaylistManager.class, "Audio567488", "CANCEL", null), 0, 1);
		first.onHandleIntent(Audio567488_PlaylistManager.createLoadIntent(app, "Audio567488_playlist.json"));
		assertEquals("[ERROR CANCELLED_LOADING]", broadcasts().toString());

		// An expand after the cancel ends with one cancelled error, on each manager.
		received.clear();
		Audio567488_PlaylistManager.setCurrentPlaylist(built("Audio567488", 0, 0, 0, 0));
		// No new CANCEL is sent; the earlier one still ends this EXPAND on the same manager.
		first.onHandleIntent(intent(Audio567488_PlaylistManager.class, "Audio567488", "EXPAND", null));
		assertEquals("[ERROR CANCELLED_EXPANDING]", broadcasts().toString());

		received.clear();
		Audio567502_PlaylistManager.setCurrentPlaylist(built("Audio567502", 0, 0, 0, 0));
		Audio567502_PlaylistManager second = manager(Audio567502_PlaylistManager.class, "Audio567502");
		second.onStartCommand(intent(Audio567502_PlaylistManager.class, "Audio567502", "CANCEL", null), 0, 1);
		second.onHandleIntent(intent(Audio567502_PlaylistManager.class, "Audio567502", "EXPAND", null));
		assertEquals("[ERROR CANCELLED_EXPANDING]", broadcasts().toString());

		received.clear();
		Audio567507_PlaylistManager.setLoadedPlaylist(built("Audio567507", 0, 0, 0, 0));
		Audio567507_PlaylistManager third = manager(Audio567507_PlaylistManager.class, "Audio567507");
		third.onStartCommand(intent(Audio567507_PlaylistManager.class, "Audio567507", "CANCEL", null), 0, 1);
		third.onHandleIntent(intent(Audio567507_PlaylistManager.class, "Audio567507", "EXPAND", "Audio567507_playlist.json"));
		assertEquals("[ERROR CANCELLED_EXPANDING]", broadcasts().toString());
		// The cancelled status is also stored, not only broadcast.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio567507_PlaylistManager.readStatus(app));
	}
}
