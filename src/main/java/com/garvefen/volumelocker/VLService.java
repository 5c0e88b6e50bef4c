/*
 * Keeps chosen Android audio stream volumes at saved levels: a Timer thread polls them once a
 * second and, when one drifts from its baseline VolumeBean, counts down and then writes the
 * baselines back. runBackgroundTask owns the baselines in volumeMapping and shows the countdown as
 * a status notification, or as popup updates sent through mHandler to registered
 * IVLServiceCallback clients. Start intents only flip atomic flags that the next tick reads.
 * Screen-lock state, calls, camera use, some running services and processes, and override
 * broadcasts can pause enforcement or adopt the new levels. onCreate sets up every manager and
 * string before starting the timer.
 */
package com.garvefen.volumelocker;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.garvefen.volumelocker.aidl.IVLService;
import com.garvefen.volumelocker.aidl.IVLServiceCallback;
import com.garvefen.volumelocker.helper.PreferencesHelper;
import com.garvefen.volumelocker.model.VolumeBean;
import com.garvefen.volumelocker.receiver.HeadphonesBroadcastReceiver;
import com.garvefen.volumelocker.util.WidgetUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * State is shared between the main thread (lifecycle calls, start intents, mHandler) and the Timer
 * thread. Values set from intents are atomics. Counters, managers and the notification are changed
 * inside runBackgroundTask and onDestroy, which both synchronize on the service instance.
 */
public class VLService extends Service {

	/**
	 * Number of extra ticks enforcement stays suspended after the camera stops looking busy, when
	 * the delay preference is on. Example: the counter is set to 2 while the camera is busy, then
	 * the next two free ticks take it to 1 and 0 and still cancel, and the third free tick goes on
	 * to the countdown.
	 */
	private static final int CAMERA_CLOSED_DELAY_TIMEOUT = 2;
	
	/**
	 * A pending override is dropped when broadcastReceivedDelayCounter goes above this value. With
	 * one pending override, ticks 1 to 7 raise the counter to 7, and tick 8 raises it to 8, which
	 * clears the override and releases the wake lock.
	 */
	private static final int BROADCAST_RECEIVED_TIMEOUT = 7;
	
	/**
	 * Keys of start-intent extras. startService checks them with containsKey, so only the presence
	 * of each key matters, except BUNDLE_EXTRA_HEADPHONES_ON, whose boolean value is copied into
	 * headphonesOn.
	 */
	public static final String BUNDLE_SAVE_VOLUME_LEVEL_CHANGES = "SaveVolumeLevelChanges";
	public static final String BUNDLE_REVERT_VOLUME_LEVEL_CHANGES = "RevertVolumeLevelChanges";
	public static final String BUNDLE_EXTRA_HEADPHONES_ON = "HeadphonesOn";
	public static final String BUNDLE_VL_IGNORE_CHANGE_RECEIVED = "IgnoreChangeReceived";
	
	/**
	 * Three-step state used while a screen-lock rule applies: INITIALIZED when the rule is not in
	 * force, STARTED on the first tick it is, and FINISHED once a countdown, save or revert has
	 * passed. After FINISHED, later changes under the same rule are saved directly.
	 */
	private static final int LOCK_SKIP_INITIALIZED = 0;
	private static final int LOCK_SKIP_STARTED = 1;
	private static final int LOCK_SKIP_FINISHED = 2;

	/**
	 * Settings.System key read during auto-save of a silent ringer. A value of 1 lets vibrate mode
	 * count as silent.
	 */
	private static final String VIBRATE_IN_SILENT = "vibrate_in_silent";

	/**
	 * Settings.System key telling whether the notification volume follows the ringer. A missing
	 * value is read as 1, which means linked.
	 */
	private static final String NOTIFICATIONS_USE_RING_VOLUME = "notifications_use_ring_volume";

	/**
	 * Camera methods are looked up by name through reflection so the service still loads where the
	 * multi-camera API is absent.
	 */
	private static final String METHOD_GET_NUMBER_OF_CAMERAS = "getNumberOfCameras";

	private static final String METHOD_CAMERA_OPEN = "open";
	
	/**
	 * Process and service names matched case-insensitively against the running lists in
	 * runBackgroundTask. The process named by PROCESS_VLINGO_PROCESS_NAME is matched by prefix, so
	 * its sub-processes also count.
	 */
	private static final String PROCESS_GOOGLE_VOICE_PROCESS_NAME = "com.google.android.apps.googlevoice";

	private static final String PROCESS_VLINGO_PROCESS_NAME = "com.vlingo.client";

	private static final String PROCESS_NAVIGATION_PROCESS_NAME = "com.google.android.apps.maps:driveabout";
	private static final String PROCESS_NAVIGATION_SERVICE_COMPONENT_NAME = "com.google.android.maps.driveabout.app.NavigationService";

	private static final String PROCESS_BEDSIDE_CLASS_NAME_PRE = "net.geekherd.bedsidepro2.services.NotificationsServiceCupcake";

	private static final String PROCESS_BEDSIDE_CLASS_NAME_POST = "net.geekherd.bedsidepro2.services.NotificationsService";

	/**
	 * Message.what value for mHandler messages that carry countdown or terminate updates to the
	 * popup callbacks.
	 */
	public static final int HANDLER_NOTIFICATION_UPDATE = 1;
	
	/**
	 * Tick period in milliseconds. UPDATE_INTERVAL_IN_SECONDS is the amount the countdown loses on
	 * each tick, and it has to match this period for the shown seconds to be right.
	 */
	private static final long UPDATE_INTERVAL = 1000;
	private static final int UPDATE_INTERVAL_IN_SECONDS = 1;
	/**
	 * Sentinel meaning no countdown is running. Tick logic compares against it to tell an idle
	 * state from a live count, and resetSystemTimeoutCounter puts it back.
	 */
	private static final int TIMEOUT_COUNTER_OFF = -5;
	/**
	 * Name of the AudioManager field probed in onCreate. If the field exists, supportsDTMF is set
	 * and the DTMF stream is watched.
	 */
	private static final String FIELD_STREAM_DTMF = "STREAM_DTMF";
	private static final String TAG = "VLService";
	/**
	 * Id of the countdown notification. The foreground notification uses the resource id
	 * R.string.notification_service_running instead, so cancelling one never removes the other.
	 */
	public static final int NOTIFICATION_VOLUME_LOCKER_ID = 1;
	
	/**
	 * Keys shared by the popup start intent and the callback bundles: the changed-stream text,
	 * seconds left, and whether the popup should close.
	 */
	public static final String BUNDLE_ITEM_CHANGED = "Changed";
	public static final String BUNDLE_ITEM_COUNTER = "Counter";
	public static final String BUNDLE_ITEM_TERMINATE = "Terminate";
	
