/*
 * Shows one of several settings screens, chosen by the "resource" fragment argument, and keeps its
 * controls in step with values held by PreferencesHelper. onCreate inflates the XML screen whose
 * name matches that argument. restoreSettings then fills the matching controls and registers this
 * fragment as their listener. Each later change goes through onPreferenceChange, which stores the
 * value under the control's key, commits it and restarts the service. The ringtone entry instead
 * opens the system picker, whose answer is saved in onActivityResult. The stored EnableVLS flag
 * decides whether most controls are enabled.
 */
package com.garvefen.volumelocker.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.garvefen.volumelocker.helper.PreferencesHelper;
import com.garvefen.volumelocker.util.ServiceUtils;

/**
 * Serves as both change and click listener, but only for controls that restoreSettings registers
 * on the current screen.
 */
public class VLPreferenceFragment extends PreferenceFragment
implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	private static final String TAG = "VLPreferenceFragment";
	/**
	 * Each of these names is both the XML resource to inflate and the branch restoreSettings
	 * takes; a name matching none of them fills no controls.
	 */
	private static final String RESOURCE_PREFERENCE_LOCKED_SETTINGS = "preference_locked_settings";
	private static final String RESOURCE_PREFERENCE_NOTIFICATION_SETTINGS = "preference_notification_settings";
	private static final String RESOURCE_PREFERENCE_DISABLE_DURING_SETTINGS = "preference_disable_during_settings";
	private static final String RESOURCE_PREFERENCE_SERVICE_SETTINGS = "preference_service_settings";
	private static final String RESOURCE_PREFERENCE_ENABLE_DISABLE_SETTINGS = "preference_enable_disable_settings";
	private static final String TYPE_XML = "xml";
	/**
	 * Request code for the ringtone picker; onActivityResult ignores results carrying any other
	 * code.
	 */
	private static final int RINGTONE_SELECTION = 123;
	/**
	 * Looked up by reflection on the AudioManager class, not read as a constant, so a missing
	 * field is found at run time.
	 */
	private static final String STREAM_DTMF = "STREAM_DTMF";
	private String resourceName = null;
	/**
	 * Shared by every callback below; it is only set in onCreate, so listeners work only after
	 * onCreate has run.
	 */
	private PreferencesHelper pHelper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same string picks the XML file here and the branch in restoreSettings, so the two
		// stay matched by name.
		this.resourceName = getArguments().getString("resource");
		// getIdentifier looks the name up among this package's xml resources and returns 0 when
		// none exists.
		int res = getActivity().getResources().getIdentifier(this.resourceName, TYPE_XML, getActivity().getPackageName());
		addPreferencesFromResource(res);

		this.pHelper = new PreferencesHelper(getActivity(), true);

		// Must follow addPreferencesFromResource and the helper's creation, since findPreference
		// needs the inflated screen and every read goes through pHelper.
		restoreSettings(this.resourceName);
	}

	/**
	 * Each key passed to findPreference must exist in the inflated XML, because the result is cast
	 * and used without a null check; the same key is later the storage key in onPreferenceChange.
	 */
	private void restoreSettings(String resourceName) {
		CheckBoxPreference checkbox = null;
		ListPreference listPreference = null;
		Preference preference = null;

		// Read once and used to enable or disable nearly every control below, so switching the
		// service off greys out the dependent settings.
		boolean enableVLSChecked = this.pHelper.getEnableVLS();

		if (resourceName.equals(RESOURCE_PREFERENCE_ENABLE_DISABLE_SETTINGS)) {
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("EnableVLS");
			checkbox.setOnPreferenceChangeListener(this);
			// This checkbox is never disabled, so the master switch stays usable whatever its
			// stored value.
			checkbox.setChecked(enableVLSChecked);
		} else if (resourceName.equals(RESOURCE_PREFERENCE_LOCKED_SETTINGS)) {
			boolean lockAlarmVolumeChecked = this.pHelper.getLockAlarmVolume();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("LockAlarmVolume");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(lockAlarmVolumeChecked);
			checkbox.setEnabled(enableVLSChecked);

			boolean lockMusicVolumeChecked = this.pHelper.getLockMusicVolume();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("LockMusicVolume");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(lockMusicVolumeChecked);
			checkbox.setEnabled(enableVLSChecked);

			boolean disableMusicVolumeLockWhileHeadphonesInChecked = this.pHelper.getDisableMusicVolumeLockWhileHeadphonesIn();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("DisableMusicVolumeLockWhileHeadphonesIn");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(disableMusicVolumeLockWhileHeadphonesInChecked);
			checkbox.setEnabled(enableVLSChecked);

			boolean lockNotificationVolumeChecked = this.pHelper.getLockNotificationVolume();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("LockNotificationVolume");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(lockNotificationVolumeChecked);
			checkbox.setEnabled(enableVLSChecked);

			boolean lockRingerVolumeChecked = this.pHelper.getLockRingerVolume();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("LockRingerVolume");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(lockRingerVolumeChecked);
			checkbox.setEnabled(enableVLSChecked);

			boolean disableRingerVolumeLockWhileRingingChecked = this.pHelper.getDisableRingerVolumeLockWhileRinging();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("DisableRingerVolumeLockWhileRinging");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(disableRingerVolumeLockWhileRingingChecked);
			checkbox.setEnabled(enableVLSChecked);

			boolean lockSystemVolumeChecked = this.pHelper.getLockSystemVolume();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("LockSystemVolume");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(lockSystemVolumeChecked);
			checkbox.setEnabled(enableVLSChecked);

			boolean lockDTMFChecked = this.pHelper.getLockDTMFVolume();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("LockDTMFVolume");
			checkbox.setOnPreferenceChangeListener(this);
			// Unlike its neighbours, this box gets its enabled state from the reflection check
			// below rather than straight from EnableVLS.
			checkbox.setChecked(lockDTMFChecked);

			/*
			 * Disable Lock DTMF volume if our phone does not support it.
			 */
			try {
				AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);

				boolean foundAudioField = false;
				/* See if our integer AudioManager.STREAM_DTMF is defined */
				if (audioManager.getClass().getField(STREAM_DTMF) != null) {
					foundAudioField = true;
				}

				// Two steps: first enabled only if the stream exists, then, if it does, narrowed
				// to the EnableVLS state; both must hold for the box to be usable.
				checkbox.setEnabled(foundAudioField);

				if (foundAudioField) {
					checkbox.setEnabled(enableVLSChecked);
				}
			} catch (Exception ex) {
				/* An exception occurred, disable it. */
				checkbox.setEnabled(false);
			}

			boolean lockVoiceCallVolumeChecked = this.pHelper.getLockVoiceCallVolume();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("LockVoiceCallVolume");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(lockVoiceCallVolumeChecked);
			checkbox.setEnabled(enableVLSChecked);

			boolean disableVoiceCallVolumeLockDuringCallChecked = this.pHelper.getDisableVoiceCallVolumeLockDuringCall();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("DisableVoiceCallVolumeLockDuringCall");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(disableVoiceCallVolumeLockDuringCallChecked);
			checkbox.setEnabled(enableVLSChecked);

			boolean disableDTMFVolumeLockDuringCallChecked = this.pHelper.getDisableDTMFVolumeLockDuringCall();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("DisableDTMFVolumeLockDuringCall");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(disableDTMFVolumeLockDuringCallChecked);
			checkbox.setEnabled(enableVLSChecked);
		} else if (resourceName.equals(RESOURCE_PREFERENCE_NOTIFICATION_SETTINGS)) {
			boolean notificationPopup = this.pHelper.getNotificationPopup();
			// The popup setting is stored as a boolean but the list uses string values; true
			// becomes "1" and false "0", and onPreferenceChange maps "1" back to true.
			String val = (notificationPopup ? "1" : "0");

			/* Restore base settings... */
			listPreference = (ListPreference)getPreferenceScreen().findPreference("NotificationPopup");
			listPreference.setOnPreferenceChangeListener(this);
			listPreference.setValue(val);
			listPreference.setEnabled(enableVLSChecked);

			int notificationTimeout = this.pHelper.getNotificationTimeout();
			// Stored integers are shown through string list values, so each number must match one
			// of the list's entry values to appear selected; for example a timeout of 5 must
			// appear as "5".
			val = String.valueOf(notificationTimeout);

			listPreference = (ListPreference)getPreferenceScreen().findPreference("NotificationTimeout");
			listPreference.setOnPreferenceChangeListener(this);
			listPreference.setValue(val);
			listPreference.setEnabled(enableVLSChecked);

			int notificationLEDColor = this.pHelper.getNotificationLEDColor();
			val = String.valueOf(notificationLEDColor);

			listPreference = (ListPreference)getPreferenceScreen().findPreference("NotificationLEDColor");
			listPreference.setOnPreferenceChangeListener(this);
			listPreference.setValue(val);
			listPreference.setEnabled(enableVLSChecked);

			boolean notificationVibrateChecked = this.pHelper.getNotificationVibrate();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("NotificationVibrate");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(notificationVibrateChecked);
			checkbox.setEnabled(enableVLSChecked);

			boolean notificationRingVibrateOnlyUnlockedChecked = this.pHelper.getNotificationRingVibrateOnlyUnlocked();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("NotificationRingVibrateOnlyUnlocked");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(notificationRingVibrateOnlyUnlockedChecked);
			checkbox.setEnabled(enableVLSChecked);

			// This entry gets a click listener instead of a change listener; clicking it opens the
			// ringtone picker and the result is saved in onActivityResult.
			preference = getPreferenceScreen().findPreference("NotificationRingtoneURI");
			preference.setOnPreferenceClickListener(this);
			preference.setEnabled(enableVLSChecked);

		} else if (resourceName.equals(RESOURCE_PREFERENCE_DISABLE_DURING_SETTINGS)) {
			int disableWhileScreenIs = this.pHelper.getDisableWhileScreenIs();
			String val = String.valueOf(disableWhileScreenIs);

			listPreference = (ListPreference)getPreferenceScreen().findPreference("DisableWhileScreenIs");
			listPreference.setOnPreferenceChangeListener(this);
			listPreference.setValue(val);
			listPreference.setEnabled(enableVLSChecked);

			boolean disableWhileScreenIsSaveChanges = this.pHelper.getDisableWhileScreenIsSaveChanges();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("DisableWhileScreenIsAutoSaveChanges");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(disableWhileScreenIsSaveChanges);
			// Auto-save only matters when DisableWhileScreenIs is non-zero; with value 0 the box
			// is disabled regardless of EnableVLS.
			checkbox.setEnabled((disableWhileScreenIs != 0));

			// Only a box already enabled by the screen rule is further gated by EnableVLS; for
			// example value 2 with EnableVLS off leaves it disabled, and value 2 with EnableVLS on
			// leaves it enabled.
			if (checkbox.isEnabled()) {
				checkbox.setEnabled(enableVLSChecked);
			}

			boolean disableDuringCameraUsageChecked = this.pHelper.getDisableDuringCameraUsage();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("DisableDuringCameraUsage");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(disableDuringCameraUsageChecked);
			checkbox.setEnabled(enableVLSChecked);

			boolean disableDuringCameraUsageDelayChecked = this.pHelper.getDisableDuringCameraUsageDelay();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("DisableDuringCameraUsageDelay");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(disableDuringCameraUsageDelayChecked);
			checkbox.setEnabled(enableVLSChecked);

			boolean disableDuringGoogleVoiceChecked = this.pHelper.getDisableDuringGoogleVoice();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("DisableDuringGoogleVoice");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(disableDuringGoogleVoiceChecked);
			checkbox.setEnabled(enableVLSChecked);

			boolean disableDuringGoogleNavigationChecked = this.pHelper.getDisableDuringGoogleNavigation();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("DisableDuringGoogleNavigation");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(disableDuringGoogleNavigationChecked);
			checkbox.setEnabled(enableVLSChecked);

			boolean disableDuringBedsideChecked = this.pHelper.getDisableDuringBedside();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("DisableDuringBedside");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(disableDuringBedsideChecked);
			checkbox.setEnabled(enableVLSChecked);

			boolean disableDuringVlingoChecked = this.pHelper.getDisableDuringVlingo();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("DisableDuringVlingo");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(disableDuringVlingoChecked);
			checkbox.setEnabled(enableVLSChecked);

		} else if (resourceName.equals(RESOURCE_PREFERENCE_SERVICE_SETTINGS)) {
			boolean allowOtherAppsToOverrideChecked = this.pHelper.getAllowOtherAppsToOverride();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("AllowOtherAppsToOverride");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(allowOtherAppsToOverrideChecked);
			checkbox.setEnabled(enableVLSChecked);

			boolean serviceTrayIcon = this.pHelper.getServiceTrayIcon();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("ServiceTrayIcon");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(serviceTrayIcon);
			checkbox.setEnabled(enableVLSChecked);

			boolean autoSaveSilentModeChecked = this.pHelper.getAutoSaveSilentMode();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("AutoSaveSilentMode");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(autoSaveSilentModeChecked);
			checkbox.setEnabled(enableVLSChecked);

			boolean runAtHigherPriorityChecked = this.pHelper.getRunAtHigherPriority();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("RunAtHigherPriority");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(runAtHigherPriorityChecked);
			checkbox.setEnabled(enableVLSChecked);

			boolean persistVolumeLevelsChecked = this.pHelper.getPersistVolumeLevels();
			checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("PersistVolumeLevels");
			checkbox.setOnPreferenceChangeListener(this);
			checkbox.setChecked(persistVolumeLevelsChecked);
			checkbox.setEnabled(enableVLSChecked);
		}
	}

	/**
	 * Builds the system ringtone picker request preloaded with the saved choice; the picked tone
	 * comes back through onActivityResult under RINGTONE_SELECTION.
	 */
	private void callRingtoneSelection() {
		/* Setup intent for Ringtone Selection */
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

		/* Get previously set ringtone uri */
		String strUri = this.pHelper.getNotificationRingtoneURI();

		/* Set currently selected ringtone if one was saved */
		if ((strUri != null) && (strUri.length() > 0)) {
			Uri oldUri = Uri.parse(strUri);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, oldUri);
		}

		/* Setup other intent items */
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		// Lets the picker offer the system default notification sound as its own entry.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, 
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		// Offers a silent entry; picking it returns no URI, which onActivityResult stores as an
		// empty string.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

		/* Start the intent... */
		startActivityForResult(intent, RINGTONE_SELECTION);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Default saved value when the picker returns no URI, e.g. when silent is chosen.
		String ringtoneURI = "";

		Log.d(TAG, "Result found");

		// Only a RESULT_OK answer carrying data for our request code changes the stored URI; a
		// cancelled picker leaves the old value in place.
		if (requestCode == RINGTONE_SELECTION) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

					// Writes are bracketed by edit and commit, the same order onPreferenceChange
					// uses; unlike that method, this path does not restart the service.
					this.pHelper.edit();

					if (uri != null) {
						ringtoneURI = uri.toString();
					}

					this.pHelper.setNotificationRingtoneURI(ringtoneURI);
					this.pHelper.commit();

					Log.d(TAG, "Ringtone URI:" + ringtoneURI);
				} else {
					Log.d(TAG, "Ringtone URI: No data to save?");
				}
			} else {
				Log.d(TAG, "Ringtone URI: Bad result code");
			}
		}
	}

	/**
	 * This method will stop the VolumeLockService service and
	 * then start it again, passing whether the option EnableVLS
	 * is on, so the preferences take effect.
	 */
	private void restartService() {
		Log.d(TAG, "Restarting service...");

		ServiceUtils.stopService(getActivity());

		// With no helper the service is started with the flag false; otherwise it gets the
		// just-committed EnableVLS value.
		ServiceUtils.startService(getActivity(), ((this.pHelper != null) && this.pHelper.getEnableVLS()));
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();

		Log.d(TAG, "Preference changed: " + key);

		this.pHelper.edit();

		if (newValue instanceof String) {
			String val = (String)newValue;

			if (key.equals("NotificationPopup")) {
				// List values arrive as strings; only "1" (in any case) maps to true, any other
				// string stores false.
				this.pHelper.setBoolean(key, val.equalsIgnoreCase("1"));
			} else if (key.equals("NotificationTimeout")
					|| key.equals("NotificationLEDColor")
					|| key.equals("DisableWhileScreenIs")) {
				// numVal stays 0 if parsing fails, so nothing is stored and the auto-save box
				// below is disabled; for "3" it stores 3 and leaves the box enabled.
				int numVal = 0;

				try {
					numVal = Integer.parseInt(val);
					this.pHelper.setInt(key, numVal);
				} catch (NumberFormatException ex) {
					/* Invalid conversion, ignore */
				}

				if (key.equals("DisableWhileScreenIs")) {
					CheckBoxPreference checkbox = (CheckBoxPreference)getPreferenceScreen().findPreference("DisableWhileScreenIsAutoSaveChanges");
					// Updates the dependent checkbox at once, using the same non-zero rule
					// restoreSettings applies when the screen opens.
					checkbox.setEnabled((numVal != 0));
				}
			} else {
				// String values from other keys are stored unchanged under their own key.
				this.pHelper.setString(key, val);
			}
		} else if (newValue instanceof Boolean) {
			// Checkbox changes arrive as Boolean and are stored under the control's key.
			this.pHelper.setBoolean(key, (Boolean)newValue);
		} else {
			// Values of any other type are only logged; the commit and restart below still run.
			Log.d(TAG, "newValue is...? " + newValue.toString());
		}

		this.pHelper.commit();
		// Restarting makes the running service pick up the just-committed value.
		restartService();

		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Only the ringtone entry registers this click listener, so any click here opens the
		// picker; returning false leaves the click marked as not handled.
		callRingtoneSelection();
		return false;
	}
}
