package com.garvefen.volumelocker.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garvefen.volumelocker.model.VolumeBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the "Settings" SharedPreferences file and can cache reads. All writes must happen between
 * edit() and commit(). A write made with no open editor is logged and dropped, and nothing is
 * persisted until commit().
 */
public class PreferencesHelper {
	/** Logger tag. */
	private static final String TAG = "PreferencesHelper";
	
	/** The key used to access the stored preferences.*/
	private static final String PREFERENCES_NAME = "Settings";

	/** Preference keys. */
	public static final String PREFERENCE_ENABLE_VLS = "EnableVLS";
	public static final String PREFERENCE_LOCK_ALARM_VOLUME = "LockAlarmVolume";
	public static final String PREFERENCE_LOCK_MUSIC_VOLUME = "LockMusicVolume";
	public static final String PREFERENCE_LOCK_VOICE_CALL_VOLUME = "LockVoiceCallVolume";
	public static final String PREFERENCE_DISABLE_VOICE_CALL_VOLUME_LOCK_DURING_CALL = "DisableVoiceCallVolumeLockDuringCall";
	public static final String PREFERENCE_LOCK_SYSTEM_VOLUME = "LockSystemVolume";
	public static final String PREFERENCE_DISABLE_WHILE_SCREEN_IS = "DisableWhileScreenIs";
	public static final String PREFERENCE_SERVICE_TRAY_ICON = "ServiceTrayIcon";
	public static final String PREFERENCE_DISABLE_RINGER_VOLUME_LOCK_WHILE_RINGING = "DisableRingerVolumeLockWhileRinging";
	public static final String PREFERENCE_DISABLE_MUSIC_VOLUME_LOCK_WHILE_HEADPHONES_IN = "DisableMusicVolumeLockWhileHeadphonesIn";
	public static final String PREFERENCE_LOCK_NOTIFICATION_VOLUME = "LockNotificationVolume";
	public static final String PREFERENCE_LOCK_RINGER_VOLUME = "LockRingerVolume";
	public static final String PREFERENCE_DISABLE_DTMF_VOLUME_LOCK_DURING_CALL = "DisableDTMFVolumeLockDuringCall";
	public static final String PREFERENCE_NOTIFICATION_POPUP = "NotificationPopup";
	public static final String PREFERENCE_NOTIFICATION_VIBRATE = "NotificationVibrate";
	public static final String PREFERENCE_LOCK_DTMF_VOLUME = "LockDTMFVolume";
	/**
	 * The stored key string differs from the constant name. Keep the string as it is, or values
	 * already saved under it will no longer be found.
	 */
	public static final String PREFERENCE_DISABLE_WHILE_SCREEN_IS_SAVE_CHANGES = "DisableWhileScreenIsAutoSaveChanges";
	public static final String PREFERENCE_DISABLE_DURING_SCREEN_LOCK = "DisableDuringScreenLock";
	public static final String PREFERENCE_DISABLE_DURING_SCREEN_LOCK_SAVE_CHANGES = "DisableDuringScreenLockSaveChanges";
	public static final String PREFERENCE_AUTO_SAVE_SILENT_MODE = "AutoSaveSilentMode";
	public static final String PREFERENCE_RUN_AT_HIGHER_PRIORITY = "RunAtHigherPriority";
	public static final String PREFERENCE_NOTIFICATION_RINGTONE_URI = "NotificationRingtoneURI";
	public static final String PREFERENCE_DISABLE_DURING_CAMERA_USAGE = "DisableDuringCameraUsage";
	public static final String PREFERENCE_DISABLE_DURING_CAMERA_USAGE_DELAY = "DisableDuringCameraUsageDelay";
	public static final String PREFERENCE_DISABLE_DURING_GOOGLE_VOICE = "DisableDuringGoogleVoice";
	public static final String PREFERENCE_DISABLE_DURING_GOOGLE_NAVIGATION = "DisableDuringGoogleNavigation";
	public static final String PREFERENCE_DISABLE_DURING_VLINGO = "DisableDuringVlingo";
	public static final String PREFERENCE_DISABLE_DURING_BEDSIDE = "DisableDuringBedside";
	public static final String PREFERENCE_ALLOW_OTHER_APPS_TO_OVERRIDE = "AllowOtherAppsToOverride";
	public static final String PREFERENCE_NOTIFICATION_RING_VIBRATE_ONLY_UNLOCKED = "NotificationRingVibrateOnlyUnlocked";
	/**
	 * This is the boolean switch, while PREFERENCE_PERSISTED_VOLUME_LEVELS below holds the JSON
	 * string of saved levels. The two are read with different types.
	 */
	public static final String PREFERENCE_PERSIST_VOLUME_LEVELS = "PersistVolumeLevels";
	/**
	 * Holds one JSON string that is written by setPersistedVolumeLevels and removed by
	 * clearPersistedVolumeLevels and by setBoolean when EnableVLS or PersistVolumeLevels is set.
	 */
	public static final String PREFERENCE_PERSISTED_VOLUME_LEVELS = "PersistedVolumeLevels";
	public static final String PREFERENCE_NOTIFICATION_TIMEOUT = "NotificationTimeout";
	public static final String PREFERENCE_NOTIFICATION_LED_COLOR = "NotificationLEDColor";

