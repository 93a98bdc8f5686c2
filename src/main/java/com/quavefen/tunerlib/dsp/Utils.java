package com.quavefen.tunerlib.dsp;

/**
 *
 * This class contains methods that are to help other classes find positions and calculate differences
 * between frequencies.
 */
public class Utils {
    public static double FREQ_THESHHOLD = 2.2;

    // static methods
    @SuppressWarnings("unused")
    public static int getPCPBucketPos(double frq, int threshold) {
        // A4 (440 Hz) maps to 57. For example, 880 Hz gives 69, and 69 % 36 = 33. Adding 0.5
        // before the int cast rounds only non-negative values, and PBNum is negative below about
        // 16.4 Hz.
        float PBNum = (float) (57 + 12 * (Math.log(frq / 440) / Math.log(2)));
        // +0.5 to round
        return ((int) (PBNum + 0.5)) % PCP.PCP_SIZE;
    }

    /**
     * gets frequency and returns bucket number for this frequencey (position of this frequency)
     * note that the max pos will be 11, to be easly used with NOTES array
     */
    public static int getPCPBucketPos(double frq) {
        int res = -1;
        int nLen = Consts.DETAILED_FREQS.length;
        // Takes the first entry above frq, so this relies on DETAILED_FREQS being ascending. The
        // result is -1 when frq is at or above every entry.
        for (int i = 0; i < nLen; i++) {

            if (Consts.DETAILED_FREQS[i] > frq) {
                res = getPosForDetailedIndex(i);
                break;
            }
        }
        return res;
    }

    /**
     * given a position on DETAILED_NOTES array, returns a corresponding index in NOTES
     */
    private static int getPosForDetailedIndex(int dIndex) {
        // Matches by note name against the first 12 entries of DETAILED_NOTES, so the result is
        // 0..11. Throws if the name is not among them.
        String dNote = Consts.DETAILED_NOTES[dIndex];
        String[] dNoteSplit = dNote.split(Consts.NOTE_SPLITTER);
        dNote = dNoteSplit[0];

        for (int i = 0; i < 12; i++) {
            String dCurNote = Consts.DETAILED_NOTES[i];
            dNoteSplit = dCurNote.split(Consts.NOTE_SPLITTER);
            dCurNote = dNoteSplit[0];
            if (dCurNote.equals(dNote)) {
                return i;
            }
        }
        // found nothing
        throw new RuntimeException("Error in getPosForDetailedIndex - Can't find detailed index position");
    }
}
