/*
 * Checks how a track becomes the ringtone, notification or alarm sound. Context-menu choices on
 * the screens start SetRingtoneService, and the tests run that service by hand. They then read
 * back the default-sound URI, its media-store row, the copied file and the RINGTONE_SET or ERROR
 * local broadcasts. setUp gives mounted storage, a GSM phone, the storage permission and a
 * receiver, so each test changes only the condition it refuses. A refusal is seen as no started
 * service plus a toast or dialog.
 */
package com.elrerex.kirkfranklinsongs;

import static com.elrerex.kirkfranklinsongs.StartScreens.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.elrerex.kirkfranklinsongs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver registered in setUp with the action of each RINGTONE_SET or ERROR
	 * broadcast; it is empty at the start of each test.
	 */
	private final List<String> broadcasts = new ArrayList<>();

	private StandInServer server;

	@Before
	public void setUp() throws Exception
	{
		server = StartScreens.startHost();
		// These defaults let every check pass, so a refusal in a test comes only from what that
		// test changes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		StartScreens.stopHost(server);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a context item of a track row, as a long press then a tap would; returns the service intent started. */
	private Intent choose(Activity screen, int group, int position)
	{
		// Clears earlier starts, so the result is only this choice's intent, or null when the
		// screen refused.
		shadowOf(app).clearStartedServices();
		// The item id is the row position and the group picks the sound: the tests pair 1 with
		// ringtone, 2 with notification and 3 with alarm.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		return shadowOf(app).getNextStartedService();
	}

	private void run(Intent intent)
	{
		// Creates the service and calls onHandleIntent on the test thread; idle then delivers the
		// local broadcasts it sent.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		idle();
	}

	/** Runs the service and checks the copied file, its media store entry, the default sound and RINGTONE_SET. */
	private void assertSet(Intent intent, int type, String directory, String flag)
	{
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		assertEquals(type, intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
		run(intent);
		// Reads the file path and the type flag of the media-store entry behind the default URI
		// for this type.
		try (Cursor cursor = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
			new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null))
		{
			assertTrue(cursor.moveToFirst());
			File file = new File(cursor.getString(0));
			assertEquals(directory, file.getParentFile().getName());
			// The copy must be named after track1 and hold over 1000 bytes, so it is not empty.
			assertTrue(file.getName().startsWith("track1") && file.length() > 1000);
			assertEquals(1, cursor.getInt(1));
		}
		// The latest broadcast must be RINGTONE_SET.
		assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(broadcasts.size() - 1));
	}

	@Test
	public void assetTrackBecomesEachKindOfSound()
	{
		Audio567488 screen = launch(Audio567488.class, null);
		assertSet(choose(screen, 1, 0), RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE);
		assertSet(choose(screen, 2, 0), RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION);
		assertSet(choose(screen, 3, 0), RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM);
		// One RINGTONE_SET broadcast for each of the three sounds.
		assertEquals(3, broadcasts.size());
	}

	@Test
	public void remoteTrackIsDownloadedAsRingtone()
	{
		Audio567502 screen = launch(Audio567502.class, null);
		assertSet(choose(screen, 1, 0), RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE);
	}

	@Test
	public void screenRefusesLiveStreamMissingStorageAndRingtoneWithoutTelephony()
	{
		// Row 0 of Audio567507 is the live stream, which the screen refuses with a toast.
		assertNull(choose(launch(Audio567507.class, null), 2, 0));
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

		Audio567488 screen = launch(Audio567488.class, null);
		// Storage is removed after launch, so the screen checks it when the item is chosen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(choose(screen, 2, 0));
		assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With no phone type the ringtone is refused, but the alarm below still starts the
		// service.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(choose(screen, 1, 0));
		assertEquals("This device cannot use a ringtone", ShadowToast.getTextOfLatestToast());
		assertNotNull(choose(screen, 3, 0));
	}

	private void writeSettings(int mode)
	{
		// Sets the app op that decides whether the app may write system settings.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void deniedPermissionStepsSetNothing()
	{
		Audio567488 screen = launch(Audio567488.class, null);
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// MODE_ERRORED withholds the write-settings right, so the first choice shows a rationale
		// dialog instead of starting the service.
		writeSettings(AppOpsManager.MODE_ERRORED);

		// Write settings: the rationale leads to the settings screen; coming back without the right drops the request.
		assertNull(choose(screen, 1, 0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Returning RESULT_CANCELED without the right drops the request, so no service starts.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(app).getNextStartedService());

		// Storage: a plain request, denied.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		assertNull(choose(screen, 2, 0));
		// The storage request uses code 2, and the denial below answers with that same code.
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		// -1 is PackageManager.PERMISSION_DENIED.
		screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});

		// Storage after a refusal: the rationale dialog, cancelled.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		assertNull(choose(screen, 3, 0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(shadowOf(app).getNextStartedService());
		// None of the refused steps may have set any default sound.
		for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		assertTrue(broadcasts.isEmpty());
	}

	@Test
	public void localFileIsSetAndUnreadableTrackGivesError() throws Exception
	{
		// 2000 zero bytes pass the size check in assertSet, and the name starts with track1 as
		// that check needs.
		File local = new File(app.getCacheDir(), "track1.wav");
		try (FileOutputStream out = new FileOutputStream(local))
		{
			out.write(new byte[2000]);
		}
		Intent intent = new Intent(app, SetRingtoneService.class)
			.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(AudioItem.Type.REMOTE, local.getPath(), "Local", ""))
			.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
		assertSet(intent, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM);

		// The same intent is reused with its extras replaced: an asset missing from the folder
		// must end in ERROR and leave the notification default unset.
		intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(AudioItem.Type.ASSET, "missing.wav", "Missing", ""))
			.putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio567488/playlist_0")
			.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		run(intent);
		assertEquals(SetRingtoneService.ERROR, broadcasts.get(broadcasts.size() - 1));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
