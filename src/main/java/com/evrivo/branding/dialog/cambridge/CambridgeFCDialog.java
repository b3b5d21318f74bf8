package com.evrivo.branding.dialog.cambridge;

/**
 * Brand dialog shown for a reason; its result goes to the DialogListener of the screen.
 */
public class CambridgeFCDialog {

    public interface DialogListener {
        void onDialogResult(CambridgeFCDialog dialog, DialogTypes.DialogResult result);
    }

    public static class Params {
        public final DialogTypes.DialogReason reason;

        public Params(DialogTypes.DialogReason reason) {
            this.reason = reason;
        }
    }

    private final Params params;

    public CambridgeFCDialog(Params params) {
        this.params = params;
    }

    public Params getParams() {
        return params;
    }
}
