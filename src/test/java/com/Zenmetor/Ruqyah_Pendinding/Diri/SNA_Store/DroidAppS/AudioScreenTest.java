package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

	@Test
	public void opensWithTitleTracksAndPlayerAtRest() {
		Audio46483 screen = new AppHost().launch().get();

		assertEquals("Audio", screen.getSupportActionBar().getTitle());
		RecyclerView list = screen.findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("No track", ((TextView)screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:00", ((TextView)screen.findViewById(R.id.time_current)).getText().toString());
		assertEquals("0:00", ((TextView)screen.findViewById(R.id.time_total)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(screen.getFileStreamPath("Audio46483_playlist.json").exists());
	}
}
