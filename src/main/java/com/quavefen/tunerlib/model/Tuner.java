/*
 * Receives frequency frames through handleFrequency, compares them with the string being tuned and
 * reports the difference and the raw frequency to registered listeners. In single-string mode it
 * counts matching frames; in manual mode it moves to the next string once enough hits accumulate,
 * and in auto mode it switches to whichever string the frequency is closest to. Poly mode instead
 * pushes one detected frequency per string into each GuitarString's pick display. Touches arrive
 * through onStringPicked, and both that path and handleFrequency lock on the Tuner, so a string
 * switch never lands in the middle of a frame. start() selects the last string in the list as the
 * first one to tune.
 */
package com.quavefen.tunerlib.model;

import android.util.Log;

import com.quavefen.tunerlib.dsp.DSPListener;
import com.quavefen.tunerlib.dsp.PCP;
import com.quavefen.tunerlib.fragment.MainFragment;
import com.quavefen.tunerlib.listener.StringListener;
import com.quavefen.tunerlib.listener.TuneDiffListener;
import com.quavefen.tunerlib.listener.TunerListener;
import com.quavefen.tunerlib.ui.GuitarString;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Tuner implements DSPListener, StringListener {

	/**
	 * Net matching frames needed: matches add one, and large misses subtract one, so a noisy
	 * string takes more than 18 frames.
	 */
	private static final int TOTAL_HITS_FOR_TUNED = 18;

	/**
	 * Listeners run synchronously on the thread that delivers frames, inside the Tuner lock.
	 */
	private List<TunerListener> tunerListeners = new ArrayList<TunerListener>();
	private List<TuneDiffListener> tuneDiffListeners = new ArrayList<TuneDiffListener>();
	/**
	 * Held by reference, not copied; list order sets the tuning order, which runs from the last
	 * index down to 0.
	 */
	private ArrayList<GuitarString> stringsList;

	/**
	 * Index into stringsList; defaults to 0 until start() or a switch sets it.
	 */
	private int activeString;
	private int hitsOnCurrentString = 0;
	private boolean autoMode = false;
	private boolean polyMode = false;

	/**
	 * Registers this Tuner as every string's touch listener, so a touch on any string reaches
	 * onStringPicked.
	 */
	public Tuner(ArrayList<GuitarString> strList) {
		this.stringsList = strList;
		for (GuitarString gs : strList) {
			gs.setStringListener(this);
		}
	}

	public void start() {
		// Starting from the last string in the list
		activeString = stringsList.size() - 1;
		startCurrentString();
		handleTunerListenerOnStringChangedEvent(stringsList.get(activeString));
		hitsOnCurrentString = 0;
	}

	private void startCurrentString() {
		if (!polyMode) {
			GuitarString guitarString = stringsList.get(activeString);
			guitarString.start();
		}
	}

	private void stopCurrentString() {
		GuitarString guitarString = stringsList.get(activeString);
		guitarString.stop();
	}

	/**
	 * Moves to the next lower index. At index 0 it calls start(), which wraps to the last string,
	 * so manual tuning cycles through the list endlessly.
	 */
	private void activateNextString() {
		if (activeString > 0) {
			stopCurrentString();
			hitsOnCurrentString = 0;
			stringsList.get(activeString).stop();
			--activeString;
			stringsList.get(activeString).start();
			handleTunerListenerOnStringChangedEvent(stringsList.get(activeString));
			startCurrentString();
		} else {
			Log.i("Tuner", "***************      last string tuned\t\t****************");
			stringsList.get(activeString).stop();
			start();
		}
	}

	/**
	 * Matches by identity, not equals; a string that is not in the list leaves the state
	 * unchanged.
	 */
	private void activateString(GuitarString gs) {
		for (int i = 0; i < stringsList.size(); i++) {
			if (stringsList.get(i) == gs) {
				stopCurrentString();
				activeString = i;
				hitsOnCurrentString = 0;
				handleTunerListenerOnStringChangedEvent(gs);
				startCurrentString();
				break;
			}
		}
	}

	/**
	 * Compares enum names case-insensitively with names from the MainFragment table; when nothing
	 * matches, the active string is left unchanged.
	 */
	private void activateStringByName(String stringName) {
		for (int i = 0; i < stringsList.size(); i++) {
			if (stringsList.get(i).getName().name().toLowerCase(Locale.ENGLISH).equals(stringName.toLowerCase(Locale.ENGLISH))) {
				stopCurrentString();
				activeString = i;
				hitsOnCurrentString = 0;
				handleTunerListenerOnStringChangedEvent(this.stringsList.get(i));
				startCurrentString();
				break;
			}
		}
	}

	/**
	 * Handles one frame. In poly mode it only updates the pick displays. Otherwise it may switch
	 * or flag strings, then reports the difference to listeners and updates the hit count.
	 */
	@Override
	public void handleFrequency(PCP pcp) {
		synchronized (this) {
			if (polyMode) {
				// Entry i is paired with stringsList.get(i), so this array must not be longer than
				// the list.
				double[] maxFreqs = pcp.getMaxFreqsPoly();
				GuitarString max = null;
				// For example, frequencies {0, 110.2, 0, 0, 0, 0} give count 1, so only the string
				// at index 1 is highlighted blue.
				int count = 0;
				for (int i = 0; i < maxFreqs.length; i++) {
					GuitarString gs = this.stringsList.get(i);
					gs.setRedPickFreq(maxFreqs[i]);
					if (maxFreqs[i] > 0) {
						++count;
						max = gs;
					}
				}
				// highlight only when exactly one string has a detected frequency
				if (max != null && count == 1) {
					max.markBlue();
				}
			} else {
				final double freq = pcp.getMaxFreq();
				String closestStringName = getClosestStringName(freq);
				// In auto mode the closest string becomes active before dif is computed, so the
				// difference is measured against the string actually being played.
				if (this.isAutoMode() && !closestStringName.toLowerCase(Locale.ENGLISH).equals(this.stringsList.get(this.activeString).getName().toString().toLowerCase(Locale.ENGLISH))) {
					activateStringByName(closestStringName);
				} else if (!this.isAutoMode() && !closestStringName.toLowerCase(Locale.ENGLISH).equals(this.stringsList.get(this.activeString).getName().toString().toLowerCase(Locale.ENGLISH))) {
					markWrongString(closestStringName);
				}
				// Positive means the note is sharp of the active string's target, negative means
				// flat.
				double dif = freq - this.stringsList.get(this.activeString).getFrequency();

				for (TuneDiffListener listener : tuneDiffListeners) {
					listener.onEvent(dif);
				}

				handleTunerListenerOnFreqInChangedEvent(freq);
				if (this.stringsList.get(this.activeString).isMatch(freq)) {
					Log.i("Tuner", "HIT!!! Far by " + (this.stringsList.get(this.activeString).getFrequency() - freq) + " hertz");
					++hitsOnCurrentString;
					// Uses an equality test, so this branch fires only on the frame that reaches
					// 18. In auto mode the counter keeps rising with no further action.
					if (TOTAL_HITS_FOR_TUNED == hitsOnCurrentString) {
						Log.i("Tuner", this.stringsList.get(this.activeString).getName() + " is tuned");
						if (!isAutoMode()) {
							activateNextString();
						}
					}
				} else if (hitsOnCurrentString > 0 && Math.abs(dif) > GuitarString.HERTZ_THRESHHOLD * 2) {
					hitsOnCurrentString--;
				}

			}
		}
	}

	/**
	 * Flags the first string whose lowercased enum name equals closestStringName exactly as it was
	 * passed in.
	 */
	private void markWrongString(String closestStringName) {
		for (GuitarString guitarString : this.stringsList) {
			if (guitarString.getName().toString().toLowerCase(Locale.ENGLISH).equals(closestStringName)) {
				guitarString.markError();
				break;
			}
		}
	}

	/**
	 * Returns the table name at the first index whose frequency is above freq, or the previous
	 * name if freq is nearer to that one; ties go to the previous name. For example, with entries
	 * 100 and 120 and freq 105, dif1 is 15 and dif2 is 5, so the name for 100 is returned. A freq
	 * below the first entry returns the first name.
	 */
	private String getClosestStringName(double freq) {
		for (int i = 0; i < MainFragment.strArrayfreqs.length; i++) {
			switch (i) {
				case 0:
					if (freq < MainFragment.strArrayfreqs[i]) {
						return MainFragment.strArrayNames[i];
					}
					break;
				default:
					if (freq < MainFragment.strArrayfreqs[i]) {
						double dif1 = Math.abs(freq - MainFragment.strArrayfreqs[i]);
						double dif2 = Math.abs(freq - MainFragment.strArrayfreqs[i - 1]);
						return dif1 < dif2 ? MainFragment.strArrayNames[i] : MainFragment.strArrayNames[i - 1];
					}
					break;
			}
		}
		// the frequency is not below any of the string frequencies
		return MainFragment.strArrayNames[MainFragment.strArrayNames.length - 1];
	}

	/**
	 * Touches are ignored in auto mode, because there the played frequency picks the string.
	 */
	@Override
	public void onStringPicked(GuitarString guitarString) {
		if (!autoMode) {
			// Under the frame lock, so a frame never mixes the state of two strings.
			synchronized (this) {
				activateString(guitarString);
			}
		}
	}

	public void addTunerListener(TunerListener listener) {
		tunerListeners.add(listener);
	}

	public void addTuneDiffListener(TuneDiffListener listener) {
		tuneDiffListeners.add(listener);
	}

	/**
	 * Each listener is wrapped in its own try block, so one throwing listener does not stop the
	 * rest or abort the frame.
	 */
	private void handleTunerListenerOnFreqInChangedEvent(double freqIn) {
		for (TunerListener listener : tunerListeners) {
			try {
				listener.onFreqIn(freqIn);
			} catch (Exception ex) {
				Log.e("", ex.getLocalizedMessage());
			}
		}
	}

	private void handleTunerListenerOnStringChangedEvent(GuitarString guitarString) {
		for (TunerListener listener : tunerListeners) {
			try {
				listener.onStringChanged(guitarString);
			} catch (Exception ex) {
				Log.e("", ex.getLocalizedMessage());
			}
		}
	}

	public boolean isAutoMode() {
		return autoMode;
	}

	/**
	 * Turning auto on clears the active string's cyan highlight. Turning it off restores the
	 * highlight, unless poly mode is on.
	 */
	public void setAutoMode(boolean autoMode) {
		this.autoMode = autoMode;
		if (this.autoMode) {
			stopCurrentString();
		} else {
			startCurrentString();
		}
	}

	/**
	 * Poly mode hides the single-string highlight and shows the picks on every string. Leaving it
	 * hides the picks (they are kept for reuse) and restores the highlight.
	 */
	public void setPolyMode(boolean isPolyMode) {
		this.polyMode = isPolyMode;
		if (polyMode) {
			stopCurrentString();
			for (int i = 0; i < this.stringsList.size(); i++) {
				GuitarString gs = this.stringsList.get(i);
				gs.startPolyTuner();
			}
		} else {
			for (int i = 0; i < this.stringsList.size(); i++) {
				this.stringsList.get(i).stopPolyTuner();
			}
			startCurrentString();
		}
	}

	public boolean isPolyMode() {
		return polyMode;
	}

	/**
	 * Replaces the lists instead of clearing them, so a loop already iterating the old lists
	 * finishes on them.
	 */
	public void removeAllListeners() {
		this.tunerListeners = new ArrayList<TunerListener>();
		this.tuneDiffListeners = new ArrayList<TuneDiffListener>();
	}
}
