/*
 * Unit tests for the signal-processing classes. They cover polyphonic frames built from
 * StringMicrophone tones, note naming, window shapes, mel filter weights, PCP bucket positions,
 * and the PCP's frequency folding and per-string slots. frame reads one block at the processor's
 * sample rate and keeps every DS_FACT-th sample, so tests see the same input the processor gets.
 */
package com.quavefen.tunerlib.dsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quavefen.tuner.stubs.StringMicrophone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DspTest {

    /** One frame as PolyphonicProcessor's loop fills it: a read, every DS_FACT-th sample kept. */
    private static double[] frame(double... hz) {
        StringMicrophone microphone = new StringMicrophone(PolyphonicProcessor.sampleRate);
        microphone.play(hz);
        short[] read = new short[PolyphonicProcessor.READ_SIZE];
        microphone.readInShortArray(read, 0, read.length, false);
        double[] frame = new double[PolyphonicProcessor.getFFTSize()];
        for (int i = 0; i < read.length; i += PolyphonicProcessor.DS_FACT) {
            // Dividing by 32768 maps shorts onto [−1, 1). Slots beyond read.length / DS_FACT stay
            // zero.
            frame[i / PolyphonicProcessor.DS_FACT] = read[i] / 32768.0;
        }
        return frame;
    }

    @Test
    public void aPluckedStringIsHeardWithin0_35HzAndSilenceReachesNoListener() {
        PolyphonicProcessor.init(1);
        List<PCP> heard = new ArrayList<>();
        PolyphonicProcessor processor = new PolyphonicProcessor(heard::add);
        // The processor is marked running by hand, and frames are fed to it directly rather than
        // from any loop.
        processor.isRunning = true;
        for (double hz : new double[]{82.41, 329.63}) {
            processor.processFrame(frame(hz));
            // Each pluck's strongest frequency must fall within 0.35 Hz. remove(0) also fails the
            // test if no PCP reached the listener.
            assertEquals(hz, heard.remove(0).getMaxFreq(), 0.35);
        }
        // An all-silent frame must reach no listener, and getPCP gives null for it.
        processor.processFrame(new double[PolyphonicProcessor.getFFTSize()]);
        assertEquals(0, heard.size());
        assertNull(FFTProcessor.getPCP(new double[PolyphonicProcessor.getFFTSize()]));
    }

    @Test
    public void getF0NoteNameNamesTheNoteAtOrBelowTheFrequency() {
        assertEquals("A", PolyphonicProcessor.getF0NoteName(110.0));
        assertEquals("E", PolyphonicProcessor.getF0NoteName(82.41));
        // 82.0 Hz lies just under E's 82.41, so the note below it, Eb, is named.
        assertEquals("Eb", PolyphonicProcessor.getF0NoteName(82.0));
        assertEquals("F#", PolyphonicProcessor.getF0NoteName(1480));
        assertEquals("B", PolyphonicProcessor.getF0NoteName(10));
        StringBuilder strings = new StringBuilder();
        // The six open-string frequencies, low to high, must spell EADGBE.
        for (double hz : new double[]{82.41, 110, 146.83, 196, 246.94, 329.63}) {
            strings.append(PolyphonicProcessor.getF0NoteName(hz));
        }
        assertEquals("EADGBE", strings.toString());
    }

    @Test
    public void windowsShapeTheSignal() {
        double[] ones = {1, 1, 1, 1, 1};
        double[] out = new double[5];
        WindowFunction.applyHanningWindow(ones, out);
        // With 5 points, index 1 is a quarter period: 0.5·(1 − cos(π/2)) = 0.5, and the Hamming
        // value 0.54 − 0.46·cos(π/2) = 0.54.
        assertArrayEquals(new double[]{0, 0.5, 1, 0.5, 0}, out, 1e-6);
        WindowFunction.applyHamingWindow(ones, out);
        assertArrayEquals(new double[]{0.08, 0.54, 1, 0.54, 0.08}, out, 1e-6);
        WindowFunction.applyTriangleWindow(ones, out);
        assertArrayEquals(new double[]{0, 0.5, 1, 0.5, 0}, out, 1e-6);
    }

    @Test
    public void melWeightsRiseToOneAtEachPeakAndAreZeroOutsideTheBand() {
        // Bin k lies at k·44100/8192, about 5.38k Hz, so bin 14 is about 75 Hz, below the 80 Hz
        // low edge.
        double[] weights = new MELFilter(80, 3000, 8192, 44100).getWeights();
        assertEquals(8192, weights.length);
        int ones = 0;
        for (int i = 0; i < weights.length; i++) {
            if (i <= 14 || i >= 599) { // outside the edges, 80 and 3228 Hz
                assertEquals("bin " + i, 0, weights[i], 0);
            }
            // A tolerance of 0.5 around 0.5 bounds every weight to [0, 1].
            assertEquals("bin " + i, 0.5, weights[i], 0.5);
            ones += weights[i] == 1 ? 1 : 0;
        }
        assertEquals(26, ones);
    }

    @Test
    public void bucketPositionsCountSemitonesFromC0() {
        // With no second argument the positions differ, and a frequency out of range, here 1 MHz,
        // gives −1.
        assertEquals(21, Utils.getPCPBucketPos(440, 0));
        assertEquals(28, Utils.getPCPBucketPos(82.41, 0));
        assertEquals(33, Utils.getPCPBucketPos(880, 0));
        assertEquals(10, Utils.getPCPBucketPos(440));
        assertEquals(-1, Utils.getPCPBucketPos(1e6));
    }

    @Test
    public void formatFreqHalvesOctaveBucketsAboveTheirLimits() {
        double[] freqs = new double[PCP.PCP_SIZE];
        freqs[4] = 164.82;
        freqs[9] = 220;
        freqs[14] = 293.66;
        freqs[28] = 330;
        freqs[16] = 140;
        PCP pcp = new PCP(new double[PCP.PCP_SIZE], freqs, 1);
        // Values above a bucket's limit are halved once: 164.82 → 82.41, 220 → 110 and 293.66 →
        // 146.83. Bucket 28 at 330 Hz and bucket 4 at 130 Hz stay as they are.
        assertEquals(82.41, pcp.formatFreq(4), 0);
        assertEquals(110, pcp.formatFreq(9), 0);
        assertEquals(146.83, pcp.formatFreq(14), 0);
        assertEquals(330, pcp.formatFreq(28), 0);
        freqs[4] = 130;
        assertEquals(130, pcp.formatFreq(4), 0);
    }

    @Test
    public void pcpNamesTheNoteOfABucketInEveryOctave() {
        assertEquals(9, PCP.getPCPIndexFromNote("A"));
        // A name outside the twelve, such as "H", gives −1.
        assertEquals(-1, PCP.getPCPIndexFromNote("H"));
        double[] vals = new double[PCP.PCP_SIZE];
        vals[28] = 2;
        vals[33] = 1;
        PCP pcp = new PCP(vals);
        // Buckets 28 and 33 carry E and A, with 28 the stronger, so E leads both results.
        assertEquals("E", pcp.getMaxNote());
        assertArrayEquals(new String[]{"E", "A"}, pcp.getMaxBinsAsNotes(2));
    }

    @Test
    public void polyFrequenciesFillEachStringsSlot() {
        double[] freqs = new double[PCP.PCP_SIZE];
        freqs[4] = 164.82;
        freqs[28] = 82.5;
        freqs[33] = 110.2;

        double[] vals = new double[PCP.PCP_SIZE];
        vals[4] = 2;
        vals[28] = 1;
        vals[33] = 1;
        // The low E slot takes bucket 4's 164.82 halved to 82.41, because bucket 4 outweighs
        // bucket 28's 82.5 by 2 to 1.
        assertArrayEquals(new double[]{82.41, 110.2, 0, 0, 0, 0},
                new PCP(vals, freqs, 1).getMaxFreqsPoly(), 0);

        vals[28] = 3;
        // Once bucket 28 weighs 3, its own 82.5 wins the slot.
        assertArrayEquals(new double[]{82.5, 110.2, 0, 0, 0, 0},
                new PCP(vals, freqs, 1).getMaxFreqsPoly(), 0);

        vals = new double[PCP.PCP_SIZE];
        freqs[7] = 196.1;
        vals[7] = 100;
        vals[33] = 1;
        // Against G's weight of 100, the A bucket's weight of 1 leaves A's slot at 0.
        assertArrayEquals(new double[]{0, 0, 0, 196.1, 0, 0},
                new PCP(vals, freqs, 1).getMaxFreqsPoly(), 0);
    }
}
