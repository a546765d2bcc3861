// Stand-in for the outside analytics service: events go to the log only.
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.util.Log;

public final class Analytics {

	private Analytics() {
	}

	public static void logEvent(String category, String action, String label) {
		Log.i("Analytics", category + "/" + action + "/" + label);
	}
}
