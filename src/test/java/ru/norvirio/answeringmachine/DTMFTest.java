/*
 * Checks DTMF's key detection block by block at 8000 Hz, its rejection of a single tone, and its
 * key-name and frequency tables. tone is also used by AppHarness to build key audio for the
 * microphone.
 */
package ru.norvirio.answeringmachine;

import static org.junit.Assert.*;

import org.junit.Test;

public class DTMFTest {
    static final int RATE = 8000;

    /** length samples of the key's two tones from sample offset on, as the app's dtmf built-in mixes them. */
    static short[] tone(DTMF dtmf, int key, int offset, int length) {
        short[] audio = new short[length];
        for (int i = 0; i < audio.length; i++) {
            // The offset continues the time axis, so consecutive blocks join without a phase jump.
            double t = (double) (i + offset) / RATE;
            // The low tone gets 0.4 and the high tone 0.6 of 16384, so the sum stays within about
            // 16384 and fits in a short.
            audio[i] = (short) (16384 * (0.4 * Math.sin(2 * Math.PI * dtmf.f1(key) * t)
                    + 0.6 * Math.sin(2 * Math.PI * dtmf.f2(key) * t)));
        }
        return audio;
    }

    @Test
    public void reportsEachKeyOncePerPress() {
        DTMF dtmf = new DTMF(RATE, 256, 10);
        StringBuilder heard = new StringBuilder();
        // Each key is held for six 256-sample blocks and then followed by three silent blocks. A
        // held key is reported only once, and the silence separates the two presses of 5, which
        // gives "55#".
        for (int key : new int[]{5, 5, 11}) {
            for (int block = 0; block < 6; block++) {
                char code = dtmf.audio2code(tone(dtmf, key, block * 256, 256));
                if (code != 0) {
                    heard.append(code);
                }
            }
            for (int block = 0; block < 3; block++) {
                assertEquals(0, dtmf.audio2code(new short[256]));
            }
        }
        assertEquals("55#", heard.toString());
    }

    @Test
    public void oneToneAloneIsNoKey() {
        DTMF dtmf = new DTMF(RATE, 256, 10);
        short[] audio = new short[256];
        for (int i = 0; i < audio.length; i++) {
            // 770 Hz is only key 5's low tone; without its high partner, no block may produce a
            // code.
            audio[i] = (short) (16384 * Math.sin(2 * Math.PI * 770 * i / RATE));
        }
        for (int block = 0; block < 5; block++) {
            assertEquals(0, dtmf.audio2code(audio));
        }
    }

    @Test
    public void keyNamesAndTones() {
        DTMF dtmf = new DTMF(RATE, 256, 10);
        assertEquals(5, DTMF.str2int("5"));
        assertEquals(10, DTMF.str2int("*"));
        assertEquals(11, DTMF.str2int("#"));
        assertEquals(13, DTMF.str2int("B"));
        // An empty string and null both give 0.
        assertEquals(0, DTMF.str2int(""));
        assertEquals(0, DTMF.str2int(null));
        assertEquals(770, dtmf.f1(5));
        assertEquals(1336, dtmf.f2(5));
        assertEquals(941, dtmf.f1(11));
        assertEquals(1477, dtmf.f2(11));
    }
}
