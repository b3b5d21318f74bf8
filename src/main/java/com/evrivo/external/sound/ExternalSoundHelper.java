package com.evrivo.external.sound;

import android.support.v4.app.FragmentActivity;

import com.torvibex.dictionary.LaunchApplication;

/**
 * Plays the sound of a word of another dictionary, which is not on the device, from the
 * online-sound server.
 */
public class ExternalSoundHelper {

    /**
     * The sound is asked for as "&lt;dictId&gt;/&lt;word&gt;"; listIndex is the list the link came from.
     */
    public static void open(FragmentActivity activity, int listIndex, String dictId, String word) {
        LaunchApplication.getInstance().getSessionFor(activity).downloadSound(activity, dictId + "/" + word, listIndex, word);
    }
}
