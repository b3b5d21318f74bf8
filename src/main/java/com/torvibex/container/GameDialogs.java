package com.torvibex.container;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.text.Html;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.CommonDialogCharSequenceList;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.dialogs.EnterSerialDialog;
import com.torvibex.dictionary.LaunchApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Dialogs of the container screens; the one shown last is remembered with its activity.
 */
public class GameDialogs {
    private static WeakReference<Dialog> current = new WeakReference<>(null);

    /** A wait dialog with an optional message, not cancelable by default. */
    public static class ProgressDialog extends android.app.ProgressDialog {
        public ProgressDialog(ActionBarActivity activity) {
            this(activity, null);
        }

        public ProgressDialog(ActionBarActivity activity, String message) {
            super(activity);
            setMessage(message);
            setIndeterminate(true);
            setCancelable(false);
        }

        @Override
        public void show() {
            super.show();
            current = new WeakReference<Dialog>(this);
        }
    }

    /** A new screen takes over: a dialog left open by another screen is closed. */
    public static void attach(ActionBarActivity activity) {
        final Dialog dialog = current.get();
        if (dialog != null && dialog.getOwnerActivity() != activity && dialog.getContext() != activity) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            current = new WeakReference<>(null);
        }
    }

    public static boolean isShowing(FragmentActivity activity) {
        final Dialog dialog = current.get();
        return dialog != null && dialog.isShowing() && dialog.getContext() == activity;
    }

    public static void showEnterCode(ActionBarActivity activity) {
        new EnterSerialDialog(activity).show();
    }

    /**
     * Sends the serial for the current product, or without one for the products of the catalogue,
     * once the phone-state permission is settled.
     */
    public static void registerSerial(ActionBarActivity activity, Dialog dialog, String serial) {
        final Product2 current = LaunchApplication.getCurrentProduct();
        final LinkedList<Product2> products = current != null ? new LinkedList<>(java.util.Collections.singletonList(current))
                : AppSettings.getInstance().getProducts();
        activity.requestPermission(new SerialManager.SerialPermissionAction(activity, dialog, products, serial));
    }

    /** Title, message and the list of the products' names. */
    public static void showProductsDialog(ActionBarActivity activity, String title, String message, Product2[] products) {
        final List<CharSequence> names = new ArrayList<>();
        for (Product2 product : products) {
            names.add(Html.fromHtml(product.formatName("<br/>", true)));
        }
        new CommonDialogCharSequenceList().show(activity,
                new CommonDialogCharSequenceList.ListArgs().setItems(names).setHtmlText(message).setTitle(title)
                        .setButtons(CommonDialogFragment.DialogButton.OK), DialogTag.UNKNOWN, null);
    }
}
