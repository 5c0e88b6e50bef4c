/*
 * Opens the settings screen: on creation it reads the EnableVLS setting through PreferencesHelper
 * and has ServiceUtils start VLService when that setting is on. It then builds its header list
 * from the preference_headers resource.
 */
package com.garvefen.volumelocker;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.garvefen.volumelocker.helper.PreferencesHelper;
import com.garvefen.volumelocker.util.ServiceUtils;

import java.util.List;

/**
 * Settings overview: one header per settings screen, and About.
 */
public class Main extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ServiceUtils.startService(this, new PreferencesHelper(this, false).getEnableVLS());
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preference_headers, target);
	}
}
