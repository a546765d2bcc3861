/*
 * Reports whether the device has a connected active network. It uses an application context that
 * init stores once in a static field.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

@SuppressWarnings("deprecation")
public final class ConnectivityChecker {
	private static Context context;

	static void init(Context context) {
		// Keeps the application context rather than the caller's, so a short-lived context passed
		// in is not held by this static field.
		ConnectivityChecker.context = context.getApplicationContext();
	}

	public static boolean isConnected() {
		// Before init has run there is no context, so the answer is false rather than a crash.
		if (context == null) return false;
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
