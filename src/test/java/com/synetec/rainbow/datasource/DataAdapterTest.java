/*
 * Checks that a DataAdapter over two image urls reuses a passed view, renders each item through an
 * ImageLoader, and tells its observers once images arrive. After that, a render shows the loaded
 * bitmap.
 */
package com.synetec.rainbow.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.synetec.rainbow.StubServerTest;
import com.synetec.rainbow.resource.Config;
import com.synetec.rainbow.resource.ImageBean;
import com.synetec.rainbow.resource.ImageLoader;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DataAdapterTest extends StubServerTest {

	/**
	 * This is set only after the adapter exists, since the ImageLoader needs the adapter and
	 * render needs the loader.
	 */
	private ImageLoader loader = null;
	private int created = 0;
	private int rendered = 0;

	@Test
	public void rendersItemsAndRefreshesWhenImagesLoad() throws Exception {
		connect();
		List<String> urls = Arrays.asList(base + "red.png", base + "blue.png");
		DataSource source = new DataSource() {
			public void onBind(BaseAdapter adapter) {
			}
			public int getCount() {
				return urls.size();
			}
			public Object getItem(int position) {
				return urls.get(position);
			}
			public long getItemId(int position) {
				return position;
			}
		};
		Render render = new Render() {
			public View create(int position, Object data) {
				created++;
				return new ImageView(RuntimeEnvironment.getApplication());
			}
			public void render(View view, Object data) {
				rendered++;
				ImageBean bean = loader.load((String) data);
				((ImageView) view).setImageBitmap(bean == null ? null : bean.getBitmap());
			}
		};
		DataAdapter adapter = new DataAdapter(source, render);
		loader = new ImageLoader(workstation, adapter, new Config());
		AtomicInteger changed = new AtomicInteger();
		adapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				changed.incrementAndGet();
			}
		});
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		View first;
		// no load can end while the loader's callbacks wait for this lock
		synchronized (loader) {
			// Both renders ask the loader while it is locked, so each starts a load and gets null.
			first = adapter.getView(0, null, list);
			// Passing first back as the convert view reuses it, so create runs once while render
			// runs twice.
			assertSame(first, adapter.getView(1, first, list));
		}
		assertEquals(1, created);
		assertEquals(2, rendered);
		// Only the loader holds the adapter, so this change comes from a finished load.
		waitFor(() -> changed.get() > 0);
		adapter.getView(1, first, list);
		// Rendering position 1 again now finds blue.png cached, 60 pixels wide.
		assertEquals(60, ((ImageView) first).getDrawable().getIntrinsicWidth());
	}
}
