/*
 * Turns one audio frame into a 36-bucket pitch-class profile. getPCPParams runs an FFT on the
 * frame. It multiplies each bin's magnitude by the magnitudes at twice and three times its index
 * and adds the product into the bucket for that bin's frequency. init must run first, because the
 * FFT object it builds is used by every call. getPCP wraps the buckets in a PCP, or returns null
 * when all buckets are zero. getMaxFreq returns that profile's largest bucket value.
 */
package com.quavefen.tunerlib.dsp;

import java.util.Arrays;

public class FFTProcessor {
    private static FFT fft = null;
    private static MELFilter melFilter = null;

    public static void init() {

        fft = new FFT(PolyphonicProcessor.getLog2FFTSize());
        melFilter = new MELFilter(80, 3000, 8192, 44100);
    }

    private static boolean isEmptyPCP(double[] pcpVals) {
        for (int i = 0; i < pcpVals.length; i++) {
            if (pcpVals[i] != 0) return false;
        }
        return true;
    }

    private static double[] getHPS(double[] fftRealData, int maxDownsampling) {
        double[] hps = Arrays.copyOf(fftRealData, fftRealData.length);

        int downsampledIdx = 0;
        for (int downsamplingFactor = 1; downsamplingFactor <= maxDownsampling; downsamplingFactor++) {
            for (int idx = 0; idx < fftRealData.length / downsamplingFactor; idx++) {
                downsampledIdx = idx * downsamplingFactor;
                hps[idx] = hps[idx] * fftRealData[downsampledIdx];
            }
        }
        return hps;
    }

    public static PCP getPCP(double[] frameData) {
        Object[] params = getPCPParams(frameData);
        // An array holding only zeros, or no entries, counts as empty, so a silent frame yields
        // null instead of a profile.
        if (isEmptyPCP((double[]) params[0])) return null;
        return new PCP((double[]) params[0], (double[]) params[1], (double) params[2]);
    }

    protected static Object[] getPCPParams(double[] frameData) {
        double imagArray[] = new double[PolyphonicProcessor.getFFTSize()];
        double freq = 0;
        double maxGainVal = Double.MIN_VALUE;
        int pcpPos = -1;
        double pcpBuk[] = new double[PCP.PCP_SIZE];
        double freqsBuk[] = new double[PCP.PCP_SIZE];
        double maxPowers[] = new double[PCP.PCP_SIZE];
        double maxPower = Double.MIN_VALUE;
        double dbVal = 0;
        double hpsFact = 3;
        int minFreq = 20;

        fft.doFFT(frameData, imagArray, false);

        int size = PolyphonicProcessor.getFFTSize() / 2;
        double freqs[] = new double[size];
        // The loop stops at a third of the half-spectrum so that index 3*i, read by the harmonic
        // product below, stays inside it; for a half size of 4096 that gives maxBin 1365 and a
        // highest read at 4092.
        int maxBin = ((int) (size / hpsFact));

        for (int i = 1; i < maxBin; i++) {
            freq = i * PolyphonicProcessor.getFFTRate() / PolyphonicProcessor.getDSFact();
            freqs[i] = freq;
            if (freq < minFreq) {
                continue;
            }

            double hpsRES = 1;
            // Down sampling for FFT (HPS)
            for (int j = 1; j < hpsFact; j++) {
                // j takes the values 1 and 2, so hpsRES is the product of the magnitudes at bins
                // 2i and 3i; a note's harmonics fall there, so its fundamental bin gets the
                // largest product.
                hpsRES *= getDBVal(frameData, imagArray, (j + 1) * i);
            }
            dbVal = getDBVal(frameData, imagArray, i) * hpsRES;
            maxPower = Math.max(maxPower, dbVal);
            pcpPos = Utils.getPCPBucketPos(freq, i);

            // Each bucket sums all weighted magnitudes mapped to it, while maxPowers and freqsBuk
            // keep the strongest single bin and its frequency for that bucket.
            pcpBuk[pcpPos] += dbVal;
            if (maxPowers[pcpPos] < dbVal) {
                maxPowers[pcpPos] = dbVal;
                freqsBuk[pcpPos] = freq;
            }

            maxGainVal = Math.max(maxGainVal, frameData[i]);
        }
        return new Object[]{pcpBuk, freqsBuk, maxPower};
    }

    /**
     * Magnitude of a complex bin, with the real part from iData and the imaginary part from qData.
     */
    private static double getDBVal(double iData[], double qData[], int position) {
        return Math.sqrt(iData[position] * iData[position] + qData[position] * qData[position]);
    }

    public static double getMaxFreq(double[] frameData) {
        PCP pcp = getPCP(frameData);
        return pcp.getMax();
    }


}
