/*
 * Main screen of an answering-machine app: it starts the background AMService if needed, talks to
 * it only through EventBus messages, and shows a caller's name, number and contact photo. Menu
 * commands and service replies both set the field command and call stateMachine, which either
 * posts a script to the service or steps through the recorded log files. Log playback is a chain:
 * stateMachine posts a script, the service answers with MESSAGE_RETURN, onMessageToActivity
 * re-enters stateMachine, and it shows and plays sFiles[nFiles] and then advances nFiles. EventBus
 * registration lasts from onStart to onStop, and preferences and mSDcard are rebuilt in each
 * onStart, so the methods that use them depend on onStart having run.
 */
package ru.norvirio.answeringmachine;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity
{
    Handler handler;
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            sendMessageToService(AMService.MESSAGE_BIND_SERVICE,"");
            command_old = 0;
            command = AMService.MESSAGE_LOG_NEW;
            stateMachine();
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }
    };

    /**
     * Full text of the log file being shown; the MESSAGE_RETURN step of stateMachine fills it and
     * then scans it for a wav file name and a "tel:" number.
     */
    String logText;
    /**
     * The step stateMachine performs next. Menu items and service replies set it, and stateMachine
     * itself switches it to MESSAGE_RETURN once log playback starts.
     */
    int command;
    /**
     * The command that began the current sequence. The MESSAGE_RETURN step only walks the log when
     * this is MESSAGE_LOG or MESSAGE_LOG_NEW, so replies to greeting or test scripts end there.
     */
    int command_old;
    final String TAG = "MainActivity";

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult ignores them and just
     * re-runs the request chain.
     */
    int PERMISSIONS_REQUEST_INSTALL_PACKAGES  = 1;
    int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 3;
    int PERMISSIONS_REQUEST_RECORD_AUDIO = 4;
    int PERMISSIONS_REQUEST_READ_PHONE_STATE = 5;
    int PERMISSIONS_REQUEST_READ_CONTACTS = 6;
    int PERMISSIONS_REQUEST_WAKE_LOCK = 7;
    int PERMISSIONS_REQUEST_MODIFY_AUDIO_SETTING = 8;
    int PERMISSIONS_REQUEST_MODIFY_WRITE_SETTINGS = 9;
    int PERMISSIONS_REQUEST_CALL_PHONE = 10;
    int PERMISSIONS_REQUEST_READ_CALL_LOG = 11;
    int PERMISSIONS_REQUEST_FOREGROUND_SERVICE = 12;
    /**
     * The sorted log file list and the index of the next entry to play. resetAll and resetLog also
     * use both fields as their own loop state, so calling them moves the playback cursor.
     */
    String[] sFiles;
    int nFiles;
    SDcard mSDcard;
    AMPreferences preferences;
    ProgressBar progressBar;
    ImageView imageView;
    TextView textView;
    String phoneCallingNumber;
    String phoneCallingContact;
    /**
     * The last script posted with MESSAGE_INVOKE; resetAll empties it.
     */
    String ch_log;
    /**
     * Set by MESSAGE_PLUG and MESSAGE_UNPLUG and read back to answer MESSAGE_IDLE.
     */
    boolean headsetPlugged;
    /**
     * Tag of the latest lifecycle step, written through LOGGING; onStart reads it to tell a fresh
     * creation from a restart.
     */
    String stateActivity;

    public void LOGGING(String s){
        stateActivity = s;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LOGGING("onCreate");
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.progressBar);
        imageView = findViewById(R.id.imageView);
        textView = findViewById(R.id.textView);
        // The service is started only when its class name is absent from the running-services
        // list. The reset menu item later sends the "test.action.stop" action the same way.
        if(!isMyServiceRunning(AMService.class)) {
            Intent intent = new Intent(MainActivity.this, AMService.class);
            intent.setAction("test.action.start");
            startService(intent);
        }
    }
    @Override
    public void onStart(){
        super.onStart();
        EventBus.getDefault().register(this);
        // Both helpers are rebuilt on every start, so preferences are read again after returning
        // from SettingActivity.
        preferences = new AMPreferences(PreferenceManager.getDefaultSharedPreferences(this));
        mSDcard = new SDcard(getApplicationContext(),preferences.iExternalStorage,"start.java");

        // When RECORD_AUDIO is not granted, as on a first run, every listed file is deleted and
        // the six bundled recordings are restored before anything else touches the folder.
        if(ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO")!=PackageManager.PERMISSION_GRANTED)
            resetAll();
        // At upgradesLevel 0 the six bundled recordings are written over any existing copies on
        // every start, and onStop does the same.
        if(preferences.upgradesLevel==0) {
            copyResToFile(R.raw.file_a9deb07c, "a9deb07c.wav");
            copyResToFile(R.raw.file_0feaa303, "0feaa303.wav");
            copyResToFile(R.raw.file_b12b7fe8, "b12b7fe8.wav");
            copyResToFile(R.raw.file_f6438c2b, "f6438c2b.wav");
            copyResToFile(R.raw.file_4187fa03, "4187fa03.wav");
            copyResToFile(R.raw.file_a605c227, "a605c227.wav");
        }
        if(preferences.bKeyScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler = new Handler(Looper.myLooper());
        setProgressBar(0);
        textView.setTextSize(preferences.fontSize);

        requestAllPermission();
        // Only a start that directly follows onCreate lists new log entries. After onStop the tag
        // reads "onStop", because LOGGING below and in the other lifecycle methods overwrites it.
        if (stateActivity.compareTo("onCreate")==0) {
            command_old = 0;
            command = AMService.MESSAGE_LOG_NEW;
            stateMachine();
        }
        LOGGING("onStart");
    }
    @Override
    public void onResume() {
        LOGGING("onResume");
        super.onResume();
        LOGGING("Activity running with initialisation");
    }
    @Override
    protected void onPause(){
        LOGGING("onSPause");
        // Every time the activity leaves the foreground, the service is sent MESSAGE_STOP_JVM.
        sendMessageToService(AMService.MESSAGE_STOP_JVM,"");
        super.onPause();
    }
    @Override
    protected  void onStop() {
        LOGGING("onStop");
        if(preferences.upgradesLevel==0) {
            copyResToFile(R.raw.file_a9deb07c, "a9deb07c.wav");
            copyResToFile(R.raw.file_0feaa303, "0feaa303.wav");
            copyResToFile(R.raw.file_b12b7fe8, "b12b7fe8.wav");
            copyResToFile(R.raw.file_f6438c2b, "f6438c2b.wav");
            copyResToFile(R.raw.file_4187fa03, "4187fa03.wav");
            copyResToFile(R.raw.file_a605c227, "a605c227.wav");
        }
        // Balances the register call in onStart, so this activity gets no service messages while
        // stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
    @Override
    protected void onDestroy()
    {
        LOGGING("onDestroy");
        super.onDestroy();
    }

    /**
     * ThreadMode.MAIN delivers each service reply on the main thread, so this method can update
     * views directly. Each reply number selects either a display change or a state-machine step.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageToActivity(MessageToActivity msg) {
        int number = msg.number;
        String message = msg.message;
        // headset state request: answer with the current state
        if(msg.number==AMService.MESSAGE_IDLE) {
            if (headsetPlugged) number = AMService.MESSAGE_PLUG;
            else number = AMService.MESSAGE_UNPLUG;
        }
        switch (number) {
            case AMService.MESSAGE_BIND_SERVICE:
            case AMService.MESSAGE_UNBIND_SERVICE:
                textView.setText(message);
                break;
            // For a ringing or answered call, the number arrives as the message text and the
            // contact card is redrawn.
            case AMService.MESSAGE_RINGING:
                phoneCallingNumber = message;
                showContact();
                break;
            case AMService.MESSAGE_OFFHOOK:
                phoneCallingNumber = message;
                showContact();
                break;
            case AMService.MESSAGE_PROGRESS:
                // Progress arrives as text; its sign picks the bar colour in setProgressBar.
                if(message!=null)  setProgressBar(Integer.parseInt(message));
                break;
            case AMService.MESSAGE_RETURN:
                // playback finished: go on with the next log entry
                command = AMService.MESSAGE_RETURN;
                stateMachine();
                break;
            case AMService.MESSAGE_PLUG:
                textView.setText(R.string.comment_amswering);
                headsetPlugged = true;
                break;
            case AMService.MESSAGE_UNPLUG:
                textView.setText(R.string.comment_telephone);
                headsetPlugged = false;
                break;
            case AMService.MESSAGE_COMMENTS:
                textView.setText(message);
                break;

        }
    }

    /**
     * The name is looked up first because getBigPhoto and getLittlePhoto return null while
     * phoneCallingContact is empty. The photo falls back from the full-size image to the thumbnail
     * and then to the noname drawable.
     */
    void showContact(){
        phoneCallingContact = getContact(phoneCallingNumber);
        textView.setText(Html.fromHtml(phoneCallingContact + "</b><br>" + phoneCallingNumber));
        long id = MainActivity.getContactIDFromNumber(phoneCallingNumber, MainActivity.this);
        Bitmap bitmap = getBigPhoto(this, id);
        if (bitmap == null) bitmap = getLittlePhoto(id);
        if(bitmap==null) imageView.setImageResource(R.drawable.noname);
        else imageView.setImageBitmap(bitmap);

    }

    /**
     * Every request to the service is posted as a MessageToService and nothing waits here. Any
     * answer comes back later as a MessageToActivity in onMessageToActivity.
     */
    private void sendMessageToService(int what, String message) {
        EventBus.getDefault().post(new MessageToService(what, message));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId()) {
            // The playback and greeting items only set command and hand control to stateMachine;
            // settings and help open other activities.
            case R.id.command_log:
                command = AMService.MESSAGE_LOG;
                stateMachine();
                break;
            case R.id.command_hellow:
                command = AMService.MESSAGE_HELLOW;
                stateMachine();
                break;
            case R.id.command_goodbye:
                command = AMService.MESSAGE_GOODBYE;
                stateMachine();
                break;
            case R.id.command_unknown:
                command = AMService.MESSAGE_UNKNOWN;
                stateMachine();
                break;
            case R.id.command_settings:
                Intent intent_settings = new Intent(this, SettingActivity.class);
                startActivity(intent_settings);
                break;
            case R.id.command_help:
                Intent intent_help = new Intent(this, HelpActivity.class);
                startActivity(intent_help);
                break;
            case R.id.command_test:
                // The test item loads a fixed number and title from resources, so later screens
                // show a test caller.
                phoneCallingNumber = getString(R.string.test_number);
                phoneCallingContact = getString(R.string.title_test);
                textView.setText(R.string.comment_test);
                command = AMService.MESSAGE_TEST_JVM;
                stateMachine();
                break;
            // Reset deletes the recorded files but keeps the six bundled recordings, then sends
            // the service the "test.action.stop" action.
            case R.id.command_reset:
                textView.setText(R.string.comment_reset);
                resetLog();
                Intent intent = new Intent(MainActivity.this, AMService.class);
                intent.setAction("test.action.stop");
                startService(intent);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Compares the given class name against each entry of the running-services list and reports
     * whether any matches.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes every file that the storage helper lists after its extension filter is set to "",
     * then restores the six bundled recordings.
     */
    void resetAll(){
        mSDcard.setExt("");
        sFiles = mSDcard.getFilesList();
        for (nFiles=0;nFiles<sFiles.length;nFiles++){
            mSDcard.setNameExt(sFiles[nFiles]);
            mSDcard.deleteFile();
        }
        copyResToFile(R.raw.file_a9deb07c,"a9deb07c.wav");
        copyResToFile(R.raw.file_0feaa303,"0feaa303.wav");
        copyResToFile(R.raw.file_b12b7fe8,"b12b7fe8.wav");
        copyResToFile(R.raw.file_f6438c2b,"f6438c2b.wav");
        copyResToFile(R.raw.file_4187fa03,"4187fa03.wav");
        copyResToFile(R.raw.file_a605c227,"a605c227.wav");
        // Clearing the last-log date makes every log file count as new on the next MESSAGE_LOG_NEW
        // pass.
        preferences.setDateLastLog("");
        ch_log ="";
    }

    /**
     * Same listing as resetAll, but the six bundled recording names are skipped, so only recorded
     * material is deleted.
     */
    void resetLog(){
        mSDcard.setExt("");
        sFiles = mSDcard.getFilesList();
        for (nFiles=0;nFiles<sFiles.length;nFiles++){
            if(sFiles[nFiles].compareTo("a9deb07c.wav")==0) continue;
            if(sFiles[nFiles].compareTo("0feaa303.wav")==0) continue;
            if(sFiles[nFiles].compareTo("b12b7fe8.wav")==0) continue;
            if(sFiles[nFiles].compareTo("f6438c2b.wav")==0) continue;
            if(sFiles[nFiles].compareTo("4187fa03.wav")==0) continue;
            if(sFiles[nFiles].compareTo("a605c227.wav")==0) continue;
            mSDcard.setNameExt(sFiles[nFiles]);
            mSDcard.deleteFile();
        }
    }
    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call itself.
     * Nothing happens for an empty number or when no app handles the intent.
     */
    void callbackPhone(String num)  {
        if (num.length() != 0) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    /**
     * Returns the run of digits and '+' after the first "tel:". For example, "x tel:+123 y" gives
     * "+123", text without "tel:" gives "", and null gives a single space.
     */
    String getPhoneNumber(String s){
        if( s==null) return " ";
        int i,b,e;
        b = s.indexOf("tel:");
        if (b==-1) return "";
        b+=4;
        for(i=b;i<s.length();i++){
            if (s.charAt(i)=='+' || (s.charAt(i)>='0'&& s.charAt(i)<='9')) continue;
            e = i;
            return s.substring(b, e);
        }
        return s.substring(b);
    }

    /**
     * Finds the n-th (0-based) occurrence of t after index 0 and returns it together with the word
     * before it. That word runs back to a '>', '_', space or newline. With s = "rec x_call.wav"
     * and t = ".wav", the result is "call.wav"; with no match the result is "".
     */
    String findFilename(String s, String t,int n){
        int i,b,j;
        i=0;
        j=0;
        while (i<s.length()) {
            b = s.indexOf(t, i+1);
            if (b==-1) break;
            i=b+t.length();
            if (j!=n) {
                j++;
                continue;
            }
            // If no delimiter is found, b ends at -1 and the substring starts at 0.
            for(;b>=0;b--){
              if(s.charAt(b)=='>'||s.charAt(b)=='_'||s.charAt(b)==' '||s.charAt(b)=='\n') break;
            }
            return s.substring(b+1, i);
        }
        return "";
    }

    /**
     * Asks for at most one missing permission per call, in a fixed order: storage, contacts, phone
     * state, audio record, audio settings, wake lock. The two storage permissions are only asked
     * for when iExternalStorage is above 0.
     */
    void requestAllPermission(){

        if(preferences.iExternalStorage>0 && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")!=PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(
                    MainActivity.this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        else if(preferences.iExternalStorage >0 && ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE")!=PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[]{"android.permission.READ_EXTERNAL_STORAGE"},PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        else if(ContextCompat.checkSelfPermission(this, "android.permission.READ_CONTACTS")!=PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[]{"android.permission.READ_CONTACTS"},PERMISSIONS_REQUEST_READ_CONTACTS);
        else if(ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE")!=PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(
                            MainActivity.this,
                            new String[]{"android.permission.READ_PHONE_STATE"},PERMISSIONS_REQUEST_READ_PHONE_STATE);
        else if(ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO")!=PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(
                    MainActivity.this,
                    new String[]{"android.permission.RECORD_AUDIO"},PERMISSIONS_REQUEST_RECORD_AUDIO);
        else if(ContextCompat.checkSelfPermission(this, "android.permission.MODIFY_AUDIO_SETTINGS")!=PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(
                    MainActivity.this,
                    new String[]{"android.permission.MODIFY_AUDIO_SETTINGS"},PERMISSIONS_REQUEST_MODIFY_AUDIO_SETTING);
        else if(ContextCompat.checkSelfPermission(this, "android.permission.WAKE_LOCK")!=PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(
                    MainActivity.this,
                    new String[]{"android.permission.WAKE_LOCK"},PERMISSIONS_REQUEST_WAKE_LOCK);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Running the chain again after each dialog answer moves on to the next missing
        // permission, one dialog at a time.
        requestAllPermission();
    }


    /**
     * The bar shows the magnitude on a 0–100 scale, and the sign picks the colour. For example,
     * -40 draws 40 in blue, 40 draws 40 in red, and 0 is empty and blue.
     */
    public void setProgressBar(int n){
        progressBar.setMax(100);
        progressBar.setProgress(Math.abs(n));
        if(n <=0)
            progressBar.getProgressDrawable().setColorFilter(Color.BLUE, android.graphics.PorterDuff.Mode.SRC_IN);
        else
            progressBar.getProgressDrawable().setColorFilter(Color.RED, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * Copies a raw resource into the storage helper's folder under the given name, replacing any
     * existing file, in 1024-byte chunks. An IOException is only printed.
     */
    void copyResToFile(int id, String name){
        InputStream ins;
        FileOutputStream outs = null;
        byte[] buffer;
        int size;
        ins = getResources().openRawResource(id);
        File fileOut = new File(mSDcard.getPathFolder(),name);
        try {
            outs = new FileOutputStream(fileOut);
            buffer = new byte[1024];
            // read returns -1 at the end of the resource, which ends the loop.
            while ((size = ins.read(buffer)) > 0)
                outs.write(buffer, 0, size);
            outs.flush();
            outs.close();
            ins.close();
        }
        catch (IOException e){ e.printStackTrace();}
    }



    /**
     * Looks the number up through PhoneLookup and returns the display name of the first row, or ""
     * for a null or empty number or when no contact matches.
     */
    String getContact(String number){
        String fullname = "";
        if(number==null || number.length()==0) return fullname;
        Uri uriPerson = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
        Uri uriContact = Uri.withAppendedPath(uriPerson, number);
        String[] projection = new String[] { ContactsContract.Data.DISPLAY_NAME};
        Cursor cursorContact = getContentResolver().query(uriContact,projection,null,null,null);
        if (cursorContact.moveToFirst()) {
            fullname = cursorContact.getString(cursorContact.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME));
        }
        cursorContact.close();
        return  fullname;
    }

    /**
     * Reads the contact's thumbnail blob from the photo directory and decodes it. It returns null
     * for id 0, for an unknown caller (empty phoneCallingContact), when the cursor is null or when
     * the blob is missing.
     */
    public Bitmap getLittlePhoto(long id){
        Bitmap b=null;
        if(id==0) return b;
        if (phoneCallingContact.length()==0) return b;
        Uri baseuri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        Uri photouri = Uri.withAppendedPath(baseuri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        String photoData = ContactsContract.CommonDataKinds.Photo.PHOTO;
        Cursor cursor = getContentResolver().query(photouri,new String[] {photoData},null,null,null);
        if (cursor == null)return null;
        try {
            if (cursor.moveToFirst()) {
                byte[] photo = cursor.getBlob(0);
                if (photo != null) b = BitmapFactory.decodeStream(new ByteArrayInputStream(photo));
            }
        } finally {
            cursor.close();
        }
        return b;
    }

    /**
     * Opens the full-size display photo through a file descriptor and decodes it. Any IOException,
     * such as a contact without a display photo, yields null, and so do id 0 and an empty contact
     * name.
     */
    public Bitmap getBigPhoto(Context context, long id){
        if(id==0) return null;
        if (phoneCallingContact.length()==0) return null;
        Uri baseuri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        Uri photouri = Uri.withAppendedPath(baseuri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        try (AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(photouri, "r")) {
            return BitmapFactory.decodeStream(fd.createInputStream());
        }
        catch (IOException e) {
            return null;
        }
    }



    /**
     * The number is URL-encoded so characters such as '+' or '#' survive as one path segment. When
     * several rows match, the loop keeps the _ID of the last one.
     */
    public static long getContactIDFromNumber(String contactNumber, Context ctx)
    {
        long _id;
        if(contactNumber == null || contactNumber.length()==0) return 0;
        contactNumber = Uri.encode(contactNumber);
        _id = new Random().nextInt();
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, contactNumber);
        Cursor c = ctx.getContentResolver().query(contactUri, new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);
        while(c.moveToNext()) _id = c.getLong(c.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
        c.close();
        return _id;
    }

    /**
     * Performs the step named by command. The greeting, goodbye, unknown and test steps post one
     * script or request to the service. The two log steps list the log files and start playback,
     * and MESSAGE_RETURN shows and plays one entry per service reply.
     */
    void stateMachine(){
        DateFormat dateFormat;
        Date d=null;
        String filename,name,sTime,wavfilename;
        Bitmap bitmap;
        long id;

        switch (command) {

            // show the log list (23: first display, only new entries; 7: whole log)
            case AMService.MESSAGE_LOG_NEW:
            case AMService.MESSAGE_LOG:
                mSDcard.setExt("log");
                sFiles = mSDcard.getFilesList();
                // The names sort as strings, and their base names follow the fixed-width
                // yyyyMMdd-HHmmss pattern parsed below, so this order is chronological.
                Arrays.sort(sFiles);
                nFiles = 0;
                if(AMService.MESSAGE_LOG_NEW ==command)
                for (nFiles=0;nFiles<sFiles.length-1;nFiles++){
                    if (sFiles[nFiles].compareTo(preferences.dateLastLog)>0)break;
                }
                // Only an empty folder ends here. Otherwise a beep script is posted, and the
                // service's MESSAGE_RETURN reply starts playback at nFiles.
                if(nFiles==0 && sFiles.length==0) {
                    textView.setText(R.string.no_new_messages);
                    imageView.setImageResource(R.drawable.noname);
                }
                else {
                    command_old = command;
                    command = AMService.MESSAGE_RETURN;
                    // The script is sent as text lines of pushed constants, an "invoke beep" and a
                    // "pop".
                    ch_log = "const 1000\nconst 0.5\nconst 2\ninvoke beep\npop\n";
                    sendMessageToService(AMService.MESSAGE_INVOKE, ch_log);
                }
                break;
            case AMService.MESSAGE_HELLOW:
                textView.setText(R.string.comment_hellow);
                imageView.setImageResource(R.drawable.noname);
                // Greeting scripts come from string resources. Setting command_old to this command
                // keeps the service's later MESSAGE_RETURN from continuing log playback.
                sendMessageToService(AMService.MESSAGE_INVOKE, getString(R.string.hellow_jvm));
                command_old = command;
                break;
            case AMService.MESSAGE_GOODBYE:
                textView.setText(R.string.comment_goodbye);
                imageView.setImageResource(R.drawable.noname);
                sendMessageToService(AMService.MESSAGE_INVOKE, getString(R.string.goodbye_jvm));
                command_old = command;
                break;
            case AMService.MESSAGE_UNKNOWN:
                textView.setText(R.string.comment_unknown);
                imageView.setImageResource(R.drawable.noname);
                sendMessageToService(AMService.MESSAGE_INVOKE, getString(R.string.unknown_jvm));
                command_old = command;
                break;
            // test call
            case AMService.MESSAGE_TEST_JVM:
                imageView.setImageResource(R.drawable.noname_test);
                sendMessageToService(AMService.MESSAGE_TEST_JVM,"");
                command_old = command;
                break;
            // show and play the next log entry
            case AMService.MESSAGE_RETURN:
                // Ignores replies that do not belong to a log sequence, and stops once every
                // listed file has been played.
                if ((command_old != AMService.MESSAGE_LOG) && (command_old != AMService.MESSAGE_LOG_NEW)) break;
                if (nFiles >= sFiles.length) break;
                filename = sFiles[nFiles];
                // The name is saved before playback, so the next MESSAGE_LOG_NEW pass starts after
                // this entry even if playback is cut short.
                preferences.setDateLastLog(filename);
                mSDcard.setNameExt(filename);
                name = mSDcard.getName();
                logText = mSDcard.readTextFile();
                dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
                try {
                    // The file's base name must follow the yyyyMMdd-HHmmss pattern; it is shown
                    // again as day, short month and time.
                    d = dateFormat.parse(name);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                dateFormat = new SimpleDateFormat("dd MMM HH:mm");
                sTime = dateFormat.format(d);
                // The first ".wav" name in the log text is the recording to play, and the "tel:"
                // number identifies the caller.
                wavfilename = findFilename(logText, ".wav", 0);
                phoneCallingNumber = getPhoneNumber(logText);
                phoneCallingContact = getContact(phoneCallingNumber);
                textView.setText(Html.fromHtml(sTime + "<br><b>"+phoneCallingContact+"</b><br>"+phoneCallingNumber));
                id = MainActivity.getContactIDFromNumber(phoneCallingNumber, MainActivity.this);
                bitmap = getBigPhoto(MainActivity.this, id);
                if (bitmap == null) bitmap = getLittlePhoto(id);
                if (bitmap == null) {
                    // Without a photo, the resource test number gets the test image and a bold
                    // "Test" title; other callers get the noname drawable.
                    if (phoneCallingNumber.compareTo(getString(R.string.test_number)) == 0) {
                        textView.setText(Html.fromHtml(sTime + "<br><b>Test</b><br>" + phoneCallingNumber));
                        imageView.setImageResource(R.drawable.noname_test);
                    }
                    else{
                        textView.setText(Html.fromHtml(sTime + "<br><b>"+phoneCallingContact+"</b><br>"+phoneCallingNumber));
                        imageView.setImageResource(R.drawable.noname);
                    }
                }
                else {
                        imageView.setImageBitmap(bitmap);
                    }
                // The script always starts with a pause and adds a play call for the named wav
                // file only when one was found.
                if (wavfilename.length() != 0) ch_log = "const 1\nconst 1\ninvoke pause\npop\n" + "const \"" + wavfilename + "\"\nconst 1\ninvoke play\npop\n";
                else ch_log = "const 1\nconst 1\ninvoke pause\npop\n";
                sendMessageToService(AMService.MESSAGE_INVOKE, ch_log);
                // Advancing after posting means the next MESSAGE_RETURN reply shows the following
                // file.
                nFiles++;
                break;
        }
    }

    public void onClick(View v)
    {  }

    /**
     * Calls back the number currently on screen, if one is set and not empty.
     */
    public void onClick1(View v){
        if (phoneCallingNumber==null) return;
        if(phoneCallingNumber.length()!=0) callbackPhone(phoneCallingNumber);
    }

}
