/*
 * Static helpers that each build a CommonDialogCharSequence.CharSequenceArgs (message through
 * setHtmlText, an optional title, a button set and sometimes a cancelable flag), create a new
 * CommonDialogCharSequence, and return the result of its show call with the owning activity, a
 * DialogTag and an optional listener. Simpler helpers funnel into more general ones: showMessage
 * goes through showMessageWithType into showTitledTypedDialog, and the OK, yes/no and
 * runnable-only confirm helpers go into the private buildDialog. Runnables are attached only to
 * the positive button, by wrapping them with DialogListener.onPositive; helpers that pass a null
 * listener attach no callback.
 */
package com.torvibex.container.dialogs;

import android.content.BroadcastReceiver;
import android.support.v4.app.FragmentActivity;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.layout.ResourceHelper;

public class DialogFactory {

    /**
     * Shows the message with only the OK button, no title and the UNKNOWN tag.
     */
    public static CommonDialogCharSequence showMessage(FragmentActivity owningContext, CharSequence message) {
        return showMessageWithType(owningContext, message, DialogTag.UNKNOWN);
    }

    public static CommonDialogCharSequence showMessageWithType(FragmentActivity owningContext, CharSequence message, DialogTag tag) {
        return showTitledTypedDialog(owningContext, null, message, tag);
    }

    /**
     * The positive button is labelled with the ok string and the negative with cancel; okRunnable
     * runs on the positive one, and the dialog is cancelable.
     */
    public static CommonDialogCharSequence showOkDialog(FragmentActivity owningContext, CharSequence message, Runnable okRunnable) {
        return showConfirmDialog(owningContext, message, ResourceHelper.getString(R.string.ok), okRunnable);
    }

    /**
     * label names the positive button; the negative one is always the cancel string.
     */
    public static CommonDialogCharSequence showConfirmDialog(FragmentActivity owningContext, CharSequence message, String label, Runnable okRunnable) {
        return buildDialog(owningContext, null, message, true, ResourceHelper.getString(R.string.cancel), label, okRunnable, DialogTag.UNKNOWN);
    }

    /**
     * The positive button comes first in the array, then the negative one; no listener is passed,
     * so neither button runs caller code here.
     */
    public static CommonDialogCharSequence showLabeledDialog(FragmentActivity owningContext, CharSequence message, String okLabel, String cancelLabel, DialogTag type) {
        return (CommonDialogCharSequence) new CommonDialogCharSequence().show(owningContext,
                new CommonDialogCharSequence.CharSequenceArgs().setHtmlText(message).setButtons(
                        CommonDialogFragment.DialogButton.positive(okLabel),
                        CommonDialogFragment.DialogButton.negative(cancelLabel)
                ), type, null
        );
    }

    /**
     * The title comes from the shdd_error string through the activity rather than ResourceHelper;
     * the dialog has a single OK button.
     */
    public static CommonDialogCharSequence showErrorDialog(FragmentActivity owningContext, String message) {
        return showTitledDialog(owningContext, owningContext.getString(R.string.shdd_error), message);
    }

    public static CommonDialogCharSequence showTitledDialog(FragmentActivity owningContext, String title, CharSequence message) {
        return showTitledTypedDialog(owningContext, title, message, DialogTag.UNKNOWN);
    }

    /**
     * Every other OK-only helper ends here; title may be null, as showMessageWithType passes it.
     */
    public static CommonDialogCharSequence showTitledTypedDialog(FragmentActivity owningContext, String title, CharSequence message, DialogTag tag) {
        return (CommonDialogCharSequence) new CommonDialogCharSequence().show(owningContext,
                new CommonDialogCharSequence.CharSequenceArgs().setHtmlText(message)
                        .setButtons(new CommonDialogFragment.DialogButton[]{CommonDialogFragment.DialogButton.OK})
                        .setTitle(title), tag, null);
    }

    /**
     * Cancelable, with the no string on the negative button and yes on the positive; yesRunnable
     * runs only on yes.
     */
    public static CommonDialogCharSequence showYesNoDialog(FragmentActivity owningContext, String title, CharSequence message, Runnable yesRunnable) {
        return buildDialog(owningContext, title, message, true, ResourceHelper.getString(R.string.no), ResourceHelper.getString(R.string.yes), yesRunnable, DialogTag.UNKNOWN);
    }

