/*
 * Lets the user choose which parts of one flashcard take part in tests, in a multiple-choice list
 * whose taps write straight into the part objects. start launches it with the card id; onCreate
 * takes the box from the session, gets the card through loadCard and closes at once when there is
 * none. Nothing is saved until storeCard runs on pause. Subclasses change where the card comes
 * from and how it is stored by overriding loadCard and storeCard. The popup form also builds its
 * list through createPartsList.
 */
package com.torvibex.container.flashcard.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.flashcard.FlashCardBox;
import com.torvibex.container.flashcard.model.Flashcard;
import com.torvibex.dictionary.LaunchApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits one card: which of its parts (front - back) take part in tests. The box is saved when the
 * screen pauses; the caller reloads its list on request code 42.
 */
public class FCDetailSettingsActivity extends ActionBarActivity {

    /**
     * The id travels as the "card_id" extra, which loadCard reads back with -1 as the default.
     */
    public static void start(Activity activity, long cardId) {
        activity.startActivityForResult(new Intent(activity, FCDetailSettingsActivity.class).putExtra("card_id", cardId), 42);
    }

    /**
     * Set in onCreate before loadCard runs, so overrides of loadCard may read it.
     */
    protected FlashCardBox box;
    protected Flashcard card;

    /** The card shown: the one of the id. */
    protected Flashcard loadCard() {
        // Without the extra the lookup uses id -1; an empty result gives null, and onCreate then
        // finishes the screen.
        List<Flashcard> found = box.findFlashcards(new long[]{getIntent().getLongExtra("card_id", -1)});
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The toggles already changed the card objects in place, so saving the box is all this version
     * needs to do.
     */
    protected void storeCard() {
        box.save();
    }

    /** A list of the card's parts, checked = selected for tests; a tap toggles the part. */
    static ListView createPartsList(Context context, Flashcard card) {
        // List positions match the indices of parts one to one, which both setItemChecked and the
        // click listener rely on.
        final List<Flashcard> parts = card.getParts();
        List<String> labels = new ArrayList<String>();
        for (Flashcard part : parts) {
            // A part with an empty back shows its front alone, for example "run" rather than "run
            // - ".
            labels.add(TextUtils.isEmpty(part.getBack()) ? part.getFront() : part.getFront() + " - " + part.getBack());
        }
        final ListView list = new ListView(context);
        // In this mode the ListView flips a row's check state before it calls the click listener,
        // so the listener reads the new state.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i = 0; i < parts.size(); i++) {
            // Seeds the check marks from the stored flags; without this every row would start
            // unchecked.
            list.setItemChecked(i, parts.get(i).isSelected());
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                parts.get(position).setSelected(list.isItemChecked(position));
            }
        });
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        box = LaunchApplication.getInstance().getOrCreateSession().saveState();
        card = loadCard();
        // A missing card ends the screen before any view is set, and onPause's null check keeps
        // storeCard from running.
        if (card == null) {
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(card.getFront());
        // The list is the whole content view; no layout resource is used.
        setContentView(createPartsList(this, card));
    }

    @Override
    protected void onPause() {
        // Storing on every pause, not only on finish, keeps the toggles when the screen goes to
        // the background.
        super.onPause();
        if (card != null) {
            storeCard();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up simply finishes this screen, returning to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
