/*
 * On each widget update, reads EnableVLS and passes it to WidgetUtils.updateWidget. That call
 * redraws every placed instance, so the given appWidgetIds are not used one by one.
 */
package com.garvefen.volumelocker.receiver;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.garvefen.volumelocker.helper.PreferencesHelper;
import com.garvefen.volumelocker.util.WidgetUtils;

/**
 * Home-screen widget showing whether the locker is on.
 */
public class VolumeLockerWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		WidgetUtils.updateWidget(context, new PreferencesHelper(context, false).getEnableVLS());
	}
}
