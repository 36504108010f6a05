/*
 * Shows the preference screen loaded from R.layout.settings. It keeps the display awake while open
 * when the "keep_screen_on" shared preference is set, and that preference counts as true if it has
 * never been saved.
 */
package ru.norvirio.answeringmachine;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

public class SettingActivity extends PreferenceActivity {
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.settings);
        
        boolean keepScreenOn=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keep_screen_on", true);
  	    if (keepScreenOn)   
  	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  	    else
  	    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }	
}
