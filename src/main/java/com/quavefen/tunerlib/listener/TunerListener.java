/*
 * Callback for raw input frequency, string switches and tuned strings.
 */
package com.quavefen.tunerlib.listener;

import com.quavefen.tunerlib.ui.GuitarString;

public interface TunerListener {
	void onFreqIn(double freq);
	void onStringChanged(GuitarString gs);
	void onStringTuned(GuitarString gs);
}
