/*
 * Gives each test a stub server on a free port over stubs/samples and a prepared WorkStation whose
 * dispatch counts every Action before running it; both are torn down after the test. The helpers
 * drive Robolectric's main looper by hand. connect delivers the connectivity broadcast, waitFor
 * polls a condition, call runs a function inside a dispatched Action, and statuses drains a
 * Selecter until a final status.
 */
package com.synetec.rainbow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.synetec.rainbow.resource.Selecter;
import com.synetec.rainbow.resource.TransEvent;
import com.synetec.rainbow.workstation.Action;
import com.synetec.rainbow.workstation.ToolSet;
import com.synetec.rainbow.workstation.WorkStation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServer;

/**
 * A prepared WorkStation (counting what it dispatches) against the stub server over stubs/samples.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class StubServerTest {
	protected static final File SAMPLES = new File("stubs/samples");
	protected HttpServer server;
	protected String base;
	protected WorkStation workstation;
	protected final AtomicInteger dispatched = new AtomicInteger();

	@Before
	public void startServer() throws Exception {
		// native graphics start on this thread, not in several pool threads at once (the host's race)
		BitmapFactory.decodeFile(new File(SAMPLES, "red.png").getPath());
		// Port 0 lets the system pick a free port, and base reads back the one it chose.
		server = StubServer.start(0, SAMPLES);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		workstation = new WorkStation(RuntimeEnvironment.getApplication()) {
			@Override
			public void dispatch(Action task) {
				// The count comes before the real dispatch, so a test can compare it with the
				// number of loads it expects to start.
				dispatched.incrementAndGet();
				super.dispatch(task);
			}
		};
		workstation.prepare();
	}

	@After
	public void stopServer() {
		workstation.release();
		server.stop(0);
	}

	/** The system's part: the sticky connectivity broadcast. */
	protected static void connect() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper delivers the broadcast, so the receiver has run before this
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
			// Each round also idles the main looper so that results posted there can arrive; after
			// 10 seconds the assertion fails.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs job inside a dispatched Action and returns its result. */
	protected <T> T call(Function<ToolSet, T> job) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<T>();
		workstation.dispatch(tools -> result.complete(job.apply(tools)));
		// An Action that never runs leaves the future open, and this ends in a timeout after 10
		// seconds.
		return result.get(10, TimeUnit.SECONDS);
	}

	/** The statuses a selecter hands, up to LOADED or FAILED. */
	protected static List<Integer> statuses(Selecter selecter) throws Exception {
		List<Integer> statuses = new ArrayList<Integer>();
		while (statuses.isEmpty() || statuses.get(statuses.size() - 1) == TransEvent.CONNECTED
				|| statuses.get(statuses.size() - 1) == TransEvent.LOADING) {
			// Each select runs on a pool thread so that the 10-second timeout bounds it; an empty
			// batch just loops again.
			CompletableFuture.supplyAsync(selecter::select).get(10, TimeUnit.SECONDS)
					.forEachRemaining(event -> statuses.add(event.status));
		}
		return statuses;
	}
}
