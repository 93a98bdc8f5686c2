/*
 * Computes a complex discrete Fourier transform of a power-of-two length in place. The constructor
 * fills sine and cosine tables for the n/2 angles 2πi/n. doFFT reorders both arrays into
 * bit-reversed index order, then runs butterfly passes of doubling length that read their twiddles
 * from those tables. The sign of the sine picks forward (−) or inverse (+), and the inverse
 * divides by n. One instance serves any number of arrays of exactly n entries.
 */
package com.quavefen.tunerlib.dsp;

/**
 * In-place radix-2 complex FFT of 2^log2Size points. The inverse transform is scaled by 1/n.
 */
public class FFT {
    private final int n;
    private final double[] cos;
    private final double[] sin;

    public FFT(int log2Size) {
        n = 1 << log2Size;
        cos = new double[n / 2];
        sin = new double[n / 2];
        for (int i = 0; i < n / 2; i++) {
            cos[i] = Math.cos(2 * Math.PI * i / n);
            sin[i] = Math.sin(2 * Math.PI * i / n);
        }
    }

    /**
     * Transforms re and im, each of the FFT size, in place.
     */
    public void doFFT(double[] re, double[] im, boolean inverse) {
        // bit-reversal permutation
        for (int i = 1, j = 0; i < n; i++) {
            // j is kept as i with its bits reversed. Clearing ones from the top bit down and then
            // setting the first zero adds 1 in reversed order. For n = 8: i = 1 gives j = 4, i = 2
            // gives j = 2, i = 3 gives j = 6.
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j |= bit;
            // Swapping only when i < j exchanges each pair once; a second swap would undo the
            // first.
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        double sign = inverse ? 1 : -1;
        for (int len = 2; len <= n; len <<= 1) {
            int half = len / 2;
            // This is the stride into the n/2-entry tables. For n = 8 and len = 4, step = 2, so k
            // = 1 uses cos[2] and sin[2], the angle 2π·2/8 = π/2.
            int step = n / len;
            for (int start = 0; start < n; start += len) {
                for (int k = 0; k < half; k++) {
                    double wr = cos[k * step];
                    double wi = sign * sin[k * step];
                    int a = start + k;
                    int b = a + half;
                    double xr = re[b] * wr - im[b] * wi;
                    double xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
        if (inverse) {
            for (int i = 0; i < n; i++) {
                re[i] /= n;
                im[i] /= n;
            }
        }
    }
}
