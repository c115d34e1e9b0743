/*
 * End-to-end Robolectric tests of the audio cache. A screen (Audio567502) or AudioCacheService
 * starts worker IntentServices, and the helpers run those workers on the test thread against a
 * local HTTP server on port 8765. setUp starts the server, makes AsyncTasks run at once and clears
 * the held cache map for audio_cache.dat, so each test starts empty. Robolectric does not run
 * started services: take pops the next intent for one class, run drains the queue by running
 * workers and collecting the rest, and idle flushes main-looper tasks such as broadcasts between
 * steps.
 */
package com.elrerex.kirkfranklinsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elrerex.kirkfranklinsongs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The cache jobs as users start them: a screen's row context items (groups 11-19) or the cache service's API. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	private static final String HOST = "http://localhost:8765/";
	private static final String TRACK1 = HOST + "audio/track1.wav";
	/**
	 * Actions and extras are these prefixes plus a name, e.g. ACTION + "SAVE_CACHE".
	 */
	private static final String ACTION = "com.elrerex.kirkfranklinsongs.AudioCache.action.";
	private static final String EXTRA = "com.elrerex.kirkfranklinsongs.extra.";
	/**
	 * The services that run executes itself; any other started intent, such as an audio PLAY, is
	 * handed back for checks.
	 */
	private static final List<Class<? extends IntentService>> WORKERS = List.of(FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);

	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;
	private Audio567502 screen;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception
	{
		server = StartScreens.startHost();
		// AsyncTasks run on the calling thread, so their results are ready when the call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	@After
	public void tearDown()
	{
		StartScreens.stopHost(server);
	}

	@Test
	public void downloadShowsProgressThenDownloadAndPlayPlays()
	{
		openScreen();
		// Group 12 on row 0 downloads track1; the request marks it QUEUED before any worker runs.
		select(12, 0);
		Intent request = take(FileDownloader.class);
		assertEquals(CacheItem.State.QUEUED, cache.getItem(TRACK1).state);
		// Run directly: the controller would idle the main looper, where the broadcasts wait.
		Robolectric.buildIntentService(FileDownloader.class, request).create().get().onHandleIntent(request);
		NotificationManager notifications = (NotificationManager)cache.getSystemService(Context.NOTIFICATION_SERVICE);
		// Runs posted main-looper tasks one at a time, at most 10, until the download notification
		// shows a maximum; 32044 must equal the downloaded file's length checked below.
		for (int i = 0; i < 10 && progressMax(notifications) == 0; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(32044, progressMax(notifications));
		run();
		assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(TRACK1).state);
		assertTrue(cache.isCached(TRACK1));
		assertEquals(32044, new File(cache.getFilePath(TRACK1)).length());
		// With no download left, the service must leave the foreground and remove its
		// notification.
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

		// Group 11 on row 1 downloads track2 and then plays it; the PLAY intent must carry track
		// index 1.
		select(11, 1);
		List<Intent> started = run();
		assertTrue(new File(cache.getFilePath(HOST + "audio/track2.wav")).exists());
		Intent play = find(started, "com.elrerex.kirkfranklinsongs.audio.action.PLAY");
		assertEquals(1, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
	}

	@Test
	public void cancelWhileRunningLeavesNoPartialFile() throws Exception
	{
		openService();
		String live = HOST + "live";
		cache.requestDownload(live);
		Intent request = take(FileDownloader.class);
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
		// The download runs on its own thread so the test can cancel it midway.
		Thread thread = new Thread(() -> downloader.onHandleIntent(request));
		thread.start();
		File partial = new File(cache.getFilePath(live) + ".part");
		// Waits up to 100 × 20 ms for the partial file to start growing.
		for (int i = 0; i < 100 && partial.length() == 0; i++)
			Thread.sleep(20);
		idle();
		assertEquals(CacheItem.State.DOWNLOADING, cache.getItem(live).state);

		// Cancelling starts another FileDownloader intent, which is passed to the running
		// downloader's onStartCommand while onHandleIntent is still busy on the other thread.
		cache.cancelDownload(live);
		downloader.onStartCommand(take(FileDownloader.class), 0, 2);
		// Gives the download thread up to 5 seconds to end before the final checks.
		thread.join(5000);
		run();
		assertEquals(CacheItem.State.CANCELLED, cache.getItem(live).state);
		assertFalse(partial.exists());
		assertFalse(new File(cache.getFilePath(live)).exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteFromCacheRemovesTheFile()
	{
		openScreen();
		select(12, 0);
		run();
		File file = new File(cache.getFilePath(TRACK1));
		assertTrue(file.exists());
		// Group 19 deletes the cached file; the entry returns to READY and is no longer cached.
		select(19, 0);
		run();
		assertFalse(file.exists());
		assertEquals(CacheItem.State.READY, cache.getItem(TRACK1).state);
		assertFalse(cache.isCached(TRACK1));

		// The row offers the downloads again, and a second download caches the file again.
		List<String> menu = ScreensTest.longPress(screen, 0);
		// The row menu's last item must be Download again.
		assertEquals("Download", menu.get(menu.size() - 1));
		select(12, 0);
		run();
		assertTrue(file.exists());
		assertTrue(cache.isCached(TRACK1));
	}

	@Test
	public void rowPlaybackActionsGoToTheAudioService()
	{
		openScreen();
		String track3 = HOST + "audio/track3.wav";
		// Group 14 plays row 2, 16 pauses and 17 stops; each reaches the audio service as a
		// started intent with that service's action.
		select(14, 2);
		assertEquals(2, find(run(), "com.elrerex.kirkfranklinsongs.audio.action.PLAY").getIntExtra(EXTRA + "TRACK_INDEX", -1));
		AudioService audio = ReflectionHelpers.getField(screen, "audioService");
		select(16, 2);
		find(run(), audio.getPauseAction());
		select(17, 2);
		find(run(), audio.getStopAction());
		// Group 18 must reset row 2's stored progress, here from 1500 to 0.
		cache.setProgress(track3, 1500);
		select(18, 2);
		assertEquals(0, cache.getItem(track3).progress);
	}

	@Test
	public void mapIsSavedOnChangeLoadedAgainAndOldScreenFileMergedOnce() throws Exception
	{
		openService();
		cache.setKeepCached(TRACK1, true);
		cache.setState(TRACK1, CacheItem.State.DOWNLOADED);
		// With ONLY_IF_CHANGED, the first save writes audio_cache.dat, and the second, with
		// nothing changed, starts no worker.
		Intent save = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		cache.onStartCommand(save, 0, 1);
		run();
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
		cache.onStartCommand(save, 0, 2);
		idle();
		assertNull(shadowOf(app).peekNextStartedService());

		String old = HOST + "audio/old.wav";
		AudioCacheMap oldMap = new AudioCacheMap(8, null);
		oldMap.setCached(old, true);
		// A map saved under the screen's own file name must be merged by mergeAndDelete and its
		// file removed; a second call then starts nothing.
		oldMap.write(app.getFileStreamPath("Audio567502_cache.dat"));
		// Destroying the service and clearing the held map means the new service's TRACK1 state
		// must come from the saved file.
		cache.onDestroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		openService();
		cache.mergeAndDelete("Audio567502_cache.dat");
		run();
		assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(TRACK1).state);
		assertTrue(cache.isCached(TRACK1));
		assertTrue(cache.isCached(old));
		assertFalse(app.getFileStreamPath("Audio567502_cache.dat").exists());
		cache.mergeAndDelete("Audio567502_cache.dat");
		idle();
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void refusedDownloadsEndInErrorAndTheNotificationLeaves()
	{
		openService();
		// A missing file and the status page path must both end in ERROR with neither the file nor
		// a partial file left.
		for (String uri : new String[] { HOST + "audio/missing.wav", HOST + "7.html" })
		{
			cache.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri), 0, 1);
			// Right after DOWNLOAD the service is in the foreground; it must leave once the worker
			// has failed.
			assertFalse(shadowOf(cache).isForegroundStopped());
			run();
			assertEquals(CacheItem.State.ERROR, cache.getItem(uri).state);
			assertTrue(shadowOf(cache).isForegroundStopped());
			assertFalse(new File(cache.getFilePath(uri)).exists());
			assertFalse(new File(cache.partialPath(uri)).exists());
		}
	}

	@Test
	public void secondRequestForAPendingUriAndACachedFileStartNoDownload()
	{
		openService();
		// A second request for a pending uri returns true but starts no second worker.
		assertTrue(cache.requestDownload(TRACK1));
		assertTrue(cache.requestDownload(TRACK1));
		Intent request = take(FileDownloader.class);
		assertNull(shadowOf(app).peekNextStartedService());
		worker(FileDownloader.class, request);
		run();

		// Once the file is cached, a request returns true, starts nothing and leaves the state
		// READY.
		assertTrue(cache.requestDownload(TRACK1));
		idle();
		assertNull(shadowOf(app).peekNextStartedService());
		assertEquals(CacheItem.State.READY, cache.getItem(TRACK1).state);
		assertTrue(shadowOf(cache).isForegroundStopped());

		// With the file deleted behind the map, a request must start a download again.
		new File(cache.getFilePath(TRACK1)).delete();
		cache.requestDownload(TRACK1);
		take(FileDownloader.class);
	}

	private void openScreen()
	{
		screen = StartScreens.launch(Audio567502.class, null);
		// The screen's cache service is read from its private field cacheService.
		cache = ReflectionHelpers.getField(screen, "cacheService");
		run();
	}

	private void openService()
	{
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Points the service at audio_cache.dat, the map cleared in setUp.
		cache.setCurrentFilename("audio_cache.dat");
		run();
	}

	private void select(int group, int position)
	{
		// The row position is passed as the item id; the group picks the action.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		assertTrue(screen.onContextItemSelected(item));
	}

	private static int progressMax(NotificationManager notifications)
	{
		Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
		// Returns 0 while the notification is absent, so the polling loop keeps going.
		return n == null ? 0 : n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next started intent for that class; others before it are dropped. */
	private Intent take(Class<?> cls)
	{
		idle();
		Intent intent;
		// Drops intents for other classes; if none for cls is queued, the null from
		// getNextStartedService ends the test with an exception.
		while (!(intent = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(cls.getName()))
			;
		return intent;
	}

	private static Intent find(List<Intent> intents, String action)
	{
		for (Intent intent : intents)
		{
			if (action.equals(intent.getAction()))
				return intent;
		}
		throw new AssertionError(action + " not started: " + intents);
	}

	private static <T extends IntentService> void worker(Class<T> cls, Intent intent)
	{
		// Creates the service and handles the intent on this thread.
		Robolectric.buildIntentService(cls, intent).create().handleIntent();
	}

	/** Runs the started cache workers here (as their worker threads would) until none is left; returns the other started intents. */
	@SuppressWarnings("unchecked")
	private List<Intent> run()
	{
		List<Intent> others = new ArrayList<Intent>();
		idle();
		// idle after each intent lets posted broadcasts and further starts appear before the next
		// poll, so workers started by workers also run.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle())
		{
			Class<?> cls = null;
			for (Class<? extends IntentService> worker : WORKERS)
			{
				// Matches by class name, since a started intent only carries its component.
				if (worker.getName().equals(intent.getComponent().getClassName()))
					cls = worker;
			}
			if (cls != null)
				worker((Class<IntentService>)cls, intent);
			else
				others.add(intent);
		}
		return others;
	}
}
