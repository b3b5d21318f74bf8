/*
 * Specialises the hierarchy browser for the single additional-info list picked by the activity's
 * selectedIndex. There is no root listing, only a synthetic root for that list, and back only pops
 * nested levels. Each directory or article opened, and each step back, is persisted as a restore
 * point under a per-list key that the base class reads when it restores. A home menu item, shown
 * only while nested, unwinds to the list's top, and the breadcrumb bar shows the newest level.
 */
package com.torvibex.container;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.dictionary.WordsFragment;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;
import com.evrivo.translation.HtmlBuilder;

import java.util.List;

public class WordsFragmentAdditionalList extends WissenwertesFragment {
    private MenuItem homeMenuItem;
    private int homeItemId;

    /**
     * Private, so it does not replace the base class's method of the same name. Here it only hides
     * the translation pane.
     */
    private void applyTheme() {
        if (activity.translationFragment != null) {
            activity.translationFragment.hideTranslation();
        }
    }

    /**
     * Private, like the base method of the same name, and not called by it. Returns the
     * additional-info list id at selectedIndex, throwing when the activity's index has no such
     * list.
     */
    private Integer restoreOpenPath() {
        final List<Integer> listIds = activity.dictionaryManager.getDictionaries().getAdditionalInfoIndexes();
        if (listIds == null || listIds.isEmpty() || listIds.size() <= activity.selectedIndex)
            throw new IllegalStateException("Additional list not found");
        return listIds.get(activity.selectedIndex);
    }

