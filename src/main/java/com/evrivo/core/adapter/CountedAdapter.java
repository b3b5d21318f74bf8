/*
 * Dictionary adapter that also carries a list identifier, fixed at construction and readable by
 * callers.
 */
package com.evrivo.core.adapter;

import com.torvibex.ActionBarActivity;
import com.evrivo.core.Dictionary;

public abstract class CountedAdapter extends DictionaryAdapter {
  public final int listId;


  CountedAdapter(ActionBarActivity activity, Dictionary dictionary, int listId) {
    super(activity, dictionary);
    this.listId = listId;
  }


}
