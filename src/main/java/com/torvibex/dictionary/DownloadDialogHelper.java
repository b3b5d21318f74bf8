package com.torvibex.dictionary;

import android.support.v4.app.FragmentActivity;

import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogFactory;

import java.io.File;

/**
 * Shows the one-file download dialog and its error dialog.
 */
public class DownloadDialogHelper {

    /** Downloads url into file with progress; the receiver gets the result. */
    public static void showDownloadDialog(FragmentActivity activity, String url, File file, long size,
                                          DownloadUtilsDialog.Receiver receiver) {
        DownloadUtilsDialog.DownloadArguments args = new DownloadUtilsDialog.DownloadArguments();
        args.setUrl(url);
        args.setFile(file);
        args.setSize(size);
        args.setButtons(CommonDialogFragment.DialogButton.CANCEL);
        new DownloadUtilsDialog().show(activity, args, receiver);
    }

    /** Shows the message; "yes" runs retry. */
    public static void showDownloadError(FragmentActivity activity, Runnable retry, String message) {
        DialogFactory.showYesNoDialog(activity, null, message, retry);
    }
}
