package com.evrivo.core.adapter;

import com.torvibex.ActionBarActivity;
import com.evrivo.core.Dictionary;

public abstract class CountedAdapter extends DictionaryAdapter {
  public final int count;


  CountedAdapter(ActionBarActivity activity, Dictionary dictionary, int count) {
    super(activity, dictionary);
    this.count = count;
  }


}
