/*
 * Shows the lookup history as a list backed by a cursor from HistoryStore, narrowed by a
 * per-product language filter, with clear, filter and export actions in the options menu. Each
 * time the activity starts, onStart opens the store and builds the adapter. onResume then rebuilds
 * it, restores the saved scroll state and listens for reload broadcasts on the store's cacheKey.
 * onPause saves list state, stops a running export and stops listening, and onStop releases the
 * cursor and closes the store. In two-pane layouts, taps, key presses, activity results and word
 * callbacks go to the TranslationFragment; in one pane, a tapped word is opened through
 * BrandSpecs.
 */
package com.torvibex.dictionary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.FontProvider;
import com.torvibex.container.ThemeSelector;
import com.torvibex.container.Utils;
import com.torvibex.container.navigation.NavDrawerController.PendingAction;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.games.GameLoader;
import com.torvibex.container.layout.BroadcastHelper;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.FontLoader;
import com.torvibex.export.ExportShareHelper;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.AppPreferences;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.Installer;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.AdapterViewWrapper;
import com.evrivo.core.adapter.HistoryAdapter;
import com.evrivo.core.db.DataImporter;
import com.evrivo.core.db.HistoryStore;
import com.evrivo.translation.HtmlBuilder;

import java.util.ArrayList;

public class HistoryActivity extends ActionBarActivity implements DictionaryManager2.WordListener {

    private AdapterViewWrapper historyList;
    private HistoryStore history;
    /**
     * Set either in onPause or from the saved bundle in onCreate, then used once by
     * restoreListState during onResume and cleared there.
     */
    private Parcelable listState;
    private DictionaryManager2 session;
    private HistoryAdapter adapter;
    private ExportShareHelper exporter;
    /**
     * Computed once in onCreate. It decides whether the filter menu is inflated and whether
     * updateTitle touches the subtitle at all.
     */
    private boolean filterEnabled;
    private BroadcastReceiver reloadReceiver;
    /**
     * Joined with the current product id to form the preference key, so a product with id "en"
     * would store its filter under "history_filteren".
     */
    private final String filterKeyPrefix = "history_filter";
    /**
     * Means both directions. It is also the value getFilter returns when nothing has been saved
     * yet for the current product.
     */
    private final String noFilter = "";
    /**
     * Null whenever no popup is open. Every dismissal also resets it, so the isShowing checks
     * elsewhere only ever see a live popup.
     */
    private PopupWindow filterPopup = null;

    /**
     * Runs from onStart. It selects the first dictionary list before querying, and it is the only
     * place the exporter is created, bound to the current store.
     */
    private void refreshHistory() {
        Dictionary dict = session.getDefaultDictionary();
        dict.selectList(session.getDictionaries().getFirstIndex());
        historyList.setAdapter(adapter = new HistoryAdapter(this, dict, history.queryByLanguage(getFilter())));
        updateTitle(dict);
        supportInvalidateOptionsMenu();
        exporter = new ExportShareHelper(this, history);
    }

    /**
     * Runs from onResume, after Clear and from the reload receiver. It frees the old cursor before
     * replacing the adapter, reruns onCreateOptionsMenu so row-dependent items update, and closes
     * any open filter popup.
     */
    private void resetHistory() {
        Dictionary dict = session.getDefaultDictionary();
        if (adapter != null) {
            adapter.releaseCursor();
        }
        historyList.setAdapter(adapter = new HistoryAdapter(this, dict, history.queryByLanguage(getFilter())));
        supportInvalidateOptionsMenu();
        updateTitle(dict);
        if (filterPopup != null && filterPopup.isShowing()) {
            filterPopup.dismiss();
            filterPopup = null;
        }
    }

    /**
     * Restore failures are swallowed, and the state is dropped either way, so a saved position is
     * applied at most once.
     */
    private void restoreListState() {
        if (listState != null) {
            try {
                historyList.restoreState(listState);
            } catch (Exception e) {
                // No action
            }
            listState = null;
        }
    }

