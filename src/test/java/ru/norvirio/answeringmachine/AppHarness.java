/*
 * Base class for app-level tests. Before each test it stores the settings() pairs, registers
 * itself on EventBus, starts the phone and steps it until the service exists and WAKE_LOCK is
 * granted; after each test it unregisters and finishes the phone. Every MessageToActivity and
 * MessageToService posted in between is collected in order, and count, messages, runScript and the
 * tests read those lists. await drives the phone until a condition holds, command drives it until
 * it is idle, and the other helpers read and write the phone's storage directory or build 8000 Hz
 * audio for its microphone.
 */
package ru.norvirio.answeringmachine;

import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens the app on the stand-in phone and waits until the service runs and the permissions are
 * allowed; records what the app and the service post on EventBus.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    Application app;
    SharedPreferences prefs;
    Phone phone;
    String firstText;
    /**
     * A synchronized list guards only single calls, so any stream over these lists must hold the
     * list's lock, as count, messages and MainActivityTest's played do.
     */
    final List<MessageToActivity> toActivity = Collections.synchronizedList(new ArrayList<>());
    final List<MessageToService> toService = Collections.synchronizedList(new ArrayList<>());

    /** Settings to store before the app opens, as key/value pairs. */
    String[] settings() {
        // Sets pause_time to 1 and pause_time_2 to 0 instead of the defaults of 10, so answering
        // scripts pause only briefly; subclasses can return other key/value pairs.
        return new String[]{"pause_time", "1", "pause_time_2", "0"};
    }

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String[] settings = settings();
        // Reads two entries at a time, so an odd-length array throws on its last key. The settings
        // are committed before the phone starts, so the app reads them when it opens.
        for (int i = 0; i < settings.length; i += 2) {
            prefs.edit().putString(settings[i], settings[i + 1]).commit();
        }
        // Registered before the phone starts, so the app's first posts are recorded too.
        EventBus.getDefault().register(this);
        phone = new Phone();
        phone.start();
        // Read right after start and before any await stepping, so it holds the text the screen
        // showed first.
        firstText = text();
        await(() -> phone.service != null && ContextCompat.checkSelfPermission(app,
                Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED);
    }

    @After
    public void close() {
        EventBus.getDefault().unregister(this);
        phone.finish();
    }

    @Subscribe
    public void onMessageToActivity(MessageToActivity message) {
        toActivity.add(message);
    }

    @Subscribe
    public void onMessageToService(MessageToService message) {
        toService.add(message);
    }

    /** Lets the phone work until done holds, for at most 20 seconds. */
    void await(BooleanSupplier done) {
        // The 20-second deadline is measured with nanoTime, which wall-clock changes do not
        // affect.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            // step returning false means nothing was pending, so the loop sleeps 5 ms instead of
            // spinning; an interrupt becomes a test failure.
            if (!phone.step()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    int count(int number) {
        synchronized (toActivity) {
            return (int) toActivity.stream().filter(m -> m.number == number).count();
        }
    }

    /** Messages with this number, in order. */
    List<String> messages(int number) {
        synchronized (toActivity) {
            List<String> found = new ArrayList<>();
            toActivity.stream().filter(m -> m.number == number).forEach(m -> found.add(m.message));
            return found;
        }
    }

    /** Posts a script to the service, as the app does, and waits until it has run. */
    void runScript(String script) {
        // Counts the returns before posting, so only a return after this post ends the wait: with
        // 2 earlier returns, it waits for a third.
        int before = count(AMService.MESSAGE_RETURN);
        EventBus.getDefault().post(new MessageToService(AMService.MESSAGE_INVOKE, script));
        await(() -> count(AMService.MESSAGE_RETURN) > before);
    }

    /**
     * Unlike await, this checks no condition and stops as soon as the phone is idle; an
     * IOException from the phone becomes an assertion failure.
     */
    void command(String line) {
        try {
            phone.command(line);
            while (phone.step()) {
                // until the app has taken it in
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    MainActivity activity() {
        return phone.main.get();
    }

    AMService service() {
        return phone.service.get();
    }

    String text() {
        return ((TextView) activity().findViewById(R.id.textView)).getText().toString();
    }

    File storage() {
        return phone.storage();
    }

    List<String> files() {
        String[] names = storage().list();
        // File.list gives names in no fixed order, so they are sorted to allow comparison with
        // fixed lists such as BUNDLED.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    List<String> files(String ext) {
        List<String> found = new ArrayList<>();
        for (String name : files()) {
            if (name.endsWith(ext)) {
                found.add(name);
            }
        }
        return found;
    }

    /** The dated recording that capture or record made, or null. */
    String recording() {
        // Accepts only 8 digits, a dash, 6 digits and then .wav, such as 20260101-100000.wav, so
        // the bundled files with other names are skipped.
        return files(".wav").stream().filter(name -> name.matches("\\d{8}-\\d{6}\\.wav")).findFirst().orElse(null);
    }

    String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(storage(), name).toPath()), StandardCharsets.UTF_8);
    }

    void write(String name, byte[] data) throws IOException {
        Files.write(new File(storage(), name).toPath(), data);
    }

    /** Silence, then the given sound, then silence, at 8000 Hz. */
    static short[] spoken(int toneHz, double seconds) {
        // The length adds 0.5 s of lead silence. spoken(300, 1) gives 12000 samples: zero up to
        // index 4000, then a 300 Hz sine of amplitude 12000 to the end.
        short[] sound = new short[(int) ((seconds + 0.5) * 8000)];
        for (int i = 4000; i < sound.length; i++) {
            sound[i] = (short) (12000 * Math.sin(2 * Math.PI * toneHz * i / 8000));
        }
        return sound;
    }

    /** The DTMF tones of the keys, each 0.15 s after 0.1 s of silence, after 0.5 s of silence. */
    static short[] keys(String keys) {
        DTMF dtmf = new DTMF(8000, 256, 10);
        // 4000 samples of lead silence plus 2000 (0.25 s) per key. Each 1200-sample tone starts
        // 800 samples into its slot, so the second key begins at 4800 + 2000 = 6800.
        short[] sound = new short[4000 + keys.length() * 2000];
        for (int k = 0; k < keys.length(); k++) {
            // str2int turns the one-character key into DTMF's key number. Offset 0 starts every
            // tone at phase zero.
            short[] tone = DTMFTest.tone(dtmf, DTMF.str2int(keys.substring(k, k + 1)), 0, 1200);
            System.arraycopy(tone, 0, sound, 4800 + k * 2000, tone.length);
        }
        return sound;
    }
}
