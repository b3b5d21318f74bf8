/*
 * Hosts the flashcard home in one fragment container and carries out the menu actions that
 * FCMainFragment reports through onAction. Each action first takes the session's box and stops
 * with a dialog when it holds no cards. A test replaces the menu fragment and goes on the back
 * stack, so Back returns to the menu. The brand decides whether flashcards open, whether a quiz
 * may start and how deletion is confirmed. The editMode flag of controller feeds isMenuEnabled.
 */
package com.torvibex.container.flashcard.ui;

import android.os.Bundle;
import android.view.MenuItem;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.flashcard.FlashCardBox;
import com.torvibex.container.flashcard.model.Flashcard;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import java.util.Set;

/**
 * The flashcard home: the brand's menu (FCMainFragment); a test runs in FCQuizFragment on this
 * screen, the card list opens in FCSettingsActivity.
 */
public class FCMainActivity extends ActionBarActivity implements FCMainFragment.Listener {

    /** Edit mode hides the screen's menu until it ends. */
    public class EditModeController {
        /**
         * Read only by isMenuEnabled; false by default, so the menu starts enabled.
         */
        private boolean editMode;

        public void setEditMode(boolean editMode) {
            this.editMode = editMode;
        }
    }

    public final EditModeController controller = new EditModeController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(LaunchApplication.getCurrentProduct().getTitle());
        // Only on a fresh start: after recreation the fragment manager restores the menu fragment
        // itself, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_parent, new FCMainFragment()).commit();
        }
        // The screen is fully set up first; the dialog only appears over it when the brand
        // refuses.
        if (!BrandSpecs.getInstance().canOpenFlashcards(this)) {
            FlashCardDialogs.showCantStartDialog(this);
        }
    }

    @Override
    public ActivityKind getActivityKind() {
        return ActivityKind.FLASHCARDS;
    }

    @Override
    public boolean isMenuEnabled() {
        return !controller.editMode;
    }

    @Override
    public void onAction(FlashcardAction action) {
        final FlashCardBox box = LaunchApplication.getInstance().getOrCreateSession().saveState();
        // Checked before the switch, so settings and delete-all are refused on an empty box too.
        if (box.getCards().isEmpty()) {
            FlashCardDialogs.showEmptyDialog(this);
            return;
        }
        switch (action) {
            case BUTTON_START_TEST:
                // When the brand refuses, the action does nothing further here.
                if (BrandSpecs.getInstance().canStartQuiz(this)) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_parent, new FCQuizFragment())
                            .addToBackStack(null).commit();
                }
                break;
            case BUTTON_OPEN_SETTINGS:
                FCSettingsActivity.start(this);
                break;
            case BUTTON_DELETE_ALL:
                // The deletion runs only if the brand's confirmation calls the Runnable back; box
                // is final so the callback can use it.
                BrandSpecs.getInstance().confirmDeletion(this, new Runnable() {
                    @Override
                    public void run() {
                        Set<Flashcard> cards = box.getCards();
                        // deleteCards takes an array of ids, filled in the set's iteration order;
                        // three cards fill ids[0] to ids[2].
                        long[] ids = new long[cards.size()];
                        int i = 0;
                        for (Flashcard card : cards) {
                            ids[i++] = card.getId();
                        }
                        box.deleteCards(ids);
                        // Saved straight after, so the emptied box persists.
                        box.save();
                    }
                });
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like Back, so during a quiz it returns to the menu; while input is blocked it
        // falls through to the default handling.
        if (item.getItemId() == android.R.id.home && !isInputBlocked()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
