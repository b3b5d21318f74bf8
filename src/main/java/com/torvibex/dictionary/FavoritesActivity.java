/*
 * Shows the user's saved favourites as a list of words and nested folders, with sorting, folder
 * navigation, deletion, export and, on two-pane layouts, a translation pane beside the list.
 * FolderStack holds the open folder path, and each level keeps the list scroll state from the
 * moment that folder was entered, so going back restores the parent's position. reloadFavorites
 * rebuilds the adapter from a FavoritesStore query for the current path and sort order. It runs
 * from onStart, on entering or leaving a folder, and after clearing everything. The store is
 * opened in onStart or onCreateOptionsMenu, whichever comes first, and closed in onStop. Receivers
 * are registered in onResume and removed in onPause.
 */
package com.torvibex.dictionary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.ThemeSelector;
import com.torvibex.container.Utils;
import com.torvibex.container.layout.BroadcastHelper;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.FontLoader;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.export.ExportShareHelper;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.dialog.cambridge.CambridgeFCDialog;
import com.evrivo.branding.dialog.cambridge.DialogTypes;
import com.evrivo.branding.favourites.FavouriteExtras;
import com.evrivo.core.AppPreferences;
import com.evrivo.core.Dictionary;
import com.evrivo.core.Installer;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.AdapterViewWrapper;
import com.evrivo.core.adapter.FavoritesAdapter;
import com.evrivo.core.db.DataImporter;
import com.evrivo.core.db.FavoritesStore;
import com.evrivo.core.db.FolderDialog;
import com.evrivo.translation.HtmlBuilder;

import java.util.ArrayList;
import java.util.List;

public class FavoritesActivity extends ActionBarActivity implements CambridgeFCDialog.DialogListener, DictionaryManager2.WordListener
{
    /**
     * Bundle key for the folder names of the stack. onSaveInstanceState writes it beside the
     * "list_states" and "list_state" keys, and restoreFolderState reads all three back.
     */
    private static final String FOLDER_PATH = "folder_path";

    private TextView filterLabel;
    private MenuItem sortMenuItem;

    /**
     * Obtained in onCreate. Its default dictionary has its selected list changed on every reload
     * and every word click.
     */
    private DictionaryManager2 session;

    /**
     * Replaced by each reloadFavorites call, then released and set to null in onStop.
     */
    private FavoritesAdapter wordAdapter;
    private FavoritesStore favoritesStore;
    /**
     * Kept so that onStop can unregister the same observer that reloadFavorites attached to the
     * current adapter.
     */
    private DataSetObserver adapterObserver;
    private ExportShareHelper exportController;
    /**
     * Pending scroll state for restoreListState, which applies it once and clears it. It is set
     * from the saved bundle, from onPause and from popFolder.
     */
    private Parcelable listState;
    private View breadCrumbsView;
    private TextView breadCrumbsText;

    private final SortOrder defaultOrder = BrandSpecs.get().getDefaultSortOrder();

    private SortOrder sortOrder = defaultOrder;
    /**
     * True between a favoritesStore.open call and the next close in onStop. It stops onStart and
     * onCreateOptionsMenu from opening the store twice.
     */
    private boolean favoritesLoaded = false;

    /**
     * Non-null only while the sort popup exists. refreshViews and onConfigurationChanged dismiss
     * it and clear it.
     */
    private PopupWindow filterPopup = null;

    /**
     * Caps folder nesting: the add-folder item is hidden at this depth, and a restored stack is
     * cut to this many levels.
     */
    private final int maxDepth = BrandSpecs.get().getMaxFolderDepth();

    private final FolderStack folderStack = new FolderStack(maxDepth);

    private AdapterViewWrapper wordList;

