package com.synetec.rainbow.workstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.synetec.rainbow.StubServerTest;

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
		station.dispatch(toolset -> runs.incrementAndGet());
		station.prepare();
		station.release();
		station.dispatch(toolset -> runs.incrementAndGet());
		Thread.sleep(200);
		assertEquals(0, runs.get());
		assertNotNull(call(toolset -> toolset));
	}
}
