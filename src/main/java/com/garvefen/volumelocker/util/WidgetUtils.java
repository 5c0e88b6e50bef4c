/*
 * Redraws the home-screen widget from one flag. A single RemoteViews built from the widget layout
 * gets the on or off label and is pushed to every id registered for VolumeLockerWidgetProvider.
 */
package com.garvefen.volumelocker.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.garvefen.volumelocker.R;
import com.garvefen.volumelocker.receiver.VolumeLockerWidgetProvider;

public class WidgetUtils {
	/**
	 * Shows on every placed instance of the widget whether the locker runs.
	 */
	public static void updateWidget(Context context, boolean enabled) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		views.setTextViewText(R.id.widgetStatus, context.getText(enabled ? R.string.widget_on : R.string.widget_off));
		// Ids are looked up by provider, so callers need no id list. With no widget placed the
		// array is empty and nothing is drawn.
		manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, VolumeLockerWidgetProvider.class)), views);
	}
}
