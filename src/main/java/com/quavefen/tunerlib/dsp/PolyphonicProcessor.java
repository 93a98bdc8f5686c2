package com.quavefen.tunerlib.dsp;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * This class holds the main polyphonic processing loop, from the microphone's input, to the FFT
 * processing of each frame.
 * The resulting PCP is delivered to the DSP listener.
 */
public class PolyphonicProcessor {

    /**
     * Each kept sample stands for DS_FACT input samples. LOG2_FFTSIZE is derived from it, so
     * changing DS_FACT also changes the FFT size.
     */
    protected static int DS_FACT = 4; // downsampling factor
    /**
     * With DS_FACT 4 this is 17 - 3 = 14, so FFT_SIZE is 16384 and READ_SIZE is 4096.
     */
    protected static int LOG2_FFTSIZE = 17 - (DS_FACT - 1); // log2 of the fft size
    protected static int FFT_SIZE = (1 << LOG2_FFTSIZE);
    // Fs: Sampling frequency
    public static int sampleRate = 11025;

    // Fres: frequency resolution
    protected static double rate = (sampleRate / (double) FFT_SIZE);
    // minimum gain threshold, scaled in init()
    public static double MIN_GAIN_VALUE = 8e-05;

    // base frequency for cent, used for base comparison
    public static double F_REF = sampleRate / Consts.DETAILED_FREQS[0];

    /**
     * One read of 4096 shorts keeps 1024 samples after downsampling.
     */
    protected static int READ_SIZE = FFT_SIZE / 4;

    private Thread recording; // recorder thread

    protected volatile boolean isRunning; // MIC status

    protected DSPListener dspListener; // receives the processed frames

    // audio params
    private int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    // buffer to be used for fft input
    protected double[] bufferToTransform = new double[FFT_SIZE];
    private int writePos = 0;

    public PolyphonicProcessor(DSPListener dspListener) {
        this.dspListener = dspListener;
    }

    public void start() {

        // Only one recorder thread runs at a time. A live thread or a set running flag makes this
        // call do nothing.
        if ((recording == null || !recording.isAlive()) && !isRunning) {
            recording = new Thread() {
                public void run() {
                    AudioRecord audioRecord = null;
                    try {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                        // Four times the platform minimum, in bytes, leaves room for samples that
                        // arrive while processFrame runs between reads.
                        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfiguration, audioEncoding) * 4;
                        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfiguration, audioEncoding, bufferSize);
                        short[] buffer = new short[READ_SIZE];

                        audioRecord.startRecording();
                        //noinspection ConstantConditions
                        while (isRunning) {
                            try {
                                // read returns the number of shorts read or a negative error code.
                                // A negative result fails the loop test below, so nothing is
                                // copied.
                                int bufferReadResult = audioRecord.read(buffer, 0, READ_SIZE);
                                // fill buffer, keeping every DS_FACT-th sample
                                for (int i = 0; i < READ_SIZE && i < bufferReadResult; i += DS_FACT) {
                                    // Only the first FFT_SIZE / DS_FACT = 4096 slots are written,
                                    // in ring order, and the other 12288 stay zero. After the
                                    // first wrap, slot 0 no longer holds the oldest sample.
                                    // Dividing by 32768 scales 16-bit PCM to [-1, 1).
                                    bufferToTransform[(writePos++) % (FFT_SIZE / DS_FACT)] = buffer[i] / 32768.0;
                                }
                                // Runs only after a read that copied samples, so no old frame is
                                // delivered again.
                                if (bufferReadResult > 0) {
                                    processFrame(bufferToTransform);
                                }
                            } catch (Exception e) {
                                // A failing frame is logged and the loop keeps reading.
                                Log.e("PolyphonicProcessor", "Exception in audio recorder loop", e);
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        Log.e("AudioRecord", "Recording Failed");
                    } finally {
                        // Once created, the recorder is stopped and released on every exit path.
                        // Clearing the field lets start() build a new thread.
                        if (audioRecord != null) {
                            // A recorder that failed to initialize can't be stopped, only released.
                            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                                audioRecord.stop();
                            }
                            audioRecord.release();
                            recording = null;
                        }
                    }
                }
            };
            // Set before the thread runs, so a stop() that comes before the thread starts
            // recording still ends it.
            isRunning = true;
            recording.start();
        }
    }


    public void stop() {
        isRunning = false;
    }

    public static void init(double threshold) {
        double thresholdFactor = 1;
        if (threshold != 0.0) {
            thresholdFactor = threshold;
        }
        // Multiplies the current value, so repeated calls compound. A threshold of 0 counts as 1
        // and leaves the value unchanged.
        MIN_GAIN_VALUE *= thresholdFactor;
        FFTProcessor.init();
    }

    public static double getFFTRate() {
        return rate;
    }

    public static int getFFTSize() {
        return FFT_SIZE;
    }

    public static int getLog2FFTSize() {
        return LOG2_FFTSIZE;
    }

    public void processFrame(double[] vals) {
        // The window is applied to a new copy each frame, so vals, the shared ring buffer, keeps
        // its samples.
        double[] windowed_vals = new double[vals.length];

        // apply window to signal and store the values into windowed_vals
        WindowFunction.applyHanningWindow(vals, windowed_vals);

        // processing -> getPCP builds the PCP object and returns it
        PCP pcp = FFTProcessor.getPCP(windowed_vals);

        // update the DSP listener
        if (pcp != null && dspListener != null && isRunning) {
            // Frames that finish after stop() are dropped.
            dspListener.handleFrequency(pcp);
        }
    }

    public static String getF0NoteName(double f0) {
        // get pcp bucket number
        int bucketNum = Utils.getPCPBucketPos(f0) - 1;
        // getPCPBucketPos gives 0..11, or -1 above the last frequency. After the shift by one,
        // both 0 and -1 end up here and become 11.
        if (bucketNum < 0)
            bucketNum = 11;
        // get detailed note
        String detailedNote = Consts.DETAILED_NOTES[bucketNum];
        // get note
        String[] detailedNoteParts = detailedNote.split(Consts.NOTE_SPLITTER);

        // The plain note name is the part before NOTE_SPLITTER.
        return detailedNoteParts[0]; // note
    }

    public static double getDSFact() {
        return DS_FACT;
    }
}
