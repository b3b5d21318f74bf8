/*
 * Shows a browsable hierarchy of dictionary lists: a root listing, and inside a root a stack of
 * nested directory levels. Articles open in the activity's translation pane on tablets or in a
 * separate screen on phones. NavState holds the roots and the one being browsed. Each root's
 * Breadcrumbs keeps two parallel stacks: the index path used to rebuild the current list, and the
 * entered items with their saved scroll state, used to restore the parent on back. navigateTo
 * pushes a level, navigateBack pops one, and updateBreadCrumbs redraws the header after each. A
 * path can also be replayed from a link through onResult, from a pending drawer action or from a
 * restore point saved in preferences.
 */
package com.torvibex.container;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.DictionaryUtils;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.dictionary.TranslationFragment;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.StateCodec;
import com.evrivo.core.WordItem;
import com.evrivo.core.WordItemListener;
import com.evrivo.core.adapter.AdapterViewWrapper;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.core.adapter.SectionedDictAdapter;
import com.evrivo.translation.HtmlBuilder;

import java.util.ArrayList;
import java.util.LinkedList;

public class WissenwertesFragment extends Fragment implements WordItemListener, DictionaryManager2.WordListener {

    View breadCrumbsView;
    /**
     * Set on the first onResume, so listeners and navigation are built only once per fragment
     * instance.
     */
    private boolean started;

    /**
     * Two stacks for one root, pushed and popped together. indices is the full index path of the
     * list now shown. entries holds, newest first, the directory item entered at each level
     * together with the list scroll state saved before entering it, which is null when the level
     * was rebuilt from a link.
     */
    protected static class Breadcrumbs {
        LinkedList<Integer> indices;
        LinkedList<Pair<WordItem, Parcelable>> entries;

        private Breadcrumbs() {
        }

        /**
         * Copies the item's path, appends the item's own index and keeps the result as the new
         * path, so the list opened is the item's children. For path [2, 5] and index 3 the stored
         * path becomes [2, 5, 3].
         */
        LinkedList<Integer> extendIndices(LinkedList<Integer> indices, int selectedIndex) {
            this.indices = new LinkedList<Integer>(indices);
            this.indices.add(selectedIndex);
            return this.indices;
        }

        /**
         * entries is created on first use, so peekCrumb and removeCrumb need at least one earlier
         * addCrumb.
         */
        void addCrumb(WordItem item, Parcelable state) {
            if (this.entries == null)
                this.entries = new LinkedList<Pair<WordItem, Parcelable>>();
            this.entries.addFirst(new Pair<WordItem, Parcelable>(item, state));
        }

        /**
         * Depth is judged from indices alone; callers keep entries at the same depth by always
         * pushing and popping both.
         */
        boolean hasCrumbs() {
            return indices != null && !indices.isEmpty();
        }

        /**
         * Drops the last index in place, turning the path of a level back into the path of its
         * parent list, so [2, 5, 3] becomes [2, 5]. Callers check hasCrumbs first, because an
         * empty list has no last element.
         */
        LinkedList<Integer> popIndex() {
            indices.remove(indices.size() - 1);
            return indices;
        }

        Pair<WordItem, Parcelable> peekCrumb() {
            return this.entries.getFirst();
        }

        Pair<WordItem, Parcelable> removeCrumb() {
            return this.entries.removeFirst();
        }
    }

    /**
     * A root the user can enter, with its own breadcrumb stacks.
     */
    protected static class CrumbNode {
        private final WordItem item;
        final Breadcrumbs breadcrumbs;

        CrumbNode(WordItem item) {
            this.item = item;
            this.breadcrumbs = new Breadcrumbs();
        }
    }

    /**
     * crumbs holds the enterable roots shown in the root listing. current is the root being
     * browsed, or null while the root listing is shown. adapter backs the root listing.
     * savedScroll is the root listing's scroll position, kept while the user is inside a root.
     */
    protected static class NavState {
        final LinkedList<CrumbNode> crumbs = new LinkedList<CrumbNode>();
        CrumbNode current;
        SectionedDictAdapter adapter;
        private Parcelable savedScroll;

