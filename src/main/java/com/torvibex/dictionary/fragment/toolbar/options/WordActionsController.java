/*
 * Decides which word actions a translation screen offers, both as toolbar buttons and as menu
 * items, from the current WordItem, the BrandSpecs settings and the state held by the
 * ActionBarHost. updateBlocks drives the toolbar path by calling one update method per button.
 * Each of those sets the button's visibility and, when it is shown, swaps the view id and icon
 * state between an add and a remove variant. updateMenu walks a Menu and shows or hides each item
 * through can-style checks that repeat the toolbar rules. The switch-block expand/collapse choice
 * arrives as JSON in updateSwitchBlock and updateSwitchMenu, and the menu side keeps its last
 * result in two static flags shared by every instance.
 */
package com.torvibex.dictionary.fragment.toolbar.options;

import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.FeatureFlags;
import com.torvibex.container.catalog.GameType;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.download.DownloadTask;
import com.torvibex.container.flashcard.model.Flashcard;
import com.torvibex.container.notes.NotesStore;
import com.torvibex.container.evrivo_games.GameCompatibility;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.ShareActivity;
import com.torvibex.dictionary.StartTranslateActivity;
import com.torvibex.dictionary.TranslationFragment;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.dictionary.fragment.search.ActionBarHost;
import com.torvibex.dictionary.fragment.search.ToolbarManager;
import com.torvibex.dictionary.fragment.search.TranslationToolbar;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.db.FavoritesStore;
import com.evrivo.core.db.SpellStatistics;
import com.evrivo.translation.ArticleView;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONObject;

public class WordActionsController {

    /**
     * Last expand/collapse result computed by updateSwitchMenu. Being static, it is shared by
     * every controller, and a call with null JSON reapplies these values instead of recomputing
     * them. Both start false, so the switch items stay hidden until a JSON state has been
     * processed.
     */
    private static volatile boolean expandEnabled = false;
    private static volatile boolean collapseEnabled = false;

    /**
     * Source of the engine, translation view, favorites store, flag, pair and tab listener; every
     * check reads these fresh from the host rather than caching them.
     */
    private final ActionBarHost host;

    public WordActionsController(ActionBarHost host) {
        this.host = host;
    }

    /**
     * Takes the switch states BrandSpecs parses from the JSON and requires exactly one; zero or
     * several states throw UnsupportedOperationException, which propagates out of both switch
     * methods below.
     */
    public static BrandSpecs.SwitchBlockState parseSwitch(JSONObject json) {
        List<BrandSpecs.SwitchBlockState> states = BrandSpecs.getInstance().parseSwitchStates(json);
        if (states.size() != 1)
            throw new UnsupportedOperationException("Only one switch supported.");
        return states.get(0);
    }

    /**
     * Shows the favorites button only on non-handheld layouts, for an editable article whose entry
     * resolves to a word. It returns that resolved word so updateFlashcards can key its saved-card
     * lookup on it; on handheld the lookup is skipped and null is returned.
     */
    private WordItem updateFavorites(final TranslationToolbar toolbar, boolean isHandheld,
                                     WordItem currentWord, final FavoritesStore favoritesStore) {
        // enable or disable "add to favorites" button
        WordItem spellWord = null;

        if (! isHandheld)
            spellWord = host.getEngine().resolveItem(host.getEngine().lookupItem(currentWord));

        toolbar.favoritesButton.setVisibility(!isHandheld && favoritesStore != null
                && !currentWord.isReadOnly() && currentWord.isArticle() && spellWord != null
                && BrandSpecs.getInstance().isFavoritesEnabled() ? View.VISIBLE : View.GONE);

        if (toolbar.favoritesButton.getVisibility() == View.VISIBLE) {
            // The button is in add mode unless favorites mode 0 is active and the word is already
            // stored; any other mode always offers add. The visibility test above guarantees
            // favoritesStore is non-null here.
            boolean isAdd = !(BrandSpecs.getInstance().getFavoritesMode() == 0 && favoritesStore.containsWord(spellWord));

            toolbar.setFavoriteState(isAdd);
            // The view id is how a click is later told apart as add or remove, so the id and the
            // icon state must stay paired.
            toolbar.favoritesButton.setId(isAdd ? R.id.favorites_add : R.id.favorites_del);
            toolbar.favoritesButton.setClickable(true);
        }

        return spellWord;
    }

