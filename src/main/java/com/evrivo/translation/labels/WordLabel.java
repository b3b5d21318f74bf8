package com.evrivo.translation.labels;

/**
 * The label of an entry shown beside an article: its text and an optional note.
 */
public class WordLabel {

    public final String text;
    public final String note;

    public WordLabel(String text, String note) {
        this.text = text;
        this.note = note;
    }
}