	/**
	 * Parameter lists used to look up Service.startForeground, stopForeground and setForeground by
	 * reflection in onCreate.
	 */
	private static final Class<?>[] mSetForegroundSignature = new Class[] { boolean.class };
	private static final Class<?>[] mStartForegroundSignature = new Class[] { int.class, Notification.class };
	private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };
	
	/**
	 * Set and cleared by start intents on the main thread and read by the Timer thread. Save and
	 * revert are kept mutually exclusive when set, and the next tick clears both.
	 */
	private AtomicBoolean saveVolumeLevelChanges = new AtomicBoolean (false);
	private AtomicBoolean revertVolumeLevelChanges = new AtomicBoolean (false);
	private AtomicBoolean serviceRunning = new AtomicBoolean (false);
	/**
	 * Number of pending override requests from other apps. Each one either expires through
	 * BROADCAST_RECEIVED_TIMEOUT or is used up when a later change is adopted instead of being
	 * reverted.
	 */
	private AtomicInteger broadcastChangesReceived = new AtomicInteger (0);
	private AtomicBoolean headphonesOn = new AtomicBoolean (false);
	
	/**
	 * Countdown length in seconds from preferences. A value of zero or below shows nothing and
	 * reverts on the first tick that sees a change.
	 */
	private int notificationTimeoutDurationSetting = 30;
	/**
	 * Preference code for the LED. 0 turns the LED off, 1 uses default lights in green, and higher
	 * codes use the colour resolved by parseNotificationLEDColor.
	 */
	private int notificationLEDColorSetting = 0;
	private int notificationLEDColor = Color.WHITE;
	
	private Timer timer = null;
	
	private AudioManager audioManager = null;
	private ActivityManager activityManager = null;
	private NotificationManager notificationManager = null;
	private TelephonyManager telephonyManager = null;
	private KeyguardManager keyguardManager = null;
	private Vibrator vibratorService = null;
	private PowerManager powerManager = null;
	
	/**
	 * Map from stream type to baseline level. Entries are created on the first tick that watches a
	 * stream without one and hold the level that a revert writes back.
	 */
	private ConcurrentHashMap<Integer, VolumeBean> volumeMapping = new ConcurrentHashMap<Integer, VolumeBean>();
	
	private PreferencesHelper pHelper = null;
	
	private String notificationRingerURI = null;
	
	/**
	 * Outcomes of the reflective probes in onCreate. They decide whether the DTMF stream is
	 * handled and whether cameras are checked one by one.
	 */
	private boolean supportsDTMF = false;
	private boolean supportsMultipleCameras = false;
	
	/**
	 * True when persistence is on but the stored mapping was empty. The first tick then saves the
	 * beans it just created and clears this flag.
	 */
	private boolean persistInitLoadedVolumeMapping = false;
	
	/**
	 * Seconds left in the running countdown, or TIMEOUT_COUNTER_OFF. systemTotalChangedCounter
	 * counts the streams found changed on the current tick.
	 */
	private int systemTimeoutCounter = TIMEOUT_COUNTER_OFF;
	private int systemTotalChangedCounter = 0;
	
	private int lockSkipOccurred = LOCK_SKIP_INITIALIZED;
	private int unlockSkipOccurred = LOCK_SKIP_INITIALIZED;
	
	/**
	 * Ticks spent with an override pending, compared against BROADCAST_RECEIVED_TIMEOUT.
	 */
	private int broadcastReceivedDelayCounter = 0;
	
	/**
	 * Free ticks still to wait after the camera stopped looking busy, set from
	 * CAMERA_CLOSED_DELAY_TIMEOUT.
	 */
	private int cameraClosedDelayCounter = 0;
	
	/**
	 * Strings are resolved once in onCreate, so each tick only joins cached text.
	 */
	private String stringNotificationTickerText = null;
	private String stringNotificationContentTitleStart = null;
	private String stringNotificationContentTitleEnd = null;
	private String stringNotificationContentLeadText = null;
	private String stringNotificationChangedAlarm = null;
	private String stringNotificationChangedRinger = null;
	private String stringNotificationChangedMusic = null;
	private String stringNotificationChangedNotification = null;
	private String stringNotificationChangedSystem= null;
	private String stringNotificationChangedVoiceCall = null;
	private String stringNotificationChangedDelimiter = null;
	private String stringNotificationChangedDTMF = null;
	
	/**
	 * notification is non-null while the countdown notification is shown. notificationPopped is
	 * true from the time the popup activity is started until cancelNotification sends it a
	 * terminate message. Each of them keeps a countdown from being built or alerted twice.
	 */
	private Notification notification = null;
	private PendingIntent notificationContentIntent = null;
	private boolean notificationPopped = false;
	
	/**
	 * Methods found by reflection. startForeground and stopForeground are used when both exist,
	 * otherwise setForeground. The argument arrays are reused on every call.
	 */
	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	
	/**
	 * Held only while a countdown or pending override is active. A non-null value means the lock
	 * is held, which stops it from being acquired twice.
	 */
	private WakeLock wakeLock = null;
	
	private HeadphonesBroadcastReceiver headphonesReceiver = null;
	
	/**
	 * Clients that receive popup updates. RemoteCallbackList also removes clients whose process
	 * has died.
	 */
	private final RemoteCallbackList<IVLServiceCallback> mCallbacks = new RemoteCallbackList<IVLServiceCallback>();
    
	/**
	 * The binder exposes only callback registration and ignores null callbacks.
	 */
	private final IVLService.Stub mBinder = new IVLService.Stub() {
        public void registerCallback(IVLServiceCallback cb) throws RemoteException {
        	Log.d(TAG, "Registering callback...");
            if (cb != null) mCallbacks.register(cb);
        }
        public void unregisterCallback(IVLServiceCallback cb) throws RemoteException {
        	Log.d(TAG, "Unregistering callback...");
            if (cb != null) mCallbacks.unregister(cb);
        }
    };
    
    /**
     * A no-argument Handler is tied to the looper of the thread that creates it, here the main
     * thread that builds the service. The Timer thread posts here, so callbacks are always
     * broadcast from that one thread.
     */
    private final Handler mHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
            case HANDLER_NOTIFICATION_UPDATE:
            	if (mCallbacks != null) {
		    		// beginBroadcast takes a snapshot of the clients and has to be matched by
		    		// finishBroadcast below before another broadcast can begin.
		    		final int callbacksTotal = mCallbacks.beginBroadcast();
		         	for(int i = 0; i < callbacksTotal; i++) {
						try {
							// Bundle getters return false, null or 0 for missing keys, so a
							// message without data still reaches every client.
							final Bundle tmpBundle = msg.getData();
							mCallbacks.getBroadcastItem(i).valueChanged(
									tmpBundle.getBoolean(BUNDLE_ITEM_TERMINATE), 
									tmpBundle.getString(BUNDLE_ITEM_CHANGED), 
									tmpBundle.getInt(BUNDLE_ITEM_COUNTER));
						}
						catch (RemoteException e) { }
		         	}
		             mCallbacks.finishBroadcast();
            	}
             	break;
            default:
                super.handleMessage(msg);
            }
    	}
    };
    
    /**
     * Bound clients get the callback-registration interface. Binding does not start polling; only
     * onCreate with the feature enabled does.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    /**
     * Does the full setup only when the feature is enabled and the service is not already marked
     * running, so a second call does nothing. serviceRunning is set first, and onDestroy clears
     * it.
     */
    @Override
    public void onCreate() {
    	Log.d(TAG, "Creating service...");
    	pHelper = new PreferencesHelper(this, true);
    	Log.d(TAG, "EnableVLS: " + pHelper.getEnableVLS() + "; ServiceRunning: " + serviceRunning.get());
    	if (pHelper.getEnableVLS() && !serviceRunning.get()) {
    		serviceRunning.getAndSet(true);
    		// Process.setThreadPriority(int) changes the priority of the calling thread, which is
    		// the thread running onCreate.
    		if (pHelper.getRunAtHigherPriority()) {
    			Log.d(TAG, "Running VLService at a higher priority...");
    			try {
    				Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
    			} catch (Exception e) {
    				Log.i(TAG, "Thread priority change arg exception: " + e.getMessage());    
    			}
    		}
    		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    		
    		// Both new methods have to be found, or the older setForeground is used instead. If
    		// neither exists, onCreate fails with IllegalStateException after serviceRunning has
    		// already been set.
    		try {
    	        mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
    	        mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
    	    } catch (NoSuchMethodException e) {
    	        mStartForeground = mStopForeground = null;
    	        try {
    	            mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
    	        } catch (NoSuchMethodException e2) {
    	            throw new IllegalStateException(
    	                    "OS doesn't have Service.startForeground OR Service.setForeground!");
    	        }
    	    }
     		// Without the tray-icon preference, the service drops any foreground state and its
     		// notification. With it, the service posts a notification that opens Main and becomes
     		// a foreground service.
     		if (!pHelper.getServiceTrayIcon()) {
    			Log.d(TAG, "Running in the background...");
    			stopForegroundCompat(R.string.notification_service_running);
    	    } else {
    	    	Log.d(TAG, "Running in the foreground...");
		    	CharSequence serviceText = getText(R.string.notification_service_running_content);
		    	Notification systemTrayNotification = new Notification(R.drawable.speaker, serviceText, System.currentTimeMillis());
		    	PendingIntent mContentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Main.class), 0);
		    	systemTrayNotification.setLatestEventInfo(this, getText(R.string.notification_service_running), serviceText, mContentIntent);
		    	startForegroundCompat(R.string.notification_service_running, systemTrayNotification);
    	    }
    		
    		// Tells the home-screen widget that the service is enabled; onDestroy sends false.
    		notifyWidgetOfUpdate(true);
    		
    		Log.d(TAG, "Populating defaults and services information...");
    		
    		// Counters start idle so the first tick neither continues an old countdown nor keeps a
    		// skip from an earlier run.
    		systemTimeoutCounter = TIMEOUT_COUNTER_OFF;
        	systemTotalChangedCounter = 0;
        	
        	cameraClosedDelayCounter = 0;
            broadcastReceivedDelayCounter = 0;
            
            lockSkipOccurred = LOCK_SKIP_INITIALIZED;
            unlockSkipOccurred = LOCK_SKIP_INITIALIZED;
        	
            // These preferences are read once to decide which system services to fetch. Each tick
            // reads its preferences again, so behaviour changes at run time, but the set of
            // fetched managers does not.
            boolean vlsEnabled = pHelper.getEnableVLS();
            boolean alarmEnabled = pHelper.getLockAlarmVolume();
            boolean musicEnabled = pHelper.getLockMusicVolume();
            boolean dtmfEnabled = pHelper.getLockDTMFVolume();
            boolean musicDisableHeadphonesIn = pHelper.getDisableMusicVolumeLockWhileHeadphonesIn();
            boolean notificationsEnabled = pHelper.getLockNotificationVolume();
            boolean ringerEnabled = pHelper.getLockRingerVolume();
            boolean ringerDisableRinging = pHelper.getDisableRingerVolumeLockWhileRinging();
            boolean systemEnabled = pHelper.getLockSystemVolume();
            boolean voiceCallEnabled = pHelper.getLockVoiceCallVolume();
            boolean voiceCallDisableDuringCall = pHelper.getDisableVoiceCallVolumeLockDuringCall();
            boolean dtmfDisableDuringCall = pHelper.getDisableDTMFVolumeLockDuringCall();
            boolean disableWhileScreenIs = pHelper.getDisableWhileScreenIs() > 0;
            boolean disableWhileScreenIsSaveChanges = pHelper.getDisableWhileScreenIsSaveChanges();
            boolean popupEnabled = pHelper.getNotificationPopup();
            boolean vibrateEnabled = pHelper.getNotificationVibrate();
            boolean silentRingVibrate = pHelper.getNotificationRingVibrateOnlyUnlocked();
            boolean disableDuringCameraUsage = pHelper.getDisableDuringCameraUsage();
            boolean disableDuringCameraUsageDelay = pHelper.getDisableDuringCameraUsageDelay();
            boolean disableDuringGoogleVoice = pHelper.getDisableDuringGoogleVoice();
            boolean disableDuringGoogleNavigation = pHelper.getDisableDuringGoogleNavigation();
            boolean disableDuringBedside = pHelper.getDisableDuringBedside();
            boolean disableDuringVlingo = pHelper.getDisableDuringVlingo();
            boolean allowBroadcastReceiver = pHelper.getAllowOtherAppsToOverride();
            
            boolean autoSaveSilentMode = pHelper.getAutoSaveSilentMode();
            
            notificationRingerURI = pHelper.getNotificationRingtoneURI();
            notificationTimeoutDurationSetting = pHelper.getNotificationTimeout();
            notificationLEDColorSetting = pHelper.getNotificationLEDColor();
            // The code is mapped to a colour now, so ticks only copy notificationLEDColor.
            notificationLEDColor = parseNotificationLEDColor(notificationLEDColorSetting);
            
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            
    		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    		
    		// The vibrator is fetched only when vibration is enabled. The alert code checks for
    		// null, so no vibration happens without it.
    		if (vibrateEnabled) {
    			vibratorService = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    		} else {
    			vibratorService = null;
    		}
    		
    		// The telephony manager is needed only by the options that depend on call state.
    		// Later, a null manager counts as a call in progress for the voice-call and DTMF
    		// checks.
    		if ((voiceCallEnabled && voiceCallDisableDuringCall) ||
    				(ringerEnabled && ringerDisableRinging) ||
    				(dtmfDisableDuringCall && dtmfEnabled)) {
    			telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    		} else {
    			telephonyManager = null;
    		}
    		
    		// The keyguard manager is needed for screen-state rules and for alerting only while
    		// unlocked. When it is null, both lock flags stay false, and an alert limited to
    		// unlocked screens never plays.
    		if (disableWhileScreenIs || silentRingVibrate) {
    			keyguardManager =  (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
    		} else {
    			keyguardManager = null;
    		}
    		
    		// The activity manager is fetched only if some running app or service can suspend
    		// enforcement. The scans are skipped when it is null.
    		if (disableDuringGoogleNavigation || disableDuringBedside || disableDuringGoogleVoice || disableDuringVlingo) {
    			activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
    		} else {
    			activityManager = null;
    		}
    		
    		// The receiver is registered only when music is locked but should be ignored while
    		// headphones are in. headphonesOn itself is updated only by start intents carrying
    		// BUNDLE_EXTRA_HEADPHONES_ON.
    		if (musicEnabled && musicDisableHeadphonesIn) {
    			// Listeners for listening to when headphones are added and removed.
    			IntentFilter intentPlug = new IntentFilter();
    			intentPlug.addAction(Intent.ACTION_HEADSET_PLUG);
    			headphonesReceiver = new HeadphonesBroadcastReceiver();
    			registerReceiver(headphonesReceiver, intentPlug);
    		}
    		
    		stringNotificationTickerText = getString(R.string.notification_ticker_text);
     		stringNotificationContentTitleStart = getString(R.string.notification_content_title_start);
     		stringNotificationContentTitleEnd = getString(R.string.notification_content_title_end);
     		// A space is added here so the changed-stream list can be appended straight after this
     		// lead text.
     		stringNotificationContentLeadText = getString(R.string.notification_content_lead_text) + " ";
     		stringNotificationChangedAlarm = getString(R.string.notification_changed_alarm);
     		stringNotificationChangedRinger = getString(R.string.notification_changed_ringer);
     		stringNotificationChangedMusic = getString(R.string.notification_changed_music);
     		stringNotificationChangedNotification = getString(R.string.notification_changed_notification);
     		stringNotificationChangedSystem = getString(R.string.notification_changed_system);
     		stringNotificationChangedVoiceCall = getString(R.string.notification_changed_voice_call);
     		stringNotificationChangedDTMF = getString(R.string.notification_changed_dtmf);
     		
            // Separator put between stream names when more than one stream changed on the same
            // tick.
            stringNotificationChangedDelimiter = ", ";
    	    
    	    // Check if we support the multiple camera methods.
        	try
    	    {
        		// getMethod throws NoSuchMethodException instead of returning null, so the catch
        		// is what sets false when the API is missing.
        		supportsMultipleCameras = Camera.class.getMethod(METHOD_GET_NUMBER_OF_CAMERAS) != null;
    	    }
    	    catch(Exception ex)
    	    {
    	    	supportsMultipleCameras = false;	
    	    }
        		
    		// Run a quick check to see if we support DTMF or not.
    		try {
    			// getField also throws when the field is absent, and the catch then turns off DTMF
    			// handling.
    			supportsDTMF = audioManager.getClass().getField(FIELD_STREAM_DTMF) != null;
    		}
    		catch(Exception ex)
    		{
    			supportsDTMF = false;
    		}
    		
    		// Loads saved baselines so enforcement survives a restart. An empty result means the
    		// first tick has to create and store fresh beans.
    		if (pHelper.getPersistVolumeLevels()) {
    			volumeMapping = pHelper.getPersistedVolumeLevels();
    			if (volumeMapping.size() == 0) {
    				persistInitLoadedVolumeMapping = true;
        		} else {
        			persistInitLoadedVolumeMapping = false;
        		}
    		}
    		
    		// The timer starts only after every field above is set, because its first run comes 20
    		// ms later on another thread.
    		startTimer();
    		
			try {
        		// A forced cancel removes any countdown notification left by an earlier run, even
        		// though notification is still null here.
        		cancelNotification(true);
        	}
        	catch(Exception ex) {
        		Log.e(TAG, "Error cancelling the notification during start up...", ex);
        	}
			
			Log.d(TAG, "VLService Started");
    	} else {
    		Log.d(TAG, "VLService is diabled via settings, or is already running...");
    	}
    }
    
    /**
     * Entry point for platforms that call onStart; it takes the same path as onStartCommand.
     */
    @Override
    public void onStart(Intent intent, int startId) {
    	Log.d(TAG, "Starting service... pre-2.0 caller");
    	startService(intent, startId);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.d(TAG, "Starting service... 2.0+ caller");
    	startService(intent, startId);
    	// START_STICKY asks the system to restart the service after it is killed. The restart
    	// comes with a null intent, which startService turns into onCreate if the service is not
    	// already running.
    	return START_STICKY;
    }
    
    /**
     * Intents with extras only update flags for the next tick and never re-run onCreate. If both
     * save and revert keys are present, revert is checked second and wins: save is set, then
     * cleared.
     */
    private void startService(Intent intent, int startId)
    {
    	if (intent != null && intent.getExtras() != null) {
			int messageCount = 0;
			Bundle bundle = intent.getExtras();
			if (bundle.containsKey(BUNDLE_SAVE_VOLUME_LEVEL_CHANGES)) {
				saveVolumeLevelChanges.getAndSet(true);
				revertVolumeLevelChanges.getAndSet(false);
				messageCount += 1;
			}
			if (bundle.containsKey(BUNDLE_REVERT_VOLUME_LEVEL_CHANGES)) {
				revertVolumeLevelChanges.getAndSet(true);
				saveVolumeLevelChanges.getAndSet(false);
			}
			if (bundle.containsKey(BUNDLE_EXTRA_HEADPHONES_ON)) {
				headphonesOn.getAndSet(bundle.getBoolean(BUNDLE_EXTRA_HEADPHONES_ON));
				messageCount += 1;
			}
			if (bundle.containsKey(BUNDLE_VL_IGNORE_CHANGE_RECEIVED)) {
				// Override requests are counted only while the service is running, so an override
				// from a stopped service is not held for later.
				if (broadcastChangesReceived != null && serviceRunning != null && serviceRunning.get()) {
					int total = broadcastChangesReceived.incrementAndGet();
					Log.d(TAG, "BroadcastChangesRecieved: " + total);
				} else {
					Log.d(TAG, "BroadcastChangesRecieved but ignored since the service isn't running.");
				}
				messageCount += 1;
			}
			// messageCount is used only for this log message and does not change control flow.
			if (messageCount > 0) {
				Log.d(TAG, "Recieved intent messaging, ignoring start...");
			}
		} else if (!serviceRunning.get()) {
			onCreate();
		}
    }
    
    /**
     * Timer.cancel lets a task that is already running finish but stops later runs. Setting the
     * field to null in finally allows startTimer to make a new Timer.
     */
    private void stopTimer() {
    	if (timer != null) {
    		try {
    			timer.cancel();
    		}
    		catch(IllegalArgumentException ex) {
    			Log.e(TAG, "IllegalArgumentException trying to stop the timer..." + ex.getMessage(), ex);
    			stopTimer();
    		}
    		catch(IllegalStateException ex) {
    			Log.e(TAG, "IllegalStateException trying to stop the timer..." + ex.getMessage(), ex);
    			stopTimer();
    		}
    		finally {
    			timer = null;
    		}
    	}
    }
    
    /**
     * Creates a timer only if none exists, so repeated calls never start a second poller. schedule
     * with a period runs at a fixed delay, so each tick begins about one second after the previous
     * one began, and delays push later ticks back.
     */
    private void startTimer() {
    	// New Timer
    	if (timer == null) {
    		try {
    			timer = new Timer();
    			timer.schedule(new TimerTask() {
					public void run() {
						runBackgroundTask();
					}
    			}, 20, UPDATE_INTERVAL);
    		}
    		catch(IllegalArgumentException ex) {
    			Log.e(TAG, "IllegalArgumentException trying to start the timer..." + ex.getMessage(), ex);
    			stopTimer();
    		}
    		catch(IllegalStateException ex) {
    			Log.e(TAG, "IllegalStateException trying to start the timer..." + ex.getMessage(), ex);
    			stopTimer();
    		}
    		Log.d(TAG, "Timer Starting");
    	}
    }
    
    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    private void startForegroundCompat(int id, Notification notification) {
    	// On the older API, setForeground does not post anything, so the notification is posted
    	// here under the same id. Any failure is logged and the service stays in the background.
    	try {
	        // If we have the new startForeground API, then use it.
	        if (mStartForeground != null) {
	            mStartForegroundArgs[0] = Integer.valueOf(id);
	            mStartForegroundArgs[1] = notification;
	            invokeMethod(mStartForeground, mStartForegroundArgs);
	            return;
	        }
	
	        // Fall back on the old API.
	        if (mSetForeground != null) {
		        mSetForegroundArgs[0] = Boolean.valueOf(true);
		        invokeMethod(mSetForeground, mSetForegroundArgs);
				if (notificationManager != null) {   
			        notificationManager.notify(id, notification);
			    }
			}
    	} catch (Exception ex) {
    		Log.e(TAG, "Exception starting in FG", ex);
    	}
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    private void stopForegroundCompat(int id) {
    	// stopForeground(true) also removes the foreground notification. On the older path, the
    	// notification is cancelled and then the foreground state is turned off.
    	try {
	        // If we have the new stopForeground API, then use it.
	        if (mStopForeground != null) {
	            mStopForegroundArgs[0] = Boolean.TRUE;
	            invokeMethod(mStopForeground, mStopForegroundArgs);
	            return;
	        }
	
	        // Fall back on the old API. Cancel before changing the foreground state.
	        if (notificationManager != null) {
	        	notificationManager.cancel(id);
	        }
	        mSetForegroundArgs[0] = Boolean.FALSE;
	        invokeMethod(mSetForeground, mSetForegroundArgs);
    	} catch (Exception ex) {
    		Log.e(TAG, "StopForeground Exception", ex);
    	}
    }
    
    /**
     * This is a method for dynamically invoking the service methods, to allow backwards compatibility for Android versions prior to the 2.0 SDK levels.
     * @param method	The method to invoke
     * @param args		The arguments to pass into the method.
     */
    private void invokeMethod(Method method, Object[] args) {
        // Every exception, including one thrown by the called method, is logged and swallowed, so
        // callers cannot tell whether the call worked.
        try {
            method.invoke(this, args);
        } catch (Exception ex) {
        	Log.e(TAG, "Unable to invoke method", ex);
        }
    }
    
    /**
     * Tears down in an order that matters: the poller stops, the saved baselines are written back
     * to the audio streams while pHelper, audioManager and volumeMapping are still set, and only
     * then is the state cleared and the service marked not running.
     */
    @Override 
    public synchronized void onDestroy() {
    	Log.d(TAG, "Service shutting down...");
    	
    	notifyWidgetOfUpdate(false);
    	
    	// A running tick holds the service's lock, so this waits for it to end. The timer is
    	// stopped first so no later run starts, and a run that was waiting finds serviceRunning off.
    	stopTimer();
        
    	try {
    		// Puts every locked stream back to its baseline, so a countdown in progress at
    		// shutdown ends in a revert and not in the changed levels.
    		resetVolumeToBeans();
        } catch(Exception ex) {
         	Log.e(TAG, "Error resetting volume to beans in shutdown...", ex);
        }
		
    	// Leaves the foreground and removes the tray notification started in onCreate.
    	stopForegroundCompat(R.string.notification_service_running);
        
        if (volumeMapping != null) {
        	volumeMapping.clear();
        }
        
        try {
         	// A forced cancel removes the countdown notification even if its field is already
         	// null, and tells an open popup to close.
         	cancelNotification(true);
        } catch(Exception ex) {
         	Log.e(TAG, "Error cancelling the notification during shutdown...", ex);
        }
        
        persistInitLoadedVolumeMapping = false;
        
        supportsDTMF = false;
        
        notification = null;
        notificationContentIntent = null;
        notificationPopped = false;
        
        audioManager = null;
        activityManager = null;
        notificationManager = null;
        telephonyManager = null;
        keyguardManager = null;
        vibratorService = null;
        powerManager = null;
        
        resetSystemTimeoutCounter();
        notificationTimeoutDurationSetting = 30;
        notificationLEDColorSetting = 0;
        notificationLEDColor = Color.WHITE;
        
        notificationRingerURI = null;
        
        try {
        	 // The receiver exists only if onCreate registered it. unregisterReceiver throws for a
        	 // receiver it does not know, which is why the call is wrapped.
        	 if (headphonesReceiver != null) {
         		unregisterReceiver(headphonesReceiver);
         	 }
        } catch (Exception ex) {
        	 Log.e(TAG, "Error removing headphones receiver during shutdown...", ex);
        } finally {
      		headphonesReceiver = null;
      	}
        
        systemTimeoutCounter = TIMEOUT_COUNTER_OFF;
    	systemTotalChangedCounter = 0;
    	
    	lockSkipOccurred = LOCK_SKIP_INITIALIZED;
        unlockSkipOccurred = LOCK_SKIP_INITIALIZED;
        
        broadcastReceivedDelayCounter = 0;
    	cameraClosedDelayCounter = 0;
    	
        // Pending intent flags and override counts are dropped so a later onCreate starts clean.
        saveVolumeLevelChanges.getAndSet(false);
        revertVolumeLevelChanges.getAndSet(false);
        broadcastChangesReceived.getAndSet(0);
        headphonesOn.getAndSet(false);
        
       	if (mCallbacks != null) {
       		// kill unregisters every client, and removeMessages drops popup updates that are
       		// queued but not yet delivered.
       		mCallbacks.kill();
        }
       	if (mHandler != null) {
            mHandler.removeMessages(HANDLER_NOTIFICATION_UPDATE);
        }
        
        // With pHelper null and serviceRunning false, a tick that still starts fails the check at
        // the top of runBackgroundTask.
        pHelper = null;
        
        serviceRunning.getAndSet(false);
        
        // Releases a wake lock that a tick may have left held in the middle of a countdown.
        wakeLockStop();
        Log.d(TAG, "Service Shut Down");
        super.onDestroy();
    }
    
    private void notifyWidgetOfUpdate(boolean enabled) {
    	WidgetUtils.updateWidget(this, enabled);
    }

	/**
	 * Does nothing once the lock is held or after onDestroy has cleared powerManager.
	 * PARTIAL_WAKE_LOCK keeps the CPU running while the countdown or override timeout runs.
	 */
	private void wakeLockStart() {
        if (wakeLock == null && powerManager != null) {
        	wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
            wakeLock.acquire();
            Log.d(TAG, "Wake Lock Acquired");
        }
	}
	
	/**
	 * Safe to call when nothing is held. Setting the field to null lets wakeLockStart acquire a
	 * new lock later.
	 */
	private void wakeLockStop() {
		if (wakeLock != null)
        {
			Log.d(TAG, "Releasing Wake Lock...");
            wakeLock.release();
            wakeLock = null;
            Log.d(TAG, "Wake Lock Released");
        }
	}
    
    /**
     * One poll per timer tick, in this order: age pending overrides, update screen-lock skip
     * states, apply a pending save or revert, compare each locked stream to its bean, and, if
     * anything changed, check the suspending conditions, override adoption and lock-state saving
     * before running the countdown. The method is synchronized with onDestroy, so teardown never
     * overlaps a tick. If the feature is disabled or the service is shutting down, the tick stops
     * the service.
     */
    @SuppressWarnings("deprecation")
	private synchronized void runBackgroundTask() {
    	
    	try {
    	
    		if (serviceRunning.get() && pHelper != null && pHelper.getEnableVLS()) {
    		
    			if (broadcastChangesReceived.get() > 0) {
    				// If overrides are not allowed, every pending request is dropped at once
    				// instead of timing out.
    				if (!pHelper.getAllowOtherAppsToOverride()) {
    					broadcastChangesReceived.getAndSet(0);
    					Log.d(TAG, "Broadcast receiver ignored due to settings.");
    				} else {
    					wakeLockStart();
    					broadcastReceivedDelayCounter++;
	        			// Only one pending override expires per timeout. When others are still
	        			// queued, the delay counter restarts for the next one, and the wake lock
	        			// stays held until the count reaches 0.
	        			if (broadcastReceivedDelayCounter > BROADCAST_RECEIVED_TIMEOUT) {
	    	        		if (broadcastChangesReceived.get() > 0) {
	    	        			broadcastChangesReceived.decrementAndGet();
	    	        		}
	        				broadcastReceivedDelayCounter = 0;
	        				if (broadcastChangesReceived.get() == 0) {
	        					Log.d(TAG, "Broadcast receiver timeout occurred.");
	        					wakeLockStop();
	        				} else {
	        					Log.d(TAG, "Broadcast receiver timeout occurred, however another is lined up. Restarting timeout...");
	        				}
	        			}
    				}
    			}
    		
    			// Screen setting 1 applies while the keyguard restricts input, that is while the
    			// screen is locked. Setting 2, below, applies while it does not.
    			boolean lockedKeyguardSet = keyguardManager != null && pHelper.getDisableWhileScreenIs() == 1 && keyguardManager.inKeyguardRestrictedInputMode();
    			
	        	// While locked, without saving changes, the tick ends here so changes are left
	        	// alone. The exception is a countdown already running, which goes on and marks the
	        	// skip FINISHED.
	        	if (lockedKeyguardSet && !pHelper.getDisableWhileScreenIsSaveChanges()) {
	        		// Keep Skip Going.
	        		if (systemTimeoutCounter == TIMEOUT_COUNTER_OFF) {
	        			return;
	        		} else {
	        			// Set it as finished, set was activated during countdown, shouldn't set back anything.
	        			if (lockSkipOccurred != LOCK_SKIP_FINISHED) {
	        				lockSkipOccurred = LOCK_SKIP_FINISHED;
	        			}
	        		}
	        	} else if (lockedKeyguardSet) {
	        		// Set start skip.
	        		if (lockSkipOccurred == LOCK_SKIP_INITIALIZED) {
	        			lockSkipOccurred = LOCK_SKIP_STARTED;
	        		}
	        	} else {
	        		// Keyguard not set
	        		
	        		// If the lock skip occurred, reset it.
	        		if (lockSkipOccurred != LOCK_SKIP_INITIALIZED) {
	        			lockSkipOccurred = LOCK_SKIP_INITIALIZED;
	        		}
	        	}
	        	
	        	// Same three-state handling as above for setting 2, with the screen unlocked.
	        	boolean unlockedKeyguardSet = keyguardManager != null && pHelper.getDisableWhileScreenIs() == 2 && !keyguardManager.inKeyguardRestrictedInputMode();
    			
	        	if (unlockedKeyguardSet && !pHelper.getDisableWhileScreenIsSaveChanges()) {
	        		// Keep Skip Going.
	        		if (systemTimeoutCounter == TIMEOUT_COUNTER_OFF) {
	        			return;
	        		} else {
	        			// Set it as finished, set was activated during countdown, shouldn't set back anything.
	        			if (unlockSkipOccurred != LOCK_SKIP_FINISHED) {
	        				unlockSkipOccurred = LOCK_SKIP_FINISHED;
	        			}
	        		}
	        	} else if (unlockedKeyguardSet) {
	        		// Set start skip.
	        		if (unlockSkipOccurred == LOCK_SKIP_INITIALIZED) {
	        			unlockSkipOccurred = LOCK_SKIP_STARTED;
	        		}
	        	} else {
	        		// Keyguard not set
	        		
	        		// If the unlock skip occurred, reset it.
	        		if (unlockSkipOccurred != LOCK_SKIP_INITIALIZED) {
	        			unlockSkipOccurred = LOCK_SKIP_INITIALIZED;
	        		}
	        	}
	        	
	    		// Fetched again in case it was cleared. If it is still null, the rest of the tick
	    		// is skipped.
	    		if (audioManager == null) {
	    			Log.d(TAG, "Background Task -- Audio Manager was null, re-requesting.");
	    			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	    		}
	    		
	    		if (audioManager != null) {
	    			
	    			// An explicit save or revert is applied before any comparison and ends the
	    			// tick. The save flag is checked first; startService never leaves both flags
	    			// set. Either action ends a started lock skip and resets the countdown through
	    			// the reset methods.
	    			if (saveVolumeLevelChanges.get() || revertVolumeLevelChanges.get()) {
	    				cancelNotification(false);
	    				if (lockedKeyguardSet && lockSkipOccurred == LOCK_SKIP_STARTED) {
	    					lockSkipOccurred = LOCK_SKIP_FINISHED;
	    				}
	    				
	    				if (saveVolumeLevelChanges.get()) {
	    					resetBeansToVolume();
	    				} else {
							resetVolumeToBeans();
						}
	    				saveVolumeLevelChanges.getAndSet(false);
	    				revertVolumeLevelChanges.getAndSet(false);
	    				wakeLockStop();
	    				return;
	    			}
		    		
		    		// These locals carry decisions from the ringer check to later streams on this
		    		// tick: whether the notification and system changes should be adopted, and
		    		// whether a ringer change was ignored because the phone was ringing.
		    		int tmpVolume = 0;
		    		int tmpMode = 0;
		    		VolumeBean tmpVB = null;
		    		StringBuilder changedMessage = new StringBuilder();
		    		
		    		systemTotalChangedCounter = 0;
		    		boolean localEnabledNotificationStreamVolume = false;
		    		boolean localEnabledSystemStreamVolume = false;
		    		boolean ringerIsRingingAndIgnored = false;
		    		boolean appSpecific = false;

		    		// The ringer bean tracks both volume and ringer mode. A stream without a bean
		    		// gets one from its current values, so the first tick never counts a change.
		    		if (pHelper.getLockRingerVolume()) {
		    			tmpVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);	
		    			tmpMode = audioManager.getRingerMode();
		    			tmpVB = volumeMapping.get(AudioManager.STREAM_RING);
		    			if (tmpVB == null) {
		    				tmpVB = new VolumeBean(AudioManager.STREAM_RING, tmpVolume, tmpMode);
		    				volumeMapping.put(AudioManager.STREAM_RING, tmpVB);
		    			}
        				if (tmpVB.hasChanged(tmpVolume, tmpMode)) {
        					appSpecific = true;
        					// Auto-save adopts a ringer turned all the way down only when the mode
        					// is silent, or vibrate with the vibrate-in-silent setting at 1.
        					// Example: volume 0 in vibrate with the setting at 0 is still counted
        					// as a change. When the ringer is adopted, a system change on this
        					// tick is adopted too, and so is a notification change if the
        					// notification volume follows the ringer.
        					if (tmpVolume == 0 && pHelper.getAutoSaveSilentMode()) {
        						// Only auto-save when the phone is silent, or vibrating while vibrate in silent is on.
        						int otherRingerStatus = 0;
        						try
        						{
        							otherRingerStatus = Settings.System.getInt(getApplicationContext().getContentResolver(), VIBRATE_IN_SILENT, 0);
        						}
        						catch(Exception ex)
		    					{
        							Log.e(TAG, "Error occurred trying to get the linked ringer/notification settings.", ex);
		    					}
        						if (tmpMode == AudioManager.RINGER_MODE_SILENT || (tmpMode == AudioManager.RINGER_MODE_VIBRATE && otherRingerStatus == 1)) {
        							appSpecific = false;
        							tmpVB.setStreamVolume(tmpVolume);
            						tmpVB.setStreamMode(tmpMode);
            						try
    	    						{
            							localEnabledNotificationStreamVolume = Settings.System.getInt(getApplicationContext().getContentResolver(), NOTIFICATIONS_USE_RING_VOLUME, 1) == 1;
    	    						}
    	    						catch(Exception ex)
    	    						{
    	    							Log.e(TAG, "Error occurred trying to get the linked ringer/notification settings.", ex);
    	    						}
    	    						Log.d(TAG, "Auto Saved Ringer Volume -- " + "Auto Save Silent Mode Setting Enabled");
    	    						localEnabledSystemStreamVolume = true;
        						}
        					}
        				}
        				// Ringer changes are ignored while the phone is ringing, if so configured.
        				if (appSpecific && telephonyManager != null && pHelper.getDisableRingerVolumeLockWhileRinging() && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
        					appSpecific = false;
        					ringerIsRingingAndIgnored = true;
        				}
        				if (appSpecific) {
	       					changedMessage.append(stringNotificationChangedRinger);
		    				systemTotalChangedCounter++;
		    				Log.d(TAG, "Updating the ringer changed");
        				}
	    			}	
		    		
		    		if (pHelper.getLockAlarmVolume()) {
		    			tmpVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);	
		    			tmpVB = volumeMapping.get(AudioManager.STREAM_ALARM);
		    			if (tmpVB == null) {
		    				tmpVB = new VolumeBean(AudioManager.STREAM_ALARM, tmpVolume);
		    				volumeMapping.put(AudioManager.STREAM_ALARM, tmpVB);
		    			}
        				// Streams without a ringer mode pass -1 in place of the mode.
        				if (tmpVB.hasChanged(tmpVolume, -1)) {
        					if (changedMessage.length() > 0) {
        						changedMessage.append(stringNotificationChangedDelimiter);
        					}
       						changedMessage.append(stringNotificationChangedAlarm);
		    				systemTotalChangedCounter++;
		    				Log.d(TAG, "Updating the alarm changed counter");
        				} 
		    		}	
		    		
		    		if (pHelper.getLockMusicVolume()) {
		    			tmpVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);	
		    			tmpVB = volumeMapping.get(AudioManager.STREAM_MUSIC);
		    			if (tmpVB == null) {
		    				tmpVB = new VolumeBean(AudioManager.STREAM_MUSIC, tmpVolume);
		    				volumeMapping.put(AudioManager.STREAM_MUSIC, tmpVB);
		    			}
        				if (tmpVB.hasChanged(tmpVolume, -1)) {
        					// Check here if they have disabled while headphones in and if they do, don't update counter.
        					if (pHelper.getDisableMusicVolumeLockWhileHeadphonesIn() && headphonesOn.get()) {
        						Log.d(TAG, "Couldn't update music changed counter, headphone jack is in use");
        					} else {
        						if (changedMessage.length() > 0) {
	        						changedMessage.append(stringNotificationChangedDelimiter);
	        					}
        						changedMessage.append(stringNotificationChangedMusic);
			    				systemTotalChangedCounter++;
		    					Log.d(TAG, "Updating the music changed counter");
        					}
        				} 
		    		}	
		    			
		    		if (pHelper.getLockNotificationVolume()) {
		    			tmpVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);	
		    			tmpVB = volumeMapping.get(AudioManager.STREAM_NOTIFICATION);
		    			if (tmpVB == null) {
		    				tmpVB = new VolumeBean(AudioManager.STREAM_NOTIFICATION, tmpVolume);
		    				volumeMapping.put(AudioManager.STREAM_NOTIFICATION, tmpVB);
		    			}
        				if (tmpVB.hasChanged(tmpVolume, -1)) {
        					boolean regularFlow = true;
        					// A notification volume linked to an ignored ringing ringer is ignored as well.
        					if (!localEnabledNotificationStreamVolume && ringerIsRingingAndIgnored) {
        						try
        						{
        							if (Settings.System.getInt(getApplicationContext().getContentResolver(), NOTIFICATIONS_USE_RING_VOLUME, 1) == 1) {
        								regularFlow = false;
        							}
        						}
        						catch(Exception ex)
        						{
        							Log.e(TAG, "Error occurred trying to get the linked ringer/notification settings.", ex);
        						}
        					}
        					// Adopting only updates the bean. Nothing is persisted here unless
        					// persistInitLoadedVolumeMapping is set.
        					if (localEnabledNotificationStreamVolume) {
        						tmpVB.setStreamVolume(tmpVolume);
        						Log.d(TAG, "Auto Saved Notification Volume -- Auto Save Silent Mode Setting Enabled");
        					} else if (regularFlow) {
	        					if (changedMessage.length() > 0) {
	        						changedMessage.append(stringNotificationChangedDelimiter);
	        					}
	        					changedMessage.append(stringNotificationChangedNotification);
			    				systemTotalChangedCounter++;
			    				Log.d(TAG, "Updating the notification changed counter");
        					}
        				}
		    		}
		    		
		    		if (pHelper.getLockSystemVolume()) {	
		    			tmpVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
		    			tmpVB = volumeMapping.get(AudioManager.STREAM_SYSTEM);
		    			if (tmpVB == null) {
		    				tmpVB = new VolumeBean(AudioManager.STREAM_SYSTEM, tmpVolume);
		    				volumeMapping.put(AudioManager.STREAM_SYSTEM, tmpVB);
		    			}
        				if (tmpVB.hasChanged(tmpVolume, -1)) {
        					// A system change on the same tick as a ringer auto-save is taken as
        					// part of that silencing and adopted.
        					if (localEnabledSystemStreamVolume) {
        						tmpVB.setStreamVolume(tmpVolume);
        					} else {
		        				if (changedMessage.length() > 0) {
			    					changedMessage.append(stringNotificationChangedDelimiter);
			    				}
	       						changedMessage.append(stringNotificationChangedSystem);
			    				systemTotalChangedCounter++;
			    				Log.d(TAG, "Updating the system changed counter");
        					}
        				} 
		    		}	
		    		
		    		if (pHelper.getLockVoiceCallVolume()) {
		    			tmpVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);	
		    			tmpVB = volumeMapping.get(AudioManager.STREAM_VOICE_CALL);
		    			if (tmpVB == null) {
		    				tmpVB = new VolumeBean(AudioManager.STREAM_VOICE_CALL, tmpVolume);
		    				volumeMapping.put(AudioManager.STREAM_VOICE_CALL, tmpVB);
		    			}
        				if (tmpVB.hasChanged(tmpVolume, -1)) {
        					// Check here if they have disabled during a call and if they do, don't update counter.
        					if (pHelper.getDisableVoiceCallVolumeLockDuringCall() && (telephonyManager == null || telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)) {
        						Log.d(TAG, "Couldn't update voice call changed counter, call in progress");
        					} else {
        						if (changedMessage.length() > 0) {
	        						changedMessage.append(stringNotificationChangedDelimiter);
	        					}
       							changedMessage.append(stringNotificationChangedVoiceCall);
			    				systemTotalChangedCounter++;
			    				Log.d(TAG, "Updating the voice call changed counter");
        					}
        				} 
		    		}	
		    		
		    		// The DTMF stream is watched only when the onCreate probe found it, in
		    		// addition to the user preference.
		    		if (supportsDTMF && pHelper.getLockDTMFVolume()) {
		    			tmpVolume = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);	
		    			tmpVB = volumeMapping.get(AudioManager.STREAM_DTMF);
		    			if (tmpVB == null) {
		    				tmpVB = new VolumeBean(AudioManager.STREAM_DTMF, tmpVolume);
		    				volumeMapping.put(AudioManager.STREAM_DTMF, tmpVB);
		    			}
        				if (tmpVB.hasChanged(tmpVolume, -1)) {
        					// Don't update the DTMF changed counter during a call, if so configured.
        					if (pHelper.getDisableDTMFVolumeLockDuringCall() && (telephonyManager == null || telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)) {
        						Log.d(TAG, "Couldn't update DTMF changed counter, call in progress");
        					} else {
        						if (changedMessage.length() > 0) {
			    					changedMessage.append(stringNotificationChangedDelimiter);
			    				}
	       						changedMessage.append(stringNotificationChangedDTMF);
			    				systemTotalChangedCounter++;
			    				Log.d(TAG, "Updating the DTMF changed counter");
        					}
        				} 
		    		}
		    		
		    		// Runs once after a load that found no saved levels, storing the beans created
		    		// on this tick as the saved baselines.
		    		if (persistInitLoadedVolumeMapping) {
		    			Log.d(TAG, "Persisting volume mapping...");
		    			pHelper.edit();
		    			pHelper.setPersistedVolumeLevels(volumeMapping);
		    			pHelper.commit();
		    			persistInitLoadedVolumeMapping = false;
		    		}
		    		
		    		// Everything below runs only when at least one stream was counted as changed;
		    		// otherwise the else branch clears any countdown still running.
		    		if (systemTotalChangedCounter > 0) {
		    			boolean cancelOut = false;
			    		if (activityManager != null && (pHelper.getDisableDuringGoogleNavigation() || pHelper.getDisableDuringBedside())) {
			    			boolean disableDuringGoogleNav = pHelper.getDisableDuringGoogleNavigation();
				    		boolean disableDuringBedside = pHelper.getDisableDuringBedside();
				    		List<RunningServiceInfo> runningServices = null;
				    		try {
					    		// Need to validate it's not in use
			        			runningServices = activityManager.getRunningServices(100);
				    			if (runningServices != null) {
				    				for (RunningServiceInfo rsi : runningServices) {
				    					String className = rsi.service.getClassName();
				    					boolean googleNavInUse = disableDuringGoogleNav && rsi.process.equalsIgnoreCase(PROCESS_NAVIGATION_PROCESS_NAME) &&
				    						 className.equalsIgnoreCase(PROCESS_NAVIGATION_SERVICE_COMPONENT_NAME);
				    					boolean bedsideInUse = disableDuringBedside &&	
			    							(className.equalsIgnoreCase(PROCESS_BEDSIDE_CLASS_NAME_PRE) ||
					    					className.equalsIgnoreCase(PROCESS_BEDSIDE_CLASS_NAME_POST));
				    					if (googleNavInUse || bedsideInUse) {
				    						Log.d(TAG, "Disabled service in progress...cancelling out.");
				    						cancelOut = true;
				    						break;
				    					}
				    				}
				    			}
				    		} catch (SecurityException secEx) {
				    			// Without permission to list services, the tick ends without
				    			// touching the countdown, and the same changes are checked again
				    			// on the next tick.
				    			Log.e(TAG, "Security exception retrieving service info... " + secEx.getMessage(), secEx);
				    			return;
				    		} finally {
				        		if (runningServices != null) {
				        			runningServices.clear();
				        		}
				            }
			    		}
			    		
			    		// These processes suspend enforcement only when they are foreground or
			    		// visible, not merely running.
			    		if (!cancelOut && activityManager != null && (pHelper.getDisableDuringGoogleVoice() || pHelper.getDisableDuringVlingo())) {
			    			boolean disableDuringGoogleVoice = pHelper.getDisableDuringGoogleVoice();
			    			boolean disableDuringVlingo = pHelper.getDisableDuringVlingo();
			    			List<RunningAppProcessInfo> appProcesses = null;
				    		try {
				    			appProcesses = activityManager.getRunningAppProcesses();
				    			if (appProcesses != null) {
				    				for (RunningAppProcessInfo appProcess : appProcesses) { 
				    					if (appProcess.processName != null) { 
				    						boolean googleVoiceInUse = disableDuringGoogleVoice && appProcess.processName.equalsIgnoreCase(PROCESS_GOOGLE_VOICE_PROCESS_NAME);
				    						boolean vlingoInUse = disableDuringVlingo && appProcess.processName.toLowerCase().startsWith(PROCESS_VLINGO_PROCESS_NAME);
						    				if ((googleVoiceInUse || vlingoInUse) &&
						    					(appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcess.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE)) {        
					    				        Log.d(TAG, "Google Voice or Vlingo is in the foreground...cancelling out.");
					    				        cancelOut = true;
					    				        break;
						    				}
				    					}
				    				}
				    			}
				    		} catch (SecurityException secEx) {
				    			Log.e(TAG, "Security exception retrieving running applications... " + secEx.getMessage(), secEx);
				    			return;
				    		} finally {
				    			if (appProcesses != null) {
				    				appProcesses.clear();
				    			}
				    		}
			    		}
			    		
			    		// Cameras are probed only before a countdown starts, because the probe
			    		// itself opens each camera. Once the countdown is running, camera use no
			    		// longer stops it.
			    		if (!cancelOut && systemTimeoutCounter == TIMEOUT_COUNTER_OFF && pHelper.getDisableDuringCameraUsage()) {
			    			Log.d(TAG, "Locking camera(s) for camera usage check...");
			    			if (supportsMultipleCameras) {
				    			int numberOfCameras = 0;
				    			try {
				    				Method getNumberOfCamerasMethod = Camera.class.getMethod(METHOD_GET_NUMBER_OF_CAMERAS);
				    				if (getNumberOfCamerasMethod != null) {
				    					// A static method is invoked with a null receiver, and its
				    					// Integer result is unboxed. Any failure leaves the count
				    					// at 0, so no camera is probed.
				    					numberOfCameras = (Integer) getNumberOfCamerasMethod.invoke(null, (Object[])null); // static
				    					Log.d(TAG, numberOfCameras + " cameras found.");
				    				} else {
				    					Log.d(TAG, "Could not use the getNumberOfCamerasMethod");
				    				}
				    			}
				    			catch (Exception ex) {
				    				numberOfCameras = 0;
				    				Log.d(TAG, "Exception trying to call getNumberOfCamerasMethod");
				    			}
				    			for (int i=0; i<numberOfCameras; i++) {
				    				if (isCameraInUse(i)) {
				    		            cancelOut = true;
				    		            break;
				    		        }
				    			}
			    			} else {
			    				// -1 makes isCameraInUse call the no-argument Camera.open, which
			    				// opens the default camera.
			    				if (isCameraInUse(-1)) {
		    			            cancelOut = true;
		    			        }
			    			}
			    			
			    			// When the delay preference is on, each busy tick reloads the delay,
			    			// so the wait restarts for as long as the camera stays busy.
			    			if (cancelOut && pHelper.getDisableDuringCameraUsageDelay()) {
			    				// Ensure the delay is set.
			    				cameraClosedDelayCounter = CAMERA_CLOSED_DELAY_TIMEOUT;
			    			}
			    			
			    			if (!cancelOut && cameraClosedDelayCounter > 0) {
			    				cameraClosedDelayCounter--;
		    					cancelOut = true;
			    			}
			    		}
			    		
			    		// Suspension stops the countdown and removes the notification but leaves
			    		// the beans untouched. The same changes are found again once the
			    		// suspending condition ends.
			    		if (cancelOut) {
			    			cancelNotification(false);
			    			resetSystemTimeoutCounter();
			    			wakeLockStop();
			    			return;
			    		}
			    		
				    	// With an override pending, the changed levels become the new baselines
				    	// instead of being reverted. A count above one is reduced by one. A count
				    	// of one is left to expire by the timeout, and when the count drops to one
				    	// the delay restarts. Example: 3 becomes 2, and 2 becomes 1 with the delay
				    	// counter set to 0.
				    	if (broadcastChangesReceived.get() > 0) {
				    		cancelNotification(false);
		    				resetBeansToVolume();
		    				Log.i(TAG, "Saved the volume settings due to broadcast receiver.");
		    				if (broadcastChangesReceived.get() > 1) {
				    			int totalRemaining = broadcastChangesReceived.decrementAndGet();
				    			Log.d(TAG, "Decremented the broadcast receiver counter to: " + totalRemaining);
				    			if (totalRemaining == 1) {
				    				broadcastReceivedDelayCounter = 0;
				    				Log.d(TAG, "Reset the broadcast received delay counter, since 1 remains...");
				    			}
		    				}
		    				return;
	    				}
			    		
			    		// Lock code starts within this block.
	    				if (lockedKeyguardSet || unlockedKeyguardSet) {
	    					// Check whether we should skip.
	    					if (systemTimeoutCounter == TIMEOUT_COUNTER_OFF) {
	    						if (lockedKeyguardSet) {
	    							if (lockSkipOccurred == LOCK_SKIP_STARTED) {
	    								Log.d(TAG, "Skipping, lock skip occurring...");
	    							} else {
	    								Log.d(TAG, "Keyguard set, saving changes");
	    								wakeLockStart();
	    								cancelNotification(false);
	    								resetBeansToVolume();
	    								wakeLockStop();
	    								return;
	    							}
	    						} else {
	    							if (unlockSkipOccurred == LOCK_SKIP_STARTED) {
	    								Log.d(TAG, "Skipping, unlock skip occurring...");
	    							} else {
	    								Log.d(TAG, "Keyguard set, saving changes");
	    								wakeLockStart();
	    								cancelNotification(false);
	    								resetBeansToVolume();
	    								wakeLockStop();
	    								return;
	    							}
	    						}
	    					}
	    				} 
	    				
	    				// The wake lock is held for the whole countdown so the one-second ticks
	    				// keep running with the screen off. It is released on revert, save or
	    				// suspension.
	    				wakeLockStart();
	    				
		        		if (notificationTimeoutDurationSetting > 0) {
		        			Log.d(TAG, "Showing Notification");
		        			boolean localPopupEnabled = pHelper.getNotificationPopup();
		        			// The notification or popup is built only once per countdown. The
		        			// alert below sits inside this block, so it plays once, not on every
		        			// tick.
		        			if (notification == null && !notificationPopped) {
		        				if (!localPopupEnabled) {
		        					Log.d(TAG, "Inializing Notification...");
			        				notification = new Notification(R.drawable.speaker_alert, stringNotificationTickerText, System.currentTimeMillis());
			        				
			        				// LED setting 1 uses the default lights, with the colour set
			        				// to green. Settings above 1 use the resolved custom colour
			        				// and no defaults. Both blink 500 ms on and 500 ms off and
			        				// keep the notification ongoing.
			        				if (notificationLEDColorSetting > 0) {
			        					if (notificationLEDColorSetting > 1) {
				        					notification.ledARGB = notificationLEDColor;
				        					Log.d(TAG, "Notification: Custom LED Color On");
				        				} else {
				        					notification.defaults = Notification.DEFAULT_LIGHTS;
				        					notification.ledARGB = Color.GREEN;
				        					Log.d(TAG, "Notification: Default LED Color On");
				        				}
				        				notification.ledOnMS = 500;
			        					notification.ledOffMS = 500;
				        				notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_SHOW_LIGHTS;
			        				} else {
			        					notification.ledOnMS = 0;
			        					notification.ledOffMS = 0;
			        					notification.flags = Notification.FLAG_ONGOING_EVENT;
			        					Log.d(TAG, "Notification: No LED Flashing");
			        				}
		        					
		        					// This will start the activity so the user can see they can interact with the notification screen.
		        					Intent notificationIntent = new Intent(this, CommitVolumes.class);
		        					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
		        												Intent.FLAG_ACTIVITY_NEW_TASK |
		        												Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | 
		        												Intent.FLAG_ACTIVITY_NO_USER_ACTION |
		        												Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        					notificationContentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		        				} else {
		        					// The popup receives the starting seconds and the
		        					// changed-stream text in its intent. Later ticks reach it only
		        					// through mHandler callbacks.
		        					if (!notificationPopped) {
		        						Intent popupIntent = new Intent(this, PopupActivity.class);
		        						popupIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
		        											Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |  
		        											Intent.FLAG_ACTIVITY_NEW_TASK |
		        											Intent.FLAG_FROM_BACKGROUND);
		        						popupIntent.putExtra(BUNDLE_ITEM_COUNTER, notificationTimeoutDurationSetting);
		        						popupIntent.putExtra(BUNDLE_ITEM_CHANGED, changedMessage.toString());
		        						startActivity(popupIntent);
		        						notificationPopped = true;
		        					}
		        				}
		        				// Start the alarm.
		                		if (!pHelper.getNotificationRingVibrateOnlyUnlocked() || 
		                				(keyguardManager != null && (pHelper.getNotificationRingVibrateOnlyUnlocked() && !keyguardManager.inKeyguardRestrictedInputMode()))) {
		                			if (vibratorService != null && pHelper.getNotificationVibrate()) {
		                				Log.d(TAG, "Vibrating...");
		                				vibratorService.vibrate(200);
		                			}
		                			// The ringtone is played on the notification stream, which
		                			// means it uses the notification volume.
		                			if (notificationRingerURI != null && notificationRingerURI.length() > 0) {
		                				Log.d(TAG, "Ringing...");
		                				Ringtone notificationRingtone = RingtoneManager.getRingtone(this, Uri.parse(notificationRingerURI));
		                				if (notificationRingtone != null) {
		                					notificationRingtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
		                					notificationRingtone.play();
		                				}
		                			}
		                		}
		            		}
        				
		        			// The first tick loads the full length, and each later tick removes
		        			// one second. Example: with 30, ticks show 30, 29 and so on down to 0,
		        			// and the tick that reaches 0 reverts, 31 ticks after the change was
		        			// first seen.
		        			if (systemTimeoutCounter == TIMEOUT_COUNTER_OFF) {
		        				systemTimeoutCounter = notificationTimeoutDurationSetting;
		        			} else {
		        				systemTimeoutCounter = systemTimeoutCounter - UPDATE_INTERVAL_IN_SECONDS;
		        			}
		
		        			// The notification title is rebuilt each tick with the seconds left
		        			// and posted again under the same id, which updates it in place.
		        			if (!localPopupEnabled) {
		        				CharSequence contentText = stringNotificationContentLeadText + changedMessage.toString();
			        			StringBuilder contentTitle = new StringBuilder(stringNotificationContentTitleStart);
			        			contentTitle.append(systemTimeoutCounter);
			        			contentTitle.append(stringNotificationContentTitleEnd);
			        			notification.setLatestEventInfo(getApplicationContext(), contentTitle.toString(), contentText, notificationContentIntent);
			        			notificationManager.notify(NOTIFICATION_VOLUME_LOCKER_ID, notification);
		        			} else {
		        				// In popup mode, updates go through mHandler so callbacks run on
		        				// the main thread and not on the Timer thread.
		        				if (mHandler != null) {
		        					Message tmpMessage = mHandler.obtainMessage();
		        					tmpMessage.what = HANDLER_NOTIFICATION_UPDATE;
		        					Bundle tmpBundle = new Bundle();
		        					tmpBundle.putBoolean(BUNDLE_ITEM_TERMINATE, false);
		        					tmpBundle.putString(BUNDLE_ITEM_CHANGED, changedMessage.toString());
		        					tmpBundle.putInt(BUNDLE_ITEM_COUNTER, systemTimeoutCounter);
		        					tmpMessage.setData(tmpBundle);
		        					mHandler.sendMessage(tmpMessage);
		        					Log.d(TAG, "Sending notification popup new information..");
		        				}
		        			}
		        			
		        			Log.d(TAG, "SystemTimeoutCounter: " + systemTimeoutCounter);
		        		} else {
		        			// A length of zero or below skips the notification, so the check below
		        			// reverts on this same tick.
		        			systemTimeoutCounter = notificationTimeoutDurationSetting;
		        		}
		        		
		        		// When the countdown ends, the baselines are written back.
		        		// resetVolumeToBeans also sets the counter back to TIMEOUT_COUNTER_OFF.
		        		if (systemTimeoutCounter <= 0) {
		        			cancelNotification(false);
		        			resetVolumeToBeans();
		        			if (lockedKeyguardSet && lockSkipOccurred == LOCK_SKIP_STARTED) {
		    					lockSkipOccurred = LOCK_SKIP_FINISHED;
		    				}
		        			wakeLockStop();
		        		}
			    	} else {
			    		// No change left while a countdown runs means the user restored the
			    		// levels, so the countdown and notification are cleared without writing
			    		// any volumes.
			    		if (systemTimeoutCounter > TIMEOUT_COUNTER_OFF) {
			    			resetSystemTimeoutCounter();
			    			cancelNotification(false);
			    			wakeLockStop();
			    		}
			    		// A screen rule that has a tick without changes becomes FINISHED, so later
			    		// changes under it are saved directly and not counted down.
			    		if (lockedKeyguardSet && lockSkipOccurred != LOCK_SKIP_FINISHED) {
			    			lockSkipOccurred = LOCK_SKIP_FINISHED;
	    				}
			    		if (unlockedKeyguardSet && unlockSkipOccurred != LOCK_SKIP_FINISHED) {
			    			unlockSkipOccurred = LOCK_SKIP_FINISHED;
	    				}
			    	}
	    		}
    		} else {
    			Log.d(TAG, "Background task shutting down the service...");
        		stopSelf();
    		}
        } catch (NullPointerException ne) {
    		Log.e(TAG, "NullPointer Exception! " + ne.getMessage(), ne);
    		ne.printStackTrace();
    	} catch (RuntimeException re) {
    		Log.e(TAG, "Runtime Exception! " + re.getMessage(), re);
    		re.printStackTrace();
    	} 
    }
    
    /**
     * force cancels the notification id even when no notification object is held, for leftovers
     * from an earlier run. A popup that was started is always sent a terminate message, with an
     * empty text and a counter of -1, and the popup flag is then cleared.
     */
    private void cancelNotification(boolean force) {
    	Log.d(TAG, "Notification: Canceling...");
    	if (notification != null || force) {
    		if (notificationManager != null) {
    			notificationManager.cancel(NOTIFICATION_VOLUME_LOCKER_ID);
    		}
    		notification = null;
    		notificationContentIntent = null;
    	}
    	if (mHandler != null && notificationPopped) {
			Message tmpMessage = mHandler.obtainMessage();
			tmpMessage.what = HANDLER_NOTIFICATION_UPDATE;
			Bundle tmpBundle = new Bundle();
			tmpBundle.putBoolean(BUNDLE_ITEM_TERMINATE, true);
			tmpBundle.putString(BUNDLE_ITEM_CHANGED, "");
			tmpBundle.putInt(BUNDLE_ITEM_COUNTER, -1);
			tmpMessage.setData(tmpBundle);
			mHandler.sendMessage(tmpMessage);
			notificationPopped = false;
    	}
    }
    
    /**
     * Maps the preference code to a colour. Codes not listed, such as 6, give white. Example: 3
     * gives green.
     */
    private int parseNotificationLEDColor(int colorCode) {
    	switch (colorCode) {
    	case 2:
    		return Color.CYAN;
    	case 3:
    		return Color.GREEN;
    	case 4:
    		return Color.MAGENTA;
    	case 5:
    		return Color.RED;
    	case 7:
    		return Color.YELLOW;
    	default:
    		return Color.WHITE;
    	}
    }
    
    /**
     * Adopts the current levels as the new baselines. Only beans that already exist are updated,
     * and nothing is created here. It reads pHelper and audioManager without checking them, so it
     * is only called from ticks that have passed those checks. The mapping is persisted when
     * persistence is on, and the countdown is reset.
     */
    private void resetBeansToVolume() {
    	Log.d(TAG, "Resetting beans to the current volume levels...");
    	int tmpVolume = 0;
		int tmpMode = 0;
    	VolumeBean tmpVB = null;
    	if (pHelper.getLockRingerVolume()) {
         	tmpVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);	
         	tmpMode = audioManager.getRingerMode();
         	tmpVB = volumeMapping.get(AudioManager.STREAM_RING);
         	if (tmpVB != null) {
         		tmpVB.setStreamVolume(tmpVolume);
         		tmpVB.setStreamMode(tmpMode);
         	}
     	}
     	
    	if (pHelper.getLockAlarmVolume()) {
         	tmpVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);	
         	tmpVB = volumeMapping.get(AudioManager.STREAM_ALARM);
         	if (tmpVB != null) {
         		tmpVB.setStreamVolume(tmpVolume);
         	}
     	} 
     	
     	if (pHelper.getLockMusicVolume()) {
         	tmpVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);	
         	tmpVB = volumeMapping.get(AudioManager.STREAM_MUSIC);
         	if (tmpVB != null) {
         		tmpVB.setStreamVolume(tmpVolume);
         	}
     	} 
     	
     	if (pHelper.getLockNotificationVolume()) {
         	tmpVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);	
         	tmpVB = volumeMapping.get(AudioManager.STREAM_NOTIFICATION);
         	if (tmpVB != null) {
         		tmpVB.setStreamVolume(tmpVolume);
         	}
     	} 
     	
     	if (pHelper.getLockSystemVolume()) {
         	tmpVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);	
         	tmpVB = volumeMapping.get(AudioManager.STREAM_SYSTEM);
         	if (tmpVB != null) {
         		tmpVB.setStreamVolume(tmpVolume);
         	}
     	} 
     	
     	if (pHelper.getLockVoiceCallVolume()) {
     		tmpVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);	
         	tmpVB = volumeMapping.get(AudioManager.STREAM_VOICE_CALL);
         	if (tmpVB != null) {
         		tmpVB.setStreamVolume(tmpVolume);
         	}
     	} 
     	
     	if (supportsDTMF && pHelper.getLockDTMFVolume()) {
     		tmpVolume = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);
         	tmpVB = volumeMapping.get(AudioManager.STREAM_DTMF);
         	if (tmpVB != null) {
         		tmpVB.setStreamVolume(tmpVolume);
         	}
     	} 
     	
     	if (pHelper.getPersistVolumeLevels()) {
     		Log.d(TAG, "Persisting volume mapping...");
			pHelper.edit();
			pHelper.setPersistedVolumeLevels(volumeMapping);
			pHelper.commit();
		}
	    
     	resetSystemTimeoutCounter();
    }
	    
    /**
     * Writes each locked stream's baseline back to the system. FLAG_REMOVE_SOUND_AND_VIBRATE asks
     * AudioManager to drop queued sound and vibration. Streams without a bean are left alone. With
     * no audio manager nothing is written and the countdown is not reset.
     */
    private void resetVolumeToBeans() {
    	Log.d(TAG, "Resetting stream volumes to beans...");
    	VolumeBean tmpVB = null;
    	if (audioManager != null) {
    		if (pHelper.getLockRingerVolume()) {
    			tmpVB = volumeMapping.get(AudioManager.STREAM_RING);
    			if (tmpVB != null) {
    				// The ringer volume is written before the ringer mode, so the saved mode is
    				// the last thing applied.
    				audioManager.setStreamVolume(AudioManager.STREAM_RING, tmpVB.getStreamVolume(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
     				audioManager.setRingerMode(tmpVB.getStreamMode());
    			}
    		}
    		
    		if (pHelper.getLockAlarmVolume()) {
    			tmpVB = volumeMapping.get(AudioManager.STREAM_ALARM);
    			if (tmpVB != null) {
    				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, tmpVB.getStreamVolume(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    			}
    		}
    		
    		if (pHelper.getLockMusicVolume()) {
    			tmpVB = volumeMapping.get(AudioManager.STREAM_MUSIC);
    			if (tmpVB != null) {
    				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, tmpVB.getStreamVolume(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    			}
    		}
    		
    		if (pHelper.getLockNotificationVolume()) {
    			tmpVB = volumeMapping.get(AudioManager.STREAM_NOTIFICATION);
    			if (tmpVB != null) {
    				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, tmpVB.getStreamVolume(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    			}
    		}
    		
    		if (pHelper.getLockSystemVolume()) {
    			tmpVB = volumeMapping.get(AudioManager.STREAM_SYSTEM);
    			if (tmpVB != null) {
    				audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, tmpVB.getStreamVolume(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    			}
    		} 
    		
    		if (pHelper.getLockVoiceCallVolume()) {
    			tmpVB = volumeMapping.get(AudioManager.STREAM_VOICE_CALL);
    			if (tmpVB!= null) {
    				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, tmpVB.getStreamVolume(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    			}
    		} 
    		
    		if (supportsDTMF && pHelper.getLockDTMFVolume()) {
    			tmpVB = volumeMapping.get(AudioManager.STREAM_DTMF);
    			if (tmpVB!= null) {
    				audioManager.setStreamVolume(AudioManager.STREAM_DTMF, tmpVB.getStreamVolume(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    			}
    		} 
 		    
    		resetSystemTimeoutCounter();
    	}
    }
    
    /**
     * Puts the countdown back to idle and clears the count of changed streams.
     */
    private void resetSystemTimeoutCounter() {
    	systemTimeoutCounter = TIMEOUT_COUNTER_OFF;
    	systemTotalChangedCounter = 0;
    }
    
    /**
     * Treats a camera as busy when opening or locking it throws. Any camera that was opened is
     * released in finally so the probe does not hold it. A cameraId of -1 selects the default
     * camera through the no-argument open. If open(int) is missing, the default camera is opened
     * in its place.
     */
    private boolean isCameraInUse(Integer cameraId){
        boolean retResults = false;
    	Camera mCamera = null;
        try{
        	if (cameraId > -1) {
        		try {
        			Method m = Camera.class.getMethod(METHOD_CAMERA_OPEN, int.class);
        			if (m != null) {
        				mCamera = (Camera) m.invoke(null, cameraId);
        			}
        		}
        		catch (NoSuchMethodException nsme) {
        			mCamera = Camera.open();
        		}
        		// lock is called on the opened camera as part of the same probe, and an exception
        		// from it also marks the camera busy.
        		mCamera.lock();
        	} else {
        		mCamera = Camera.open();	
        	}
        }
        catch(Exception re){
            retResults = true;
            Log.e(TAG, "Camera Exception", re);
        }
        finally {
        	// Release the camera
        	Log.d(TAG, "Release camera...");
        	if (mCamera != null) { 
        		try {
        			mCamera.release();
        		}
        		catch(Exception releaseException) {
        			// Do nothing.
        		}
        		mCamera = null;
            } 
        }
        return retResults;
    }
    
}
