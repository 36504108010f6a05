/*
 * Decodes telephone keypad tones from successive blocks of audio samples. The constructor
 * precomputes a Blackman window and where each of the eight tone frequencies falls in the FFT
 * output. audio2code windows and transforms a block, picks the strongest row and column tone, and
 * debounces the result across calls. str2int, f1 and f2 map a key character to a code 0–15, and
 * that code to its two frequencies.
 */
package ru.norvirio.answeringmachine;

public class DTMF {
    private final String TAG = "myLogs";
    private int iSampleRate, nBuf;
    private double SNR;
    private final char[][] simbol = {
        {'1','2','3','A'},
        {'4','5','6','B'},
        {'7','8','9','C'},
        {'*','0','#','D'}};
    private final int[] freq = {697,770,852,941,1209,1336,1477,1633};
    private char[] ch;
    private int state;
    private int[] nf;
    private double[] kf;
    private double[] dBuf, dWin;
    private RealDoubleFFT realDoubleFFT;
    private int n1, n2;

    public DTMF(int iSampleRate, int nBuf, double SNR) {
        this.iSampleRate = iSampleRate;
        this.nBuf = nBuf;
        this.SNR = SNR;
        ch = new char[3];
        state = 0;
        nf = new int[8];
        kf = new double[8];
        dBuf = new double[nBuf];
        dWin = new double[nBuf];
        for (int i=0; i < nBuf; ++i) {
            // Blackman window
            dWin[i] = 0.42 - 0.5 * Math.cos(2 * Math.PI * i/(nBuf - 1))
                + 0.08 * Math.cos(4 * Math.PI * i/(nBuf - 1));
        }
        realDoubleFFT = new RealDoubleFFT(nBuf);
        for (int i=0; i < 8; ++i) {
            // At 8000 Hz with nBuf 256, 697 Hz gives 22.304, so nf is 22 and kf is 0.304. 941 Hz
            // gives 30.112, whose fraction below 0.3 snaps to 0, putting all weight on bin 30.
            kf[i] = (double)freq[i] / iSampleRate * nBuf;
            nf[i] = (int)kf[i];
            kf[i] -= nf[i];
            if (kf[i] < 0.3) {
                kf[i] = 0;
            }
            if (kf[i] > 0.7) {
                kf[i] = 1;
            }
            // Turns the bin number into an index into the transformed array, read as a value pair
            // at nf and nf+1; bin 22 becomes 43.
            nf[i] = nf[i] * 2 - 1;
        }
    }

    /**
     * Digits give 0–9, '*' gives 10, '#' gives 11 and 'A'–'D' give 12–15. Null, empty or any other
     * first character gives 0, the same as '0'.
     */
    public static int str2int(String str) {
        if (str == null) {
            return 0;
        }
        if (str.length() == 0) {
            return 0;
        }
        if (str.charAt(0) >= '0' && str.charAt(0) <= '9') {
            return str.charAt(0) - '0';
        }
        if (str.charAt(0) == '*') {
            return 10;
        }
        if (str.charAt(0) == '#') {
            return 11;
        }
        if (str.charAt(0) >= 'A' && str.charAt(0) <= 'D') {
            return str.charAt(0) + 12 - 'A';
        }
        return 0;
    }

    /**
     * Indexed by the str2int code: code 0 gives 941 here and 1336 in f2, and code 10 gives 941 and
     * 1209. Codes outside 0–15 throw ArrayIndexOutOfBoundsException.
     */
    public int f1(int ch) {
        int Result [] = {941, 697, 697, 697, 770, 770, 770, 852, 852, 852, 941, 941, 697, 770, 852, 941 };
        return Result[ch];
    }

    public int f2(int ch) {
        int Result [] = {1336, 1209, 1336, 1477, 1209, 1336, 1477, 1209, 1336, 1477, 1209, 1477, 1633, 1633, 1633, 1633 };
        return Result[ch];
    }

    /**
     * audio needs at least nBuf samples. Each tone's energy blends the squared pair of bin nf with
     * the next bin's pair, weighted by kf.
     */
    public char audio2code(short[] audio) {
        for (int i = 0; i < nBuf; ++i) {
            dBuf[i] = dWin[i] * audio[i];
        }
        realDoubleFFT.ft(dBuf);
        double[] energy = new double[8];
        for (int i = 0; i < 8; ++i) {
            energy[i] = dBuf[nf[i]] * dBuf[nf[i]] + dBuf[nf[i] + 1] * dBuf[nf[i] + 1];
            energy[i] *= (1 - kf[i]);
            energy[i] += (dBuf[nf[i] + 2] * dBuf[nf[i] + 2] + dBuf[nf[i] + 3] * dBuf[nf[i] + 3]) * kf[i];
        }
        double energySum1 = 0, energySum2 = 0, maxEnergy1 = 0, maxEnergy2 = 0;
        for (int i = 0; i < 4; ++i) {
            energySum1 += energy[i];
            if (maxEnergy1 < energy[i]) {
                maxEnergy1 = energy[i];
                n1 = i;
            }
        }
        // The loudest row tone counts only if it exceeds SNR times the other three combined, so
        // silence (all energies 0) is no tone.
        if (maxEnergy1 <= (energySum1 - maxEnergy1) * SNR) {
            n1 = -1;
        }
        for (int i = 4; i < 8; ++i) {
            energySum2 += energy[i];
            if (maxEnergy2 < energy[i]) {
                maxEnergy2 = energy[i];
                n2 = i - 4;
            }
        }
        if (maxEnergy2 <= (energySum2 - maxEnergy2) * SNR) {
            n2 = -1;
        }
        // A key is returned once, after three equal non-silent blocks. Later blocks return 0 until
        // three silent blocks in a row rearm detection, so a held key, or a new key with no gap,
        // is not reported.
        ch[2] = ch[1];
        ch[1] = ch[0];
        if (n1 > -1 && n2 > -1) {
            ch[0] = simbol[n1][n2];
        } else {
            ch[0] = 0;
        }
        if (state == 0 && ch[0] != 0) {
            if (ch[0] == ch[1] && ch[1] == ch[2]) {
                state = 1;
                return ch[0];
            }
        }
        if (state == 1) {
            if (ch[0] == 0 && ch[1] == 0 && ch[2] == 0) {
                state = 0;
            }
        }
        return 0;
    }
}
