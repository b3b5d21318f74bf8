package com.evrivo.translation;

import java.util.Map;

/**
 * Receives the text of a page as it is written.
 */
public interface HtmlConsumer {

    void appendString(String text);

    void appendChar(char c);

    void appendInt(int value);

    void appendFloat(float value);

    void appendPair(String key, String value);

    void appendRange(CharSequence text, int start, int end);

    /**
     * Takes back the last count characters.
     */
    void appendLength(int count);

    /**
     * Replaces each key of the map by its value in the text after the last marker, or in all the
     * text when marker is null or not found.
     */
    void appendTemplate(Map<String, String> replacements, String marker);

    /**
     * Puts text between the start and end markers in place of what stands there; nothing happens
     * when a marker is missing.
     */
    void replaceSection(String start, String end, String text);

    CharSequence getText();
}
