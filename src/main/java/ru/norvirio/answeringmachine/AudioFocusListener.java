/*
 * Keeps the latest audio focus change code from AudioManager in a public field for other code to
 * poll.
 */
package ru.norvirio.answeringmachine;

import android.media.AudioManager;

class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    private static final String LOG_TAG = "myLogs";
    public int focusChange;

    @Override
    public void onAudioFocusChange(int focusChange) {
        this.focusChange = focusChange;
    }
}
