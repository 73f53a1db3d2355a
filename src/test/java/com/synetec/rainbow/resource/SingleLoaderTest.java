/*
 * Checks that a SingleLoader puts an image into its ImageView, and that a Selecter hands on the
 * load's progress from CONNECTED through LOADING to LOADED.
 */
package com.synetec.rainbow.resource;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.synetec.rainbow.StubServerTest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SingleLoaderTest extends StubServerTest {

	@Test
	public void loadsOneImageIntoView() throws Exception {
		connect();
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		new SingleLoader(workstation).load(view, base + "red.png", new Config());
		// The view gets its drawable from a later callback, so the test polls for it.
		waitFor(() -> view.getDrawable() != null);
		assertEquals(60, ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void selecterHandsProgressOfALoad() throws Exception {
		connect();
		Selecter selecter = new Selecter();
		new SingleLoader(workstation).load(new ImageView(RuntimeEnvironment.getApplication()), base + "red.png",
				new Config(), selecter);
		List<TransEvent> events = new ArrayList<TransEvent>();
		// Selecter batches are read until one ends with LOADED, and no timeout bounds this loop.
		while (events.isEmpty() || events.get(events.size() - 1).status != TransEvent.LOADED) {
			selecter.select().forEachRemaining(events::add);
		}
		long total = new File(SAMPLES, "red.png").length();
		assertEquals(TransEvent.CONNECTED, events.get(0).status);
		// The last LOADING event reports the whole file, whose size is also the reply's total.
		TransEvent loading = events.get(events.size() - 2);
		assertEquals(TransEvent.LOADING, loading.status);
		assertEquals(total, loading.receiveSize);
		assertEquals(total, loading.totalSize);
	}
}
