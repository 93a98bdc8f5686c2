/*
 * Holds one 36-value pitch-class profile plus the frequency and power details that come with it,
 * and answers questions about its strongest bins. init copies the values through set, which tracks
 * the largest value, then stores the ratios between the top three bins. getMaxNote, getMaxFreq and
 * formatFreq use the index of the largest magnitude. getMaxFreqsPoly ranks every bin and maps a
 * fixed set of bin indexes to six output slots. Frequencies come from maxFreqs, which only the
 * three-argument constructor fills, and bin names come from a twelve-name table indexed modulo 12.
 */
package com.quavefen.tunerlib.dsp;

import android.util.Log;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PCP {
    public final static int PCP_SIZE = 36;
    /**
     * Sized to 36 but only entries 0 to 11 are filled; lookups by bin use index % 12, and
     * getPCPIndexFromNote returns only 0 to 11 or -1 for a non-null note.
     */
    private static String[] PCP_BIN_VALUES = new String[PCP_SIZE];
    public static final double STANDART_TUNE_FREQS[] = new double[]{82.41, 110.0, 146.83, 196.00, 246.94, 329.63};

    private double maxDB = 0;
    private double dB = -1;
    public boolean isPassedMinDelta = false;
    private double _maxFREQ = -1;
    private double maxRatio = -1;
    private double maxRatio2;
    private DecimalFormat df = new DecimalFormat("0.00");

    protected double[] maxFreqs;
    private double amdfMaxFreq;
    private double amdfMaxDiff;
    private double frameAvgValue;

    protected double[] vals;

    static {
        PCP_BIN_VALUES[0] = "C";
        PCP_BIN_VALUES[1] = "C#";
        PCP_BIN_VALUES[2] = "D";
        PCP_BIN_VALUES[3] = "Eb";
        PCP_BIN_VALUES[4] = "E";
        PCP_BIN_VALUES[5] = "F";
        PCP_BIN_VALUES[6] = "F#";
        PCP_BIN_VALUES[7] = "G";
        PCP_BIN_VALUES[8] = "G#";
        PCP_BIN_VALUES[9] = "A";
        PCP_BIN_VALUES[10] = "Bb";
        PCP_BIN_VALUES[11] = "B";
    }

    public PCP(double vals[]) {
        if (vals != null) {
            init(vals);
        }
    }

    public PCP(double aVals[], double maxPower) {
        init(aVals);
        // Math.log is the natural logarithm, so a maxPower of 1 gives 0 and e gives 10; getdB
        // treats a stored -1 as not set.
        dB = 10.0 * Math.log(maxPower);
    }

    public PCP(double aVals[], double maxFreqs[], double maxPower) {
        init(aVals);
        this.maxFreqs = maxFreqs;
        dB = 10.0 * Math.log(maxPower);
    }

    public static int getPCPIndexFromNote(String note) {
        for (int i = 0; i < PCP_BIN_VALUES.length; i++) {
            if (note.equals(PCP_BIN_VALUES[i])) {
                return i;
            }
        }
        return -1;
    }

    private void init(double[] vals) {
        if (vals.length != PCP_SIZE) {
            throw new RuntimeException("Error creating PCP, size " + vals.length);
        }
        for (int i = 0; i < vals.length; i++) {
            set(i, vals[i]);
        }
        // getMaxBins returns the indexes of the three largest distinct values, and the ratios are
        // second/first and third/second. With all zeros except 3.0 at index 5, the bins are 5, 35
        // and 0, so mb2 is 0 and both ratios become -1.
        int mbIndex[] = getMaxBins(3);
        double mb1 = this.vals[mbIndex[0]];
        double mb2 = this.vals[mbIndex[1]];
        double mb3 = this.vals[mbIndex[2]];
        if(mb2 == 0) {
            maxRatio = -1;
            maxRatio2 = -1;

        } else {
            maxRatio = mb2 / mb1;
            maxRatio2 = mb3 / mb2;
        }
    }

    /**
     * Allocates vals at 36 entries on first use and keeps maxDB as the largest value seen, never
     * below its starting 0; an index outside 0 to 35 is ignored without error.
     */
    public void set(int index, double value) {
        try {
            if (vals == null) {
                vals = new double[PCP_BIN_VALUES.length];
            }
            vals[index] = value;
            maxDB = Math.max(value, maxDB);
        } catch (ArrayIndexOutOfBoundsException ae) {
        }
    }

    public double getMaxRatio() {
        return maxRatio;
    }

    public double getMaxRatio2() {
        return maxRatio2;
    }

    public double getMaxDB() {
        return maxDB;
    }

    public double get(int index) {
        return vals[index];
    }

    public int getSize() {
        return vals.length;
    }

    public double[] getSortedCopy() {
        double[] ret = vals.clone();
        Arrays.sort(ret);
        return ret;
    }

    public double getMax() {
        double[] ret = getSortedCopy();
        return ret == null ? -1 : ret[ret.length - 1];
    }

    public double getSecMax() {
        double[] ret = getSortedCopy();
        return ret[ret.length - 2];
    }

    /**
     * Values are the map keys, so equal values collapse to the last index holding them, and the
     * TreeMap then yields indexes by descending value. When there are fewer distinct values than
     * numOfMax, pollLastEntry returns null, the exception is caught and index 0 fills the
     * remaining slots.
     */
    public int[] getMaxBins(int numOfMax) {
        HashMap<Double, Integer> valsMap = new HashMap<>();
        for (int i = 0; i < vals.length; i++) {
            valsMap.put(vals[i], i);
        }
        TreeMap<Double, Integer> tm = new TreeMap<>(valsMap);
        int[] res = new int[numOfMax];
        for (int i = 0; i < numOfMax; i++) {
            int en = 0;
            try {
                en = tm.pollLastEntry().getValue();
            } catch (Exception e) {
            }
            res[i] = en;
        }
        return res;
    }

    public String[] getMaxBinsAsNotes(int numOfMax) {
        int[] res = getMaxBins(numOfMax);
        String resStr[] = new String[numOfMax];
        for (int i = 0; i < numOfMax; i++) {
            resStr[i] = PCP_BIN_VALUES[res[i] % 12];
        }
        return resStr;
    }

    public double getdB() {
        if (-1 == dB) {
            throw new RuntimeException("dB value is not set for current PCP");
        }
        return dB;
    }

    public double getAvarage() {
        double sVals[] = getSortedCopy();
        double sum = 0;
        for (int i = 0; i < sVals.length; i++) {
            sum += sVals[i];
        }
        // The sum is divided by 36, the table length, which matches the number of values init
        // accepts.
        return sum / PCP_BIN_VALUES.length;
    }

    public String getMaxNote() {
        int mi = getMaxIndex();
        return -1 == mi ? "" : PCP_BIN_VALUES[mi % 12];
    }

    public double getMaxFreq() {
        // A frequency given through setMaxFreq takes precedence; otherwise the strongest bin's
        // tracked frequency is used, and 0 is returned when every value is zero.
        if (-1 != _maxFREQ) {
            return _maxFREQ;
        }
        int mi = getMaxIndex();
        Log.d("PCP", "Max Index: " + mi);
        return -1 == mi ? 0 : formatFreq(mi);
    }

    /**
     * For bins 4, 9 and 14 a frequency above that bin's limit is halved, so 160 Hz in bin 4
     * becomes 80; other bins return the stored value unchanged.
     */
    public double formatFreq(int maxIndex) {
        double hz = maxFreqs[maxIndex];
        switch (maxIndex) {
            case 4:
                if (hz > 140) {
                    hz = hz / 2;
                }
                break;
            case 9:
                if (hz > 200) {
                    hz = hz / 2;
                }
                break;
            case 14:
                if (hz > 250) {
                    hz = hz / 2;
                }
                break;
        }
        return hz;
    }

    public double[] getMaxFreqsPoly() {
        // Folding sums the 36 bins into 12 by index % 12; after sorting, the last two entries hold
        // the two largest folded sums, and their ratio decides how many ranked bins are used.
        double[] foldedVals = foldByFactor(12);
        Arrays.sort(foldedVals);
        Map<Integer, Double> freqMap = getMaxIndexes(vals);
        double[] ret = new double[6];
        int k = 0;
        int[] topBins = new int[10];
        Log.i("", "dif = " + foldedVals[11] / foldedVals[10]);
        // Ranked bins are copied in descending value order, up to 10; when the top folded sum is
        // more than 20 times the next, the loop stops after the first bin. Unfilled slots stay 0,
        // which matches no case below.
        for (Integer i : freqMap.keySet()) {
            topBins[k] = i;
            if (++k == topBins.length || foldedVals[11] / foldedVals[10] > 20) {
                break;
            }
        }

        // Each listed bin fills one of six output slots with its frequency; slot 0 comes from bin
        // 4 or bin 28, whichever holds the larger value, and slots that are never filled stay 0.
        for (int i = 0; i < topBins.length; i++) {
            switch (topBins[i]) {
                case (4):
                    if (vals[4] > vals[28]) ret[0] = formatFreq(4);
                    break;
                case (33):
                    ret[1] = formatFreq(33);
                    break;
                case (2):
                    ret[2] = formatFreq(2);
                    break;
                case (7):
                    ret[3] = formatFreq(7);
                    break;
                case (11):
                    ret[4] = formatFreq(11);
                    break;
                case (16):
                    ret[5] = formatFreq(16);
                    break;
                case 28:
                    if (vals[28] > vals[4]) ret[0] = formatFreq(28);
                    break;
            }
        }
        return ret;
    }

    private double[] foldByFactor(int size) {
        double ret[] = new double[size];
        for (int j = 0; j < vals.length; j++) {
            ret[j % size] += vals[j];
        }
        return ret;
    }

    public void setMaxFreq(double f) {
        this._maxFREQ = f;
    }

    private int getMaxIndex() {
        int maxIndex = -1;
        // Starting from the smallest positive double means an all-zero profile keeps index -1, and
        // ties keep the earlier index because the test is strictly greater.
        double maxVal = Double.MIN_VALUE;
        for (int i = 0; i < vals.length; i++) {
            double absVal = Math.abs(vals[i]);
            if (absVal > maxVal) {
                maxVal = absVal;
                maxIndex = i;
            }
        }
        return maxIndex;
    }

    private static Map sortByComparator(Map unsortMap) {

        List list = new LinkedList(unsortMap.entrySet());

        // sort list based on comparator
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                // Multiplying the comparison by -1 sorts entries by descending value; the
                // LinkedHashMap then keeps that order for iteration.
                return ((Comparable) ((Map.Entry) (o1)).getValue()).compareTo(((Map.Entry) (o2)).getValue()) * -1;
            }
        });

        // put sorted list into map again
        //LinkedHashMap make sure order in which keys were inserted
        Map sortedMap = new LinkedHashMap();
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }

    protected Map getMaxIndexes(double[] v) {
        // Bin indexes ordered by descending value
        Map<Integer, Double> map = new TreeMap<Integer, Double>();
        for (int i = 0; i < v.length; i++) {
            map.put(i, v[i]);
        }
        return sortByComparator(map);
    }

    public Double getMaxDelta() {
        int l = vals.length;
        double tmp[] = Arrays.copyOf(vals, l);
        Arrays.sort(tmp);
        // Difference between the largest and second-largest values, read from a sorted copy so
        // vals keeps its order.
        return tmp[l - 1] - tmp[l - 2];
    }

    @Override
    public String toString() {
        String res = "";
        String sep = "";
        for (int k = 0; k < vals.length; k++) {
            if (k > 0) {
                sep = ",";
            }
            // Values are joined with commas and printed with two decimals, so 1.5 and 0 give
            // 1.50,0.00.
            res += sep + df.format(vals[k]);
        }
        return res;
    }

    public void setAmdfMaxFreq(double amdfFreq) {
        this.amdfMaxFreq = amdfFreq;
    }

    public double getAmdfMaxFreq() {
        return amdfMaxFreq;
    }

    public void setAmdfMaxDiff(double amdfMaxDiff) {
        this.amdfMaxDiff = amdfMaxDiff;
    }

    public double getAmdfMaxDiff() {
        return amdfMaxDiff;
    }

    public void setFrameAvgValue(double frameAvgValue) {
      this.frameAvgValue = frameAvgValue;
    }

    public double getFrameAvgValue() {
        return frameAvgValue;
    }
}
