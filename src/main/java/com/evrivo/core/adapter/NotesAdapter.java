/*
 * Lists every saved note as the word item it belongs to, sorted by item text. Each row shows the
 * note's text under the word and, where notes can be shown, a flag or word-text marker for the
 * language pair. Notes come from the notes store and are resolved to word items by selecting each
 * note's list in the dictionary, after which the dictionary's previous list path is restored. Any
 * notifyDataSetChanged reloads everything on the UI thread before observers are told, so changes
 * made through clearNotes or deleteNote show up only after that call.
 */
package com.evrivo.core.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.notes.Note;
import com.torvibex.container.notes.NotesStore;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.ListPath;
import com.evrivo.core.WordItem;
import com.evrivo.core.WordItemListener;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotesAdapter extends DictionaryAdapter {

    /**
     * notes keeps store order while items is sorted, so the two lists are not index-aligned; a
     * note is therefore found by its list id and global id.
     */
    private List<Note> notes;
    private List<WordItem> items;

    /**
     * Orders items by String.compareTo on their text, which is case-sensitive, so for ASCII text
     * uppercase letters come before lowercase ones.
     */
    private final Comparator<WordItem> noteComparator = new Comparator() {
        @Override
        public int compare(Object o, Object o2) {
            return compareByText((WordItem) o, (WordItem) o2);
        }

        public int compareByText(WordItem o1, WordItem o2) {
            return o1.getText().compareTo(o2.getText());
        }
    };

    public NotesAdapter(ActionBarActivity activity, Dictionary d) throws SQLException {
        super(activity, d);
        loadNotes(activity, d);
    }

    private Note findNote(WordItem item) {
        // Linear search that matches the note's global id to the item's word index and compares
        // the list ids; it returns null when no note matches.
        for (Note noteItem : notes)
            if (noteItem.getGlobalId() == item.getWordIndex() && noteItem.getListId() == item.getListId())
                return noteItem;
        return null;
    }

    private void loadNotes(Context context, Dictionary dictionary) throws SQLException {
        List<Note> loaded = NotesStore.getHelper(context).getDao().getAllNotes();
        // getAllNotes returns null when the query fails; the lists loaded before are kept then.
        if (loaded == null && notes != null) {
            return;
        }
        // The old lists are emptied before the new ones replace them; when the load fails and
        // nothing was loaded before, notes stays null and items ends up empty.
        clearAll(notes, items);
        notes = loaded;
        items = new ArrayList<WordItem>();
        if (notes != null && !notes.isEmpty()) {
            fillItems(dictionary, notes);
        }
        Collections.sort(items, noteComparator);
    }

    @Override
    public WordItem getWordItem(int position) {
        return items.get(position);
    }

    @Override
    public WordItemListener getItemListener() {
        // Rows from this adapter carry no item listener.
        return null;
    }

    @Override
    public void bindView(int position, ItemViewHolder holder, WordItem item) {
        Context context = LaunchApplication.getInstance().getApplicationContext();
        ColorStateList color = BrandSpecs.getInstance().getItemTextColor(item, context);
        // The brand item color wins, and the list label color is the fallback.
        if(color != null)
            holder.textView.setTextColor(color);
        else
            holder.textView.setTextColor(BrandSpecs.getInstance().getListLabelColor(item, context));
        holder.textView.setText(BrandSpecs.getInstance().getItemSpan(item, context, null));
        holder.textView.setVisibility(View.VISIBLE);

        // The note line is always shown and both icons and text1 are hidden; the block below may
        // show one of them again for the language pair.
        showNote(holder.text2View, item);
        holder.text2View.setVisibility(View.VISIBLE);
        holder.rightIconView.setVisibility(View.GONE);
        holder.leftIconView.setVisibility(View.GONE);
        holder.text1View.setVisibility(View.GONE);

        if (canShowNotes() && item.getLangPair() != null) {
            if(BrandSpecs.getInstance().usesFlagIcons()) {
                ImageView iconView = BrandSpecs.getInstance().getRightIconView(holder);
                // The flag drawable is looked up by name from the short key of the pair's first
                // language; getIdentifier yields 0 when no such drawable exists.
                String resName = "flag_history_" + item.getLangPair().getFirst().getShortKey();
                int resId = LaunchApplication.getAppResources().getIdentifier(resName, "drawable", LaunchApplication.getInstance().getPackageName());
                iconView.setImageResource(resId);
                // The long language code is set as the content description for accessibility.
                iconView.setContentDescription(item.getLangPair().getLongCode());
                iconView.setVisibility(View.VISIBLE);
            } else {
                holder.text1View.setText(BrandSpecs.getInstance().getWordText(item));
                holder.text1View.setContentDescription(item.getLangPair().getLongCode());
                holder.text1View.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showNote(TextView textView, WordItem item) {
        try {
            Note note = findNote(item);
            if (note != null) {
                // Shows the label from the string resource named note, then a colon and the note's
                // content text.
                String message = String.format("%s: %s", ResourceHelper.getStringByName("note"), note.getContentText());
                textView.setText(message);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void fillItems(Dictionary d, List<Note> list) {
        // Captures the dictionary's current list path so that selecting each note's list does not
        // leave the dictionary elsewhere; the path is restored after the loop.
        final ListPath id = ListPath.create(d);
        for (Note item : list) {
            d.selectList(item.getListId());
            items.add(d.getWordItemAt(item.getListId(), item.getGlobalId()));
        }
        id.restore();
    }

    private void clearAll(Collection... collections) {
        for (Collection collection : collections)
            if (collection != null)
                collection.clear();
    }

    public void clearNotes(Context context) {
        // Only the store changes here; the shown list keeps its items until notifyDataSetChanged
        // reloads them.
        try {
            NotesStore.getHelper(context).getDao().deleteAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteNote(Context context, WordItem item) {
        try {
            // As with clearNotes, the list is not reloaded here.
            NotesStore.getHelper(context).getDao().delete(findNote(item));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private boolean canShowNotes() {
        // Language markers need a dictionary product, notes not disabled by the brand, and a
        // secondary dictionary.
        return DictionaryManager2.ProductType.current().isDictionary()
                && !BrandSpecs.getInstance().isNotesDisabled()
                && dictionary.hasSecondaryDictionary();
    }

    @Override
    protected View createView() {
        return inflater.inflate(R.layout.list_item_notes, null);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getWordItem(position);
    }

    @Override
    public void notifyDataSetChanged() {
        // The reload and the notification run together on the UI thread, so observers see the
        // reloaded items; if the query throws, loadNotes returns before clearing anything and the
        // previous lists stay.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    loadNotes(activity, dictionary);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                NotesAdapter.super.notifyDataSetChanged();
            }
        };
        activity.runOnUiThread(r);
    }
}
