/*
 * Checks that AMPreferences reads its defaults from empty shared preferences and that its setters
 * are committed, so a new instance sees them. It also checks that upgrades_level is forced to 0
 * and written back as "0", and that a numeric setting stored as non-numeric text makes the
 * constructor throw.
 */
package ru.norvirio.answeringmachine;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AMPreferencesTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void readsDefaultsAndStoresSetters() {
        AMPreferences amp = new AMPreferences(prefs);
        assertTrue(amp.bKeyScreenOn && amp.contacts && amp.welcome && amp.start_beep && amp.record
                && amp.unknown && amp.speaker);
        assertFalse(amp.debug || amp.goodbye || amp.short_beeps || amp.record_2 || amp.short_beeps_2
                || amp.speakerCall);
        // The numeric defaults are compared as one array, so a failure shows the whole set: for
        // example font size 18, pause_time and pause_time_2 10 each, sample frequency 8000 and
        // voice threshold 2.
        assertArrayEquals(new int[]{2, 18, 100, 10, 2, 10, 10, 8000, 13, 14, 2},
                new int[]{amp.iExternalStorage, amp.fontSize, amp.maxDuration, amp.maxStartTime,
                        amp.maxStopTime, amp.pauseTime, amp.pauseTime2, amp.sampleFreq,
                        amp.speakerVolume, amp.callVolume, amp.voiceRecordingThreshold});
        assertEquals("answering", amp.programName);
        assertEquals("20190101-000000", amp.dateLastLog);

        amp.setProgramName("p");
        amp.setSpeaker(false);
        amp.setSpeakerCall(true);
        amp.setDateLastLog("20260101-000000.log");
        // Building a second instance over the same preferences shows that each setter stored its
        // value and did not only change a field.
        AMPreferences again = new AMPreferences(prefs);
        assertEquals("p", again.programName);
        assertFalse(again.speaker);
        assertTrue(again.speakerCall);
        assertEquals("20260101-000000.log", again.dateLastLog);
    }

    @Test
    public void upgradesLevelIsAlwaysZero() {
        // Even a stored "5" reads back as 0, and the constructor overwrites the preference with
        // "0".
        prefs.edit().putString("upgrades_level", "5").commit();
        assertEquals(0, new AMPreferences(prefs).upgradesLevel);
        assertEquals("0", prefs.getString("upgrades_level", ""));
    }

    @Test(expected = NumberFormatException.class)
    public void aStoredNumberMustBeANumber() {
        // Numbers are kept as strings, so "ten" fails to parse inside the constructor with
        // NumberFormatException.
        prefs.edit().putString("pause_time", "ten").commit();
        new AMPreferences(prefs);
    }
}
