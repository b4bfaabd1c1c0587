/*
 * Reports whether the active network is metered, using the platform check from API 16 on and a
 * switch on connection type before that.
 */
package net;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public abstract class NetworkUtils {
	public static boolean isMeteredNetwork(ConnectivityManager cm) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			return cm.isActiveNetworkMetered();
		}
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network is treated as metered.
		if (ni == null) {
			return true;
		}
		// Wi-Fi, Bluetooth and Ethernet count as unmetered
		switch (ni.getType()) {
			case ConnectivityManager.TYPE_WIFI:
			case 7:
			case 9:
				return false;
		}
		return true;
	}
}
