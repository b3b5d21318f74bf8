// Stand-in for the pen SDK's word context keeper (com.input.PenNative.PrefixListManager).
package com.input.PenNative;

/**
 * The text around the cursor of the field the pad writes into: the recogniser's best word starts
 * with the text before the cursor, and the dictionary checks the word together with the letters
 * after the cursor. Until the pad has been told the text before the cursor, it is the host's text.
 */
public class PrefixListManager {
    private IPenreaderInput listener;
    private String before;
    private String after = "";

    public void setListener(IPenreaderInput listener) {
        this.listener = listener;
    }

    void setBefore(String text) {
        before = text;
    }

    void append(char c) {
        before = getBefore() + c;
    }

    void setAfter(String text) {
        after = text;
    }

    String getBefore() {
        if (before == null) {
            String text = listener != null ? listener.getInputText() : null;
            return text != null ? text : "";
        }
        return before;
    }

    String getAfter() {
        return after;
    }
}
