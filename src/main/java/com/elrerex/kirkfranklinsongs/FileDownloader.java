/*
 * Downloads run one at a time on the service's worker thread, while cancels are recorded on the
 * main thread in cancelTimes, a concurrent map that both threads read. onHandleIntent checks that
 * map before connecting and after each chunk read, so a recorded cancel stops a queued or running
 * request. Every broadcast copies the request's extras, so receivers can match events to the
 * request that caused them.
 */
package com.elrerex.kirkfranklinsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time: the data goes to TO_PATH + ".part",
 * which is renamed to TO_PATH when complete. Local broadcasts DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED and ERROR carry back the request's extras. A CANCEL for a uri stops its download
 * running or queued (requested before the cancel).
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.elrerex.kirkfranklinsongs.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.elrerex.kirkfranklinsongs.FileDownloader.broadcast.";
	private static final String EXTRA = "com.elrerex.kirkfranklinsongs.extra.";

	/** Time of the last CANCEL per uri. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Noted here, on the main thread, since the worker is busy with the download to cancel.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// A cancel without TIMESTAMP is stamped with the current time, so it stops every
			// request for that uri queued before it.
			String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (uri != null)
				cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Cancel intents still reach this queue through super.onStartCommand; they were already
		// recorded there, so nothing is left to do.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		String path = intent.getStringExtra(EXTRA + "TO_PATH");
		if (uri == null || path == null)
			return;
		// Checked before connecting, so a request queued before its cancel never opens a
		// connection.
		if (isCancelled(intent, uri))
		{
			broadcast(intent, "CANCELLED");
			return;
		}
		broadcast(intent, "DOWNLOADING");

		File partial = new File(path + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(uri).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				error(intent, uri + ": HTTP " + code);
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type before ";" is compared, lowercased: "Text/HTML; charset=UTF-8"
			// becomes "text/html", so the refused entries must be lowercase to match.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
			{
				error(intent, uri + ": " + type);
				return;
			}
			// getContentLength gives -1 when the length is unknown, which becomes 0 here.
			long total = Math.max(connection.getContentLength(), 0);
			long done = 0;
			long lastProgressTime = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partial);
			try
			{
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
				{
					// A cancel takes effect at the next chunk of up to 8192 bytes, and the partial
					// file is removed.
					if (isCancelled(intent, uri))
					{
						out.close();
						partial.delete();
						broadcast(intent, "CANCELLED");
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// At most one progress broadcast per 500 ms; lastProgressTime starts at 0, so
					// the first chunk always reports.
					if (now - lastProgressTime >= 500)
					{
						lastProgressTime = now;
						Intent progress = new Intent(BROADCAST + "PROGRESS");
						progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
						progress.putExtra(EXTRA + "TOTAL_BYTES", total);
						send(progress, intent);
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			File target = new File(path);
			// The old target is removed first because renameTo can fail when the target exists.
			target.delete();
			if (!partial.renameTo(target))
				throw new IOException("cannot rename " + partial);
			broadcast(intent, "DOWNLOADED");
		}
		catch (IOException | RuntimeException e)
		{
			error(intent, uri + ": " + e);
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	private boolean isCancelled(Intent request, String uri)
	{
		Long cancelTime = cancelTimes.get(uri);
		// A request without TIMESTAMP counts as 0, so any recorded cancel for its uri stops it; a
		// request stamped after the cancel runs.
		return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
	}

	private void error(Intent request, String message)
	{
		new File(request.getStringExtra(EXTRA + "TO_PATH") + ".part").delete();
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		send(intent, request);
	}

	private void broadcast(Intent request, String event)
	{
		send(new Intent(BROADCAST + event), request);
	}

	private void send(Intent intent, Intent request)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras ride along, so receivers get FROM_URI and TO_PATH back.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