        /**
         * Matches by identity, so only the exact WordItem objects created in initNavigation are
         * found. A null result means the item is not a root.
         */
        private CrumbNode findCrumb(WordItem item) {
            for (CrumbNode node : crumbs) {
                if (node.item == item)
                    return node;
            }
            return null;
        }
    }

    AdapterViewWrapper resultList;
    WissenwertesFragment.NavState navState;
    WissenwertesActivity activity;

    SectionedDictAdapter adapter;
    private final Handler handler = new Handler();
    /**
     * True when the browsed root is the only one, so back stops at its top instead of returning to
     * a root listing.
     */
    private boolean singleRoot;
    private boolean pendingOpen = false;

    /**
     * Only records the change. onResume() then skips restoring the saved path.
     */
    private final PurchaseManager.ProductListener stateListener = new PurchaseManager.ProductListener() {
        @Override
        public void onProductChanged(Product2 product) {
            pendingOpen = true;
        }
    };

    /**
     * Checks an article row, optionally moves the selection to it, and when scroll is set and a
     * translation pane exists, also opens the article there. Directories are never checked.
     */
    private WordItem selectItem(WordItem item, int position, boolean focus, boolean scroll) {
        if (!item.isDirectory()) {
            resultList.setItemChecked(position, true);
        }
        if (focus) {
            resultList.setSelectedPosition(position);
        }
        if (scroll && activity.translationFragment != null) {
            item.setHighlighted(false);
            openItem(item, false);
        }
        return item;
    }

    /**
     * Articles are checked and opened in the pane, with checkItem deciding whether the selection
     * moves. A directory only hides the pane, and only when hideTranslation is set.
     */
    private void handleItem(boolean hideTranslation, WordItem item, int position, boolean checkItem) {
        if (!item.isDirectory()) {
            selectItem(item, position, checkItem, true);
        } else if (activity.translationFragment != null && hideTranslation) {
            activity.translationFragment.hideTranslation();
        }
    }

    /**
     * The breadcrumb bar uses getColorRes, while the list uses the selected style colour through
     * the forced overload, so a lock is ignored. Both views are found in onCreateView, so this can
     * run only after that.
     */
    private void applyTheme() {
        ThemeSelector theme = BrandSpecs.getInstance().getDefaultTheme();
        if (theme != null) {
            theme.applyBackground(breadCrumbsView);
            theme.applyBackground(true, resultList.getView());
        }
    }

    private void restoreOpenPath() {
        HtmlBuilder.LinkModel.ListLink listLink;
        // A path queued by another screen takes priority over the saved restore point; takePending
        // also removes it from the queue.
        if (NavDrawerController.PendingAction.isPending(NavDrawerController.PendingAction.OPEN_PATH)) {
            listLink = (HtmlBuilder.LinkModel.ListLink) NavDrawerController.PendingAction.takePending().second;
            onResult(listLink);
        } else {
            listLink = loadSavedState();
            if (listLink != null) {
                onResult(listLink);
            }
        }
        // Word lookups are routed to this fragment only when a translation pane exists to show
        // them.
        if (activity.translationFragment != null) {
            activity.dictionaryManager.setWordListener(this);
        }
    }

    private void initView() {
        setupListeners();
        initNavigation();
    }

    private void setupListeners() {
        // Rows stay checked only on tablets, where the checked article is shown in the pane beside
        // the list.
        resultList.setChoiceMode(DeviceUtils.isTablet() ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_NONE);
        if (activity.translationFragment != null) {
            activity.translationFragment.setCallbacks(new TranslationFragment.TranslationCallbacksAdapter() {
                @Override
                public void onItemShown(WordItem wordItem) {
                    resultList.setHalfSelectionFor(wordItem);
                }

                @Override
                public void onItemLoaded(WordItem item) {
                }
            });
        }
        // A directory clears any checked row before it is entered, and an openable article is
        // checked. Every row, openable or not, is then unhighlighted and passed to openItem.
        resultList.setOnItemClickListener(new AdapterViewWrapper.ItemClickListener() {
            @Override
            public void onItemClick(AdapterViewWrapper parent, View view, int position, long id) {
                WordItem wordItem = ((WordItem) parent.getAdapter().getItem(position));
                if (wordItem.isDirectory()) {
                    resultList.clearSelection();
                    adapter.notifyDataSetChanged();
                } else if (canOpen(wordItem)) {
                    selectItem(wordItem, position, false, false);
                }
                wordItem.setHighlighted(false);
                openItem(wordItem, true);
            }
        });
    }