    /**
     * Shows the home item only while nested levels exist. Runs when the menu is created and on
     * each breadcrumb update.
     */
    private void initView() {
        if (homeMenuItem != null) {
            if (navState != null && navState.current != null && navState.current.breadcrumbs.hasCrumbs()) {
                homeMenuItem.setVisible(true);
            } else {
                homeMenuItem.setVisible(false);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // add home button
        // init home action
        final int homeMenuId = activity.getResources().getIdentifier("home", "menu", activity.getPackageName());
        if (homeMenuId != 0) {
            menuInflater.inflate(homeMenuId, menu);
            homeItemId = activity.getResources().getIdentifier("ab_home", "id", activity.getPackageName());
            homeMenuItem = menu.findItem(homeItemId);
        }
        initView();
    }

    @Override
    protected void navigateTo(WordItem item) {
        // Persists the entered directory before the base class switches the list.
        saveState(new HtmlBuilder.LinkModel.ListLink(item));
        super.navigateTo(item);
    }

    @Override
    protected void openItem(WordItem item, boolean userInitiated) {
        if (item == null) return;
        if (item.isDirectory()) {
            navigateTo(item);
        } else {
            final Bundle itemsExtra = new Bundle();
            final Bundle flags = new Bundle();
            if (!BrandSpecs.getInstance().hasArticleActions(item)) {
                flags.putBoolean("flag_no_actions", true);
            }
            // Unlike the base class, the title is the brand label for the selected list.
            flags.putString("flag_title", BrandSpecs.getInstance().getLabel(activity.selectedIndex, null));
            flags.putBoolean("flag_no_swipe_no_running_heads", true);
            itemsExtra.putBundle("flags", flags);

            if (DeviceUtils.isTablet()) {
                activity.translationFragment.loadContent(Utils.createItemBundle(item, itemsExtra));
            } else {
                Utils.openArticle(activity, Utils.createItemBundle(item, itemsExtra));
            }
            // The opened article becomes the restore point once its content has been requested.
            saveState(new HtmlBuilder.LinkModel.ListLink(item));
        }
    }

    @Override
    protected boolean handleKey(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back is consumed only while nested levels remain; at the list's top it is left to the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && navState.current != null && navState.current.breadcrumbs.hasCrumbs()) {
            applyTheme();
            navigateBack();
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (homeItemId == menuItem.getItemId()) {
            // reset to root state
            while (navState.current != null && navState.current.breadcrumbs.hasCrumbs()) {
                navigateBack();
            }
            // After unwinding, the first entry at the top is shown in the pane, or the pane is
            // hidden.
            refreshCurrent(true);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onLookup(WordItem item, String word) {
        // On tablets, a non-local item must first be accepted by the pane. If it has an index, it
        // is queued as a pending OPEN_CROSS_REF action, the activity is finished, and false is
        // returned. Local items, and all items on phones, return true.
        if (DeviceUtils.isTablet() && !item.isLocal()) {
            if (!activity.translationFragment.onLookup(item, word)) {
                return false;
            }
            if (item.getIndex() >= 0) {
                NavDrawerController.PendingAction.queuePending(NavDrawerController.PendingAction.OPEN_CROSS_REF, new WordsFragment.WordItemPair(item, word));
                activity.finish();
                return false;
            }
        }
        return true;
    }

    @Override
    protected void updateBreadCrumbs() {
        // Unlike the base class, the bar's click hides the pane and steps back directly without
        // the handleKey check. The home item's visibility is refreshed first.
        initView();
        if (navState.current != null && navState.current.breadcrumbs.hasCrumbs()) {
            final Pair<WordItem, Parcelable> crumb = navState.current.breadcrumbs.entries.getFirst();
            ((TextView) breadCrumbsView.findViewById(com.oup.elt.dicts.bilingual.R.id.bread_crumbs_text)).setText(crumb.first.getTitle());
            breadCrumbsView.findViewById(com.oup.elt.dicts.bilingual.R.id.bread_crumbs_view_clickable).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyTheme();
                    navigateBack();
                }
            });
            breadCrumbsView.setVisibility(View.VISIBLE);
        } else {
            breadCrumbsView.setVisibility(View.GONE);
        }
    }

    @Override
    protected String getStateKey() {
        // Keeps one restore point per list: a selectedIndex of 2 gives the key "state2".
        return super.getStateKey() + activity.selectedIndex;
    }

    @Override
    protected boolean isPersistent() {
        // Turns on saveState and loadSavedState for this list.
        return true;
    }

    @Override
    protected int getLayoutId() {
        return com.oup.elt.dicts.bilingual.R.layout.words_frag_additional_list_view;
    }

    @Override
    protected void initNavigation() {
        // crumbs stays empty and the root listing adapter null. As a result, base navigateTo
        // always pushes a nested level, and navigateBack here never returns to a root listing.
        navState = new NavState();
        // create root
        navState.adapter = null;
        final Integer listId = restoreOpenPath();
        navState.current = new CrumbNode(new WordItem()
                .setDirectory(true)
                .setListId(listId.intValue())
                .setTitle(""));
        adapter = createAdapter(activity, activity.baseDictionary.selectList(listId.intValue()).goToLocalIndex(-1), true);
        resultList.setAdapter(adapter);
        refreshCurrent(true);
    }

    @Override
    protected void navigateBack() {
        if (navState.current.breadcrumbs.hasCrumbs()) {
            resultList.setAdapter(adapter = createAdapter(activity,
                    activity.baseDictionary.selectList(adapter.listId)
                            .goToLocalIndex(-1)
                            .releaseLists(navState.current.breadcrumbs.popIndex()),
                    true));

            final Pair<WordItem, Parcelable> crumb = navState.current.breadcrumbs.removeCrumb();
            final Parcelable listState = crumb.second;
            if (listState != null) {
                resultList.restoreState(listState);
            } else if (crumb.first != null) {
                resultList.setSelectedPosition(crumb.first.getIndex());
            }
            if (navState.current.breadcrumbs.hasCrumbs()) {
                saveState(new HtmlBuilder.LinkModel.ListLink(navState.current.breadcrumbs.peekCrumb().first));
            } else {
                clearSavedState();
            }
        }
        updateBreadCrumbs();
    }
}
