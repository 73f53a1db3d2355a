/*
 * Checks that the ConnectionMonitor follows connectivity broadcasts, reading what Robolectric's
 * ConnectivityManager reports at each one. That is connected with Wi-Fi by default, nothing once
 * both networks are set disconnected, and connected without Wi-Fi when the Wi-Fi entry is null.
 */
package com.synetec.rainbow.networking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.synetec.rainbow.StubServerTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class NetworkManagerTest extends StubServerTest {

	@Test
	public void monitorFollowsConnectivityBroadcasts() {
		ConnectionMonitor monitor = workstation.getNetworkManager().getConnectionMonitor();
		// Nothing has been broadcast yet, so the monitor still reports no connection.
		assertFalse(monitor.isConntected());
		connect();
		assertTrue(monitor.isConntected());
		assertTrue(monitor.isWifiAvailable());

		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, false, NetworkInfo.State.DISCONNECTED));
		}
		// The new network states are checked only after a broadcast is delivered.
		connect();
		assertFalse(monitor.isConntected());
		assertFalse(monitor.isWifiAvailable());

		// a device with no Wi-Fi at all
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// The monitor must cope with a null Wi-Fi entry and still see the mobile link.
		connect();
		assertTrue(monitor.isConntected());
		assertFalse(monitor.isWifiAvailable());
	}
}
