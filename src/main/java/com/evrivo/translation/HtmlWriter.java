/*
 * Collects page markup in one growing buffer: append methods add to its end, appendLength trims
 * it, and appendTemplate and replaceSection rewrite text already written. getText hands out the
 * live buffer, so later writes show through it.
 */
package com.evrivo.translation;

import java.util.Map;

/**
 * Writes a page into memory.
 */
public class HtmlWriter implements HtmlConsumer {

    private final StringBuilder text = new StringBuilder();

    @Override
    public void appendString(String s) {
        text.append(s);
    }

    @Override
    public void appendChar(char c) {
        text.append(c);
    }

    @Override
    public void appendInt(int value) {
        text.append(value);
    }

    @Override
    public void appendFloat(float value) {
        text.append(value);
    }

    /**
     * Writes an attribute: key="value".
     */
    @Override
    public void appendPair(String key, String value) {
        text.append(' ').append(key).append("=\"").append(value).append('"');
    }

    @Override
    public void appendRange(CharSequence s, int start, int end) {
        text.append(s, start, end);
    }

    @Override
    public void appendLength(int count) {
        // Drops count characters from the end; a count past the length empties the buffer instead
        // of failing, so length 10 with count 12 leaves 0.
        text.setLength(Math.max(0, text.length() - count));
    }

    @Override
    public void appendTemplate(Map<String, String> replacements, String marker) {
        // Keys are replaced only after the last marker, or from the start when no marker is given
        // or found.
        int from = marker == null ? -1 : text.lastIndexOf(marker);
        if (from < 0) {
            from = 0;
        }
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            int index = text.indexOf(entry.getKey(), from);
            while (index >= 0) {
                text.replace(index, index + entry.getKey().length(), entry.getValue());
                // The search resumes after the inserted value, so a value that contains its own
                // key is not replaced again.
                index = text.indexOf(entry.getKey(), index + entry.getValue().length());
            }
        }
    }

    @Override
    public void replaceSection(String start, String end, String section) {
        int from = text.indexOf(start);
        int to = from < 0 ? -1 : text.indexOf(end, from + start.length());
        // Only when start and a later end are both found is the text between them replaced; both
        // markers stay.
        if (to >= 0) {
            text.replace(from + start.length(), to, section);
        }
    }

    @Override
    public CharSequence getText() {
        return text;
    }
}
