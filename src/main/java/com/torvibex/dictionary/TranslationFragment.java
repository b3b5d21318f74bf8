/*
 * Shows one dictionary article at a time in a web view, with a popup article panel, toolbar or
 * menu actions (favourites, flashcards, spelling, notes, pronunciation, morphology) and trial or
 * demo purchase banners. loadContent records the argument bundle and asks the session engine for
 * the article. The engine answers through the ArticleView built in createPanel: onWordShown hides
 * the panel, and onLinkOpened parses sound and link ids and loads the HTML. The listener installed
 * in initPanel then finishes the load, rewrites the arguments, updates the title and makes the
 * panel visible. The flags idle, hidden and destroyed decide which of these callbacks still act.
 * onAttach must supply the engine before the first onResume runs initView, which creates the panel
 * before the first load. onDestroy releases the receivers and listeners.
 */
package com.torvibex.dictionary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.FontProvider;
import com.torvibex.container.LayoutMode;
import com.torvibex.container.LicenseType;
import com.torvibex.container.ProductActivity;
import com.torvibex.container.ProductRegistry;
import com.torvibex.container.PurchaseManager;
import com.torvibex.container.SettingsMyViewFragment;
import com.torvibex.container.ThemeSelector;
import com.torvibex.container.Utils;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.download.DownloadCallback;
import com.torvibex.container.download.DownloadState;
import com.torvibex.container.flashcard.model.Flashcard;
import com.torvibex.container.flashcard.ui.FCAddingCardsActivity;
import com.torvibex.container.flashcard.ui.FlashcardDialog;
import com.torvibex.container.layout.BroadcastHelper;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.FontLoader;
import com.torvibex.container.layout.ListFormatter;
import com.torvibex.container.notes.NoteLauncher;
import com.torvibex.container.notes.NotesStore;
import com.torvibex.dictionary.fragment.search.ActionBarController;
import com.torvibex.dictionary.fragment.search.ActionBarHost;
import com.torvibex.dictionary.fragment.search.TabStrip;
import com.torvibex.dictionary.fragment.search.ToolbarManager;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.dialog.SuggestionsDialog;
import com.evrivo.branding.favourites.ImportDialog;
import com.evrivo.branding.favourites.ProgressListener;
import com.evrivo.branding.firstuse.FirstUseFeature;
import com.evrivo.branding.firstuse.FirstUseTips;
import com.evrivo.core.AppPreferences;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.ItemStatus;
import com.evrivo.core.MetadataResource;
import com.evrivo.core.WordItem;
import com.evrivo.core.db.FavoritesStore;
import com.evrivo.core.db.FolderPicker;
import com.evrivo.core.db.SpellStatistics;
import com.evrivo.translation.TranslationCallback;
import com.evrivo.translation.ArticleView;
import com.evrivo.translation.RunningHeads;
import com.evrivo.translation.WebPageSaver;
import com.evrivo.translation.block.HideBlock;
import com.evrivo.translation.block.SoundBlock;
import com.evrivo.translation.HtmlBuilder.LinkModel;
import com.evrivo.widget.WebView;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import shdd.android.components.httpdownloader.DownloadListener;
import shdd.android.components.httpdownloader.DownloadStatus;
import shdd.android.components.httpdownloader.DownloadTask;

/**
 * The fragment serves as the download listener, as the ActionBarHost that ToolbarManager reads
 * state from, and as the engine's word listener. Most of its UI changes are started by engine
 * callbacks arriving through the ArticleView panel, not by direct calls from the host activity.
 */
