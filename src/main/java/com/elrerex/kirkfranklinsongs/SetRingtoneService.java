/*
 * Copies a track into the shared ringtone, notification or alarm folder, registers it with the
 * media store and makes it the system default for that kind of sound, all on the IntentService's
 * worker thread. onHandleIntent reads the track, asset folder and sound type from the intent's
 * extras. open picks the source stream from the track's address, and copy drains that stream into
 * the target. On Android 10 and later the media store creates the file from a relative path;
 * before that the service writes the file itself and registers its absolute path. Each request
 * ends with one local broadcast: RINGTONE_SET when an entry was made and set as default, ERROR
 * otherwise.
 */
package com.elrerex.kirkfranklinsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as ringtone, notification or alarm sound: copies it into the shared folder for that
 * kind of sound, registers it with the media store and makes it the default. Broadcasts
 * RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService
{
	private static final String TAG = "SetRingtoneService";

	/**
	 * Intent extras: AUDIO_ITEM holds the parcelable track, AUDIO_FOLDER the asset folder used
	 * only for asset tracks, RINGTONE_TYPE one of RingtoneManager's TYPE_ constants.
	 */
	public static final String AUDIO_ITEM = "com.elrerex.kirkfranklinsongs.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.elrerex.kirkfranklinsongs.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.elrerex.kirkfranklinsongs.SetRingtoneService.RINGTONE_TYPE";
	/**
	 * Actions of the broadcast sent at the end of each request; receivers must register with
	 * LocalBroadcastManager to hear them.
	 */
	public static final String RINGTONE_SET = "com.elrerex.kirkfranklinsongs.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.elrerex.kirkfranklinsongs.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type means a ringtone, and any value other than TYPE_NOTIFICATION or
		// TYPE_ALARM also lands in the ringtones folder below.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Starts as ERROR so that any path not reaching the default-setting step, a caught
		// exception or a null insert, reports failure.
		String action = ERROR;
		try (InputStream in = open(item, folder))
		{
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The copy keeps the address's last segment, e.g. "song.mp3" from
			// ".../audio/song.mp3", and that extension picks the MIME type.
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// From Android 10 the media store refuses file paths: it makes the file in the shared folder itself.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// A null uri means the insert was refused; the copy is skipped and action stays
				// ERROR.
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null)
					copy(in, getContentResolver().openOutputStream(uri));
			}
			else
			{
				// Before Android 10 the file is written first, then registered by its absolute
				// DATA path, and the content uri for the insert is chosen from that path.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			if (uri != null)
			{
				// Writing the system default can throw SecurityException without permission to
				// change system settings; it is caught below and reported as ERROR.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = RINGTONE_SET;
			}
		}
		catch (IOException | SecurityException e)
		{
			Log.w(TAG, "Could not set " + item.uri, e);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	/**
	 * Copies in 8192-byte chunks until read reports the end; out is closed here, in is left to the
	 * caller's try.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try (OutputStream target = out)
		{
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				target.write(buffer, 0, n);
		}
	}

	/** Opens the track: an asset of the playlist's folder, a remote file, or a local file. */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		// Asset tracks are looked up under the folder from the intent, e.g. folder "audio" and uri
		// "a.mp3" open asset "audio/a.mp3".
		if (item.isAsset())
			return getAssets().open(folder + "/" + item.uri);
		if (item.uri.startsWith("http:") || item.uri.startsWith("https:"))
			return new URL(item.uri).openStream();
		return new FileInputStream(Uri.parse(item.uri).getPath());
	}
}
