/*
 * Clipboard input method. In demo mode it offers a purchase instead. Otherwise it sends the
 * trimmed text of the first clipboard item as plain text to ShareActivity, or shows a Snackbar
 * when the clipboard holds nothing usable. The Snackbar is kept in a field so that an on-resume
 * action registered on the activity can dismiss it and unregister itself when the user comes back.
 */
package com.evrivo.input.handler;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.Utils;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.ShareActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.input.InputSession;
import com.evrivo.input.InputType;
import com.evrivo.widget.Snackbar;

public class ClipboardInputHandler implements InputHandler {

    final private ActionBarActivity activity;
    /**
     * Holds the last empty-clipboard Snackbar shown. Both its dismiss button and the on-resume
     * action read it, and only the on-resume action resets it to null.
     */
    private Snackbar                toast;

    public ClipboardInputHandler(ActionBarActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public InputType getInputType() {
        return InputType.BUFFER;
    }

    /**
     * Returns the text of the first item in the primary clip. It returns null when there is no
     * clip, when the clip has no items, or when that item has no text form.
     */
    private CharSequence getClipboardText() {
        final Object service = activity.getSystemService(Context.CLIPBOARD_SERVICE);

        final ClipboardManager manager = (ClipboardManager) service;
        CharSequence text = null;
        final ClipData data = manager.getPrimaryClip();
        if (null != data && data.getItemCount() > 0) {
            final ClipData.Item item = data.getItemAt(0);
            text = item.getText();
        }
        return text;
    }

    @Override
    public void execute(InputSession session) {
        if (LaunchApplication.isDemoMode()) {
            DialogFactory.showRunnableOnlyDialog(activity, activity.getString(R.string.buffer_buy_to_use), new Runnable() {
                @Override
                public void run() {
                    Utils.startPurchase(activity, LaunchApplication.getCurrentProduct());
                }
            });
        } else {
            CharSequence query = getClipboardText();
            if (query != null) {
                String text = query.toString().trim();
                // Whitespace-only text trims to an empty string and falls through to the
                // empty-clipboard message, the same as a null clip.
                if (text.length() != 0) {
                    final Intent i = new Intent(activity, ShareActivity.class);
                    i.setAction(Intent.ACTION_SEND);
                    i.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    i.putExtra("PRODUCT_ID", LaunchApplication.getCurrentProduct().productId);
                    final String mimeType = "text/plain";
                    i.setType(mimeType);
                    activity.startActivity(i);
                    // Returning here skips the empty-clipboard message below.
                    return;
                }
            }

            final View view = activity.findViewById(android.R.id.content);
            if (view != null) {
                // The brand chooses between a Snackbar with a dismiss button tinted in the brand's
                // primary colour and a plain one made with duration 5000.
                if (BrandSpecs.getInstance().shouldShowDismissAction()) {
                    toast = Snackbar.make(view, R.string.buffer_empty_message, 0);
                    toast.setAction(R.string.buffer_dismiss_acton, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toast.dismiss();
                        }
                    })
                            .setActionTextColor(BrandSpecs.getInstance().getPrimaryColor(activity.getResources()))
                            .show();
                } else {
                    toast = Snackbar.make(view, R.string.buffer_empty_message, 5000);
                    toast.show();
                }

                // Registered after the Snackbar is shown, so returning to the activity dismisses
                // the message once. The runnable then clears toast and unregisters itself, and it
                // does nothing if toast is already null.
                activity.setOnResumeAction(new Runnable() {
                    @Override
                    public void run() {
                        if (toast != null) {
                            toast.dismiss();
                            toast = null;
                            activity.setOnResumeAction(null);
                        }
                    }
                });
            }
        }
    }

}