	/** the local object of the shared preference object. */
	private final SharedPreferences mPreferences;  

	/** the editor used to store the preferences. */
	private SharedPreferences.Editor mEditor = null;
	
	/** should we cache values locally. */
	private final boolean cache;
	
	/** the cache used to store the string values. */
	private HashMap<String, String> stringCache = null;
	/** the cache used to store the integer values. */
	private HashMap<String, Integer> intCache = null;
	/** the cache used to store the boolean values. */
	private HashMap<String, Boolean> booleanCache = null;
	
	/** 
	 * Gets an instance of the class.
	 * @param ctx - the context to create the preference.
	 * @param cache - whether read values are cached locally.
	 */
	public PreferencesHelper(Context ctx, boolean cache) {
		// MODE_MULTI_PROCESS lets this file be read when it is shared with other processes of the
		// app. The optional cache below still keeps a value once it has been read.
		this.mPreferences = ctx.getSharedPreferences(PreferencesHelper.PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		this.cache = cache;
		// With caching on, a key is read from the file once and then served from memory. Only a
		// write or commit through this same instance removes the entry, so changes made by other
		// instances or processes are not seen until then.
		if(this.cache) {
			this.stringCache = new HashMap<String, String>();
			this.intCache = new HashMap<String, Integer>();
			this.booleanCache = new HashMap<String, Boolean>();
		}
	}

	/**
	 * Allows edits to occur.
	 */
	public void edit() {
		// Only one editor is open at a time. A second edit() keeps the existing editor and its
		// pending changes rather than starting a new one.
		if(this.mEditor == null) {
			this.mEditor = this.mPreferences.edit();
		} else {
			Log.e(PreferencesHelper.TAG, "Editor already opened!");
		}
	}

	/**
	 * Commits changes and closes the editor.
	 */
	public void commit() {
		if(this.mEditor == null) {
			Log.e(PreferencesHelper.TAG, "Editor never opened!");
		} else {
			// commit() writes to disk synchronously on the calling thread.
			this.mEditor.commit();
			// A value read between a setter and this commit was cached from the old file, so the
			// cache is emptied and the next reads see what was just written.
			if(this.cache) {
				this.stringCache.clear();
				this.intCache.clear();
				this.booleanCache.clear();
			}
			// Clearing the field lets the next edit() open a fresh editor. Setters called after
			// this point are logged and dropped until edit() is called again.
			this.mEditor = null;
		}
	}

	/** Gets the enable value from the Shared Preferences. */
	public boolean getEnableVLS() { return this.getValue(PreferencesHelper.PREFERENCE_ENABLE_VLS, false); }
	/** Gets the persist volume levels value from the Shared Preferences. */
	public boolean getPersistVolumeLevels() { return this.getValue(PreferencesHelper.PREFERENCE_PERSIST_VOLUME_LEVELS, true); }
	/** Gets the run at higher priority. */
	public boolean getRunAtHigherPriority() { return this.getValue(PreferencesHelper.PREFERENCE_RUN_AT_HIGHER_PRIORITY, true); }

	/** Gets the value from the Shared Preferences.  */
	public boolean getLockAlarmVolume() { return this.getValue(PreferencesHelper.PREFERENCE_LOCK_ALARM_VOLUME, true); }
	/** Gets the value from the Shared Preferences.  */
	public boolean getLockDTMFVolume() { return this.getValue(PreferencesHelper.PREFERENCE_LOCK_DTMF_VOLUME, false); }
	/** Gets the value from the Shared Preferences.  */
	public boolean getLockMusicVolume() { return this.getValue(PreferencesHelper.PREFERENCE_LOCK_MUSIC_VOLUME, false); }
	/** Gets the value from the Shared Preferences. */
	public boolean getDisableMusicVolumeLockWhileHeadphonesIn() { return this.getValue(PreferencesHelper.PREFERENCE_DISABLE_MUSIC_VOLUME_LOCK_WHILE_HEADPHONES_IN, false); }
	/** Gets the value from the Shared Preferences.  */
	public boolean getLockNotificationVolume() { return this.getValue(PreferencesHelper.PREFERENCE_LOCK_NOTIFICATION_VOLUME, true); }
	/** Gets the value from the Shared Preferences.  */
	public boolean getLockRingerVolume() { return this.getValue(PreferencesHelper.PREFERENCE_LOCK_RINGER_VOLUME, true); }
	/** Gets the value from the Shared Preferences.  */
	public boolean getDisableRingerVolumeLockWhileRinging() { return this.getValue(PreferencesHelper.PREFERENCE_DISABLE_RINGER_VOLUME_LOCK_WHILE_RINGING, true); }
	/** Gets the value from the Shared Preferences.  */
	public boolean getLockSystemVolume() { return this.getValue(PreferencesHelper.PREFERENCE_LOCK_SYSTEM_VOLUME, false); }
	/** Gets the value from the Shared Preferences.  */
	public boolean getServiceTrayIcon() { return this.getValue(PreferencesHelper.PREFERENCE_SERVICE_TRAY_ICON, true); }
	/** Gets the value from the Shared Preferences.  */
	public boolean getLockVoiceCallVolume() { return this.getValue(PreferencesHelper.PREFERENCE_LOCK_VOICE_CALL_VOLUME, false); }
	/** Gets the value from the Shared Preferences.  */
	public boolean getDisableVoiceCallVolumeLockDuringCall() { return this.getValue(PreferencesHelper.PREFERENCE_DISABLE_VOICE_CALL_VOLUME_LOCK_DURING_CALL, true); }
	/** Gets the value from the Shared Preferences. */
	public boolean getDisableDTMFVolumeLockDuringCall() { return this.getValue(PreferencesHelper.PREFERENCE_DISABLE_DTMF_VOLUME_LOCK_DURING_CALL, true); }
	/** Gets the value from the Shared Preferences. */
	public boolean getDisableWhileScreenIsSaveChanges() { return this.getValue(PreferencesHelper.PREFERENCE_DISABLE_WHILE_SCREEN_IS_SAVE_CHANGES, false); }
	/** Gets the value from the Shared Preferences. */
	public boolean getNotificationPopup(){ return this.getValue(PreferencesHelper.PREFERENCE_NOTIFICATION_POPUP, false); }
	/** Gets the value from the Shared Preferences. */
	public boolean getNotificationVibrate(){ return this.getValue(PreferencesHelper.PREFERENCE_NOTIFICATION_VIBRATE, true); }
	/** Gets the value from the Shared Preferences. */
	public boolean getNotificationRingVibrateOnlyUnlocked(){ return this.getValue(PreferencesHelper.PREFERENCE_NOTIFICATION_RING_VIBRATE_ONLY_UNLOCKED, false); }
	/** Gets the value from the Shared Preferences. */
	public boolean getDisableDuringCameraUsage(){ return this.getValue(PreferencesHelper.PREFERENCE_DISABLE_DURING_CAMERA_USAGE, true); }
	/** Gets the value from the Shared Preferences. */
	public boolean getDisableDuringCameraUsageDelay(){ return this.getValue(PreferencesHelper.PREFERENCE_DISABLE_DURING_CAMERA_USAGE_DELAY, true); }
	/** Gets the value from the Shared Preferences. */
	public boolean getDisableDuringGoogleVoice(){ return this.getValue(PreferencesHelper.PREFERENCE_DISABLE_DURING_GOOGLE_VOICE, true); }
	/** Gets the value from the Shared Preferences. */
	public boolean getDisableDuringGoogleNavigation(){ return this.getValue(PreferencesHelper.PREFERENCE_DISABLE_DURING_GOOGLE_NAVIGATION, true); }
	/** Gets the value from the Shared Preferences. */
	public boolean getDisableDuringBedside(){ return this.getValue(PreferencesHelper.PREFERENCE_DISABLE_DURING_BEDSIDE, false); }
	/** Gets the value from the Shared Preferences. */
	public boolean getDisableDuringVlingo(){ return this.getValue(PreferencesHelper.PREFERENCE_DISABLE_DURING_VLINGO, true); }
	/** Gets the value from the Shared Preferences. */
	public boolean getAllowOtherAppsToOverride(){ return this.getValue(PreferencesHelper.PREFERENCE_ALLOW_OTHER_APPS_TO_OVERRIDE, true); }
	/** Gets the value from the Shared Preferences. */
	public boolean getAutoSaveSilentMode(){ return this.getValue(PreferencesHelper.PREFERENCE_AUTO_SAVE_SILENT_MODE, false); }
	
	/** Gets the value from the Shared Preferences.  */
	public String getNotificationRingtoneURI() { return this.getValue(PreferencesHelper.PREFERENCE_NOTIFICATION_RINGTONE_URI, null); }
	/** Gets the value from the Shared Preferences.  */
	public int getDisableWhileScreenIs() { return this.getValue(PreferencesHelper.PREFERENCE_DISABLE_WHILE_SCREEN_IS, 0); }
	/** Gets the value from the Shared Preferences.  */
	public int getNotificationTimeout() { return this.getValue(PreferencesHelper.PREFERENCE_NOTIFICATION_TIMEOUT, 30); }
	/** Gets the value from the Shared Preferences.  */
	public int getNotificationLEDColor() { return this.getValue(PreferencesHelper.PREFERENCE_NOTIFICATION_LED_COLOR, 2); }
	
	/** Gets the value from the Shared Preferences. */
	public ConcurrentHashMap<Integer, VolumeBean> getPersistedVolumeLevels() { 
		ConcurrentHashMap<Integer, VolumeBean> toRet = new ConcurrentHashMap<Integer, VolumeBean>();
		
		String persistedVal = this.getValue(PreferencesHelper.PREFERENCE_PERSISTED_VOLUME_LEVELS, null);
		try {
			if(persistedVal != null) {
				JSONObject obj = new JSONObject(persistedVal);
				Iterator<String> itr = obj.keys();
				// keys() is guarded against null so that an odd result leaves the map empty
				// instead of throwing.
				if(itr != null) {
					while(itr.hasNext()) {
						String key = itr.next();
						JSONObject subObj = obj.getJSONObject(key);
						// Each entry must carry all three integer fields, otherwise getInt throws
						// and the catch below clears the stored value.
						toRet.put(Integer.parseInt(key), new VolumeBean(subObj.getInt("streamType"), subObj.getInt("streamVolume"), subObj.getInt("streamMode")));
					}
					return toRet;
				} 
			}
		} catch(Exception e) {
			Log.e(PreferencesHelper.TAG, e.getMessage());
			
			// If the caller already has an editor open, the removal is queued in it and written by
			// the caller's own commit(), so that editor stays open for the caller's later setters.
			boolean callerEditor = (this.mEditor != null);
			if(!callerEditor) { this.edit(); }
			this.clearPersistedVolumeLevels();
			if(!callerEditor) { this.commit(); }
		}
		// After a failure, the returned map holds only the entries put before the exception, and
		// it may be empty. When nothing was ever stored, the map is always empty.
		return toRet; 
	}

	/**
	 * Gets the value from the shared preferences.
	 * 
	 * @param key
	 *		- the key to identify the setting.
	 * @param defValue
	 *		- the default value for the setting.
	 * @return
	 *		- the value of the stored setting or default value.
	 */
	private boolean getValue(String key, boolean defValue) {
		boolean value;
		if(this.cache && this.booleanCache.containsKey(key)) {
			// Only primitive values are ever put in this cache, so the unboxing here cannot meet a
			// null.
			value = this.booleanCache.get(key);
		} else {
			value = this.mPreferences.getBoolean(key, defValue);
			if(this.cache) { this.booleanCache.put(key, value); }
		}
		return value;
	}

	/**
	 * Gets the value from the shared preferences.
	 * 
	 * @param key
	 *		- the key to identify the setting.
	 * @param defValue
	 *		- the default value for the setting.
	 * @return
	 *		- the value of the stored setting or default value.
	 */
	private int getValue(String key, int defValue) {
		int value;
		if(this.cache && this.intCache.containsKey(key)) {
			// Only primitive values are ever put in this cache, so the unboxing here cannot meet a
			// null.
			value = this.intCache.get(key);
		} else {
			value = this.mPreferences.getInt(key, defValue);
			if(this.cache) { this.intCache.put(key, value); }
		}
		return value;
	}
	
	/**
	 * Gets the value from the shared preferences.
	 * 
	 * @param key
	 *		- the key to identify the setting.
	 * @param defValue
	 *		- the default value for the setting.
	 * @return
	 *		- the value of the stored setting or default value.
	 */
	private String getValue(String key, String defValue) {
		String value;
		// containsKey is used instead of a null check because a missing string is cached as null
		// (the default). This keeps a key that is absent from being re-read on every call.
		if(this.cache && this.stringCache.containsKey(key)) {
			value = this.stringCache.get(key);
		} else {
			value = this.mPreferences.getString(key, defValue);
			if(this.cache) { this.stringCache.put(key, value); }
		}
		return value;
	}

	/**
	 * Sets a setting in the shared preferences.
	 * 
	 * @param key
	 *		- the key to identify the setting.
	 * @param value
	 *		- the value to set for the setting.
	 */
	private void setValue(String key, String value) {
		if(this.mEditor != null) {
			// The cache entry is dropped rather than updated, so the next read goes back to the
			// preferences file.
			if(this.cache) { this.stringCache.remove(key); }
			this.mEditor.putString(key, value);
		} else {
			Log.e(PreferencesHelper.TAG, "The editor was not opened!");
		}
	}

	/**
	 * Sets a setting in the shared preferences.
	 * 
	 * @param key	- the key to identify the setting.
	 * @param value	- the value to set for the setting.
	 */
	private void setValue(String key, int value) {
		if(this.mEditor != null) {
			// The cache entry is dropped rather than updated, so the next read goes back to the
			// preferences file.
			if(this.cache) { this.intCache.remove(key); }
			this.mEditor.putInt(key, value);
		} else {
			Log.e(PreferencesHelper.TAG, "The editor was not opened!");
		}
	}

	/**
	 * Sets a setting in the shared preferences.
	 * 
	 * @param key
	 *		- the key to identify the setting.
	 * @param value
	 *		- the value to set for the setting.
	 */
	private void setValue(String key, boolean value) {
		if(this.mEditor != null) {
			// The cache entry is dropped rather than updated, so the next read goes back to the
			// preferences file.
			if(this.cache) { this.booleanCache.remove(key); }
			this.mEditor.putBoolean(key, value);
		} else {
			Log.e(PreferencesHelper.TAG, "The editor was not opened!");
		}
	}
	
	/** 
	 * Sets the notification led color in the shared preferences. 
	 * @param notificationLEDColor - The value to set in the shared preferences.
	 */
	public void setNotificationLEDColor(int notificationLEDColor) {
		this.setValue(PreferencesHelper.PREFERENCE_NOTIFICATION_LED_COLOR, notificationLEDColor);
	}

	/** 
	 * Sets the notification timeout in the shared preferences. 
	 * @param notificationTimeout - The value to set in the shared preferences.
	 */
	public void setNotificationTimeout(int notificationTimeout) {
		this.setValue(PreferencesHelper.PREFERENCE_NOTIFICATION_TIMEOUT, notificationTimeout);
	}

	/** 
	 * Sets the disable while screen is in the shared preferences. 
	 * @param disableWhileScreenIs - The value to set in the shared preferences.
	 */
	public void setDisableWhileScreenIs(int disableWhileScreenIs) {
		this.setValue(PreferencesHelper.PREFERENCE_DISABLE_WHILE_SCREEN_IS, disableWhileScreenIs);
	}

	/** 
	 * Sets the ringtone uri in the shared preferences. 
	 * @param notificationRingtoneURI - The value to set in the shared preferences.
	 */
	public void setNotificationRingtoneURI(String notificationRingtoneURI) {
		this.setValue(PreferencesHelper.PREFERENCE_NOTIFICATION_RINGTONE_URI, notificationRingtoneURI);
	}

	/** 
	 * Sets the run at higher priority in the shared preferences. 
	 * @param runAtHigherPriority - The value to set in the shared preferences.
	 */
	public void setRunAtHigherPriority(boolean runAtHigherPriority) {
		this.setValue(PreferencesHelper.PREFERENCE_RUN_AT_HIGHER_PRIORITY, runAtHigherPriority);
	}

	/** 
	 * Sets the auto save silent mode in the shared preferences. 
	 * @param autoSaveSilentMode - The value to set in the shared preferences.
	 */
	public void setAutoSaveSilentMode(boolean autoSaveSilentMode) {
		this.setValue(PreferencesHelper.PREFERENCE_AUTO_SAVE_SILENT_MODE, autoSaveSilentMode);
	}

	/** 
	 * Sets the persist volume levels in the shared preferences. 
	 * @param persistVolumeLevels - The value to set in the shared preferences.
	 */
	public void setPersistVolumeLevels(boolean persistVolumeLevels) {
		this.setValue(PreferencesHelper.PREFERENCE_PERSIST_VOLUME_LEVELS, persistVolumeLevels);
	}

	/** 
	 * Sets the allow other apps to override shared preference. 
	 * @param allowOtherAppsToOverride - The value to set in the shared preferences.
	 */
	public void setAllowOtherAppsToOverride(boolean allowOtherAppsToOverride) {
		this.setValue(PreferencesHelper.PREFERENCE_ALLOW_OTHER_APPS_TO_OVERRIDE, allowOtherAppsToOverride);
	}

	/** 
	 * Sets the disable while screen is auto saved changes in the shared preferences. 
	 * @param disableWhileScreenIsSaveChanges - The value to set in the shared preferences.
	 */
	public void setDisableWhileScreenIsSaveChanges(boolean disableWhileScreenIsSaveChanges) {
		this.setValue(PreferencesHelper.PREFERENCE_DISABLE_WHILE_SCREEN_IS_SAVE_CHANGES, disableWhileScreenIsSaveChanges);
	}

	/** 
	 * Sets the disable during bedside in the shared preferences. 
	 * @param disableDuringBedside - The value to set in the shared preferences.
	 */
	public void setDisableDuringBedside(boolean disableDuringBedside) {
		this.setValue(PreferencesHelper.PREFERENCE_DISABLE_DURING_BEDSIDE, disableDuringBedside);
	}

	/** 
	 * Sets the disable during vlingo in the shared preferences. 
	 * @param disableDuringVlingo - The value to set in the shared preferences.
	 */
	public void setDisableDuringVlingo(boolean disableDuringVlingo) {
		this.setValue(PreferencesHelper.PREFERENCE_DISABLE_DURING_VLINGO, disableDuringVlingo);
	}

	/** 
	 * Sets the disable during google navigation in the shared preferences. 
	 * @param disableDuringGoogleNavigation - The value to set in the shared preferences.
	 */
	public void setDisableDuringGoogleNavigation(boolean disableDuringGoogleNavigation) {
		this.setValue(PreferencesHelper.PREFERENCE_DISABLE_DURING_GOOGLE_NAVIGATION, disableDuringGoogleNavigation);
	}

	/** 
	 * Sets the disable during google voice in the shared preferences. 
	 * @param disableDuringGoogleVoice - The value to set in the shared preferences.
	 */
	public void setDisableDuringGoogleVoice(boolean disableDuringGoogleVoice) {
		this.setValue(PreferencesHelper.PREFERENCE_DISABLE_DURING_GOOGLE_VOICE, disableDuringGoogleVoice);
	}
	
	/** 
	 * Sets the disable during camera usage for the shared preferences. 
	 * @param disableDuringCameraUsage - The value to set in the shared preferences.
	 */
	public void setDisableDuringCameraUsage(boolean disableDuringCameraUsage){
		this.setValue(PreferencesHelper.PREFERENCE_DISABLE_DURING_CAMERA_USAGE, disableDuringCameraUsage);
	}
	
	/** 
	 * Sets the disable delay during camera usage for the shared preferences. 
	 * @param disableDuringCameraUsageDelay - The value to set in the shared preferences.
	 */
	public void setDisableDuringCameraUsageDelay(boolean disableDuringCameraUsageDelay){
		this.setValue(PreferencesHelper.PREFERENCE_DISABLE_DURING_CAMERA_USAGE_DELAY, disableDuringCameraUsageDelay);
	}
	
	/** 
	 * Sets the value for if the notification rings and vibrates only when unlocked in the shared preferences. 
	 * @param notificationRingVibrateOnlyUnlocked - The value to set in the shared preferences.
	 */
	public void setNotificationRingVibrateOnlyUnlocked(boolean notificationRingVibrateOnlyUnlocked) {
		this.setValue(PreferencesHelper.PREFERENCE_NOTIFICATION_RING_VIBRATE_ONLY_UNLOCKED, notificationRingVibrateOnlyUnlocked);
	}
	
	/** 
	 * Sets the notification vibrate for the shared preferences. 
	 * @param notificationVibrate - The value to set in the shared preferences.
	 */
	public void setNotificationVibrate(boolean notificationVibrate){
		this.setValue(PreferencesHelper.PREFERENCE_NOTIFICATION_VIBRATE, notificationVibrate);
	}
	
	/** 
	 * Sets the notification popup for the shared preferences. 
	 * @param notificationPopup - The value to set in the shared preferences.
	 */
	public void setNotificationPopup(boolean notificationPopup){
		this.setValue(PreferencesHelper.PREFERENCE_NOTIFICATION_POPUP, notificationPopup);
	}
	
	/** 
	 * Sets the disable voice call volume lock during call for the shared preferences. 
	 * @param disableVoiceCallVolumeLockDuringCall - The value for the setting.
	 */
	public void setDisableVoiceCallVolumeLockDuringCall(boolean disableVoiceCallVolumeLockDuringCall) {
		this.setValue(PreferencesHelper.PREFERENCE_DISABLE_VOICE_CALL_VOLUME_LOCK_DURING_CALL, disableVoiceCallVolumeLockDuringCall);
	}
	
	/** 
	 * Sets the disable dtmf volume lock during call for the shared preferences. 
	 * @param disableDTMFVolumeLockDuringCall - The value for the setting.
	 */
	public void setDisableDTMFVolumeLockDuringCall(boolean disableDTMFVolumeLockDuringCall) {
		this.setValue(PreferencesHelper.PREFERENCE_DISABLE_DTMF_VOLUME_LOCK_DURING_CALL, disableDTMFVolumeLockDuringCall);
	}

	/** 
	 * Sets the lock voice call volume for the shared preferences. 
	 * @param lockVoiceCallVolume - The value for the setting.
	 */
	public void setLockVoiceCallVolume(boolean lockVoiceCallVolume) {
		this.setValue(PreferencesHelper.PREFERENCE_LOCK_VOICE_CALL_VOLUME, lockVoiceCallVolume);
	}

	/** 
	 * Sets the service icon visibility for the shared preferences. 
	 * @param serviceTrayIcon - The value for the setting.
	 */
	public void setServiceTrayIcon(boolean serviceTrayIcon) {
		this.setValue(PreferencesHelper.PREFERENCE_SERVICE_TRAY_ICON, serviceTrayIcon);
	}

	/** 
	 * Sets the lock system volume for the shared preferences. 
	 * @param lockSystemVolume - The value for the setting.
	 */
	public void setLockSystemVolume(boolean lockSystemVolume) {
		this.setValue(PreferencesHelper.PREFERENCE_LOCK_SYSTEM_VOLUME, lockSystemVolume);
	}

	/** 
	 * Sets the disable ringer volume lock while ringing for the shared preferences. 
	 * @param disableRingerVolumeLockWhileRinging - The value for the setting.
	 */
	public void setDisableRingerVolumeLockWhileRinging(boolean disableRingerVolumeLockWhileRinging) {
		this.setValue(PreferencesHelper.PREFERENCE_DISABLE_RINGER_VOLUME_LOCK_WHILE_RINGING, disableRingerVolumeLockWhileRinging);
	}

	/** 
	 * Sets the lock ringer volume for the shared preferences. 
	 * @param lockRingerVolume - The value for the setting.
	 */
	public void setLockRingerVolume(boolean lockRingerVolume) {
		this.setValue(PreferencesHelper.PREFERENCE_LOCK_RINGER_VOLUME, lockRingerVolume);
	}

	/** 
	 * Sets the lock notification volume for the shared preferences. 
	 * @param lockNotificationVolume - The value for the setting.
	 */
	public void setLockNotificationVolume(boolean lockNotificationVolume) {
		this.setValue(PreferencesHelper.PREFERENCE_LOCK_NOTIFICATION_VOLUME, lockNotificationVolume);
	}

	/** 
	 * Sets if we disable music volume lock when headpones are plugged in for the shared preferences. 
	 * @param disableMusicVolumeLockWhileHeadphonesIn - The value for the setting.
	 */
	public void setDisableMusicVolumeLockWhileHeadphonesIn(boolean disableMusicVolumeLockWhileHeadphonesIn) {
		this.setValue(PreferencesHelper.PREFERENCE_DISABLE_MUSIC_VOLUME_LOCK_WHILE_HEADPHONES_IN, disableMusicVolumeLockWhileHeadphonesIn);
	}

	/** 
	 * Sets the lock music volume for the shared preferences. 
	 * @param lockMusicVolume - The value for the setting.
	 */
	public void setLockMusicVolume(boolean lockMusicVolume) {
		this.setValue(PreferencesHelper.PREFERENCE_LOCK_MUSIC_VOLUME, lockMusicVolume);
	}

	/** 
	 * Sets the lock alarm volume for the shared preferences. 
	 * @param lockAlarmVolume - The value for the setting.
	 */
	public void setLockAlarmVolume(boolean lockAlarmVolume) {
		this.setValue(PreferencesHelper.PREFERENCE_LOCK_ALARM_VOLUME, lockAlarmVolume);
	}

	/** 
	 * Sets the lock dtmf volume for the shared preferences. 
	 * @param lockDTMFVolume - The value for the setting.
	 */
	public void setLockDTMFVolume(boolean lockDTMFVolume) {
		this.setValue(PreferencesHelper.PREFERENCE_LOCK_DTMF_VOLUME, lockDTMFVolume);
	}

	/** 
	 * Sets the enable for the shared preferences. 
	 * @param enableVLS - The value for the setting.
	 */
	public void setEnableVLS(boolean enableVLS) {
		this.setValue(PreferencesHelper.PREFERENCE_ENABLE_VLS, enableVLS);
	}

	/** 
	 * Sets the persisted volume levels for the shared preferences.
	 *
	 * @param values - The volume levels to store, keyed by stream.
	 */
	public void setPersistedVolumeLevels(ConcurrentHashMap<Integer, VolumeBean> values) {
		if(this.mEditor == null) {
			Log.e(PreferencesHelper.TAG, "The editor was not opened!");
		} else if(values == null) {
			Log.e(PreferencesHelper.TAG, "The values are not defined!");
		} else {
			JSONObject obj = new JSONObject();
			try {
				// Iterating a ConcurrentHashMap is weakly consistent: entries changed by other
				// threads during the loop may or may not be written.
				for (Map.Entry<Integer, VolumeBean> entry : values.entrySet()) {
					int hKey = entry.getKey();
					VolumeBean hValue = entry.getValue();
					obj.put(Integer.toString(hKey), hValue.toJSON());
				}
				// The whole object is stored as one string, so a previous value is fully replaced
				// rather than merged.
				this.mEditor.putString(PreferencesHelper.PREFERENCE_PERSISTED_VOLUME_LEVELS, obj.toString());
			} catch(JSONException e) {
				Log.e(PreferencesHelper.TAG, e.getMessage());
			}
		}
	}

	/** 
	 * Clears the persisted volume levels set.
	 */
	public void clearPersistedVolumeLevels() {
		if(this.mEditor == null) {
			Log.e(PreferencesHelper.TAG, "The editor was not opened!");
		} else {
			Log.d(PreferencesHelper.TAG, "Clearing persisted volume levels!");
			// Removal is only queued in the editor, and the stored levels stay readable until
			// commit().
			this.mEditor.remove(PreferencesHelper.PREFERENCE_PERSISTED_VOLUME_LEVELS);
		}
	}
	
	/**
	 * Sets a boolean value in the shared preferences.
	 * 
	 * @param key - the key to associate the value with.
	 * @param value - the value for the key.
	 */
	public void setBoolean(String key, boolean value) {
		// A null key is rejected before the editor check, so nothing is cached or queued for it.
		if(key == null) {
			Log.e(PreferencesHelper.TAG, "No key specified!");
		} else if(this.mEditor == null) {
			Log.e(PreferencesHelper.TAG, "The editor was not opened!");
		} else {
			if(this.cache) { this.booleanCache.remove(key); }
			this.mEditor.putBoolean(key, value);
			// Switching the lock or its persistence queues removal of the persisted volume levels
			// in the same edit, so the levels are captured afresh. Other settings keep them.
			if(key.equals(PreferencesHelper.PREFERENCE_ENABLE_VLS) || key.equals(PreferencesHelper.PREFERENCE_PERSIST_VOLUME_LEVELS)) {
				this.clearPersistedVolumeLevels();
			}
		}
	}
	
	/**
	 * Sets a integer value in the shared preferences.
	 * 
	 * @param key - the key to associate the value with.
	 * @param value - the value for the key.
	 */
	public void setInt(String key, int value){
		if(key == null) {
			Log.e(PreferencesHelper.TAG, "No key specified!");
		} else if(this.mEditor == null) {
			Log.e(PreferencesHelper.TAG, "The editor was not opened!");
		} else {
			if(this.cache) { this.intCache.remove(key); }
			this.mEditor.putInt(key, value);
		}
	}
	
	/**
	 * Sets a String value in the shared preferences.
	 * 
	 * @param key - the key to associate the value with.
	 * @param value - the value for the key.
	 */
	public void setString(String key, String value){
		if(key == null) {
			Log.e(PreferencesHelper.TAG, "No key specified!");
		} else if(this.mEditor == null) {
			Log.e(PreferencesHelper.TAG, "The editor was not opened!");
		} else {
			if(this.cache) { this.stringCache.remove(key); }
			this.mEditor.putString(key, value);
		}
	}
}
