/*
 * Static helpers for the app's display name: a positive label resource id is looked up as a
 * string, otherwise the package manager loads the label from the application info.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.content.Context;

/**
 * The app's name, as the manifest labels it.
 */
public final class AppInfo {

	private AppInfo() {
	}

	/** The string resource of the app's label, or 0 when the label is not a resource. */
	public static int getNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name: the given string resource, or the label the package manager gives. */
	public static String getName(Context context, int nameResId) {
		// labelRes is 0 when the manifest label is a literal string, so that case falls through to
		// loadLabel.
		if (nameResId > 0) {
			return context.getString(nameResId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
