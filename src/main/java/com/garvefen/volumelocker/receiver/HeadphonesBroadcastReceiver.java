/*
 * Passes the system's headset-plug broadcast on to VLService as a start intent. Its
 * BUNDLE_EXTRA_HEADPHONES_ON extra is true only when "state" is 1, so a missing state counts as
 * unplugged.
 */
package com.garvefen.volumelocker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvefen.volumelocker.VLService;

/**
 * Tells VLService whether headphones are plugged in ("state" 1) or out.
 */
public class HeadphonesBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, VLService.class);
		serviceIntent.putExtra(VLService.BUNDLE_EXTRA_HEADPHONES_ON, intent.getIntExtra("state", 0) == 1);
		context.startService(serviceIntent);
	}
}
