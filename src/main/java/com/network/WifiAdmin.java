package com.network;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Holds the phone's Wi-Fi service for the playback screen, which only creates it.
 */
public class WifiAdmin {

	private WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
}
