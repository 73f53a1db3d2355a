package com.synetec.rainbow.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.synetec.rainbow.StubServerTest;
import com.synetec.rainbow.workstation.ToolSet;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ImageLoaderTest extends StubServerTest {

	private final AtomicInteger notified = new AtomicInteger();
	private final Config plain = new Config();

	public static class Half implements EffectFilter {
		@Override
		public Bitmap filter(ToolSet toolset, File file, Bitmap origin) {
			return Bitmap.createScaledBitmap(origin, origin.getWidth() / 2, origin.getHeight() / 2, true);
		}

		@Override
		public EffectFilter newInstance() {
			return new Half();
		}
	}

	private ImageLoader loader(Config config) {
		return new ImageLoader(workstation, notified::incrementAndGet, config);
	}

	@Test
	public void loadsNetworkImagesIntoCacheAndNotifiesObserver() throws Exception {
		connect();
		ImageLoader loader = loader(plain);
		// no load can end while the loader's callbacks wait for this lock
		synchronized (loader) {
			assertNull(loader.load(base + "red.png"));
			assertNull(loader.load(base + "blue.png"));
		}
		waitFor(() -> notified.get() > 0);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, notified.get());
		assertTrue(loader.load(base + "blue.png").loaded());
		ImageBean red = loader.load(base + "red.png");
		assertEquals(3600, red.size());
		loader.freeMemory();
		assertTrue(red.getBitmap() == null || red.getBitmap().isRecycled());
		assertNull(loader.load(base + "red.png"));
	}

	@Test
	public void loadsLocalImagesAndTellsSelecter() throws Exception {
		Config local = new Config();
		local.createMode = Config.LOCAL_MODE;
		ImageLoader loader = loader(local);
		String path = new File(SAMPLES, "blue.png").getAbsolutePath();
		Selecter selecter = new Selecter();
		assertNull(loader.load(path, selecter));
		assertEquals(Arrays.asList(TransEvent.LOADED), statuses(selecter));
		waitFor(() -> notified.get() == 1);
		assertTrue(loader.load(path).loaded());

		Selecter missing = new Selecter();
		assertNull(loader.load(path + ".missing", missing));
		assertEquals(Arrays.asList(TransEvent.FAILED), statuses(missing));
		waitFor(() -> notified.get() == 2);
		assertNull(loader.load(path + ".missing"));
		assertEquals(2, dispatched.get());
	}

	@Test
	public void cachesEachUrlPerEffectsAndRunsAtMostFive() throws Exception {
		connect();
		ImageLoader loader = loader(plain);
		Config half = new Config();
		half.setFilter(new Half());
		synchronized (loader) {
			loader.load(base + "red.png");
			loader.load(base + "red.png", half);
		}
		waitFor(() -> notified.get() == 1);
		ImageBean whole = loader.load(base + "red.png");
		assertNotSame(whole, loader.load(base + "red.png", half));
		assertEquals(900, loader.load(base + "red.png", half).size());
		assertSame(whole, loader.load(base + "red.png"));
		assertEquals(2, dispatched.get());

		synchronized (loader) {
			for (int i = 0; i < 6; i++) {
				loader.load(base + "blue.png?n=" + i);
			}
			assertEquals(7, dispatched.get());
		}
		waitFor(() -> notified.get() == 2);
	}

	@Test
	public void neverRetriesAFailedKey() throws Exception {
		connect();
		ImageLoader loader = loader(plain);
		Config half = new Config();
		half.setFilter(new Half());
		assertNull(loader.load(base + "missing.png", half));
		waitFor(() -> notified.get() == 1);
		assertNull(loader.load(base + "missing.png", half));
		assertEquals(1, dispatched.get());
		loader.load(base + "missing.png");
		assertEquals(2, dispatched.get());
	}

	@Test
	public void refusesDownloadWhileNotConnectedOrOutsideCache() throws Exception {
		ImageLoader loader = loader(plain);
		Selecter offline = new Selecter();
		loader.load(base + "red.png", offline);
		assertEquals(Arrays.asList(TransEvent.FAILED), statuses(offline));

		connect();
		Selecter outside = new Selecter();
		loader.load(base + "../../../../../red.png", outside);
		assertEquals(Arrays.asList(TransEvent.FAILED), statuses(outside));
	}
}
