/*
 * Drives AudioService under Robolectric much as the screens do. A test binds the service, hands it
 * a playlist and sends start commands, then advances the main looper's clock so the shadow media
 * player prepares, plays and finishes tracks. Each local broadcast carrying one of the service's
 * five actions is recorded. Tests compare the sequence of STATE extras and the now-playing,
 * position and error extras against the service's own getters. Calls must come in order:
 * setPlaylist, then startPosition and resume, then the play intent, then at least 100 ms of idling
 * before the service reports Playing.
 */
package com.elrerex.kirkfranklinsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Extra keys are this prefix plus a name such as STATE or TRACK_INDEX; a key that differs from
	 * the service's gives a null extra rather than a failure.
	 */
	private static final String EXTRA = "com.elrerex.kirkfranklinsongs.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver when the main looper runs; only states() or an explicit clear empties
	 * it, so extra() can find broadcasts from earlier steps.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp()
	{
		// The device's part: every source is a 3 s track, ready 100 ms after prepareAsync.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
		// Only these five actions are recorded, so extra() returns null for any action not listed
		// here.
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" })
			filter.addAction("com.elrerex.kirkfranklinsongs.broadcast." + name);
		// LocalBroadcastManager.sendBroadcast hands intents to the main looper, so nothing lands
		// in broadcasts until the test idles.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);

		// Bound as the screens bind it, with the playlist the remote-files screen builds.
		Intent bind = new Intent("com.elrerex.kirkfranklinsongs.audio.action.START", null, app, AudioService.class);
		// onBind is called on the created service directly, not through bindService, and the
		// returned ServiceBinder gives the service instance through serviceRef.
		ServiceBinder<?> binder = (ServiceBinder<?>)Robolectric.buildService(AudioService.class, bind).create().get().onBind(bind);
		service = (AudioService)binder.serviceRef.get();
		// The playlist id is the screen's class name, which playsTheTrackItIsGiven later compares
		// with the notification's target.
		playlist = build(Audio567502.class.getName(), "Audio567502/playlist_1", R.array.Audio567502_track_files, R.array.Audio567502_track_titles, R.array.Audio567502_track_descriptions, R.array.Audio567502_track_types);
	}

	private Playlist build(String id, String folder, int files, int titles, int descriptions, int types)
	{
		// storageKey becomes the playlist's folder and playlistId its id; the four array resources
		// are parallel, one entry per track.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.storageKey = folder;
		builder.playlistId = id;
		return builder.addTracks(app, files, titles, descriptions, types).build();
	}

	/** A track tap on a screen: hand over the playlist, then the play intent. */
	private void playTrack(int index)
	{
		// The playlist must be set before the play intent, which carries only a track index.
		service.setPlaylist(playlist);
		service.startPosition = 0;
		// pauseThenPlayGoesOnFromTheSamePosition leaves resume enabled to get its paused position
		// back; here it is off, so each tap starts from startPosition 0.
		service.setResumeEnabled(false);
		send(service.getPlayAction(), index);
	}

	private void send(String action, int trackIndex)
	{
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative index leaves out TRACK_INDEX, as pause, stop, next and previous need no
		// track.
		if (trackIndex >= 0)
			intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
		// Flags 0 and startId 1. The idle(0) that follows runs work already posted, such as state
		// broadcasts, without moving the clock.
		service.onStartCommand(intent, 0, 1);
		idle(0);
	}

	private static void idle(long ms)
	{
		// Moves the paused main looper's clock forward by ms and runs everything that falls due;
		// 100 ms is enough to fire the shadow player's prepared callback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The STATE extras broadcast since the last call. */
	private List<String> states()
	{
		List<String> states = new ArrayList<String>();
		for (Intent intent : broadcasts)
			if (intent.getAction().endsWith("STATE_CHANGED"))
				states.add(intent.getStringExtra(EXTRA + "STATE"));
		// Clears every recorded broadcast, not just state changes, so a later extra() sees only
		// newer ones.
		broadcasts.clear();
		return states;
	}

	private String extra(String action, String name)
	{
		for (Intent intent : broadcasts)
			if (intent.getAction().endsWith(action))
				return String.valueOf(intent.getExtras().get(EXTRA + name));
		return null;
	}

	@Test
	public void playsTheTrackItIsGiven()
	{
		playTrack(1);
		assertEquals("Remote Track Two", extra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		// Right after the play intent only Preparing has been broadcast; Playing comes after the
		// 100 ms preparation delay.
		assertEquals(Arrays.asList("Preparing"), states());
		idle(100);
		assertEquals(Arrays.asList("Playing"), states());
		assertTrue(service.isPlaying() && service.hasTrack() && service.isStreaming());
		assertEquals("Remote Track Two", service.getNowPlayingText());
		assertEquals(3000, service.getDuration());
		idle(1000);
		// The shadow player's position follows the looper clock, so 1000 ms of idling while
		// playing gives position 1000.
		assertEquals(1000, service.getPosition());

		// In the foreground; its notification opens the screen that plays the playlist.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(Audio567502.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void assetTracksOpenFromThePlaylistFolder()
	{
		// Audio567488's arrays hold asset tracks, so isStreaming is false.
		playlist = build(Audio567488.class.getName(), "Audio567488/playlist_0", R.array.Audio567488_track_files, R.array.Audio567488_track_titles, R.array.Audio567488_track_descriptions, R.array.Audio567488_track_types);
		playTrack(2);
		idle(100);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertFalse(service.isStreaming());

		// A folder that holds no such asset: the track cannot be played.
		playlist.folder = "Audio567488/none";
		playTrack(0);
		assertEquals(Arrays.asList("Preparing", "Stopped"), states());
	}

	@Test
	public void pauseThenPlayGoesOnFromTheSamePosition()
	{
		playTrack(0);
		// 100 ms to prepare plus 1000 ms of playing, so the paused position is about 1000.
		idle(1100);
		send(service.getPauseAction(), -1);
		int position = service.getPosition();
		idle(1000);
		// Pausing takes the service out of the foreground, and the position stays put while the
		// clock runs on.
		assertTrue(service.isPaused() && shadowOf(service).isForegroundStopped());
		assertEquals(position, service.getPosition());

		// The play button: the playlist's current index, resume left enabled.
		service.setPlaylist(playlist);
		service.startPosition = 0;
		send(service.getPlayAction(), playlist.getCurrentIndex());
		// Entry 0 is the first Preparing. Entries 1 to 3 show that playing the same index again
		// resumes straight to Playing, with no second Preparing.
		assertEquals(Arrays.asList("Playing", "Paused", "Playing"), states().subList(1, 4));
		assertEquals(position, service.getPosition());
	}

	@Test
	public void stopLeavesNoTrack()
	{
		playTrack(0);
		idle(500);
		send(service.getStopAction(), -1);
		// Preparing, Playing, Stopped, so Stopped is entry 2.
		assertEquals("Stopped", states().get(2));
		assertFalse(service.hasTrack());
		assertEquals(-1, service.getPosition());
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
	}

	@Test
	public void nextPreviousAndTheEndOfATrack()
	{
		playTrack(0);
		// Next and previous change the now-playing text at once, before the new track has
		// prepared.
		send(service.getNextAction(), -1);
		assertEquals("Remote Track Two", service.getNowPlayingText());
		send(service.getPreviousAction(), -1);
		assertEquals("Remote Track One", service.getNowPlayingText());

		// Repeat one: the track plays again.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
		// The track, still preparing, is ready at 100 ms and ends at 3100 ms; repeat prepares it
		// again, ready by 3200 ms, so it is playing again.
		idle(3100 + 100);
		assertTrue(service.isPlaying());
		assertEquals("Remote Track One", service.getNowPlayingText());

		// Repeat all: after the last track comes the first.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		playTrack(2);
		// Track 2 is ready at 100 ms and ends at 3100 ms; the index wraps to 0, which is playing
		// by 3200 ms.
		idle(3100 + 100);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// Repeat off: the next track, then a stop after the last.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// Track 0 has just become playing. It ends at 3000 ms and track 1 is ready 100 ms later.
		idle(3000 + 100);
		assertEquals("Remote Track Two", service.getNowPlayingText());
		// Track 1 ends after 3000 ms, track 2 prepares in 100 ms and ends at 6100 ms. With repeat
		// off, the service stops with no track.
		idle(2 * 3100);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
	}

	@Test
	public void shuffledPlaylistPlaysEachTrackOnceInItsOrder()
	{
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		// A snapshot of the shuffled order. playTrack(0) starts from the first shuffled track, and
		// each pass of the loop waits 100 ms to prepare, records the item, then 3000 ms to its
		// end.
		List<AudioItem> order = new ArrayList<AudioItem>(playlist.tracks);
		List<AudioItem> played = new ArrayList<AudioItem>();
		playTrack(0);
		for (int i = 0; i < 3; i++)
		{
			idle(100);
			played.add(service.getCurrentItem());
			idle(3000);
		}
		assertEquals(order, played);
		assertTrue(service.isStopped());
	}

	@Test
	public void seekMovesThePosition()
	{
		playTrack(0);
		idle(100);
		// Cleared first so extra() finds only the broadcast the seek produces.
		broadcasts.clear();
		service.seekTo(2000);
		idle(0);
		assertEquals("2000", extra("POSITION_CHANGED", "SEEK_POSITION"));
		assertEquals(2000, service.getPosition());
	}

	@Test
	public void aTrackThatCannotBePreparedGivesAnError()
	{
		// Registers an IOException for track three's data source, so the shadow player throws when
		// the service sets it; the error message names the track's title.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/audio/track3.wav"), new IOException("not found"));
		playTrack(2);
		assertEquals("Unable to play Remote Track Three", extra("ERROR", "ERROR_MESSAGE"));
		assertEquals(Arrays.asList("Preparing", "Stopped"), states());
		assertFalse(service.hasTrack());
	}

	@Test
	public void aPlayRequestForAPlaylistItDoesNotHoldLoadsIt()
	{
		// As the cache service fires it after a download: the playlist named by id, and how to load it.
		playlist.id = "test.NotLoaded";
		Intent load = new Intent("LOAD", null, app, Audio567502_PlaylistManager.class);
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
		play.putExtra(EXTRA + "TRACK_INDEX", 1);
		play.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
		play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);
		idle(0);
		// The service stays stopped and starts only the manager's LOAD service.
		assertTrue(service.isStopped());
		assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());

		// The manager hands the loaded list over; the request goes on.
		AudioService.onPlaylistLoaded(playlist);
		idle(100);
		assertTrue(service.isPlaying());
		assertEquals(playlist, service.getPlaylist());
		assertEquals("Remote Track Two", service.getNowPlayingText());

		// Once expanded the old list is no longer held: another request loads again.
		AudioService.onPlaylistExpanded(playlist);
		service.setPlaylist(null);
		service.onStartCommand(play, 0, 2);
		assertNotNull(shadowOf(app).getNextStartedService());
	}
}
