package com.quavefen.tunerlib.dsp;

/**
 * Builds MEL_NUM triangular filters over EXT_MEL_NUM boundary points, since each triangle needs a
 * start, a peak and an end.
 */
public class MELFilter {
    private final int MEL_NUM = 26;
    private final int EXT_MEL_NUM = MEL_NUM + 2;
    private int[] mel_freqs = new int[EXT_MEL_NUM];
    private double[] mel_weights;
    private MelTriplet triplets[] = new MelTriplet[EXT_MEL_NUM];

    /**
     * Constructor of the filter.
     *
     * @param min_freq   Minimum accepted frequency.
     * @param max_freq   Maximum accepted frequency.
     * @param fft_size   Fft window size (e.g. 1024)
     * @param sampleRate Sample rate used for recording (e.g. 44100)
     */
    public MELFilter(double min_freq, double max_freq, int fft_size, double sampleRate) {
        mel_weights = new double[fft_size];

        double min_mel = convertHzToMel(min_freq);
        double max_mel = convertHzToMel(max_freq);
        double mel_delta = (max_mel - min_mel) / MEL_NUM;
        for (int i = 0; i < EXT_MEL_NUM; ++i) {
            double f = (min_mel + i * mel_delta);
            double filtVal = convertMelToHz(f);
            // Maps Hz to a bin as floor((fft_size+1)*f/sr). For example, 1000 Hz with 8192 points
            // at 44100 gives floor(8193000/44100) = 185.
            mel_freqs[i] = (int) Math.floor((fft_size + 1.0) * filtVal / sampleRate);
            triplets[i] = new MelTriplet(mel_freqs[i], -1, -1);
            // Point i is the start of triangle i, the peak of i-1 and the end of i-2. The last two
            // triplets stay incomplete, and initFilters never reads them.
            if (i > 0)
                triplets[i - 1].peak = mel_freqs[i];

            if (i > 1)
                triplets[i - 2].end = mel_freqs[i];
        }
        initFilters();
    }

    /**
     * Initializes the mel filter with values using shared coefficients given by the
     * EXT_MEL_NUM frequencies.
     */
    private void initFilters() {
        for (int i = 0; i < MEL_NUM; i++) {
            MelTriplet mt = triplets[i];
            // If two adjacent points fall on the same bin, this divides by zero and yields
            // infinity rather than throwing.
            double posDelta = (double) 1 / (mt.peak - mt.start);
            double negDelta = (double) 1 / (mt.end - mt.peak);
            int tmpVal = 0;
            int j = mt.start;
            while (j < mt.peak) {
                tmpVal = j - mt.start;
                double val = posDelta * tmpVal;
                // On the rising edge, a weight is written only if it is larger, so overlapping
                // triangles keep the higher value. The falling edge always overwrites. For
                // example, end-peak = 4 gives 0.75, 0.5, 0.25, 0.
                if (val < (mel_weights[j])) {
                    j++;
                    continue;
                }
                mel_weights[j++] = val;
            }
            mel_weights[mt.peak] = 1;
            tmpVal = mt.end - mt.peak - 1;
            j = mt.peak + 1;
            while (j <= mt.end) {
                mel_weights[j++] = tmpVal * negDelta;
                tmpVal--;
            }
        }
    }

    /**
     * Returns the array cumulative weights of the filter.
     */
    public double[] getWeights() {
        return mel_weights;
    }

    /**
     * Converts a given frequency in Hz to MEL.
     *
     * @param hzFreq Frequency in Hz.
     * @return the value in MEL.
     */
    public static double convertHzToMel(double hzFreq) {
        // Uses the natural log; convertMelToHz is its exact inverse.
        return 1125 * Math.log(1 + hzFreq / 700);
    }

    private static double convertMelToHz(double mel) {
        return 700 * (Math.exp(mel / 1125) - 1);
    }

    private class MelTriplet {
        private int start;
        private int peak;
        private int end;

        public MelTriplet(int start, int peak, int end) {
            super();
            this.start = start;
            this.peak = peak;
            this.end = end;
        }
    }
}
