/*
 * Robolectric tests of VLService's locking loop. Each test starts through Phone.startLocker, so
 * every stream begins at 5 and the captured levels are already in the settings. A test changes
 * levels through AudioManager, then polls the notification with id 1, the stream levels and the
 * persisted JSON, because the service acts on timer ticks and not at once. Shadowed keyguard,
 * telephony, camera and activity-manager state drives each suspension. Intents sent by the service
 * or its activities are handed back with Phone.hand, and tearDown destroys every started service.
 */
package com.garvefen.volumelocker;

import static com.garvefen.volumelocker.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.KeyguardManager;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.garvefen.volumelocker.receiver.VolumeLockerWidgetProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private static final int ALARM = AudioManager.STREAM_ALARM;

	@After
	public void tearDown() { stopAll(); }

	private static String text() {
		// EXTRA_TEXT of the countdown notification names the changed streams, for example "Tap to
		// save. Changed: Alarm".
		return String.valueOf(posted().extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void notificationCountsDownAndRevertsLockedStreamsOnly() {
		startLocker("NotificationTimeout", 2);
		setLevel(ALARM, 3);
		// Music is not locked by default, so its 9 must survive the revert that restores only the
		// alarm.
		setLevel(AudioManager.STREAM_MUSIC, 9);
		waitFor("notification", () -> "Reverting in 2 seconds".equals(title()));
		assertEquals("Tap to save. Changed: Alarm", text());
		// With a timeout of 2 the title counts down from 2 to 1. Then the notification goes away
		// and the alarm is back at 5.
		waitFor("countdown", () -> "Reverting in 1 seconds".equals(title()));
		waitFor("revert", () -> level(ALARM) == 5 && posted() == null);
		assertEquals(9, level(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void puttingTheLevelBackEndsTheCountdown() {
		startLocker();
		setLevel(ALARM, 3);
		waitFor("notification", () -> "Reverting in 30 seconds".equals(title()));
		setLevel(ALARM, 5);
		// Setting the alarm back to 5 by hand leaves nothing different from the lock, so the
		// countdown ends. The ticks then check it does not return.
		waitFor("countdown ended", () -> posted() == null);
		ticks();
		assertNull(posted());
	}

	@Test
	public void zeroTimeoutRevertsAtOnce() {
		// A timeout of 0 reverts without ever showing the countdown notification.
		startLocker("NotificationTimeout", 0);
		setLevel(ALARM, 1);
		waitFor("revert", () -> level(ALARM) == 5);
		assertNull(posted());
	}

	@Test
	public void savingFromTheNotificationKeepsTheNewLevel() throws Exception {
		ServiceController<VLService> service = startLocker();
		setLevel(ALARM, 3);
		waitFor("notification", () -> posted() != null);
		// The notification's tap opens CommitVolumes, built here from its saved intent. It
		// finishes at once and sends a service intent that the test hands over.
		Intent tapped = shadowOf(posted().contentIntent).getSavedIntent();
		CommitVolumes commit = Robolectric.buildActivity(CommitVolumes.class, tapped).setup().get();
		assertTrue(commit.isFinishing());
		hand(service, shadowOf(app()).getNextStartedService());
		waitFor("saved", () -> persistedIs(ALARM, 3));
		ticks();
		// After the save, 3 is the locked level, so no new countdown follows.
		assertNull(posted());
		assertEquals(3, level(ALARM));
	}

	@Test
	public void otherAppsOverrideOnlyWhenAllowed() {
		// IgnoreChangeReceived asks the service to take the change that follows as the new locked
		// level. AllowOtherAppsToOverride decides whether the request is honoured.
		Intent override = new Intent("com.garvefen.volumelocker.aidl.IVLService").putExtra("IgnoreChangeReceived", true);
		ServiceController<VLService> service = startLocker("NotificationTimeout", 1);
		hand(service, override);
		setLevel(ALARM, 3);
		// Overrides are allowed by default, so the change to 3 is persisted with no countdown.
		waitFor("accepted", () -> persistedIs(ALARM, 3));
		assertNull(posted());
		stop(service);

		service = startLocker("NotificationTimeout", 1, "AllowOtherAppsToOverride", false);
		hand(service, override);
		setLevel(ALARM, 2);
		// With overrides off, the same intent is ignored and the change is reverted after the
		// one-second timeout.
		waitFor("reverted", () -> level(ALARM) == 5);
	}

	@Test
	public void persistedLevelsComeBackAfterARestart() {
		// PersistVolumeLevels is on by default, so the captured 5 is stored. The alarm is then set
		// to 2 while no service runs.
		ServiceController<VLService> service = startLocker("NotificationTimeout", 0);
		stop(service);
		setLevel(ALARM, 2);
		// The new service goes by the persisted levels rather than the current 2, so it writes 5
		// back.
		hand(null, new Intent(app(), VLService.class));
		waitFor("persisted level written back", () -> level(ALARM) == 5);
	}

	@Test
	public void trayIconFollowsItsSetting() {
		ServiceController<VLService> service = startLocker();
		// The foreground notification's tap opens Main.
		Notification tray = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(Main.class.getName(), shadowOf(tray.contentIntent).getSavedIntent().getComponent().getClassName());
		stop(service);

		service = startLocker("ServiceTrayIcon", false);
		// With ServiceTrayIcon off, no foreground notification is set.
		assertNull(shadowOf(service.get()).getLastForegroundNotification());
	}

	@Test
	public void widgetShowsWhetherTheLockerRuns() {
		// createWidget runs the provider's update, which shows Off because EnableVLS is still
		// unset.
		int id = shadowOf(AppWidgetManager.getInstance(app())).createWidget(VolumeLockerWidgetProvider.class, R.layout.widget);
		TextView view = (TextView) shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
		assertEquals("Off", view.getText().toString());
		ServiceController<VLService> service = startLocker();
		// The label follows the running service. Stopping it shows Off even though EnableVLS stays
		// true.
		assertEquals("Locked", view.getText().toString());
		stop(service);
		assertEquals("Off", view.getText().toString());
	}

	// The suspensions that VLService codes.

	@Test
	public void screenStateSuspendsTheLock() {
		KeyguardManager keyguard = (KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE);
		// Mode 1 suspends the lock while the keyguard is in restricted input mode. Mode 2, below,
		// suspends it while unlocked, and with the auto-save box on, changes made then become the
		// locked levels.
		ServiceController<VLService> service = startLocker("DisableWhileScreenIs", 1);
		shadowOf(keyguard).setinRestrictedInputMode(true);
		setLevel(ALARM, 3);
		ticks();
		assertNull("not counted while locked", posted());
		shadowOf(keyguard).setinRestrictedInputMode(false);
		// The change made while the screen was locked is still pending and is counted once it
		// unlocks.
		waitFor("counted once unlocked", () -> posted() != null);
		stop(service);

		startLocker("DisableWhileScreenIs", 2, "DisableWhileScreenIsAutoSaveChanges", true);
		ticks();
		setLevel(ALARM, 2);
		waitFor("auto-saved while unlocked", () -> persistedIs(ALARM, 2));
		ticks();
		assertNull(posted());
		assertEquals(2, level(ALARM));
	}

	@Test
	public void ringingAndCallsSuspendTheirStreams() {
		TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		// The phone is ringing before the service starts. Ringer, voice-call and DTMF changes made
		// during the call wait until it ends.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		startLocker("LockVoiceCallVolume", true, "LockDTMFVolume", true);
		setLevel(AudioManager.STREAM_RING, 2);
		setLevel(AudioManager.STREAM_VOICE_CALL, 2);
		setLevel(AudioManager.STREAM_DTMF, 2);
		ticks();
		assertNull(posted());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		waitFor("counted after the call", () -> posted() != null);
		// All three changes made during the call are counted together once the phone is idle,
		// named in this order.
		assertEquals("Tap to save. Changed: Ringer, Voice call, DTMF", text());
	}

	/** A camera that another app holds: opening it fails, as on a phone. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		/**
		 * Flipped by the test while the service keeps trying the camera, so it is volatile.
		 */
		static volatile boolean busy = true;
		static final AtomicInteger freeOpens = new AtomicInteger();

		@Implementation
		protected static Camera open(int cameraId) {
			// Failing to open, as a camera held by another app does, is how the service sees the
			// camera as in use.
			if (busy) throw new RuntimeException("Fail to connect to camera service");
			freeOpens.incrementAndGet();
			return ShadowCamera.open(cameraId);
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void cameraInUseAndItsDelaySuspendTheLock() {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		startLocker();
		setLevel(ALARM, 3);
		ticks();
		assertNull(posted());
		BusyCamera.busy = false;
		waitFor("counted after the delay", () -> posted() != null);
		// Per the assertion message, the camera opens once per tick: two ticks of delay after it
		// frees, then the tick that counts, three opens in all.
		assertEquals("two ticks of delay, then counted", 3, BusyCamera.freeOpens.get());
	}

	/** The system hands each caller its own list; the host's shared one would be cleared by VLService. */
	@Implements(ActivityManager.class)
	public static class FreshListsActivityManager extends ShadowActivityManager {
		/**
		 * Returns a copy, so the service clearing its list does not empty the one set by
		 * setServices, which later ticks read again.
		 */
		@Implementation
		protected List<RunningServiceInfo> getRunningServices(int maxNum) {
			return new ArrayList<>(super.getRunningServices(maxNum));
		}

		@Implementation
		protected List<RunningAppProcessInfo> getRunningAppProcesses() {
			List<RunningAppProcessInfo> processes = super.getRunningAppProcesses();
			// A null process list from the host stays null instead of being copied.
			return processes == null ? null : new ArrayList<>(processes);
		}
	}

	@Test
	@Config(shadows = FreshListsActivityManager.class)
	public void navigationBedsideAndVoiceAppsSuspendTheLock() {
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		// A navigation service, a bedside service and a voice app, each known to the service by
		// the package and class strings set here.
		RunningServiceInfo navigation = new RunningServiceInfo();
		navigation.process = "com.google.android.apps.maps:driveabout";
		navigation.service = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.driveabout.app.NavigationService");
		RunningServiceInfo bedside = new RunningServiceInfo();
		bedside.process = "net.geekherd.bedsidepro2";
		bedside.service = new ComponentName("net.geekherd.bedsidepro2", "net.geekherd.bedsidepro2.services.NotificationsService");
		RunningAppProcessInfo voice = new RunningAppProcessInfo("com.google.android.apps.googlevoice", 1, null);
		voice.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

		shadowOf(am).setServices(Collections.singletonList(navigation));
		startLocker("DisableDuringBedside", true);
		setLevel(ALARM, 3);
		ticks();
		assertNull("navigation", posted());
		// With DisableDuringBedside on, the bedside service also suspends the lock.
		shadowOf(am).setServices(Collections.singletonList(bedside));
		ticks();
		assertNull("bedside", posted());
		shadowOf(am).setServices(Collections.emptyList());
		shadowOf(am).setProcesses(Collections.singletonList(voice));
		ticks();
		assertNull("voice app in the foreground", posted());
		// Sending the voice app to the background lifts the last suspension, so the pending alarm
		// change is counted.
		voice.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		waitFor("counted once none runs in front", () -> posted() != null);
	}

	@Test
	public void silentModeIsSavedAutomatically() {
		startLocker("AutoSaveSilentMode", true);
		AudioManager audio = audio();
		// With AutoSaveSilentMode on, silent mode with ring and notification at 0 is kept, neither
		// counted nor reverted.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		setLevel(AudioManager.STREAM_RING, 0);
		setLevel(AudioManager.STREAM_NOTIFICATION, 0);
		ticks();
		assertNull(posted());
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertEquals(0, level(AudioManager.STREAM_RING));
	}
}
