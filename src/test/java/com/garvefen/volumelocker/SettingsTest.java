/*
 * Robolectric tests of the settings screens. Main is launched as the launcher would open it, and
 * one header is tapped to show a VLPreferenceFragment. Rows are then tapped, or list dialogs
 * picked, through the shadow list view and dialog. Each test checks what the screen wrote to the
 * "Settings" preferences, where list values are stored as ints and not strings. It also checks
 * that a change made while enabled stops VLService and starts it again. The index constants give
 * the header positions, which the first test pins by title.
 */
package com.garvefen.volumelocker;

import static com.garvefen.volumelocker.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garvefen.volumelocker.fragments.VLPreferenceFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Positions of Main's headers, in the order the launcher test asserts their titles.
	 */
	private static final int ENABLE = 0, LOCKED = 1, NOTIFICATION = 2, DISABLE_DURING = 3, SERVICE = 4, ABOUT = 5;
	private Main main;

	@After
	public void tearDown() { stopAll(); }

	/** Main as the launcher opens it. */
	private Main launch() {
		// Using the package's launch intent also checks that Main is the activity the launcher
		// opens.
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		main = Robolectric.buildActivity(Main.class, launcher).setup().get();
		return main;
	}

	/** Taps one of Main's entries, which shows its settings screen in Main. */
	private VLPreferenceFragment open(int entry) {
		shadowOf(launch().getListView()).performItemClick(entry);
		// Showing the fragment is posted to the main looper, so the looper runs before the
		// fragment is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Expects the screen just opened as the first fragment of Main.
		return (VLPreferenceFragment) main.getFragmentManager().getFragments().get(0);
	}

	/** Taps a preference's row, as a finger would. */
	private static void tap(VLPreferenceFragment fragment, String key) {
		ListView list = fragment.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Finds the row by key rather than position, so added rows do not shift the taps. A
			// missing key fails the test.
			if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		fail("no row " + key);
	}

	/** Taps a list preference and, once its dialog shows, picks one of its entries. */
	private static void pick(VLPreferenceFragment fragment, String key, int entry) {
		tap(fragment, key);
		shadowOf(Looper.getMainLooper()).idle();
		// clickOnItem counts the dialog's entries from 0, so entry 4 is the fifth.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static CheckBoxPreference box(VLPreferenceFragment fragment, String key) {
		return (CheckBoxPreference) fragment.findPreference(key);
	}

	private static String list(VLPreferenceFragment fragment, String key) {
		return ((ListPreference) fragment.findPreference(key)).getValue();
	}

	private static void assertRestarted() {
		// Both queues are consumed, so each check sees only the stop and start caused by the
		// latest change.
		assertNotNull(shadowOf(app()).getNextStoppedService());
		assertEquals(VLService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void launcherOpensMainWhichStartsTheLockerWhenEnabled() {
		ListAdapter entries = launch().getListView().getAdapter();
		String[] titles = new String[entries.getCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = ((PreferenceActivity.Header) entries.getItem(i)).getTitle(main.getResources()).toString();
		}
		assertArrayEquals(new String[] {"Enable or disable", "Locked volumes", "Notification", "Disable during", "Service", "About"}, titles);
		// EnableVLS defaults to false, so Main starts nothing on a fresh install.
		assertNull("disabled on a fresh install", shadowOf(app()).getNextStartedService());

		settings().edit().putBoolean("EnableVLS", true).commit();
		launch();
		assertEquals(VLService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void enablingStartsAndDisablingStopsTheLocker() {
		setLevel(AudioManager.STREAM_ALARM, 5);
		VLPreferenceFragment fragment = open(ENABLE);
		// The box starts unchecked because nothing is stored yet.
		assertFalse(box(fragment, "EnableVLS").isChecked());
		tap(fragment, "EnableVLS");
		assertTrue(settings().getBoolean("EnableVLS", false));
		// Enabling stops the service before starting it. The recorded start intent is handed to a
		// new controller, since Robolectric does not run it.
		assertNotNull(shadowOf(app()).getNextStoppedService());
		ServiceController<VLService> service = hand(null, shadowOf(app()).getNextStartedService());
		waitFor("levels captured", () -> settings().contains("PersistedVolumeLevels"));
		setLevel(AudioManager.STREAM_ALARM, 2);

		tap(fragment, "EnableVLS");
		assertFalse(settings().getBoolean("EnableVLS", true));
		assertNotNull(shadowOf(app()).getNextStoppedService());
		assertNull("left stopped", shadowOf(app()).getNextStartedService());
		stop(service);
		// Destroying the service puts back the level it had locked, 5, although it was disabled
		// before any countdown reverted the 2.
		assertEquals(5, level(AudioManager.STREAM_ALARM));
	}

	@Test
	public void lockedVolumesScreenStoresEachBox() {
		settings().edit().putBoolean("EnableVLS", true).commit();
		VLPreferenceFragment fragment = open(LOCKED);
		// Drops the start Main made on launch, so assertRestarted sees only the one the tap
		// causes.
		shadowOf(app()).clearStartedServices();
		assertTrue(box(fragment, "LockAlarmVolume").isChecked());
		assertFalse(box(fragment, "LockMusicVolume").isChecked());
		// Per the message, the DTMF box stays usable because AudioManager has STREAM_DTMF.
		assertTrue("AudioManager has STREAM_DTMF", box(fragment, "LockDTMFVolume").isEnabled());
		tap(fragment, "LockMusicVolume");
		assertTrue(settings().getBoolean("LockMusicVolume", false));
		assertTrue(box(fragment, "LockMusicVolume").isChecked());
		assertRestarted();
	}

	@Test
	public void notificationScreenStoresListsAsTheirTypes() {
		startLocker();
		VLPreferenceFragment fragment = open(NOTIFICATION);
		// The list preferences hold strings, while the stored settings checked below are ints and
		// booleans.
		assertEquals("0", list(fragment, "NotificationPopup"));
		assertEquals("30", list(fragment, "NotificationTimeout"));
		assertEquals("2", list(fragment, "NotificationLEDColor"));
		pick(fragment, "NotificationPopup", 1);
		// Entry 4 of the timeout list stores 60 seconds.
		pick(fragment, "NotificationTimeout", 4);
		// Entry 5 of the LED colour list stores 5.
		pick(fragment, "NotificationLEDColor", 5);
		// Vibrate is on by default, so one tap turns it off.
		tap(fragment, "NotificationVibrate");
		assertTrue(settings().getBoolean("NotificationPopup", false));
		assertEquals(60, settings().getInt("NotificationTimeout", 0));
		assertEquals(5, settings().getInt("NotificationLEDColor", 0));
		assertFalse(settings().getBoolean("NotificationVibrate", true));
		// Unlike the EnableVLS write, these changes keep the persisted levels across the restart.
		assertTrue("the locked levels are kept", persistedIs(AudioManager.STREAM_ALARM, 5));
		assertRestarted();
	}

	@Test
	public void ringtoneEntryStoresThePickedSound() {
		settings().edit().putBoolean("EnableVLS", true).commit();
		VLPreferenceFragment fragment = open(NOTIFICATION);
		// Tapping the ringtone row starts the system ringtone picker for a result instead of
		// opening a dialog.
		tap(fragment, "NotificationRingtoneURI");
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		// The picked sound is stored as its URI string.
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
		assertEquals(sound.toString(), settings().getString("NotificationRingtoneURI", null));

		tap(fragment, "NotificationRingtoneURI");
		picker = shadowOf(main).getNextStartedActivityForResult().intent;
		// Reopening passes the stored sound to the picker as its current choice.
		assertEquals(sound, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
		// A result with no picked URI replaces the stored sound with an empty string.
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent());
		assertEquals("silent", "", settings().getString("NotificationRingtoneURI", null));
	}

	@Test
	public void disableDuringScreenEnablesAutoSaveWithTheScreenState() {
		settings().edit().putBoolean("EnableVLS", true).commit();
		VLPreferenceFragment fragment = open(DISABLE_DURING);
		assertEquals("0", list(fragment, "DisableWhileScreenIs"));
		// The auto-save box is greyed out while the screen-state list is 0, and becomes usable
		// once a state is picked.
		assertFalse(box(fragment, "DisableWhileScreenIsAutoSaveChanges").isEnabled());
		pick(fragment, "DisableWhileScreenIs", 1);
		assertEquals(1, settings().getInt("DisableWhileScreenIs", 0));
		assertTrue(box(fragment, "DisableWhileScreenIsAutoSaveChanges").isEnabled());
		// Camera usage is on by default, so one tap stores false.
		tap(fragment, "DisableDuringCameraUsage");
		assertFalse(settings().getBoolean("DisableDuringCameraUsage", true));
		assertRestarted();
	}

	@Test
	public void serviceScreenStoresEachBox() {
		settings().edit().putBoolean("EnableVLS", true).commit();
		VLPreferenceFragment fragment = open(SERVICE);
		assertTrue(box(fragment, "PersistVolumeLevels").isChecked());
		assertFalse(box(fragment, "AutoSaveSilentMode").isChecked());
		tap(fragment, "AllowOtherAppsToOverride");
		assertFalse(settings().getBoolean("AllowOtherAppsToOverride", true));
		assertRestarted();
	}

	@Test
	public void aboutOpensAndCloses() {
		// About is a header that starts AboutScreen as its own activity rather than showing a
		// fragment in Main.
		shadowOf(launch().getListView()).performItemClick(ABOUT);
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutScreen.class.getName(), about.getComponent().getClassName());
		AboutScreen screen = Robolectric.buildActivity(AboutScreen.class, about).setup().get();
		screen.findViewById(R.id.aboutScreenClose).performClick();
		assertTrue(screen.isFinishing());
	}

	// The rules that the screens rest on.

	@Test
	public void everythingButTheEnableBoxIsGreyedOutWhileDisabled() {
		// Only the enable box stays usable, so the locker can still be turned on.
		assertTrue(box(open(ENABLE), "EnableVLS").isEnabled());
		for (int entry : new int[] {LOCKED, NOTIFICATION, DISABLE_DURING, SERVICE}) {
			PreferenceScreen prefs = open(entry).getPreferenceScreen();
			for (int i = 0; i < prefs.getPreferenceCount(); i++) {
				// Uses the key as the failure message to name the row that is not greyed out.
				assertFalse(prefs.getPreference(i).getKey(), prefs.getPreference(i).isEnabled());
			}
		}
		tap(open(LOCKED), "LockMusicVolume");
		// A tap on a greyed-out row changes nothing in the settings.
		assertFalse("a greyed-out box stores nothing", settings().contains("LockMusicVolume"));
	}

	@Test
	public void aListValueThatIsNotANumberIsNotStored() {
		// Starts with a stored value that enables the auto-save box, so greying it out later shows
		// the bad value was handled.
		settings().edit().putBoolean("EnableVLS", true).putInt("DisableWhileScreenIs", 1).commit();
		VLPreferenceFragment fragment = open(DISABLE_DURING);
		assertTrue(box(fragment, "DisableWhileScreenIsAutoSaveChanges").isEnabled());
		// Calls the change listener directly with text the dialog cannot produce. The stored 1
		// stays, yet the dependent box is greyed out.
		fragment.onPreferenceChange(fragment.findPreference("DisableWhileScreenIs"), "often");
		assertEquals(1, settings().getInt("DisableWhileScreenIs", 0));
		assertFalse(box(fragment, "DisableWhileScreenIsAutoSaveChanges").isEnabled());
	}
}
