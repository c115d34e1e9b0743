/*
 * Drives the three player screens under Robolectric as a user would. Each test launches a screen
 * with StartScreens.launch, taps views or menu items, then calls settle so the main looper,
 * background tasks and started-service intents all run. It then checks the views, saved
 * preferences, toasts, started intents or the AudioService instance. setUp starts the host before
 * each test and tearDown stops it. Small helpers read a TextView's text, test a view's visibility,
 * fetch a prepared options-menu item and click then settle, and longPress gathers the titles of a
 * row's context-menu dialog.
 */
package com.elrerex.kirkfranklinsongs;

import static com.elrerex.kirkfranklinsongs.StartScreens.describe;
import static com.elrerex.kirkfranklinsongs.StartScreens.launch;
import static com.elrerex.kirkfranklinsongs.StartScreens.rows;
import static com.elrerex.kirkfranklinsongs.StartScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrerex.kirkfranklinsongs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The jobs of the three player screens, run from the launched screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	private StandInServer server;

	@Before
	public void setUp() throws Exception
	{
		// Must run before any launch: it turns on real service binding, swaps the AsyncTask
		// executor that settle drains and gives every media source a 2000 ms duration.
		server = StartScreens.startHost();
	}

	@After
	public void tearDown()
	{
		// Also clears the bindRealServices system property that setUp set.
		StartScreens.stopHost(server);
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity activity, int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static MenuItem menuItem(Activity activity, int id)
	{
		// The menu stays null until the activity has built its options menu, so the assert fails
		// here rather than with a NullPointerException later.
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertNotNull(menu);
		// Preparing the menu first makes checked states reflect the activity's current repeat and
		// shuffle modes before the item is read.
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(id);
	}

	private static void click(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
		// Settling after the click delivers any service intents the click started, so the next
		// asserts see the service's reply.
		settle();
	}

	@Test
	public void opensWithTitleRowsAndNoTrack()
	{
		// Each expected snippet is the action bar title, the now-playing title and both times,
		// then the first row; index i follows the order of StartScreens.SCREENS.
		String[] shown = {
			"action bar: Songs\n  No track\n  0:00\n  0:00\nrow: Track One\n",
			"action bar: Remote songs\n  No track\n  0:00\n  0:00\nrow: Remote Track One\n",
			"action bar: Live radio\n  No track\n  0:00\n  0:00\nrow: Live Stream\n" };
		for (int i = 0; i < 3; i++)
		{
			Activity activity = launch(StartScreens.SCREENS.get(i), null);
			String screen = describe(activity);
			assertTrue(screen, screen.contains(shown[i]));
			assertEquals(i == 2 ? 4 : 3, rows(activity).size());  // the live stream and the expanded .m3u
			assertTrue(shown(activity, R.id.play));
			assertFalse(shown(activity, R.id.pause));
		}
	}

	@Test
	public void tapRowPlaysItAndTheTimesRun()
	{
		Audio567488 activity = launch(Audio567488.class, null);
		// Row 1 is the second track, so the title must become Track Two.
		rows(activity).get(1).performClick();
		settle();
		assertEquals("Track Two", text(activity, R.id.track_title));
		// startHost makes every data source last 2000 ms, which is shown as 0:02.
		assertEquals("0:02", text(activity, R.id.time_total));
		assertFalse(shown(activity, R.id.play));
		assertTrue(shown(activity, R.id.pause));
		assertTrue(rows(activity).get(1).isActivated());
		// Advancing the looper clock by 1000 ms lets the progress updates run, and a 1000 ms
		// position is shown as 0:01.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("0:01", text(activity, R.id.time_current));
	}

	@Test
	public void playPauseButtonsPrevNextAndSeekWhilePaused()
	{
		Audio567488 activity = launch(Audio567488.class, null);
		// Play with no row selected starts the first track.
		click(activity, R.id.play);
		assertEquals("Track One", text(activity, R.id.track_title));
		click(activity, R.id.next);
		assertEquals("Track Two", text(activity, R.id.track_title));
		assertTrue(rows(activity).get(1).isActivated());
		click(activity, R.id.prev);
		assertEquals("Track One", text(activity, R.id.track_title));

		click(activity, R.id.pause);
		assertTrue(shown(activity, R.id.play));
		assertFalse(shown(activity, R.id.pause));
		// While paused, the current-time view is invisible right after the pause and visible again
		// after 500 ms of looper time.
		View time = activity.findViewById(R.id.time_current);
		assertEquals(View.INVISIBLE, time.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, time.getVisibility());

		SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would; 1500 ms is seeked in
		// the service and shown as 0:01 because the display keeps whole seconds.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		settle();
		// StartScreens.service returns the instance the screen is bound to, so this reads the
		// position the screen actually set.
		assertEquals(1500, ((AudioService)StartScreens.service(AudioService.class)).getPosition());
		assertEquals("0:01", text(activity, R.id.time_current));
		click(activity, R.id.play);
		assertTrue(shown(activity, R.id.pause));
		// Pressing play after the seek resumes from 1500 ms rather than from the start.
		assertEquals(1500, seekBar.getProgress());
	}

	@Test
	public void shuffleAndRepeatButtonsAndMenuSetTheSameSavedModes()
	{
		Audio567502 activity = launch(Audio567502.class, null);
		// Both modes are saved in this one preferences file, which savedModesAreReadBack also
		// fills before launching a different screen.
		SharedPreferences prefs = activity.getSharedPreferences("com.elrerex.kirkfranklinsongs.AudioActivity", 0);
		ImageView repeat = (ImageView)activity.findViewById(R.id.indicator_repeat);
		// From off, the first tap on the repeat indicator gives single-track repeat; the tap at
		// the end of this block goes from all tracks back to off.
		click(activity, R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertTrue(menuItem(activity, R.id.repeat_mode_single).isChecked());
		// The menu writes the same preference and icon as the indicator, so the two stay in step.
		activity.onOptionsItemSelected(menuItem(activity, R.id.repeat_mode_all));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		click(activity, R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

		ImageView shuffle = (ImageView)activity.findViewById(R.id.indicator_shuffle);
		// Only the color filter tells shuffle on from off, so it is kept to compare against later.
		ColorFilter off = shuffle.getColorFilter();
		click(activity, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertNotEquals(off, shuffle.getColorFilter());
		assertTrue(menuItem(activity, R.id.shuffle_mode_on).isChecked());
		PlaylistAdapter adapter = (PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter();
		while (adapter.getItem(0).title.equals("Remote Track One"))  // shuffle again until the first row must change
			activity.onOptionsItemSelected(menuItem(activity, R.id.shuffle_mode_on));
		settle();
		View first = rows(activity).get(0);
		String title = ((TextView)first.findViewById(R.id.row_title)).getText().toString();
		first.performClick();
		settle();
		assertEquals(title, text(activity, R.id.track_title));  // the rows show the shuffled order
		activity.onOptionsItemSelected(menuItem(activity, R.id.shuffle_mode_off));
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(off, shuffle.getColorFilter());
	}

	@Test
	public void menuShareStopAndGoToCurrentTrack()
	{
		Audio567502 activity = launch(Audio567502.class, null);
		rows(activity).get(0).performClick();
		settle();
		activity.onOptionsItemSelected(menuItem(activity, R.id.share));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text is "Listening to ", the title, a space, then the track URL.
		assertEquals("Listening to Remote Track One http://localhost:8765/audio/track1.wav", share.getStringExtra(Intent.EXTRA_TEXT));

		activity.onOptionsItemSelected(menuItem(activity, R.id.stop));
		settle();
		// Stop leaves the service stopped, the play button showing and the position back at 0:00.
		assertTrue(((AudioService)StartScreens.service(AudioService.class)).isStopped());
		assertTrue(shown(activity, R.id.play));
		assertEquals("0:00", text(activity, R.id.time_current));

		// After stop there is no current track to scroll to, so only a toast appears.
		activity.onOptionsItemSelected(menuItem(activity, R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsAgainWithProgressUntilDone()
	{
		Audio567507 activity = launch(Audio567507.class, null);
		// The refresh item has no action view at rest; during a refresh it shows a ProgressBar
		// until the background work finishes in settle.
		MenuItem refresh = menuItem(activity, R.id.refresh);
		assertNull(refresh.getActionView());
		activity.onOptionsItemSelected(refresh);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		settle();
		assertNull(refresh.getActionView());
		// Four rows, as on first launch: the live stream plus the entries expanded from the .m3u.
		assertEquals(4, rows(activity).size());
		assertEquals(PlaylistStatus.SAVED, Audio567507_PlaylistManager.readStatus(activity));
		assertFalse(longPress(activity, 0).contains("Download"));  // a live stream is not cached
	}

	/** Long-presses a row; the titles of its context menu, shown as a dialog. */
	static List<String> longPress(Activity activity, int row)
	{
		// performLongClick returns true only if the row handled it; the context menu then shows as
		// an AlertDialog, which the latest-dialog lookup reads.
		assertTrue(rows(activity).get(row).performLongClick());
		ListView list = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			items.add(list.getAdapter().getItem(i).toString());
		return items;
	}

	@Test
	public void longPressSharesTheRowAndOffersItsCacheActions()
	{
		Audio567502 activity = launch(Audio567502.class, null);
		List<String> items = longPress(activity, 1);
		// containsAll is used because the menu holds other items and their order is not checked
		// here.
		assertTrue(items.toString(), items.containsAll(List.of("Track info", "Share", "Download and play", "Download")));
		int share = items.indexOf("Share");
		ListView list = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		// Clicks the Share entry with its own view, using its index for both position and id.
		list.performItemClick(list.getAdapter().getView(share, null, list), share, share);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("Listening to Remote Track Two http://localhost:8765/audio/track2.wav", intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void contextCacheActionsFollowTheCacheState()
	{
		Audio567502 activity = launch(Audio567502.class, null);
		// Cache states are set before any row is clicked, so the menus below are built from them.
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		// A downloading track1 makes row 0 offer Cancel download instead of Download.
		cache.setState("http://localhost:8765/audio/track1.wav", CacheItem.State.DOWNLOADING);
		// track2 is marked cached with a file name, and row 1 is then played, so its menu ends
		// with the playback actions and Delete from cache.
		cache.setFileName("http://localhost:8765/audio/track2.wav", "track2.wav");
		cache.setCached("http://localhost:8765/audio/track2.wav", true);
		rows(activity).get(1).performClick();
		settle();
		List<String> items = longPress(activity, 0);
		assertTrue(items.toString(), items.contains("Cancel download") && !items.contains("Download"));
		items = longPress(activity, 1);
		// The sublist from "Play" to the end checks the exact tail of the menu in order.
		assertEquals(List.of("Play", "Pause", "Stop", "Reset play position", "Delete from cache"), items.subList(items.indexOf("Play"), items.size()));
		items = longPress(activity, 2);
		// track3 is untouched, so its menu ends with the two download offers.
		assertEquals(List.of("Download and play", "Download"), items.subList(items.size() - 2, items.size()));
	}

	@Test
	public void autoPlayTrackPlaysOnce()
	{
		List<String> states = new ArrayList<>();
		// Records the state extra of every state-change broadcast, in order of arrival.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				states.add(intent.getStringExtra("com.elrerex.kirkfranklinsongs.extra.STATE"));
			}
		}, new IntentFilter("com.elrerex.kirkfranklinsongs.broadcast.STATE_CHANGED"));
		// AutoPlayTrack 2 picks the third track, Remote Track Three.
		ActivityController<Audio567502> controller = Robolectric.buildActivity(Audio567502.class,
			new Intent(RuntimeEnvironment.getApplication(), Audio567502.class).putExtra("AutoPlayTrack", 2)).setup();
		settle();
		assertEquals("Remote Track Three", text(controller.get(), R.id.track_title));
		// A full pause, stop, restart and resume cycle must not replay the track, so exactly one
		// Preparing and one Playing may be recorded.
		controller.pause().stop().restart().start().resume();
		settle();
		assertEquals(List.of("Preparing", "Playing"), states);
	}

	/**
	 * Builds a playlist under the Audio567507 id from the given file and title arrays, with the
	 * track types of Audio567502; the title array fills two parameters.
	 */
	private static Playlist playlist(int files, int titles)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.playlistId = Audio567507.class.getName();
		return builder.addTracks(RuntimeEnvironment.getApplication(), files, titles, titles, R.array.Audio567502_track_types).build();
	}

	@Test
	public void playlistManagerBroadcastsLoadedExpandedAndError()
	{
		Audio567507 activity = launch(Audio567507.class, null);
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
		String prefix = "com.elrerex.kirkfranklinsongs.Audio567507.PlaylistManager.broadcast.";
		MenuItem refresh = menuItem(activity, R.id.refresh);
		activity.onOptionsItemSelected(refresh);
		// Clears the services started by the refresh, so the later getNextStartedService sees only
		// what the loaded broadcast starts.
		shadowOf(activity.getApplication()).clearStartedServices();
		// ERROR_LOADING leaves the progress shown; only ERROR_EXPANDING, sent next, ends it.
		broadcasts.sendBroadcast(new Intent(prefix + "ERROR").putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.STATUS", "ERROR_LOADING"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(refresh.getActionView());
		broadcasts.sendBroadcast(new Intent(prefix + "ERROR").putExtra("com.elrerex.kirkfranklinsongs.PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(refresh.getActionView());

		// A loaded list replaces the rows and is saved; an expanded one replaces them unsaved.
		Audio567507_PlaylistManager.setLoadedPlaylist(playlist(R.array.Audio567502_track_files, R.array.Audio567502_track_titles));
		broadcasts.sendBroadcast(new Intent(prefix + "PLAYLIST_LOADED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(describe(activity).contains("row: Remote Track One\n"));
		// Loading starts a service intent whose action ends in .action.SAVE.
		assertTrue(shadowOf(activity.getApplication()).getNextStartedService().getAction().endsWith(".action.SAVE"));
		Audio567507_PlaylistManager.setLoadedPlaylist(playlist(R.array.Audio567488_track_files, R.array.Audio567488_track_titles));
		broadcasts.sendBroadcast(new Intent(prefix + "PLAYLIST_EXPANDED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(describe(activity).contains("row: Track One\n"));
		// The expanded list starts no save.
		assertNull(shadowOf(activity.getApplication()).getNextStartedService());
	}

	@Test
	public void serviceBroadcastsReachOnlyTheScreenWhosePlaylistPlays()
	{
		// The first screen plays its first track, Track One.
		Audio567488 playing = launch(Audio567488.class, null);
		rows(playing).get(0).performClick();
		settle();
		Audio567502 other = launch(Audio567502.class, null);
		// The second screen shows no track because the service plays the first screen's playlist.
		assertEquals("No track", text(other, R.id.track_title));
		assertTrue(shown(other, R.id.play));

		// Prev and next move the other screen's selection only; the service goes on.
		click(other, R.id.next);
		// Two taps of next from no selection land on row 1.
		click(other, R.id.next);
		assertTrue(rows(other).get(1).isActivated());
		AudioService service = (AudioService)StartScreens.service(AudioService.class);
		assertEquals("Track One", service.getNowPlayingText());
		assertTrue(service.isPlaying());

		click(playing, R.id.pause);
		assertTrue(shown(playing, R.id.play));
		assertEquals("No track", text(other, R.id.track_title));
		// The pause reached only the playing screen, so only its time blinks: invisible there,
		// still visible on the other screen.
		assertEquals(View.VISIBLE, other.findViewById(R.id.time_current).getVisibility());
		assertEquals(View.INVISIBLE, playing.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void savedModesAreReadBack()
	{
		// commit writes synchronously, so the modes are stored before the screen reads them at
		// launch.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.elrerex.kirkfranklinsongs.AudioActivity", 0).edit()
			.putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
		Audio567488 activity = launch(Audio567488.class, null);
		assertTrue(menuItem(activity, R.id.repeat_mode_all).isChecked());
		assertTrue(menuItem(activity, R.id.shuffle_mode_on).isChecked());
		click(activity, R.id.play);
		AudioService service = (AudioService)StartScreens.service(AudioService.class);
		// Pressing play hands both saved modes to the service.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
	}

	@Test
	public void stopBeforeTheServicesConnectLeavesNoBinding()
	{
		for (Class<? extends Activity> screen : StartScreens.SCREENS)
		{
			// Stops before settle has run the looper, so no connection may be left bound.
			Robolectric.buildActivity(screen).create().start().stop();
			assertEquals(screen.getSimpleName(), 0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		}
	}
}
