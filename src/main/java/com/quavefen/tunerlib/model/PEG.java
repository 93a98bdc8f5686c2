/*
 * Maps each of the six tuning pegs to a position index and to the guitar string it tunes, and
 * keeps a mutable turning direction per peg. Each enum constant is a single shared instance, so
 * setDirection changes the direction everywhere it is read. Each StringName appears on exactly one
 * constant, so findByStringName always finds a peg for a valid name.
 */
package com.quavefen.tunerlib.model;

import com.quavefen.tunerlib.fragment.RightFragment;
import com.quavefen.tunerlib.ui.GuitarString;

import java.util.Locale;

public enum PEG {
	UPPER_LEFT(0, GuitarString.StringName.E), UPPER_CENTER(1, GuitarString.StringName.A), UPPER_RIGHT(2, GuitarString.StringName.D), LOWER_LEFT(3, GuitarString.StringName.E_HIGH), LOWER_CENTER(4, GuitarString.StringName.B), LOWER_RIGHT(5, GuitarString.StringName.G);

	private int index;
	/**
	 * Starts as NONE until setDirection is called; it is not reset anywhere in this enum.
	 */
	private RightFragment.PEG_DIRECTION direction = RightFragment.PEG_DIRECTION.NONE;
	private GuitarString.StringName stringName;

	private PEG(int index, GuitarString.StringName stringName) {
		this.index = index;
		this.stringName = stringName;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Decided by the constant's name prefix, so UPPER_LEFT, UPPER_CENTER and UPPER_RIGHT return
	 * true and the LOWER_ ones return false.
	 */
	public boolean isUpper() {
		return name().startsWith("upper".toUpperCase(Locale.ENGLISH));
	}

	public RightFragment.PEG_DIRECTION getDirection() {
		return direction;
	}

	public boolean isClockWise() {
		return RightFragment.PEG_DIRECTION.CLOCKWISE.equals(getDirection());
	}

	public void setDirection(RightFragment.PEG_DIRECTION direction) {
		this.direction = direction;
	}

	/**
	 * Linear scan of all six constants; a null argument throws NullPointerException from equals
	 * rather than the RuntimeException below.
	 */
	public static PEG findByStringName(GuitarString.StringName stringName) {
		for (PEG peg : PEG.values()) {
			if (peg.stringName.equals(stringName)) {
				return peg;
			}
		}
		throw new RuntimeException("no such peg for string name: " + stringName);
	}
}
