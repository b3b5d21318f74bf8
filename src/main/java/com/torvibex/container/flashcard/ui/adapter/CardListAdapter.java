/*
 * Backs a list of flashcards from its own copy of the cards, so the caller's list may change
 * without touching the rows until setCards. getView inflates the brand's row layout once per
 * recycled view, keeps its widgets in a ViewHolder and lets the brand bind text, marks and edit
 * button; the adapter itself only dims the row. Because item ids are card ids, a ListView can keep
 * checked rows by id, and getCardIds maps those ids back to cards still listed. viewMode and
 * editListener go to the brand on every bind.
 */
package com.torvibex.container.flashcard.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.flashcard.model.Flashcard;
import com.torvibex.container.flashcard.ui.FCSettingsFragment;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the flashcard list in the brand's layout; a card not selected for tests is dimmed. The
 * item id is the card id. The edit button of a card with parts reports the row to the listener.
 */
public class CardListAdapter extends BaseAdapter {

    /**
     * The position is the Integer the clicked edit button carries as its tag.
     */
    public interface CardClickListener {
        void onCardClick(Integer position, View view);
    }

    /**
     * One per row view, stored as the view's tag so a recycled row skips the findViewById calls.
     */
    public static class ViewHolder {
        public TextView front;
        public TextView back;
        public TextView level;
        public View dragHandle;
        public View learnedMark;
        public View editButton;
        public View root;
        /**
         * Refreshed on every bind from the card shown.
         */
        public Flashcard.CardType cardType;

        /** Hides the edit button; the brand shows it again for cards with parts. */
        public void reset() {
            editButton.setVisibility(View.GONE);
            // Clearing the listener as well keeps a recycled row from reporting taps for a card it
            // no longer shows.
            editButton.setOnClickListener(null);
        }
    }

    private final Context context;
    private List<Flashcard> cards;
    private CardClickListener cardClickListener;
    private FCSettingsFragment.ViewMode viewMode = FCSettingsFragment.ViewMode.NORMAL;

    /**
     * One listener for all rows: the row comes from the clicked view's tag, which must be an
     * Integer or the cast throws; with no listener set, taps do nothing.
     */
    private final View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (cardClickListener != null) {
                cardClickListener.onCardClick((Integer) v.getTag(), v);
            }
        }
    };

    public CardListAdapter(Context context, List<Flashcard> cards) {
        this.context = context;
        // A copy, so later changes to the caller's list do not reach the rows.
        this.cards = new ArrayList<Flashcard>(cards);
    }

    public void setCardClickListener(CardClickListener listener) {
        cardClickListener = listener;
    }

    public void setViewMode(FCSettingsFragment.ViewMode mode) {
        viewMode = mode;
    }

    /**
     * The adapter's own list; changes to it reach the rows only after notifyDataSetChanged.
     */
    public List<Flashcard> getCards() {
        return cards;
    }

    public Flashcard getCard(int position) {
        return cards.get(position);
    }

    public void setCards(List<Flashcard> cards) {
        this.cards = new ArrayList<Flashcard>(cards);
        notifyDataSetChanged();
    }

    /** The ids of the checked rows that are cards of this list (row ids are card ids). */
    public long[] getCardIds(long[] checkedRowIds) {
        List<Long> ids = new ArrayList<Long>();
        // Ids keep the order of checkedRowIds and those without a card are dropped: checked {7, 9}
        // with only card 9 listed gives {9}. A card id listed twice would be added once per match.
        for (long id : checkedRowIds) {
            for (Flashcard card : cards) {
                if (card.getId() == id) {
                    ids.add(id);
                }
            }
        }
        long[] result = new long[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    /** Binds the row of the position again if it is on screen. */
    public void refreshItem(int position, ListView listView) {
        // The child index counts from the first visible row: position 12 with row 10 first visible
        // is child 2. A row off screen gives an index out of range, and getChildAt returns null.
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (row != null) {
            // Rebinding into the existing row view updates that one row without redrawing the
            // whole list.
            getView(position, row, listView);
        }
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Flashcard getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return cards.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Valid only while each card id appears once in the list, since ListView keys checked rows
        // by these ids.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Passing parent with attachToRoot false gives the row the parent's layout params
            // while leaving the ListView to add it.
            convertView = LayoutInflater.from(context).inflate(BrandSpecs.getInstance().getFlashcardSettingsLayout(), parent, false);
            holder = new ViewHolder();
            holder.root = convertView;
            holder.front = (TextView) convertView.findViewById(R.id.front);
            holder.back = (TextView) convertView.findViewById(R.id.back);
            holder.level = (TextView) convertView.findViewById(R.id.level);
            holder.dragHandle = convertView.findViewById(R.id.drag_handle);
            holder.learnedMark = convertView.findViewById(R.id.learned_mark);
            holder.editButton = convertView.findViewById(R.id.edit_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Flashcard card = cards.get(position);
        holder.cardType = card.getType();
        // The flashcard dictionary is taken from the session on each bind.
        BrandSpecs.getInstance().bindFlashcardItem(context, holder, card,
                LaunchApplication.getInstance().getOrCreateSession().getDictionaries().getFlashcardDictionary(),
                viewMode, position, editListener);
        // Set after the brand binds, so it is what the row ends up with: unselected cards at 0.5
        // alpha, selected ones fully opaque.
        convertView.setAlpha(card.isSelected() ? 1f : 0.5f);
        return convertView;
    }
}