    /**
     * Enabled and visible are tied together, so a hidden item cannot still be triggered.
     */
    private void setItemVisible(MenuItem item, boolean visible) {
        item.setEnabled(visible);
        item.setVisible(visible);
    }

    /**
     * Applies the same eligibility rule as isFlashcardEligible, then picks add or remove mode from
     * the saved-card state of spellWord, the word resolved by updateFavorites.
     */
    private void updateFlashcards(final TranslationToolbar toolbar, boolean isHandheld, WordItem currentWord,
                                  WordItem spellWord, final TranslationFragment.TranslationCallbacks tabListener) {
        boolean isEnabled = isFlashcardsEnabled(isHandheld, currentWord);

        // The card type comes from the card links of the article shown in the translation view.
        Flashcard.CardType current = BrandSpecs.getInstance().getCardType(host.getTranslation().getTranslationCallback().getFlashCardLinks());
        isEnabled &= BrandSpecs.getInstance().isFlashcardsEnabled()
                && (current == Flashcard.CardType.MANY_CARDS_FOR_ARTICLE || currentWord.isArticle());
        // With a tab listener present the button appears only in compact layout; without one, the
        // earlier checks decide alone.
        if (isEnabled && tabListener != null)
            isEnabled = tabListener.isCompactLayout();
        toolbar.flashcardButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        if (isEnabled) {
            // A MANY_CARDS_FOR_ARTICLE type always stays in add mode. Any other type switches to
            // remove only when a saved card for this word and type exists and is active. Example:
            // a different card type, saved and active, gives isAdd false and the flashcards_del
            // id.
            boolean isAdd = !(current != Flashcard.CardType.MANY_CARDS_FOR_ARTICLE &&
                    host.getEngine().saveState().contains(spellWord, current) &&
                    host.getEngine().saveState().get(spellWord, current).isActive());
            toolbar.setNotesState(isAdd);
            toolbar.flashcardButton.setId(isAdd ? R.id.flashcards_add : R.id.flashcards_del);
            toolbar.flashcardButton.setClickable(true);
        }
    }

    private void updateHideblock(final TranslationToolbar toolbar, boolean isHandheld,
                                 WordItem currentWord, Boolean isShowing) {
        // A null isShowing means no hide state is known and hides the button. The null check also
        // keeps the unboxing of isShowing below from failing, since that code runs only when the
        // button is visible.
        boolean isEnabled = !isHandheld && isShowing != null && !currentWord.isReadOnly();
        isEnabled &= BrandSpecs.getInstance().isHideSettingsEnabled();
        toolbar.hideButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        if (toolbar.hideButton.getVisibility() == View.VISIBLE) {
            toolbar.setTranslationMode(isShowing);
            // True isShowing gives the expand id, false the collapse id.
            toolbar.hideButton.setId(isShowing ? R.id.hideblock_expand : R.id.hideblock_collapse);
            toolbar.hideButton.setClickable(true);
        }
    }

    /**
     * The button shows when spelling is enabled, the word is editable and its language is
     * spellable. The language must have dictionary data, and Chinese additionally needs the
     * isHandheld argument to be true.
     */
    private void updateSpelling(TranslationToolbar toolbar, boolean isHandheld,
                                SpellStatistics language, WordItem currentWord) {
        if (BrandSpecs.getInstance().isSpellingEnabled()) {
            LanguageSettings language1 = currentWord.getLangPair().getFirst();
            // Read as not((Chinese and not isHandheld) or no data). Example: a Chinese word with
            // data and isHandheld false gives spellableLang false and a hidden button; the same
            // word with isHandheld true is spellable.
            boolean spellableLang = !(language1.code.equals(LanguageSettings.Chinese.code)
                    && !isHandheld || !hasDictionaryData(currentWord));
            boolean hasVoice = GameType.LANGUAGES.contains(language1.code) && spellableLang;
            if (hasVoice) {
                // Remove mode applies only when the statistics already hold the word and it is
                // selected; otherwise the button is in add mode.
                boolean isPronounceAdd = language.hasWord(currentWord) && language.isItemSelected(currentWord);

                // setPronounceState receives true for add mode, while isPronounceAdd true means
                // the word is already present and leads to spelling_del.
                toolbar.setPronounceState(!isPronounceAdd);
                toolbar.spellingButton.setId(
                        isPronounceAdd ? R.id.spelling_del : R.id.spelling_add
                );
                toolbar.spellingButton.setClickable(true);
            }

            toolbar.spellingButton.setVisibility(
                    !spellableLang || currentWord.isReadOnly() ? View.GONE : View.VISIBLE
            );
        } else {
            toolbar.spellingButton.setVisibility(View.GONE);
        }
    }

