/*
 * Extends the single-message dialog with a clickable list and a second message below it. ListArgs
 * stores the items as HTML strings. populateList parses each string back, formats it and hands the
 * whole list to an ArrayAdapter. A click broadcasts the item's position and plain text under
 * ON_ITEM_ACTION on the dialog's request action. create is the shortcut for a list-only dialog
 * with one receiver.
 */
package com.torvibex.container.dialogs;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.layout.ListFormatter;

import java.util.ArrayList;
import java.util.List;

public class CommonDialogCharSequenceList extends CommonDialogCharSequence implements AdapterView.OnItemClickListener {

    public static class ListArgs extends CharSequenceArgs {
        /**
         * Null when no items were given; populateList and getItemTexts read this field directly.
         */
        List<String> items;
        private int secondaryMessageResId;
        private String secondaryMessage;

        public <T extends ListArgs> T setSecondaryMessage(String secondaryMessage) {
            this.secondaryMessage = secondaryMessage;
            // Clears the resource id so that showText uses this text.
            this.secondaryMessageResId = 0;
            return (T) this;
        }

        // Items are kept as HTML so that their spans survive serialization.
        public <T extends ListArgs> T setItems(List<CharSequence> items) {
            if (items == null || items.isEmpty()) {
                this.items = null;
            } else {
                ArrayList<String> htmlList = new ArrayList<>();
                for (CharSequence cs : items) {
                    htmlList.add(Html.toHtml(new SpannableString(cs)));
                }
                this.items = htmlList;
            }
            return (T) this;
        }

        @Override
        protected int computeHash() {
            // Null items hash to 0, so a dialog without a list hashes the same as its parent args.
            return super.computeHash() + hashOf(items) * 31;
        }

        /**
         * Requires items to be non-null. Each entry is parsed back to plain text and trimmed of
         * the surrounding whitespace left by the HTML round trip, which gives the value sent with
         * an item click.
         */
        public List<String> getItemTexts() {
            final ArrayList<String> ret = new ArrayList<>();
            for (String str : items) {
                ret.add(Html.fromHtml(str).toString().trim());
            }
            return ret;
        }
    }

    /**
     * The keys are prefixed with String.valueOf of the base class, e.g. "class
     * com.torvibex.container.dialogs.CommonDialogFragment.onitem".
     */
    public static final String ON_ITEM_ACTION = String.valueOf(CommonDialogFragment.class) + ".onitem";
    static final String EXTRA_ITEM_INDEX = String.valueOf(CommonDialogFragment.class) + ".item_index";
    public static final String EXTRA_ITEM_VALUE = String.valueOf(CommonDialogFragment.class) + ".item_value";

    public static CommonDialogCharSequenceList create(FragmentActivity activity,
                                                      List<CharSequence> items, DialogTag tag, BroadcastReceiver receiver) {
        return (CommonDialogCharSequenceList) new CommonDialogCharSequenceList().show(activity,
                new ListArgs().setItems(items), tag, receiver);
    }

    protected ArrayAdapter createAdapter(ArrayList<Spanned> items) {
        // Subclasses can override this to use another row layout; the default puts each item in
        // custom_text_1 of simple_list_item.
        return new ArrayAdapter<>(getActivity(), R.layout.simple_list_item, R.id.custom_text_1, items);
    }

    void populateList(ListView list) {
        // With no items the list is hidden and gets no click listener.
        if (getListArgs().items == null || getListArgs().items.isEmpty()) {
            list.setVisibility(View.GONE);
        } else {
            final ArrayList<Spanned> items = new ArrayList<>();
            for (String str : getListArgs().items) {
                final SpannableStringBuilder item = (SpannableStringBuilder) Html.fromHtml(str);
                // Each item is formatted the same way setupMessage formats the main message.
                ListFormatter.format(item);
                items.add(item);
            }
            list.setAdapter(createAdapter(items));
            list.setOnItemClickListener(this);
        }
    }

    protected ListArgs getListArgs() {
        return (ListArgs) args;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.common_dialog_string_list, container, false);
        final ListView list = (ListView) view.findViewById(R.id.list);
        populateList(list);
        setupMessage((TextView) view.findViewById(R.id.common_dialog_message));
        // The second message goes through the same showText rule, so it is hidden when neither a
        // text nor a resource id is set.
        showText((TextView) view.findViewById(R.id.common_dialog_message2), getListArgs().secondaryMessage,
                getListArgs().secondaryMessageResId);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes both the adapter's list and getItemTexts, because both are built from
        // items in the same order.
        broadcast(buildActionIntent(ON_ITEM_ACTION)
                .putExtra(EXTRA_ITEM_INDEX, position)
                .putExtra(EXTRA_ITEM_VALUE, getListArgs().getItemTexts().get(position)));
        // The dismissal comes after the broadcast, because onDismiss unregisters the receivers.
        dismissIfNeeded();
    }

}