    /**
     * Unlike buildDialog, the caller chooses whether the dialog can be cancelled.
     */
    public static CommonDialogCharSequence showSingleButtonDialog(FragmentActivity owningContext, String title, CharSequence message, boolean cancelable, String buttonLabel, Runnable okRunnable) {
        return (CommonDialogCharSequence) new CommonDialogCharSequence().show(owningContext,
                new CommonDialogCharSequence.CharSequenceArgs().setHtmlText(message).setTitle(title).setButtons(
                        new CommonDialogFragment.DialogButton[]{CommonDialogFragment.DialogButton.positive(buttonLabel)}).setCancelable(cancelable)
                ,
                DialogTag.UNKNOWN,
                DialogListener.onPositive(okRunnable));
    }

    /**
     * buttonLabel is the negative button and positiveLabel the positive one. The runnable runs on
     * the positive button.
     */
    public static CommonDialogCharSequence showTwoButtonDialog(FragmentActivity owningContext, String title, CharSequence message, boolean cancelable, String buttonLabel, String positiveLabel, Runnable okRunnable, DialogTag tag) {
        // Same button layout as buildDialog, but with a caller-chosen cancelable flag and tag.
        return (CommonDialogCharSequence) new CommonDialogCharSequence().show(owningContext,
                new CommonDialogCharSequence.CharSequenceArgs().setHtmlText(message).setTitle(title).setButtons(
                        CommonDialogFragment.DialogButton.positive(positiveLabel), CommonDialogFragment.DialogButton.negative(buttonLabel)).setCancelable(cancelable)
                ,
                tag,
                DialogListener.onPositive(okRunnable));
    }

    /**
     * OK is placed first, then a neutral button labelled dismissLabel; receiver is handed to show
     * as the listener, so what each button triggers depends on it.
     */
    public static CommonDialogCharSequence showReceiverDialog(FragmentActivity owningContext, boolean cancelable, String title, String message, String dismissLabel, DialogTag tag, BroadcastReceiver receiver) {
        return (CommonDialogCharSequence) new CommonDialogCharSequence().show(owningContext,
                new CommonDialogCharSequence.CharSequenceArgs().setHtmlText(message).setTitle(title).setCancelable(cancelable).setButtons(
                        CommonDialogFragment.DialogButton.OK, CommonDialogFragment.DialogButton.neutral(dismissLabel)),
                tag, receiver);
    }

    public static CommonDialogCharSequence showRunnableDialog(FragmentActivity owningContext, boolean cancelable, String title, String message, String dismissLabel, DialogTag tag, Runnable okRunnable) {
        // The runnable is wrapped as a receiver that runs it on OK (the positive button).
        return showReceiverDialog(owningContext, cancelable, title, message, dismissLabel, tag, DialogListener.onPositive(okRunnable));
    }

    /**
     * Same as showYesNoDialog with no title.
     */
    public static CommonDialogCharSequence showRunnableOnlyDialog(FragmentActivity owningContext, CharSequence message, Runnable yesRunnable) {
        return showYesNoDialog(owningContext, null, message, yesRunnable);
    }
    /**
     * Uses the predefined YES and NO buttons in that order with no listener, so no callback is
     * attached to them.
     */
    public static CommonDialogCharSequence showDefaultDialog(FragmentActivity owningContext, CharSequence message, DialogTag tag) {
        return (CommonDialogCharSequence) new CommonDialogCharSequence().show(owningContext,
                new CommonDialogCharSequence.CharSequenceArgs().setHtmlText(message).setButtons(
                        CommonDialogFragment.DialogButton.YES, CommonDialogFragment.DialogButton.NO),
                tag, null);
    }
    /**
     * Shared builder for the confirm helpers: the positive button comes first with posLabel, the
     * negative uses negLabel, and yesRunnable is wrapped by DialogListener.onPositive so only the
     * positive button runs it.
     */
    private static CommonDialogCharSequence buildDialog(FragmentActivity owningContext, String title, CharSequence message, boolean cancelable, String negLabel, String posLabel, Runnable yesRunnable, DialogTag tag) {
        return (CommonDialogCharSequence) new CommonDialogCharSequence().show(owningContext,
                new CommonDialogCharSequence.CharSequenceArgs().setHtmlText(message).setTitle(title).setButtons(
                        CommonDialogFragment.DialogButton.positive(posLabel), CommonDialogFragment.DialogButton.negative(negLabel)).setCancelable(cancelable)
                ,
                tag,
                DialogListener.onPositive(yesRunnable));
    }

}
