package com.garvefen.volumelocker;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The system's part in the tests: settings, stream levels, starting and stopping VLService. */
final class Phone {
	private static final List<ServiceController<VLService>> running = new ArrayList<>();

	static Application app() { return RuntimeEnvironment.getApplication(); }

	static SharedPreferences settings() { return app().getSharedPreferences("Settings", Context.MODE_PRIVATE); }

	static AudioManager audio() { return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE); }

	/**
	 * Sets every stream to 5, stores the settings given as key/value pairs with EnableVLS on, and
	 * returns the started service once it holds the levels.
	 */
	static ServiceController<VLService> startLocker(Object... keyValues) {
		for (int stream = 0; stream <= 8; stream++) setLevel(stream, 5);
		// As the app's own EnableVLS write does, this drops the levels that an earlier run persisted.
		SharedPreferences.Editor editor = settings().edit().putBoolean("EnableVLS", true).remove("PersistedVolumeLevels");
		for (int i = 0; i < keyValues.length; i += 2) {
			Object value = keyValues[i + 1];
			if (value instanceof Boolean) editor.putBoolean((String) keyValues[i], (Boolean) value);
			else editor.putInt((String) keyValues[i], (Integer) value);
		}
		editor.commit();
		ServiceController<VLService> service = hand(null, new Intent(app(), VLService.class));
		// The first tick captures the levels; with PersistVolumeLevels on it stores them.
		waitFor("levels captured", () -> settings().contains("PersistedVolumeLevels"));
		return service;
	}

	/** Hands a start intent to the service, as the system does, creating it when it is null. */
	static ServiceController<VLService> hand(ServiceController<VLService> service, Intent intent) {
		assertNotNull("no intent to hand to the service", intent);
		if (service == null) {
			service = Robolectric.buildService(VLService.class, intent).create();
			running.add(service);
		}
		return service.withIntent(intent).startCommand(0, 1);
	}

	static void stop(ServiceController<VLService> service) {
		running.remove(service);
		service.destroy();
	}

	static void stopAll() {
		while (!running.isEmpty()) stop(running.get(0));
	}

	static Notification posted() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	static String title() {
		Notification n = posted();
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	/** Whether VLService persisted this locked level for the stream. */
	static boolean persistedIs(int stream, int level) {
		try {
			return new JSONObject(settings().getString("PersistedVolumeLevels", "{}")).getJSONObject("" + stream).getInt("streamVolume") == level;
		} catch (JSONException e) {
			return false;
		}
	}

	/** Takes the service intents sent so far and returns the one carrying the extra, or null. */
	static Intent sent(String extra) {
		Intent found = null;
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
			if (i.hasExtra(extra)) found = i;
		}
		return found;
	}

	static int level(int stream) { return audio().getStreamVolume(stream); }

	static void setLevel(int stream, int level) { audio().setStreamVolume(stream, level, 0); }

	/** Polls, running the main looper, until the condition holds; fails after 20 seconds. */
	static void waitFor(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets a few timer ticks pass, for checks that something does not happen. */
	static void ticks() {
		long end = System.currentTimeMillis() + 2500;
		waitFor("ticks", () -> System.currentTimeMillis() >= end);
	}
}
