/*
 * Runs an answering machine as a foreground service: call-state and headset-plug events decide
 * when to start or stop a small program built from the settings, and that program's built-in calls
 * play, record, beep, send DTMF tones, pause and read keypad digits through AudioTrack and
 * AudioRecord. Messages from the activity arrive over EventBus in onMessageToService, and replies
 * leave through sendMessageToUI. startMachine is the single dispatcher: it compiles the program in
 * initJVM and runs it up to its next built-in call in startJVM, and the code for each built-in
 * sets command and calls startMachine again to resume. The flags start and start0, the pending
 * request in command0, the transcript and the shared sample buffers are state that every step
 * reads, and clearing start is how a stop reaches a running built-in. onStartCommand has to run
 * before any program, because it reads the settings, sizes the sample buffers and registers the
 * phone and headset listeners.
 */
package ru.norvirio.answeringmachine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * At most one program runs at a time, held in jvm. Its built-ins run on short-lived worker threads
 * and hand control back through the synchronized startMachine.
 */
public class AMService extends JobIntentService
{

    /**
     * Settings snapshot, replaced on every readSettings call, which happens before each program
     * start and on several incoming messages.
     */
    AMPreferences amp;
    Timer timer;

    private static final String FOREGROUND_CHANNEL_ID          = "foreground_channel_id";
    private static final String TAG                            = AMService.class.getSimpleName();
    private              int    count                           = 0;

    static final  int     STATE_STOP          = 0;
    static final  int     STATE_STOPING       = 1;
    static final  int     STATE_RESTART       = 2;
    static final  int     STATE_START         = 3;
    private static       int     stateService        = 0;

    /**
     * Codes carried in the number of MessageToService and MessageToActivity, so both ends of the
     * EventBus traffic match on these values.
     */
    static final int MESSAGE_BIND_SERVICE     =  1;
    static final int MESSAGE_UNBIND_SERVICE   =  2;
    static final int MESSAGE_STOP_JVM         =  3;
    static final int MESSAGE_START_JVM        =  4;
    static final int MESSAGE_TEST_JVM         =  5;
    static final int MESSAGE_INVOKE           =  6;
    static final int MESSAGE_RETURN           =  9;
    static final int MESSAGE_INPUT            =  8;
    static final int MESSAGE_SPEAKER          = 10;
    static final int MESSAGE_LOG_NEW = 23;

    /**
     * IDLE, RINGING and OFFHOOK are sent from the call-state listener; PLUG and UNPLUG are sent
     * from the headset receiver.
     */
    static final int MESSAGE_IDLE             = 17;
    static final int MESSAGE_RINGING          = 18;
    static final int MESSAGE_OFFHOOK          = 19;
    static final int MESSAGE_PLUG             = 15;
    static final int MESSAGE_UNPLUG           = 16;

    static final int MESSAGE_SPEAKER_OFF      = 11;
    static final int MESSAGE_LOG              = 7;


    boolean isLog;
    static final int MESSAGE_PROGRESS         = 13;

    static final int MESSAGE_HELLOW          = 20;
    static final int MESSAGE_GOODBYE         = 22;
    static final int MESSAGE_UNKNOWN         = 21;

    /**
     * Compared with jvm.ninv in doInvoke to pick the built-in that the program stopped at;
     * INVOKE_FINISH means the program has ended.
     */
    static  final int INVOKE_FINISH          =  0;
    static  final int INVOKE_INPUT           =  1;
    static  final int INVOKE_PLAY            =  2;
    static  final int INVOKE_RECORD          =  3;
    static  final int INVOKE_PAUSE           =  4;
    static  final int INVOKE_NUMBER          =  5;
    static  final int INVOKE_PRINTF          =  6;
    static  final int INVOKE_BEEP            =  7;
    static  final int INVOKE_EXIST           =  8;
    static  final int INVOKE_DELETE          =  9;
    static  final int INVOKE_DTMF            = 10;
    static  final int INVOKE_CAPTURE         = 11;

    private              NotificationManager mNotificationManager;
    private              Handler             handler;
    TelephonyManager telephonyManager;
    /**
     * Filled from the ringing event and used for the contact lookup, the notification text, the
     * log header and the NUMBER built-in.
     */
    String phoneCallingNumber = "";
    String phoneCallingContact = "";
    /**
     * Current and previous call state; startMode compares the two to detect a call being answered
     * or ended.
     */
    int phoneState, phoneState0;
    JVM jvm;
    String transcript;
    static final int MESSAGE_TERMINATE       = 12;
    static final int MESSAGE_COMMENTS        = 14;
    /**
     * command is the next step for startMachine while a program runs; command0 is the kind of
     * program to start when none is running, and it also keeps a start request made while another
     * program is still being torn down.
     */
    int command, command0;
    /**
     * Both are true while a program runs. finishJVM clears both, and built-ins poll start to
     * notice a stop.
     */
    boolean start, start0;
    /**
     * lock is the re-entry guard of startMachine; lock1 keeps two invokeTrack playbacks from
     * writing to the track at the same time.
     */
    boolean lock, lock1;
    /**
     * When true, every playback path writes the negated sample into the right channel instead of a
     * copy of the left.
     */
    boolean inverse;
    String programSource;
    AudioFocusListener audioFocusListener;
    AudioTrack audioTrack = null;
    AudioRecord audioRecord = null;
    AudioManager audioManager = null;
    int audioSource;
    /**
     * mSDcard is the storage folder named in the settings; recordings, played files and the log
     * file are all resolved against it.
     */
    SDcard mSDcard, mSDcard0;
    DTMF dtmf;
    /**
     * Chunk size in shorts for each AudioTrack write and the byte size given to AudioRecord;
     * invokeInput uses its own local NBUF of 256.
     */
    final int NBUF = 2 * 1024;
    /**
     * buf holds interleaved stereo frames for playback (left at 2m, right at 2m+1) and plain mono
     * samples during invokeRecord; buf1 is used only by invokeCapture, so a capture running in the
     * background does not overwrite what is being played.
     */
    short buf[], buf1[];
    /**
     * Maximum number of frames one playback may hold: amp.maxDuration seconds at amp.sampleFreq.
     */
    int maxBuf;
    final int    SIZE_HEADER           = 44;          //Кол-во байт заголовка WAV-файла
    /**
     * Name of the latest recording; PLAY, EXIST and DELETE fall back to it when the program gives
     * no file name.
     */
    String sFileNameRecord;

    /**
     * Current and previous headset state, compared in startMode the same way as the call states.
     */
    boolean headsetPlug, headsetPlug0;
    BroadcastReceiver mReceiver;

    @Override
    protected void onHandleWork(Intent intent)
    {
        // All work arrives through onStartCommand and EventBus messages; this method only logs.
        Log.d(TAG, "onHandleWork");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        stateService = STATE_STOP;
        // Registration lets onMessageToService receive events; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        audioFocusListener = new AudioFocusListener();
    }

    @Override
    public void onDestroy()
    {
        // Returns the audio system to normal mode, since setAudioManager may have left it in call
        // or communication mode.
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);

            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        EventBus.getDefault().unregister(this);
        // mReceiver is built by the instance initializer when the object is constructed, so it is
        // not null here.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (telephonyManager != null) {
            // LISTEN_NONE removes the call-state listener registered in onStartCommand.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        return null;
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // A null intent stops the service at once and skips all the setup below.
        if (intent == null) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        switch (intent.getAction())
        {
            // The foreground id 8466503 is the same id prepareNotification posts under, so later
            // notification updates replace this one.
            case "test.action.start":
                Log.d(TAG, "Received user starts foreground intent");
                Notification notification = prepareNotification();
                startForeground(8466503, notification);
                // Schedules a second startForeground call ten seconds later.
                connect();
                EventBus.getDefault().post(new MessageToActivity(AMService.MESSAGE_BIND_SERVICE, "Hello everyone!"));
                break;

            case "test.action.stop":
                stopForeground(true);
                stopSelf();
                break;

            default:
                stopForeground(true);
                stopSelf();
        }
        // Everything from here on runs for every non-null intent, whichever branch the switch
        // took.
        readSettings();
        mSDcard0 = new SDcard(getApplicationContext(), 0, "start.jvm");
        handler = new Handler(Looper.myLooper());

