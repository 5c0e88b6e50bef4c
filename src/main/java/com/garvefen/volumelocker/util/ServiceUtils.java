package com.garvefen.volumelocker.util;

import android.content.Context;
import android.content.Intent;

import com.garvefen.volumelocker.VLService;

public class ServiceUtils {
	public static void stopService(Context context) {
		context.stopService(new Intent(context, VLService.class));
	}

	/**
	 * Starts VLService when the locker is enabled. The intent carries no extras, since VLService
	 * reads extras as messages rather than as a start.
	 */
	public static void startService(Context context, boolean enabled) {
		if (enabled) {
			context.startService(new Intent(context, VLService.class));
		}
	}
}
