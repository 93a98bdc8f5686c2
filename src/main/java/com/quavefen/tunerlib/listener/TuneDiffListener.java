/*
 * Callback that receives the measured frequency minus the active string's target.
 */
package com.quavefen.tunerlib.listener;

public interface TuneDiffListener {
	void onEvent(double diff);
}
