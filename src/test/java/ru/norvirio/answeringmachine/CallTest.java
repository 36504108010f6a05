/*
 * Drives incoming calls through the phone: with the headset plugged in, ringing and answering make
 * the service run its answering script, write a .log and a dated recording, show the caller and
 * post a notification. The tests check which greeting file the log names for known and unknown
 * callers, that a changed setting reaches the next call, and how setAnswering builds programSource
 * from capture, greeting, beep, pause and goodbye parts according to the flags. They also check
 * that plugging and unplugging the headset during a call start and stop the machine within four
 * seconds.
 */
package ru.norvirio.answeringmachine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;

public class CallTest extends AppHarness {

    private String notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the text of the notification with this id; the "" + turns a missing text into the
        // string "null" instead of throwing.
        return "" + shadowOf(manager).getNotification(8466503).extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private String answer(String number) throws Exception {
        // Queued before answering, so the recording has one second of 300 Hz tone to capture.
        phone.microphone.hear(spoken(300, 1));
        // Plugging the headset first puts the app in answering mode, as
        // headsetJackChangesTheScreen shows through the screen text.
        command("plug");
        command("ring " + number);
        command("answer");
        // The first MESSAGE_STOP_JVM marks the end of the answering script, so the single .log can
        // be read only after it.
        await(() -> count(AMService.MESSAGE_STOP_JVM) == 1);
        return read(files(".log").get(0));
    }

    @Test
    public void answeredCallIsRecordedAndLogged() throws Exception {
        ContactsProvider.add("+15550001", "Alice");
        String log = answer("+15550001");
        // Seven .wav files: the six bundled ones plus this call's dated recording.
        await(() -> files(".wav").size() == 7);
        assertEquals("Alice\n+15550001", text());
        assertEquals("+15550001 Alice", notification());
        String recording = recording();
        // The log begins with a tel: link holding the number and contact name, a blank line and a
        // ">> " line naming the recording, then the greeting file followed by the note sign and
        // "|| ".
        assertTrue(log, log.startsWith("<a href=\"tel:+15550001\"><b>tel:+15550001\nAlice</b></a>\n\n>> "
                + recording + "\na9deb07c.wav  \u266A || "));
        // The test waits until the recording passes 8000 bytes, so the hang-up comes after audio
        // has been written.
        await(() -> new java.io.File(storage(), recording).length() > 8000);
        command("hangup");
        await(() -> text().equals(app.getString(R.string.comment_amswering)));
    }

    @Test
    public void changedSettingsReachTheVeryNextCall() throws Exception {
        prefs.edit().putBoolean("welcome", false).commit();
        ContactsProvider.add("+15550001", "Alice");
        String log = answer("+15550001");
        // Turning welcome off drops the greeting file from this call's log, so the service reads
        // the setting when the call comes in.
        assertFalse(log, log.contains("a9deb07c.wav"));
    }

    @Test
    public void unknownCallerGetsTheUnknownGreeting() throws Exception {
        String log = answer("+15550009");
        // An unknown caller gets an empty name, no blank line and b12b7fe8.wav, the file that the
        // unknown-greeting menu also plays.
        assertTrue(log, log.startsWith("<a href=\"tel:+15550009\"><b>tel:+15550009\n</b></a>\nb12b7fe8.wav  || "));
    }

    @Test
    public void setAnsweringJoinsThePartsBySettings() {
        AMService service = service();
        String capture = app.getString(R.string.answering_capture_jvm);
        String beeps = app.getString(R.string.answering_short_beeps_jvm);
        // The pause block pushes the pause value and then an argument count of 1 before invoke
        // pause. A known caller gets pause_time, which the harness sets to 1, after capture, hello
        // and start beep.
        service.setAnswering(false);
        assertEquals(capture + app.getString(R.string.answering_hellow_jvm)
                + app.getString(R.string.answering_start_beep_jvm) + "const 1 \nconst 1\ninvoke pause\npop\n",
                service.programSource);
        // With welcome off and goodbye and short_beeps on, the hello part disappears, and goodbye
        // followed by short beeps comes after the pause.
        service.amp.welcome = false;
        service.amp.goodbye = true;
        service.amp.short_beeps = true;
        service.setAnswering(false);
        assertEquals(capture + app.getString(R.string.answering_start_beep_jvm) + "const 1 \nconst 1\ninvoke pause\npop\n"
                + app.getString(R.string.answering_goodbye_jvm) + beeps, service.programSource);
        // An unknown caller gets the unknown greeting and pause_time_2, which is 0 here, with no
        // capture because record_2 is off.
        service.setAnswering(true);
        assertEquals(app.getString(R.string.answering_unknown_jvm) + "const 0 \nconst 1\ninvoke pause\npop\n",
                service.programSource);
        // With record_2 and short_beeps_2 on and unknown off, capture comes first, beeps come
        // last, and there is no greeting.
        service.amp.record_2 = true;
        service.amp.short_beeps_2 = true;
        service.amp.unknown = false;
        service.setAnswering(true);
        assertEquals(capture + "const 0 \nconst 1\ninvoke pause\npop\n" + beeps, service.programSource);
    }

    @Test
    public void withoutTheContactsSettingEveryCallerIsKnown() throws Exception {
        // With contacts off, an unlisted number still gets the known-caller greeting file.
        prefs.edit().putBoolean("contacts", false).commit();
        runScript(app.getString(R.string.answering_start_beep_jvm));
        String log = answer("+15550009");
        assertTrue(log, log.contains("a9deb07c.wav"));
    }

    @Test
    public void headsetDuringACallStartsAndStopsTheMachine() {
        // A pause_time_2 of 5 is longer than the 4 s the whole test allows, so the test passes
        // only if unplug and hangup cut the pause short.
        prefs.edit().putString("pause_time_2", "5").commit();
        runScript(app.getString(R.string.answering_start_beep_jvm));
        command("ring +15550009");
        command("answer");
        // Baseline count, so the later waits look only for stop messages that come after this
        // point.
        int stops = count(AMService.MESSAGE_STOP_JVM);
        command("plug");
        // The transcript's "|| " shows the answering script has begun, so unplugging now stops a
        // running machine.
        await(() -> service().transcript.contains("|| "));
        long begin = System.nanoTime();
        command("unplug");
        await(() -> count(AMService.MESSAGE_STOP_JVM) > stops);
        // The stopped pause ends on its own thread; a plug before that would race it.
        await(() -> service().command == AMService.MESSAGE_TERMINATE);
        command("plug");
        await(() -> service().transcript.contains("|| "));
        command("hangup");
        await(() -> count(AMService.MESSAGE_STOP_JVM) > stops + 1);
        assertTrue(System.nanoTime() - begin < 4_000_000_000L);
    }
}
