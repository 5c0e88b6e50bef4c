package com.garvefen.volumelocker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.garvefen.volumelocker.aidl.IVLService;
import com.garvefen.volumelocker.aidl.IVLServiceCallback;

/**
 * Popup showing the changed volume values and a countdown. It offers save or revert, and reverts
 * if it is closed any other way.
 */
public class PopupActivity extends Activity {
	private static final String TAG = "PopupActivity";
    private TextView changedValuesTextView = null;
    private TextView countdownTimerTextView = null;
    /**
     * Set only by terminate(). onDestroy uses it to tell an explicit save/revert choice apart from
     * any other finish.
     */
    private boolean safeFinishing = false;
    
    private boolean connectionIsBound = false;
	private IVLService mService = null;
	private IVLServiceCallback mCallback = null;
	private Handler mHandler = null;
	private ServiceConnection mConnection = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Hide the title bar of this activity.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup);
		changedValuesTextView = (TextView)findViewById(R.id.PopupChangedValuesTextView);
		countdownTimerTextView = (TextView)findViewById(R.id.PopupCountdownTextView);
		Button saveButton = (Button)findViewById(R.id.PopupSaveChangesButton);
		Button revertButton = (Button)findViewById(R.id.PopupRevertChangesButton);
		
		// Initialize the timers, values
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getInt returns 0 when the extra is absent, so the timer then shows "0s".
			int counter = extras.getInt("Counter");
			showCountdownTimerValue(counter);
			
			String changed = extras.getString("Changed");
			showChangedValues(changed);
		}
		
		// mHandler gets invoked to refresh the view. This handler gets attached to the
		// thread that initially creates this class. See mCallback and how those messages
		// are sent to the mHandler via Messages.
		mHandler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		        switch (msg.what) {
		        	case VLService.HANDLER_NOTIFICATION_UPDATE:
		        		Bundle data = msg.getData();
		        		// A terminate message counts as a choice already made, so onDestroy will
		        		// not send a revert.
		        		if (data.getBoolean("Terminate")) {
		        			terminate();
		        		} else {
		        			String changed = data.getString("Changed");
				        	showChangedValues(changed);
				        	
				        	int counter = data.getInt("Counter");
				        	showCountdownTimerValue(counter);
		        		}
		        		break;
		        	
		        	default:
		                super.handleMessage(msg);
		                break;
		        }
		    }
		};
		
		// mCallback receives messages from the VLService class whenever
		// the "valueChanged" method is invoked.  This method is a member
		// of IVLServiceCallback and part of the AIDL definition.
		mCallback = new IVLServiceCallback.Stub() {
			public void valueChanged(boolean terminate,
									 String changed,
									 int counter) throws RemoteException {
		    	
		    	// Send a new Message to the mHandler to allow it to refresh
		    	// the UI with these new values.
		    	Message msg = mHandler.obtainMessage(VLService.HANDLER_NOTIFICATION_UPDATE);
		    	Bundle b = new Bundle();
		    	b.putBoolean("Terminate", terminate);
		        b.putString("Changed", changed);
		        b.putInt("Counter", counter);
		        msg.setData(b);
		        mHandler.sendMessage(msg);
		    }
		};
		
		// mConnection sets up the communication mechanism to send and receive
		// messages from the VLService class.
		mConnection = new ServiceConnection() {
		    public void onServiceConnected(ComponentName className, IBinder service) {
		        mService = IVLService.Stub.asInterface(service);
		        try {
					// If registration fails, the popup gets no live updates but still shows the
					// values from its launch extras.
					mService.registerCallback(mCallback);
				} catch (RemoteException e) { /* Do nothing */ }
		        Log.d(TAG, "Connected");
		    }

		    public void onServiceDisconnected(ComponentName className) {
		        mService = null;
		    	Log.d(TAG, "Disconnected...");
		    }
		};
		
		// Finally, connect to the VLService class
		try {
	        Intent i = new Intent(IVLService.class.getName());
	        i.setPackage(getPackageName());
	        this.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
	        // Set only when bindService did not throw, so onDestroy unbinds only after a bind
	        // attempt succeeded.
	        connectionIsBound = true;
	    } catch (SecurityException e) {
	    	Log.e(TAG, "Couldn't establish IVLService connection: " + e.getMessage());
	    }
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The request is sent before finishing, and terminate marks the finish as chosen
				// so onDestroy skips its revert.
				commitVolumeLevelChanges(true);
				terminate();
			}
		});
		
		revertButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				commitVolumeLevelChanges(false);
				terminate();
			}
		});
	}
	
	/**
	 * Keeps the displayed text across a recreate so the popup is not blank until the next update
	 * arrives.
	 */
	@Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        if (changedValuesTextView != null) {
            savedInstanceState.putString("changedValues", changedValuesTextView.getText().toString());
        }
        if (countdownTimerTextView != null) {
            savedInstanceState.putString("countdownTimer", countdownTimerTextView.getText().toString());
        }
        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (changedValuesTextView != null && savedInstanceState.containsKey("changedValues")) {
            changedValuesTextView.setText(savedInstanceState.getString("changedValues"));
        }
        if (countdownTimerTextView != null && savedInstanceState.containsKey("countdownTimer")) {
            countdownTimerTextView.setText(savedInstanceState.getString("countdownTimer"));
        }
    }
    
	private void commitVolumeLevelChanges(boolean changeVolume) {
		// startService will commit the volume changes - if any.
    	ComponentName comp = new ComponentName(getPackageName(), VLService.class.getName());
		Intent serviceIntent = new Intent().setComponent(comp);
		if (changeVolume) {
			serviceIntent.putExtra("SaveVolumeLevelChanges", true);
		} else {
			serviceIntent.putExtra("RevertVolumeLevelChanges", true);
		}
		startService(serviceIntent);
	}
	
	@Override
    protected void onDestroy() {
        // isFinishing is false on a configuration restart, so rotating the screen does not revert.
        if (isFinishing() && !safeFinishing) {
        	// The activity is finishing without the user choosing save or revert,
        	// so revert any volume changes they had made.
        	commitVolumeLevelChanges(false);
		}
		
		if (connectionIsBound) {
			// mService is null if the connection never completed or was lost, and then there is no
			// callback to unregister.
			if (mService != null) {
				try {
					mService.unregisterCallback(mCallback);
				} catch (RemoteException e) {
					// Do nothing - we're shutting down anyway
				}
			}
			this.unbindService(mConnection);
			Log.d(TAG, "Service connection is now disconnected...");
		}
		
        super.onDestroy();
    }
	
	private void terminate() {
		safeFinishing = true;
		finish();
	}
	
	private void showChangedValues(String values) {
		changedValuesTextView.setText(values);
	}
	
	private void showCountdownTimerValue(int value) {
		// Shows seconds, e.g. 15 becomes "15s".
		countdownTimerTextView.setText(value + "s");
	}
}
