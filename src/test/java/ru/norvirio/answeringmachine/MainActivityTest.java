/*
 * Tests the main screen through AppHarness: what it shows and stores on opening, how new log
 * entries are played, the toolbar items (log, greetings, test, reset, help), the settings screen's
 * keys and defaults, the headset jack, dialing the caller and the progress bar's colours. Playback
 * is checked through the scripts the app posts to the service as MessageToService number 6. The
 * screen is checked through the text view, the resource the picture was built from, and the
 * service's transcript.
 */
package ru.norvirio.answeringmachine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppHarness {
    /**
     * The six files that storage holds on opening, in the sorted order files() returns; reset must
     * leave exactly these.
     */
    static final String[] BUNDLED = {"0feaa303.wav", "4187fa03.wav", "a605c227.wav", "a9deb07c.wav",
            "b12b7fe8.wav", "f6438c2b.wav"};

    private int picture() {
        // The resource id the image view's drawable was created from, read through Robolectric's
        // shadow.
        return shadowOf(((ImageView) activity().findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId();
    }

    private void tap(int item) {
        Toolbar toolbar = activity().findViewById(R.id.toolbar);
        // performIdentifierAction runs the item's action as a tap does, without opening the menu.
        toolbar.getMenu().performIdentifierAction(item, 0);
    }

    /** Two log entries with their recordings, the first of them already seen. */
    private void twoEntries() throws Exception {
        ContactsProvider.add("+15550001", "Alice");
        for (String name : new String[]{"20260101-100000", "20260102-103000"}) {
            // Each log follows the format the service writes, with a ">> " line naming the
            // recording that has the same date-time name.
            write(name + ".log", ("<a href=\"tel:+15550001\"><b>tel:+15550001\nAlice</b></a>\n\n>> "
                    + name + ".wav\n").getBytes("UTF-8"));
            // Each log gets a .wav of 1044 zero bytes under the same name.
            write(name + ".wav", new byte[1044]);
        }
        // date_last_log names the first entry, so only the second counts as new.
        prefs.edit().putString("date_last_log", "20260101-100000.log").commit();
    }

    /** The scripts the app posted to the service that play a file, as the file names. */
    private String played() {
        StringBuilder played = new StringBuilder();
        synchronized (toService) {
            for (MessageToService message : toService) {
                // Only number-6 scripts that invoke play count. The file name is the first quoted
                // string, so a script with "20260102-103000.wav" adds that name and a space.
                if (message.number == 6 && message.message.contains("invoke play")) {
                    played.append(message.message.split("\"")[1]).append(' ');
                }
            }
        }
        return played.toString();
    }

    @Test
    public void opensWithServiceRecordingsAndPermissions() {
        assertEquals(app.getString(R.string.no_new_messages), firstText);
        assertEquals(R.drawable.noname, picture());
        assertNotNull(shadowOf(service()).getLastForegroundNotification());
        assertEquals(Arrays.asList(BUNDLED), files());
        // asked one at a time, the last one alone
        assertArrayEquals(new String[]{"android.permission.WAKE_LOCK"},
                shadowOf(activity()).getLastRequestedPermission().requestedPermissions);
        assertEquals(8, ((Toolbar) activity().findViewById(R.id.toolbar)).getMenu().size());
    }

    @Test
    public void newMessagesPlayOnOpening() throws Exception {
        twoEntries();
        command("reopen");
        // Waits until something has played and date_last_log has moved on to the newest log.
        await(() -> played().length() > 0 && prefs.getString("date_last_log", "").equals("20260102-103000.log"));
        assertEquals("20260102-103000.wav ", played());
        // The first script the app posts includes a beep.
        assertTrue(toService.stream().filter(m -> m.number == 6).findFirst().get().message.contains("invoke beep"));
        // The name 20260102-103000 is shown as 02 Jan 10:30, followed by the contact's name and
        // number.
        assertEquals("02 Jan 10:30\nAlice\n+15550001", text());
        // Reads the number of files the app played from the scripts it posted to the service, to
        // check the opening playback.
        assertEquals(R.drawable.noname, picture());
    }

    @Test
    public void noNewEntryStillShowsTheLastOne() throws Exception {
        twoEntries();
        // With no newer entry, opening still replays the newest one.
        prefs.edit().putString("date_last_log", "20260102-103000.log").commit();
        command("reopen");
        await(() -> played().length() > 0);
        assertEquals("20260102-103000.wav ", played());
    }

    @Test
    public void logMenuReplaysEveryEntry() throws Exception {
        twoEntries();
        tap(R.id.command_log);
        // The log menu plays every entry in date order, so the wait ends when both names are
        // present.
        await(() -> played().split(" ").length == 2);
        assertEquals("20260101-100000.wav 20260102-103000.wav ", played());
        await(() -> text().startsWith("02 Jan 10:30"));
    }

    @Test
    public void greetingMenusPlayTheirScripts() {
        // The three arrays line up by index: menu item, screen comment and the file its script
        // plays.
        int[] items = {R.id.command_hellow, R.id.command_goodbye, R.id.command_unknown};
        int[] comments = {R.string.comment_hellow, R.string.comment_goodbye, R.string.comment_unknown};
        String[] files = {"a9deb07c.wav", "0feaa303.wav", "b12b7fe8.wav"};
        for (int i = 0; i < items.length; i++) {
            int before = count(AMService.MESSAGE_RETURN);
            tap(items[i]);
            // The screen comment changes as soon as the item is tapped, before the script returns.
            assertEquals(app.getString(comments[i]), text());
            await(() -> count(AMService.MESSAGE_RETURN) > before);
            // The service's transcript ends with the played file name followed by two spaces.
            assertTrue(service().transcript, service().transcript.endsWith(files[i] + "  "));
        }
        // At least one progress level posted while these scripts ran is negative.
        assertTrue(messages(AMService.MESSAGE_PROGRESS).stream().anyMatch(level -> level.startsWith("-")));
    }

    @Test
    public void testMenuRunsTheAnsweringProgram() throws Exception {
        // Gives the test program one second of tone to record.
        phone.microphone.hear(spoken(300, 1));
        tap(R.id.command_test);
        assertEquals(app.getString(R.string.comment_test), text());
        assertEquals(R.drawable.noname_test, picture());
        // The test program ends with one stop message and adds one dated recording to the six
        // bundled files.
        await(() -> count(AMService.MESSAGE_STOP_JVM) == 1 && files(".wav").size() == 7);
        String log = read(files(".log").get(0));
        // The log is headed by the test menu's fixed number and the name Test, and it names both
        // the recording and the greeting.
        assertTrue(log, log.startsWith("<a href=\"tel:5550100\"><b>tel:5550100\nTest</b></a>\n"));
        String recording = recording();
        assertTrue(log, log.contains(">> " + recording + "\n"));
        assertTrue(log, log.contains("a9deb07c.wav"));
    }

    @Test
    public void resetDeletesAllButTheBundledRecordingsAndStopsTheService() throws Exception {
        twoEntries();
        tap(R.id.command_reset);
        assertEquals(app.getString(R.string.comment_reset), text());
        // Reset stops the service, so phone.service becomes null.
        await(() -> phone.service == null);
        assertEquals(Arrays.asList(BUNDLED), files());
        // With the service gone, a ring produces no MESSAGE_RINGING.
        command("ring 5550123");
        assertEquals(0, count(AMService.MESSAGE_RINGING));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsHoldEveryKeyWithItsDefaultAndTakeEffect() {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        PreferenceScreen screen = settings.get().getPreferenceScreen();
        Map<String, String> shown = new LinkedHashMap<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            // Each preference on the screen is read as a checkbox or an edit text; any other type
            // would fail the cast.
            shown.put(preference.getKey(), preference instanceof CheckBoxPreference
                    ? "" + ((CheckBoxPreference) preference).isChecked() : ((EditTextPreference) preference).getText());
        }
        settings.pause().stop().destroy();
        // The keys appear in screen order, and the defaults match those AMPreferencesTest reads,
        // with pause_time and pause_time_2 as the harness set them.
        assertEquals("{keep_screen_on=true, debug=false, contacts=true, welcome=true, start_beep=true,"
                + " record=true, goodbye=false, short_beeps=false, unknown=true, record_2=false,"
                + " short_beeps_2=false, speaker=true, speaker_call=false, data_storage=2, font_size=18,"
                + " max_duration=100, max_start_time=10, max_stop_time=2, pause_time=1, pause_time_2=0,"
                + " sample_freq=8000, speaker_volume=13, call_volume=14, voice_recording_threshold=2}",
                shown.toString());

        command("set font_size 30");
        command("set keep_screen_on false");
        TextView text = activity().findViewById(R.id.textView);
        // A size of 30 sp becomes pixels through scaledDensity.
        assertEquals(30 * app.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01);
        // After keep_screen_on is set to false, the window no longer carries FLAG_KEEP_SCREEN_ON.
        assertEquals(0, activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void helpPageIsChosenByLocale() {
        // The previous locale is restored in finally, so later tests are not affected.
        Locale locale = Locale.getDefault();
        try {
            String[] urls = new String[2];
            Locale[] locales = {Locale.US, new Locale("ru", "RU")};
            for (int i = 0; i < 2; i++) {
                Locale.setDefault(locales[i]);
                tap(R.id.command_help);
                Intent intent = shadowOf(app).getNextStartedActivity();
                // The help activity is built from the intent the menu started, and the loaded page
                // depends on the locale: an English one for US and a separate one for Russian.
                ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class, intent).setup();
                urls[i] = shadowOf((WebView) help.get().findViewById(R.id.webView1)).getLastLoadedUrl();
                help.pause().stop().destroy();
            }
            assertArrayEquals(new String[]{"https://sites.google.com/view/answering-machine",
                    "https://sites.google.com/view/answering-machine-ru"}, urls);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void headsetJackChangesTheScreen() {
        // Plugging in shows the answering comment, and unplugging shows the telephone comment.
        command("plug");
        await(() -> text().equals(app.getString(R.string.comment_amswering)));
        command("unplug");
        await(() -> text().equals(app.getString(R.string.comment_telephone)));
    }

    @Test
    public void tappingThePictureDialsTheCaller() {
        ContactsProvider.add("+15550001", "Alice");
        command("ring +15550001");
        await(() -> text().equals("Alice\n+15550001"));
        // Clicking the picture starts ACTION_DIAL with the ringing caller's tel: URI.
        activity().findViewById(R.id.imageView).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550001", dial.getDataString());
    }

    @Test
    public void progressBarShowsTheLevelAndItsSign() {
        // Running the hello script posts real progress levels, at least one of them negative.
        runScript(app.getString(R.string.hellow_jvm));
        assertTrue(messages(AMService.MESSAGE_PROGRESS).stream().anyMatch(level -> level.startsWith("-")));
        ProgressBar bar = activity().findViewById(R.id.progressBar);
        LayerDrawable drawable = (LayerDrawable) bar.getProgressDrawable();
        for (String level : new String[]{"40", "-25"}) {
            // The posted level sets the bar to its absolute value, and the sign picks the colour:
            // "40" gives 40 in red, and "-25" gives 25 in blue.
            EventBus.getDefault().post(new MessageToActivity(AMService.MESSAGE_PROGRESS, level));
            assertEquals(Math.abs(Integer.parseInt(level)), bar.getProgress());
            int colour = ((PorterDuffColorFilter) drawable.findDrawableByLayerId(android.R.id.progress)
                    .getColorFilter()).getColor();
            assertEquals(level.startsWith("-") ? Color.BLUE : Color.RED, colour);
        }
    }
}
