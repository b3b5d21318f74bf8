package com.torvibex.container.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receivers of the button broadcasts of the common dialogs.
 */
public class DialogListener {

    /** Runs the action when the positive button is pressed. */
    public static BroadcastReceiver onPositive(final Runnable action) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (CommonDialogFragment.ACTION_BUTTONS.equals(intent.getStringExtra(CommonDialogFragment.ARG_LISTENER_TYPE))
                        && intent.getIntExtra(CommonDialogFragment.EXTRA_BUTTON_TYPE, 0) == android.app.AlertDialog.BUTTON_POSITIVE
                        && action != null) {
                    action.run();
                }
            }
        };
    }
}
