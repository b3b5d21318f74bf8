package com.evrivo.branding.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

import java.util.List;

/**
 * Lets the user pick one of several entries spelled alike. The rows show each entry as the word
 * list does; the entry with the looked-up part of speech starts checked.
 */
public class SuggestionsDialog {

    public interface Listener {
        void onItemPicked(WordItem item);
    }

    private final Context context;
    private final List<WordItem> items;
    private final Listener listener;
    private final CharSequence[] labels;
    private int checked = -1;
    private AlertDialog dialog;

    public SuggestionsDialog(Context context, Dictionary dictionary, List<WordItem> items, String partOfSpeech,
            Listener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        labels = new CharSequence[items.size()];
        for (int i = 0; i < labels.length; i++) {
            WordItem item = items.get(i);
            labels[i] = BrandSpecs.getInstance().getItemSpan(item, context, dictionary);
            if (checked < 0 && !TextUtils.isEmpty(partOfSpeech) && partOfSpeech.equals(item.getPartOfSpeech())) {
                checked = i;
            }
        }
    }

    public void show() {
        dialog = new AlertDialog.Builder(context)
                .setTitle(items.get(0).getWord())
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        listener.onItemPicked(items.get(which));
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * A showing dialog is built again so its size follows the new screen.
     */
    public void onConfigurationChanged(Configuration configuration) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            show();
        }
    }
}
