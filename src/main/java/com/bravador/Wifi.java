package com.bravador;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's Wi-Fi as the playback screen asks about it.
 */
public class Wifi {

	/** The name of the network the phone is on, as Android gives it (it may be in quotes), or null. */
	public static String getWIFISSID(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
		return info == null ? null : info.getSSID();
	}
}
