/*
 * Drives the navigation drawer. It builds the drawer's item tree from app settings, brand specs
 * and product state, binds the tree to an expandable list, and keeps it current as products,
 * serials, purchases and login state change. register subscribes to those sources and unregister
 * removes the subscriptions, so calls to the two must be paired. Changes lead to refreshDrawer,
 * which unlocks the drawer, expands groups, picks a default item and passes it to the activity,
 * and to setupList, which rebuilds the adapter from buildAllItems. Closing the drawer either runs
 * a Runnable stored in the list's tag and defers the selection to onResume, or applies the
 * selection at once.
 */
package com.torvibex.container.navigation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.FontProvider;
import com.torvibex.container.GameDialogs;
import com.torvibex.container.LayoutMode;
import com.torvibex.container.NavDrawerMenu;
import com.torvibex.container.ProductRegistry;
import com.torvibex.container.PurchaseManager;
import com.torvibex.container.SerialManager;
import com.torvibex.container.Utils;
import com.torvibex.container.account.AccountManager;
import com.torvibex.container.account.ProductChangeListener;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.CatalogFilter;
import com.torvibex.container.catalog.FeatureFlags;
import com.torvibex.container.catalog.GameType;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.FontLoader;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.DictionaryManager2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class NavDrawerController implements PurchaseManager.ProductListener, ProductRegistry.ProductObserver, SerialManager.SerialListener {

    public final DrawerLayout drawer;
    public final ExpandableListView drawerList;
    public final ActionBarActivity activity;
    /**
     * Set when closing ran a tagged Runnable instead of selecting; onResume then applies the
     * selection once and clears the flag.
     */
    private boolean pendingSelection;
    /**
     * Replaced on every setupList and dropped in unregister.
     */
    private DrawerItemClickListener groupListener;
    public final ActionBarDrawerToggle toggle;
    /**
     * Shared empty, unmodifiable default returned by the getExtraItems and getBottomItems hooks.
     */
    protected final List<DrawerItem> emptyItems = Collections.unmodifiableList(Collections.<DrawerItem>emptyList());

    /**
     * Registered only when accounts are enabled. onLoggedOut rebuilds the list without calling
     * refreshDrawer.
     */
    private final ProductChangeListener productListener = new ProductChangeListener() {
        @Override
        public void onInaccessible() {
            refreshDrawer();
            setupList();
        }

        @Override
        public boolean onLoggedIn() {
            refreshDrawer();
            setupList();
            return false;
        }

        @Override
        public boolean onLoggedOut() {
            setupList();
            return false;
        }

        @Override
        public void onItemsChanged(List<Product2> newValue, List<Product2> delta) {
            refreshDrawer();
            setupList();
        }
    };

    /**
     * Replaced by each setupList call; refreshIfNeeded, onResume and invalidateAdapter act on
     * whichever adapter is current.
     */
    DrawerAdapter drawerAdapter;
    /**
     * Package-private so same-package helpers given this controller can read and set it;
     * applySelection and refreshDrawer hand it to the activity.
     */
    DrawerItem selectedItem;
    private DrawerOpenCallback openListener;
    private DrawerSlideListener slideListener;

    protected NavDrawerController(NavDrawerActivity activity, View container) {
        this.activity = activity;

        drawer = (DrawerLayout) container.findViewById(R.id.drawer_layout);
        // Starts locked closed, and refreshDrawer unlocks it, so the drawer cannot be swiped open
        // until the first refresh, which register performs.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        drawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        drawerList = (ExpandableListView) container.findViewById(R.id.left_drawer);

        // The list and adapter exist before the toggle is created, because the toggle's open
        // callback calls invalidateAdapter.
        setupList();

        toggle = createToggle(activity);
        // The toggle is the drawer's listener, and the slide and open callbacks are forwarded from
        // it.
        drawer.setDrawerListener(toggle);
    }

    /**
     * Creates a fresh adapter from buildAllItems plus a matching click listener. Because the
     * constructor and the product and login callbacks all call this, the whole tree is rebuilt
     * each time rather than patched.
     */
    private void setupList() {
        drawerList.setAdapter(drawerAdapter = createAdapter());

        // Set the listener on every child to select it
        groupListener = new DrawerItemClickListener(this, drawerList, drawerAdapter);

        // Single choice mode, so only one item shows as checked.
        drawerList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        drawerList.setOnGroupClickListener(groupListener);
        drawerList.setOnGroupExpandListener(groupListener);
        drawerList.setOnGroupCollapseListener(groupListener);
        drawerList.setOnChildClickListener(groupListener);
    }

    /**
     * Hides the action bar logo, hands selectedItem to the activity and rebuilds the options menu.
     * The activity must implement DrawerHost or the cast throws.
     */
    private void applySelection() {
        activity.getSupportActionBar().setDisplayUseLogoEnabled(false);
        ((DrawerHost) activity).selectItem(selectedItem);
        activity.supportInvalidateOptionsMenu();
    }

    @SuppressWarnings("deprecation")
    private ActionBarDrawerToggle createToggle(final NavDrawerActivity activity) {
        // The open description is a string resource looked up by a brand-chosen key; 0 is passed
        // as the close description.
        return new ActionBarDrawerToggle(activity, drawer, ResourceHelper.getStringResId(activity,
                BrandSpecs.getInstance().getDrawerDescriptionKey()), 0) {
            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                // onSlide receives the new drawer state value from onDrawerStateChanged, not a
                // slide offset.
                if (slideListener != null)
                    slideListener.onSlide(newState);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                BrandSpecs.getInstance().onDrawerOpened(drawerView, (ActionBarActivity) activity);
                activity.supportInvalidateOptionsMenu();
                activity.onDrawerOpened(drawerView);
                // Redraws the items on each open, so state that changed while the drawer was
                // closed is shown.
                invalidateAdapter();
                if (openListener != null)
                    openListener.onOpenStateChanged(true);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // A Runnable in the list's tag is a one-shot action for after closing. It is
                // cleared so it cannot run twice, and the selection is deferred to onResume
                // through pendingSelection.
                if (drawerList.getTag() instanceof Runnable) {
                    ((Runnable) drawerList.getTag()).run();
                    drawerList.setTag(null);
                    pendingSelection = true;
                } else {
                    applySelection();
                }
                activity.onDrawerClosed(drawerView);

                // Open-state and brand close callbacks are skipped while the activity is
                // finishing.
                if (!activity.isFinishing()) {
                    if (openListener != null) {
                        openListener.onOpenStateChanged(false);
                    }
                    BrandSpecs.getInstance().onDrawerClosed(drawerView, activity);
                }
            }
        };
    }

    public static NavDrawerController create(NavDrawerActivity activity, View container) {
        // Standalone builds get the NavDrawerMenu subclass; all other builds get this class.
        return AppSettings.getInstance().isStandalone() ? new NavDrawerMenu(activity, container) : new NavDrawerController(activity, container);
    }

    /**
     * Applies the brand header font when a font spec exists, and a minimum height when the brand
     * value is zero or more. A negative value leaves the frame height alone.
     */
    public static void styleHeader(View buttonFrame, TextView text, Context context) {
        FontProvider.FontFace spec = BrandSpecs.getInstance().getFontSettings(false, false);
        if (spec != null)
            FontProvider.TypefaceSetter.setTypeface(text, FontLoader.loadTypeface(context.getAssets(), "fonts/" + spec.fileName));

        int minHeightPx = BrandSpecs.getInstance().getDrawerItemMinHeight(context);
        if (minHeightPx >= 0)
            buttonFrame.setMinimumHeight(minHeightPx);
    }

    /**
     * True only when accounts are enabled and, in standalone mode, the current product is not a
     * trial. For example, standalone mode with a trial product gives false.
     */
    public static boolean isDrawerEnabled() {
        return AppSettings.getInstance().isAccountEnabled()
                && (!AppSettings.getInstance().isStandalone() || !LaunchApplication.getCurrentProduct().isTrial());
    }

    /**
     * Empty hook for subclasses.
     */
    protected void onContextReady(Context context) {

    }

    /**
     * Attaches game dialogs to the activity; an override that skips super loses this.
     */
    protected void onActivityReady(ActionBarActivity activity) {
        GameDialogs.attach(activity);
    }

    public void setOpenListener(DrawerOpenCallback openListener) {
        this.openListener = openListener;
    }

    public void setSlideListener(DrawerSlideListener slideListener) {
        this.slideListener = slideListener;
    }

    @Override
    public void onProductChanged(Product2 product) {
        // The brand reset runs first, before the drawer is refreshed and its list rebuilt.
        if (BrandSpecs.getInstance().shouldResetOnProductChange()) {
            BrandSpecs.getInstance().resetOnProductChange();
        }
        refreshDrawer();
        setupList();

    }

    @Override
    public void onProductsUpdated(HashSet<Product2> products, ArrayList<Product2> arrayList) {
        refreshDrawer();
        setupList();
    }

    @Override
    public void onProductsChanged(LinkedList<Product2> products) {
        refreshDrawer();
    }

    /**
     * The activity given to the constructor must implement this, since applySelection and
     * refreshDrawer cast to it.
     */
    public interface DrawerHost {

        ProductType getCurrentSection();

        void selectItem(DrawerItem selectedItem);

    }

    /**
     * Delegates the choice of a default item to ItemSelector; refreshDrawer ignores the returned
     * flag.
     */
    protected boolean canShowSection() {
        return ItemSelector.selectDefaultItem(this);
    }

    /**
     * Returns one group whose children are each owned product, followed by optional manage and
     * restore entries. The group is returned even when it has no children.
     */
    protected Collection<? extends DrawerItem> buildMyDictionaries() {
        DrawerItem myDictionaries = new DrawerItem(ProductType.MY_DICTIONARIES);
        LinkedList<Product2> products = AppSettings.getMyProducts();
        if (!products.isEmpty()) {
            for (Product2 product : products) {
                myDictionaries.addChild(new DrawerItem(ProductType.MY_DICTIONARIES_PRODUCT, product));
            }
        }
        if (AppSettings.isManageAvailable()) {
            myDictionaries.addChild(new DrawerItem(ProductType.MY_DICTIONARIES_MANAGE));
        }
        if (!AppSettings.isCatalogHidden()) {
            // The restore entry has no product and takes its label from
            // Utils.restorePurchasesLabel.
            myDictionaries.addChild(new DrawerItem(ProductType.MY_DICTIONARIES_RESTORE,
                    null, Utils.restorePurchasesLabel(activity)));
        }
        return Collections.singletonList(myDictionaries);
    }

    /**
     * Child order is: optional privacy, EULA, help and irregular verbs entries, then news, report
     * problem and rate app, which are always added, then the optional brand web entry. The
     * software entry goes first or last depending on isEnabledC.
     */
    protected Collection<? extends DrawerItem> buildInfoItems() {
        DrawerItem infoNode = new DrawerItem(ProductType.INFO);

        // The privacy entry needs both the feature flag and a non-null brand privacy URL.
        if (FeatureFlags.getEnabledFlags().contains(FeatureFlags.FeatureFlag.SHOW_POLICY_DRAWER) && BrandSpecs.getInstance().getPrivacyUrl() != null) {
            infoNode.addChild(new DrawerItem(ProductType.INFO_PRIVACY_POLICY));
        }
        // The EULA entry appears only when the brand defines at least one rights label.
        if (BrandSpecs.getInstance().getRightLabels().length > 0) {
            infoNode.addChild(new DrawerItem(ProductType.INFO_EULA));
        }

        if (!TextUtils.isEmpty(AppSettings.getInstance().getBrandUrl(BrandSpecs.getInstance().hasCustomFontSupport(), true))) {
            infoNode.addChild(new DrawerItem(ProductType.INFO_HELP));
        }

        if (AppSettings.getInstance().isIrregularVerbsEnabled() && Utils.hasDownloadedDictionary()) {
            infoNode.addChild(new DrawerItem(ProductType.IRREGULAR_VERBS));
        }
        infoNode.addChild(new DrawerItem(ProductType.INFO_NEWS))
                .addChild(new DrawerItem(ProductType.INFO_REPORT_PROBLEM));

        infoNode.addChild(new DrawerItem(ProductType.INFO_RATE_APP));

        if (!TextUtils.isEmpty(AppSettings.getInstance().getBrandUrl(BrandSpecs.getInstance().getDictionaryInfo(), true))) {
            infoNode.addChild(new DrawerItem(ProductType.INFO_ADDITIONAL_BRAND_WEB));
        }

        // Index 0 puts the software item first; children.size() appends it after everything else.
        infoNode.insertChild(BrandSpecs.getInstance().isEnabledC() ? 0 : infoNode.children.size(),
                new DrawerItem(ProductType.INFO_SOFTWARE));

        return Collections.singletonList(infoNode);
    }

    /**
     * Empty when the catalog is hidden; otherwise one find group. When isEnabledA is true, its
     * children are the available catalog filters minus the bought-or-downloaded one.
     */
    protected Collection<? extends DrawerItem> buildFindItems() {
        final List<DrawerItem> items;
        if (!AppSettings.isCatalogHidden()) {
            DrawerItem findNode = new DrawerItem(ProductType.FIND_DICTIONARY);
            if (BrandSpecs.getInstance().isEnabledA()) {
                for (CatalogFilter.CatalogFilterType type : CatalogFilter.getInstance().getAvailableFilters()) {
                    if (type != CatalogFilter.CatalogFilterType.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS)
                        findNode.addChild(new DrawerItem(ProductType.FIND_DICTIONARY_STATE,
                                type));
                }
            }
            items = Collections.singletonList(findNode);
        } else {
            items = Collections.emptyList();
        }
        return items;
    }

    protected Collection<? extends DrawerItem> buildWissenswertes() {
        List<DrawerItem> items = new ArrayList<>();
        // Added only when the brand enables it, test mode is on and the session yields at least
        // one entry.
        if (BrandSpecs.getInstance().isWissenwertesEnabled() && Utils.isTestModeOn()) {
			if (!BrandSpecs.getInstance().getWissenwertesEntries(LaunchApplication.getInstance().getOrCreateSession()).isEmpty()) {
				items.add(new DrawerItem(ProductType.WISSENSWERTES));
			}
        }
        return items;
    }

    /**
     * Refreshes first, so the drawer is unlocked and has a selection before any listener can fire.
     */
    public void register() {
        refreshDrawer();
        SerialManager.getInstance().addListener(this);
        ProductRegistry.getInstance().addObserver(this);
        PurchaseManager.getInstance().addListener(this);

        // The account listener is added only when accounts are enabled, and unregister checks the
        // same setting before removing it.
        if (AppSettings.getInstance().isAccountEnabled()) {
            AccountManager.getInstance().getListeners().addListener(productListener);
        }

        // Opens on start only if the brand asks for it and the activity is not in a two-pane
        // layout.
        if (BrandSpecs.getInstance().shouldOpenDrawerOnStart((Activity) activity) &&
                (!LayoutMode.isTwoPane() || !LayoutMode.isTwoPaneLayout(activity))) {
            drawer.openDrawer(Gravity.START);

        }
    }

    public void unregister() {
        SerialManager.getInstance().removeListener(this);
        ProductRegistry.getInstance().removeObserver(this);
        PurchaseManager.getInstance().removeListener(this);

        if (AppSettings.getInstance().isAccountEnabled()) {
            AccountManager.getInstance().getListeners().removeListener(productListener);
        }

        // Drops only this reference; the list keeps the listener until the next setupList.
        groupListener = null;
    }

    /**
     * Re-applies a selection that was deferred while the drawer was closing.
     */
    public void onResume() {
        // Redraws the items on every resume, then applies a selection deferred by onDrawerClosed.
        drawerAdapter.notifyDataSetInvalidated();
        if (pendingSelection) {
            pendingSelection = false;
            applySelection();
        }
    }

    public void refreshIfNeeded() {
        // Refreshes only when the adapter holds a history, favorites or flashcard item; other
        // trees are left alone.
        if (drawerAdapter.containsAny(ProductType.HISTORY, ProductType.FAVORITES, ProductType.FLASHCARD)) {
            refreshDrawer();
        }
    }

    public void refreshDrawer() {
        // Does nothing once the activity is finishing, so late callbacks leave its UI untouched.
        if (!activity.isFinishing()) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            activity.getSupportActionBar().setDisplayUseLogoEnabled(false);
            activity.getSupportActionBar().setHomeButtonEnabled(true);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Groups are expanded first, then a default item is chosen, then the activity receives
            // selectedItem.
            refreshItems();
            canShowSection();
            ((DrawerHost) activity).selectItem(selectedItem);
        }

    }

    protected DrawerAdapter createAdapter() {
        return new DrawerAdapter(this, buildAllItems());
    }

    protected void refreshItems() {
        ItemSelector.expandSelectedGroups(this);
    }

    /**
     * Standalone mode expects exactly one configured product; zero or several throw
     * IllegalStateException.
     */
    protected Product2 getStandaloneProduct() {
        List<Product2> products = AppSettings.getInstance().getProducts();
        if (1 != products.size()) {
            throw new IllegalStateException(
                    "Standalone must contains only one product");
        }
        return products.get(0);
    }

    /**
     * Builds the drawer from top to bottom. Any builder may return an empty collection to omit its
     * section, and subclasses change the layout by overriding builders or the extra and bottom
     * hooks.
     */
    protected ArrayList<DrawerItem> buildAllItems() {
        ArrayList<DrawerItem> items = new ArrayList<>();
        items.addAll(buildMyDictionaries());
        items.addAll(getExtraItems());
        items.addAll(buildFavoritesItems());
        items.addAll(buildHistoryItems());
        items.addAll(buildStudyItems());
        items.addAll(buildWissenswertes());
        items.addAll(buildFindItems());
        items.addAll(buildSerialItems());
        items.addAll(buildLoginItems());
        items.addAll(buildSettingsItems());
        items.addAll(buildInfoItems());
        items.addAll(getBottomItems());
        return items;
    }

    protected Collection<? extends DrawerItem> getExtraItems() {
        return emptyItems;
    }

    protected Collection<? extends DrawerItem> getBottomItems() {
        return emptyItems;
    }

    protected Collection<? extends DrawerItem> buildSettingsItems() {
        return Collections.singletonList(new DrawerItem(ProductType.SETTINGS));
    }

    /**
     * The login entry carries the account availability flag. It is added when AccountManager is
     * enabled or accounts are unavailable, so it is left out only when accounts are available but
     * not enabled.
     */
    protected Collection<? extends DrawerItem> buildLoginItems() {
        List<DrawerItem> items = new ArrayList<>();
        if (isDrawerEnabled()) {
            final boolean drawer = AccountManager.getInstance().isAvailable((Context) activity);
            if (AccountManager.getInstance().isEnabled() || !drawer) {
                items.add(new DrawerItem(ProductType.IVS_LOGIN, drawer));
            }
        }
        return items;
    }

    protected Collection<? extends DrawerItem> buildSerialItems() {
        List<DrawerItem> items = new ArrayList<>();
        if (AppSettings.getInstance().isSerialEnabled()) {
            items.add(new DrawerItem(ProductType.FIND_DICTIONARY_SERIAL));
        }
        return items;
    }

    /**
     * History and favorites entries appear only in test mode.
     */
    protected Collection<? extends DrawerItem> buildHistoryItems() {
        List<DrawerItem> items = new ArrayList<>();
        if (Utils.isTestModeOn())
            items.add(new DrawerItem(ProductType.HISTORY));
        return items;
    }

    protected Collection<? extends DrawerItem> buildFavoritesItems() {
        List<DrawerItem> items = new ArrayList<>();
        if (Utils.isTestModeOn())
            items.add(new DrawerItem(ProductType.FAVORITES));
        return items;
    }

    /**
     * The study group needs dictionaries enabled for the current product type and an open session.
     * Its children are flashcards, if the brand enables them, plus one entry per supported game
     * type; game types the switch does not list are ignored, and a group with no children is
     * dropped.
     */
    protected Collection<? extends DrawerItem> buildStudyItems() {
        List<DrawerItem> items = new ArrayList<>();
        if (DictionaryManager2.ProductType.current().isDictionaryEnabled() &&
                LaunchApplication.getInstance().isSessionOpen()) {
            DrawerItem study = new DrawerItem(ProductType.STUDY);
            if (BrandSpecs.getInstance().isFlashcardsEnabled()) {
                study.addChild(new DrawerItem(ProductType.FLASHCARD));
            }
            for (GameType type : LaunchApplication.getCurrentProduct().getGames(activity)) {
                switch (type) {
                    case HANGMAN:
                        study.addChild(new DrawerItem(ProductType.HANGMAN));
                        break;
                    case PONS:
                        study.addChild(new DrawerItem(ProductType.PONS_GAMES));
                        break;
                    case SPELLING:
                        study.addChild(new DrawerItem(ProductType.SPELLING_GAME));
                        break;
                }
            }
            if (study.hasChildren()) {
                items.add(study);
            }
        }
        return items;
    }

    public NavDrawerController openDrawer() {
        // Uses drawerList as the drawer view to open; isDrawerOpen checks the same view.
        drawer.openDrawer(drawerList);
        return this;
    }

    public void invalidateAdapter() {
        drawerAdapter.notifyDataSetInvalidated();
    }

    public boolean isDrawerOpen() {
        return drawer.isDrawerOpen(drawerList);
    }

    /**
     * Actions to carry out once a target screen is ready, passed either as an ordinal inside a
     * Bundle or as one static pending pair shared by the whole process.
     */
    public static enum PendingAction {
        SELECT_PRODUCT, OPEN_PRODUCT_DESCRIPTION,
        INITIATE_BUY_PRODUCT, NOTIFICATION_NEWS, OPEN_PATH,
        OPEN_CROSS_REF, SHOW_DIALOG, OPEN_MANAGE;

        /**
         * Holds one queued action at a time; queuing another replaces it.
         */
        private static Pair<PendingAction, ?> pending;

        public static Bundle putPending(Bundle args, PendingAction action) {
            if (null == args) {
                args = new Bundle();
            }
            // Stored by ordinal, so reordering the constants changes what saved bundles mean.
            args.putInt("KEY_BUNDLE_PENDING", action.ordinal());
            return args;
        }

        /**
         * Returns the queued pair and clears it, so it is consumed once. The cast is unchecked, so
         * T must match the type that was queued.
         */
        public static <T> Pair<PendingAction, T> takePending() {
            Pair<PendingAction, T> result;
            if (null != pending) {
                @SuppressWarnings("unchecked")
                Pair<PendingAction, T> cast = (Pair<PendingAction, T>) pending;
                result = cast;
                pending = null;
            } else {
                result = null;
            }
            return result;
        }

        public static PendingAction readPending(Bundle data) {
            PendingAction result = null;
            try {
                // Absent keys give -1, which matches no ordinal, so the result is null; a null
                // bundle throws inside the try and also yields null.
                final int action = data.getInt("KEY_BUNDLE_PENDING", -1);
                for (PendingAction value : PendingAction.values()) {
                    if (value.ordinal() == action) {
                        result = value;
                    }
                }
            } catch (Exception ignore) {
            }
            return result;
        }

        public static void setPending(Pair<PendingAction, ?> pending) {
            PendingAction.pending = pending;
        }

        public static <T> void queuePending(PendingAction action, T item) {
            setPending(new Pair<>(action, item));
        }

        /**
         * True if the queued action equals any of the given ones; false when nothing is queued or
         * no actions are passed.
         */
        public static boolean isPending(PendingAction... actions) {
            boolean result = false;
            if (pending != null) {
                for (PendingAction pendingAction : actions) {
                    if (pendingAction == pending.first) {
                        result = true;
                        break;
                    }
                }
            }
            return result;
        }
    }

    public interface DrawerOpenCallback {
        void onOpenStateChanged(boolean open);
    }

    public interface DrawerSlideListener {
        /**
         * Called with the drawer state value from onDrawerStateChanged.
         */
        void onSlide(int offset);
    }
}