    /**
     * A tap on a word shows its translation, and a tap on a folder descends into it. Null items do
     * nothing.
     */
    private final AdapterViewWrapper.ItemClickListener itemClickListener = new AdapterViewWrapper.ItemClickListener()
    {
        @Override
        public void onItemClick(AdapterViewWrapper av, View view, int position, long id)
        {
            final BaseAdapter adapter = (BaseAdapter) av.getAdapter();
            final WordItem word_item = (WordItem) adapter.getItem(position);

            if (word_item != null)
            {
                if (!WordItem.isFolder(word_item))
                {
                    // In demo mode, an inaccessible entry with dictionary id -1 returns early, so
                    // neither the list selection nor the brand click hook below runs.
                    if (word_item.getDictionaryId() == -1 && !word_item.isAccessible() && LaunchApplication.isDemoMode())
                    {
                        return;
                    }

                    // Marks the tapped item with the favourites flag and the current folder path.
                    // syncTranslationSelection later reads these to check that the shown word is
                    // still in that folder.
                    word_item.getFavoriteInfo().setFromFavorites(true);
                    word_item.getFavoriteInfo().setFolderPath(folderStack.getFolderNames());
                    // The label override from the JSON extras is set on innerItem, and that item
                    // is what gets displayed. The stored word_item keeps its own label.
                    final WordItem innerItem = word_item.copy();
                    if (!TextUtils.isEmpty(innerItem.getExtras()))
                    {
                        final FavouriteExtras extras = FavouriteExtras.fromJson(innerItem.getExtras());
                        if (extras != null && !TextUtils.isEmpty(extras.getLabel()))
                        {
                            innerItem.setLabel(extras.getLabel());
                        }
                    }
                    // Points the default dictionary at the entry's list before the translation is
                    // shown.
                    session.getDefaultDictionary().selectList(innerItem.getListId());

                    // Two-pane layouts load the entry into the embedded fragment. Otherwise the
                    // brand opens it, titled as favourites.
                    if (DeviceUtils.isTwoPane())
                    {
                        ((TranslationFragment) getSupportFragmentManager().findFragmentById(R.id.translation_fragment)).loadContent(Utils.createItemBundle(innerItem));
                    }
                    else
                    {
                        BrandSpecs.get().openWord(FavoritesActivity.this, innerItem, getString(R.string.shdd_favorites_title));
                    }
                }
                else
                {
                    // A folder entry opens the folder instead of a translation
                    wordList.setItemChecked(position, BrandSpecs.get().checkFolderOnClick());
                    // enterFolder saves the current scroll state before pushing the folder, so
                    // Back can return to this spot.
                    enterFolder(word_item.getName());
                }

                // The brand hook runs for both words and folders, but not for the demo-mode early
                // return above.
                BrandSpecs.get().onFavoriteItemClick(av, position);
            }
        }
    };


