/*
 * Carries one search's parameters. The word, mode, list, folder and filter words are fixed at
 * construction; the pattern, the fuzzy flag and an Integer result stay mutable.
 */
package com.evrivo.core.adapter;

import java.util.Collections;
import java.util.Set;

public class SearchRequest {

  public String pattern;

  private Integer result;

  public final Set<String> filterWords;

  public final String word;

  public final int mode;

  public final int listId;

  public final String folder;

  public boolean fuzzy;

  public SearchRequest(String word, int mode, int listId, String folder, Set<String> filterWords) {
    this.word = word;
    this.mode = mode;
    this.listId = listId;
    this.folder = folder;
    // This is a read-only view, so later changes to the caller's set still show through; a null
    // set stays null.
    this.filterWords = filterWords == null ? null : Collections.unmodifiableSet(filterWords);
  }

  public Integer getResult() {
    return result;
  }

  public void setResult(Integer result) {
    this.result = result;
  }
}
