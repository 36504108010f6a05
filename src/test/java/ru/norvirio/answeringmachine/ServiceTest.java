/*
 * Drives AMService through EventBus MessageToService posts and through harness commands that
 * change the call state, then checks the service's transcript, program source, messages to the
 * activity, settings and files. Scripts are text for a stack machine: const pushes a value, invoke
 * calls a built-in whose argument count is pushed last, and pop drops its result. Each test waits
 * with await or runScript, then reads the service state.
 */
package ru.norvirio.answeringmachine;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioManager;

import java.io.File;
import java.nio.file.Files;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

public class ServiceTest extends AppHarness {
    /**
     * Prints the value on top of the stack: push the format, swap so the value is on top again,
     * then invoke printf with two arguments and drop its result, leaving "=value " in the
     * transcript.
     */
    static final String PRINT = "const \"=%d\"\nswap\nconst 2\ninvoke printf\npop\n";

    private void post(int number, String message) {
        EventBus.getDefault().post(new MessageToService(number, message));
    }

    private static String hashed(String text) {
        // The service names a file made from a text with the text's String.hashCode as eight hex
        // digits, so "hi" maps to hashed("hi").
        return String.format("%08x.wav", text.hashCode());
    }

    private int levels() {
        // The tests count progress messages that start with "-" as the sign that audio is being
        // played.
        return (int) messages(AMService.MESSAGE_PROGRESS).stream().filter(level -> level.startsWith("-")).count();
    }

    @Test
    public void bindAndUnbindAnswerWithTheirTexts() {
        post(1, "");
        await(() -> text().equals(app.getString(R.string.bind_service)));
        post(2, "");
        await(() -> text().equals(app.getString(R.string.unbind_service)));
    }

    @Test
    public void stopMessageEndsARunningScript() {
        int returns = count(AMService.MESSAGE_RETURN);
        long begin = System.nanoTime();
        post(6, "const 5\nconst 1\ninvoke pause\npop\n");
        // The "|| " mark shows the pause has begun, so the stop below arrives while it is running.
        await(() -> service().transcript.contains("|| "));
        post(3, "");
        await(() -> count(AMService.MESSAGE_RETURN) > returns);
        // The script asked for a 5-second pause; a return inside 4 seconds shows that message 3
        // cut it short.
        assertTrue(System.nanoTime() - begin < 4_000_000_000L);
    }

    @Test
    public void startMessageRunsTheProgramForTheCurrentCaller() throws Exception {
        ContactsProvider.add("+15550001", "Alice");
        command("plug");
        command("ring +15550001");
        command("answer");
        // Answering the call runs the program once, and MESSAGE_STOP_JVM marks its end.
        await(() -> count(AMService.MESSAGE_STOP_JVM) == 1);
        command("hangup");

        post(4, "");
        // The program run by message 4 is the capture script followed by the hello script.
        assertTrue(service().programSource.startsWith(app.getString(R.string.answering_capture_jvm)
                + app.getString(R.string.answering_hellow_jvm)));
        await(() -> count(AMService.MESSAGE_STOP_JVM) == 2);

        // Message 8 replaces the transcript with its text.
        post(8, "1234");
        assertEquals("1234", service().transcript);
    }

    @Test
    public void startMessageLooksUpTheContactOfTheCurrentNumber() {
        ContactsProvider.add("+15550004", "Dora");
        command("ring +15550004");
        post(4, "");
        assertTrue(service().transcript, service().transcript.contains("tel:+15550004\nDora</b>"));
        assertTrue(service().programSource.startsWith(app.getString(R.string.answering_capture_jvm)
                + app.getString(R.string.answering_hellow_jvm)));
        await(() -> count(AMService.MESSAGE_STOP_JVM) == 1);
    }