        // Cancelling the old Timer first means repeated start commands never leave more than one
        // running.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();

        //подключаемся к телефонным сообщениям (вход и выход кабеля)
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        // Headset plug and unplug broadcasts go to mReceiver, which updates headsetPlug and calls
        // startMode.
        registerReceiver(mReceiver, intentFilter);

        telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            //подключаемся к телефонным сообщениям (вход и окончание вызова)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        //начальное состояние
        phoneState0 = phoneState;
        // Copying the current states into the previous ones means startMode sees no transition
        // from whatever happened before the service started.
        headsetPlug0 = headsetPlug;
        phoneCallingNumber = "";
        phoneCallingContact = "";
        // Calls and tests log their transcript; startMachine turns this off for programs invoked
        // from the activity.
        isLog = true;
        command = 0; //нет вызова, нет действий
        lock = false;
        lock1 = false;

        // For example, 60 seconds at 8000 Hz gives maxBuf 480000, and each buffer below then holds
        // 960000 shorts: maxBuf stereo frames for playback, or 2*maxBuf mono samples for
        // recording.
        maxBuf = amp.maxDuration * amp.sampleFreq; //Максимальное число семплов
        buf = new short[maxBuf * 2];
        Arrays.fill(buf, 0, maxBuf, (short) 0);// Заполнение массива нулями (тишина)
        buf1 = new short[maxBuf * 2];
        Arrays.fill(buf1, 0, maxBuf, (short) 0);// Заполнение массива нулями (тишина)


