/*
 * Resolves colours and resource ids from the current theme. It also derives readable foreground
 * colours from a background by its weighted brightness.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours read from the theme, and text and icon colours that stay readable on a background.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id a theme attribute points at, or 0 when the theme does not set it. */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs set to true follows references to their final value, so resourceId names the
		// resource itself.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The colour of a theme attribute, or 0 when the theme does not set it. */
	public static int getAttributeColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// A literal colour is returned from data directly. Otherwise the attribute points at a
		// colour resource, which is looked up by id.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return context.getResources().getColor(value.resourceId);
	}

	/** The window background colour of the given theme style. */
	public static int getThemeBackgroundColor(Context context, int themeResId) {
		TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.colorBackground});
		// White is the fallback when the style does not define colorBackground.
		int color = a.getColor(0, Color.WHITE);
		// recycle returns the TypedArray to the framework, so it must not be read afterwards.
		a.recycle();
		return color;
	}

	/** White on a dark background, near-black on a light one. */
	public static int getTextColorForBackground(int background) {
		// The channels are weighted per mille, red 299, green 587 and blue 114, and alpha is
		// ignored. Pure red gives 76 and pure green gives 149, both under 150, so both get white
		// text. White gives 255 and gets dark text.
		int luminance = (299 * Color.red(background) + 587 * Color.green(background) + 114 * Color.blue(background)) / 1000;
		return luminance < 150 ? Color.WHITE : 0xDE000000;
	}

	/**
	 * The text colour of the background, dimmed, so that icons in their off state stand apart from
	 * the accent; the accent itself when the background is transparent.
	 */
	public static int getIconColorForBackground(int background, int accentColor) {
		if (Color.alpha(background) == 0) {
			return accentColor;
		}
		// Keeps the RGB of the text colour and sets its alpha to 0x8A: white becomes 0x8AFFFFFF,
		// and 0xDE000000 becomes 0x8A000000.
		return (getTextColorForBackground(background) & 0x00FFFFFF) | 0x8A000000;
	}
}
