/*
 * Asks ConnectivityManager for the active network and answers true only when one exists and is
 * connected; with no active network the null check gives false instead of an exception.
 */
package com.tools.tecaj;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Helpers shared by the widget and its configuration screen.
 */
public class Tools {
	// true when the active network is connected
	public static boolean haveInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