    @Test
    public void newProgramWritesToTheFolderOfTheStorageSetting() {
        // Setting "0" places files in the app's internal files folder, as SDcardTest shows.
        prefs.edit().putString("data_storage", "0").commit();
        post(5, "");
        await(() -> count(AMService.MESSAGE_STOP_JVM) == 1);
        assertEquals(1, files(".log").size());
    }

    @Test
    public void speakerMessageTogglesTheSettingOfTheCallState() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        post(10, "");
        assertFalse(prefs.getBoolean("speaker", true));
        assertFalse(audio.isSpeakerphoneOn());
        post(10, "");
        assertTrue(prefs.getBoolean("speaker", false));
        assertTrue(audio.isSpeakerphoneOn());
        command("ring +15550009");
        command("answer");
        post(10, "");
        assertTrue(prefs.getBoolean("speaker_call", false));
        // In a call the toggle writes "speaker_call", leaving the "speaker" setting as it was, and
        // the audio mode is in-call.
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        synchronized (toActivity) {
            assertEquals("[11, 10, 10]", toActivity.stream().filter(m -> m.number == 10 || m.number == 11)
                    .map(m -> m.number).collect(java.util.stream.Collectors.toList()).toString());
        }
    }

    @Test
    public void stoppedPauseHandsNothingOnToALaterScript() {
        post(6, "const 2\nconst 1\ninvoke pause\npop\n");
        await(() -> service().transcript.contains("|| "));
        post(3, "");
        runScript("const \"once\"\nconst 1\ninvoke printf\npop\n");
        int returns = count(AMService.MESSAGE_RETURN);
        // Waiting past the end of the stopped 2-second pause shows that its timer sends no extra
        // return into the later script.
        phone.settle(2500);
        assertEquals(returns, count(AMService.MESSAGE_RETURN));
    }

    @Test
    public void inputWritesTheHeardNumberToItsArgument() {
        phone.microphone.hear(keys("42"));
        // input leaves the heard 42 on the stack; add with the 5 below gives 47, printed as "=47
        // ".
        runScript("const 5\nconst 3\nconst 1\ninvoke input\nadd\n" + PRINT);
        assertTrue(service().transcript, service().transcript.contains("=47 "));

        phone.microphone.hear(keys("42"));
        // The same input inside a function: swap brings the return address back to the top for
        // ret, and the 42 is then printed by the caller.
        runScript("call f\n" + PRINT + "Function: f\nconst 3\nconst 1\ninvoke input\nswap\nret\n");
        assertTrue(service().transcript, service().transcript.contains("=42 "));
    }

    @Test
    public void playFindsTheFileByNameTextOrNumber() throws Exception {
        byte[] wav = Files.readAllBytes(new File(storage(), "a9deb07c.wav").toPath());
        write(hashed("hi"), wav);
        write("42.wav", wav);
        // first, while no level of an earlier play can still be on its way
        runScript("const \"missing\"\nconst 1\ninvoke play\npop\n");
        assertEquals(0, levels());
        // The file is found by its own name, by the hash of a text and by a number plus ".wav".
        for (String argument : new String[]{"\"0feaa303.wav\"", "\"hi\"", "42"}) {
            int before = levels();
            runScript("const " + argument + "\nconst 1\ninvoke play\npop\n");
            assertTrue(argument, levels() > before);
        }
    }

    @Test
    public void recordSavesTheVoiceThatPlayThenReplays() {
        phone.microphone.hear(spoken(300, 1));
        runScript("const \"memo\"\nconst 1\ninvoke record\npop\n");
        assertTrue(service().transcript.contains(">> " + hashed("memo")));
        assertTrue(new File(storage(), hashed("memo")).length() > 8000);
        int before = levels();
        // With no argument, play replays the recording just saved.
        runScript("const 0\ninvoke play\npop\n");
        assertTrue(levels() > before);
    }

    @Test
    public void recordScalesTheLoudestSampleOfEitherSign() throws Exception {
        short[] voice = spoken(300, 1);
        for (int i = 0; i < voice.length; i++) {
            // Negative samples are doubled, so the loudest sample is negative and twice the
            // loudest positive one.
            voice[i] = (short) (voice[i] < 0 ? 2 * voice[i] : voice[i]);
        }
        phone.microphone.hear(voice);
        runScript("const \"low\"\nconst 1\ninvoke record\npop\n");
        java.nio.ShortBuffer saved = java.nio.ByteBuffer.wrap(Files.readAllBytes(new File(storage(), hashed("low")).toPath()))
                .order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int min = 0, max = 0;
        // Short 22 is the first one after the 44-byte WAV header.
        for (int i = 22; i < saved.limit(); i++) {
            min = Math.min(min, saved.get(i));
            max = Math.max(max, saved.get(i));
        }
        // Negatives reach at least -29000 while positives stay at about half that, so scaling took
        // the loudest sample of either sign.
        assertTrue(min + " " + max, min <= -29000 && max <= 16000);
    }

    @Test
    public void pauseNumberPrintfAndBeep() {
        command("ring 5550123");
        long begin = System.nanoTime();
        runScript("const 1\nconst 1\ninvoke pause\npop\nconst 0\ninvoke number\n" + PRINT
                + "const 1000\nconst 0.1\nconst 2\ninvoke beep\npop\n");
        assertTrue(System.nanoTime() - begin >= 1_000_000_000L);
        // The transcript ends with the pause mark, the caller's number given by "ring", and the
        // beep's note sign.
        assertTrue(service().transcript, service().transcript.endsWith("|| =5550123 \u266A "));
    }

    @Test
    public void existAndDeleteNameFilesAsPlayDoes() throws Exception {
        write("42.wav", new byte[100]);
        write(hashed("memo"), new byte[100]);
        runScript("const 42\nconst 1\ninvoke exist\n" + PRINT
                + "const 42\nconst 1\ninvoke delete\npop\nconst 42\nconst 1\ninvoke exist\n" + PRINT
                + "const \"memo\"\nconst 1\ninvoke exist\n" + PRINT);
        // exist gives 1, then 0 after delete, and "memo" is still found through its hashed name.
        assertTrue(service().transcript, service().transcript.endsWith("=1 =0 =1 "));
        assertFalse(new File(storage(), "42.wav").exists());
    }

    @Test
    public void dtmfOfATextPlaysTheKeysTones() {
        // 0.1 s of tone and 0.4 s of pause are 8000 shorts: four blocks of levels, then "0"
        int before = messages(AMService.MESSAGE_PROGRESS).size();
        runScript("const \"5\"\nconst 0.1\nconst 0.4\nconst 3\ninvoke dtmf\npop\n");
        await(() -> messages(AMService.MESSAGE_PROGRESS).size() >= before + 5);

        runScript("const \"5\"\nconst 1\ninvoke dtmf\npop\n");
        assertTrue(service().transcript.endsWith("#5 "));
        // The decoder reads 256-sample windows at 8000 Hz; only every second short of the
        // service's buf is taken.
        DTMF dtmf = new DTMF(8000, 256, 10);
        short[] window = new short[256];
        StringBuilder heard = new StringBuilder();
        for (int block = 0; block < 12; block++) {
            for (int i = 0; i < 256; i++) {
                window[i] = service().buf[2 * (block * 256 + i)];
            }
            char key = dtmf.audio2code(window);
            if (key != 0) {
                heard.append(key);
            }
        }
        assertEquals("5", heard.toString());
    }

    @Test
    public void captureRecordsInTheBackgroundUntilSilence() {
        phone.microphone.hear(spoken(300, 1));
        // The capture script keeps recording in the background while the 1-second pause runs.
        runScript(app.getString(R.string.answering_capture_jvm) + "const 1\nconst 1\ninvoke pause\npop\n");
        await(() -> recording() != null);
        String recording = recording();
        // The recording grows past 8000 bytes once it is written out.
        await(() -> new File(storage(), recording).length() > 8000);
    }
}
