package com.quavefen.tunerlib.dsp;

/**
 * Class with windowing functions
 */
public class WindowFunction {

    public static void applyHanningWindow(double[] signal_in, double[] signal_out) {
        cosWindow(signal_in, signal_out, 0.5, 0.5);
    }

    public static void applyHamingWindow(double[] signal_in, double[] signal_out) {
        cosWindow(signal_in, signal_out, 0.54, 0.46);
    }

    /**
     * If r_val == 0.5 and l_val == 0.5 then this is Hanning Window.
     * If r_val == 0.54 and l_val == 0.46 then this is Hamming Window.
     */
    private static void cosWindow(double[] in, double[] out, double r_val, double l_val) {
        // out must be at least as long as in. An empty input writes nothing, and a single sample
        // divides 0 by 0 and yields NaN.
        final int N = in.length;
        double N_minus_1 = N - 1;
        final int nEnd = N;
        double n_arg;
        double mult_val;
        for (int n = 0; n < nEnd; n++) {
            // 2*pi (as float) * n / (N - 1)
            n_arg = 6.2831855f * n / N_minus_1;
            // mult_val is hamming or hanning window value
            mult_val = (r_val - (l_val * (float) Math.cos(n_arg)));
            out[n] = in[n] * mult_val;
        }
    }

    public static void applyTriangleWindow(double[] signal_in, double[] signal_out) {
        final int N = signal_in.length;
        float val_n;
        // N / 2 is integer division. N = 5 gives 2, so the factors are 0, 0.5, 1, 0.5, 0. N = 1
        // gives 0/0, which is NaN.
        float N_over_2 = N / 2;

        for (int n = 0; n < N; n++) {
            if (n <= (N / 2)) {
                val_n = (n / N_over_2);
            } else {
                val_n = 2 - (n / N_over_2);
            }
            signal_out[n] = val_n * signal_in[n];
        }

    }
}
