/*
 * Abstract view of one word list's header: its language pair, raw integer and string header
 * fields, and its type code read as three enums.
 */
package com.evrivo.wrappers.engine;

public abstract class ListInfo {
      public abstract int getLanguageFrom();

      public abstract int getHeaderInt(int keyInt);

      public abstract String getHeaderString(int key, int keyInt);

      public abstract int getLanguageTo();

      public abstract JNIEngine.eWordListType getType();

      public abstract JNIEngine.FullTextSearchType getFullTextType();

      public abstract JNIEngine.AdditionalType getAdditionalType();

    }
