package com.quavefen.tunerlib.dsp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.quavefen.tuner.stubs.StringMicrophone;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void scan() {
        PolyphonicProcessor.init(1);
        double[] fs = {82.41, 110, 110.8, 109, 146.83, 196, 246.94, 329.63, 196.3};
        for (double f : fs) {
            for (int reads = 1; reads <= 6; reads++) {
                StringMicrophone mic = new StringMicrophone(11025);
                mic.play(f);
                short[] buf = new short[4096];
                double[] ring = new double[16384];
                int wp = 0;
                for (int r = 0; r < reads; r++) {
                    mic.readInShortArray(buf, 0, 4096, false);
                    for (int i = 0; i < 4096; i += 4) ring[(wp++) % 4096] = buf[i] / 32768.0;
                }
                double[] w = new double[16384];
                WindowFunction.applyHanningWindow(ring, w);
                PCP pcp = FFTProcessor.getPCP(w);
                System.out.println(f + " reads=" + reads + " -> " + pcp.getMaxFreq());
            }
        }
        double[] w = new double[16384];
        System.out.println("silent -> " + FFTProcessor.getPCP(w));
    }
}
