/*
 * Broadcast receiver that caches two flags: whether any network is connected and whether Wi-Fi is
 * available. It recomputes both from the connectivity service each time a broadcast arrives. Both
 * flags stay false until the first refresh, because the constructor only fetches the service.
 */
package com.synetec.rainbow.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionMonitor extends BroadcastReceiver {
	private boolean conntected = false;

	public boolean isConntected() {
		return conntected;
	}

	public boolean isWifiAvailable() {
		return wifiable;
	}

	private final ConnectivityManager connectivityManager;
	private boolean wifiable = false;
	
	public ConnectionMonitor(Context context) {
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	void refreshState() {
		NetworkInfo infos[] = connectivityManager.getAllNetworkInfo();
		// Reset first, so the flag ends false when no network reports CONNECTED, including when
		// the array is null.
		conntected = false;
		if (infos != null) {
			for (int index = 0; index < infos.length; index++) {
				NetworkInfo.State state = infos[index].getState();
				if (state == NetworkInfo.State.CONNECTED) {
					conntected = true;
					break;
				}
			}
		}
		NetworkInfo wifiinfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Read on its own, so this flag says Wi-Fi is available, not that it is connected.
		wifiable = wifiinfo != null && wifiinfo.isAvailable();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		refreshState();
	}
}
