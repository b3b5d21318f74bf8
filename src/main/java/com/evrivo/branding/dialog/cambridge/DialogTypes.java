package com.evrivo.branding.dialog.cambridge;

/**
 * Why a brand dialog is shown and what the user chose in it.
 */
public class DialogTypes {

    public enum DialogReason {
        EMPTY_FAVOURITES
    }

    /**
     * code 250 means the user chose to close the screen behind the dialog.
     */
    public static class DialogResult {
        public final int code;

        public DialogResult(int code) {
            this.code = code;
        }
    }
}
