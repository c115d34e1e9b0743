package com.elrerex.kirkfranklinsongs;

import static com.elrerex.kirkfranklinsongs.StartScreens.launch;
import static com.elrerex.kirkfranklinsongs.StartScreens.rows;
import static com.elrerex.kirkfranklinsongs.StartScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** A row's "Track info", from the long press to the info dialog, on each screen; then the status page's rules. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private StandInServer server;

	@Before
	public void setUp() throws Exception
	{
		server = StartScreens.startHost();
		// The lookups run where they are started; their results come through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown()
	{
		// Stops the server held now; the live-stream test may have replaced it.
		StartScreens.stopHost(server);
	}

	/** Long-presses a row and picks "Track info". */
	private static void pickTrackInfo(Activity screen, int row)
	{
		// False when nothing handles the long press.
		assertTrue(rows(screen).get(row).performLongClick());
		ListView menu = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Track info", menu.getAdapter().getItem(0).toString());
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
	}

	/**
	 * Picks "Track info" and returns the info dialog (2) that replaces the progress dialog (3) once the lookup is
	 * done. Robolectric's activity keeps the managed dialogs itself: removeDialog forgets a dialog without closing it.
	 */
	private static Dialog trackInfo(Activity screen, int row)
	{
		pickTrackInfo(screen, row);
		// The lookup ran inline, but its result waits on the main looper, so the progress dialog
		// still shows.
		Dialog progress = shadowOf(screen).getDialogById(3);
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		settle();
		// Removed from the kept dialogs, not only dismissed.
		assertNull(shadowOf(screen).getDialogById(3));
		Dialog info = shadowOf(screen).getDialogById(2);
		assertTrue(info.isShowing());
		return info;
	}

	/**
	 * Closes the info dialog with its button. A device prepares the kept dialog again on the next showDialog(2);
	 * Robolectric's activity does not, so the dialog is dropped to be built anew.
	 */
	private static void close(Activity screen, Dialog info)
	{
		((AlertDialog)info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		screen.removeDialog(2);
	}

	/** The text of a section of the info dialog, or null when the section is hidden. */
	private static String section(Dialog info, int id)
	{
		// The id must be in the dialog's layout, or this throws.
		TextView view = info.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void assetTrackShowsItsTags() throws Exception
	{
		// Set before toDataSource: file-descriptor sources are keyed by this string, so the
		// screen's source matches by start offset alone.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio567488/playlist_0/track2.wav");
		DataSource track = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
		// No year tag: the year comes from the date, 20080101T000000.000Z giving 2008.
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_DATE, "20080101T000000.000Z");
		Dialog info = trackInfo(launch(Audio567488.class, null), 1);
		assertEquals("Track Two", section(info, R.id.title_text));
		assertEquals("An Artist", section(info, R.id.artist_text));
		assertEquals("An Album", section(info, R.id.album_text));
		assertEquals("2008", section(info, R.id.year_text));
		assertNull(section(info, R.id.shoutcast_text));
		assertTrue(section(info, R.id.description_text).length() > 0);
	}

	@Test
	public void remoteFileShowsTheTagsItHas()
	{
		// Keyed by the exact URL the screen plays; host, port and path must match.
		ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/audio/track1.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Dialog info = trackInfo(launch(Audio567502.class, null), 0);
		assertEquals("Remote Track One", section(info, R.id.title_text));
		assertEquals("1999", section(info, R.id.year_text));
		// Missing tags hide their sections.
		assertNull(section(info, R.id.artist_text));
		assertNull(section(info, R.id.album_text));
		assertEquals("A short placeholder tune from the server", section(info, R.id.description_text));
	}

	@Test
	public void liveStreamShowsItsStatusAndABadPageIsNotAskedAgain() throws Exception
	{
		assertNotNull("another stand-in server holds port 8765", server);
		Audio567507 screen = launch(Audio567507.class, null);
		Dialog info = trackInfo(screen, 0);
		// The song on air depends on time since the server started, so only the title's shape is
		// fixed.
		assertTrue(section(info, R.id.title_text).matches("Live Stream\\s+Track \\w+"));
		// Only open /live connections count as listeners; 32 is MAX_LISTENERS; the bitrate is the
		// first audio file's.
		assertEquals(String.join(System.lineSeparator(), "Stream is online", "Listeners: 0 (0 unique)",
			"Peak listeners: 0", "Max listeners: 32", "Bitrate: 128 kbps"), section(info, R.id.shoutcast_text));
		close(screen, info);

		// The lookup now fails and the screen records the stream as bad.
		server.stop();
		info = trackInfo(screen, 0);
		assertEquals("Live Stream", section(info, R.id.title_text));
		assertNull(section(info, R.id.shoutcast_text));
		assertEquals("http://localhost:8765/live", screen.lastBadHtml);
		close(screen, info);

		// The page is back, but the screen does not ask that stream again.
		server = StandInServer.start(StandInServer.DEFAULT_PORT);
		info = trackInfo(screen, 0);
		assertEquals("Live Stream", section(info, R.id.title_text));
	}

	@Test
	public void cancellingTheProgressDialogStopsTheLookup()
	{
		ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/audio/track1.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Audio567502 screen = launch(Audio567502.class, null);
		List<Runnable> lookups = new ArrayList<>();
		// Held back so the cancel below comes before the lookup runs.
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
		pickTrackInfo(screen, 0);
		shadowOf(screen).getDialogById(3).cancel();
		settle();
		// The late result must open no info dialog.
		lookups.forEach(Runnable::run);
		settle();
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
		assertNull(screen.loadTask);
	}

	@Test
	public void infoDialogSurvivesRotationWithItsScroll()
	{
		// Not launch: recreate needs the controller.
		ActivityController<Audio567502> controller = Robolectric.buildActivity(Audio567502.class,
			new Intent(RuntimeEnvironment.getApplication(), Audio567502.class)).setup();
		settle();
		// A 100-line description lets the dialog scroll 100; a short one would clamp scrollTo to
		// 0.
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		((PlaylistAdapter)list.getAdapter()).getItem(0).description = "line\n".repeat(100);
		((ScrollView)trackInfo(controller.get(), 0).findViewById(R.id.scrollview)).scrollTo(0, 100);

		controller.recreate();
		settle();
		// A device shows the managed dialog again in the new activity; Robolectric's activity does not.
		controller.get().showDialog(2);
		settle();
		Dialog info = shadowOf(controller.get()).getDialogById(2);
		assertTrue(info.isShowing());
		assertEquals("Remote Track One", section(info, R.id.title_text));
		// Restored through the dialog's saved view state, which needs the ScrollView's id.
		assertEquals(100, ((ScrollView)info.findViewById(R.id.scrollview)).getScrollY());
	}

	@Test
	public void statusPageRules()
	{
		// Fields after the body tag, in either case: current, status, peak, max, unique, bitrate,
		// then the song, which is all after the sixth comma.
		TrackMetadata status = StreamInfoTask.parseStatus(
			"<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>5,1,17,100,4,128,Artist - One, Two</body></html>");
		assertEquals(5, status.currentListeners);
		assertEquals(1, status.status);
		assertEquals(17, status.peakListeners);
		assertEquals(100, status.maxListeners);
		assertEquals(4, status.uniqueListeners);
		assertEquals(128, status.bitrate);
		assertEquals("Artist - One, Two", status.getSongTitle());
		// An offline stream: status 0 and no song.
		status = StreamInfoTask.parseStatus("<body>0,0,3,100,0,0,</body>");
		assertEquals(0, status.status);
		assertEquals("", status.getSongTitle());
		// Short, garbled, bodiless or empty pages are not understood.
		assertNull(StreamInfoTask.parseStatus("<body>5,1,17,100,4,128</body>"));
		assertNull(StreamInfoTask.parseStatus("<body>5,1,x,100,4,128,Song</body>"));
		assertNull(StreamInfoTask.parseStatus("5,1,17,100,4,128,Song"));
		assertNull(StreamInfoTask.parseStatus(""));
	}
}
