package com.elrerex.kirkfranklinsongs;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's Shoutcast status page (/7.html on the stream's server) and gives its statistics to the
 * callback on the main thread.
 */
public class StreamInfoTask extends InfoTask<String>
{
	/** No status page could be read. */
	static final int ERROR_NO_PAGE = -1;
	/** The status page was not understood. */
	static final int ERROR_BAD_PAGE = -3;

	/**
	 * Ten seconds each for connecting and for reading.
	 */
	private static final int TIMEOUT = 10000;
	/**
	 * The check comes before each read of up to 1024 chars, so up to 4095 + 1024 = 5119 chars may
	 * be kept.
	 */
	private static final int MAX_PAGE_LENGTH = 4096;
	/**
	 * DOTALL lets the body span lines; the greedy match runs to the last </body>.
	 */
	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final TrackMetadataLoader.LoadCallback callback;
	private String uri;

	public StreamInfoTask(TrackMetadataLoader.LoadCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... uris)
	{
		// Only the first address is read; it is kept for onError.
		uri = uris[0];
		String html;
		try
		{
			html = readStatusPage(uri);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// The result is either a TrackMetadata or an Integer code; onPostExecute tells them
			// apart by type.
			return ERROR_NO_PAGE;
		}
		TrackMetadata metadata = parseStatus(html);
		return metadata != null ? metadata : ERROR_BAD_PAGE;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		if (result instanceof TrackMetadata)
		{
			callback.onLoaded((TrackMetadata)result);
		}
		else
		{
			// The screens keep the bad stream address so it is not asked again; the empty value then ends their
			// progress dialog with the stream's title alone.
			callback.onError(uri, (Integer)result);
			callback.onLoaded(TrackMetadata.empty());
		}
	}

	/** The status page of the stream's server (same scheme, host and port, path /7.html). */
	static String readStatusPage(String streamUri) throws IOException
	{
		URL stream = new URL(streamUri);
		URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection)page.openConnection();
		try
		{
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Shoutcast servers send the status page to browsers only; other clients get the audio.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any code other than 200 counts as no page.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("No status page at " + page + ": " + connection.getResponseCode());

			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			StringBuilder html = new StringBuilder();
			char[] buffer = new char[1024];
			int count;
			// The page is one short line: reading stops at a length no status page has.
			while (html.length() < MAX_PAGE_LENGTH && (count = reader.read(buffer)) != -1)
				html.append(buffer, 0, count);
			return html.toString();
		}
		finally
		{
			// Runs on both success and failure, so the connection is always released.
			connection.disconnect();
		}
	}

	/**
	 * Reads a status page whose body is
	 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
	 * (the song title is the rest of the body and may hold commas); null when the page is not understood.
	 */
	static TrackMetadata parseStatus(String html)
	{
		Matcher body = BODY.matcher(html);
		if (!body.find())
			return null;
		// Limit 7 keeps commas in the title: "1,1,2,50,1,128,A, B" gives the title "A, B".
		String[] fields = body.group(1).split(",", 7);
		if (fields.length < 7)
			return null;

		TrackMetadata metadata = new TrackMetadata();
		try
		{
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		// The title is kept untrimmed.
		metadata.songTitle = fields[6];
		return metadata;
	}
}