    /**
     * Static check that needs no controller. StartTranslateActivity only needs a paired first
     * dictionary, ShareActivity and WordsActivity also need the manager's product type to be a
     * dictionary, and any other activity, null included, gets false.
     */
    public static boolean canUseNotes(ActionBarActivity activity,
                                      Dictionary first, DictionaryManager2 manager) {
        boolean canUseNotes;

        if (activity instanceof StartTranslateActivity) {
            canUseNotes = first.isPairedDictionary();
        } else if (activity instanceof ShareActivity || activity instanceof WordsActivity) {
            // Only dictionary products with both directions qualify here.
            boolean selectionOK = manager.getProductType().isDictionary();
            canUseNotes = selectionOK && first.isPairedDictionary();
        } else {
            canUseNotes = false;
        }

        return canUseNotes;
    }

    /**
     * Sets the voice button from canShowMorpho and returns the same value, so updateBlocks can
     * pass it on to the spelling step.
     */
    private boolean updateMorpho(TranslationToolbar toolbar, boolean isHandheld,
                                 WordItem currentWord, Pair<Integer, Integer> pair) {
        // enable or disable "voice" button
        toolbar.voiceButton.setClickable(true);
        boolean isVoice = canShowMorpho(isHandheld, currentWord, pair);
        toolbar.voiceButton.setVisibility(isVoice ? View.VISIBLE : View.GONE);
        return isVoice;
    }

