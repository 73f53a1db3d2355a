/*
 * Drives an ImageLoader against the stub server and counts each time it notifies its observer. The
 * tests cover caching per url and effects, batching of notifications, freeing memory, and local
 * files. They also cover never retrying a failed key, refusing to download offline or outside the
 * cache, replies without length or extension, and fetching again after a broken download.
 */
package com.synetec.rainbow.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.synetec.rainbow.StubServerTest;
import com.synetec.rainbow.workstation.ToolSet;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ImageLoaderTest extends StubServerTest {

	private final AtomicInteger notified = new AtomicInteger();
	private final Config plain = new Config();

	/**
	 * Halves both sides, so a cached image's size falls to a quarter: red.png's 3600 becomes 900.
	 */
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
		// The observer here is a counter of notifications, which the tests wait on.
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
		// After more waiting and idling the count is still 1, so both loads ended in a single
		// notification.
		assertEquals(1, notified.get());
		assertTrue(loader.load(base + "blue.png").loaded());
		ImageBean red = loader.load(base + "red.png");
		assertEquals(3600, red.size());
		loader.freeMemory();
		// freeMemory recycles or drops each cached bitmap and empties the cache, so red.png has to
		// load anew.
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
		// In local mode the path is a file, so no connect is needed and the selecter sees only
		// LOADED.
		assertNull(loader.load(path, selecter));
		assertEquals(Arrays.asList(TransEvent.LOADED), statuses(selecter));
		waitFor(() -> notified.get() == 1);
		assertTrue(loader.load(path).loaded());

		Selecter missing = new Selecter();
		assertNull(loader.load(path + ".missing", missing));
		assertEquals(Arrays.asList(TransEvent.FAILED), statuses(missing));
		waitFor(() -> notified.get() == 2);
		// A failed local file is not loaded again, which leaves two dispatches in all.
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
		// The same url under another effect config is its own cache entry and its own load.
		assertNotSame(whole, loader.load(base + "red.png", half));
		assertEquals(900, loader.load(base + "red.png", half).size());
		assertSame(whole, loader.load(base + "red.png"));
		// Each key took one dispatch, and both ended in the single notification awaited above.
		assertEquals(2, dispatched.get());

		synchronized (loader) {
			for (int i = 0; i < 6; i++) {
				loader.load(base + "blue.png?n=" + i);
			}
			// Six new urls add only five dispatches: with five loads running, the sixth is held
			// back while the lock is kept.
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
		// Asking again for the failed key returns null without dispatching; the same url without
		// Half is another key and does dispatch.
		assertNull(loader.load(base + "missing.png", half));
		assertEquals(1, dispatched.get());
		loader.load(base + "missing.png");
		assertEquals(2, dispatched.get());
	}

	@Test
	public void refusesDownloadWhileNotConnectedOrOutsideCache() throws Exception {
		ImageLoader loader = loader(plain);
		Selecter offline = new Selecter();
		// Nothing has been broadcast yet, so the loader is not connected and fails at once.
		loader.load(base + "red.png", offline);
		assertEquals(Arrays.asList(TransEvent.FAILED), statuses(offline));

		connect();
		Selecter outside = new Selecter();
		// A path that climbs out of the cache with ../ is refused.
		loader.load(base + "../../../../../red.png", outside);
		assertEquals(Arrays.asList(TransEvent.FAILED), statuses(outside));
	}

	@Test
	public void loadsRepliesWithoutLengthOrExtension() throws Exception {
		// SAMPLES' NAME.png at /chunked/NAME, with no Content-Length
		server.createContext("/chunked/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/chunked/".length());
			// A length of 0 makes HttpServer send the body chunked, with no Content-Length.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(Files.readAllBytes(new File(SAMPLES, name + ".png").toPath()));
			exchange.close();
		});
		connect();
		ImageLoader loader = loader(plain);
		loader.load(base + "chunked/red");
		waitFor(() -> notified.get() == 1);
		loader.load(base + "chunked/blue");
		waitFor(() -> notified.get() == 2);
		// Each key holds its own image: the first pixel matches that file's colour.
		assertEquals(Color.rgb(200, 40, 40), loader.load(base + "chunked/red").getBitmap().getPixel(0, 0));
		assertEquals(Color.rgb(40, 80, 200), loader.load(base + "chunked/blue").getBitmap().getPixel(0, 0));
	}

	@Test
	public void fetchesAgainAnImageWhoseDownloadBrokeOff() throws Exception {
		byte[] body = Files.readAllBytes(new File(SAMPLES, "red.png").toPath());
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// the first reply is reset halfway, the second is whole
			CompletableFuture<Void> replies = CompletableFuture.runAsync(() -> {
				for (boolean cut : new boolean[] { true, false }) {
					try (Socket socket = listener.accept()) {
						socket.getInputStream().read(new byte[4096]);
						OutputStream out = socket.getOutputStream();
						// Connection: close gives each request its own socket, with the first
						// reply cut and the second whole.
						out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
						out.write(body, 0, cut ? body.length / 2 : body.length);
						out.flush();
						// The pause lets the client read what was sent before the socket closes.
						Thread.sleep(200);
						// Linger on with a timeout of 0 makes close reset the connection instead
						// of ending it cleanly.
						socket.setSoLinger(cut, 0);
					} catch (Exception e) {
						throw new AssertionError(e);
					}
				}
			});
			connect();
			ImageLoader loader = loader(plain);
			String url = "http://127.0.0.1:" + listener.getLocalPort() + "/red.png";
			loader.load(url);
			waitFor(() -> notified.get() == 1);
			// The broken download left nothing cached for the plain key.
			assertNull(loader.load(url));
			Config half = new Config();
			half.setFilter(new Half());
			// The failed plain key is never retried, so the Half key is what fetches the image a
			// second time.
			loader.load(url, half);
			replies.get(10, TimeUnit.SECONDS);
			waitFor(() -> notified.get() == 2);
			assertTrue(loader.load(url, half).loaded());
		}
	}
}
