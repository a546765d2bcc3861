/*
 * Stands in for the system's service handling under Robolectric. The constructor resets static app
 * state and registers the two bindable services, launch builds the screen, and run alternates
 * between idling the main looper and delivering each intent the app passed to startService, until
 * both are empty. Services live in one map keyed by class, so binding, deliver and the tests'
 * lookups all reach the same instance. Every shadow media player reports TRACK_MILLIS as its
 * duration, and fail marks a chosen source as unopenable. Create the host before launching.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts the app's services as Android would: each started intent goes to the one live instance of
 * its service, and a bind gets that instance's binder. Every track plays for TRACK_MILLIS.
 */
public class AppHost {
	/**
	 * Every shadow player reports this duration in milliseconds; 2000 shows as "0:02" on screen.
	 */
	static final int TRACK_MILLIS = 2000;
	static final String PKG = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS";

	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds one instance per service class. service creates it lazily, and both binding and
	 * deliver share it.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Incremented before each delivery, so onStartCommand calls get start ids 1, 2, 3 and so on.
	 */
	private int startId;

	public AppHost() {
		// The app's static state outlives a test in Robolectric's sandbox, and earlier screens would hear
		// this test's broadcasts: start each host afresh
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		Audio46483_PlaylistManager.setCurrentPlaylist(null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Async task work runs at once on the calling thread, which leaves only its results for
		// the main looper to run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Each source gets a duration of TRACK_MILLIS and a zero preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// Each call creates that service's live instance now and registers its binder, so
		// bindService calls made later by the app are answered with it.
		bindable(new Intent(PKG + ".audio.action.START", null, app, AudioService.class));
		bindable(new Intent(PKG + ".AudioCache.action.START", null, app, AudioCacheService.class));
	}

	private void bindable(Intent intent) {
		Service service = serviceFor(intent);
		// onBind is called once here, so every later bind returns this same binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	/** The live instance of a service, created on first use. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> serviceClass) {
		Service service = services.get(serviceClass);
		if (service == null) {
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass, service);
		}
		return (T)service;
	}

	private Service serviceFor(Intent intent) {
		try {
			// The class comes from the intent's explicit component, so an intent must name one.
			return service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Makes a data source fail as a track that can't be opened. */
	public void fail(String uri) {
		// The shadow player then throws this IOException when given that URI as its data source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new java.io.IOException("unreadable " + uri));
	}

	/** Launches the screen from its launcher intent and lets the app settle. */
	public ActivityController<Audio46483> launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<Audio46483> controller = Robolectric.buildActivity(Audio46483.class, launcher).setup();
		run();
		return controller;
	}

	/** Hands one intent to its service as startService would. */
	public void deliver(Intent intent) throws Exception {
		Service service = serviceFor(intent);
		service.onStartCommand(intent, 0, ++startId);
		// An IntentService passes the intent to its own worker looper, so that looper is idled to
		// run the work before returning.
		if (service instanceof IntentService) {
			Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
			shadowOf(looper).idle();
		}
	}

	/** Runs the main looper and the started services until nothing is left to do. */
	public void run() {
		try {
			boolean busy = true;
			// Idling can start more services, and a delivery can post more main-looper work, so
			// the loop ends only when one pass finds no started intent.
			while (busy) {
				shadowOf(Looper.getMainLooper()).idle();
				Intent started = shadowOf(app).getNextStartedService();
				busy = started != null;
				if (busy) {
					deliver(started);
				}
			}
		} catch (Exception e) {
			// Wrapping deliver's checked exceptions lets callers use run without a throws clause.
			throw new RuntimeException(e);
		}
	}

	/** Lets time pass on the main looper, with the services answering. */
	public void idleFor(long millis) {
		// Advances the main looper's clock by millis, runs the tasks that fall due, then drains
		// any services they started.
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
		run();
	}
}
