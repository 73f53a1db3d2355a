/*
 * Checks that a DataMirror keeps pushed bytes across a restart, and that prepare trims the oldest
 * records when the stored bytes grow too large.
 */
package com.synetec.rainbow.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataMirrorTest {

	private static byte[] bytes(int size, int value) {
		byte[] bytes = new byte[size];
		Arrays.fill(bytes, (byte) value);
		return bytes;
	}

	@Test
	public void pushedBytesArePulledBackAfterRestart() {
		StorageManager storage = new StorageManager(RuntimeEnvironment.getApplication());
		String path = new File(storage.getAvliableDir(), "mirror/data").getPath();
		Accesser accesser = storage.getDataMirror(path).accesser();
		accesser.push("a", new ByteArrayInputStream(bytes(100, 1)));
		// A ByteBuffer push starts with an 8-byte length, here 50, followed by the bytes; flip
		// sets the limit to 58 for reading.
		ByteBuffer prefixed = ByteBuffer.allocate(8 + 50).putLong(50).put(bytes(50, 2));
		prefixed.flip();
		accesser.push("b", prefixed);
		assertTrue(accesser.contains("a"));
		// Releasing and then building a new StorageManager on the same path reads the data back
		// from disk.
		storage.release();

		accesser = new StorageManager(RuntimeEnvironment.getApplication()).getDataMirror(path).accesser();
		assertArrayEquals(bytes(100, 1), accesser.pull("a").array());
		assertArrayEquals(bytes(50, 2), accesser.pull("b").array());
		assertNull(accesser.pull("c"));
	}

	@Test
	public void prepareDropsOldestRecordsOverMaxSize() {
		String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mirror/data").getPath();
		DataMirror mirror = new DataMirror(path);
		mirror.prepare();
		for (int i = 0; i < 3; i++) {
			mirror.accesser().push("r" + i, new ByteArrayInputStream(bytes(400 * 1024, i)));
		}
		mirror.release();
		// There are three 400 KiB records: 1200 KiB is over the limit and 800 KiB is not, so
		// prepare drops r0, the oldest.
		for (int restart = 0; restart < 2; restart++) {
			mirror = new DataMirror(path);
			mirror.prepare();
			Accesser accesser = mirror.accesser();
			assertFalse(accesser.contains("r0"));
			assertNull(accesser.pull("r0"));
			assertArrayEquals(bytes(400 * 1024, 1), accesser.pull("r1").array());
			assertArrayEquals(bytes(400 * 1024, 2), accesser.pull("r2").array());
			// The data file shrinks to the two kept records, and the second restart finds it
			// unchanged.
			assertEquals(800 * 1024, new File(path + DataMirror.ISO_EXT).length());
			mirror.release();
		}
	}
}