public class TranslationFragment extends Fragment implements DownloadManager.UiDownloadListener,
        DownloadCallback, ActionBarHost, DictionaryManager2.WordListener {

    /**
     * Cast from the attached activity in onAttach. restoreDictionary tests its concrete type to
     * choose a dictionary source.
     */
    private ActionBarActivity hostActivity;
    /**
     * Computed once in onAttach from the host activity's type and the device class. It is returned
     * by isSearchMode.
     */
    private boolean hostedInActivity;
    /**
     * True until loadContent starts a load, and true again after hideTranslation. Panel callbacks,
     * menu updates and persistCurrentItem all do nothing while it is set.
     */
    private boolean idle = true;

    /**
     * Describes what to show, using the keys "type" (a TranslationArgType), "item" or "items", and
     * an optional nested "flags" bundle. finishLoad replaces it with a bundle for the word that
     * actually loaded, and hideTranslation sets it to null.
     */
    public Bundle arguments;

    private TabStrip tabsController;

    private DictionaryManager2 translationService;
    private FavoritesStore favouritesStore;
    private ArticleView translationPanel;

    private boolean initialized;
    /**
     * True while the article is covered, from onWordShown until finishLoad, or after onCleared. It
     * changes only through setHidden, which then calls updateVisibility. hideTranslation is the
     * exception, because it sets the field before calling setHidden.
     */
    private boolean hidden;
    private boolean destroyed;
    /**
     * Set by the settings receiver when a setting changes while an article is shown. reattachPanel
     * clears it on the next resume and reloads the current arguments.
     */
    private boolean needsRefresh;
    /**
     * Lets one onPrepareOptionsMenu call rebuild the menu even while hidden. It is set for linked
     * items during loading and cleared once used.
     */
    private boolean needsMenuRefresh;

    @Override
    public boolean isSearchMode() {
        return hostedInActivity;
    }

    /**
     * Tri-state: null when no word is loaded or the word is not translatable, otherwise whether
     * hide blocks are collapsed. It is exposed to the toolbar through getFlag.
     */
    private Boolean collapsed;

    WebView webView;
    View loadingView;
    View popupView;
    View rootView;
    View demoView;
    View promoView;
    private TextView noMatchView;
    /**
     * Set in onLinkOpened to the pair captured from the article's only "sound:/" link. It is null
     * when there is no such link or more than one. The voice action plays this pair directly.
     */
    private Pair<Integer, Integer> soundIds;
    /**
     * Set in onLinkOpened to the list id and entry id of the first article link whose list is a
     * popup-article list. While it is non-null, createMorphoIntent opens that entry in ARTICLE
     * mode.
     */
    private Pair<Integer, Integer> linkIds;
    private SuggestionsDialog suggestionsDialog;
    private Handler handler;
    private BroadcastReceiver itemChangeReceiver;
    private BroadcastReceiver settingsReceiver;
    private ProgressListener settingsListener;
    private SpellStatistics spellingList;
    /**
     * Ids of the menu items that were visible at the last full menu update. While the panel is
     * hidden, onPrepareOptionsMenu restores exactly this set.
     */
    private LinkedList<Integer> visibleMenuIds;
    /**
     * Popup article panel, created in showPopup only when the brand is restricted. It stays null
     * otherwise, so stopSound and hidePopupIfNeeded check it first.
     */
    private ArticleView articlePanel;
    /**
     * Scroll position kept as fractions of the page and set through setScroll. restoreScroll
     * applies it once after the next load and then resets both values to zero.
     */
    private float lastScrollY;
    private float lastScrollX;
    private TranslationCallbacks callbacks;

    /**
     * Created with this fragment as host, so it reads the panel, engine, sound pair and collapse
     * flag back through the ActionBarHost getters. Those getters return null until onAttach and
     * initView have run.
     */
    ToolbarManager actionsHelper = new ToolbarManager(this);

    /**
     * Installed on the toolbar views by actionsHelper.setup in initView.
     */
    final OnClickListener menuClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Non-clickable views are ignored. Clicks are routed through onOptionsItemSelected(...) with the view id,
            // so toolbar buttons share the menu-item handling.
            if (v.isClickable()) {
                onOptionsItemSelected(new android.support.v7.view.menu.ActionMenuItem(getHostActivity(), Menu.NONE, v.getId(), Menu.NONE,
                        Menu.NONE, null));
            }
        }
    };


    /**
     * Builds a bare ArticleView over the popup's web view whose callbacks do nothing, so the popup
     * only renders its article and plays its sounds. Any sound already playing is stopped first.
     */
    private ArticleView createArticleView(android.webkit.WebView web) {
        stopSound();
        return new ArticleView(getHostActivity(), getEngine(), web, false) {

            @Override
            public boolean isTranslationReady() {
                return false;
            }

            @Override
            public void onPageReset() {
            }

            @Override
            public void onSessionAction(int mode, String link) {
            }

            @Override
            public void onWordShown(WordItem item) {
            }

            @Override
            public void onArticleOpened(WordItem item, String contents, String wordSoundName,
                                           TranslationCallback callback) {
            }

            @Override
            public void onLinkOpened(String word, TranslationCallback callback) {
            }

            @Override
            public void onSwitchBlockInfo(JSONObject params) {
            }

            @Override
            public View getContentView() {
                return null;
            }

        };
    }

    /**
     * Passing null contents closes the popup, which is why many callers use showPopup(null, null,
     * null). The outer check skips all work when asked to close a popup that is already GONE.
     */
    private void showPopup(WordItem item, String wordSoundName, String contents) {
        if (contents != null || popupView.getVisibility() != View.GONE) {
            final android.webkit.WebView webView = (android.webkit.WebView) popupView
                    .findViewById(R.id.popup_web);
            ArticleView.applyMinFontSize(webView.getContext(), webView);
            ArticleView.applyTextZoom(webView.getContext(), webView);
            // Clears the previous article from the popup web view before either loading new
            // contents or hiding.
            webView.loadDataWithBaseURL("shdd:/clear", "", "text/html", null, null);
            if (contents != null) {
                if (BrandSpecs.getInstance().isRestricted()) {
                    // In restricted mode each opened article gets a fresh popup panel, which
                    // replaces the previous articlePanel. onArticleOpened later attaches the
                    // callback to it.
                    articlePanel = createArticleView(webView);
                    articlePanel.initWebView();
                    articlePanel.setCurrentWord(item);
                }
                // Stores the currently focused view in the popup's tag, so closing the popup can
                // return focus to it.
                popupView.setTag(getHostActivity().getCurrentFocus());
                final TextView titleText = (TextView) popupView.findViewById(R.id.title);
                if (BrandSpecs.getInstance().isFlashcardsEnabled()) {
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(ListFormatter.format(BrandSpecs.getInstance().getPopupTitle(wordSoundName)));
                } else {
                    titleText.setVisibility(View.GONE);
                }
                // The HTML is saved before it is loaded under the translation base URL. Any
                // toolbar panel left expanded is then collapsed.
                WebPageSaver.saveHtml(contents);
                webView.loadDataWithBaseURL("shdd:/translation", contents,
                        "text/html", null, null);
                actionsHelper.clearExpandedState();
            } else {
                //restore focus to base fragment
                if (popupView.getTag() instanceof View) {
                    ((View) popupView.getTag()).requestFocus();
                    popupView.setTag(null);
                }
            }
            // Reached only when opening, or when closing a popup that is not GONE.
            popupView.setVisibility(contents != null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Called from onStop on tablets. The popup is closed only when it is visible and its callback
     * lists a pronunciation control among its sound blocks. A popup without such a block stays
     * open.
     */
    private void hidePopupIfNeeded() {
        if (popupView.getVisibility() == View.VISIBLE && articlePanel != null && articlePanel
                .getTranslationCallback() != null) {
            boolean containsSound = false;
            for (SoundBlock block : articlePanel.getTranslationCallback().getUiElements()) {
                if (SoundBlock.isPronunciationControl(block.soundName)) {
                    containsSound = true;
                    break;
                }
            }
            if (containsSound) {
                stopSound();
                showPopup(null, null, null);
            }
        }
    }

    /**
     * Listens on the favourites store's cache key. Each broadcast refreshes the UI and
     * re-evaluates whether the current item is in favourites. initView registers it either
     * immediately or after the settings helper reports that it has finished.
     */
    private void registerItemChangeReceiver() {
        itemChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getHostActivity().refreshUi();
                // getCurrentItem returns null when the engine cannot resolve the shown word, and
                // then the favourites block is left unchanged.
                final WordItem item = getCurrentItem();
                if( item != null ) {
                    getTranslation().updateFavouritesBlock(favouritesStore.containsWord(item));
                }
            }
        };
        BroadcastHelper.registerReceiver(itemChangeReceiver, getTranslationModel()
                .cacheKey);
    }

    /**
     * The field is nulled after unregistering, so a second call does nothing.
     */
    private void unregisterItemChangeReceiver() {
        if (itemChangeReceiver != null) {
            BroadcastHelper.unregisterReceiver(itemChangeReceiver);
            itemChangeReceiver = null;
        }
    }

    /**
     * The field is nulled after unregistering, so a second call does nothing.
     */
    private void unregisterSettingsReceiver() {
        if (settingsReceiver != null) {
            BroadcastHelper.unregisterReceiver(settingsReceiver);
            settingsReceiver = null;
        }
    }

    /**
     * A single receiver is registered for five settings actions. Each of them marks the article
     * for reload on the next resume, but only while an article is shown. "hide_settings" also
     * clears the settings-hidden flag on the argument item, so the reload shows the settings
     * again.
     */
    private void registerSettingsReceiver() {
        settingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                needsRefresh = !idle;
                if ("hide_settings".equals(intent
                        .getAction()) && arguments != null && arguments.containsKey("item")) {
                    ((WordItem) arguments.getSerializable("item"))
                            .setSettingsHidden(false);
                }
            }
        };
        BroadcastHelper.registerReceiver(settingsReceiver,
                "settings_article_font_size");
        BroadcastHelper.registerReceiver(settingsReceiver,
                "hide_settings");
        BroadcastHelper.registerReceiver(settingsReceiver,
                "settings_my_view");
        BroadcastHelper.registerReceiver(settingsReceiver,
                "settings_highlight");
        BroadcastHelper.registerReceiver(settingsReceiver,
                "settings_speakers_visibility");
    }

    /**
     * Share hosts and other hosts register through different DownloadManager methods.
     * unregisterDownloadListener tests the same condition, so the removal matches the
     * registration.
     */
    private void registerDownloadListener() {
        if( getActivity() instanceof ShareActivity ){
            DownloadManager.getInstance().addListener(this);
        } else {
            DownloadManager.getInstance().addDownloadListener(this);
        }
    }

    private void unregisterDownloadListener() {
        if( getActivity() instanceof ShareActivity ){
            DownloadManager.getInstance().removeListener(this);
        } else {
            DownloadManager.getInstance().removeDownloadListener(this);
        }
    }

    private void stopSound() {
        // Both the popup panel's voice and the main panel's voice are stopped.
        if (articlePanel != null) {
            articlePanel.stopVoice();
        }
        if (getTranslation() != null) {
            getTranslation().stopVoice();
        }
    }


    /**
     * Applies the current hidden state. It closes any open popup, toggles the toolbar hide block
     * and blocks touches on the panel while hidden. The loading overlay is shown only when hidden
     * and the brand enables loading. On becoming visible, the UI is refreshed and the overlay's
     * progress indicator is reset.
     */
    private void updateVisibility() {
        if (popupView.getVisibility() == View.VISIBLE) {
            showPopup(null, null, null);
        }
        actionsHelper.setHideBlockVisible(hidden);
        if (!hidden) {
            getHostActivity().refreshUi();
        }
        if( getTranslation() != null )
            getTranslation().setTouchBlocked(hidden);
        if (loadingView != null) {
            loadingView.setVisibility(hidden && BrandSpecs.getInstance().isLoadingEnabled() ? View.VISIBLE : View.GONE);
            if (!hidden) {
                loadingView.findViewById(R.id.progress).setVisibility(View.GONE);
            }
        }
        if (getTabListener() != null) {
            getTabListener().onHiddenChanged(hidden);
        }
    }


    /**
     * Creates the main panel, makes it the engine's translation view and installs the load
     * listener. initView runs this before loadContent, because loadContent returns early while
     * getTranslation is still null.
     */
    private void initPanel() {
        translationPanel = createPanel();
        getEngine().setTranslationView(getTranslation());
        getTranslation().initWebView();

        getTranslation().setListener(new ArticleView.ArticleListener() {
            // Fallback delay after which finishLoad runs even if onLoadFinish has not arrived.
            private final long delayMs = 1111;
            private boolean loaded;
            private WordItem loadingItem;

            @Override
            public boolean isAttached() {
                // False once the fragment is destroyed, idle or finishing, which makes the delayed
                // runnables below do nothing.
                return !destroyed && !idle && !getHostActivity().isFinishing();
            }

            @Override
            public void onLoadStart() {
                loaded = false;
                // The word is captured at load start. Both delayed runnables compare it by
                // identity with the current word, so if another word starts loading first, the
                // stale runnables do nothing.
                loadingItem = getTranslation().getCurrentWord();
                // After 277 ms, if the same word is still loading, the menu is marked for refresh
                // when the item is linked and the tabs are refreshed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAttached() && loadingItem != null
                                && loadingItem == getTranslation().getCurrentWord()) {
                            // The assignment is intended. needsMenuRefresh records whether the
                            // item is linked, so the next onPrepareOptionsMenu(Menu) refreshes even while hidden, and
                            // the UI refresh happens only for linked items.
                            if (needsMenuRefresh = loadingItem.isLinked()) {
                                getHostActivity().refreshUi();
                            }
                            if (tabsController != null) {
                                tabsController.refresh();
                            }
                        }
                    }
                }, 277L);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // finish loading if it has not finished by itself yet
                        if (isAttached() && loadingItem == getTranslation()
                                .getCurrentWord()) {
                            finishLoad();
                        }
                    }
                }, delayMs);
            }

            // The loaded flag ensures that the body runs at most once per onLoadStart, whichever
            // of onLoadFinish or the fallback timer comes first. The arguments are rebuilt around
            // the item that actually loaded, and only the "flags" sub-bundle is kept.
            private void finishLoad() {
                if (!loaded && loadingItem != null
                        && loadingItem == getTranslation().getCurrentWord()) {
                    loaded = true;
                    Bundle newArguments = new Bundle();
                    if (arguments.containsKey("flags")) {
                        newArguments.putBundle("flags",
                                arguments.getBundle("flags"));
                    }
                    arguments = Utils.createItemBundle(
                            loadingItem, newArguments);
                    // Title, dictionary switcher, toolbar state, tabs and collapse state are all
                    // brought in line with the loaded word before the panel is revealed.
                    showItemInDictionary(loadingItem);
                    restoreDictionary(loadingItem);
                    actionsHelper.applyTranslation(getTranslation());
                    if (tabsController != null) tabsController.refresh();
                    updateCollapsedState();
                    // setHidden(false) returns true only when it changed the state, in which case
                    // it has already called updateVisibility. For example, if the panel was
                    // already visible it returns false, and updateVisibility is called here
                    // instead.
                    if (!setHidden(false)) {
                        updateVisibility();
                    }
                }
            }

            @Override
            public void onLoadFinish() {
                if (isAttached()) {
                    finishLoad();
                    restoreScroll();
                }
            }

            // The panel was cleared, so the keyboard is dismissed and the panel is marked hidden.
            @Override
            public void onCleared() {
                DeviceUtils.hideKeyboard(getView());
                setHidden(true);
            }
        });
    }

    /**
     * Acts only when a saved fraction is positive. Resetting afterwards makes later loads start at
     * the top. For example, after setScroll(0, 0.5f), the next load scrolls to the middle once.
     */
    private void restoreScroll() {
        if (lastScrollY > 0 || lastScrollX > 0) {
            webView.scrollToFraction(lastScrollX, lastScrollY);
            resetScroll();
        }
    }

    private void resetScroll() {
        setScroll(0, 0);
    }

    /**
     * Makes this fragment's panel the engine's translation view again on resume, and performs any
     * reload that a settings broadcast requested.
     */
    private void reattachPanel() {
        getEngine().setTranslationView(getTranslation());
        if (needsRefresh) {
            needsRefresh = false;
            loadContent(arguments);
        }
        // Only TranslationActivity hosts become the engine's word listener. onDestroy clears the
        // listener only if it still points to this fragment.
        if (hostIsTranslationActivity()) {
            getEngine().setWordListener(this);
        }
    }

    /**
     * Without callbacks, navigation is allowed.
     */
    private boolean canNavigate() {
        return getTabListener() == null || getTabListener().isSwipeEnabled();
    }

    /**
     * Promo and demo banners are hidden only while nothing is loaded. loadContent clears idle
     * before onLinkOpened updates them again.
     */
    private void hidePromoIfIdle() {
        if (idle) {
            promoView.setVisibility(View.GONE);
            setDemoVisibility(View.GONE);
        }
    }

    /**
     * The activity class comes from the callbacks, and a null class falls back to
     * TranslationMorphoActivity. The "w" extra carries the host activity kind.
     */
    private Intent createBaseIntent() {
        Class cls = null;
        if (getTabListener() != null) {
            cls = getTabListener().getMorphoActivityClass();
        }
        if (cls == null) {
            cls = TranslationMorphoActivity.class;
        }
        return new Intent(getHostActivity(), cls)
                .putExtra("w",
                        getHostActivity().getActivityKind());
    }

    /**
     * When the article has a popup-article link, for example linkIds (4, 120), the intent opens
     * list 4 at position 120 in ARTICLE mode for the current word. Otherwise it passes the current
     * word in MORPHO mode.
     */
    private Intent createMorphoIntent() {
        Intent intent = createBaseIntent();

        if (getSize() != null) {
            intent.putExtra("as", TranslationMorphoFragment.MorphoMode.ARTICLE);
            intent.putExtra(
                    "item",
                    new WordItem()
                            .withWord(getTranslation().getCurrentWord().getWord())
                            .withListId(getSize().first)
                            .withPosition(getSize().second));
        } else {
            intent.putExtra("as", TranslationMorphoFragment.MorphoMode.MORPHO);
            intent.putExtra("item", getTranslation()
                    .getCurrentWord());
        }
        if (getTabListener() != null) {
            getTabListener().configureIntent(intent);
        }
        return intent;
    }

    @Override
    public void onResume() {
        // The first resume builds everything in initView, which needs the view created in
        // onCreateView. Later resumes only refresh the UI.
        super.onResume();
        if (!initialized) {
            initView();
            initialized = true;
        } else {
            getHostActivity().refreshUi();
        }
        // Runs on every resume, including the first.
        reattachPanel();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Open toolbar panels are closed when the fragment pauses.
        actionsHelper.clearPanels();
    }


    @Override
    public void onDestroy() {
        // Closes the favourites store that initView opened.
        if (getTranslationModel() != null) {
            getTranslationModel().close();
        }
        // The view is detached only if the engine still points to this panel, so a panel that
        // another fragment has since registered is left alone.
        if (getEngine() != null
                && getEngine().getTranslationView() == getTranslation()) {
            getEngine().setTranslationView(null);
        }
        if (settingsListener != null) {
            BrandSpecs.getInstance().getSettingsHelper().removeListener(settingsListener);
            settingsListener = null;
        }
        unregisterItemChangeReceiver();
        unregisterSettingsReceiver();
        unregisterDownloadListener();
        if (getEngine() != null
                && getEngine().getWordListener() == this) {
            getEngine().setWordListener(null);
        }
        if (BrandSpecs.getInstance().isNotesEnabled()) {
            NotesStore.releaseHelper();
        }
        // Once this is set, panel callbacks and onPrepareOptionsMenu stop acting.
        markDestroyed();
        // super.onDestroy() is called after all receivers and listeners are released.
        super.onDestroy();
    }

    /**
     * Only ONE_CARD_FOR_ARTICLE cards are handled. Such a card is marked inactive and saved, not
     * deleted, so addFlashcard can reactivate it later. Other card types are left untouched.
     */
    private void removeFlashcard() {
        final Flashcard.CardType cardType =
                BrandSpecs.getInstance().getCardType(getTranslation().getTranslationCallback().getFlashCardLinks());

        if (cardType == Flashcard.CardType.ONE_CARD_FOR_ARTICLE) {
            final WordItem item = getCurrentItem();

            final Flashcard card = getEngine().saveState()
                    .findCard(item, cardType);

            if (card != null) {
                card.setActive(false);
                getEngine().saveState().save();
                getHostActivity().refreshUi();
            }
        }
    }

    private void addFlashcard() {
        final WordItem item = getCurrentItem();
        final Flashcard.CardType cardType =
                BrandSpecs.getInstance().getCardType(getTranslation().getTranslationCallback().getFlashCardLinks());

        // For one card per article, an existing card is reactivated; otherwise a card is built
        // from the item and added. Either way the state is saved at once.
        if (cardType == Flashcard.CardType.ONE_CARD_FOR_ARTICLE) {

            Flashcard card = getEngine().saveState()
                    .findCard(item, cardType);

            if(card == null) {
                card = Flashcard.fromItem(item);
                getEngine().saveState().addCard(card);
            } else {
                card.setActive(true);
            }

            getEngine().saveState().save();
        } else {
            //attach selected card
            Flashcard attachedCard = Flashcard.fromItem(item, getTranslation().getTranslationCallback().getFlashCardLinks());

            final Flashcard oldCard = getEngine().saveState().findCard(item, cardType);

            if (oldCard != null) {
                oldCard.attach(attachedCard);
                attachedCard = oldCard;
                getEngine().saveState().pendingCard = attachedCard;
            } else {
                getEngine().saveState().pendingCard = attachedCard;
            }

            // Tablets that have a toolbar show the flashcard dialog anchored to its flashcard
            // button. Other devices start the flashcard activity from the callbacks, or
            // FCAddingCardsActivity when there are no callbacks.
            if (DeviceUtils.isTablet() &&
                    actionsHelper.getTabletToolbar() != null) {
                DeviceUtils.hideKeyboard(getView());
                FlashcardDialog dialog = new FlashcardDialog(this);
                dialog.show(actionsHelper.getTabletToolbar()
                        .flashcardButton);
            } else {
                Intent flashcardsIntent = new Intent(getHostActivity(),
                        getTabListener() != null ? getTabListener()
                                .getFlashcardActivityClass() : FCAddingCardsActivity.class)
                        .putExtra("w", getHostActivity().getActivityKind());
                if (getTabListener() != null) {
                    getTabListener().configureIntent(flashcardsIntent);
                }
                getHostActivity().startActivity(flashcardsIntent);
            }
        }

        getHostActivity().refreshUi();
    }

    private void addToFavourites() {

        // The folder picker for the current item, which runs after the first-use tips have been
        // shown.
        final Runnable action = new Runnable() {
            @Override
            public void run() {
                FolderPicker.showFolderPicker(getActivity()
                , getTranslationModel(), getCurrentItem()
                , BrandSpecs.getInstance().getDefaultIndex());
                getHostActivity().refreshUi();
            }
        };

        // While the brand is loading, an import dialog comes first, and its action leads to the
        // tips and then the picker.
        if (BrandSpecs.getInstance().isLoading()) {
            ImportDialog dlg = new ImportDialog(getActivity(), new ImportDialog.ImportCallback() {
                @Override
                public void onAction() {
                    new FirstUseTips(FirstUseFeature.ADD_FAVOURITES).show(getActivity()
                            , action);
                }

                @Override
                public String getText() {
                    return ImportDialog.getAddLabel();
                }
            });
            dlg.show();
        } else {
            new FirstUseTips(FirstUseFeature.ADD_FAVOURITES).show(getActivity(), action);
        }
    }

    /**
     * Uses today's day and month without leading zeros as a key. For example, "05.03" becomes
     * "5.3". The key is found in list 2 of the session's default dictionary, mapped to its real
     * index, and the item at that index is read from list 0. The dictionary is left with list 0
     * selected.
     */
    public static WordItem getWordOfTheDay() {
        String id = DateFormat.format("dd.MM",
                new Date()).toString();

        Dictionary dict = LaunchApplication.getInstance().getOrCreateSession().getDefaultDictionary();
        dict.selectList(2);
        String[] parts = id.split("\\.");
        if (parts[0].startsWith("0")) {
            parts[0] = "" + parts[0].charAt(1);
        }
        if (parts[1].startsWith("0")) {
            parts[1] = "" + parts[1].charAt(1);
        }
        id = parts[0] + "." + parts[1];
        int index = dict.findWordPosition(id);
        // The second value of getRealIndexes is what is looked up in list 0.
        index = dict.getRealIndexes(index, 0).second;
        dict.selectList(0);
        WordItem item = dict.lookupWordItem(null, index, false, false);

        return item;
    }

    /**
     * Opens the target entry of a list link in ARTICLE mode, keeping the current word text.
     */
    private Intent createArticleIntent(LinkModel.ListLink link) {
        Intent intent = createBaseIntent().putExtra("as", TranslationMorphoFragment.MorphoMode.ARTICLE)
                .putExtra(
                        "item",
                        new WordItem().withWord(
                                getTranslation().getCurrentWord().getWord())
                                .withListId(link.listId)
                                .withPosition(link.entryId));
        if (getTabListener() != null) {
            getTabListener().configureIntent(intent);
        }
        return intent;
    }

    /**
     * Looks for the key inside the nested "flags" bundle. The result is false when there are no
     * arguments or no flags.
     */
    private boolean hasFlag(String key) {
        return arguments != null && arguments.containsKey("flags") &&
                arguments.getBundle("flags").containsKey(key);
    }

    /**
     * Does nothing when the word has no locations. Otherwise, after the first-use tips, it opens
     * the first location: tablets send a word request, and other devices pass an ARTICLE link to
     * the engine's word listener, as a link click would.
     */
    private void practicePronunciation() {
        final List<Dictionary.WordLocation> locations = getTranslation().getCurrentWord().getLocations();
        if (locations != null && !locations.isEmpty()) {

            final Runnable action = new Runnable() {
                @Override
                public void run() {
                    int listId = locations.get(0).listId;
                    int position = locations.get(0).index;
                    if (DeviceUtils.isTablet()) {
                        getEngine().sendWordRequest(listId, position);
                    }
                    else {
                        getEngine().getWordListener().onResult(
                                new LinkModel.ListLink(
                                        LinkModel.LinkType.ARTICLE, listId, position, null));
                    }
                }
            };

            new FirstUseTips(FirstUseFeature.PRACTICE_PRONUNCIATION).show(getHostActivity()
            , action);
        }
    }


    /**
     * Returns null when the engine finds no item for the shown word. Otherwise the found item is
     * resolved by the engine.
     */
    private WordItem getCurrentItem() {
        final WordItem lookup = getEngine().lookupItem(
                getTranslation().getCurrentWord());
        return lookup != null ? getEngine()
                .resolveItem(lookup) : null;
    }

    /**
     * Returns false when no word is shown or the id is not handled here, which lets
     * onOptionsItemSelected try the fragment and activity defaults.
     */
    private boolean handleMenuAction(int actionId) {
        boolean handled = true;
        if (getTranslation().getCurrentWord() == null) {
            return false;
        }
        switch (actionId) {
            case R.id.morpho:
                getHostActivity().startActivity(createMorphoIntent());
                actionsHelper.clearExpandedState();
                break;
            case R.id.voice:
                // The single sound link parsed from the article takes priority. Without one, the
                // engine handles the whole word item.
                if (getPair() != null) {
                    getEngine().playWordSound(
                            getPair().first, getPair().second);
                } else {
                    getEngine().handleWordItem(
                            getTranslation().getCurrentWord());
                }
                break;
            case R.id.pract_pron:
                practicePronunciation();
                break;
            case R.id.hideblock_expand:
                // setCollapsed applies whatever AppPreferences.hideBlockState returns for the
                // requested state. The toolbar is then collapsed and refreshed.
                setCollapsed(AppPreferences.hideBlockState(false));
                actionsHelper.clearExpandedState();
                getHostActivity().refreshUi();
                break;
            case R.id.hideblock_collapse:
                setCollapsed(AppPreferences.hideBlockState(true));
                actionsHelper.clearExpandedState();
                getHostActivity().refreshUi();
                break;
            case R.id.switchblock_collapse:
            case R.id.switchblock_expand:
                if (BrandSpecs.getInstance().isMyViewEnabled()) {
                    SettingsMyViewFragment.showMyViewDialog(getHostActivity());
                }
                // Both switch-block ids send the same "clicked" request. On brands with My View
                // enabled, the My View dialog opens first.
                getTranslation().requestSwitchStateInfo(ToolbarManager.buildActionJson("clicked", null, null));
                break;
            case R.id.favorites_add:
                DeviceUtils.hideKeyboard(getView());
                addToFavourites();
                break;
            case R.id.favorites_del:
                // Removal happens only when the brand's default folder index is 0. Otherwise this
                // action does nothing.
                if( BrandSpecs.getInstance().getDefaultIndex() == 0 ){
                    getTranslationModel().removeWord(getCurrentItem());
                    getHostActivity().refreshUi();
                }
                break;
            case R.id.flashcards_add:
                addFlashcard();
                break;
            case R.id.flashcards_del:
                removeFlashcard();
                break;
            case R.id.spelling_add: {
                final WordItem spellItem = getSpellingItem();
                // A spelling item the list does not have is added through updateItem, and one it
                // already has is saved.
                if (!getLanguage().hasWord(spellItem)) {
                    getLanguage().updateItem(spellItem,
                            false, true);
                } else {
                    getLanguage().saveItem(spellItem);
                }
                getHostActivity().refreshUi();
                break;
            }
            case R.id.spelling_del: {
                final WordItem spellItem = getSpellingItem();
                getLanguage().save(spellItem);
                getHostActivity().refreshUi();
                break;
            }
            // Both note states open the same note editor for the current word.
            case R.id.note_yes:
            case R.id.note_no:
                new NoteLauncher().openNote(getActivity(), getTranslation()
                .getCurrentWord(), getEngine());
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Builds the spelling-list item for the shown word using the session engine.
     */
    private WordItem getSpellingItem() {
        return SpellStatistics.getSpellWord(getTranslation().getCurrentWord(),
                translationService);
    }

    private void showItemInDictionary(WordItem item) {
        // The title changes only in search mode, using the dictionary list that the item belongs
        // to.
        if (isSearchMode()) {
            applyTitle(getHostActivity(), getEngine().getDefaultDictionary()
                    .selectList(getEngine().getListId(item)), item);
        }
    }

    /**
     * Tries three sources in order: the item's own list when hosted by StartTranslateActivity,
     * then the words activity's active dictionary, then the share activity's dictionary. The
     * language switcher is bound only when one of them is non-null.
     */
    private void restoreDictionary(WordItem item) {
        Dictionary dict = null;
        if (hostActivity instanceof StartTranslateActivity && item != null) {
            dict = getEngine().getDefaultDictionary().selectList(getEngine().getListId(item));
        }
        if (dict == null) {
            dict = WordsActivity.getActiveDictionary(hostActivity);
        }
        if (dict == null) {
            dict = ShareActivity.getDictionary(hostActivity);
        }
        if (dict != null) {
            setDictionary(dict);
        }
    }

    /**
     * Sets the tri-state flag to a definite value and hides or shows the article's blocks to
     * match.
     */
    private void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;

        if (collapsed) {
            getTranslation().hideBlocks();
        } else {
            getTranslation().showBlocks();
        }
    }

    void setScroll(float x, float y) {
        lastScrollX = x;
        lastScrollY = y;
    }

    /**
     * Inactive while idle, or when the "flag_no_swipe_no_running_heads" flag is present. When the
     * brand does not use running heads, linked words are also inactive.
     */
    @Override
    public boolean isActive() {
        boolean active;

        if( BrandSpecs.getInstance().usesRunningHeads() ){
            active = !idle && !hasFlag("flag_no_swipe_no_running_heads");
        } else {
            active = !idle && !hasFlag("flag_no_swipe_no_running_heads")
                    && !getTranslation().getCurrentWord().isLinked();
        }

        return active;
    }

    //region Creation
    @Override
    public void onAttach(Activity activity) {
        // Sets up the host, handler, session engine and menu state before any view exists. The
        // engine comes from the application for this activity.
        super.onAttach(activity);
        // && binds tighter than ||, so the device check applies only to ShareActivity.
        // ArticleActivity and TranslationActivity hosts are in search mode on every device.
        hostedInActivity = activity instanceof ArticleActivity
                || activity instanceof TranslationActivity
                || activity instanceof ShareActivity && !DeviceUtils.isTablet();
        hostActivity = (ActionBarActivity) activity;
        handler = new Handler();
        translationService = LaunchApplication.getInstance().getSessionFor(
                activity);
        visibleMenuIds = new LinkedList<Integer>();
        setHasOptionsMenu(true);
        // Volume keys adjust media volume, which sound playback uses.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    }

    @Override
    public void onCreate(Bundle s) {
        // The notes helper is obtained before super.onCreate when notes are enabled. onDestroy
        // releases it under the same condition.
        if (BrandSpecs.getInstance().isNotesEnabled()) {
            NotesStore.getHelper(getContext());
        }
        super.onCreate(s);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflated without a parent, and the view references are kept for the rest of the
        // fragment's life.
        rootView =  inflater.inflate(R.layout.translation_view, null);
        webView = (WebView) rootView.findViewById(R.id.web);
        noMatchView = (TextView) rootView.findViewById(R.id.nomatch);
        popupView = rootView.findViewById(R.id.popup);
        TranslationSwitcher.bindPopupPanel(getActivity(), rootView);
        demoView = rootView.findViewById(R.id.demo);
        promoView = rootView.findViewById(R.id.promo);
        // The layout mode is applied to the web view only when it is enabled both globally and for
        // this activity.
        if (LayoutMode.isEnabled() && LayoutMode.isEnabled(getActivity())) {
            LayoutMode.apply(getActivity(), getWebView());
        }
        applyBranding();

        return rootView;
    }

    /**
     * The path's last element is the entry index within the list that the path selects. A
     * non-empty link label replaces the item's label.
     */
    WordItem buildLinkItem(LinkModel.ListLink link, Dictionary dict, LinkedList<Integer> path) {
        WordItem item = dict.lookupWordItem(null,
                path.getLast(), false, true);
        if( !TextUtils.isEmpty(link.label) ){
            item.setLabel(link.label);
        }
        return item;
    }

    //endregion

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is passed to the toolbar helper even outside search mode, but the translation
        // menu is inflated only in search mode.
        actionsHelper.setMenu(menu);
        if( isSearchMode() ){
            inflater.inflate(R.menu.translation, menu);
            if( getTabListener() != null && getTabListener().isFavoritesMode() ){
                for(int j = 0; j < menu.size(); j++){
                    MenuItem item = menu.getItem(j);
                    if( BrandSpecs.getInstance().isActionItem(item) ){
                        // In favourites mode, brand action items are forced into the action bar.
                        // The value 1 is SHOW_AS_ACTION_IF_ROOM.
                        android.support.v4.view.MenuItemCompat.setShowAsAction(item, 1);
                    }
                }
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Nothing more happens until the fragment is live, the panel exists and the engine is
        // ready.
        actionsHelper.setMenu(menu);
        if (destroyed||getTranslation()==null || getHostActivity().isFinishing()
                || !getEngine().isReady()) {
            return;
        }

        // A full update runs when visible, or once when flagged. It records which items ended up
        // visible.
        if (!hidden || needsMenuRefresh) {
            needsMenuRefresh = false;
            hidePromoIfIdle();
            if( isSearchMode() ){
                actionsHelper.updateMenu(menu, hasFlag("flag_no_actions"),
                        canNavigate(), idle);
            } else {
                actionsHelper.refreshToolbars(hasFlag("flag_no_actions"),
                        canNavigate(), idle);
            }
            visibleMenuIds.clear();
            for (int j = 0; j < menu.size(); j++) {
                final MenuItem item = menu.getItem(j);
                if (item.isVisible()) {
                    visibleMenuIds.add(item.getItemId());
                }
            }
        } else {
            // While hidden, the last recorded set of items stays visible but every item is
            // disabled, so the bar keeps its layout during loading.
            for (int j = 0; j < menu.size(); j++) {
                MenuItem item = menu.getItem(j);
                item.setVisible(visibleMenuIds.contains(item.getItemId()));
                item.setEnabled(false);
            }
            actionsHelper.showBlocks();
        }
    }

    /**
     * A "flag_title" flag sets an explicit title with no subtitle. The brand titles are used
     * instead when the caller named in "flag_from" is neither History nor Favorites and the
     * current list is a DICTIONARY list. Without the flag, the brand titles are always used.
     */
    public void applyTitle(ActionBarActivity activity, Dictionary dict, WordItem item) {
        if( hasFlag("flag_title") ){
            String title = arguments.getBundle("flags")
                    .getString("flag_title");
            String className = hasFlag("flag_from") ?
                    arguments.getBundle("flags")
                            .getString("flag_from") : null;
            if (!Arrays.asList(HistoryActivity.class.getName(),
                    FavoritesActivity.class.getName()).contains(className)
                    && dict.getCurrentListInfo().getType() == JNIEngine.eWordListType.DICTIONARY) {
                BrandSpecs.getInstance().updateActionBarTitles(activity, dict, item);
            } else {
                activity.getActionBarHelper().setTitle(title);
                activity.getActionBarHelper().setSubtitle(null);
            }
        } else {
            BrandSpecs.getInstance().updateActionBarTitles(activity, dict, item);
        }
    }

    @Override
    public void onDownloadState(DownloadState state) {
        // Only successful state events for sound or picture packages are handled.
        if (state.type == DownloadListener.EventType.STATE
                && state.status == DownloadStatus.SUCCESSFULL) {
            CatalogItem item = state.base;
            if( item.isOfType(CatalogItem.ProductType.SOUND, CatalogItem.ProductType.PICT) ) {
                // claimOnce lets only one listener reload the resolved files, sounds and pictures
                // for a given download. Every listener still re-persists its own article.
                if( state.claimOnce() ){
                    DownloadManager.clearResolvedFiles();
                    getEngine().loadSounds();
                    getEngine().loadPictures();
                }
                persistCurrentItem();
            }
        }
    }

    /**
     * Supplies getTabListener. When it is null, defaults such as TranslationMorphoActivity apply.
     */
    public void setCallbacks(TranslationCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Values of "type" in the arguments. In loadContent, ITEM half-selects one item, ITEMS fills
     * the tab strip, WORD requests the article directly, and ADD searches for the item in its
     * list.
     */
    public static enum TranslationArgType {ITEMS, ITEM, WORD, ADD}

    /**
     * Content of type WORD: the article of (word, list, position) of the item, with the given
     * "flags" (may be null).
     */
    static Bundle createWordBundle(WordItem item, Bundle flags) {
        Bundle content = new Bundle();
        content.putSerializable("type", TranslationArgType.WORD);
        content.putSerializable("item", item);
        if (flags != null) {
            content.putBundle("flags", flags);
        }
        return content;
    }

    /**
     * Runs from onCreateView, onStart and onConfigurationChanged. It applies the brand setup and
     * the default theme's background to the root view, the main web view and the popup web view.
     */
    void applyBranding() {
        BrandSpecs.getInstance().setupTranslationView(rootView);
        final ThemeSelector theme = BrandSpecs.getInstance().getDefaultTheme();
        if( theme != null ) {
            theme.applyBackground(true, rootView)
                    .applyBackground(true, getWebView())
                    .applyBackground(true, popupView.findViewById(R.id.popup_web));
            actionsHelper.applyToolbarBlock(theme);
        }
    }

    /**
     * Retitles only in search mode and only when a word is shown.
     */
    public void updateDictionary(Dictionary dict) {
        if( getTranslation() != null && getTranslation().getCurrentWord() != null
                && isSearchMode() ) {
            applyTitle(getHostActivity(), dict, getTranslation().getCurrentWord());
        }
    }

    /**
     * Opens the item's article in the popup through the engine.
     */
    public void openWord(WordItem item) {
        getEngine().requestPopup(item.getWord(), item.getListId(), item.getPosition()
        , item.getPathText());
    }

    @Override
    public void onResult(LinkModel.ListLink link) {
        // The link's list becomes the active dictionary, and the entry's index path is looked up
        // in it.
        DeviceUtils.hideKeyboard(getView());
        final Dictionary dict = getEngine().getDictionaryAt(
                link.listId)
                .goToLocalIndex(-1);
        LinkedList<Integer> path = dict.getPathsOfIndex(link.entryId);
        boolean isValidPath = false;

        // PATH links select the whole path. Other links select the parent path and require the
        // last index to lie within that list. For example, the path [3, 7, 12] selects [3, 7] and
        // is valid only if 12 is less than the list size.
        if (link.type == LinkModel.LinkType.PATH) {
            isValidPath = dict.setPath(path);
        } else {
            isValidPath = dict.setPath(path.subList(0,
                    path.size() - 1))
                    && path.getLast() < dict
                    .getCurrentListSize();
        }

        if (isValidPath) {
            // An ARTICLE link to an entry that has no translation opens a derived item with a copy
            // of the current item's status.
            if( link.type == LinkModel.LinkType.ARTICLE && !dict.hasTranslation(path.getLast())){
                final WordItem currentItem = getTranslation().getCurrentWord();
                WordItem item = buildLinkItem(link, dict, path);
                item.setStatus(new ItemStatus(currentItem.getStatus()));
                // The non-short-circuit & evaluates every lookup. The new item is flagged only
                // when its list is neither a hide-info nor an interactive-info list and the
                // current item is not flagged.
                boolean flagged = (!getEngine().getDictionaries()
                        .getArticlesHideInfoIndexes()
                        .contains(link.listId)
                        & !getEngine()
                        .getDictionaries()
                        .getList(
                                JNIEngine.eWordListType.INTERACTIVE_INFO)
                        .contains(link.listId))
                        & !currentItem.getStatus()
                        .isFlagged();
                item.getStatus().setFlagged(flagged);
                // Items outside the popup-article lists open through the brand's translation flow,
                // and items inside them open a separate article activity.
                if (!getEngine().getDictionaries().getPopupArticleIndexes()
                        .contains(item.getListId())) {
                    BrandSpecs.getInstance().openTranslation(getEngine(), this
                    , item, getTranslation().getCurrentWord());
                } else {
                    getHostActivity().startActivity(createArticleIntent(link));
                }
            } else if( getHostActivity() instanceof ShareActivity ){
                ((ShareActivity)getHostActivity()).onLinkSelected(link);
            } else {
                // Other hosts queue an open-path action for the navigation drawer and close with
                // result 1100.
                NavDrawerController.PendingAction.queuePending(
                        NavDrawerController.PendingAction.OPEN_PATH, link);
                getHostActivity().setResult(1100);
                getHostActivity().finish();
            }
        }

    }

    @Override
    public void onStateChanged(DownloadTask task, DownloadListener.EventType type) {
        // The catalog item travels in the request extras under "base".
        CatalogItem item = (CatalogItem) task.request.extras.get("base");
        if( type == DownloadListener.EventType.STATE
                && task.status == DownloadStatus.SUCCESSFULL
                && item.isOfType(CatalogItem.ProductType.SOUND, CatalogItem.ProductType.PICT )){

            // Same once-only reload as onDownloadState, for listeners registered through
            // addDownloadListener.
            if( task.claimOnce() ) {
                getEngine().loadSounds();
                getEngine().loadPictures();
            }

            persistCurrentItem();
        }
    }

    @Override
    public void setBusy(boolean busy) {
        // When the first picture package of the current product is MISSED and its metadata source
        // is still open, that source is closed and removed. The article is then re-persisted so it
        // no longer uses the source.
        final Product2 currentProduct = LaunchApplication
                .getCurrentProduct();
        final List<CatalogItem> pictures = currentProduct.findItems(
                currentProduct.getRootId(),
                new CatalogItem.ProductType[]{CatalogItem.ProductType.PICT});
        if (!pictures.isEmpty() &&
                DownloadManager.DownloadState.MISSED ==
                        DownloadManager.getInstance().getDownloadState(
                                currentProduct, pictures.get(0))) {
            final String key = pictures.get(0).getId();
            final Map<String, MetadataResource> map = getEngine().getDictionaries().getMetadataSources();
            if (map.get(key) != null) {
                map.get(key).close();
                map.remove(key);
                persistCurrentItem();
            }
        }
    }

    void initView() {
        // The loading overlay belongs to the host activity. The field keeps its earlier value if
        // the activity has no such view.
        View loading = getHostActivity().findViewById(R.id.loading);
        if (loading != null) {
            loadingView = loading;
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingView.findViewById(R.id.progress).setVisibility(View.GONE);
        }

        favouritesStore = new FavoritesStore(
                getHostActivity().getApplicationContext());
        // Stays open until onDestroy closes it.
        getTranslationModel().open();

        // While the brand is loading, the item-change receiver waits until the settings helper
        // reports onFinished. The listener removes itself at that point.
        if (BrandSpecs.getInstance().isLoading()) {
            settingsListener = new ProgressListener() {
                @Override
                public void onProgress(int progress, int max) { }
                @Override
                public void onFinished(boolean needUpdate) {
                    BrandSpecs.getInstance().getSettingsHelper().removeListener(this);
                    settingsListener = null;
                    getHostActivity().refreshUi();
                    registerItemChangeReceiver();
                }
            };
            BrandSpecs.getInstance().getSettingsHelper().addListener(settingsListener);
        } else {
            registerItemChangeReceiver();
        }
        registerSettingsReceiver();
        // Needs getView, so it can run only after onCreateView.
        actionsHelper.setup(getView(), menuClickListener);
        initPanel();
        // Arguments set before the first resume are loaded here, now that the panel exists.
        if (arguments != null) {
            loadContent(arguments);
        }

        setupListeners();
    }

    void setupListeners() {
        registerDownloadListener();
        if (loadingView != null) {
            // An empty click listener makes the overlay clickable, so touches stop at it and do
            // not reach the article underneath.
            loadingView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        // Tapping the popup's background stops its sound and closes it.
        popupView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                stopSound();
                showPopup(null, null, null);
            }
        });

        // The first scroll event of a gesture closes open toolbar panels, ignoring gestures that
        // start within 200 ms of the last handled one. Lifting a finger also closes them.
        getWebView().setOnScrollListener(new WebView.ScrollListener() {

            private final long delayMs = 200;
            private long lastScrollTime;

            @Override
            public void onScroll(boolean first) {
                if (first) {
                    long lastScroll = System.currentTimeMillis();
                    if (lastScroll - lastScrollTime < delayMs) {
                        return;
                    }
                    lastScrollTime = lastScroll;
                    actionsHelper.clearPanels();
                }
            }

            @Override
            public void onTouch(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    actionsHelper.clearPanels();
                }
            }
        });
    }

    /**
     * Resets toolbar icons, options and open panels.
     */
    void setupActions() {
        actionsHelper.resetIcons();
        actionsHelper.hideOptions();
        actionsHelper.clearPanels();
    }

    /**
     * Builds the main article panel over the fragment's web view, using the engine's word item
     * source. Its overrides tie engine events to this fragment's state.
     */
    ArticleView createPanel() {
        stopSound();
        return new ArticleView(getHostActivity(), getEngine(), getWebView(), false
                , getEngine().getWordItemSource()) {
            @Override
            public void onPageReset() {
                // The checks are repeated inside the posted runnable, because the fragment may be
                // destroyed before it runs.
                if (getHostActivity() != null && !destroyed
                        && !getHostActivity().isFinishing()) {
                    getHostActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!destroyed && !getHostActivity().isFinishing()) {
                                getHostActivity().refreshUi();
                            }
                        }
                    });
                }
            }

            // A session link reveals the panel and passes the link to the callbacks.
            @Override
            public void onSessionAction(int mode, String link) {
                setHidden(false);
                if (getTabListener() != null) {
                    getTabListener().onLinkClick(mode, link);
                }
            }

            @Override
            public View getContentView() {
                return getView();
            }

            @Override
            public boolean isTranslationReady() {
                return false;
            }

            // A new word starts showing: sound stops, the panel hides, and the word-of-the-day
            // header is shown only when the word matches today's word.
            @Override
            public void onWordShown(WordItem item) {
                if (!idle) {
                    stopSound();
                    setHidden(true);
                    if( BrandSpecs.getInstance().isWordOfDayEnabled()) {
                        final Fragment fragment = getHostActivity().getSupportFragmentManager()
                                .findFragmentById(R.id.translation_fragment);
                        if (fragment instanceof TranslationSwipeFragment) {
                            ((TextView) fragment.getView().findViewById(R.id.header_word_of_day))
                                    .setVisibility(
                                            item.getWord().equals(
                                                    getWordOfTheDay().getWord()) ?
                                                    View.VISIBLE : View.GONE
                                    );
                        }
                    }
                    if (loadingView != null) {
                        // The word is stored in the overlay's tag. The progress indicator appears
                        // after 1111 ms only if the panel is still hidden and the tag is
                        // unchanged, so quick loads never show it.
                        loadingView.setTag(item);
                        handler.postDelayed(new Runnable() {
                            private final Object tag = loadingView.getTag();

                            @Override
                            public void run() {
                                if (hidden && loadingView.getTag() == tag) {
                                    loadingView.findViewById(R.id.progress)
                                            .setVisibility(View.VISIBLE);
                                }
                            }
                        }, 1111L);
                    }

                    if (tabsController != null) {
                        tabsController.setCurrentWord(item);
                    }
                    if (getTabListener() != null) {
                        getTabListener().onItemShown(item);
                    }
                }
            }

            // These shortcuts go through onOptionsItemSelected with the matching id, so they share
            // the menu handling.
            @Override
            public void onMorpho() {
                onOptionsItemSelected(new android.support.v7.view.menu.ActionMenuItem(
                        getHostActivity(), Menu.NONE, R.id.morpho,
                        Menu.NONE, Menu.NONE, null));
            }

            @Override
            public void onAddToFavourites() {
                onOptionsItemSelected(new android.support.v7.view.menu.ActionMenuItem(
                        getHostActivity(), Menu.NONE, R.id.favorites_add,
                        Menu.NONE, Menu.NONE, null));
            }

            @Override
            public void onDeleteFromFavourites() {
                onOptionsItemSelected(new android.support.v7.view.menu.ActionMenuItem(
                        getHostActivity(), Menu.NONE, R.id.favorites_del,
                        Menu.NONE, Menu.NONE, null));
            }

            @Override
            public void onPronounce() {
                onOptionsItemSelected(new android.support.v7.view.menu.ActionMenuItem(getHostActivity(),
                        Menu.NONE, R.id.voice, Menu.NONE, Menu.NONE,
                        null));
            }

            // Opens the popup with the article and hands the callback to the popup panel when one
            // exists.
            @Override
            public void onArticleOpened(WordItem item, String query,
                                           String contents, final TranslationCallback callback) {
                showPopup(item, query, contents);
                if (articlePanel != null) {
                    articlePanel.setTranslationCallback(callback);
                }
            }

            @Override
            public void onLinkOpened(final String articleHtml,
                                        final TranslationCallback callback) {
                // Ignored when the fragment is gone or the engine is not ready.
                if (destroyed || getHostActivity().isFinishing() || !getEngine().isReady()) {
                    return;
                }

                // parse runs at once on this thread, and the Callable is never submitted.
                soundIds = new Callable<Pair<Integer, Integer>>() {
                    public Pair<Integer, Integer> parse() {
                        Pair<Integer, Integer> result = null;
                        try {
                            // Group 1 is a single digit and group 2 is the id. For example,
                            // "sound:/1?id=42" alone gives (1, 42).
                            final String regex = "sound:/(\\d)\\?id=(\\d+)";
                            Pattern pattern = Pattern.compile(regex);
                            Matcher m = pattern.matcher(articleHtml);
                            if (m.find()) {
                                Pair<Integer, Integer> pair = new Pair<Integer, Integer>(
                                        Integer.parseInt(m.group(1)),
                                        Integer.parseInt(m.group(2)));
                                // A second match makes the result null, so only articles with
                                // exactly one sound link get a direct pair.
                                if (!m.find()) {
                                    result = pair;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return result;
                    }

                    @Override
                    public Pair<Integer, Integer> call() throws Exception {
                        return parse();
                    }
                }.parse();

                linkIds = new Callable<Pair<Integer, Integer>>() {
                    public Pair<Integer, Integer> parse() {
                        Pair<Integer, Integer> result = null;
                        // Scanned only when popup-article lists exist. The first anchor whose
                        // captured list id belongs to them wins, and parse errors leave the result
                        // null.
                        if (!getEngine().getDictionaries().getPopupArticleIndexes().isEmpty()) {
                            try {
                                int id;

                                List<Integer> ids = getEngine().getDictionaries().getPopupArticleIndexes();

                                String regexp = "<a\\sshdd-onclick=\\\"window\\.location=\\'link:\\/(\\d+)\\?id=(\\d+)\\S+\\'\\\"><\\/a>";
                                Pattern pattern = Pattern.compile(regexp);
                                Matcher matcher = pattern.matcher(articleHtml);

                                while (matcher.find()) {
                                    id = Integer.parseInt(matcher.group(1));
                                    if (ids.contains(id)) {
                                        result = new Pair<Integer, Integer>(
                                                id, Integer.parseInt(matcher.group(2)));
                                        break;
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return result;
                    }

                    @Override
                    public Pair<Integer, Integer> call() throws Exception {
                        return parse();
                    }
                }.parse();

                // Banners and HTML are applied only when a load is active. The ids parsed above
                // are kept either way.
                if (!idle) {
                    updatePromo();
                    updateDemo();

                    getTranslation().loadTranslation(articleHtml);
                    getTranslation().setTranslationCallback(callback);
                    if (getTabListener() != null) {
                        getTabListener().onItemLoaded(
                                getTranslation().getCurrentWord());
                    }
                }
            }

            @Override
            public void onSwitchBlockInfo(final JSONObject params) {
                // Checked now and again on the UI thread, since the state can change before the
                // runnable runs.
                if (getHostActivity() == null || getHostActivity().isFinishing()
                        || destroyed) {
                    return;
                }
                if (idle) {
                    return;
                }
                getHostActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (!getHostActivity().isFinishing() && !destroyed && !idle) {
                            actionsHelper.handleAction(params);
                        }
                    }
                });
            }
        };
    }

    /**
     * For flagged argument items, the article is reloaded when either running-head link is missing
     * from the running heads' folder.
     */
    public void checkAudioLinks() {
        if( getArgumentItem().getStatus().isFlagged() ) {
            RunningHeads audioLinks = getTranslation().getTranslationCallback().getRunningHeads();
            if (audioLinks != null) {
                final Pair<WordItem, WordItem> links = audioLinks.getLinks();
                if (links != null) {
                    boolean first = getTranslationModel().containsWordInFolder(links.first
                    , audioLinks.getListId());
                    boolean second = getTranslationModel().containsWordInFolder(links.second
                    , audioLinks.getListId());
                    if( !first || !second ){
                        loadContent(arguments);
                    }
                }
            }
        }
    }

    /**
     * Only when an article is shown and the engine is the application's shared session. The item
     * is updated in the default dictionary, and the argument item is translated again into the
     * panel.
     */
    private void persistCurrentItem(){
        if( !idle && !hidden && getTranslation().getCurrentWord() != null
                && getEngine() == LaunchApplication.getInstance().getOrCreateSession() ){
            getEngine().getDefaultDictionary().updateItem(getTranslation().getCurrentWord());
            getEngine().translateWord((WordItem) arguments.getSerializable("item"),
                    getTranslation());
        }
    }

    /**
     * Returns to the idle state: arguments and tabs are cleared and the panel reloaded. hidden is
     * set to true first, so setHidden(false) sees a change and runs updateVisibility.
     */
    public void hideTranslation() {
        if (getTranslation() == null || idle) {
            return;
        }
        arguments = null;
        idle = true;
        if (tabsController != null) {
            tabsController.clear();
        }
        getTranslation().reload();
        hidden = true;
        setHidden(false);
        needsMenuRefresh = false;
        actionsHelper.refresh();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The toolbar helper gets the change before the fragment does. The dialog, the UI and the
        // branding are updated afterwards.
        actionsHelper.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
        if (suggestionsDialog != null) {
            suggestionsDialog.onConfigurationChanged(newConfig);
        }
        if( getHostActivity() != null ) {
            getHostActivity().refreshUi();
        }
        applyBranding();
    }

    /**
     * An article counts as shown only when a load is active and the panel is not covered.
     */
    boolean isArticleShown() {
        return !idle && !hidden;
    }

    boolean isNoMatchVisible() {
        return noMatchView.getVisibility() == View.VISIBLE;
    }

    /**
     * Always reports back as handled. When visible, it closes the popup and toggles the toolbar
     * panel.
     */
    boolean handleBack() {
        if (!hidden) {
            if (popupView.getVisibility() == View.VISIBLE) {
                showPopup(null, null, null);
            }
            actionsHelper.togglePanel();
        }
        return true;

    }

    /**
     * The argument item, or null when there are no arguments or no "item" key.
     */
    public WordItem getArgumentItem() {
        return arguments != null && arguments.containsKey("item") ?
                (WordItem) arguments.get("item") : null;
    }

    /**
     * Opens the find bar unless one is open already; the request counts as handled.
     */
    public boolean handleSearchRequest() {
        if (!idle && !actionsHelper.isPanelOpen()) {
            actionsHelper.togglePanel();
        }
        return true;
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in order: close the popup, then close an open panel, then step back in
        // the article history when the brand allows it. Anything else is left to the caller.
        if (!idle && keyCode == KeyEvent.KEYCODE_BACK) {
            if (popupView != null && popupView.getVisibility() == View.VISIBLE) {
                stopSound();
                showPopup(null, null, null);
                return true;
            }
            if (actionsHelper.closeOpenPanel()) {
                return true;
            }
            stopSound();
            if (getTranslation() != null && getTranslation().canGoBack() && BrandSpecs.getInstance().isBackEnabled()) {
                getTranslation().goBack();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // An open popup is closed before any action runs.
        if (popupView.getVisibility() == View.VISIBLE) {
            showPopup(null, null, null);
        }

        switch (item.getItemId()) {
            case R.id.direction:
                getHostActivity().refreshUi();
                break;
            // Home is consumed only when it closes a panel. Otherwise sound stops and the event is
            // left to others.
            case android.R.id.home:
                handled = actionsHelper.hidePanelIfOpen();
                if (!handled) {
                    stopSound();
                }
                return handled;
            case R.id.back:
                getTranslation().goBack();
                break;
            case R.id.forward:
                getTranslation().goForward();
                break;
            default:
                handled = handleMenuAction(item.getItemId());
                break;
        }
        // Unhandled items go to the fragment default, then to the activity.
        handled = handled || super.onOptionsItemSelected(item)
                || getActivity().onOptionsItemSelected(item);
        return handled;
    }

    public boolean handleActivityResult(ActionBarActivity activity,
                                        int requestCode, int resultCode, Intent data) {
        // The non-short-circuit | gives both the product registry and the purchase manager every
        // result, and reports it handled if either used it.
        return ProductRegistry.getInstance().handleResult(requestCode,
                resultCode, data)
                | PurchaseManager.getInstance().onActivityResult(activity,
                requestCode, resultCode, data);
    }

    @Override
    public boolean onLookup(WordItem exactItem, String word) {
        boolean proceed = true;

        // A brand predicate, when present, decides alone, and a refusal reveals the panel.
        final Utils.Predicate predicate = BrandSpecs.getInstance().createNoActionListener(this, exactItem);

        if( predicate != null ){
            proceed = predicate.test();
            if( !proceed ){
                setHidden(false);
            }
        } else if (!exactItem.isDirect() && BrandSpecs.getInstance().isSuggestionsEnabled()) {
            final Dictionary dict = getEngine().getDefaultDictionary();

            if (exactItem.getPosition() >= 0) {
                final List<WordItem> suggestions = BrandSpecs.getInstance().getFollowingItems(dict, exactItem, 100);

                // Several suggestions, or a single entry, open a picker, and the pick is sent as
                // an ARTICLE link. Otherwise the matched item's article opens directly. Either way
                // the engine's own lookup does not proceed.
                if (suggestions.size() > 1 || suggestions.get(0).isSingleEntry()) {
                    suggestionsDialog = new SuggestionsDialog(getActivity(),
                            dict, suggestions, exactItem.getPartOfSpeech(),
                            new SuggestionsDialog.Listener() {
                                @Override
                                public void onItemPicked(WordItem selected) {
                                    getEngine().getWordListener().onResult(
                                            new LinkModel.ListLink(LinkModel.LinkType.ARTICLE, selected.getListId(),
                                                    selected.getEntryId(), null));
                                }
                            });
                    suggestionsDialog.show();
                    setHidden(false);
                    proceed = false;
                } else {
                    getEngine().getWordListener().onResult(
                            new LinkModel.ListLink(LinkModel.LinkType.ARTICLE, exactItem.getListId(),
                                    exactItem.getEntryId(), null));
                    proceed = false;
                }
            }
        }
        return proceed;
    }

    //region Properties

    @Override
    public TranslationCallbacks getTabListener() {
        return callbacks;
    }

    @Override
    public FavoritesStore getTranslationModel() {
        return favouritesStore;
    }

    /**
     * The sound pair parsed in onLinkOpened, used by the voice action.
     */
    @Override
    public Pair<Integer, Integer> getPair() {
        return soundIds;
    }

    @Override
    public Boolean getFlag() {
        return collapsed;
    }

    @Override
    public SpellStatistics getLanguage() {
        return spellingList;
    }

    @Override
    public DictionaryManager2 getEngine() {
        return translationService;
    }

    /**
     * Reloads only when the arguments carry a type.
     */
    public void reloadArguments(){
        if( arguments != null && arguments.getSerializable("type") != null ) {
            loadContent(arguments);
        }
    }

    /**
     * Binds the dictionary to the action bar's language switcher when a controller exists.
     */
    public void setDictionary(Dictionary dict){
        ActionBarController actionbar = actionsHelper.getController();
        if( actionbar != null ){
            actionbar.getLangSwitcher().bind(dict);
        }
    }

    @Override
    public Pair<Integer, Integer> getSize() {
        return linkIds;
    }

    @Override
    public ArticleView getTranslation() {
        return translationPanel;
    }

    @Override
    public ActionBarActivity getHostActivity() {
        return hostActivity;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    //endregion

    public void loadContent(Bundle arguments) {
        // The arguments are stored even when the panel does not exist yet, so initView can load
        // them later.
        this.arguments = arguments;
        if (getTranslation() == null) {
            return;
        }
        idle = false;

        // The tabs are emptied before every load, and only ITEMS fills them again.
        if (tabsController != null) {
            tabsController.setItems(null);
        }
        if (arguments != null) {
            TranslationArgType type = (TranslationArgType) arguments.getSerializable("type");
            switch (type) {
                case ITEM: {
                    final WordItem item = (WordItem) arguments
                            .getSerializable("item");
                    getEngine().setHalfSelectionFor(item);
                    break;
                }
                case ITEMS: {
                    if (tabsController == null) {
                        // The tab strip is created once and reused. Changing tabs half-selects the
                        // new tab's item.
                        tabsController = new TabStrip(getHostActivity(),
                                (HorizontalScrollView) getView().findViewById(R.id.tabs),
                                new TabStrip.TabSelectionListener() {
                                    @Override
                                    public void onTabChanged(TabStrip.Tab oldTab,
                                                             TabStrip.Tab newTab) {
                                        getEngine().setHalfSelectionFor(
                                                newTab.getItem().getWordItem());
                                    }
                                });
                    }
                    // The tabs get a copy of the list from the bundle, and the first item is
                    // selected.
                    LinkedList<WordItem> items = new LinkedList(
                            (LinkedList<WordItem>) arguments
                                    .getSerializable("items"));
                    tabsController.setItems(items);
                    getEngine().setHalfSelectionFor(
                            items.getFirst());
                    break;
                }
                case WORD: {
                    final WordItem item = (WordItem) arguments
                            .getSerializable("item");
                    // Requests the article by word, list id and position.
                    getEngine().sendWordMessage(item.getWord()
                            , item.getListId(), item.getPosition(), null);
                    break;
                }
                case ADD: {
                    final WordItem item = (WordItem) arguments.getSerializable("item");
                    getEngine().findWordInList(item.getKey(), item.getWord());
                }
            }

        }
    }

    /**
     * Swaps the web view and the no-match text.
     */
    void setNoMatchShown(boolean noMatch) {
        getWebView().setVisibility(noMatch ? View.GONE : View.VISIBLE);
        noMatchView.setVisibility(noMatch ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItem(WordItem item) {
    }

    /**
     * Returns true only when the call changed the state to visible. An unchanged state returns the
     * current value. For example, setHidden(true) while already hidden returns true.
     */
    public boolean setHidden(boolean hidden) {
        if (hidden == this.hidden) {
            return this.hidden;
        }

        this.hidden = hidden;
        updateVisibility();
        return !this.hidden;
    }

    void setDemoVisibility(int visibility) {
        demoView.setVisibility(visibility);
    }

    private void updatePromo() {
        // Nothing changes unless promo mode is active and the product is unlicensed.
        if (!LaunchApplication.isPromoMode() || LaunchApplication.getCurrentProduct().isLicensed()) {
            return;
        }
        Product2 product = LaunchApplication.getCurrentProduct();
        if (product.getLicense().isTrial() && !(getActivity() instanceof ShareActivity)) {
            TextView info = (TextView) promoView.findViewById(R.id.message);
            // A trial with 0 to 7 days left shows the days-left text, for example 5 days. Any
            // other count, such as 10 or -1, shows the brand's expired text.
            info.setText(product.getLicense().getDaysLeft() <= 7 && product.getLicense().getDaysLeft() >= 0 ?
                    getString(R.string.free_days_left, new Object[]{product.getLicense().getDaysLeft()})
                    : BrandSpecs.getInstance().getExpiredText(getActivity(), product.getLicense().getDaysCount()));
            FontProvider.TypefaceSetter.setTypeface(info,
                    FontLoader.getTypeface(getHostActivity()));

            LicenseType.Discount prices = LicenseType.getPrices(product);
            if (product.hasOffer()) {
                prices = product.getOffer().apply(prices);
            }

            Button buy = (Button) promoView.findViewById(R.id.buy);
            // A zero price shows the generic buy label, and any other price shows its display
            // text. An active offer adjusts the prices first.
            buy.setText(prices.price == LicenseType.Price.ZERO ? getString(R.string.in_app_buy) : prices.price.display);
            promoView.findViewById(R.id.buy).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                        Utils.startPurchase((ActionBarActivity) getActivity(), LaunchApplication.getCurrentProduct());
                    }
            });

            promoView.setVisibility(View.VISIBLE);

            // The demo banner's buy button also gets the price label and a purchase action.
            buy = (Button) demoView.findViewById(R.id.buy);
            buy.setText(BrandSpecs.getInstance().createPriceLabel(getActivity(), prices));
            buy.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                        Utils.startPurchase((ActionBarActivity) getActivity(), LaunchApplication.getCurrentProduct());
                    }
            });
        } else {
            promoView.setVisibility(View.GONE);
        }
    }

    /**
     * Only in demo mode. Words without an image hide the banner, and words with one show the
     * product's icon, title, texts, prices, and buy and restore buttons.
     */
    private void updateDemo() {
        if (LaunchApplication.isDemoMode()) {
            final Product2 product = LaunchApplication.getCurrentProduct();

            if (!getTranslation().getCurrentWord().hasImage()) {
                setDemoVisibility(View.GONE);
            } else {
                ImageView icon = (ImageView) demoView.findViewById(R.id.icon);
                if (icon != null) {
                    icon.setImageResource(product.getIconResId(getResources(), getHostActivity().getPackageName()));
                    if( BrandSpecs.getInstance().isIconClickable() ) {
                        icon.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //open product activity
                                getHostActivity().startActivity(
                                        new Intent(getHostActivity(), ProductActivity.class)
                                                .putExtra("product_id", product.id)
                                                .putExtra("as_child", true)
                                                .putExtra("can_restore_purchase", true));
                            }
                        });
                    }
                }
                TextView text = (TextView) demoView.findViewById(R.id.name);
                if (text != null) {
                    text.setText(product.getTitle("<br/>", true));
                }

                final Typeface typeface = FontLoader.getTypeface(getHostActivity());
                final TextView label = (TextView) demoView.findViewById(R.id.message);

                FontProvider.TypefaceSetter.setTypeface(label, typeface);

                // The second message view is looked up by name. An id of 0 means the layout lacks
                // it, and then one brand text fills the first label.
                final int id2 = getResources().getIdentifier("message2", "id",
                        getHostActivity().getPackageName());
                TextView label2 = null;
                if (id2 != 0) {
                    label2 = (TextView) demoView.findViewById(id2);
                }
                if (label2 == null) {
                    label.setText(BrandSpecs.getInstance().getBuyText(getActivity()));
                } else {
                    label.setText(getString(R.string.demo_entry_buy_info_part1,
                            new Object[]{getString(R.string.in_app_buy)}));
                    label2.setText(getString(R.string.demo_entry_buy_info_part2));
                    FontProvider.TypefaceSetter.setTypeface(label2, typeface);
                }

                BrandSpecs.getInstance().setupDemoMessage(demoView);

                LicenseType.Discount prices = LicenseType.getPrices(product);
                if( product.hasOffer() ) {
                    prices = product.getOffer().apply(prices);
                }

                Button buy = (Button) demoView.findViewById(R.id.buy);
                buy.setText(BrandSpecs.getInstance().createPriceLabel(getActivity(), prices));

                buy.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Utils.startPurchase(getHostActivity(), product);
                    }
                });

                // A restore that succeeds rebuilds the banner by calling updateDemo again.
                Button restore = (Button) demoView.findViewById(R.id.restore);
                restore.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProductRegistry.RestoreListener listener = new ProductRegistry.RestoreListener(){
                            @Override
                            public void onRestored() {
                                updateDemo();
                            }
                        };
                        Utils.restorePurchases(getHostActivity(), false, listener);
                    }
                });
                setDemoVisibility(View.VISIBLE);
            }
        }
    }

    boolean hostIsTranslationActivity() {
        return getHostActivity() instanceof TranslationActivity;
    }

    public void markDestroyed() {
        destroyed = true;
    }

    /**
     * Null for untranslatable words or when there is no word. Otherwise collapsed is true only for
     * non-external words when the hide mode is Close.
     */
    private void updateCollapsedState() {
        final WordItem item = getTranslation().getCurrentWord();
        if (item != null) {
            collapsed = !item.isTranslatable() ? null : !item
                    .isExternal()
                    && AppPreferences.getHideMode() == HideBlock.HideMode.Close;
        } else {
            collapsed = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        applyBranding();
        // Opened here and closed in onStop().
        spellingList = new SpellStatistics(getActivity()).open();
        if (getLanguage() == null) {
        }
        // The collapse state is recomputed only when it was already set and the word is not
        // external.
        if (getTranslation() != null && getFlag() != null
                && getTranslation().getCurrentWord() != null
                && !getTranslation().getCurrentWord().isExternal()) {
            updateCollapsedState();
        }

    }

    @Override
    public void refreshView() {
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getLanguage() != null) {
            getLanguage().close();
        }
        if( DeviceUtils.isTablet() ) {
            // On tablets, a popup that is playing pronunciation is closed when the fragment stops.
            hidePopupIfNeeded();
        }
    }

    /**
     * Default callbacks: swipe is enabled, favourites mode is off, the compact layout follows the
     * brand, and the standard activities are used. onItemShown and onItemLoaded are left to
     * subclasses.
     */
    public abstract static class TranslationCallbacksAdapter implements TranslationCallbacks {

        @Override
        public boolean isSwipeEnabled() {
            return true;
        }

        @Override
        public void onLinkClick(int mode, String link) {
        }

        @Override
        public boolean isCompactLayout() {
            return BrandSpecs.getInstance().isCompactEnabled();
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
        }

        @Override
        public boolean isFavoritesMode() {
            return false;
        }

        @Override
        public void configureIntent(Intent intent) {
        }

        @Override
        public Class getMorphoActivityClass() {
            return TranslationMorphoActivity.class;
        }

        @Override
        public Class getFlashcardActivityClass() {
            return FCAddingCardsActivity.class;
        }
    }
    /**
     * Host hooks the fragment calls for navigation, link clicks, item display, hidden changes,
     * menu mode, intent setup and target activities.
     */
    public static interface TranslationCallbacks {
        boolean isSwipeEnabled();

        void onLinkClick(int mode, String link);

        void onItemShown(WordItem item);

        boolean isCompactLayout();

        void onHiddenChanged(boolean hidden);

        boolean isFavoritesMode();

        void onItemLoaded(WordItem item);

        void configureIntent(Intent intent);

        Class getMorphoActivityClass();

        Class getFlashcardActivityClass();
    }
}
