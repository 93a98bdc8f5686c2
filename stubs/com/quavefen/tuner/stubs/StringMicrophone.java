/*
 * Stand-in for the phone's microphone (a device), used by the launcher and the tests under
 * Robolectric. It is not part of the app.
 */
package com.quavefen.tuner.stubs;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Plays the notes it is given, each a plucked-string-like tone (the fundamental and a few
 * weaker harmonics), continuous from read to read; no notes is silence. Blocking reads take as
 * long as the samples last at the sample rate, as on a phone.
 */
public class StringMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private static final double[] HARMONICS = {1, 0.5, 0.33, 0.25};

    private final int sampleRate;
    private volatile double[] notes = new double[0];
    private long samplePos;

    public StringMicrophone(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /** Plays these frequencies in Hz together from the next read; none means silence. */
    public void play(double... hz) {
        notes = hz.clone();
    }

    @Override
    public int readInShortArray(short[] data, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        double[] playing = notes;
        for (int i = 0; i < sizeInShorts; i++) {
            double t = (double) samplePos++ / sampleRate;
            double v = 0;
            for (double f : playing) {
                for (int h = 0; h < HARMONICS.length; h++) {
                    v += HARMONICS[h] * Math.sin(2 * Math.PI * f * (h + 1) * t);
                }
            }
            data[offsetInShorts + i] = (short) (v * 6000 / Math.max(1, playing.length));
        }
        if (isBlocking) {
            try {
                Thread.sleep(sizeInShorts * 1000L / sampleRate);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return sizeInShorts;
    }
}
