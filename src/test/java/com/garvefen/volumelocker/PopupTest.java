/*
 * Robolectric tests of the popup path. With NotificationPopup on, an alarm change makes VLService
 * start PopupActivity, which the test builds from that intent and binds to the running service.
 * The tests then press its buttons and back key and rotate it. The Save or Revert intents the
 * popup sends are handed to the service with Phone.hand, because Robolectric only records started
 * services. Phone.startLocker sets every stream to 5 first, so 5 is the level a revert must bring
 * back. tearDown destroys every started service so timers do not carry over into the next test.
 */
package com.garvefen.volumelocker;

import static com.garvefen.volumelocker.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
	private static final int ALARM = AudioManager.STREAM_ALARM;
	/**
	 * Kept as a field so popUp can bind the popup to the very service instance the test started.
	 */
	private ServiceController<VLService> service;

	@After
	public void tearDown() { stopAll(); }

	/** Changes the alarm level and opens the popup that the service starts, bound to the service. */
	private ActivityController<PopupActivity> popUp(int level) {
		setLevel(ALARM, level);
		Intent[] started = new Intent[1];
		// getNextStartedActivity consumes the queue. The one-element array carries the intent out
		// of the lambda, which cannot assign a local.
		waitFor("popup started", () -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
		assertEquals(PopupActivity.class.getName(), started[0].getComponent().getClassName());
		// Counter is the timeout in seconds, here 60 from NotificationTimeout, and Changed names
		// the changed streams as the popup shows them.
		assertEquals(60, started[0].getIntExtra("Counter", 0));
		assertEquals("Alarm", started[0].getStringExtra("Changed"));
		// Registers this service's binder for bindService, so the popup's bind reaches this
		// instance and receives its callbacks.
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), VLService.class), service.get().onBind(started[0]));
		ActivityController<PopupActivity> popup = Robolectric.buildActivity(PopupActivity.class, started[0]).setup();
		assertEquals("Alarm", text(popup, R.id.PopupChangedValuesTextView));
		return popup;
	}

	private static String text(ActivityController<PopupActivity> popup, int id) {
		return ((TextView) popup.get().findViewById(id)).getText().toString();
	}

	private static boolean countdownBelow(ActivityController<PopupActivity> popup, int seconds) {
		String shown = text(popup, R.id.PopupCountdownTextView);
		// The countdown reads like "58s": the trailing "s" is cut and 58 is compared, 58 < 59.
		return Integer.parseInt(shown.substring(0, shown.length() - 1)) < seconds;
	}

	@Test
	public void popupCountsDownLiveSurvivesRotationAndSaves() {
		service = startLocker("NotificationPopup", true, "NotificationTimeout", 60);
		ActivityController<PopupActivity> popup = popUp(3);
		assertEquals("60s", text(popup, R.id.PopupCountdownTextView));
		waitFor("live countdown", () -> countdownBelow(popup, 59));

		String shown = text(popup, R.id.PopupCountdownTextView);
		// recreate stands for a rotation. The new activity must show the same seconds, and the old
		// one's destruction must not send a revert.
		popup.recreate();
		assertEquals(shown, text(popup, R.id.PopupCountdownTextView));
		assertNull("a rotation does not revert", sent("RevertVolumeLevelChanges"));
		// For a shown "57s" this waits for 56 or below, which proves the callbacks now reach the
		// recreated popup.
		waitFor("updates reach the new popup", () -> countdownBelow(popup, Integer.parseInt(shown.replace("s", ""))));

		popup.get().findViewById(R.id.PopupSaveChangesButton).performClick();
		assertTrue(popup.get().isFinishing());
		// sent consumes the queued service intents and returns the last one with the extra. The
		// test hands it on itself.
		hand(service, sent("SaveVolumeLevelChanges"));
		popup.pause().stop().destroy();
		// Destroying the popup after a save must not also send a revert.
		assertNull("no revert after save", sent("RevertVolumeLevelChanges"));
		waitFor("saved", () -> persistedIs(ALARM, 3));
		assertEquals(3, level(ALARM));
	}

	@Test
	public void revertAndBackRestoreTheOldLevel() {
		service = startLocker("NotificationPopup", true, "NotificationTimeout", 60);
		ActivityController<PopupActivity> popup = popUp(3);
		popup.get().findViewById(R.id.PopupRevertChangesButton).performClick();
		assertTrue(popup.get().isFinishing());
		hand(service, sent("RevertVolumeLevelChanges"));
		popup.pause().stop().destroy();
		waitFor("reverted", () -> level(ALARM) == 5);

		popup = popUp(2);
		// Back must work like Revert. The intent is taken only after destroy, so it counts whether
		// the back press or the teardown sends it.
		popup.get().onBackPressed();
		popup.pause().stop().destroy();
		hand(service, sent("RevertVolumeLevelChanges"));
		waitFor("reverted on back", () -> level(ALARM) == 5);
	}

	@Test
	public void serviceClosesThePopupWithoutRevert() {
		service = startLocker("NotificationPopup", true, "NotificationTimeout", 60);
		ActivityController<PopupActivity> popup = popUp(3);
		// Putting the level back to 5 ends the change, so the service closes the popup itself, and
		// that close must not send a revert.
		setLevel(ALARM, 5);
		waitFor("terminated", () -> popup.get().isFinishing());
		popup.pause().stop().destroy();
		assertNull(sent("RevertVolumeLevelChanges"));
	}

	@Test
	public void musicIsUnlockedWhileHeadphonesAreIn() {
		service = startLocker("LockMusicVolume", true, "DisableMusicVolumeLockWhileHeadphonesIn", true);
		// The plug broadcast reaches HeadphonesBroadcastReceiver. The start intent it sends is
		// then handed to the service by hand.
		app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		waitFor("headphones reported", () -> shadowOf(app()).peekNextStartedService() != null);
		hand(service, shadowOf(app()).getNextStartedService());
		// Music is unlocked while headphones are in, so raising it to 9 must start no countdown
		// during the ticks.
		setLevel(AudioManager.STREAM_MUSIC, 9);
		ticks();
		assertNull(posted());

		app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		waitFor("headphones reported", () -> shadowOf(app()).peekNextStartedService() != null);
		hand(service, shadowOf(app()).getNextStartedService());
		// Unplugging locks music again, so the change to 9 made earlier is now counted.
		waitFor("music counted", () -> posted() != null);
	}
}
