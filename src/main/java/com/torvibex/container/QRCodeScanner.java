package com.torvibex.container;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.torvibex.ActionBarActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.permission.PermissionHolder;

/**
 * Scanning a serial from a QR code: a scanner activity answering ACTION_SCAN returns the text in
 * "result_key" for request 5566.
 */
public class QRCodeScanner {
    public static final int REQUEST_SCAN = 5566;

    private static Intent createScanIntent() {
        return new Intent(LaunchApplication.getInstance().getPackageName() + ".SCAN_QR");
    }

    /** A scanner is installed. */
    public static boolean isSupported() {
        return createScanIntent().resolveActivity(LaunchApplication.getInstance().getPackageManager()) != null;
    }

    /** Starts the scanner once the camera may be used; the button stays off when it may not. */
    public static class ScanRequest extends PermissionHolder {
        private final View button;

        public ScanRequest(ActionBarActivity activity, View button) {
            super(activity, Manifest.permission.CAMERA);
            this.button = button;
        }

        @Override
        public void handleResult(Result result) {
            if (result == Result.DENIED) {
                button.setEnabled(false);
            } else {
                requireActivity().startActivityForResult(createScanIntent(), REQUEST_SCAN);
            }
        }
    }
}
