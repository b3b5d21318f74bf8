/*
 * Checks the first-use tip that appears before History. A receiver registered on the dialog gets
 * the button click as a broadcast, and the test confirms the tip closes and History starts. A
 * second request for History then opens it directly. The helper finds the tip by type among the
 * activity's fragments.
 */
package com.torvibex.container.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.navigation.MenuNavigator;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.HistoryActivity;
import com.torvibex.dictionary.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A common dialog of the app (the first-use tip before History) and its button result. */
@RunWith(RobolectricTestRunner.class)
public class CommonDialogFragmentTest {

    /**
     * Returns the first CommonDialogFragment among the activity's fragments, or null when none is
     * attached.
     */
    private static CommonDialogFragment shownDialog(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CommonDialogFragment) {
                return (CommonDialogFragment) fragment;
            }
        }
        return null;
    }

    @Test
    public void theTipsButtonGoesOutAsABroadcastAndOpensHistoryOnce() throws Exception {
        Activity words = Launcher.launchWithSample();
        MenuNavigator.runOrDeferAction(null, words, ProductType.HISTORY, null);
        // Idles so the tip has been added before the fragment search.
        shadowOf(Looper.getMainLooper()).idle();
        CommonDialogFragment tip = shownDialog((FragmentActivity) words);
        assertTrue(Launcher.visibleTexts(tip.getView()).contains(words.getString(R.string.first_use_history_title)));
        final List<Integer> buttons = new ArrayList<>();
        tip.registerReceiver((FragmentActivity) words, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Counts only broadcasts of the buttons listener type and ignores other dialog
                // events.
                if (CommonDialogFragment.ACTION_BUTTONS.equals(CommonDialogFragment.getListenerType(intent))) {
                    // The default is 0, which equals none of the AlertDialog button constants, so
                    // a missing extra would fail the check below.
                    buttons.add(intent.getIntExtra(CommonDialogFragment.EXTRA_BUTTON_TYPE, 0));
                }
            }
        });

        tip.getView().findViewById(R.id.common_dialog_btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // One click gives exactly one broadcast.
        assertEquals(1, buttons.size());
        assertEquals(AlertDialog.BUTTON_POSITIVE, (int) buttons.get(0));
        // The tip is no longer attached after the click.
        assertEquals(null, shownDialog((FragmentActivity) words));
        assertEquals(HistoryActivity.class.getName(), shadowOf(words.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // shown once: the next time History opens at once
        MenuNavigator.runOrDeferAction(null, words, ProductType.HISTORY, null);
        // Read with no idle in between, so this start comes straight from the call, without a tip.
        assertEquals(HistoryActivity.class.getName(), shadowOf(words.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
