package com.torvibex.container.dialog;

import android.app.Dialog;

public interface ResultDialogListener {
    void onDismissed(Dialog dialog, boolean canceled);
}
