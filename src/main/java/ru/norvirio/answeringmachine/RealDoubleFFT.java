package ru.norvirio.answeringmachine;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Forward real FFT in place, in FFTPACK's layout: x[0] is the DC term, and x[2k-1], x[2k] are the
 * real and imaginary parts of bin k (for an even n, x[n-1] is the real Nyquist term). JTransforms
 * computes it; only its output order differs.
 */
public class RealDoubleFFT {
    private final int n;
    private final DoubleFFT_1D fft;

    public RealDoubleFFT(int n) {
        this.n = n;
        fft = new DoubleFFT_1D(n);
    }

    public void ft(double[] x) {
        fft.realForward(x);
        // JTransforms keeps FFTPACK's last term, the Nyquist real part (even n) or the last
        // imaginary part (odd n), in x[1], and the rest one place further on.
        double last = x[1];
        System.arraycopy(x, 2, x, 1, n - 2);
        x[n - 1] = last;
    }
}
