package com.torvibex.container.dialog;

import android.app.Dialog;

/**
 * Hears when a result dialog goes away.
 */
public interface ResultDialogListener {
    /** canceled is true when the user cancelled the dialog instead of confirming it. */
    void onDismissed(Dialog dialog, boolean canceled);
}
