package com.quavefen.tunerlib.dsp;

/**
 * Interface for Observer-Subject DSP framework pattern.
 */
public interface DSPListener {
    /**
     * Receives each PCP produced by the DSP processing.
     */
    public void handleFrequency(PCP pcp);
}
