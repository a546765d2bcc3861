/*
 * Launches the screen through AppHost in Robolectric's sandbox, prints the action bar title, every
 * playlist row and the player bar, then draws the window's decor view into a bitmap and saves it
 * as a PNG. The host must exist before launch, because it registers the services the screen binds
 * to. The NATIVE graphics mode lets the draw call render real pixels into the bitmap.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would, with its services hosted, prints what the screen shows and
 * writes a picture of the window to target/audio46483.png. Not a test: run it with
 * mvn test -Pstart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		Audio46483 screen = host.launch().get();

		System.out.println("Title: " + screen.getSupportActionBar().getTitle());
		RecyclerView list = screen.findViewById(R.id.recycler);
		AudioTrackAdapter adapter = (AudioTrackAdapter)list.getAdapter();
		// When the list has no adapter, the null check ends the loop at once, so the player line
		// and the picture are still produced.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			AudioItem item = adapter.getItem(i);
			System.out.println("Row " + (i + 1) + ": " + item.title + " - " + item.description);
		}
		System.out.println("Player: " + text(screen, R.id.track_title) + "  " + text(screen, R.id.time_current)
				+ " / " + text(screen, R.id.time_total) + "  [" + (visible(screen, R.id.play) ? "play" : "pause") + "]");

		View window = screen.getWindow().getDecorView();
		// The size comes from the decor view after launch has laid it out; a zero width or height
		// would make createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File file = new File("target/audio46483.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + file.getAbsolutePath());
	}

	private static String text(Audio46483 screen, int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	private static boolean visible(Audio46483 screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