        return START_NOT_STICKY;
    }

    //---------------

    private void connect()
    {
        // The handler is tied to the looper of the thread calling connect, and after ten seconds
        // it sets stateService to 10 and repeats startForeground with a fresh notification.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                stateService = 10;
                startForeground(8466503, prepareNotification());
            }
        }, 10 * 1000);
    }

    private Notification prepareNotification()
    {
        // making Notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager.getNotificationChannel(FOREGROUND_CHANNEL_ID) == null)
        {
            CharSequence name = "answering_machine_notification";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(FOREGROUND_CHANNEL_ID, name, importance);
            channel.enableVibration(false);
            mNotificationManager.createNotificationChannel(channel);
        }

        // Tapping the notification opens MainActivity in a new task that replaces the old one.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("test.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            builder = new NotificationCompat.Builder(this, FOREGROUND_CHANNEL_ID);
        } else
        {
            builder = new NotificationCompat.Builder(this);
        }
        // The text shows the caller's number and contact name, so calling this after those fields
        // change refreshes what the user sees.
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(phoneCallingNumber + " " + phoneCallingContact)
                .setSmallIcon(R.drawable.ic_launcher_white);

        // Posting here under the foreground id updates the visible notification on every call,
        // even when the result is not passed to startForeground.
        mNotificationManager.notify(8466503, builder.build());

        // Public visibility is set only on the copy returned to the caller, not on the one just
        // posted.
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        return builder.build();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageToService(final MessageToService event)
    {
        // Runs on the main thread; the program-control cases set command and command0 together, so
        // startMachine both starts and stops the right kind of program.
        switch (event.number)
        {
            case MESSAGE_BIND_SERVICE:
                sendMessageToUI(MESSAGE_BIND_SERVICE, getString(R.string.bind_service));
                break;

            case MESSAGE_UNBIND_SERVICE:
                sendMessageToUI(MESSAGE_UNBIND_SERVICE, getString(R.string.unbind_service));
                break;

            case MESSAGE_STOP_JVM:
                // With a program running, startMachine ends it through finishJVM; with none
                // running, MESSAGE_STOP_JVM in command0 leaves the machine idle.
                command = event.number;
                command0 = event.number;
                startMachine();
                break;

            case MESSAGE_START_JVM:
                readSettings();
                // Looks up the caller's contact name first, because the unknown-caller test on the
                // next lines depends on it.
                getContact();
                prepareNotification(); //update notification
                setLogPhoneNumber();
                // The caller counts as unknown only when no contact name was found and the
                // contacts option is on; for example, a number missing from the contacts with
                // amp.contacts true builds the unknown-caller program.
                setAnswering((phoneCallingContact == null || phoneCallingContact.length() == 0) && amp.contacts);
                command = MESSAGE_START_JVM;
                command0 = MESSAGE_START_JVM;
                startMachine();
                break;

            case MESSAGE_TEST_JVM:
                readSettings();
                // A test run uses a fixed number and title instead of a real caller.
                this.phoneCallingNumber = getString(R.string.test_number);
                this.phoneCallingContact = getString(R.string.title_test);

                prepareNotification(); //update notification

                setLogPhoneNumber();
                // Here the branch depends only on amp.contacts: with the option off the
                // unknown-caller program is built, with it on the known-caller program.
                setAnswering(!amp.contacts);
                Log.d(TAG, "TEST=" + programSource);
                command = MESSAGE_START_JVM;
                command0 = MESSAGE_START_JVM;
                startMachine();
                break;

            case MESSAGE_INVOKE: //вызов из активности с программой jvm
                // The program text comes with the message; startMachine runs it with logging off,
                // so it ends with MESSAGE_RETURN to the activity and writes no log file.
                programSource = event.message;
                command = event.number;
                command0 = event.number;
                startMachine();
                break;

            case MESSAGE_INPUT: //транскрипция
                // The activity's text replaces the transcript, so the next built-in appends to the
                // edited version.
                if (!transcript.equals(event.message)) {
                    transcript = event.message;
                }
                break;

            case MESSAGE_SPEAKER:
                // Outside a call the general speaker setting is flipped, during a call the in-call
                // one; setAudioManager then reapplies the routing with the new value.
                if (phoneState != TelephonyManager.CALL_STATE_OFFHOOK) {
                    amp.setSpeaker(!amp.speaker);
                } else {
                    amp.setSpeakerCall(!amp.speakerCall);
                }
                sendMessageSpeaker();
                setAudioManager();
                break;
        }
    }

    void sendMessageSpeaker()
    {
        // Reports the speaker setting that applies to the current call state, the same choice
        // MESSAGE_SPEAKER makes.
        if (phoneState != TelephonyManager.CALL_STATE_OFFHOOK) {
            if (amp.speaker) {
                sendMessageToUI(MESSAGE_SPEAKER, "");
            } else {
                sendMessageToUI(MESSAGE_SPEAKER_OFF, "");
            }
        } else {
            if (amp.speakerCall) {
                sendMessageToUI(MESSAGE_SPEAKER, "");
            } else {
                sendMessageToUI(MESSAGE_SPEAKER_OFF, "");
            }
        }
    }

    private void sendMessageToUI(final int commando, final String message)
    {
        // Progress messages come several times per second from the audio loops, so they are not
        // logged.
        if (commando != MESSAGE_PROGRESS) {
            Log.d(TAG, "sendMessageToUI n=" + commando + " s=" + message);
        }
        EventBus.getDefault().post(new MessageToActivity(commando, message));
    }

    //-----------------------------------------------
    public synchronized void startMachine()
    {
        // Re-entry guard. Nested calls release lock first (see the MESSAGE_INVOKE and
        // MESSAGE_START_JVM branches), so a call that finds lock set returns at once and its
        // command is dropped. A call from another thread waits until the running one is done.
        Log.d(TAG, "startMachine: start=" + start + " start0=" + start0 + " isLog=" + isLog + " command=" + command + " command0=" + command0);
        if (lock) {
            return;
        }
        lock = true;
        // Both flags clear means nothing is running, and command0 decides what to start; any other
        // value, such as MESSAGE_STOP_JVM, leaves the machine idle.
        if (!start && !start0) {
            switch (command0) {
            case MESSAGE_INVOKE:
                // An invoked program runs without logging, so finishJVM later reports
                // MESSAGE_RETURN and writes no log file.
                isLog = false;
                readSettings();
                setAudioManager();
                initJVM();
                // After compiling, the nested call with MESSAGE_RETURN reaches the running branch
                // and runs startJVM; lock is released first so this nested call is not turned
                // away.
                command = MESSAGE_RETURN;
                lock = false;
                startMachine();
                break;

            case MESSAGE_START_JVM:
                isLog = true;
                readSettings();
                setAudioManager();
                initJVM();
                command = MESSAGE_RETURN;
                lock = false;
                startMachine();
                break;
            }

        } else if (start && start0) {
            switch (command) {
            case MESSAGE_RETURN:
                startJVM();
                break;

            case MESSAGE_INVOKE:
            // A new start or a stop while a program runs ends the current program and keeps the
            // request in command0. Because finishJVM clears both flags, the running built-in sees
            // start cleared, calls back with MESSAGE_TERMINATE, and that call finds both flags
            // clear and starts what command0 asks for; for MESSAGE_STOP_JVM it does nothing.
            case MESSAGE_START_JVM:
            case MESSAGE_STOP_JVM:
                finishJVM();
                command0 = command;
                start = false;
                break;

            case MESSAGE_TERMINATE:
                start = false;
                start0 = false;
                finishJVM();
                break;
            }
        }
        lock = false;
    }

    /**
     * Reads the settings again, and the storage folder that they name, for a new program.
     */
    private void readSettings()
    {
        // A fresh AMPreferences is built from the default shared preferences each time, and the
        // storage folder follows the iExternalStorage setting.
        amp = new AMPreferences(PreferenceManager.getDefaultSharedPreferences(this));
        mSDcard = new SDcard(getApplicationContext(), amp.iExternalStorage, "");
    }

    private void initJVM()
    {
        // The flags are set before compiling, so the nested startMachine call right after initJVM
        // takes the running branch.
        start = true;
        start0 = start;
        jvm = new JVM(amp.debug);
        jvm.compile(programSource);
        if (isLog) {
            // With logging on, the text in jvm.s after compile and again after reset is added to
            // the transcript, and the whole transcript is sent to the activity each time.
            transcript += jvm.s;
            sendMessageToUI(MESSAGE_LOG, transcript);
            jvm.reset();
            transcript += jvm.s;
            sendMessageToUI(MESSAGE_LOG, transcript);
        } else {
            jvm.reset();
        }
    }

    private void startJVM()
    {
        if (start && start0) {
            jvm.start(); //Выполняем блок до первого соединения
            transcript += jvm.s;
            if (jvm.ninv != INVOKE_FINISH)	{
                (new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // The log goes out on yet another thread, so the built-in starts without
                        // waiting for delivery.
                        if (isLog) {
                            (new Thread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    sendMessageToUI(MESSAGE_LOG, transcript);
                                }
                            })).start();
                        }
                        doInvoke(jvm);
                    }
                })).start();
            } else {
                Log.d(TAG, "программа закончилась, ждем завершения");
                // INVOKE_FINISH means the program has no more steps, so it is wrapped up here.
                finishJVM();
            }
        }
    }

    private void finishJVM()
    {
        if (amp.debug) {
            // In debug mode the transcript records where the program ended.
            transcript += "The end of program.\n";
        }
        if (isLog) {
            // A logged run saves the transcript as a .log file in the storage folder and tells the
            // activity it stopped; an invoked run only reports MESSAGE_RETURN.
            mSDcard.generateName(0);// Имя файла
            mSDcard.setExt("log");
            mSDcard.writeTextFile(transcript);
            sendMessageToUI(MESSAGE_STOP_JVM, "");
        } else {
            sendMessageToUI(MESSAGE_RETURN, "");
        }
        // Clearing both flags leaves the machine idle and signals any built-in still running on a
        // worker thread.
        start = false;
        start0 = false;
    }

    //----------------------- -----------  Реализация системных функций-invoke ------------------
    private void doInvoke(final JVM jvm)
    {
        int n;

        // Call arguments are read from S[n] upward, and results are written back into S[n] as
        // T.INT. T.INT carries a number in value and T.STRING a string in str.
        n = jvm.nst - 1;
        // Each case either calls startMachine itself or leaves that to the helper it calls, so the
        // program resumes only after the built-in has finished its work.
        switch (jvm.ninv) {

        case INVOKE_INPUT: //транскрипция
            // Marks where the caller's keypad input begins in the transcript; invokeInput appends
            // the digits after it.
            transcript += "\n>> ";
            (new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    sendMessageToUI(MESSAGE_INPUT, transcript);
                }
            })).start();
            if (jvm.npar == 0) {
                // With no arguments, input listens for 10 seconds and ends after 2 seconds without
                // a new digit; one argument changes only the listening time.
                invokeInput(10., 2.);
            } else if (jvm.npar == 1) {
                invokeInput(jvm.S[n].value, 2.);
            } else if (jvm.npar == 2) {
                invokeInput(jvm.S[n].value, jvm.S[n + 1].value);
            }
            break;

        case INVOKE_PLAY: // Выбрано имя-> играть
            String sFileNamePlay = "";
            // A string containing ".wav" is used as the file name as it is; any other string names
            // a file by its hash, so "a" (hashCode 97) plays "00000061.wav", and its text goes
            // into the transcript.
            if (jvm.npar == 1 && jvm.S[n].type == T.STRING && jvm.S[n].str.contains(".wav")) {
                sFileNamePlay = jvm.S[n].str;
                if (amp.debug) {
                    transcript += "play(";
                }
                transcript += sFileNamePlay;
                if (amp.debug) {
                    transcript += ")";
                } else {
                    transcript += " ";
                }
            } else if (jvm.npar == 1 && jvm.S[n].type == T.STRING) {
                sFileNamePlay = String.format("%08x.wav", jvm.S[n].str.hashCode());
                if (amp.debug) {
                    transcript += "play(";
                }
                transcript += jvm.S[n].str;
                if (amp.debug) {
                    transcript += ")";
                } else {
                    transcript += " ";
                }
            } else if (jvm.npar == 1 && jvm.S[n].type == T.INT) {
                // A number names the file directly, so 7 plays "7.wav".
                sFileNamePlay = String.format(Locale.US, "%d.wav", (long)jvm.S[n].value);
                if (amp.debug) {
                    transcript += "play(" + sFileNamePlay + ") ";
                }
            } else {
                // Without a usable argument the latest recording is played.
                sFileNamePlay = sFileNameRecord;
                if (amp.debug) {
                    transcript += "play(" + sFileNamePlay + ") ";
                }
            }

           transcript += " ";
           invokePlay(sFileNamePlay);
           break;

        case INVOKE_RECORD: //файл-значение или временное имя файла
            // Uses the same naming rules as PLAY for one argument, otherwise a fresh time-stamped
            // name, which PLAY, EXIST and DELETE then fall back to.
            sFileNameRecord = fileNameInvoke(jvm.npar, jvm.S[n], true);
            transcript += "\n>> " + sFileNameRecord +"\n";
            invokeRecord(sFileNameRecord);
            break;

        case INVOKE_PAUSE: //пауза, задержка
            // Marks the pause in the transcript; the argument is the pause length in seconds,
            // since it is multiplied by 1000 to get milliseconds.
            transcript += "|| ";
            try {
                // Waits in steps of 10 ms, so that a stopped program ends its pause at once.
                for (long ms = (long)(jvm.S[n].value * 1000); ms > 0 && start && jvm == this.jvm; ms -= 10) {
                    TimeUnit.MILLISECONDS.sleep(Math.min(ms, 10));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (jvm != this.jvm) {
                break; //a later program has started and runs on its own
            }
            // A stop during the pause ends the program; otherwise it resumes.
            if (!start) {
                start0 = false;
                command = MESSAGE_TERMINATE;
            } else {
                command = MESSAGE_RETURN;
            }
            startMachine();
            break;

        case INVOKE_NUMBER:
            try {
                // The caller's number is returned as a number, so "12345" gives 12345, while an
                // empty or non-numeric string gives 0.
                jvm.S[n].value = Long.parseLong(phoneCallingNumber);
            } catch (Exception ex) {
                jvm.S[n].value = 0;
            }
            jvm.S[n].type = T.INT;
            if (amp.debug) {
                transcript += "call number=" + phoneCallingNumber + "=" + jvm.S[n].value;
            }
            command = MESSAGE_RETURN;
            startMachine();
            break;

        case INVOKE_PRINTF:
            if (jvm.npar == 1) {
                // A literal backslash-n in the program text becomes a newline. With a second
                // argument, strings are formatted as text, INT as a long and other types as a
                // double, so ("n=%d", INT 5) adds "n=5".
                transcript += jvm.S[n].str.replace("\\n", "\n");
            } else if (jvm.npar == 2) {
                if (jvm.S[n + 1].type == T.STRING) {
                    transcript += String.format(jvm.S[n].str.replace("\\n", "\n"), jvm.S[n + 1].str);
                } else if (jvm.S[n + 1].type == T.INT) {
                    transcript += String.format(jvm.S[n].str.replace("\\n", "\n"), (long)jvm.S[n + 1].value);
                } else {
                    transcript += String.format(jvm.S[n].str.replace("\\n", "\n"), jvm.S[n + 1].value);
                }
            }
            transcript += " ";
            command = MESSAGE_RETURN;
            startMachine();
            break;

        case INVOKE_BEEP:
            // Adds a note sign to the transcript for each beep.
            transcript += Character.toString('\u266A') + " ";
            // One argument below 20 is a duration and 20 or above is a frequency, so beep(3) plays
            // 1000 Hz for 3 s and beep(440) plays 440 Hz for 0.5 s; the third argument sets the
            // fade time, 5 ms by default.
            if (jvm.npar == 0) {
                invokeBeep(1000, .5, .005);
            } else if (jvm.npar == 1 && jvm.S[n].value < 20) {
                invokeBeep(1000, jvm.S[n].value, .005);
            } else if (jvm.npar == 1 && jvm.S[n].value >= 20) {
                invokeBeep(jvm.S[n].value, .5, .005);
            } else if (jvm.npar == 2) {
                invokeBeep(jvm.S[n].value, jvm.S[n + 1].value, .005);
            } else if (jvm.npar == 3) {
                invokeBeep(jvm.S[n].value, jvm.S[n + 1].value, jvm.S[n + 2].value);
            }
            break;

        case INVOKE_EXIST://проверка на наличие файла
            String sFileNameExist = fileNameInvoke(jvm.npar, jvm.S[n], false);
            if (amp.debug) {
                transcript += "exist(" + sFileNameExist + ")\n";
            }
            File lFileExist = new File(mSDcard.getPathFolder(), sFileNameExist);
            // File.length is 0 both for a missing file and for an empty one, so both give 0; any
            // content gives 1.
            if (lFileExist.length() == 0) {
                jvm.S[n].value = 0;
            } else {
                jvm.S[n].value = 1;
            }
            jvm.S[n].type = T.INT;
            command = MESSAGE_RETURN;
            startMachine();
            break;

        case INVOKE_DELETE://удаление файла
            String sFileNameDelete = fileNameInvoke(jvm.npar, jvm.S[n], false);
            if (amp.debug) {
                transcript += "delete(" + sFileNameDelete + ")\n";
            }
            // The name is handed to the storage helper, which deletes it from its folder.
            mSDcard.setNameExt(sFileNameDelete);
            mSDcard.deleteFile();
            command = MESSAGE_RETURN;
            startMachine();
            break;

        case INVOKE_DTMF: //Генерация DTMF
            int code = 0;
            if (jvm.npar < 1) {
                // With no arguments, code 0 is sent as 0.5 s of tone followed by 0.5 s of silence.
                invokeDtmf(0, 0.5, 0.5);
            } else {
                if (jvm.S[n].type == T.INT) {
                    code = (int)jvm.S[n].value;
                } else if (jvm.S[n].type == T.STRING) {
                    // A string key is turned into a code by DTMF.str2int; any other type leaves
                    // code 0.
                    code = DTMF.str2int(jvm.S[n].str);
                }
                transcript += "#" + code + " ";
                if (jvm.npar == 1) {
                    invokeDtmf(code, 0.5, 0.5);
                } else if (jvm.npar == 2) {
                    invokeDtmf(code, jvm.S[n + 1].value, 0.5);
                } else if (jvm.npar == 3) {
                    invokeDtmf(code, jvm.S[n + 1].value, jvm.S[n + 2].value);
                }
            }
            break;

        case INVOKE_CAPTURE: //трубка лежит! файл-значение или временное имя файла
            // The capture runs on its own thread, and the program resumes right away, so later
            // built-ins play while it records.
            sFileNameRecord = fileNameInvoke(jvm.npar, jvm.S[n], true);
            transcript += "\n>> " + sFileNameRecord +"\n";
            (new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    invokeCapture(sFileNameRecord);
                }
            })).start();
            command = MESSAGE_RETURN;
            startMachine();
            break;

        }

    }

    // Генерация имени файла
    private String fileNameInvoke(int npar, Stack stack, boolean isRecord)
    {
        // Naming rules shared by RECORD, CAPTURE, EXIST and DELETE; one argument of a type other
        // than STRING or INT gives an empty name.
        String fileName = "";
        if (npar == 1) { //пользователь сам укзал имя или значение, если 1 параметр)
            if (stack.type == T.STRING) {
                if (stack.str.contains(".wav")) {
                    fileName = stack.str;
                } else {
                    fileName = String.format("%08x.wav", stack.str.hashCode());
                }
            } else if (stack.type == T.INT) {
                fileName = String.format(Locale.US, "%d.wav", (long)stack.value);
            }
        } else { //временное имя файла
            if (isRecord) {
                // A new recording is named from the current time in the pattern yyyyMMdd-HHmmss
                // plus ".wav"; EXIST and DELETE without an argument use the latest recording
                // instead.
                long yourmilliseconds = System.currentTimeMillis();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
                fileName = sdf.format(yourmilliseconds) + ".wav";
            } else {
                fileName = sFileNameRecord;
            }
        }
        return fileName;
    }

    // ---  Транскрипция
    private void invokeInput(double tIn, double tOut)
    {
        // Every audio helper checks start on entry, so a stop made while the previous step ran
        // ends the program instead of starting new audio.
        if (!start) {
            start0 = false;
            command = MESSAGE_TERMINATE;
            startMachine();
            return; //Если пользователь нажал стоп
        }
        int NBUF = 256;
        // Each step reads NBUF/2 = 128 new samples, so counts are in steps: 10 s at 8000 Hz gives
        // 10*8000/256*2 = 625 steps of 128 samples, exactly 80000 samples.
        int m0in = (int)(tIn * amp.sampleFreq / NBUF * 2); //длительность слушаем
        int m0out = (int)(tOut * amp.sampleFreq / NBUF * 2); //пауза для конца ввода

        dtmf = new DTMF(amp.sampleFreq, NBUF, 10);
        // A 256-sample window slides forward by half each step, so each detection sees the newest
        // 128 samples plus the 128 before them.
        short buf[] = new short[NBUF];
        for (int i = 0; i < NBUF; i++) {
            buf[i] = 0;
        }
        int n = m0in;
        audioRecord.startRecording();
        int ninit = transcript.length();
        while (start && n > 0) {
            System.arraycopy(buf, NBUF / 2, buf, 0, NBUF / 2);
            audioRecord.read(buf, NBUF / 2, NBUF / 2);
            char code = dtmf.audio2code(buf);
            //бесшумное ожидание
            if (code != (char)0 && n < m0in - 20) {
                transcript += code;

                (new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sendMessageToUI(MESSAGE_INPUT, transcript);
                    }
                })).start();
                n = m0out; //продолжительность фонового шума

            }
            n--;
        }
        audioRecord.stop();
        // A stop during listening ends the program without storing any result.
        if (!start) {
            start0 = false;
            command = MESSAGE_TERMINATE;
            startMachine();
            return; //Если пользователь нажал стоп
        }
        // Only text appended since ninit counts as input. Separator characters are stripped before
        // parsing, and an empty or unparsable input gives 0. The result goes to the argument slot.
        n = jvm.nst - 1;
        // Only characters added since ninit are parsed, after the separators are removed, so
        // "1*2#" becomes 12; with no digits at all, "0" is written to the transcript and the
        // result is 0.
        if (transcript.length() > ninit) {
            String digits = transcript.substring(ninit)
                    .replace("#", "").replace("*", "").replace(".", "").replace(",", "").replace("+", "");
            try {
                jvm.S[n].value = Long.parseLong(digits);
            } catch (Exception ex) {
                jvm.S[n].value = 0;
            }
            jvm.S[n].type = T.INT;
        } else {
            transcript += "0";
            jvm.S[n].value = 0;
            jvm.S[n].type = T.INT;

        }
        transcript += "\n";

        // A stop that arrives right here still ends the program instead of resuming it.
        if (!start) {
            start0 = false;
            command = MESSAGE_TERMINATE;
        } else {
            command = MESSAGE_RETURN;
        }
        startMachine();
    }

    // --- Генерация тона
    private void invokeBeep(double fr, double t, double t0)
    {
        if (!start) {
            start0 = false;
            command = MESSAGE_TERMINATE;
            startMachine();
            return; //Если пользователь нажал стоп
        }
        int m = 0;

        // Phase step per sample; 1000 Hz at 8000 Hz is 2π·1000/8000 ≈ 0.785 rad.
        double omega = 2 * Math.PI * fr / amp.sampleFreq; //Круговая частота тона
        // For 0.5 s at 8000 Hz with the default 5 ms fade, m1 = 4000 and m0 = 40, so the tone
        // rises over 40 samples, holds, and falls over the last 40.
        int m0 = (int)(t0 * amp.sampleFreq); //Кол-во семплов под границу "паузы"
        int m1 = (int)(t * amp.sampleFreq); //Кол-во семплов под границу "звучания"
        // The length is capped at maxBuf frames so the stereo writes stay inside buf.
        m1 = Math.min(m1, maxBuf);
        while (m < m1) {
            if (m < m0) { //выходим на пик
                // Amplitude 16384 is half of full scale; it is ramped linearly from 0 during the
                // first m0 samples.
                buf[m * 2] = (short)((16384 * (m + 0.) / (m0 + 0.)) * Math.sin(m * omega));
            } else if (m < m1 - m0) { //устанавливаем со значением интенсивности
                buf[m * 2] = (short)(16384 * (Math.sin(m * omega)));
            } else { //спускаем до нуля

                // The denominator reduces to m0, so the factor falls from (m0-1)/m0 at m = m1 - m0
                // to 0 at the last sample.
                buf[m * 2] =
                        (short)(16384 * ((m1 + 0. - 1 - m) / (m1 + 0. - m1 + m0)) * Math.sin(m * omega));
            }
            // The right channel gets either a copy of the left or its negation, chosen by
            // setAudioManager.
            if (inverse) {
                buf[m * 2 + 1] = (short)(-buf[m * 2]);
            } else {
                buf[m * 2 + 1] = buf[m * 2];
            }
            m++;
        }
        if (!start) {
            start0 = false;
            command = MESSAGE_TERMINATE;
            startMachine();
            return; //Если пользователь нажал стоп
        }
        // The length is passed in frames; invokeTrack writes twice as many shorts.
        invokeTrack(m1);
    }

    //--- Генерация DTMF
    private void invokeDtmf(int code, double t0, double t1)
    {
        if (!start) {
            start0 = false;
            command = MESSAGE_TERMINATE;
            startMachine();
            return; //Если пользователь нажал стоп
        }
        dtmf = new DTMF(amp.sampleFreq, 256, 10);
        //две частоты тона DTMF
        double omega0 = 2 * Math.PI * dtmf.f1(code) / amp.sampleFreq;
        double omega1 = 2 * Math.PI * dtmf.f2(code) / amp.sampleFreq;

        int m = 0;
        // The fade is fixed at 5 ms. m1 ends the tone and m2 ends the following silence; the
        // defaults at 8000 Hz give m0 = 40, m1 = 4000 and m2 = 8000.
        int m0 = (int)(amp.sampleFreq * 0.005);
        int m1 = (int)(amp.sampleFreq * t0);
        int m2 = (int)(amp.sampleFreq * (t0 + t1));
        m2 = Math.min(m2, maxBuf);
        while (m < m2) {
            if (m < m0) { //выходим на пик
                buf[m * 2] = (short)((16384 * (m + 0.) / (m0 + 0.)) * (
                        0.4 * Math
                                .sin(m * omega0) + 0.6 * Math.sin(m * omega1)));
            } else if (m < m1 - m0) { //устанавливаем со значением интенсивности
                buf[m * 2] = (short)(16384 * (0.4 * Math.sin(m * omega0) + 0.6 * Math.sin(m * omega1)));
            } else if (m < m1) { //спускаем до нуля
                buf[m * 2] = (short)(16384 * ((m1 + 0. - 1 - m) / (m1 + 0. - m1 + m0)) * (
                        0.4 * Math
                                .sin(m * omega0) + 0.6 * Math.sin(m * omega1)));
            } else {
                // Frames from m1 to m2 are zero, which plays the gap after the tone.
                buf[m * 2] = 0;
            }
            if (inverse) {
                buf[m * 2 + 1] = (short)(-buf[m * 2]);
            } else {
                buf[m * 2 + 1] = buf[m * 2];
            }
            m++;
        }
        if (!start) {
            start0 = false;
            command = MESSAGE_TERMINATE;
            startMachine();
            return; //Если пользователь нажал стоп
        }
        invokeTrack(m2);
    }

    //-----------------------------------
    // Процедура проигрывания записанного звука
    private void invokePlay(String sFileName)
    {
        if (!start) {
            start0 = false;
            command = MESSAGE_TERMINATE;
            startMachine();
            return; //Если пользователь нажал стоп
        }
        File file = new File(mSDcard.getPathFolder(), sFileName);
        // A 16-bit mono file of 16044 bytes holds (16044 - 44) / 2 = 8000 samples.
        int n = (int)((file.length() - SIZE_HEADER) / 2);
        // A missing file has length 0, so n is negative and the program simply resumes without
        // playing.
        if (n <= 0) { //Если файл не существуют или пустой
            command = MESSAGE_RETURN;
            startMachine();
            return;
        }
        int m = 0;
        n = Math.min(n, maxBuf);
        try {
            FileInputStream stInput = new FileInputStream(file);
            BufferedInputStream binp = new BufferedInputStream(stInput);
            DataInputStream dinp = new DataInputStream(binp);
            // The header is skipped by its fixed size, matching the 44-byte header writeWavFile
            // produces.
            dinp.skipBytes(SIZE_HEADER); //Пропускаем заголовок
            while (m < n) {
                // WAV data is little-endian while readShort is big-endian, so each sample's bytes
                // are swapped.
                buf[m * 2] = Short.reverseBytes(dinp.readShort());
                if (inverse) {
                    buf[m * 2 + 1] = (short)(-buf[m * 2]);
                } else {
                    buf[m * 2 + 1] = buf[m * 2];
                }
                m++;
            }
            dinp.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!start) {
            start0 = false;
            command = MESSAGE_TERMINATE;
            startMachine();
            return; //Если пользователь нажал стоп
        }
        invokeTrack(n);
    }

    // единая процедура проигрывания звука
    protected void invokeTrack(final int record_buffersize)
    {
        // A playback already in progress makes this call return at once, without resuming the
        // program.
        if (lock1) {
            return;
        }
        lock1 = true;
        if (!start) {
            start0 = false;
            command = MESSAGE_TERMINATE;
            startMachine();
            lock1 = false;
            return; //Если пользователь нажал стоп
        }
        // Without an initialized track nothing can play, so the else branch ends the program.
        if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            audioTrack.play();
            int j = 0;
            // j and k count shorts of interleaved stereo; 4000 frames are 8000 shorts, written as
            // 2048, 2048, 2048 and 1856.
            int k = Math.min(NBUF, 2 * record_buffersize - j);
            int maxLog1 = 0;
            while (start && j <= 2 * record_buffersize) {
                audioTrack.write(buf, j, k);
                // The meter peak decays by 10% per chunk and is then raised to the loudest sample
                // in the new chunk.
                maxLog1 = maxLog1 * 90 / 100;
                for (int i = 0; i < k; i++) {
                    maxLog1 = StrictMath.max(maxLog1, Math.abs(buf[i + j]));
                }
                // The level is the peak in dB-like units below full scale, negated: a peak of
                // 16384 gives "-69", and a peak at or below one tenth of full scale, including
                // silence, gives "0".
                final String level = "" + -(int)StrictMath.max(0, 100 + 100 * Math.log10(maxLog1 / 32768.));

                (new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sendMessageToUI(MESSAGE_PROGRESS, level);
                    }
                })).start();
                // The loop stops early when start is cleared, which is how a stop cuts a playback
                // short.
                j += NBUF;
                k = Math.min(NBUF, 2 * record_buffersize - j);
            }
            // A stop during playback ends the program here instead of resuming it.
            if (!start) {
                start0 = false;
                command = MESSAGE_TERMINATE;
                startMachine();
                if (lock) {
                    return;
                }
                lock1 = false;
                return; //Если пользователь нажал стоп
            }
            if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                // The track is stopped only while it reports playing, and the meter is then reset
                // to 0.
                audioTrack.stop();
            }
            (new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    sendMessageToUI(MESSAGE_PROGRESS, "0");
                }
            })).start();
            if (!start) {
                start0 = false;
                command = MESSAGE_TERMINATE;
            } else {
                command = MESSAGE_RETURN;
            }
            // Released first: the next built-in, started from startMachine on its own thread, may
            // play at once.
            lock1 = false;
            startMachine();
            return;

        } else {
            // Both flags are cleared before the call, so startMachine sees no program and only
            // command0 decides what happens next.
            start = false;
            start0 = false;
            command = MESSAGE_TERMINATE;
            startMachine();
            lock1 = false;
            return;
        }
    }

    //-----------------------------------
    // Процедура записи
    private void invokeRecord(String sFileName)
    {
        int j;
        short kAlarm; //Пороговое значение сигнала
        if (!start) {
            start0 = false;
            command = MESSAGE_TERMINATE;
            startMachine();
            return; //Если пользователь нажал стоп
        }
        // The threshold setting is scaled against full scale over 500, so a setting of 50 gives
        // 50*32768/500 = 3276.
        kAlarm = (short)(amp.voiceRecordingThreshold * 32768 / 500); //Пороговое значение сигнала
        // m0 is the time allowed before speech starts and m1 the silence that ends a recording,
        // both in samples; 5 s at 8000 Hz is 40000.
        int m0 = amp.maxStartTime * amp.sampleFreq; //Таймаут записи
        int m1 = amp.maxStopTime * amp.sampleFreq; //Пауза на конце
        audioRecord.startRecording();
        int i = 0; //Указатель на текущий семпл
        int j0 = 0; //Начало записи
        int j1 = 0; //Окончание записи
        int k0 = 32767; //Минимальный уровень сигнала
        final int inStart1 = 1; //Фон
        final int inStart2 = 2; //Ожидание речи
        final int inStart3 = 3; //Запись речи
        final int inStart4 = 4; //Конец записи
        int nStart = inStart1;     //Номер стадии начала записи
        int k = 0;
        int kMax = 0;
        final int MAX_ADC = 1024; //Размер блока для расчета эквивалентного уровня
        // Recording is mono, so buf can hold 2*maxBuf samples, twice the length allowed for
        // playback.
        while (i < 2 * maxBuf && nStart < inStart4) {
            audioRecord.read(buf, i, MAX_ADC);
            i += MAX_ADC;
            // The first two 1024-sample blocks (i = 1024 and 2048) are not measured.
            if (i < 2500) {
                k = 0;
                continue;
            }
            //Контроль состояния записываемого сигнала
            int k1_0 = 0;
            // The level of a block is its absolute peak.
            for (j = i - MAX_ADC; j < i; j++) {
                if (Math.abs(buf[j]) > k1_0) {
                    k1_0 = Math.abs(buf[j]);
                }
            }
            // The smoothed level decays by 1/8 per block, so a block peak of 8000 followed by
            // silence gives 7000, then 6125, and so on.
            k = StrictMath.max(7 * k / 8, k1_0);
            // A meter value for the activity: full scale gives 100, and 3277 gives 100 - 33 = 67.
            final String level = "" + (int)StrictMath.max(0, 100 + 33 * Math.log10(k / 32768.));
            // k0 tracks the lowest smoothed level seen, used as the noise floor.
            k0 = Math.min(k0, k);
            kMax = StrictMath.max(k, kMax);
            Log.d(TAG, "n=" + i + " state" + nStart + " level_adc=" + k1_0 + " level=" + k + " level_min=" + k0 + " level_max=" + kMax);
            (new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    sendMessageToUI(MESSAGE_PROGRESS, level);
                }
            })).start();
            switch (nStart) {
            case inStart1:                     //Фон
                // State 1 waits until the level has settled within kAlarm of the floor; if that
                // takes longer than m0 samples, the program resumes with no file written.
                if (k - k0 < kAlarm) {
                    nStart = inStart2;
                } else {
                    if (i > m0) {
                        command = MESSAGE_RETURN;
                        startMachine();
                        return; //Если пользователь не заговорил
                    }
                }
                break;

            case inStart2:                     //-- 1й переход
                // Speech starts when the level exceeds the floor by twice kAlarm, and the
                // recording begins at the start of that block.
                if (k - k0 > kAlarm * 2) {
                    nStart = inStart3;     //-- 2й переход
                    j0 = i - MAX_ADC;
                    kMax = k;
                } else {
                    if (i > m0) {
                        command = MESSAGE_RETURN;
                        startMachine();
                        return; //Если пользователь не заговорил
                    }
                }
                break;

            case inStart3:                     //-- запись речи
                // While the level stays above floor plus kAlarm, the end moves forward to the
                // current block; after more than m1 samples below it, the recording ends.
                if (k - k0 > kAlarm) {
                    j1 = i - MAX_ADC;
                } else {
                    if (i - j1 > m1) {
                        nStart = inStart4;
                    }
                }
                if (!start && start0) { //Если нажата кнопка стоп
                    j1 = i - MAX_ADC;
                    nStart = inStart4;
                }
                break;
            }
        }
        audioRecord.stop();
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                sendMessageToUI(MESSAGE_PROGRESS, "0");
            }
        })).start();

        //записываем в файл диапазон от j0 до j1
        writeWavFile(sFileName, buf, j0, j1);

        command = MESSAGE_RETURN;
        // Copying start into start0 makes a stop pressed during recording leave both flags clear,
        // so the startMachine call below starts no further step of this program.
        start0 = start;
        startMachine();
    }


    //-----------------------------------
    // Процедура прослушивания трубка лежит
    private void invokeCapture(String sFileName)
    {
        int j;
        Log.d(TAG, "capture");
        if (!start) {
            start0 = false;
            command = MESSAGE_TERMINATE;
            startMachine();
            return; //Если пользователь нажал стоп
        }
        // Same timing settings as invokeRecord, in samples.
        int m0 = amp.maxStartTime * amp.sampleFreq; //Таймаут записи
        int m1 = amp.maxStopTime * amp.sampleFreq; //Пауза на конце
        audioRecord.startRecording();
        int i = 0; //Указатель на текущий семпл
        int j0 = 0; //Начало записи
        int j1 = 0; //Окончание записи
        int k0 = 0; //Наибольший из минимумов пиков соседних блоков
        int iSound = 0; //Позиция последнего ненулевого семпла
        int kValuePrevious = 0;
        int kValueCurrent = 0;
        final int INITSTATE                = -1; //Начало записи сигнала
        final int NOTALK_INIT_RECORDING    = 0; //Тихо ждем
        final int NOTALK_WAIT_FOR_SPEECH   = 1;
        final int SPEECH_BEDORE_LAST_PAUSE = 2;
        final int SILENCE_MORE_MAX_TIME    = 3;
        final int FINISHSTATE              = 4;
        int nStart = INITSTATE; //Номер стадии начала записи
        int k = 0;
        int kMax = 0;
        final int MAX_ADC = 1024; //Размер блока для расчета эквивалентного уровня
        while (i < 2 * maxBuf && nStart < FINISHSTATE) {
            // i is not advanced here; the per-sample loop below moves it across the block just
            // read.
            audioRecord.read(buf1, i, MAX_ADC);
            Log.d(TAG, "n=" + i + " state=" + nStart);

            //Контроль состояния записываемого сигнала
            if (i < 2500) {
                k = 0;
            } else {
                int sum = 0;
                for (j = i - MAX_ADC; j < i; j++) {
                    sum += Math.abs(buf1[j]);
                }
                int k1_0 = sum / MAX_ADC;
                k = StrictMath.max(7 * k / 8, k1_0);
                final String level = "" + (int)StrictMath.max(0, 100 + 33 * Math.log10(k / 32768.));
                kMax = StrictMath.max(k, kMax);
                (new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sendMessageToUI(MESSAGE_PROGRESS, level);
                    }
                })).start();
            }

            // When start is cleared, the recording ends one block back from i and the loop exits
            // on its next check.
            if (!start) {
                Log.d(TAG, "клиент бросил трубку не дождавшись");
                j1 = i - MAX_ADC;
                nStart = FINISHSTATE;
                continue;
            } //проверка нажатия[СТОП]


            int kValue = 0;
            for (j = 0; j < MAX_ADC; j++, i++) {
                kValue = Math.abs(buf1[i]);
                switch (nStart) {
                case INITSTATE:
                    // The state changes during the third block: at i = 2501 the start becomes 2501
                    // - 1024 = 1477 and the state moves to SILENCE_MORE_MAX_TIME.
                    if (i > 2500) {
                        j0 = i - MAX_ADC;
                        iSound = i;
                        nStart = SILENCE_MORE_MAX_TIME;
                    }
                    break;

                case NOTALK_INIT_RECORDING:
                    if (i < MAX_ADC || kValue == 0) {
                        iSound = i;
                    } else {
                        nStart = NOTALK_WAIT_FOR_SPEECH;
                    }
                    //далее как в NOTALK_WAIT_FOR_SPEECH
                case NOTALK_WAIT_FOR_SPEECH:
                    if (kValue > 0) {
                        iSound = i;
                    } else {
                        if (i - iSound > 2 * MAX_ADC) {
                            nStart = SPEECH_BEDORE_LAST_PAUSE;
                        } else if (i > m0) {
                            //Если клиент не заговорил
                            command = MESSAGE_RETURN;
                            startMachine();
                            return;
                        }
                    }
                    break;

                case SPEECH_BEDORE_LAST_PAUSE:
                    if (kValue > 0) {
                        j0 = i - MAX_ADC;
                        iSound = i;
                        nStart = SILENCE_MORE_MAX_TIME;
                    } else if (i > m0) {
                        //Если клиент не заговорил
                        command = MESSAGE_RETURN;
                        startMachine();
                        return; //Если пользователь не заговорил
                    }
                    break;

                case SILENCE_MORE_MAX_TIME:
                    if (kValue > kValueCurrent) {
                        kValueCurrent = kValue;
                    }
                    // Only samples that are exactly zero count as silence. After more than m1 of
                    // them in a row, the recording ends one block past the last non-zero sample; 3
                    // s at 8000 Hz is 24000 samples.
                    if (kValue > 0) {
                        iSound = i;
                    } else {
                        if (i - iSound > m1) {
                            j1 = iSound + MAX_ADC;
                            nStart = FINISHSTATE;
                        }
                    }
                    break;
                }
            }
            k0 = StrictMath.max(k0, Math.min(kValuePrevious, kValueCurrent));
            kValuePrevious = kValueCurrent;
            kValueCurrent = 0;
        }
        audioRecord.stop();
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                sendMessageToUI(MESSAGE_PROGRESS, "0");
            }
        })).start();

        //записываем в файл диапазон от j0 до j1
        writeWavFile(sFileName, buf1, j0, j1);
    }

    // ------------  Процедура создания WAV-файла (моноканальные 16bit файлы)
    void writeWavFile(String sFileName, short[] bufer, int j0, int j1)
    {
        int m;
        Log.d(TAG, "n0=" + j0 + " n1=" + j1);
        // len counts samples and becomes bytes below; an empty or reversed range writes no file.
        int len = j1 - j0;
        if (len <= 0) {
            return; //Если не записалось нужное кол-во данных, аварийный выход
        }
        len *= 2; //16 бит = 2 байта
        long totalAudioLen;
        long totalDataLen;
        long byteRate; //Количество байт, передаваемое в секунду
        byte[] header = new byte[SIZE_HEADER]; //Массив для сохранения данных заголовка

        // The RIFF size excludes the first 8 bytes, so 32000 data bytes give 32036, in a
        // 32044-byte file.
        totalDataLen = len + SIZE_HEADER - 8;
        totalAudioLen = len;
        // Mono 16-bit, so 8000 Hz gives 16000 bytes per second.
        byteRate = 1 * amp.sampleFreq * 16 / 8; // 1канал * частоту дискретизации * 16бит / 8
        /*Заполняем массив для сохранения заголовка в соответствии с его форматом */
        header[0] = 'R'; // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        // Every multi-byte header field is written little-endian, lowest byte first.
        header[4] = (byte)(totalDataLen & 0xff);
        header[5] = (byte)((totalDataLen >> 8) & 0xff);
        header[6] = (byte)((totalDataLen >> 16) & 0xff);
        header[7] = (byte)((totalDataLen >> 24) & 0xff);
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f'; // 'fmt '
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16; // 4 bytes: размер 'fmt '-чанка
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1; // Формат кодирования
        header[21] = 0;
        header[22] = 1; // канал-моно
        header[23] = 0;
        header[24] = (byte)(amp.sampleFreq & 0xff); //Частота дискретизации
        header[25] = (byte)((amp.sampleFreq >> 8) & 0xff);
        header[26] = (byte)((amp.sampleFreq >> 16) & 0xff);
        header[27] = (byte)((amp.sampleFreq >> 24) & 0xff);
        header[28] = (byte)(byteRate & 0xff);
        header[29] = (byte)((byteRate >> 8) & 0xff);
        header[30] = (byte)((byteRate >> 16) & 0xff);
        header[31] = (byte)((byteRate >> 24) & 0xff);
        header[32] = (byte)(1 * 16 / 8); // 2 block align
        header[33] = 0;
        header[34] = 16; //16 bits per sample
        header[35] = 0;
        header[36] = 'd';  //'data'-chunk
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        header[40] = (byte)(totalAudioLen & 0xff);
        header[41] = (byte)((totalAudioLen >> 8) & 0xff);
        header[42] = (byte)((totalAudioLen >> 16) & 0xff);
        header[43] = (byte)((totalAudioLen >> 24) & 0xff);
        FileOutputStream stOutput;
        BufferedOutputStream bout;
        DataOutputStream dout;
        try {
            File file = new File(mSDcard.getPathFolder(), sFileName);
            stOutput = new FileOutputStream(file);
            bout = new BufferedOutputStream(stOutput);
            dout = new DataOutputStream(bout);
            dout.write(header); //Записываем заголовок в файл
            //Спайки вырезаем
            for (m = j0 + 1; m < j1 - 1; m++) {
                // A sample more than 20000 away from both neighbours, while those neighbours are
                // within 10000 of each other, becomes their mean: 100, 25000, 200 becomes 100,
                // 150, 200. The filter changes the caller's array in place.
                if (Math.abs(bufer[m - 1] - bufer[m]) > 20000) {
                    if (Math.abs(bufer[m + 1] - bufer[m]) > 20000) {
                        if (Math.abs(bufer[m - 1] - bufer[m + 1]) < 10000) {
                            bufer[m] = (short)((bufer[m - 1] + bufer[m + 1]) / 2);
                        }
                    }
                }
            }
            int max = 0;
            for (m = j0; m < j1; m++) {
                // The peak is found after the spikes are removed, so a removed spike does not
                // limit the gain.
                max = StrictMath.max(max, Math.abs(bufer[m]));
            }
            // Scales the clip so its loudest sample, of either sign, becomes 30000. A peak of 10000
            // gives a factor of 3.
            double koeff = 30000. / max;

            //Записываем сигнал из массива
            for (m = j0; m < j1; m++) {
                // Samples are scaled and byte-swapped to little-endian. An all-zero clip has max
                // 0, so each product is NaN, which the cast turns into 0, and silence stays
                // silence.
                dout.writeShort(Short.reverseBytes((short)(koeff * bufer[m])));
            }
            dout.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    } // Конец процедуры записи WAV-файла

    void getContact()
    {
        phoneCallingContact = "";
        // The name stays empty when there is no number or no contact matches it.
        if (phoneCallingNumber != null && phoneCallingNumber.length() != 0) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, phoneCallingNumber);
            String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME);
                // The first match's display name is used.
                phoneCallingContact = cursor.getString(columnIndex);
            }
            cursor.close();
        }
    }

    void setLogPhoneNumber()
    {
        // Starts a fresh transcript with a tel: link and the contact name, and picks a default
        // recording name for PLAY, EXIST and DELETE to fall back to.
        transcript =
                "<a href=\"tel:" + phoneCallingNumber + "\"><b>tel:" + phoneCallingNumber + "\n" + phoneCallingContact +
                        "</b></a>\n";
        sFileNameRecord = mSDcard.generateName(0) + ".wav";
    }

    //Слушатель состояния телефона
    PhoneStateListener phoneStateListener = new PhoneStateListener()
    {
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            // phoneState is updated before startMode runs, so startMode compares the new state
            // with phoneState0.
            phoneState = state;
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                sendMessageToUI(MESSAGE_IDLE, "");
            } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                // Only the ringing event records the number; the off-hook message reuses the
                // number stored then.
                phoneCallingNumber = incomingNumber;
                sendMessageToUI(MESSAGE_RINGING, phoneCallingNumber);
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                sendMessageToUI(MESSAGE_OFFHOOK, phoneCallingNumber);
            }
            startMode();
        }
    };

    void startMode()
    {
        // сняли трубку при подключенной гарнитуре или подключили гарнитуру во время разговора
        if (headsetPlug && phoneState0 != TelephonyManager.CALL_STATE_OFFHOOK && phoneState == TelephonyManager.CALL_STATE_OFFHOOK ||
                phoneState == TelephonyManager.CALL_STATE_OFFHOOK && headsetPlug0 == false && headsetPlug == true) {
            // Starts on two edges: the call goes off-hook while a headset is plugged, or a headset
            // is plugged in during a call. It then builds the same program as MESSAGE_START_JVM.
            readSettings();
            getContact();
            prepareNotification(); //update notification

            setLogPhoneNumber();
            boolean unknownCaller = (phoneCallingContact == null || phoneCallingContact.length() == 0) && amp.contacts;
            setAnswering(unknownCaller);
            command = MESSAGE_START_JVM; //создать новый процесс по информации, полученной из настроек
            command0 = MESSAGE_START_JVM;
            startMachine();
            //повесили трубку или отключили гарнитуру
        } else if (headsetPlug0 && headsetPlug == false && phoneState == TelephonyManager.CALL_STATE_OFFHOOK ||
                phoneState0 == TelephonyManager.CALL_STATE_OFFHOOK && phoneState != TelephonyManager.CALL_STATE_OFFHOOK) {
            // Stops when the headset is unplugged during a call, or when the call leaves the
            // off-hook state.
            command = MESSAGE_STOP_JVM; //остановить автоответчик
            command0 = MESSAGE_STOP_JVM;
            startMachine();
        }
        //запоминаем состояние
        phoneState0 = phoneState;
        // Saving the current states here makes each transition trigger only once.
        headsetPlug0 = headsetPlug;
    }

    void setAudioManager()
    {
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Outside a call, communication mode is used when the speaker setting equals the headset
        // state, and normal mode otherwise; playback volume follows amp.speakerVolume.
        if (phoneState == TelephonyManager.CALL_STATE_IDLE) {
            if (amp.speaker == headsetPlug) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
            audioManager.setSpeakerphoneOn(amp.speaker);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, amp.speakerVolume, 0);
            inverse = false;
        } else if (phoneState == TelephonyManager.CALL_STATE_OFFHOOK) {
            // During a call, in-call mode with the in-call speaker setting and volume is used; in
            // the ringing state nothing here changes.
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
            audioManager.setSpeakerphoneOn(amp.speakerCall);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, amp.callVolume, 0);
            // Only during a call with a headset plugged and the in-call speaker off is the right
            // channel negated.
            if (headsetPlug && !amp.speakerCall) {
                inverse = true;
            } else {
                inverse = false;
            }
        }

        if (audioRecord != null && audioRecord.getState() == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        // The recorder is created only if none exists, with a buffer of NBUF bytes of 16-bit mono.
        if (audioRecord == null) {
            audioRecord = new AudioRecord(audioSource, amp.sampleFreq, AudioFormat.CHANNEL_IN_MONO,
                                          AudioFormat.ENCODING_PCM_16BIT, NBUF);
        }
        int playSource = AudioManager.STREAM_MUSIC;
        if (audioTrack != null && audioTrack.getState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
        // The stereo stream track is created only if none exists, with a buffer of 2*NBUF bytes.
        if (audioTrack == null) {
            audioTrack = new AudioTrack(playSource, amp.sampleFreq, AudioFormat.CHANNEL_OUT_STEREO,
                                        AudioFormat.ENCODING_PCM_16BIT, 2 * NBUF, AudioTrack.MODE_STREAM);
        }
    }

    // Сообщение: Intent.ACTION_HEADSET_PLUG
    // Реализация методов класса - наследника BroadcastReceiver.
    {
        // An instance initializer, so the receiver exists before onStartCommand registers it and
        // before onDestroy unregisters it.
        mReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                final String action = intent.getAction();
                if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                    // The state extra is 0 when unplugged and 1 when plugged; any other value
                    // leaves headsetPlug as it was, but startMode still runs.
                    int state = intent.getIntExtra("state", -1);
                    switch (state) {
                    case 0:
                        headsetPlug = false;
                        sendMessageToUI(MESSAGE_UNPLUG, getString(R.string.telephone));
                        break;
                    case 1:
                        headsetPlug = true;
                        sendMessageToUI(MESSAGE_PLUG, getString(R.string.answering_machine));
                        break;
                    }
                    startMode();
                }
            }
        };
    }

    void setAnswering(boolean unknown)
    {
        // Builds the program text in step order from string resources chosen by the settings, with
        // one branch for unknown callers and one for known callers.
        programSource = "";
        if (unknown) {
            if (amp.unknown) {
                programSource += getString(R.string.answering_unknown_jvm);
            }

            if (amp.record_2) {
                // Capture comes first because it runs in the background, so it records while the
                // later steps play.
                programSource += getString(R.string.answering_capture_jvm);
            }

            // A pause step built in the program's own text form, using the unknown-caller pause
            // time from the settings.
            programSource += "const " + amp.pauseTime2 + " \nconst 1\ninvoke pause\npop\n";

            if (amp.short_beeps_2) {
                programSource += getString(R.string.answering_short_beeps_jvm);
            }
        } else {
            if (amp.record) {
                programSource += getString(R.string.answering_capture_jvm);
            }

            if (amp.welcome) {
                programSource += getString(R.string.answering_hellow_jvm);
            }

            if (amp.start_beep) {
                programSource += getString(R.string.answering_start_beep_jvm);
            }

            // The same pause step with the known-caller pause time, placed after the greeting and
            // start beep and before the goodbye.
            programSource += "const " + amp.pauseTime + " \nconst 1\ninvoke pause\npop\n";

            if (amp.goodbye) {
                programSource += getString(R.string.answering_goodbye_jvm);
            }

            if (amp.short_beeps) {
                programSource += getString(R.string.answering_short_beeps_jvm);
            }
        }
    }
}
