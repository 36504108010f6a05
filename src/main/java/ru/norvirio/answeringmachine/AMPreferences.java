/*
 * Loads the app's settings from a SharedPreferences store into public fields that other code reads
 * directly. Numeric settings are stored as strings and parsed to int. Each setter updates its
 * field and writes the same key back, so the field and the store stay in step.
 */
package ru.norvirio.answeringmachine;

import android.content.SharedPreferences;

public class AMPreferences {

	SharedPreferences prefs;
	public boolean bKeyScreenOn, debug, contacts, welcome, start_beep,
			record, goodbye, short_beeps, unknown,
			record_2, short_beeps_2, speaker, speakerCall;
	/**
	 * Fields are filled only in the constructor, so changes other code makes to the store later
	 * are not seen until a new instance is built.
	 */
	public int iExternalStorage, upgradesLevel, fontSize, maxDuration, maxStartTime,
			maxStopTime, pauseTime, pauseTime2, sampleFreq, speakerVolume, callVolume,
			voiceRecordingThreshold;
	public String programName, dateLastLog;

	/**
	 * Missing keys fall back to the defaults given here. A stored numeric string that is not a
	 * valid integer makes Integer.parseInt throw NumberFormatException, and construction fails.
	 */
	public AMPreferences(SharedPreferences prefs) {
		this.prefs = prefs;
		bKeyScreenOn = prefs.getBoolean("keep_screen_on", true);
		debug = prefs.getBoolean("debug", false);
		contacts= prefs.getBoolean("contacts", true);
		welcome = prefs.getBoolean("welcome", true);
		start_beep = prefs.getBoolean("start_beep", true);
		record = prefs.getBoolean("record", true);
		goodbye = prefs.getBoolean("goodbye", false);
		short_beeps = prefs.getBoolean("short_beeps", false);
		unknown = prefs.getBoolean("unknown", true);
		record_2 = prefs.getBoolean("record_2", false);
		short_beeps_2 = prefs.getBoolean("short_beeps_2", false);
		speaker = prefs.getBoolean("speaker", true);
		speakerCall = prefs.getBoolean("speaker_call", false);
		iExternalStorage = Integer.parseInt(prefs.getString(
				"data_storage", "2"));
		upgradesLevel  = Integer.parseInt(prefs.getString(
				"upgrades_level", "0"));
		// Whatever value was stored, upgradesLevel ends as 0 after construction, and the store is
		// rewritten to "0" so later reads agree.
		upgradesLevel = 0;
		prefs.edit().putString("upgrades_level", "0").apply();
		fontSize    = Integer.parseInt(prefs.getString("font_size", "18"));
		maxDuration = Integer.parseInt(prefs.getString("max_duration", "100"));
		maxStartTime= Integer.parseInt(prefs.getString("max_start_time", "10"));
		maxStopTime = Integer.parseInt(prefs.getString("max_stop_time", "2"));
		pauseTime   = Integer.parseInt(prefs.getString("pause_time", "10"));
		pauseTime2  = Integer.parseInt(prefs.getString("pause_time_2", "10"));
		sampleFreq  = Integer.parseInt(prefs.getString( "sample_freq", "8000"));
		speakerVolume = Integer.parseInt(prefs.getString("speaker_volume", "13"));
		callVolume = Integer.parseInt(prefs.getString("call_volume", "14"));
		voiceRecordingThreshold = Integer.parseInt(prefs.getString(
				"voice_recording_threshold", "2"));
		programName = prefs.getString( "program_name", "answering");
		dateLastLog = prefs.getString( "date_last_log", "20190101-000000");
	}

	/**
	 * apply() writes asynchronously, so the field holds the new value at once while the stored
	 * copy is written in the background.
	 */
	public void setProgramName(String str) {
		programName = str;
		prefs.edit().putString("program_name", programName).apply();
	}

	public void setSpeaker(boolean val) {
		speaker = val;
		prefs.edit().putBoolean("speaker", speaker).apply();
	}

	public void setSpeakerCall(boolean val) {
		speakerCall = val;
		prefs.edit().putBoolean("speaker_call", speakerCall).apply();
	}

	public void setDateLastLog(String str) {
		dateLastLog = str;
		prefs.edit().putString("date_last_log", dateLastLog).apply();
	}
}
