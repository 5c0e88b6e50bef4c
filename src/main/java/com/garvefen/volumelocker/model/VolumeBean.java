package com.garvefen.volumelocker.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stream's locked level: its volume and, for the ringer, its ringer mode (-1 when the stream
 * has none).
 */
public class VolumeBean {
	private final int streamType;
	private int streamVolume;
	private int streamMode;

	public VolumeBean(int streamType, int streamVolume) {
		this(streamType, streamVolume, -1);
	}

	public VolumeBean(int streamType, int streamVolume, int streamMode) {
		this.streamType = streamType;
		this.streamVolume = streamVolume;
		this.streamMode = streamMode;
	}

	public int getStreamVolume() { return this.streamVolume; }
	public void setStreamVolume(int streamVolume) { this.streamVolume = streamVolume; }
	public int getStreamMode() { return this.streamMode; }
	public void setStreamMode(int streamMode) { this.streamMode = streamMode; }

	/**
	 * True when the volume differs from the locked one, or when a mode is given (not -1) and
	 * differs from the locked mode.
	 */
	public boolean hasChanged(int volume, int mode) {
		return volume != this.streamVolume || (mode != -1 && mode != this.streamMode);
	}

	/** The fields that PreferencesHelper.getPersistedVolumeLevels reads back. */
	public JSONObject toJSON() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("streamType", this.streamType);
		obj.put("streamVolume", this.streamVolume);
		obj.put("streamMode", this.streamMode);
		return obj;
	}
}
