/*
 * Base class for the word-list pane of WordsActivity. onCreateView wraps the list view; onResume
 * sets the list up once through setupList, and on later resumes sets the list's adapter again
 * between saving and restoring its state, then refreshAfterResume applies pending redraws and
 * open-path actions. It uses the activity's engine and translationFragment fields, registering
 * itself as the engine's word listener and setting translation callbacks only when a translation
 * pane exists. A broadcast receiver marks the list dirty on settings changes, and as a download
 * listener it reloads sounds and pictures when such downloads succeed. Subclasses supply the
 * layout, key handling, item display and path opening.
 */
package com.torvibex.dictionary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.GameDialogs;
import com.torvibex.container.ProductRegistry;
import com.torvibex.container.PurchaseManager;
import com.torvibex.container.ThemeSelector;
import com.torvibex.container.account.AccountManager;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.FeatureFlags;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.layout.BroadcastHelper;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.security.trial.TrialManager;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.WordItem;
import com.evrivo.core.WordItemListener;
import com.evrivo.core.adapter.AdapterViewWrapper;
import com.evrivo.core.adapter.DictionaryAdapter;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.translation.HtmlBuilder;

import java.util.Calendar;

import shdd.android.components.httpdownloader.DownloadListener;
import shdd.android.components.httpdownloader.DownloadStatus;
import shdd.android.components.httpdownloader.DownloadTask;

public abstract class WordsFragment extends Fragment implements WordItemListener, DictionaryManager2.WordListener, DownloadListener {
    protected WordsActivity activity;
    protected AdapterViewWrapper wordList;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructed it; used
     * to move engine calls out of the selection callback.
     */
    final Handler handler = new Handler();
    /**
     * Set by the settings receiver and cleared by refreshListIfDirty.
     */
    private boolean listDirty;
    private BroadcastReceiver settingsReceiver;
    /**
     * Becomes true once setupList succeeds, so later resumes set the adapter again instead of
     * setting the list up again.
     */
    private boolean listInitialized;

