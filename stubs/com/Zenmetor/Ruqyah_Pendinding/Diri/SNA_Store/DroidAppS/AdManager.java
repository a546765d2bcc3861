// Stand-in for the outside ad service: it loads and shows no ad.
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

public final class AdManager {
	private static final String TAG = "AdManager";

	private AdManager() {
	}

	/** Would fill the layout with a content ad; the stand-in leaves it empty. */
	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
		Log.d(TAG, "no content ad: ad service stand-in");
	}

	/** Would refresh the ads on screen. */
	public static void refresh() {
		Log.d(TAG, "no ad refresh: ad service stand-in");
	}
}
