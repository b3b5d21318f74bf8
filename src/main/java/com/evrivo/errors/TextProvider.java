package com.evrivo.errors;

/**
 * Supplies text by language id and type, plus offset and count values.
 */
public interface TextProvider {

    int getOffset();

    int getCount();

    String getText(int languageId, int type);

}