    private void refreshListIfDirty() {
        if (this.listDirty) {
            // The flag is cleared even when the list is hidden or has no adapter, so that change
            // is not redrawn later.
            this.listDirty = false;
            if (this.wordList.getView().getVisibility() == View.VISIBLE && getListAdapter() != null) {
                getListAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Highlight changes are watched only without a translation pane. The download listener added
     * here is removed in onDestroy().
     */
    private void registerSettingsReceiver() {
        // A repeated call, such as one from handleActivityResult through setupList, first removes
        // the old receiver and download listener so neither is registered twice.
        if (this.settingsReceiver != null) {
            BroadcastHelper.unregisterReceiver(this.settingsReceiver);
            DownloadManager.getInstance().removeDownloadListener(this);
        }
        this.settingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WordsFragment.this.listDirty = true;
            }
        };
        // Text-size changes always mark the list dirty.
        BroadcastHelper.registerReceiver(this.settingsReceiver, "settings_list_text_size");
        if (this.activity.translationFragment == null) {
            BroadcastHelper.registerReceiver(this.settingsReceiver, "settings_highlight");
        }
        DownloadManager.getInstance().addDownloadListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume sets the list up; later resumes set the current adapter again and
        // restore the saved list state around it.
        if (!this.listInitialized) {
            this.listInitialized = setupList();
        } else {
            Parcelable saveState = this.wordList.saveState();
            this.wordList.setAdapter((DictionaryAdapter) this.wordList.getAdapter());
            this.wordList.restoreState(saveState);
        }
        refreshAfterResume();
        // The trial dialog shows on each resume while hasStarted or isGranted holds; the started
        // message parses the product's trial days as an integer (a non-numeric value throws
        // NumberFormatException) and uses it to choose the plural form.
        if (TrialManager.getInstance().hasStarted()) {
            int parseInt = Integer.parseInt(FeatureFlags.getTrialDays(LaunchApplication.getCurrentProduct()));
            DialogFactory.showTitledDialog(this.activity, getString(R.string.trial_good_message_title), this.activity.getString(R.string.trial_good_message_body, new Object[]{getResources().getQuantityString(R.plurals.quantityOfDay, parseInt, Integer.valueOf(parseInt))}));
        } else if (TrialManager.getInstance().isGranted()) {
            Calendar endDate = TrialManager.getInstance().getExpiryDate();
            Resources resources = this.activity.getResources();
            // Calendar fields 5, 2 and 1 are day of month, zero-based month (used as an index into
            // the month array) and year.
            DialogFactory.showTitledDialog(this.activity, getString(R.string.trial_good_message_title), getString(R.string.trial_is_get, new Object[]{Integer.valueOf(endDate.get(5)), resources.getStringArray(R.array.month)[endDate.get(2)], Integer.valueOf(endDate.get(1))}));
        }
    }

    @Override
    public void onDestroy() {
        if (this.settingsReceiver != null) {
            BroadcastHelper.unregisterReceiver(this.settingsReceiver);
            this.settingsReceiver = null;
        }
        DownloadManager.getInstance().removeDownloadListener(this);
        // Clears the engine's word listener only if it is still this fragment, so a newer
        // fragment's registration is kept.
        if (!(this.activity == null || this.activity.engine == null || this.activity.engine.getWordListener() != this)) {
            this.activity.engine.setWordListener(null);
        }
        super.onDestroy();
        if (AppSettings.getInstance().isAccountEnabled()) {
            AccountManager.getInstance().onResume();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(getLayoutId(), viewGroup, false);
        // The subclass layout must contain a view with id list; all list access goes through this
        // wrapper.
        this.wordList = AdapterViewWrapper.createFor(inflate.findViewById(R.id.list));
        return inflate;
    }

    protected WordItem fetchWordItem(int position, boolean moveSelection, boolean check, boolean updateTranslation) {
        return fetchWordItemTransformed(position, moveSelection, check, updateTranslation, null);
    }

    /**
     * moveSelection moves the footer and selection to position, check checks the row unless it
     * is a header, and updateTranslation updates the translation pane. The footer and selection
     * move even when no item exists at position.
     */
    protected WordItem fetchWordItemTransformed(int position, boolean moveSelection, boolean check, boolean updateTranslation, WordItem.Transformer transformer) {
        // The transformer is applied only to a found item; a null item still reaches
        // updateTranslationFor, which ignores it.
        WordItem wordItem = (WordItem) this.wordList.getItemAt(position);
        if (wordItem != null) {
            if (transformer != null) {
                wordItem = transformer.transform(wordItem);
            }
            if (check && !wordItem.isHeader()) {
                this.wordList.setItemChecked(position, true);
            }
        }
        if (moveSelection) {
            this.wordList.setFooter(position);
            this.wordList.setSelectedPosition(position);
        }
        if (updateTranslation) {
            updateTranslationFor(wordItem, moveSelection);
        }
        return wordItem;
    }

    @Override
    public void onAttach(Activity activity2) {
        super.onAttach(activity2);
        // Requires the host to be a WordsActivity; any other host fails here with
        // ClassCastException.
        this.activity = (WordsActivity) activity2;
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        applyBrandingToList();
    }

    void onWordItemSelected(WordItem wordItem) {
    }

    protected void updateTranslationFor(WordItem wordItem, boolean moveSelection) {
        // Headers and null items are never displayed; this base version does not use
        // moveSelection.
        if (this.activity.translationFragment != null && wordItem != null && !wordItem.isHeader()) {
            displayWordItem(wordItem, false);
        }
    }

    @Override
    public void onItemSelected(ItemViewHolder itemViewHolder, final WordItem wordItem) {
        // The engine call is posted to run after the current selection callback returns, not
        // inside it.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                WordsFragment.this.activity.engine.handleWordItem(wordItem);
            }
        });
    }

    protected void searchQuery(CharSequence charSequence) {
        // Non-exact search; the base searchQueryOptions does nothing, so only subclasses give the
        // search an effect.
        searchQueryOptions(charSequence, false);
    }

    void searchQueryOptions(CharSequence charSequence, boolean exact) {
    }

    @Override
    public void onStateChanged(DownloadTask task, DownloadListener.EventType change) {
        // Only successful STATE events for sound or picture items act; the engine reloads assets
        // only when the task is complete, while the list is redrawn on each such event.
        CatalogItem catalogItem = (CatalogItem) task.request.extras.get("base");
        if (change == DownloadListener.EventType.STATE && task.status == DownloadStatus.SUCCESSFULL && catalogItem.isOfType(CatalogItem.ProductType.SOUND, CatalogItem.ProductType.PICT)) {
            if (task.isComplete()) {
                this.activity.engine.loadSounds();
                this.activity.engine.loadPictures();
            }
            if (getListAdapter() != null) {
                getListAdapter().notifyDataSetChanged();
            }
        }
    }

    protected abstract boolean handleKeyEvent(int keyCode, KeyEvent keyEvent);

    boolean handleActivityResult(ActionBarActivity actionBarActivity, int i, int i2, Intent intent) {
        // | does not short-circuit, so both handlers always run and the result is true if either
        // of them handled the result.
        boolean handled = ProductRegistry.getInstance().handleResult(i, i2, intent) | PurchaseManager.getInstance().onActivityResult(actionBarActivity, i, i2, intent);
        // this request/result pair makes the list set itself up again
        if (i == 555 && i2 == 42) {
            return handled | setupList();
        }
        return handled;
    }

    @Override
    public boolean onLookup(WordItem wordItem, String path) {
        // Accepts every lookup by default.
        return true;
    }

    protected abstract void applyOpenPath();

    abstract void openPath(HtmlBuilder.LinkModel.ListLink link);

    /**
     * The base setup always reports success; an override that returns false makes onResume try
     * again on the next resume.
     */
    boolean setupList() {
        setupTranslationCallbacks();
        registerSettingsReceiver();
        return true;
    }

    void setupTranslationCallbacks() {
        // Choice mode comes from getDisplayMode; with a translation pane, loaded items go to
        // onWordItemSelected, and the shown item is half-selected when the list adapter is a
        // DictionaryAdapter.
        this.wordList.setChoiceMode(getDisplayMode());
        if (this.activity.translationFragment != null) {
            this.activity.translationFragment.setCallbacks(new TranslationFragment.TranslationCallbacksAdapter() {
                @Override
                public void onItemLoaded(WordItem wordItem) {
                    WordsFragment.this.onWordItemSelected(wordItem);
                }

                @Override
                public void onItemShown(WordItem wordItem) {
                    if (WordsFragment.this.wordList.getAdapter() instanceof DictionaryAdapter) {
                        WordsFragment.this.wordList.setHalfSelectionFor(wordItem);
                    }
                }
            });
        }
    }

    protected int getDisplayMode() {
        // 1 in the two-pane layout, 0 otherwise.
        return DeviceUtils.isTwoPane() ? 1 : 0;
    }

    protected DictionaryAdapter getListAdapter() {
        // Expects any adapter on the list to be a DictionaryAdapter; returns null when no adapter
        // is set.
        return (DictionaryAdapter) this.wordList.getAdapter();
    }

    void requestActivityRefresh() {
        this.activity.refreshActionBar();
    }

    protected abstract int getLayoutId();

    public void onWordChanged(WordItem wordItem) {
    }

    /**
     * Pairs a word item with a string key; the key is visible only inside the package.
     */
    public static class WordItemPair {
        public final WordItem item;
        final String key;

        public WordItemPair(WordItem wordItem, String key) {
            this.item = wordItem;
            this.key = key;
        }
    }

    protected abstract void displayWordItem(WordItem wordItem, boolean userAction);

    /**
     * Requires query to be non-null. Example: "ho?se" and "ho*" are wildcard queries, "house" is
     * not.
     */
    protected boolean isWildcardQuery(String query) {
        // A query containing ? or * is a wildcard query; query must not be null.
        return query.contains("?") || query.contains("*");
    }

    void applyBrandingToList() {
        // Without a theme selector the list keeps its own background; onViewCreated and onStart
        // both call this, so the background is applied again on each start.
        ThemeSelector themeSelector = BrandSpecs.getInstance().getThemeSelector();
        if (themeSelector != null) {
            themeSelector.applyBackground(true, this.wordList.getView());
        }
    }

    void refreshAfterResume() {
        // Pending redraws run first; then a pending OPEN_PATH, queued by
        // WordsActivity.handleOpenPath, is consumed, with applyOpenPath running before openPath
        // gets the link; last, this fragment becomes the engine's word listener when a translation
        // pane exists.
        refreshListIfDirty();
        if (NavDrawerController.PendingAction.isPending(NavDrawerController.PendingAction.OPEN_PATH)) {
            applyOpenPath();
            openPath((HtmlBuilder.LinkModel.ListLink) NavDrawerController.PendingAction.takePending().second);
        }
        if (this.activity.translationFragment != null) {
            this.activity.engine.setWordListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        applyBrandingToList();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
