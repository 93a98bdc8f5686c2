/*
 * Checks PEG's lookup by string name. Low E, A and D map to pegs 0–2, for which isUpper is true;
 * high E, B and G map to 3–5, for which it is false. A null name throws a RuntimeException.
 */
package com.quavefen.tunerlib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavefen.tunerlib.ui.GuitarString.StringName;

import org.junit.Test;

public class PEGTest {

    @Test
    public void eachStringHasItsPegAndTheLowStringsAreUpper() {
        StringName[] names = {StringName.E, StringName.A, StringName.D, StringName.E_HIGH, StringName.B, StringName.G};
        for (int i = 0; i < names.length; i++) {
            PEG peg = PEG.findByStringName(names[i]);
            assertEquals(i, peg.getIndex());
            assertEquals(i < 3, peg.isUpper());
        }
    }

    @Test(expected = RuntimeException.class)
    public void noPegForNoString() {
        PEG.findByStringName(null);
    }
}