    /**
     * Maps the saved filter to a popup row. With langFrom "en" and langTo "de", "en" gives 0, ""
     * gives 1, and "de" or any other string gives 2.
     */
    private int filterPosition(String pos, Product2 product) {
        if (pos.equals(product.langFrom)) {
            return 0;
        } else if (pos.equals(noFilter)) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Keeps filterPopup pointing at the new window before it is shown, so onConfigurationChanged
     * and resetHistory can close it. The popup drops down under the langfilter menu view.
     */
    private void showFilterPopup(final Product2 product) {
        DeviceUtils.hideKeyboard(getCurrentFocus());
        filterPopup = new PopupWindow(this);
        Object service = getSystemService(LAYOUT_INFLATER_SERVICE);
        LayoutInflater layoutInflater = (LayoutInflater) service;
        View view = layoutInflater.inflate(R.layout.popup_window_filter, null);

        ListView listview = (ListView) view.findViewById(R.id.filterlist);
        // The preselected row comes from the current filter, so that row alone shows the selected
        // check icon.
        listview.setAdapter(new FilterAdapter(this, product, filterPosition(getFilter(), product)));

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                Dictionary dict = session.getDefaultDictionary();
                // Row positions follow the FilterAdapter label order: 0 is langFrom, 1 is both
                // directions, 2 is langTo.
                if (position == 0) {
                    saveFilter(product.langFrom);
                } else if (position == 1) {
                    saveFilter(noFilter);
                } else {
                    saveFilter(product.langTo);
                }

                // Frees the old cursor first, then requeries with the filter just saved and
                // updates the subtitle to match.
                if (adapter != null) {
                    adapter.releaseCursor();
                }
                historyList.setAdapter(adapter = new HistoryAdapter(HistoryActivity.this, dict, history.queryByLanguage(getFilter())));
                updateTitle(dict);
                filterPopup.dismiss();
                filterPopup = null;
            }
        });

        filterPopup.setContentView(view);
        filterPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        filterPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the popup take key events, so Back dismisses it rather than going to the
        // activity.
        filterPopup.setFocusable(true);
        filterPopup.showAsDropDown(findViewById(R.id.langfilter));
    }

    /**
     * Does nothing unless filtering is enabled. An empty store clears the subtitle. Otherwise the
     * filter language picks a list through getIndexForLanguage; selectList also makes that list
     * current on the dictionary, and its return value feeds the brand subtitle. An empty or
     * unmatched filter shows "both directions".
     */
    private void updateTitle(Dictionary dict) {
        if (filterEnabled) {
            // Checks the whole store, not just the entries matching the current filter.
            if (!history.hasRows()) {
                getSupportActionBar().setSubtitle(null);
            } else {
                Product2 product = LaunchApplication.getCurrentProduct();

                if (getFilter().equals(LaunchApplication.getCurrentProduct().langFrom)) {
                    getSupportActionBar().setSubtitle(BrandSpecs.getInstance().getSubtitle(dict.selectList(dict.getDictManager().getIndexForLanguage(
                            LaunchApplication.getCurrentProduct().langFrom)), this, null ));
                } else if (getFilter().equals(product.langTo)) {
                    getSupportActionBar().setSubtitle(BrandSpecs.getInstance().getSubtitle(dict.selectList(dict.getDictManager().getIndexForLanguage(
                            LaunchApplication.getCurrentProduct().langTo)), this, null ));
                } else {
                    getSupportActionBar().setSubtitle(getResources().getString(R.string.both_directions));
                }
            }
        }
    }

    // ============== SP HELPER ==============
    private void saveFilter(final String value) {
        // Stored per product, because the key includes the current product id.
        AppPreferences.get(this).edit().putString(getFilterKey(), value).apply();
    }

    private String getFilter() {
        return AppPreferences.get(this).getString(getFilterKey(), noFilter);
    }

    private String getFilterKey() {
        // Since the key depends on the current product, switching products reads a different key
        // and falls back to noFilter until a choice is saved.
        return filterKeyPrefix + LaunchApplication.getCurrentProduct().id;
    }

    /**
     * The receiver rebuilds the list. If the store is then empty and a translation fragment
     * exists, it hides that fragment's translation. Registration happens in onResume and removal
     * in onPause, so broadcasts are handled only while the activity is resumed.
     */
    private void registerReloadReceiver() {
        reloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                resetHistory();
                if (!history.hasRows() &&
                        getSupportFragmentManager().findFragmentById(R.id.translation_fragment) != null) {
                    ((TranslationFragment) getSupportFragmentManager().findFragmentById(R.id.translation_fragment)).hideTranslation();
                }
            }
        };
        BroadcastHelper.registerReceiver(reloadReceiver, history.cacheKey);
    }

    private void unregisterReloadReceiver() {
        // The null check makes repeated calls harmless; onPause may call this whether or not a
        // receiver is registered.
        if (reloadReceiver != null) {
            BroadcastHelper.unregisterReceiver(reloadReceiver);
            reloadReceiver = null;
        }
    }

    // ============== CALLBACKS ==============

    @Override
    public void onResult(final HtmlBuilder.LinkModel.ListLink item) {
        // Results are forwarded only in two-pane mode; with a single pane they are ignored.
        if (DeviceUtils.isTwoPane()) {

            TranslationFragment fragment = (TranslationFragment)
                    getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
            if (fragment != null) {
                fragment.onResult(item);
            }
        }
    }

    @Override
    public void onItem(final WordItem item) {
        // No action
    }

    @Override
    public boolean onLookup(final WordItem lookupItem, final String direction) {
        // In one pane the lookup is reported as handled. In two panes it is false when no fragment
        // is found, and otherwise it is the fragment's answer.
        boolean result = true;
        if (DeviceUtils.isTwoPane()) {
            TranslationFragment fragment = (TranslationFragment)
                    getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
            result =  fragment != null &&
                    fragment.onLookup(lookupItem, direction);
        }

        return result;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    // ============== LIFE CYCLE ==============

    @Override
    protected void applyTheme() {
        super.applyTheme();
        final ThemeSelector theme = BrandSpecs.getInstance().getThemeSelector();
        if (theme != null) {
            if (BrandSpecs.getInstance().hasContentBackground() &&
                    findViewById(R.id.activity_content) != null) {
                BrandSpecs.getInstance().getThemeSelector().applyBackground(
                        findViewById(R.id.activity_content));
            }
            // List styling is skipped whenever the list wrapper has not been created yet. onCreate
            // calls this only after historyList exists.
            if (historyList != null) {
                theme.applyBackground(true, findViewById(R.id.content))
                    .applyBackground(true, historyList.getView());
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The exporter gets the result first, then the translation fragment in two-pane mode.
        // Either one may be missing and is then skipped.
        if (exporter != null) {
            exporter.onActivityResult(requestCode, resultCode, data);
        }

        if (DeviceUtils.isTwoPane()) {
            TranslationFragment fragment = (TranslationFragment)
                    getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
            if (fragment != null) {
                fragment.handleActivityResult(this, requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // An open filter popup is closed and reopened after 300 ms, anchored again to the
        // langfilter view. The isFinishing check stops it from reappearing once the activity is
        // ending.
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_background));
        super.onConfigurationChanged(newConfig);
        DeviceUtils.applySpacerWeights(this, R.dimen.left_right_spacer_weight_center);
        if (filterPopup != null && filterPopup.isShowing()) {
            filterPopup.dismiss();
            filterPopup = null;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        showFilterPopup(LaunchApplication.getCurrentProduct());
                    }
                }
            }, 300);
        }

        // Re-applies list configuration and pane weights so they match the new configuration.
        BrandSpecs.getInstance().configureList(this, historyList);
        DeviceUtils.applyPaneWeights(
                getResources(), getContentLayout());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize dictionary session
        session = ((LaunchApplication) getApplication()).getSessionFor(this);
        // Any open result other than ERROR_NO ends the activity before a layout is set, leaving
        // every view and store field null.
        if (!session.isReady()) {
            Installer.OpenResult result = session.initEngine(false);
            if (result != Installer.OpenResult.ERROR_NO) {
                finish();
                return;
            }
        }

        // getSessionFor has already stored the session on the application, so getOrCreateSession
        // returns that same object here.
        DataImporter.updateFlags(
                getApplicationContext(),
                ((LaunchApplication) getApplication()).getOrCreateSession().getDictionaries());

        // initialize activity
        setContentView(DeviceUtils.isTwoPane() ? R.layout.history_activity_two_panes : R.layout.history_activity);
        DeviceUtils.applySpacerWeights(this, R.dimen.left_right_spacer_weight_center);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        // The product title is a starting subtitle; updateTitle may replace it once the list is
        // loaded.
        if (!BrandSpecs.getInstance().hasCustomSubtitle(this)) {
            getSupportActionBar().setSubtitle(LaunchApplication.getCurrentProduct().getTitle());
        }

        getSupportActionBar().setTitle(R.string.shdd_history);

        historyList = AdapterViewWrapper.createFor(findViewById(R.id.list));

        historyList.setOnItemClickListener(new AdapterViewWrapper.ItemClickListener() {
            @Override
            public void onItemClick(AdapterViewWrapper parent, View view,
                    int position, long id) {
                final WordItem selectedItem = (WordItem) ((BaseAdapter) parent.getAdapter()).getItem(position);

                // In demo mode, a row with index -1 that is not free is ignored. Null rows are
                // ignored too.
                if (selectedItem != null && !(
                        selectedItem.getIndex() == -1 &&
                        !selectedItem.isFree() &&
                        LaunchApplication.isDemoMode())) {
                    // The search-option changes below go to the copy, not to the adapter's own
                    // item.
                    final WordItem realItem = selectedItem.copy();

                    if (!BrandSpecs.getInstance().keepsSearchHighlight()) {
                        realItem.getSearchOptions().setHighlightEnabled(false);
                        realItem.getSearchOptions().setScrollEnabled(false);
                    }

                    // The entry's own list is selected before it is shown, in the fragment with
                    // two panes or through BrandSpecs with one.
                    session.getDefaultDictionary().selectList(realItem.getListId());
                    if (DeviceUtils.isTwoPane()) {
                        TranslationFragment fragment = (TranslationFragment)
                                getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
                        if (fragment != null) {
                            fragment.loadContent(TranslationFragment.createWordBundle(realItem, null));
                        }
                    } else {
                        BrandSpecs.getInstance().openWord(HistoryActivity.this, realItem, getString(R.string.shdd_history));
                    }
                }
            }
        });

        TextView emptyView = (TextView) findViewById(R.id.empty);
        FontProvider.TypefaceSetter.setTypeface(
                emptyView,
                FontLoader.getDefaultTypeface(this));
        // The list shows this view when it has no rows, in the default typeface.
        historyList.setEmptyView(emptyView);

        // initialize history
        history = new HistoryStore(this);
        // open() returns the store to use, and it replaces the reference. onStart opens the store
        // again after every onStop close.
        history = (HistoryStore)history.open();
        if (savedInstanceState != null) {
            // Uses the same "list_state" key that onSaveInstanceState writes.
            listState = savedInstanceState.getParcelable("list_state");
        }

        applyTheme();
        BrandSpecs.getInstance().configureList(this, historyList);
        BrandSpecs.getInstance().setupHistoryList(this, historyList, history);

        // Filtering needs both the brand setting and GameLoader availability. It is fixed for the
        // life of this activity.
        filterEnabled = BrandSpecs.getInstance().isHistoryFilterEnabled() && GameLoader.isAvailable();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        if (filterEnabled) {
            // The filter menu is inflated before the history menu, so its item appears first.
            inflater.inflate(R.menu.filter_history, menu);
        }
        inflater.inflate(R.menu.history, menu);

        // Clear, filter and export show only while the store has rows. The filter and export
        // lookups are null-checked because those items may be absent, for example when the filter
        // menu was not inflated.
        if (historyList != null && history != null) {
            boolean hasData = history.hasRows();
            menu.findItem(R.id.clear)
                .setVisible(hasData);

            MenuItem item = menu.findItem(R.id.langfilter);
            if (item != null) {
                item.setVisible(hasData);
            }

            item = menu.findItem(R.id.export);
            if (item != null) {
                item.setVisible(hasData);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled = false;
        // In two-pane mode the translation fragment gets the key first; otherwise the default
        // handling applies.
        if (DeviceUtils.isTwoPane()) {
            TranslationFragment fragment = (TranslationFragment)
                    getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
            if (fragment != null) {
                handled = fragment.handleKeyDown(keyCode, event);
            }
        }

        return handled ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.clear:
                BrandSpecs.getInstance().clearHistory(HistoryActivity.this, history);
                // Requeries after clearing, which also hides the row-dependent menu items and
                // closes the filter popup.
                resetHistory();
                break;

            case R.id.langfilter:
                showFilterPopup(LaunchApplication.getCurrentProduct());
                break;

            case R.id.export:
                // Export starts only after onStart has created the exporter and while no export is
                // running. The list passed is empty.
                if (exporter != null && !exporter.isRunning()) {
                    ArrayList<String> items = new ArrayList<>(0);
                    exporter.startExport(items, session.getDefaultDictionary());
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List state is kept only when rows exist and the brand saves state; otherwise it becomes
        // null, so the next resume skips restoring.
        listState = historyList.getItemCount() > 0 &&
                BrandSpecs.getInstance().savesListState() ?
                historyList.saveState() : null;
        if (exporter.isRunning()) {
            exporter.stopThread();
        }

        unregisterReloadReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter must be rebuilt before restoreListState, so the saved position applies to
        // the new rows.
        resetHistory();
        restoreListState();
        registerReloadReceiver();
        if (DeviceUtils.isTwoPane()) {
            // Registering here lets the session's onResult and onLookup callbacks reach the
            // translation fragment.
            session.setWordListener((DictionaryManager2.WordListener) this);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Same condition as onPause, so the bundle holds state only for a non-empty list when the
        // brand saves state.
        if (historyList.getItemCount() > 0 &&
                BrandSpecs.getInstance().savesListState()) {
            outState.putParcelable("list_state", historyList.saveState());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // With an OPEN_PATH action pending, the activity closes without opening the store or
        // loading rows.
        if (PendingAction.isPending(PendingAction.OPEN_PATH)) {
            finish();
        } else {
            history.open();
            refreshHistory();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The cursor is released and the list notified before the store is closed.
        if (adapter != null) {
            adapter.releaseCursor();
            adapter.notifyDataSetChanged();
        }
        history.close();
    }

    // ============== HELPER ==============

    private class FilterAdapter extends BaseAdapter {

        /**
         * Holds three fixed rows: the source language, both directions and the target language.
         * The selected row is fixed when the adapter is built.
         */
        final Context context;
        final LayoutInflater inflater;
        final int selectedIndex;
        final ArrayList<String> labels = new ArrayList<String>();

        FilterAdapter(Context context, final Product2 product, int selectedIndex) {
            // Language labels come from string resources named "lang_" plus the code, so langFrom
            // "en" reads "lang_en". If that resource is missing, getIdentifier gives 0 and
            // getString throws.
            this.labels.add(getResources().getString(
                    getResources().getIdentifier(String.format("lang_%s", product.langFrom),
                            "string", getPackageName())));
            this.labels.add(context.getResources().getString(R.string.both_directions));
            this.labels.add(getResources().getString(
                    getResources().getIdentifier(String.format("lang_%s", product.langTo),
                            "string", getPackageName())));
            this.context = context;
            this.inflater = (LayoutInflater) this.context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            this.selectedIndex = selectedIndex;
        }

        public String getLabel(int position) {
            return this.labels.get(position);
        }

        @Override
        public int getCount() {
            return this.labels.size();
        }

        @Override
        public Object getItem(int i) {
            return getLabel(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the row position, 0 to 2, matching the positions the click listener
            // checks.
            return i;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // A fresh row is inflated on every call, and any recycled row is not reused. The check
            // view is always shown, but only the selected row gets the selected icon.
            row = inflater.inflate(R.layout.popup_filter_item, parent, false);

            row.findViewById(R.id.check)
                .setVisibility(View.VISIBLE);
            TextView label = (TextView) row.findViewById(R.id.label);
            label.setText(this.labels.get(position));

            if (position == this.selectedIndex) {
                ImageView checkIcon = (ImageView) row.findViewById(R.id.check);
                checkIcon.setImageResource(R.drawable.icn_check_sel);
            }

            return row;
        }
    }
}
