package com.evrivo.core;

/**
 * Helpers for the 16-bit mono PCM sound the engine decodes.
 */
public final class SoundUtils {

    private SoundUtils() {
    }

    /**
     * Play time of the PCM data at the given sample rate; 0 for no data or no rate.
     */
    public static long getDurationMs(byte[] pcm, int sampleRate) {
        if (pcm == null || sampleRate <= 0) {
            return 0;
        }
        return (pcm.length / 2) * 1000L / sampleRate;
    }
}
