package com.elrerex.kirkfranklinsongs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by uri: state, progress and the name of the downloaded file, which
 * lies in the one audio cache directory. Beyond its capacity the oldest entry is dropped and its
 * file deleted, which deleteCallback hears. Kept as JSON in a file of the app's files dir.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * With capacity 0, an entry added through setCached or a progress or state change is dropped
	 * again at once.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/** The audio cache directory; set from the service's context by setDirectory. */
	static String directory = "";

	public AudioCacheListener.Listener listener;
	public DeleteCallback deleteCallback;

	/**
	 * Insertion order is age, and trim drops the first key. Putting an existing key again keeps
	 * its place.
	 */
	private final Map<String, CacheItem> entries = new LinkedHashMap<String, CacheItem>();
	private final int capacity;

	public AudioCacheMap(int capacity, DeleteCallback deleteCallback)
	{
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	/** The app's external files dir while external storage is mounted, else its cache dir; then "audio". */
	static void setDirectory(Context context)
	{
		// getExternalFilesDir can return null even while storage is mounted, hence the fallback
		// below.
		File base = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? context.getExternalFilesDir(null) : null;
		if (base == null)
			base = context.getCacheDir();
		directory = new File(base, "audio").getPath();
	}

	public synchronized boolean contains(String key)
	{
		return entries.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = entries.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public boolean isCached(String key)
	{
		return getItem(key).keepCached;
	}

	public void setCached(String key, boolean cached)
	{
		CacheItem.State state;
		synchronized (this)
		{
			// entry() adds a missing key, so this can grow the map. The trim below keeps it in
			// bounds.
			CacheItem item = entry(key);
			if (item.keepCached == cached)
				return;
			item.keepCached = cached;
			state = item.state;
		}
		// The listener and trim run outside the lock, so a listener may call back into the map.
		notifyChanged(key, state);
		trim();
	}

	public CacheItem.State getState(String key)
	{
		return getItem(key).state;
	}

	public void setState(String key, CacheItem.State state)
	{
		// -1 leaves the progress as it is.
		setProgressAndState(key, -1, state);
	}

	public void setProgress(String key, int progress)
	{
		// null leaves the state as it is.
		setProgressAndState(key, progress, null);
	}

	/** Sets what is given (progress >= 0, state non-null); the listener hears of a real change. */
	public void setProgressAndState(String key, int progress, CacheItem.State state)
	{
		CacheItem.State newState;
		synchronized (this)
		{
			CacheItem item = entry(key);
			boolean changed = false;
			if (progress >= 0 && item.progress != progress)
			{
				item.progress = progress;
				changed = true;
			}
			if (state != null && item.state != state)
			{
				item.state = state;
				changed = true;
			}
			if (!changed)
				return;
			newState = item.state;
		}
		notifyChanged(key, newState);
		trim();
	}

	public String getDirectory()
	{
		return directory;
	}

	/** The same name for the same uri: a hash of the uri, then the uri's own file name. */
	public String generateFileName(String key)
	{
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null)
			name = "";
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		return String.format("%08x", key.hashCode()) + (name.length() > 0 ? "_" + name : "");
	}

	public synchronized void setFileName(String key, String fileName)
	{
		entry(key).fileName = fileName;
	}

	/** The file's path in the cache directory, "" while the entry has no file name. */
	public synchronized String getFilePath(String key)
	{
		CacheItem item = entries.get(key);
		// getPartialPath relies on "" here to give "" as well.
		if (item == null || item.fileName == null || item.fileName.length() == 0)
			return "";
		return new File(directory, item.fileName).getPath();
	}

	/** Where a download writes before it is complete. */
	public String getPartialPath(String key)
	{
		String path = getFilePath(key);
		return path.length() > 0 ? path + ".part" : "";
	}

	/** The other map's entries are taken over; they replace entries of the same uri. */
	public void mergeFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> copy;
		synchronized (other)
		{
			// Copied under the other map's lock, then put under this one's, so the two locks are
			// never held together. The copy is shallow, so both maps then share the CacheItem
			// objects.
			copy = new LinkedHashMap<String, CacheItem>(other.entries);
		}
		synchronized (this)
		{
			// No listener call and no trim here, so the map can exceed its capacity until the next
			// change.
			entries.putAll(copy);
		}
	}

	/**
	 * The caller must hold this map's lock.
	 */
	private CacheItem entry(String key)
	{
		CacheItem item = entries.get(key);
		if (item == null)
		{
			item = new CacheItem();
			entries.put(key, item);
		}
		return item;
	}

	/**
	 * Drops at most one entry per call, the oldest.
	 */
	private void trim()
	{
		String key;
		String path;
		synchronized (this)
		{
			if (entries.size() <= capacity)
				return;
			key = entries.keySet().iterator().next();
			// Read before the removal, since getFilePath needs the entry.
			path = getFilePath(key);
			if (!entries.remove(key).keepCached)
				path = "";
		}
		if (path.length() > 0)
		{
			// Deletion and callback happen outside the lock. success is false when the file was
			// already gone.
			boolean success = new File(path).delete();
			DeleteCallback deleteCallback = this.deleteCallback;
			if (deleteCallback != null)
				deleteCallback.onDeleted(key, path, success);
		}
	}

	private void notifyChanged(String key, CacheItem.State state)
	{
		AudioCacheListener.Listener listener = this.listener;
		if (listener != null)
			listener.onStatusChanged(key, state);
	}

	/** Reads a map written by write; a download cut off with the process is queued again. */
	static AudioCacheMap read(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			byte[] buffer = new byte[8192];
			int n;
			// The loop ends at end of stream (-1).
			while ((n = in.read(buffer)) > 0)
				bytes.write(buffer, 0, n);
		}
		finally
		{
			in.close();
		}
		// A map read from file has the default capacity, no delete callback and no listener.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try
		{
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			for (Iterator<String> keys = json.keys(); keys.hasNext(); )
			{
				String key = keys.next();
				JSONObject object = json.getJSONObject(key);
				CacheItem item = map.entry(key);
				// write drops a null file name (org.json removes the key), so a missing "file"
				// reads back as null.
				item.fileName = object.optString("file", null);
				item.keepCached = object.optBoolean("keep");
				// An unknown state name throws IllegalArgumentException, which is reported as an
				// IOException below.
				item.state = CacheItem.State.valueOf(object.optString("state", "NONE"));
				item.progress = object.optInt("progress");
				// No download outlives the process, so one found running is queued again.
				if (item.state == CacheItem.State.DOWNLOADING)
					item.state = CacheItem.State.QUEUED;
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
		return map;
	}

	/**
	 * Holds the lock for the whole write, so changes wait until the file is written.
	 */
	synchronized void write(File file) throws IOException
	{
		JSONObject json = new JSONObject();
		try
		{
			for (Map.Entry<String, CacheItem> entry : entries.entrySet())
			{
				CacheItem item = entry.getValue();
				JSONObject object = new JSONObject();
				object.put("file", item.fileName);
				object.put("keep", item.keepCached);
				object.put("state", item.state.name());
				object.put("progress", item.progress);
				json.put(entry.getKey(), object);
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		OutputStream out = new FileOutputStream(file);
		try
		{
			out.write(json.toString().getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
	}
}