    /**
     * A long press asks to delete the pressed entry and returns true to consume the event, so no
     * normal click follows.
     */
    private final AdapterViewWrapper.ItemLongClickListener itemLongClickListener = new AdapterViewWrapper.ItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterViewWrapper av, View view, int position, long id)
        {
            final WordItem word_item = (WordItem) av.getItemAt(position);
            showClearDialog(word_item);
            return true;
        }
    };

    /**
     * Listens for the local "ON_FOLDER_CREATED" broadcast between onResume and onPause, and
     * selects the row of the named folder. A negative index, meaning the folder is not in the
     * current list, is ignored.
     */
    private final BroadcastReceiver folderCreatedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String folderName = intent.getStringExtra("FOLDER_NAME");
            final int position = wordAdapter.indexOfFolder(folderName);
            if (position >= 0)
            {
                wordList.setSelectedPosition(position);
            }
        }
    };

    private BroadcastReceiver refreshReceiver;

    /**
     * Makes the translation pane reload its arguments after a sort change. It does nothing when no
     * fragment exists, as in single-pane layouts.
     */
    private void refreshFragment()
    {
        final TranslationFragment translationFragment = (TranslationFragment) getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
        if (translationFragment != null)
        {
            translationFragment.reloadArguments();
        }
    }

    /**
     * A new receiver is built on each onResume and keyed on the store's cacheKey. The adapter
     * observer in reloadFavorites also calls it directly.
     */
    private void registerRefreshReceiver()
    {
        refreshReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                refreshViews();
                syncTranslationSelection();
            }
        };
        BroadcastHelper.registerReceiver(refreshReceiver, favoritesStore.cacheKey);
    }

    /**
     * The null check makes a repeated call harmless, and clearing the field turns the adapter
     * observer into a no-op until the next onResume.
     */
    private void unregisterRefreshReceiver()
    {
        if (refreshReceiver != null)
        {
            BroadcastHelper.unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
    }

    /**
     * Rebuilds the list for the current folder path and sort order. The old cursor is released
     * first, and views are refreshed last so that they see the new adapter.
     */
    private void reloadFavorites()
    {
        final Dictionary d = session.getDefaultDictionary();
        d.selectList(session.getCurrentDictionary().getCurrentListId());
        if (wordAdapter != null)
        {
            wordAdapter.releaseCursor();
        }
        favoritesStore.folderExists(folderStack.getFolderNames());
        // The order is re-read from preferences each time, so a choice saved through the sort
        // popup persists across reloads.
        sortOrder = loadSortOrder(this);
        if (BrandSpecs.get().isFavoritesSortEnabled())
        {
            updateTitle(sortOrder);
        }

        // The store query is filtered by the whole folder path, so each level shows only its own
        // entries.
        wordAdapter = BrandSpecs.get().createFavoritesAdapter(this, d, favoritesStore.queryBySort(folderStack.getFolderNames(), sortOrder), sortOrder);

        wordList.setAdapter(wordAdapter);

        // Any data change on the adapter calls the refresh receiver directly with a cacheKey
        // intent. That refreshes the views and the translation selection, but only while the
        // receiver is registered.
        wordAdapter.registerDataSetObserver(adapterObserver = new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                if (refreshReceiver != null)
                {
                    refreshReceiver.onReceive(getApplicationContext(), new Intent(favoritesStore.cacheKey));
                }
            }
        });

        final TranslationFragment fragment = (TranslationFragment) getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
        if (fragment != null)
        {
            // Whenever the pane shows an item, that item's row is half-selected in the list.
            fragment.setCallbacks(new TranslationFragment.TranslationCallbacksAdapter()
            {
                @Override
                public void onItemShown(WordItem item)
                {
                    wordList.setHalfSelectionFor(item);
                }

                @Override
                public void onItemLoaded(WordItem item)
                {
                }
            });
        }

        refreshViews();
        // A new export helper is created on each reload, bound to the store. It is null until the
        // first reload.
        exportController = new ExportShareHelper(this, favoritesStore);
    }

    /**
     * Does nothing before the menu exists or when the brand keeps a fixed icon.
     */
    private void updateSortIcon()
    {
        if (sortMenuItem != null && !BrandSpecs.get().isSortIconFixed())
        {
            sortMenuItem.setIcon(sortOrder.iconRes);
        }
    }

    /**
     * Returns false at the top level, so Back falls through and closes the screen. Example: with
     * stack [A, B], the entry for B holds A's scroll state from when B was entered. Popping it
     * reloads A and restores that state after the adapter is replaced.
     */
    private boolean popFolder()
    {
        final boolean topFolderRemoved = folderStack.size() > 0;
        if (topFolderRemoved)
        {
            listState = folderStack.pop();
            updateBreadCrumbs();
            reloadFavorites();
            restoreListState();
        }
        return topFolderRemoved;
    }

    /**
     * Invalidating the menu makes onCreateOptionsMenu recompute which of sort, export, clear and
     * add-folder are visible for the new row count and depth.
     */
    private void refreshViews()
    {
        supportInvalidateOptionsMenu();
        if (BrandSpecs.get().isFavoritesSortEnabled() && !DeviceUtils.isTwoPane())
        {
            // The sort label is shown only when the list has rows, and only in single-pane
            // layouts.
            filterLabel.setVisibility(wordList.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        }
        TextView emptyView = ((TextView) findViewById(R.id.empty));
        // At the top level the brand's no-favourites text is used. Inside a folder, the
        // folder-is-empty string is shown instead.
        emptyView.setText(folderStack.isEmpty() ? BrandSpecs.get().getNoFavoritesText(getApplicationContext()) : getString(R.string.folder_is_empty));
        // An open sort popup is closed because its list may no longer match the data.
        if (filterPopup != null && filterPopup.isShowing())
        {
            filterPopup.dismiss();
            filterPopup = null;
        }
    }

    /**
     * Applies the pending state once and always drops it afterwards. Any exception from
     * restoreState is swallowed.
     */
    private void restoreListState()
    {
        if (listState != null)
        {
            try
            {wordList.restoreState(listState);} catch (Exception ignored) {}
            listState = null;
        }
    }

    /**
     * The dialog gets the current path, so a new folder is created under the folder being viewed.
     */
    private void showAddFolderDialog()
    {
        FolderDialog.show(this, favoritesStore, folderStack.getFolderNames());
    }

    /**
     * Ignored while an export is running, or before the first reload has created the helper. Only
     * the current folder path is exported.
     */
    private void exportFavorites()
    {
        if (exportController != null && !exportController.isRunning())
        {
            exportController.startExport(folderStack.getFolderNames(), session.getDefaultDictionary());
        }
    }

    /**
     * Unset preferences give -1. fromOrdinal maps that, or any other out-of-range value such as 7,
     * to the brand default.
     */
    public static SortOrder loadSortOrder(Context context)
    {
        int orderIndex = AppPreferences.get(context).getInt("favorites_order", -1);
        return SortOrder.fromOrdinal(orderIndex);
    }

    /**
     * Rebuilds the stack from two parallel arrays, treating a missing array as empty. Example: 3
     * names, 2 states and maxDepth 4 give min(min(3,2),4) = 2 levels, so the third name is
     * dropped.
     */
    private void restoreFolderState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            listState = savedInstanceState.getParcelable("list_state");

            String[] folders = savedInstanceState.getStringArray(FOLDER_PATH);
            if (folders == null)
            {
                folders = new String[0];
            }

            Parcelable[] listStates = savedInstanceState.getParcelableArray("list_states");
            if (listStates == null)
            {
                listStates = new Parcelable[0];
            }

            final int count = Math.min(Math.min(folders.length, listStates.length), maxDepth);

            folderStack.clear();
            for (int i = 0; i < count; i++)
            {
                folderStack.push(folders[i], listStates[i]);
            }
        }
    }

    /**
     * Two-pane layouts show the order's label as the action bar subtitle. Single-pane layouts show
     * it in filterLabel.
     */
    private void updateTitle(SortOrder sortOrder)
    {
        if (DeviceUtils.isTwoPane())
        {
            getSupportActionBar().setSubtitle(getResources().getString(sortOrder.labelRes));
        }
        else
        {
            filterLabel.setText(sortOrder.labelRes);
        }
    }

    /**
     * A null item means clear everything. The default title and message are for clearing all, and
     * the per-item texts are picked only in the confirmation branch.
     */
    private void showClearDialog(final WordItem word_item)
    {
        int titleRes = R.string.clear_favorites;
        int messageRes = R.string.favorites_clear_dialog_msg_all;
        if (!BrandSpecs.get().isDeleteWithoutConfirmation())
        {
            if (word_item != null)
            {
                titleRes = R.string.translation_del_favorites;
                if (!WordItem.isFolder(word_item))
                {
                    messageRes = R.string.favorites_clear_dialog_msg_one;
                }
                else
                {
                    messageRes = R.string.favorites_clear_dialog_msg_folder;
                }
            }

            final Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // A word is removed only from the current folder. A folder is deleted by its
                    // name within the current path.
                    if (word_item != null)
                    {
                        if (!WordItem.isFolder(word_item))
                        {
                            favoritesStore.removeWordFromFolder(word_item, folderStack.getFolderNames());
                        }
                        else
                        {
                            favoritesStore.deleteWord(word_item.getName(), folderStack.getFolderNames());
                        }
                    }
                    else
                    {
                        // After clearing everything, the stack returns to the top level, the
                        // breadcrumb is hidden and the list is rebuilt. In two-pane layouts the
                        // translation is also hidden.
                        favoritesStore.clearAll();
                        folderStack.clear();
                        updateBreadCrumbs();
                        reloadFavorites();
                        if (DeviceUtils.isTwoPane())
                        {
                            ((TranslationFragment) getSupportFragmentManager().findFragmentById(R.id.translation_fragment)).hideTranslation();
                        }
                        refreshViews();
                    }
                }
            };

            // The deletion runs only if the user answers yes.
            DialogFactory.showYesNoDialog((FragmentActivity) this, getString(titleRes), (CharSequence) getString(messageRes), new Runnable()
            {
                @Override
                public void run()
                {
                    runnable.run();
                }
            });
        }
        else
        {
            // Single entries are deleted without confirmation; clearing all still asks
            if (word_item != null)
            {
                // Without confirmation, a single entry is deleted at once.
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!WordItem.isFolder(word_item))
                        {
                            favoritesStore.removeWordFromFolder(word_item, folderStack.getFolderNames());
                        }
                        else
                        {
                            favoritesStore.deleteWord(word_item.getName(), folderStack.getFolderNames());
                        }
                    }
                }.run();
            }
            else
            {
                // Clearing everything asks even when the brand skips confirmation for single
                // entries. It uses the default clear-all title and message.
                final Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        favoritesStore.clearAll();
                        folderStack.clear();
                        updateBreadCrumbs();
                        reloadFavorites();
                        if (DeviceUtils.isTwoPane())
                        {
                            ((TranslationFragment) getSupportFragmentManager().findFragmentById(R.id.translation_fragment)).hideTranslation();
                        }
                        refreshViews();
                    }
                };

                DialogFactory.showYesNoDialog((FragmentActivity) this, getString(titleRes), (CharSequence) getString(messageRes), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        runnable.run();
                    }
                });
            }
        }
    }

    /**
     * Results go to the export helper and, in two-pane layouts, to the translation fragment as
     * well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (exportController != null)
        {
            exportController.onActivityResult(requestCode, resultCode, data);
        }
        if (DeviceUtils.isTwoPane())
        {
            final TranslationFragment translationFragment = (TranslationFragment) getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
            if (translationFragment != null)
            {
                translationFragment.handleActivityResult(this, requestCode, resultCode, data);
            }
        }
    }


    /**
     * The action bar background is set again before the superclass call. An open sort popup is
     * dismissed and reopened 300 ms later, unless the activity is finishing, so it anchors to the
     * sortfilter view again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_background));
        super.onConfigurationChanged(newConfig);

        DeviceUtils.applySpacerWeights(this, R.dimen.left_right_spacer_weight_center);

        if (filterPopup != null && filterPopup.isShowing())
        {
            filterPopup.dismiss();
            filterPopup = null;

            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!isFinishing())
                    {
                        showFilterPopup();
                    }
                }
            }, 300);
        }

        // Brand list setup and pane weights are reapplied for the new configuration.
        BrandSpecs.get().setupWordList(this, wordList);
        DeviceUtils.applyPaneWeights(getResources(), getContentLayout());
    }

    /**
     * Rows for the brand's sort options. Each row is inflated anew without reusing convertView.
     * The check icon is always visible, but only the current order gets the selected drawable.
     */
    private class FavoritesFilterAdapter extends ArrayAdapter
    {
        final LayoutInflater inflater;
        final SortOrder currentOrder;

        FavoritesFilterAdapter(Context context, SortOrder order)
        {
            super(context, 0, BrandSpecs.get().getFavoritesSortOptions());
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            currentOrder = order;
        }

        public SortOrder getSortOrder(int position)
        {
            return (SortOrder) super.getItem(position);
        }

        @Override
        public Object getItem(int position) { return getSortOrder(position); }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final View view = inflater.inflate(R.layout.popup_filter_item, parent, false);

            view.findViewById(R.id.check).setVisibility(View.VISIBLE);

            final TextView resource = (TextView) view.findViewById(R.id.label);
            resource.setText(getSortOrder(position).labelRes);

            if (getSortOrder(position).equals(currentOrder))
            {
                ((ImageView) view.findViewById(R.id.check)).setImageResource(R.drawable.icn_check_sel);
            }
            return view;
        }
    }

    /**
     * Shows a focusable popup under the sortfilter item. Picking an order saves it, re-sorts the
     * adapter, reloads the pane and updates the title and icon.
     */
    private void showFilterPopup()
    {
        DeviceUtils.hideKeyboard(getCurrentFocus());
        filterPopup = new PopupWindow(this);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customView = inflater.inflate(R.layout.popup_window_filter, null);
        final ListView filterlist = (ListView) customView.findViewById(R.id.filterlist);

        final FavoritesFilterAdapter adapter = new FavoritesFilterAdapter(this, sortOrder);
        filterlist.setAdapter(adapter);

        filterlist.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                sortOrder = adapter.getSortOrder(position);
                // The stored value is the enum ordinal, so reordering the SortOrder constants
                // would change what saved preferences mean.
                AppPreferences.get(FavoritesActivity.this).edit().putInt("favorites_order", sortOrder.ordinal()).apply();
                // After onStop has cleared the adapter, only the preference is saved, and the next
                // reload applies it.
                if (wordAdapter != null)
                {
                    wordAdapter.setSortOrder(sortOrder);
                    refreshFragment();
                    updateTitle(sortOrder);
                    updateSortIcon();
                }
            }
        });

        filterPopup.setContentView(customView);
        filterPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        filterPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        filterPopup.setFocusable(true);
        filterPopup.showAsDropDown(findViewById(R.id.sortfilter));
    }

    /**
     * Finishes the activity when a dialog for the EMPTY_FAVOURITES reason returns result code 250.
     * Other results are ignored.
     */
    @Override
    public void onDialogResult(CambridgeFCDialog dialog, DialogTypes.DialogResult result)
    {
        int action = result.code;
        if (250 == action)
        {
            DialogTypes.DialogReason type = dialog.getParams().reason;
            if (DialogTypes.DialogReason.EMPTY_FAVOURITES == type)
            {
                finish();
            }
        }
    }

    /**
     * Link results go to the translation fragment only in two-pane layouts.
     */
    @Override
    public void onResult(HtmlBuilder.LinkModel.ListLink listLink)
    {
        if (DeviceUtils.isTwoPane())
        {
            final TranslationFragment translationFragment = (TranslationFragment) getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
            if (translationFragment != null)
            {
                translationFragment.onResult(listLink);
            }
        }
    }

    @Override
    public void onItem(WordItem item)
    {
    }

    /**
     * In two-pane layouts the fragment decides, and the result is false if it is absent. In
     * single-pane layouts the lookup is always reported as handled.
     */
    @Override
    public boolean onLookup(final WordItem item, final String text)
    {
        if (DeviceUtils.isTwoPane())
        {
            final TranslationFragment translationFragment = (TranslationFragment) getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
            return translationFragment != null && translationFragment.onLookup(item, text);
        }

        return true;
    }

    @Override
    public boolean isActive()
    {
        return true;
    }

    /**
     * The null checks let this run before the views are found. onCreate calls it again after they
     * exist.
     */
    @Override
    protected void applyTheme()
    {
        super.applyTheme();
        final ThemeSelector theme = BrandSpecs.get().getThemeSelector();
        if (theme != null)
        {
            if (BrandSpecs.get().isContentThemed() && findViewById(R.id.activity_content) != null)
            {
                BrandSpecs.get().getThemeSelector().applyBackground(findViewById(R.id.activity_content));
            }

            if (filterLabel != null)
            {
                theme.applyBackground(filterLabel);
            }

            if (wordList != null)
            {
                theme.applyBackground(true, findViewById(R.id.content)).applyBackground(true, wordList.getView());
            }
        }
    }

    /**
     * Stops early if the session is not ready and initEngine returns anything other than ERROR_NO.
     * The layout depends on two-pane mode. The adapter is not built here; onStart does that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        session = ((LaunchApplication) getApplication()).getSessionFor(this);
        if (!session.isReady() && Installer.OpenResult.ERROR_NO != session.initEngine(false))
        {
            finish();
            return;
        }

        // Import flags are updated from the dictionaries of the application's shared session.
        DataImporter.updateFlags(getApplicationContext(), ((LaunchApplication) getApplication()).getOrCreateSession().getDictionaries());

        setContentView(DeviceUtils.isTwoPane() ? R.layout.favorites_activity_two_panes : R.layout.favorites_activity);

        DeviceUtils.applySpacerWeights(this, R.dimen.left_right_spacer_weight_center);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        if (!BrandSpecs.get().setupBranding(this))
        {
            getSupportActionBar().setLogo(LaunchApplication.getCurrentProduct().getIcon(getResources(), getPackageName()));
        }
        getSupportActionBar().setTitle(R.string.shdd_favorites_title);
        filterLabel = (TextView) findViewById(R.id.curFilter);

        wordList = AdapterViewWrapper.createFor(findViewById(R.id.list));
        wordList.setOnItemClickListener(itemClickListener);
        wordList.setOnItemLongClickListener(itemLongClickListener);
        // The brand header view serves as the list's empty view.
        wordList.setEmptyView(createHeaderView());

        breadCrumbsView = findViewById(R.id.bread_crumbs_view);
        breadCrumbsText = (TextView) breadCrumbsView.findViewById(R.id.bread_crumbs_text);
        FontLoader.applyFont(breadCrumbsText);
        // Tapping the breadcrumb goes up one folder level, the same as Back.
        breadCrumbsView.findViewById(R.id.bread_crumbs_view_clickable).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        popFolder();
                    }
                }
        );

        // The store is created here but only opened in onStart or onCreateOptionsMenu.
        favoritesStore = new FavoritesStore(this);
        restoreFolderState(savedInstanceState);
        updateBreadCrumbs();
        applyTheme();

        BrandSpecs.get().setupWordList(this, wordList);
    }

    private View createHeaderView()
    {
        return BrandSpecs.get().createHeaderView(this);
    }

    /**
     * Shows only the deepest folder name. Example: stack [Verbs, Irregular] shows "Irregular". At
     * the top level the view is hidden and its text cleared.
     */
    private void updateBreadCrumbs()
    {
        if (folderStack.isEmpty())
        {
            breadCrumbsView.setVisibility(View.GONE);
            breadCrumbsText.setText("");
        }
        else
        {
            breadCrumbsView.setVisibility(View.VISIBLE);
            breadCrumbsText.setText(folderStack.getFolderNames().get(folderStack.size() - 1));
            breadCrumbsText.setTextColor(getResources().getColor(android.R.color.black));
        }
    }

    /**
     * Opens the store if the menu is built before onStart does it. Sort and export need rows in
     * the list. Clear-all needs the brand flag and rows in the store. Add-folder is hidden once
     * the depth reaches maxDepth.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();

        if (BrandSpecs.get().isFavoritesSortEnabled())
        {
            inflater.inflate(R.menu.filter_favourites, menu);
        }

        inflater.inflate(R.menu.favorites, menu);
        inflater.inflate(R.menu.clear, menu);

        if (favoritesStore != null)
        {
            if (!favoritesLoaded)
            {
                favoritesStore.open();
                favoritesLoaded = true;
            }

            sortMenuItem = menu.findItem(R.id.sortfilter);
            if (sortMenuItem != null)
            {
                final boolean isSortVisible = wordList.getItemCount() > 0;
                sortMenuItem.setVisible(isSortVisible);
                if (!isSortVisible)
                {
                    // With the sort item hidden, the two-pane subtitle showing the sort order is
                    // removed too.
                    getSupportActionBar().setSubtitle(null);
                }
                updateSortIcon();
            }

            final MenuItem miExport = menu.findItem(R.id.export);
            if (miExport != null)
            {
                miExport.setVisible(wordList.getItemCount() > 0);
            }

            final MenuItem miDelete = menu.findItem(R.id.clear);
            miDelete.setVisible(BrandSpecs.get().isClearAllEnabled() && favoritesStore.hasRows());

        }

        if (folderStack != null)
        {
            final MenuItem miAddFolder = menu.findItem(R.id.add_folder);
            miAddFolder.setVisible(folderStack.size() < maxDepth);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A pending open-path action from the navigation drawer closes this screen without loading.
     * Otherwise the store is opened if needed and the list rebuilt.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (NavDrawerController.PendingAction.isPending(NavDrawerController.PendingAction.OPEN_PATH))
        {
            finish();
        }
        else
        {
            if (!favoritesLoaded)
            {
                favoritesStore.open();
                favoritesLoaded = true;
            }

            reloadFavorites();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(folderCreatedReceiver);
        // Saved only when the list has rows, and applied again by restoreListState in onResume.
        listState = wordList.getItemCount() > 0 ? wordList.saveState() : null;
        // A running export is stopped when the screen leaves the foreground.
        if (exportController.isRunning())
        {
            exportController.stopThread();
        }
        unregisterRefreshReceiver();
    }

    /**
     * Restores the scroll position, then registers both receivers. The session's word listener is
     * set only in two-pane layouts.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        restoreListState();
        registerRefreshReceiver();
        if (DeviceUtils.isTwoPane())
        {
            session.setWordListener(this);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(folderCreatedReceiver, new IntentFilter("ON_FOLDER_CREATED"));
    }

    /**
     * "list_state" is written only when there are rows. Folder names and their states are written
     * as two arrays of equal length, which restoreFolderState pairs back by index.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (wordList.getItemCount() > 0)
        {
            outState.putParcelable("list_state", wordList.saveState());
        }
        final String[] folders = new String[folderStack.size()];
        final Parcelable[] states = new Parcelable[folderStack.size()];
        outState.putStringArray(FOLDER_PATH, folderStack.getFolderNames().toArray(folders));
        outState.putParcelableArray("list_states", folderStack.getListStates().toArray(states));
    }

    /**
     * The observer is removed before the cursor is released, so notifyDataSetChanged does not
     * reach the refresh receiver. The adapter is nulled, and the store closed with its flag reset,
     * so the next onStart reopens the store and rebuilds the list.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (wordAdapter != null)
        {
            if (adapterObserver != null)
            {
                wordAdapter.unregisterDataSetObserver(adapterObserver);
            }
            wordAdapter.releaseCursor();
            wordAdapter.notifyDataSetChanged();
            wordAdapter = null;
        }
        if (favoritesStore != null)
        {
            favoritesStore.close();
            favoritesLoaded = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            // Up finishes the screen directly instead of going up one folder.
            case android.R.id.home:
                finish();
                break;
            case R.id.clear:
                showClearDialog(null);
                break;
            case R.id.sortfilter:
                showFilterPopup();
                break;
            case R.id.add_folder:
                showAddFolderDialog();
                break;
            case R.id.export:
                exportFavorites();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * In two-pane layouts the fragment gets the key first. An unhandled Back then pops one folder,
     * and only at the top level does the superclass handle it and leave.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        if (DeviceUtils.isTwoPane())
        {
            final TranslationFragment translationFragment = (TranslationFragment) getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
            if (translationFragment != null)
            {
                handled = translationFragment.handleKeyDown(keyCode, event);
            }
        }
        if (!handled && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            handled = popFolder();
        }
        return handled ? handled : super.onKeyDown(keyCode, event);
    }

    /**
     * The saved state belongs to the current list and is restored when this new level is popped.
     * The new folder itself opens without a restored position.
     */
    private void enterFolder(String folderName)
    {
        final Parcelable listState = wordList.getItemCount() > 0 ? wordList.saveState() : null;
        folderStack.push(folderName, listState);
        updateBreadCrumbs();
        reloadFavorites();
    }

    /**
     * Hides the translation when the list is empty. Otherwise it checks the shown word's row, or
     * unchecks the last checked row if the word is no longer listed.
     */
    private void syncTranslationSelection()
    {
        final TranslationFragment translationFragment = (TranslationFragment) getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
        if (translationFragment != null)
        {
            if (wordAdapter.getCount() <= 0)
            {
                translationFragment.hideTranslation();
            }
            else
            {
                final WordItem current = translationFragment.getArgumentItem();
                if (current != null)
                {
                    final int lastCheckedPosition = wordList.getCheckedPosition();
                    final int itemPosition = wordAdapter.indexOfWord(current);
                    if (itemPosition > -1)
                    {
                        wordList.setItemChecked(itemPosition, true);
                    }
                    else
                    {
                        wordList.setItemChecked(lastCheckedPosition, false);
                    }
                    // Audio links are rechecked only for a word opened from favourites that is
                    // still in the folder path recorded on click.
                    if (current.getFavoriteInfo().isFromFavorites() && favoritesStore.hasRows() && favoritesStore.containsWordInFolder(current, current.getFavoriteInfo().getFolderPath()))
                    {
                        translationFragment.checkAudioLinks();
                    }
                }
            }
        }
    }

    /**
     * Two parallel lists, where the same index describes the same level. Push, pop and clear keep
     * them equal in length. The getters return the live lists, not copies, so callers see later
     * changes.
     */
    private static class FolderStack
    {
        private final List<String> folderNames;
        private final List<Parcelable> listStates;

        /**
         * maxDepth only sizes the lists at the start. push does not enforce it; the menu and
         * restoreFolderState do.
         */
        FolderStack(int maxDepth)
        {
            folderNames = new ArrayList<String>(maxDepth);
            listStates = new ArrayList<Parcelable>(maxDepth);
        }

        int size()
        {
            return folderNames.size();
        }

        void push(String folderName, Parcelable listState)
        {
            folderNames.add(folderName);
            listStates.add(listState);
        }

        boolean isEmpty()
        {
            return size() <= 0;
        }

        void clear()
        {
            folderNames.clear();
            listStates.clear();
        }

        List<String> getFolderNames()
        {
            return folderNames;
        }

        List<Parcelable> getListStates()
        {
            return listStates;
        }

        /**
         * Removes the deepest level and returns its saved state. The result is null when the stack
         * is empty or when the state stored for that level was null.
         */
        Parcelable pop()
        {
            Parcelable listState = null;
            final int folderStackSize = size();
            if (folderStackSize > 0)
            {
                folderNames.remove(folderStackSize - 1);
                listState = listStates.remove(folderStackSize - 1);
            }
            return listState;
        }
    }

    /**
     * Each order carries its label and icon resources. Because its ordinal is persisted, the order
     * of the constants matters.
     */
    public enum SortOrder
    {
        ALPHABET_SORT_ASC(R.string.order_alphabet_asc, R.drawable.sort_alph_asc),
        ALPHABET_SORT_DESC(R.string.order_alphabet_desc, R.drawable.sort_alph_desc),
        DATE_SORT_ASC(R.string.order_date_asc, R.drawable.sort_date_asc),
        DATE_SORT_DESC(R.string.order_date_desc, R.drawable.sort_date_desc);

        final int labelRes;
        final int iconRes;

        SortOrder(int label, int icon)
        {
            labelRes = label;
            iconRes = icon;
        }

        /**
         * Valid ordinals 0 to 3 map to a constant. Any other value, such as the -1 from an unset
         * preference, gives the brand's default order.
         */
        static SortOrder fromOrdinal(int o)
        {
            final SortOrder values[] = SortOrder.values();
            if (o >= 0 && o < values.length)
            {
                return values[o];
            }
            else
            {
                return BrandSpecs.get().getDefaultSortOrder();
            }
        }
    }
}
