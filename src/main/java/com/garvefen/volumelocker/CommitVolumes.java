package com.garvefen.volumelocker;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Has no UI of its own: opened from the notification, it asks VLService to save and then closes.
 */
public class CommitVolumes extends Activity {
		public static final String TAG = "CommitValues";
		
		@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        // Communicate back to the VLService that it's time to commit the changes.
	        Log.d(TAG, "User selected notification, committing values...");
	        ComponentName comp = new ComponentName(getPackageName(), VLService.class.getName());
			Intent serviceIntent = new Intent().setComponent(comp);
			// Same extra key the popup's save button sends.
			serviceIntent.putExtra("SaveVolumeLevelChanges", true);
			startService(serviceIntent);
			
			// First remove the notification bar item, then finish itself.  This will return
	        // control to the previous activity.
	        NotificationManager nManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		    // Removes only the countdown notification that VLService posts.
		    nManager.cancel(VLService.NOTIFICATION_VOLUME_LOCKER_ID);
		    finish();
		    Log.d(TAG, "Closing out the CommitVolumes activity...");
		    
		    return;
	    }
		
		@Override
	    protected void onDestroy() {
	        super.onDestroy();
	    }
}
