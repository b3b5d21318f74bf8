/*
 * Base for the toolbar of per-word action buttons shown with a translation. The constructor looks
 * up nine image buttons in the root view and gives each one the shared click listener. Subclasses
 * provide the title and the button states, while the base blocks, shows or hides the buttons that
 * getButtons lists. updateVisibility hides the whole root when none of those buttons is visible.
 */
package com.torvibex.dictionary.fragment.search;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;

import java.util.Arrays;
import java.util.List;

public abstract class TranslationToolbar {

    public final View root;

    final ActionBarActivity activity;

    public final ImageView flashcardButton;

    public final ImageView spellingButton;

    public final ImageView notesButton;

    public final ImageView morphoButton;

    public final ImageView hideButton;

    public final ImageView switchButton;

    public final ImageView pronounceButton;

    public final ImageView voiceButton;

    public final ImageView favoritesButton;

    /**
     * Each button without a tag gets its own view id as tag, and a button that already has a tag
     * keeps it.
     */
    TranslationToolbar(ActionBarActivity activity, View root, WebView webView, View.OnClickListener listener) {
        this.activity = activity;
        this.root = root;
        morphoButton = (ImageView) findButton(R.id.morpho);
        morphoButton.setOnClickListener(listener);
        if (morphoButton.getTag() == null) {
            morphoButton.setTag(morphoButton.getId());
        }
        hideButton = (ImageView) findButton(R.id.hideblock);
        hideButton.setOnClickListener(listener);
        if (hideButton.getTag() == null) {
            hideButton.setTag(hideButton.getId());
        }
        switchButton = (ImageView) findButton(R.id.switchblock);
        switchButton.setOnClickListener(listener);
        if (switchButton.getTag() == null) {
            switchButton.setTag(switchButton.getId());
        }
        pronounceButton = (ImageView) findButton(R.id.pract_pron);
        // Pronounce is the one button allowed to be missing. Every other button is used at once
        // and throws NullPointerException if neither its id nor its tag finds it.
        if (pronounceButton != null) {
            pronounceButton.setOnClickListener(listener);
            if (pronounceButton.getTag() == null) {
                pronounceButton.setTag(pronounceButton.getId());
            }
        }
        voiceButton = (ImageView) findButton(R.id.voice);
        voiceButton.setOnClickListener(listener);
        if (voiceButton.getTag() == null) {
            voiceButton.setTag(voiceButton.getId());
        }
        favoritesButton = (ImageView) findButton(R.id.favorites);
        favoritesButton.setOnClickListener(listener);
        if (favoritesButton.getTag() == null) {
            favoritesButton.setTag(favoritesButton.getId());
        }
        flashcardButton = (ImageView) findButton(R.id.add_or_remove_flashcard);
        flashcardButton.setOnClickListener(listener);
        if (flashcardButton.getTag() == null) {
            flashcardButton.setTag(flashcardButton.getId());
        }
        spellingButton = (ImageView) findButton(R.id.add_or_remove_spelling);
        spellingButton.setOnClickListener(listener);
        if (spellingButton.getTag() == null) {
            spellingButton.setTag(spellingButton.getId());
        }
        notesButton = (ImageView) findButton(R.id.yes_or_no_notes);
        notesButton.setOnClickListener(listener);
        if (notesButton.getTag() == null) {
            notesButton.setTag(notesButton.getId());
        }
    }

    <T> T findButton(int id) {
        // Falls back to a view whose tag equals the id. The cast is unchecked, so a view of the
        // wrong type fails at the caller's assignment rather than here.
        View result = root.findViewById(id);
        if (result == null) {
            result = root.findViewWithTag(id);
        }
        return (T) result;
    }

    /**
     * notesButton is not in this list, so blocking, visibility changes and hasVisibleButton do not
     * touch it. pronounceButton may be null, which is why the callers check each entry.
     */
    List<View> getButtons() {
        return Arrays.asList(
                morphoButton, hideButton, switchButton,
                voiceButton, favoritesButton, flashcardButton,
                spellingButton, pronounceButton
        );
    }

    /**
     * Only removes or restores clickability; the buttons stay visible and enabled.
     */
    public void setBlocked(boolean blocked) {
        for (View button : getButtons()) {
            if (button != null) {
                button.setClickable(!blocked);
            }
        }
    }

    public abstract String getTitle();

    public void setButtonsVisibility(int visibility) {
        for (View button : getButtons()) {
            if (button != null) {
                button.setVisibility(visibility);
            }
        }
    }

    public abstract void setTranslationMode(boolean hasFulText);

    public void hide() {
        root.setVisibility(View.GONE);
    }

    public abstract void setFlashcardMode(boolean favoritesMode);

    public abstract void setFavoriteState(boolean favorite);

    /**
     * Stops at the first listed button that is visible; null entries count as not visible.
     */
    boolean hasVisibleButton() {
        boolean hasVisible = false;
        List<View> buttons = getButtons();
        for (View button : buttons) {
            if (button != null && button.getVisibility() == View.VISIBLE) {
                hasVisible = true;
                break;
            }
        }
        return hasVisible;
    }

    /**
     * Shows the root when at least one listed button is VISIBLE; if all eight are GONE, INVISIBLE
     * or null, the root goes GONE.
     */
    public void updateVisibility() {
        if (hasVisibleButton()) {
            root.setVisibility(View.VISIBLE);
        } else {
            hide();
        }
    }

    public abstract void setNotesState(boolean hasMark);

    public abstract void setPronounceState(boolean hasPronMark);

    public abstract void setVoiceState(boolean hasRecord);
}
