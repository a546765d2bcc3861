/*
 * Tests setting a playlist track as the ringtone, the alarm sound or the notification sound from
 * the long-press menu of a row. A stub provider registered under the "media" authority records the
 * last inserted values and answers every insert with a uri ending in "7"; assertSoundSet compares
 * that uri with the system default for the given type. writable() sets the write-settings app op
 * and the storage permission, and tests switch them between steps to steer the screen into its
 * settings-page request, its runtime permission request or one of its refusals. Each test starts
 * with a fresh host, a launched screen and mounted external storage.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private static final String[] PERM = {WRITE_EXTERNAL_STORAGE};

	/** The device's media store. */
	public static class Media extends ContentProvider {
		/**
		 * These fields are static because Robolectric creates the provider instance itself; each
		 * insert overwrites them, and the tests read them afterwards.
		 */
		static ContentValues last;
		static Uri given;
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return "audio/x-wav"; }
		/**
		 * Remembers the values and returns the table uri with "7" appended, which is the uri the
		 * default sound is expected to point to.
		 */
		public Uri insert(Uri u, ContentValues v) { last = v; return given = Uri.withAppendedPath(u, "7"); }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private AppHost host;
	private Audio46483 screen;

	@Before
	public void setUp() {
		host = new AppHost();
		screen = host.launch().get();
		// Registering the stub under the "media" authority makes the screen's media-store inserts
		// reach it.
		Robolectric.setupContentProvider(Media.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private void writable(boolean yes, boolean storage) {
		// MODE_ALLOWED or MODE_ERRORED for WRITE_SETTINGS decides whether the app counts as able
		// to change system settings.
		shadowOf((AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), yes ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		if (storage) shadowOf(host.app).grantPermissions(PERM); else shadowOf(host.app).denyPermissions(PERM);
	}

	/** Long-presses row 0 and picks label in its menu; false if absent. */
	private boolean choose(String label) {
		((RecyclerView)screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performLongClick();
		ListView menu = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			// A menu entry matches when the text of its adapter item equals the label; the return
			// value is that of the click.
			if (label.equals(menu.getAdapter().getItem(i).toString())) return shadowOf(menu).performItemClick(i);
		}
		return false;
	}

	private void confirm(int button) {
		((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
		host.run();
	}

	/** The system's answer to the permission request. */
	private void answer(int requestCode, boolean granted) {
		// Checks the request code the screen used for its last permission request, so each sound
		// type is tied to its own code.
		assertEquals(requestCode, shadowOf(screen).getLastRequestedPermission().requestCode);
		Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERM)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {granted ? 0 : -1});
		shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
	}

	private void assertSoundSet(int type) {
		host.run();
		assertEquals(Media.given, RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
	}

	@Test
	public void setsTheCopiedTrackAsDefaultSound() {
		writable(true, true);
		choose("Set as ringtone");
		assertSoundSet(RingtoneManager.TYPE_RINGTONE);
		// The track is copied into the public Ringtones folder under its title plus ".wav", and
		// the insert flags it with is_ringtone.
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Track 1.wav").exists());
		assertTrue(Media.last.getAsBoolean("is_ringtone"));
	}

	@Test
	public void asksForWriteSettingsThenSetsOnReturn() {
		writable(false, true);
		choose("Set as alarm sound");
		confirm(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
		// Without write-settings access, a positive answer opens the settings page with request
		// code 50; once the op is allowed, the result from that page finishes setting the alarm
		// sound.
		assertEquals(50, page.requestCode);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
		writable(true, true);
		shadowOf(screen).receiveResult(page.intent, Activity.RESULT_OK, null);
		assertSoundSet(RingtoneManager.TYPE_ALARM);

		writable(false, true);
		choose("Set as notification sound");
		// After a negative answer, a later result from the settings page starts no service.
		confirm(DialogInterface.BUTTON_NEGATIVE);
		writable(true, true);
		shadowOf(screen).receiveResult(page.intent, Activity.RESULT_OK, null);
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void asksForStorageThenSetsOnlyWhenGranted() {
		writable(true, false);
		choose("Set as notification sound");
		// Storage requests use request code 2 for the notification sound and 3 for the alarm
		// sound; a denial starts no service.
		answer(2, false);
		assertNull(shadowOf(host.app).getNextStartedService());
		choose("Set as alarm sound");
		answer(3, true);
		assertSoundSet(RingtoneManager.TYPE_ALARM);
	}

	@Test
	public void refusesNoStorageLiveStreamOrNoPhone() {
		writable(true, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose("Set as alarm sound");
		assertEquals("Unable to set the alarm sound: no storage is available", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		((Playlist)ReflectionHelpers.getField(screen, "currentPlaylist")).getItem(0).type = AudioItem.Type.LIVE_STREAM;
		choose("Set as notification sound");
		assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());

		shadowOf((TelephonyManager)host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// On a device without a phone, the ringtone entry is missing from the menu.
		assertFalse(choose("Set as ringtone"));
		writable(true, false);
		// A menu item with id 1 in group 1 is sent straight to the screen to reach the ringtone
		// path anyway; storage is denied first, so request code 1 is asked for before the refusal
		// toast appears.
		RoboMenuItem ringtone = new RoboMenuItem(1);
		ringtone.setGroupId(1);
		screen.onContextItemSelected(ringtone);
		answer(1, true);
		assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).getNextStartedService());
	}
}