    /**
     * Any SQLException is printed and reported as no note, so a database failure shows the
     * add-note menu item rather than the remove one.
     */
    private boolean hasNoteIfEnabled(WordItem currentWord) {
        boolean isNote = false;
        try {
            if (BrandSpecs.getInstance().isNotesEnabled()) {
                isNote = isInNotebook(currentWord);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return isNote;
    }

    /**
     * Keeps isAdd false when the item is not eligible. Otherwise add is offered for
     * MANY_CARDS_FOR_ARTICLE, for a word with no saved card of this type, or for one whose saved
     * card is inactive: the negation of the remove test in updateFlashcards.
     */
    private boolean canAddFlashcard(WordItem currentWord, Flashcard.CardType current, boolean isAdd) {
        isAdd = isAdd && (current == Flashcard.CardType.MANY_CARDS_FOR_ARTICLE ||
                !host.getEngine().saveState().contains(currentWord, current) ||
                !host.getEngine().saveState().get(currentWord, current).isActive());
        return isAdd;
    }

    /**
     * True when the word has a spelling and the statistics hold it as selected; updateMenu uses
     * this to choose spelling_del over spelling_add.
     */
    private boolean canCheckSpelling(WordItem currentWord, SpellStatistics language) {
        return currentWord.getSpelling() != null && language.hasWord(currentWord)
                && language.isItemSelected(currentWord);
    }

    /**
     * Chinese words need isVoice, the canShowMorpho result, while other languages need only the
     * spelling flag and dictionary data.
     */
    private boolean canSpell(WordItem currentWord, boolean isVoice) {
        LanguageSettings language1 = currentWord.getLangPair().getFirst();
        return BrandSpecs.getInstance().isSpellingEnabled() &&
                (!language1.code.equals(LanguageSettings.Chinese.code) || isVoice)
                && hasDictionaryData(currentWord);
    }

    /**
     * In updateMenu the word passed here is the resolved one, which is null on handheld. The
     * leading isAdd test short-circuits, so containsWord is reached only after canFavorite has
     * confirmed a non-null store and word.
     */
    private boolean isNotInFavorites(WordItem currentWord, boolean isAdd, FavoritesStore model) {
        isAdd = isAdd && !(BrandSpecs.getInstance().getFavoritesMode() == 0 && model.containsWord(currentWord));
        return isAdd;
    }

    /**
     * Menu counterpart of updateAddWord's visibility rule. A non-null host.getSize() is enough on
     * its own; otherwise BrandSpecs decides whether morphology is available for this word.
     */
    private boolean canShowAddWord(boolean isHandheld, WordItem currentWord) {
        return !isHandheld && currentWord.hasMorphology() && FeatureFlags.isMorphologyEnabled(LaunchApplication.getInstance())
                && currentWord.isArticle()
                && !host.getEngine().isDictionaryLocked(host.getEngine().lookupItem(currentWord).getDictionaryId())
                && !currentWord.isReadOnly()
                && (host.getSize() != null
                || BrandSpecs.getInstance().isMorphoAvailable(currentWord, host.getEngine()));
    }

    /**
     * Needs either a pair from the host, or a sound index other than -1 together with sound. It
     * also needs an unlocked dictionary for the word's entry, voice not disabled by the brand, and
     * an editable article on a non-handheld layout.
     */
    private boolean canShowMorpho(boolean isHandheld,
                                  WordItem currentWord, Pair<Integer, Integer> pair) {
        return !isHandheld && (pair != null
                || currentWord.getSoundIndex() != -1 && currentWord.hasSound()) && currentWord.isArticle()
                && !host.getEngine().isDictionaryLocked(host.getEngine().lookupItem(currentWord).getDictionaryId())
                && !BrandSpecs.getInstance().isVoiceDisabled()
                && !currentWord.isReadOnly();
    }

    /**
     * Same rule as the visibility part of updateFlashcards, used on the menu path.
     */
    private boolean isFlashcardEligible(boolean isHandheld, WordItem currentWord,
                                        Flashcard.CardType current,
                                        TranslationFragment.TranslationCallbacks tabListener) {
        boolean isFlashcards = isFlashcardsEnabled(isHandheld, currentWord);

        isFlashcards &= BrandSpecs.getInstance().isFlashcardsEnabled()
                && (current == Flashcard.CardType.MANY_CARDS_FOR_ARTICLE || currentWord.isArticle());
        if (isFlashcards && tabListener != null)
            isFlashcards = tabListener.isCompactLayout();
        return isFlashcards;
    }

    /**
     * Same condition as the favorites button visibility in updateFavorites; a null spellWord, as
     * on handheld, rules favorites out.
     */
    private boolean canFavorite(boolean isHandheld, WordItem currentWord, WordItem spellWord,
                                FavoritesStore favoritesStore) {
        boolean isFavorites = !isHandheld &&
                favoritesStore != null && BrandSpecs.getInstance().isFavoritesEnabled()
                && currentWord.isArticle() && !currentWord.isReadOnly() && spellWord != null;
        return isFavorites;
    }

    /**
     * The flag must be non-null, which lets updateMenu unbox host.getFlag() after this check
     * without failing.
     */
    private boolean canShowHideblock(boolean isHandheld, Boolean flag) {
        return BrandSpecs.getInstance().isHideSettingsEnabled() && !isHandheld && flag != null;
    }

    /**
     * Asks the translation view for switch-state info for the tablet icon, then can only hide the
     * switch button here; making it visible is left to updateSwitchBlock.
     */
    private void updateTabletIcon(TranslationToolbar toolbar, boolean isHandheld, WordItem currentWord) {
        host.getTranslation().requestSwitchStateInfo(
                ToolbarManager.buildActionJson("icon_tablet", isHandheld, toolbar.getTitle())
        );

        if (currentWord.isReadOnly() || !currentWord.hasSwitchBlocks() ||
                !BrandSpecs.getInstance().isSwitchEnabled())
            toolbar.switchButton.setVisibility(View.GONE);
    }

    private boolean isInNotebook(WordItem currentWord) throws SQLException {
        // Looks the note up by the word's id together with its list id.
        return NotesStore.getHelper(
                host.getHostActivity()
        ).getDao().hasNote(currentWord.getWordId(), currentWord.getListId());
    }

    /**
     * The same rule updateVoiceButton uses for the toolbar pronounce button.
     */
    private boolean canPracticePron(boolean isHandheld, WordItem currentWord) {
        return !isHandheld && BrandSpecs.getInstance().canPracticePronunciation(currentWord) && currentWord.isArticle();
    }

    private void updateAddWord(TranslationToolbar toolbar, boolean isHandheld, WordItem currentWord) {
        // enable or disable "morpho" button
        toolbar.morphoButton.setClickable(true);
        // Same conditions as canShowAddWord, applied directly to the morpho button's visibility.
        toolbar.morphoButton.setVisibility(!isHandheld && currentWord.hasMorphology()
                && FeatureFlags.isMorphologyEnabled(LaunchApplication.getInstance()) && currentWord.isArticle()
                && !host.getEngine().isDictionaryLocked(host.getEngine().lookupItem(currentWord).getDictionaryId())
                && !currentWord.isReadOnly()
                && (host.getSize() != null
                || BrandSpecs.getInstance().isMorphoAvailable(currentWord, host.getEngine()))
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Decides whether the word's source language has usable data. The language must be in
     * GameType.LANGUAGES and supported per GameCompatibility, checked through its catalog item or,
     * when the product has none, by language code. Chinese then qualifies at once; other languages
     * need a download with a file that supports the word.
     */
    private boolean hasDictionaryData(WordItem currentWord) {
        LanguageSettings selected = currentWord.getLangPair().getFirst();
        boolean hasVoice =  false;
        if (GameType.LANGUAGES.contains(selected.code)) {
            CatalogItem gameItem = Product2.findForLanguage(LaunchApplication.getCurrentProduct(), selected.code);
            if ((gameItem == null && GameCompatibility.isLanguageSupported(
                    LaunchApplication.getInstance(), selected.code)) || gameItem != null &&
                    GameCompatibility.isItemSupported(LaunchApplication.getInstance(), gameItem)) {
                hasVoice |= selected.code.equals(LanguageSettings.Chinese.code);
                if (!hasVoice) {
                    for (DownloadTask t : host.getEngine().getDictionaries().getDownloads()) {
                        // Downloads without a file are skipped before they are asked whether they
                        // support the word.
                        if (t.getFile() == null)
                            continue;
                        if (t.supports(currentWord)) {
                            hasVoice = true;
                            break;
                        }
                    }
                }
            }
        }
        return hasVoice;
    }

    /**
     * Base flashcard gate shared by both paths: the brand flag, a non-handheld layout, the current
     * product type allowing dictionaries, and an editable word.
     */
    private boolean isFlashcardsEnabled(boolean isHandheld, WordItem currentWord) {
        return BrandSpecs.getInstance().isFlashcardsEnabled() && !isHandheld &&
                DictionaryManager2.ProductType.current().isDictionaryEnabled() && !currentWord.isReadOnly();
    }

    // enable or disable "add note" button
    private void updateNoteButton(TranslationToolbar toolbar, boolean isHandheld, WordItem currentWord) {
        boolean isEnabled = true;
        try {
            isEnabled &= BrandSpecs.getInstance().isNotesEnabled() && !isHandheld
                    && !currentWord.isReadOnly();
            // Visibility is set before the database query, so if isInNotebook throws, the button
            // stays visible with its previous id and icon state.
            toolbar.notesButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
            if (isEnabled) {
                toolbar.notesButton.setClickable(true);
                // toggle note icon state
                boolean isNote = isInNotebook(currentWord);
                toolbar.notesButton.setId(
                        isNote ? R.id.note_yes : R.id.note_no
                );
                // setVoiceState is given the note flag here.
                toolbar.setVoiceState(isNote);
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
    }

    private void updateVoiceButton(TranslationToolbar toolbar, boolean isHandheld, WordItem currentWord) {
        // A null pronounceButton is skipped entirely.
        if (toolbar.pronounceButton != null) {
            toolbar.pronounceButton.setClickable(true);
            toolbar.pronounceButton.setVisibility(!isHandheld && BrandSpecs.getInstance().canPracticePronunciation(currentWord)
                    && currentWord.isArticle() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Computes every rule once before walking the menu, then maps each known item id to its
     * condition; ids not listed keep their current state. A null word leaves the whole menu
     * unchanged.
     */
    public void updateMenu(Menu menu, boolean isHandheld, final WordItem currentWord) {
        if (currentWord == null)
            return;

        // The resolved word, left null on handheld. The favorites and flashcard-add checks use it,
        // and each of those is guarded by a test that is false on handheld.
        WordItem context = null;
        if (! isHandheld)
            context = host.getEngine().resolveItem(host.getEngine().lookupItem(currentWord));

        Flashcard.CardType type = BrandSpecs.getInstance().getCardType(host.getTranslation().getTranslationCallback().getFlashCardLinks());

        boolean isVoice = canShowMorpho(isHandheld, currentWord, host.getPair());
        boolean isHideblock = canShowHideblock(isHandheld, host.getFlag());
        boolean isFavorites = canFavorite(isHandheld, currentWord, context, host.getTranslationModel());
        boolean isAdd = isNotInFavorites(context, isFavorites, host.getTranslationModel());
        boolean isFlashcards = isFlashcardEligible(isHandheld, currentWord, type, host.getTabListener());
        boolean isFlashcardAdd = canAddFlashcard(context, type, isFlashcards);
        boolean isCheck = canCheckSpelling(currentWord, host.getLanguage());
        boolean isPronounce = canSpell(currentWord, isVoice);
        boolean isNote = hasNoteIfEnabled(currentWord);
        boolean isNoteSupported = BrandSpecs.getInstance().isNotesEnabled() && !currentWord.isReadOnly();

        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            switch (item.getItemId()) {
                case R.id.pract_pron:
                    setItemVisible(item, canPracticePron(isHandheld, currentWord));
                    break;
                case R.id.morpho:
                    setItemVisible(item, canShowAddWord(isHandheld, currentWord));
                    break;
                case R.id.voice:
                    setItemVisible(item, isVoice);
                    break;
                case R.id.hideblock_expand:
                    // isHideblock has already ensured the flag is non-null, so unboxing it here
                    // cannot fail.
                    setItemVisible(item, isHideblock && host.getFlag());
                    break;
                case R.id.hideblock_collapse:
                    setItemVisible(item, isHideblock && !host.getFlag());
                    break;
                case R.id.switchblock_expand:
                    // Both switch items reapply the last stored flags with null JSON and request
                    // fresh state info, so a menu holding both ids does this twice.
                    updateSwitchMenu(menu, null);
                    host.getTranslation().requestSwitchStateInfo(
                            ToolbarManager.buildActionJson("icons_handheld",
                                    isHandheld, null));
                    break;
                case R.id.switchblock_collapse:
                    updateSwitchMenu(menu, null);
                    host.getTranslation().requestSwitchStateInfo(
                            ToolbarManager.buildActionJson("icons_handheld",
                                    isHandheld, null));
                    break;
                case R.id.favorites_add:
                    setItemVisible(item, isFavorites && isAdd);
                    break;
                case R.id.favorites_del:
                    setItemVisible(item, isFavorites && !isAdd);
                    break;
                case R.id.flashcards_add:
                    setItemVisible(item, isFlashcards && isFlashcardAdd);
                    break;
                case R.id.flashcards_del:
                    setItemVisible(item, isFlashcards && !isFlashcardAdd);
                    break;
                case R.id.spelling_add:
                    setItemVisible(item, isPronounce && !isCheck);
                    break;
                case R.id.spelling_del:
                    setItemVisible(item, isPronounce && isCheck);
                    break;
                case R.id.note_no:
                    setItemVisible(item, isNoteSupported && !isNote);
                    break;
                case R.id.note_yes:
                    setItemVisible(item, isNoteSupported && isNote);
                    break;
            }
        }
    }

    /**
     * With JSON and a current word, recomputes the shared static flags; otherwise the last stored
     * values are applied. Example: switching enabled, a word with switch blocks, an enabled state
     * with stateId switchblock_expand and no_actions false give expandEnabled true and
     * collapseEnabled false. A disabled state leaves isExpandMode null and hides both items.
     */
    public void updateSwitchMenu(Menu menu, JSONObject json) {
        WordItem currentWord = host.getTranslation().getCurrentWord();
        if (json != null && currentWord != null) {
            final BrandSpecs specs = BrandSpecs.getInstance();
            boolean isSwitchBlock = specs.isSwitchEnabled()
                    && currentWord.hasSwitchBlocks();

            Boolean isExpandMode = null;

            // parseSwitch runs even when isSwitchBlock is false, so JSON holding other than
            // exactly one state throws regardless.
            BrandSpecs.SwitchBlockState state = parseSwitch(json);
            if (isSwitchBlock && state.enabled)
                isExpandMode = state.stateId == R.id.switchblock_expand;

            // no_actions true in the context object hides both items whatever the state.
            boolean dontDraw = json.optJSONObject("context").optBoolean("no_actions");
            expandEnabled = !dontDraw && isExpandMode != null && isExpandMode;
            collapseEnabled = !dontDraw && isExpandMode != null && !isExpandMode;
        }

        // The findItem result goes straight into setItemVisible, so both switch ids must be
        // present in the menu.
        setItemVisible(menu.findItem(R.id.switchblock_collapse), collapseEnabled);
        setItemVisible(menu.findItem(R.id.switchblock_expand), expandEnabled);
    }

    // toggle switch button "expand/collapse" mode
    public void updateSwitchBlock(TranslationToolbar toolbar, JSONObject json, ArticleView article) {
        // Shows the toolbar switch button only for an editable word with switch blocks, with
        // switching enabled, an enabled state and no no_actions flag. The JSON must carry a
        // context object and exactly one switch state.
        if (article.getCurrentWord() != null) {
            boolean isSwitchBlock = article.getCurrentWord().hasSwitchBlocks();
            // isShowing holds the read-only flag, and a read-only word hides the button.
            boolean isShowing = article.getCurrentWord().isReadOnly();

            isSwitchBlock &= BrandSpecs.getInstance().isSwitchEnabled();

            boolean dontDraw = json.optJSONObject("context").optBoolean("no_actions");
            BrandSpecs.SwitchBlockState state = parseSwitch(json);
            toolbar.switchButton.setVisibility(!dontDraw && !isShowing && isSwitchBlock && state.enabled ? View.VISIBLE : View.GONE);
            if (toolbar.switchButton.getVisibility() == View.VISIBLE) {
                // A stateId of switchblock_expand gives expand mode and the expand id; any other
                // stateId gives collapse.
                boolean isFlashcardMode = state.stateId == R.id.switchblock_expand;
                toolbar.setFlashcardMode(isFlashcardMode);
                toolbar.switchButton.setId(isFlashcardMode ? R.id.switchblock_expand : R.id.switchblock_collapse);
                toolbar.switchButton.setClickable(true);
            }
        } else {
            toolbar.switchButton.setVisibility(View.GONE);
        }

        // Runs on both branches, so the toolbar layout reflects the new switch visibility either
        // way.
        toolbar.updateVisibility();
    }

    /**
     * Refreshes all toolbar buttons for a word, and does nothing when either the word or the
     * article's dictionary is missing.
     */
    public void updateBlocks(TranslationToolbar toolbar, boolean isHandheld, WordItem currentWord) {
        final ArticleView article = host.getTranslation();

        if (currentWord != null && article.getDictionary() != null) {
            updateHideblock(toolbar, isHandheld, currentWord, host.getFlag());
            updateTabletIcon(toolbar, isHandheld, currentWord);
            updateAddWord(toolbar, isHandheld, currentWord);
            updateVoiceButton(toolbar, isHandheld, currentWord);
            boolean isVoice = updateMorpho(toolbar, isHandheld, currentWord, host.getPair());
            // updateFavorites must run before updateFlashcards, because its resolved word keys the
            // saved-card lookup.
            WordItem bestWord = updateFavorites(toolbar, isHandheld, currentWord, host.getTranslationModel());
            updateFlashcards(toolbar, isHandheld, currentWord, bestWord, host.getTabListener());
            // The spelling step uses a different word, the one SpellStatistics picks for this
            // engine, and receives the voice result in the isHandheld position.
            bestWord = SpellStatistics.getSpellWord(currentWord, host.getEngine());
            updateSpelling(toolbar, isVoice, host.getLanguage(), bestWord);
            updateNoteButton(toolbar, isHandheld, currentWord);
            // Called last so that it sees every visibility set above.
            toolbar.updateVisibility();
        }
    }

}
