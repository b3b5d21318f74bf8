package com.torvibex.container.pons_games;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Base of the word games hosted by GameActivity; activity is the host once attached.
 */
public abstract class GameFragment extends Fragment {
    protected Activity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
}