    private boolean canOpen(WordItem wordItem) {
        return DictionaryUtils.canUseWord(wordItem, activity.dictionaryManager.getCurrentDictionary());
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!started) {
            initView();
            started = true;
        }
        if (!pendingOpen) {
            restoreOpenPath();
        }
    }

    @Override
    public void onDestroy() {
        // Clears the word listener only if it still points at this fragment, so a listener set by
        // another component is left alone.
        if (activity.dictionaryManager != null && activity.dictionaryManager.getWordListener() == this) {
            activity.dictionaryManager.setWordListener(null);
        }
        // Pairs with the addListener call in onCreate.
        PurchaseManager.getInstance().removeListener(stateListener);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayoutId(), null);
        breadCrumbsView = view.findViewById(com.oup.elt.dicts.bilingual.R.id.bread_crumbs_view);
        resultList = AdapterViewWrapper.createFor(view.findViewById(com.oup.elt.dicts.bilingual.R.id.list));
        // applyTheme needs both views found above, so it must come after these lookups.
        applyTheme();
        return view;
    }

    /**
     * The adapter covers the dictionary's currently selected list and its size, so callers select
     * and position the dictionary before passing it in.
     */
    SectionedDictAdapter createAdapter(ActionBarActivity activity, Dictionary d, boolean useDirectory) {
        return new SectionedDictAdapter(activity, this,
                d, d.getCurrentListId(), d.getCurrentListSize(),
                useDirectory, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to any other activity type fails here with a ClassCastException.
        this.activity = (WissenwertesActivity) activity;
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PurchaseManager.getInstance().addListener(stateListener);
    }

    void navigateTo(WordItem item) {
        // A root from the root listing is entered fresh from its own list id, and the root
        // listing's scroll is kept for navigateBack. Any other directory is a nested level: the
        // current scroll state is pushed with the item, and the child list is opened from the
        // current list id and the extended index path.
        final boolean reuseNode = navState.crumbs.contains(navState.findCrumb(item));
        if (reuseNode) {
            navState.current = navState.findCrumb(item);
            navState.savedScroll = resultList.saveState();
            resultList.setAdapter(adapter = createAdapter(activity,
                    activity.baseDictionary.selectList(item.getListId())
                            .goToLocalIndex(-1),
                    true));
        } else {
            navState.current.breadcrumbs.addCrumb(item, resultList.saveState());
            resultList.setAdapter(adapter = createAdapter(activity,
                    activity.baseDictionary.selectList(adapter.listId)
                            .goToLocalIndex(-1)
                            .releaseLists((navState.current.breadcrumbs.extendIndices(item.getPath(), item.getIndex()))),
                    true));
        }
        // After either branch the pane is refreshed without being hidden, and the header is
        // redrawn.
        updateFastScroll();
        refreshCurrent(false);
        updateBreadCrumbs();
    }

    private boolean canGoBack() {
        // Back is possible only inside a root. With a single root it is possible only while nested
        // levels remain, since that root's top has no root listing to return to.
        return navState.current != null && (!singleRoot || navState.current.breadcrumbs.hasCrumbs());
    }

    private void updateFastScroll() {
        // Fast scroll applies only when the wrapped view is an AbsListView, and only to lists the
        // adapter reports as large.
        ViewGroup view = resultList.getViewGroup();
        if (view instanceof AbsListView) { // group list
            ((AbsListView) view).setFastScrollEnabled(adapter.isLargeList());
        }
    }

    /**
     * Directories are navigated into. Articles are opened with flags in an extras bundle: no
     * actions when the brand offers none for the item, the current root's title or the item's own
     * title at the root listing, and no swipe or running heads.
     */
    void openItem(WordItem item, boolean userInitiated) {
        if (item == null) return;
        if (item.isDirectory()) {
            navigateTo(item);
        } else {
            final Bundle itemsExtra = new Bundle();
            final Bundle flags = new Bundle();
            if (!BrandSpecs.getInstance().hasArticleActions(item)) {
                flags.putBoolean("flag_no_actions", true);
            }
            flags.putString("flag_title", navState.current == null ? item.getTitle() : navState.current.item.getTitle());
            flags.putBoolean("flag_no_swipe_no_running_heads", true);
            itemsExtra.putBundle("flags", flags);
            // On tablets the article loads into the pane, which must exist there.
            if (DeviceUtils.isTablet()) {
                activity.translationFragment.loadContent(Utils.createItemBundle(item, itemsExtra));
            } else {
                Utils.openArticle(activity, Utils.createItemBundle(item, itemsExtra));
            }
        }
    }

    @Override
    public void onItem(WordItem item) {

    }

    @Override
    public void onItemSelected(final ItemViewHolder holder, final WordItem item) {
        // Posted, so handleWordItem runs after the adapter's selection callback has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.dictionaryManager.handleWordItem(item);
            }
        });
    }

    /**
     * Encodes the article bytes of restorePoint to a string and stores it under getStateKey in the
     * AdditionalHierarchyState preferences. It does nothing unless isPersistent is true, and here
     * that is false.
     */
    void saveState(HtmlBuilder.LinkModel.ListLink restorePoint) {
        if (isPersistent()) {
            final SharedPreferences prefs = getPrefs();
            final String encoded = StateCodec.encode(DictionaryUtils.readArticleBytesFor(activity.dictionaryManager.getCurrentDictionary(), restorePoint));
            prefs.edit().putString(getStateKey(), encoded).apply();
        }
    }

    /**
     * Reverses saveState. Any exception from decoding or from the article lookup is printed and
     * treated as having no restore point.
     */
    private HtmlBuilder.LinkModel.ListLink loadSavedState() {
        if (isPersistent()) {
            final SharedPreferences prefs = getPrefs();
            try {
                final byte[] bytes = StateCodec.decode(prefs.getString(getStateKey(), null));
                return DictionaryUtils.findArticleByBytes(activity.dictionaryManager.getCurrentDictionary(), bytes);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    String getStateKey() {
        return "state";
    }

    boolean isPersistent() {
        return false;
    }

    /**
     * Unlike saveState, this removes the key whatever isPersistent returns.
     */
    void clearSavedState() {
        getPrefs().edit().remove(getStateKey()).apply();
    }

    private SharedPreferences getPrefs() {
        return activity.getSharedPreferences("AdditionalHierarchyState", Context.MODE_PRIVATE);
    }

    @Override
    public void onResult(final HtmlBuilder.LinkModel.ListLink result) {
        final DictionaryManager2 manager = activity.dictionaryManager;
        final int resultListId = result.listId;
        if (manager.getDictionaries().getAdditionalInfoIndexes().contains(resultListId)) {
            // Acts only while a root is being browsed; at the root listing the link is dropped.
            if (navState != null && navState.current != null) {
                // restart to initial view
                while (navState.current.breadcrumbs.hasCrumbs()) {
                    navigateBack();
                }
                // The link is stored as the restore point before the path is rebuilt.
                saveState(result);
                final Dictionary dictionary = activity.dictionaryManager.getDictionaries().getMainDictionary();
                LinkedList<Integer> idx = null;
                // Each ancestor from the dictionary is pushed with a null scroll state, so
                // navigateBack falls back to selecting that ancestor's index. idx ends as the path
                // of the last ancestor returned.
                for (WordItem wordItem : dictionary.getItemsByGlobalIndex(resultListId, result.entryId)) {
                    navState.current.breadcrumbs.addCrumb(wordItem, null);
                    idx = navState.current.breadcrumbs.extendIndices(wordItem.getPath(), wordItem.getIndex());
                }

                // The list is rebuilt from the current adapter's list id and that path.
                resultList.setAdapter(adapter = createAdapter(activity,
                        activity.baseDictionary.selectList(adapter.listId)
                                .goToLocalIndex(-1)
                                .releaseLists(idx),
                        true));
                final WordItem item = dictionary.getWordItemAt(resultListId, result.entryId);
                // A directory target shows its first entry in the pane. An article target takes
                // the link's label and is then checked and opened.
                if (item.isDirectory()) {
                    refreshCurrent(true);
                } else {
                    item.setLabel(result.label);
                    handleItem(true, item, item.getIndex(), true);
                }

                updateBreadCrumbs();
            }
        } else {
            NavDrawerController.PendingAction.queuePending(NavDrawerController.PendingAction.OPEN_PATH, result);
            activity.finish();
        }
    }

    /**
     * Without a full hierarchy, the root listing is the selected list itself; a synthetic root for
     * it is made current and singleRoot is set. With a full hierarchy, the root listing has no
     * dictionary and is filled only by the loop below.
     */
    void initNavigation() {
        navState = new NavState();
        // create root
        if (!BrandSpecs.getInstance().isFullHierarchy()) {
            final WissenwertesActivity.ListItem listItem = activity.lists.get(activity.selectedIndex);
            final Dictionary dictionary = activity.baseDictionary.selectList(listItem.listId)
                    .goToLocalIndex(-1)
                    .releaseLists(new ArrayList<Integer>());
            navState.adapter = adapter = new SectionedDictAdapter(activity, this,
                    dictionary, dictionary.getCurrentListId(), dictionary.getCurrentListSize(),
                    true,
                    false);
            navState.current = new CrumbNode(new WordItem()
                    .setDirectory(true)
                    .setListId(dictionary.getCurrentListId())
                    .setTitle(listItem.title));
            singleRoot = true;
        } else {
            // create root listing dictionaries
            navState.adapter = adapter = new SectionedDictAdapter(activity, this,
                    null, -1, activity.lists.size(),
                    false, false);
        }
        // Hierarchical lists become enterable roots recorded in crumbs. Every other list adds its
        // first entry, retitled and made unselectable.
        for (WissenwertesActivity.ListItem listItem : activity.lists) {
            if (listItem.hierarchical) { // child
                CrumbNode node = new CrumbNode(new WordItem()
                        .setDirectory(true)
                        .setListId(listItem.listId)
                        .setTitle(listItem.title));
                navState.crumbs.add(node);
                navState.adapter.addItem(node.item);
            } else {
                // get list name from dictionary
                final Dictionary dictionary = activity.dictionaryManager.getDictionaryAt(listItem.listId);
                final WordItem item = dictionary.lookupWordItem(null, 0, false, false)
                        .setSelectable(false)
                        .setTitle(listItem.title);
                navState.adapter.addItem(item);

            }
        }
        resultList.setAdapter(navState.adapter);
        // With one list whose single entry is an enterable root, that root is entered directly
        // and treated as the only root, so back stops at its top.
        if (activity.lists.size() == 1 && navState.adapter.getCount() == 1 && !navState.crumbs.isEmpty()) {
            singleRoot = true;
            navigateTo(navState.crumbs.getFirst().item);
        } else {
            refreshCurrent(true);
        }
    }

    /**
     * Needs a translation pane. If the first entry is an article it is checked and shown,
     * otherwise the pane is hidden when asked. The adapter must have at least one item.
     */
    void refreshCurrent(boolean hideTranslation) {
        if (activity.translationFragment == null) return;
        if (!adapter.getWordItem(0).isDirectory()) {
            selectItem(adapter.getWordItem(0), 0, false, true);
        } else if (hideTranslation) {
            activity.translationFragment.hideTranslation();
        }
    }

    void navigateBack() {
        // With no nested levels left, this returns to the root listing and its saved scroll.
        // Otherwise it rebuilds the parent list from the popped path and restores the scroll state
        // saved on entry. A crumb from onResult has no saved state, so the row left is selected
        // instead: popping [2, 5, 3] shows list [2, 5] with row 3 selected.
        if (!navState.current.breadcrumbs.hasCrumbs()) {
            resultList.setAdapter(adapter = navState.adapter);
            resultList.restoreState(navState.savedScroll);
            navState.current = null;
        } else {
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
        }
        updateFastScroll();
        updateBreadCrumbs();
    }

    boolean handleKey(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back is consumed only when canGoBack allows it; otherwise false lets the caller handle
        // the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
            navigateBack();
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onLookup(WordItem item, String word) {
        // On tablets the lookup succeeds only if a pane exists and accepts it; on phones it is
        // always accepted.
        if (DeviceUtils.isTablet()) {
            return activity.translationFragment != null && activity.translationFragment.onLookup(item, word);
        }
        return true;
    }

    void updateBreadCrumbs() {
        if (BrandSpecs.getInstance().isFullHierarchy()) {
            showFullBreadCrumbs();
        } else {
            showLastBreadCrumb();
        }
    }

    /**
     * Entries are newest first, so inserting each at the front yields oldest first. Entries [B, A]
     * give " / A / B", and prefixing the root title gives "Root / A / B".
     */
    private void showFullBreadCrumbs() {
        if (navState.current != null) {
            final StringBuilder foo = new StringBuilder();
            if (navState.current.breadcrumbs.hasCrumbs()) {
                for (Pair<WordItem, Parcelable> e : navState.current.breadcrumbs.entries) {
                    foo.insert(0, " / " + e.first.getTitle());
                }
            }
            foo.insert(0, navState.current.item.getTitle());
            ((TextView) breadCrumbsView.findViewById(com.oup.elt.dicts.bilingual.R.id.bread_crumbs_text)).setText(foo);
            breadCrumbsView.setVisibility(View.VISIBLE);

            final View view = breadCrumbsView.findViewById(com.oup.elt.dicts.bilingual.R.id.bread_crumbs_view_clickable);

            // The bar acts as a back button only when back is possible. The arrow is made
            // INVISIBLE rather than GONE, so the layout keeps its space.
            if (canGoBack()) {
                view.setClickable(true);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleKey(KeyEvent.KEYCODE_BACK, null);
                    }
                });
                breadCrumbsView.findViewById(com.oup.elt.dicts.bilingual.R.id.bread_crumbs_back).setVisibility(View.VISIBLE);
            } else {
                view.setClickable(false);
                breadCrumbsView.findViewById(com.oup.elt.dicts.bilingual.R.id.bread_crumbs_back).setVisibility(View.INVISIBLE);
            }
        } else {
            // At the root listing there is no path to show.
            breadCrumbsView.setVisibility(View.GONE);
        }
    }

    private void showLastBreadCrumb() {
        // Shows only the newest crumb's title, and hides the bar at a root's top or at the root
        // listing.
        if (navState.current != null && navState.current.breadcrumbs.hasCrumbs()) {
            final Pair<WordItem, Parcelable> crumb = navState.current.breadcrumbs.entries.getFirst();
            ((TextView) breadCrumbsView.findViewById(com.oup.elt.dicts.bilingual.R.id.bread_crumbs_text)).setText(crumb.first.getTitle());
            breadCrumbsView.findViewById(com.oup.elt.dicts.bilingual.R.id.bread_crumbs_view_clickable).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleKey(KeyEvent.KEYCODE_BACK, null);
                }
            });
            breadCrumbsView.setVisibility(View.VISIBLE);
        } else {
            breadCrumbsView.setVisibility(View.GONE);
        }
    }

    int getLayoutId() {
        return com.oup.elt.dicts.bilingual.R.layout.wissenwertes_view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the theme on every start, so the current selection shows each time the
        // fragment becomes visible.
        applyTheme();
    }
}
