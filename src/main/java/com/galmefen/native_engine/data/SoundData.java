/*
 * Bundles raw sound bytes with a frequency and a SoundFormat resolved from a numeric code; all
 * three fields are final and set once in the constructor.
 */
package com.galmefen.native_engine.data;

import androidx.annotation.NonNull;

import app.common.engine.sound.SoundFormat;

public class SoundData {

    @NonNull
    public final SoundFormat format;

    @NonNull
    public final byte[] data;

    public final int frequency;

    public SoundData(@NonNull byte[] data, int frequency, int format) {
        this.data = data;
        this.frequency = frequency;
        // Scans SoundFormat.values() for the first constant whose code equals format; a code
        // matching no constant leaves NONE.
        SoundFormat mediaFormat = SoundFormat.NONE;
        for (SoundFormat _mediaFormat : SoundFormat.values()) {
            if (_mediaFormat.code == format) {
                mediaFormat = _mediaFormat;
                break;
            }
        }
        this.format = mediaFormat;
    }

    @NonNull
    public byte[] getData() {
        return data;
    }

    public int getFrequency() {
        return frequency;
    }

    @NonNull
    public SoundFormat getFormat() {
        return format;
    }
}
