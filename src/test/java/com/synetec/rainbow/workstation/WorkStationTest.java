/*
 * Checks that a WorkStation runs dispatched Actions on another thread with the shared managers,
 * and drops dispatches made before prepare or after release. Also checks that release waits for a
 * running Action before closing storage.
 */
package com.synetec.rainbow.workstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.synetec.rainbow.StubServerTest;
import com.synetec.rainbow.storage.Accesser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WorkStationTest extends StubServerTest {

	@Test
	public void dispatchRunsActionOnPoolThreadWithTools() throws Exception {
		Thread caller = Thread.currentThread();
		ToolSet tools = call(toolset -> toolset);
		assertSame(workstation.getStorageManager(), tools.getStorageManager());
		assertSame(workstation.getNetworkManager(), tools.getNetworkManager());
		assertNotSame(caller, call(toolset -> Thread.currentThread()));
	}

	@Test
	public void dispatchBeforePrepareOrAfterReleaseIsDropped() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		WorkStation station = new WorkStation(RuntimeEnvironment.getApplication());
		// One Action is dispatched before prepare and another after release, and neither may run.
		station.dispatch(toolset -> runs.incrementAndGet());
		station.prepare();
		station.release();
		station.dispatch(toolset -> runs.incrementAndGet());
		Thread.sleep(200);
		assertEquals(0, runs.get());
		// The fixture's own station, a separate instance, keeps working.
		assertNotNull(call(toolset -> toolset));
	}

	@Test
	public void releaseKeepsStorageUntilRunningTasksEnd() throws Exception {
		String path = new File(workstation.getStorageManager().getAvliableDir(), "mirror/release").getPath();
		Semaphore started = new Semaphore(0);
		Semaphore go = new Semaphore(0);
		workstation.dispatch(tools -> {
			Accesser accesser = tools.getStorageManager().getDataMirror(path).accesser();
			started.release();
			go.acquireUninterruptibly();
			accesser.push("k", new ByteArrayInputStream(new byte[] { 1 }));
		});
		// The Action now holds an accesser, and release starts only after this.
		started.acquire();
		Thread releaser = new Thread(workstation::release);
		releaser.start();
		// release begins while the Action still waits to push.
		Thread.sleep(200);
		go.release();
		releaser.join();
		workstation.prepare();
		// After a new prepare the key is found, so the push landed before release closed the
		// mirror.
		assertTrue(call(tools -> tools.getStorageManager().getDataMirror(path).accesser().contains("k")));
	}
}
