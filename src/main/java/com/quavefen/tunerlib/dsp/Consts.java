package com.quavefen.tunerlib.dsp;

/**
 * Equal-tempered notes from C0 to B8 (A4 = 440 Hz at index 57), ascending, to two decimals like
 * the code's other frequency tables, with their names.
 */
public class Consts {
    public static final String NOTE_SPLITTER = "_";
    private static final String[] NOTE_NAMES = {"C", "C#", "D", "Eb", "E", "F", "F#", "G", "G#", "A", "Bb", "B"};
    private static final int OCTAVES = 9;

    public static final double[] DETAILED_FREQS = new double[OCTAVES * 12];
    /**
     * Each entry is the note name, NOTE_SPLITTER, then the octave, e.g. "A_4".
     */
    public static final String[] DETAILED_NOTES = new String[OCTAVES * 12];

    static {
        for (int i = 0; i < DETAILED_FREQS.length; i++) {
            DETAILED_FREQS[i] = Math.round(44000 * Math.pow(2, (i - 57) / 12.0)) / 100.0;
            DETAILED_NOTES[i] = NOTE_NAMES[i % 12] + NOTE_SPLITTER + (i / 12);
        }
    }
}
