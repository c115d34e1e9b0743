/*
 * Robolectric tests of AudioCacheMap on its own, with no service running. Most tests build a map
 * of capacity 8 with no delete listener, drive it through its setters and read the results back.
 * The capacity test uses capacity 1 and a delete listener. It points the shared static directory
 * at the cache dir, so the file it expects to lose really exists.
 */
package com.elrerex.kirkfranklinsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The rules of the cache map: file names, states and who hears of them, merging, the saved form, capacity. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
	/**
	 * Both addresses end in track1.wav, so the test shows that the generated names still differ.
	 */
	private static final String A = "http://localhost:8765/a/track1.wav";
	private static final String B = "http://localhost:8765/b/track1.wav";
	private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

	@Test
	public void fileNamesAreOnePerUriAndKeepTheUrisName()
	{
		AudioCacheMap map = new AudioCacheMap(8, null);
		assertEquals(map.generateFileName(A), map.generateFileName(A));
		assertNotEquals(map.generateFileName(A), map.generateFileName(B));
		assertTrue(map.generateFileName(A).endsWith("_track1.wav"));
		// With no file name set, the path is empty.
		assertEquals("", map.getFilePath(A));
		map.setFileName(A, "a.wav");
		assertEquals(new File(map.getDirectory(), "a.wav").getPath(), map.getFilePath(A));
		// The partial download sits next to the file, with ".part" added.
		assertEquals(map.getFilePath(A) + ".part", map.getPartialPath(A));
	}

	@Test
	public void listenerHearsRealChangesWithTheEntrysState()
	{
		AudioCacheMap map = new AudioCacheMap(8, null);
		List<String> heard = new ArrayList<String>();
		// Records only the state names passed to the listener, in order.
		map.listener = (key, state) -> heard.add(state.name());
		map.setState(A, CacheItem.State.QUEUED);
		map.setState(A, CacheItem.State.QUEUED);
		map.setProgress(A, 0);
		map.setCached(A, true);
		map.setProgressAndState(A, 10, CacheItem.State.DOWNLOADED);
		// As asserted, the repeated QUEUED is heard again, progress 0 and setCached are not heard,
		// and the combined setter is heard once.
		assertEquals(List.of("QUEUED", "QUEUED", "DOWNLOADED"), heard);
		assertFalse(map.contains(B));
		// An unknown key yields the shared empty item, compared by reference, whose state is NONE.
		assertSame(CacheItem.empty(), map.getItem(B));
		assertEquals(CacheItem.State.NONE, map.getState(B));
	}

	@Test
	public void mergeTakesOverTheOtherMapsEntries()
	{
		AudioCacheMap map = new AudioCacheMap(8, null);
		AudioCacheMap other = new AudioCacheMap(8, null);
		map.setState(A, CacheItem.State.ERROR);
		map.setCached(B, true);
		other.setState(A, CacheItem.State.DOWNLOADED);
		// The other map's entry wins for A; B, absent from the other map, stays cached.
		map.mergeFrom(other);
		assertEquals(CacheItem.State.DOWNLOADED, map.getState(A));
		assertTrue(map.isCached(B));
	}

	@Test
	public void savedMapReadsBackWithAnInterruptedDownloadQueued() throws Exception
	{
		AudioCacheMap map = new AudioCacheMap(8, null);
		map.setProgressAndState(A, 5, CacheItem.State.DOWNLOADING);
		map.setFileName(B, "b.wav");
		map.setCached(B, true);
		File file = new File(dir, "map.dat");
		// Read back, the DOWNLOADING entry comes back as QUEUED with its progress of 5 kept.
		map.write(file);
		AudioCacheMap read = AudioCacheMap.read(file);
		assertEquals(CacheItem.State.QUEUED, read.getState(A));
		assertEquals(5, read.getItem(A).progress);
		assertTrue(read.isCached(B));
		assertEquals("b.wav", read.getItem(B).fileName);

		// Overwritten with text that is not a map, the file must make read throw IOException
		// instead of returning a map.
		try (FileWriter writer = new FileWriter(file))
		{
			writer.write("not a map");
		}
		try
		{
			AudioCacheMap.read(file);
			throw new AssertionError("read a broken file");
		}
		catch (IOException expected)
		{
		}
	}

	@Test
	public void beyondCapacityTheOldestEntryAndItsFileGo() throws Exception
	{
		List<String> deleted = new ArrayList<String>();
		// With capacity 1, adding B evicts A, and the listener must hear A's key with true for a
		// deleted file.
		AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> deleted.add(key + " " + success));
		// directory is static, so this points every map's files at the cache dir.
		AudioCacheMap.directory = dir.getPath();
		map.setFileName(A, "a.wav");
		// The file must exist for its deletion to be checked.
		assertTrue(new File(map.getFilePath(A)).createNewFile());
		map.setCached(A, true);
		map.setState(B, CacheItem.State.QUEUED);
		assertFalse(map.contains(A));
		assertTrue(map.contains(B));
		assertFalse(new File(dir, "a.wav").exists());
		assertEquals(List.of(A + " true"), deleted);
	}
}
