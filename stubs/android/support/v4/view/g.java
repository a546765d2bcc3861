// Small working replacement for a support-library helper that no served library holds:
// b(item) starts the refresh action's progress, a(item) stops it.
package android.support.v4.view;

import android.view.MenuItem;

import com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.R;

public final class g {

	private g() {
	}

	/** Stops the progress shown in place of the item's icon. */
	public static void a(MenuItem item) {
		item.setActionView(null);
	}

	/** Shows an indeterminate progress in place of the item's icon. */
	public static void b(MenuItem item) {
		item.setActionView(R.layout.refresh_progress);
	}
}
