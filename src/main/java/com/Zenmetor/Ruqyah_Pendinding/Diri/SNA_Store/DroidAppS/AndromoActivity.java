/*
 * Gives the app's screens a common lifecycle. onCreate calls the subclass's setContentView right
 * after the platform setup, and onPostCreate, which runs once the content exists, passes the
 * theme's primary colour to onToolbarSwatchReady. Subclasses answer the abstract questions
 * (toolbar enabled, parent class names and so on), and the helpers here read those answers.
 * setToolbarTitle only acts when the subclass enables the toolbar and a support action bar exists.
 * The nested ParentChecker looks up the parent class names with the package manager to decide
 * whether a parent screen can be opened.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the subclass's content, carries the title in the action bar and
 * hands the toolbar colours to the screen once they are known.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Called once the toolbar's colours are known. -1 stands for a colour that is not given.
	 */
	protected abstract void onToolbarSwatchReady(int defaultBackground, int themeColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate so the window and theme are in place before the subclass
		// inflates its layout.
		setContentView();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar is coloured by the theme's primary colour; no separate theme colour is given.
		onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int titleResId) {
		ActionBar actionBar = getSupportActionBar();
		// Both checks are needed: a screen with the toolbar disabled, or a theme without a support
		// action bar, leaves the title alone instead of failing on a null action bar.
		if (isToolbarEnabled() && actionBar != null) {
			actionBar.setTitle(titleResId);
		}
	}

	/**
	 * Ends a screen's onCreateOptionsMenu(Menu) once the screen's own items are in the menu.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		// The superclass's return value is ignored; the caller's showMenu alone decides whether
		// the menu is shown.
		super.onCreateOptionsMenu(menu);
		return showMenu;
	}

	/**
	 * Does nothing here; a subclass may override it.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Tells whether a screen above the given one can be opened.
	 */
	public static class ParentChecker {

		/**
		 * True when one of the activity's parent class names names an activity of this app. The
		 * style names the look of the parent screens; this app has one.
		 */
		public boolean isReachable(Activity activity, String style) {
			// A screen not derived from this base has no parent class names to check, so it never
			// counts as reachable.
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			for (String className : ((AndromoActivity)activity).getParentClassNamesArray()) {
				try {
					// The component is built in the activity's own package, and getActivityInfo
					// throws NameNotFoundException for a class not declared there, so the first
					// declared name returns true; e.g. names [A, B] with only B declared: A throws
					// and is skipped, then B returns true.
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					// not an activity of this app
				}
			}
			// Reached for an empty array or when no name is a declared activity.
			return false;
		}
	}
}
