/*
 * Callback a GuitarString uses to report that it was touched.
 */
package com.quavefen.tunerlib.listener;

import com.quavefen.tunerlib.ui.GuitarString;

public interface StringListener {
	void onStringPicked(GuitarString guitarString);
}
