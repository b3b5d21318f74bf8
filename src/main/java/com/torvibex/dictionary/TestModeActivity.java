/*
 * Opens a screen whose content area holds only the TestModePrefs fragment; launch starts it from
 * another activity.
 */
package com.torvibex.dictionary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torvibex.ActionBarActivity;
import com.torvibex.dictionary.fragment.TestModePrefs;

/**
 * Hosts the test-mode settings.
 */
public class TestModeActivity extends ActionBarActivity {

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, TestModeActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores TestModePrefs itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new TestModePrefs()).commit();
        }
    }
}
