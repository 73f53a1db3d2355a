/*
 * Owns one shared HTTP client and a ConnectionMonitor that receives connectivity broadcasts.
 * prepare must run first: it builds both and registers the monitor on the context, and
 * getConnectionMonitor returns null before that. get and post only execute on that client. release
 * undoes prepare by unregistering the monitor and shutting down the client's connections.
 */
package com.synetec.rainbow.networking;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class NetworkManager {
	private final Context context;

	public NetworkManager(Context context) {
		this.context = context;
	}

	private DefaultHttpClient client = null;
	private ConnectionMonitor connectionMonitor = null;

	public ConnectionMonitor getConnectionMonitor() {
		return connectionMonitor;
	}

	public void prepare() {
		HttpParams params = new BasicHttpParams();
		// as many connections to one server as ImageLoader runs loads at once
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(5));
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// A thread-safe connection manager lets several threads use this one client at once.
		client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
		connectionMonitor = new ConnectionMonitor(context);
		// The monitor is registered only for CONNECTIVITY_ACTION, and release must unregister this
		// same instance.
		context.registerReceiver(connectionMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public HttpResponse get(HttpGet get) throws ClientProtocolException, IOException {
		return client.execute(get);
	}

	public HttpResponse post(HttpPost post) throws ClientProtocolException, IOException {
		return client.execute(post);
	}

	/**
	 * prepare builds a fresh client and monitor, so the pair can be prepared again after this.
	 */
	public void release() {
		context.unregisterReceiver(connectionMonitor);
		client.getConnectionManager().shutdown();
	}
}
