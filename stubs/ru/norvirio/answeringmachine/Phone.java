/*
 * Plays the phone and its user for the app in Robolectric, turning command lines into broadcasts,
 * call-state changes, menu taps and activity launches, and printing the screen after each one.
 */
package ru.norvirio.answeringmachine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, and the stand-in for the phone: Robolectric hosts the app, and this class does what
 * the phone and its user do. It opens MainActivity, delivers the service intents the app starts
 * to AMService, allows the permissions the app asks for, and reads commands from standard input,
 * one a line (see USAGE), printing after each what the screen shows.
 * Run: mvn -q test-compile exec:java@phone < session.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    static final String USAGE = "commands: menu log|hello|goodbye|unknown|settings|help|test|reset,"
            + " set KEY VALUE, contact NUMBER NAME, mic FILE, plug, unplug, ring NUMBER, answer,"
            + " hangup, tap, reopen, wait SECONDS, files";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    Application app;
    ActivityController<MainActivity> main;
    ServiceController<AMService> service;
    Microphone microphone;
    private String lastNotification = "";
    private long lastTick;
    private int startId;

    @Test
    public void session() throws IOException {
        start();
        settle(0);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            boolean known;
            try {
                known = command(line);
            } catch (IOException | NumberFormatException e) {
                System.out.println("  " + e);
                continue;
            }
            if (known) {
                settle(0);
                show();
            } else {
                System.out.println(USAGE);
            }
        }
        finish();
    }

    /** Sets the clock, installs the contacts, microphone and dialer, and opens the app. */
    public void start() {
        app = RuntimeEnvironment.getApplication();
        lastTick = Instant.now().toEpochMilli();
        // The Robolectric clock starts at real time, and step moves it forward by the real time
        // that has passed.
        SystemClock.setCurrentTimeMillis(lastTick);
        ContactsProvider.install();
        microphone = Microphone.install();
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.Dialer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, dial);
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Closes the app and stops the service, as the phone does when it is switched off. */
    public void finish() {
        main.pause().stop().destroy();
        if (service != null) {
            service.destroy();
            running(false);
        }
    }

    /** Does what one command line says; false for a line it does not know. */
    public boolean command(String line) throws IOException {
        String[] words = line.split("\\s+", 3);
        String arg = words.length > 1 ? words[1] : "";
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        switch (words[0]) {
            case "menu":
                List<String> items = Arrays.asList("log", "hello", "goodbye", "unknown", "settings",
                        "help", "test", "reset");
                if (!items.contains(arg)) {
                    return false;
                }
                String name = "command_" + (arg.equals("hello") ? "hellow" : arg);
                int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
                Toolbar toolbar = main.get().findViewById(R.id.toolbar);
                toolbar.getMenu().performIdentifierAction(id, 0);
                return true;
            case "set":
                if (words.length < 3) {
                    return false;
                }
                openSettings(arg, words[2]);
                return true;
            case "contact":
                if (words.length < 3) {
                    return false;
                }
                ContactsProvider.add(arg, words[2]);
                return true;
            case "mic":
                microphone.hear(Paths.get(arg));
                return true;
            case "plug":
            case "unplug":
                app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                        .putExtra("state", words[0].equals("plug") ? 1 : 0));
                return true;
            case "ring":
                shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, arg);
                return true;
            case "answer":
                shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
                return true;
            case "hangup":
                shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
                return true;
            case "tap":
                main.get().findViewById(R.id.imageView).performClick();
                return true;
            case "reopen":
                main.pause().stop().destroy();
                main = Robolectric.buildActivity(MainActivity.class).setup();
                return true;
            case "wait":
                settle((long) (Double.parseDouble(arg) * 1000));
                return true;
            case "files":
                files();
                return true;
            default:
                return false;
        }
    }

    /**
     * Lets the app work: runs the main looper with the clock following real time, delivers
     * started services and activities, and allows asked permissions, for at least the given
     * time and then until nothing has happened for half a second (at most ten seconds more).
     */
    public void settle(long millis) {
        long begin = Instant.now().toEpochMilli();
        long quiet = begin;
        while (true) {
            long now = Instant.now().toEpochMilli();
            if (now - begin >= millis && (now - quiet > 500 || now - begin > millis + 10000)) {
                return;
            }
            if (step()) {
                quiet = Instant.now().toEpochMilli();
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** One round of the phone's work; true when anything happened. */
    boolean step() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long now = Instant.now().toEpochMilli();
        if (now > lastTick) {
            looper.idleFor(Duration.ofMillis(now - lastTick));
            lastTick = now;
        }
        boolean busy = !looper.isIdle();
        looper.idle();
        return busy | deliverServices() | allowPermissions() | openActivities();
    }

    boolean deliverServices() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            if (service == null) {
                service = Robolectric.buildService(AMService.class, intent).create();
                running(true);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
                running(false);
            }
        }
        return any;
    }

    /** What ActivityManager tells the app of running services. */
    private void running(boolean running) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, AMService.class);
            services.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    /** The permission dialog: each permission the app asks for is allowed. */
    boolean allowPermissions() {
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        if (request == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
            return false;
        }
        String[] permissions = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        System.out.println("  permission asked: " + String.join(", ", permissions) + " - allowed");
        shadowOf(app).grantPermissions(permissions);
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[permissions.length]);
        shadowOf(main.get()).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, result);
        return true;
    }

    boolean openActivities() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                continue; // the permission dialog, answered by allowPermissions
            }
            any = true;
            if (Intent.ACTION_DIAL.equals(intent.getAction())) {
                // The dial intent is only printed, whereas a phone would open the dialer.
                System.out.println("  dial: " + intent.getData());
            } else if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(SettingActivity.class.getName())) {
                openSettings(null, null);
            } else if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(HelpActivity.class.getName())) {
                main.pause().stop();
                ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class, intent).setup();
                WebView webView = help.get().findViewById(R.id.webView1);
                System.out.println("  help page: " + shadowOf(webView).getLastLoadedUrl());
                help.pause().stop().destroy();
                main.restart().resume();
            } else {
                System.out.println("  activity: " + intent);
            }
        }
        return any;
    }

    /** Opens the settings screen, sets key to value if a key is given, prints it, and goes back. */
    @SuppressWarnings("deprecation")
    void openSettings(String key, String value) {
        main.pause().stop();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        PreferenceActivity activity = settings.get();
        if (key != null) {
            Preference preference = activity.findPreference(key);
            if (preference instanceof CheckBoxPreference) {
                ((CheckBoxPreference) preference).setChecked(Boolean.parseBoolean(value));
            } else if (preference instanceof EditTextPreference) {
                ((EditTextPreference) preference).setText(value);
            } else {
                System.out.println("  no setting " + key);
            }
        }
        PreferenceScreen screen = activity.getPreferenceScreen();
        System.out.println("  settings:");
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            Object shown = preference instanceof CheckBoxPreference ? ((CheckBoxPreference) preference).isChecked()
                    : ((EditTextPreference) preference).getText();
            System.out.println("    " + preference.getKey() + " = " + shown + "  (" + preference.getTitle() + ")");
        }
        settings.pause().stop().destroy();
        main.restart().resume();
    }

    /** Prints what the screen shows, and the notification when its text changed. */
    public void show() {
        MainActivity activity = main.get();
        TextView text = activity.findViewById(R.id.textView);
        System.out.println("  screen: " + text.getText().toString().replace("\n", " / "));
        ImageView image = activity.findViewById(R.id.imageView);
        int picture = shadowOf(image.getDrawable()).getCreatedFromResId();
        System.out.println("  picture: " + (picture == 0 ? "contact photo" : app.getResources().getResourceEntryName(picture)));
        ProgressBar progress = activity.findViewById(R.id.progressBar);
        Drawable drawable = ((LayerDrawable) progress.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress);
        String colour = "";
        if (drawable.getColorFilter() instanceof PorterDuffColorFilter) {
            colour = String.format(" #%06x", ((PorterDuffColorFilter) drawable.getColorFilter()).getColor() & 0xffffff);
        }
        System.out.println("  progress: " + progress.getProgress() + colour);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            String shown = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (!shown.equals(lastNotification)) {
                System.out.println("  notification: " + shown);
                lastNotification = shown;
            }
        }
    }

    /** The app's storage folder, as the settings name it. */
    File storage() {
        AMPreferences preferences = new AMPreferences(PreferenceManager.getDefaultSharedPreferences(app));
        return new File(new SDcard(app, preferences.iExternalStorage).getPathFolder());
    }

    /** Lists the app's storage folder with each .log's text. */
    void files() throws IOException {
        File[] list = storage().listFiles();
        Arrays.sort(list);
        for (File file : list) {
            System.out.println("  " + file.getName() + " " + file.length());
            if (file.getName().endsWith(".log")) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    System.out.println("    | " + line);
                }
            }
        }
    }
}
