/*
 * Runs the library end to end against the server named by the rainbow.server property. It makes
 * one SingleLoader load and prints it event by event through a Selecter, lays out a ListView whose
 * adapter renders two images through an ImageLoader, then dispatches a REST fetch and a JSON-RPC
 * call as Actions. One WorkStation is prepared first, fed the connectivity broadcast by hand, and
 * released at the end.
 */
package com.synetec.rainbow.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.synetec.rainbow.datasource.DataAdapter;
import com.synetec.rainbow.datasource.DataSource;
import com.synetec.rainbow.datasource.Render;
import com.synetec.rainbow.resource.Config;
import com.synetec.rainbow.resource.ImageBean;
import com.synetec.rainbow.resource.ImageLoader;
import com.synetec.rainbow.resource.Selecter;
import com.synetec.rainbow.resource.SingleLoader;
import com.synetec.rainbow.resource.TransEvent;
import com.synetec.rainbow.rpc.JsonRemoteObject;
import com.synetec.rainbow.rpc.JsonRpcPacket;
import com.synetec.rainbow.rpc.RestRemoteOjbect;
import com.synetec.rainbow.workstation.WorkStation;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's example: rainbow used as an app uses it, under Robolectric, against the stub server.
 * Not a test; run it with: mvn -B -q test -Dtest=Example [-Drainbow.server=http://127.0.0.1:8080/]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {

	/**
	 * The array is indexed by an event's status, so each name must sit at its TransEvent
	 * constant's value; index 0 is blank.
	 */
	private static final String[] STATUS = { "", "CONNECTED", "FAILED", "LOADED", "LOADING" };
	/**
	 * This is a field so that the Render below can reach the loader, which is built after the
	 * adapter it needs.
	 */
	private ImageLoader loader = null;

	@Test
	public void run() throws Exception {
		String server = System.getProperty("rainbow.server", "http://127.0.0.1:8080/");
		Application app = RuntimeEnvironment.getApplication();
		WorkStation workstation = new WorkStation(app);
		workstation.prepare();
		// the system's part: the sticky connectivity broadcast
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Network loads find no connection until this broadcast is delivered on the main looper.
		shadowOf(Looper.getMainLooper()).idle();

		Selecter selecter = new Selecter();
		new SingleLoader(workstation).load(new ImageView(app), server + "blue.png", new Config(), selecter);
		for (boolean done = false; !done;) {
			// The method reference is cast to Iterable, so each pass of the inner loop takes one
			// select() batch; the outer loop asks again until LOADED or FAILED.
			for (TransEvent event : (Iterable<TransEvent>) selecter::select) {
				System.out.println("single load " + STATUS[event.status] + ": " + event.receiveSize + " of " + event.totalSize);
				done = event.status == TransEvent.LOADED || event.status == TransEvent.FAILED;
			}
		}

		List<String> urls = Arrays.asList(server + "red.png", server + "blue.png");
		DataAdapter adapter = new DataAdapter(new DataSource() {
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
		}, new Render() {
			public View create(int position, Object data) {
				return new ImageView(app);
			}
			public void render(View view, Object data) {
				ImageBean bean = loader.load((String) data);
				((ImageView) view).setImageBitmap(bean == null ? null : bean.getBitmap());
			}
		});
		loader = new ImageLoader(workstation, adapter, new Config());
		ListView list = new ListView(app);
		list.setAdapter(adapter);
		// Laying out at 480x800 makes the ListView ask its adapter for views, and their render
		// starts the loads.
		list.layout(0, 0, 480, 800);
		for (String url : urls) {
			// This stays null until the image is cached; idling the main looper every 50 ms lets
			// anything the loader posts there run.
			while (loader.load(url) == null) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			Bitmap bitmap = loader.load(url).getBitmap();
			System.out.println("list image " + url + ": " + bitmap.getWidth() + "x" + bitmap.getHeight());
		}

		// Counts down once per dispatched Action, so release waits for both replies.
		CountDownLatch replies = new CountDownLatch(2);
		workstation.dispatch(tools -> {
			System.out.println("rest reply: " + new RestRemoteOjbect().call(tools, server + "sample.json"));
			replies.countDown();
		});
		workstation.dispatch(tools -> {
			JsonRpcPacket packet = new JsonRpcPacket("1", "echo");
			packet.put("greeting", "hello");
			System.out.println("rpc reply: " + new JsonRemoteObject(server + "rpc").call(tools, packet));
			replies.countDown();
		});
		replies.await();
		workstation.release();
	}
}
