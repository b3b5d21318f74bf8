/*
 * Hosts the dictionary word-list screen. onCreate passes the saved state and launch intent through
 * initializeFromIntent, which records the referred URI, restores the hierarchy path, opens the
 * requested product and copies launch extras into AppPreferences, then strips those extras from
 * the intent. If the session engine is neither ready nor opened with ERROR_NO, the activity runs
 * or defers the my-dictionaries product screen and builds no layout. Otherwise it creates a
 * DictionaryNavigator, inflates a drawer layout chosen by the brand's drawer side, and puts a
 * brand-created words fragment in place of any existing one. The words fragment and the optional
 * translation fragment read the public engine and translationFragment fields, and key events,
 * activity results and search requests are routed to them; static helpers build the launch bundle
 * that this activity later reads.
 */
package com.torvibex.dictionary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.ActionMenuItem;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.ChildDrawerActivity;
import com.torvibex.ResourceRef;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.NewsTargeting;
import com.torvibex.container.Utils;
import com.torvibex.container.OnStartPrivacyPolicyActivity;
import com.torvibex.container.WissenwertesActivity;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.ListViewUtils;
import com.torvibex.container.navigation.DrawerItem;
import com.torvibex.container.navigation.MenuNavigator;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.container.analytics.ScreenTracker;
import com.torvibex.dictionary.fragment.search.ActionBarController;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.favourites.ImportDialog;
import com.evrivo.branding.firstuse.FirstUseFeature;
import com.evrivo.branding.firstuse.FirstUseTips;
import com.evrivo.branding.flagtabs.FlagSwitchFactory;
import com.evrivo.core.AppPreferences;
import com.evrivo.core.Dictionary;
import com.evrivo.core.Installer;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.DictionaryNavigator;
import com.evrivo.core.WordItem;
import com.evrivo.core.db.DataImporter;
import com.evrivo.input.InputType;
import com.evrivo.translation.HtmlBuilder;

import java.util.ArrayList;
import java.util.List;

public class WordsActivity extends ChildDrawerActivity implements NavDrawerController.DrawerHost {
    /**
     * Looked up by id in initLayout, so it is null when no fragment with that id exists; every use
     * in this activity and in WordsFragment checks it for null first.
     */
    public TranslationFragment translationFragment;
    /**
     * Session engine fetched from LaunchApplication in showProductPurchaseIfNeeded; WordsFragment
     * uses it to handle selected items, load sounds and pictures, and register itself as the word
     * listener.
     */
    public DictionaryManager2 engine;
    /**
     * Set only when initializeFromIntent gets past the engine check; refreshActionBar tolerates
     * null, while initLayout, getActiveDictionary and the menu code require it to be set.
     */
    public DictionaryNavigator dictionaryRef;
    /**
     * Replaced on each initLayout; onKeyDown, onActivityResult, onMenuOpened and the direction
     * drawer item use it directly, so they require initLayout to have run.
     */
    private WordsFragment wordsFragment;
    /**
     * Null until restoreHierarchyPath finds a bundle, and empty when that bundle has no path
     * array; it is passed to the current dictionary's setPath and written back in
     * onSaveInstanceState.
     */
    private List<Integer> hierarchyPath = null;

    private void showPendingDialog() {
        // Acts only when the queued action is SHOW_DIALOG; takePending consumes it and its second
        // element is the message text, so any other pending action stays queued for its own
        // handler.
        if (NavDrawerController.PendingAction.isPending(NavDrawerController.PendingAction.SHOW_DIALOG)) {
            DialogFactory.showMessage((FragmentActivity) this, (CharSequence) (String) NavDrawerController.PendingAction.takePending().second);
        }
    }

    /**
     * Returns true when the UI must not be built: the engine is neither ready nor opened by
     * initEngine(false) with ERROR_NO, and the my-dictionaries product screen is run or deferred
     * instead. The engine field is assigned before the check, so it is set on both paths.
     */
    private boolean showProductPurchaseIfNeeded() {
        DataImporter.startImportIfNeeded(getApplicationContext());
        this.engine = ((LaunchApplication) getApplication()).getSessionFor(this);
        boolean z;
        if (this.engine.isReady() || this.engine.initEngine(false) == Installer.OpenResult.ERROR_NO) {
            z = false;
        } else {
            MenuNavigator.runOrDeferActionNoExtra(null, this, ProductType.MY_DICTIONARIES_PRODUCT);
            z = true;
        }
        return z;
    }

    private void restoreLaunchState() {
        // Launch extras are applied between load and save, so only keys present in the intent
        // overwrite the stored values.
        AppPreferences.load((Context) this);
        Intent intent = getIntent();
        if (intent.hasExtra("launch_state_dir")) {
            AppPreferences.setDirection(intent.getIntExtra("launch_state_dir", 0));
        }
        if (intent.hasExtra("launch_state_idx")) {
            // hasExtra already guarantees the key, so this stores the int value, or -1 if the
            // stored value is not an int.
            AppPreferences.setIndex(intent.getExtras().containsKey("launch_state_idx") ? Integer.valueOf(intent.getExtras().getInt("launch_state_idx", -1)) : null);
        }
        if (intent.hasExtra("launch_state_word")) {
            AppPreferences.setWord(this, intent.getExtras().getString("launch_state_word"));
        }
        // Defaults the input type to headword search when none is stored yet.
        if (AppPreferences.getInputType(this) == null) {
            AppPreferences.setInputType(this, InputType.HEADWORD);
        }
        AppPreferences.save(this);
    }

    private void handleOpenPath() {
        NavDrawerController.PendingAction readPending = NavDrawerController.PendingAction.readPending(getIntent().getExtras());
        HtmlBuilder.LinkModel.ListLink fromBundle = HtmlBuilder.LinkModel.ListLink.fromBundle(getIntent().getExtras());
        // Queues OPEN_PATH with its list link only when the intent carries both;
        // WordsFragment.refreshAfterResume later takes it and opens the path.
        if (readPending != null && readPending.equals(NavDrawerController.PendingAction.OPEN_PATH) && fromBundle != null) {
            NavDrawerController.PendingAction.queuePending(readPending, fromBundle);
        }
    }

    private int getLayoutResId() {
        // A left-only drawer uses the single-drawer layout and any other side the two-drawer
        // layout, matching the counts from getDrawerCount.
        return BrandSpecs.getInstance().getDrawerSide() == BrandSpecs.DrawerSide.LEFT ? R.layout.mdrawer_layout : R.layout.lr_drawers_layout;
    }

    /**
     * Order matters: the brand's words layout goes into content_frame before setContentView, the
     * action bar is updated and shown, then the fragment transaction swaps the words fragment.
     * Requires dictionaryRef to be set.
     */
    private void initLayout() {
        View inflate = getLayoutInflater().inflate(getLayoutResId(), null);
        getLayoutInflater().inflate(BrandSpecs.getInstance().getWordsLayoutRes(this.dictionaryRef.getCurrentDictionary()), (ViewGroup) inflate.findViewById(R.id.content_frame), true);
        BrandSpecs.getInstance().onActivityCreated(this);
        updateActionBarViews();
        getSupportActionBar().show();
        setContentView(inflate);
        FragmentManager fragmentManager = getSupportFragmentManager();
        this.wordsFragment = (WordsFragment) fragmentManager.findFragmentById(R.id.words_fragment_in);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A words fragment already attached to the container is removed so only the newly created
        // brand fragment remains there.
        if (this.wordsFragment != null) {
            transaction.remove(this.wordsFragment);
        }
        this.wordsFragment = BrandSpecs.getInstance().createWordsFragment(this, this.dictionaryRef.getCurrentDictionary());
        transaction.add(R.id.words_fragment_in, this.wordsFragment, "wordsFragment");
        transaction.commit();
        // Null when no fragment with this id exists; the fragment code treats that as having no
        // translation pane.
        this.translationFragment = (TranslationFragment) fragmentManager.findFragmentById(R.id.translation_fragment);
        setupDrawer(inflate);
        // When the brand does not set up its own branding, the current product's title becomes the
        // action bar subtitle.
        if (!BrandSpecs.getInstance().setupBranding(this)) {
            getSupportActionBar().setSubtitle(LaunchApplication.getCurrentProduct().getTitle());
        }
    }

    private void updateResourcesConfig() {
        // Pane weights are applied only once the engine is ready, so a configuration change before
        // setup leaves the layout alone.
        if (this.engine != null && this.engine.isReady()) {
            DeviceUtils.applyPaneWeights(getResources(), getContentLayout());
        }
    }

    public static Bundle createLaunchBundle(Product2 product, int direction, String word) {
        // Passes no path and index -1, which createLaunchBundleWithPath leaves out of the bundle.
        return createLaunchBundleWithPath(product, direction, null, -1, word);
    }

    /**
     * A negative direction or index and a null word are omitted, so restoreLaunchState leaves
     * those stored values unchanged. Example: direction 1, no path, index -1 and a null word give
     * a bundle holding only the product id and direction 1.
     */
    public static Bundle createLaunchBundleWithPath(Product2 product, int direction, List<Integer> path, int index, String word) {
        Bundle bundle = new Bundle();
        bundle.putString("launch_state_product", product.id);
        if (direction >= 0) {
            bundle.putInt("launch_state_dir", direction);
        }
        putHierarchyPath(bundle, path);
        if (index >= 0) {
            bundle.putInt("launch_state_idx", index);
        }
        if (word != null) {
            bundle.putString("launch_state_word", word);
        }
        return bundle;
    }

    /**
     * Writes the path only when it is non-empty; a null or empty list leaves no key, which
     * restoreHierarchyPath reads back as an empty list. Example: [2, 0, 5] becomes the int array
     * {2, 0, 5}.
     */
    private static void putHierarchyPath(Bundle bundle, List<Integer> list) {
        if (list != null) {
            int size = list.size();
            if (size > 0) {
                int[] iArr = new int[size];
                for (int i = 0; i < size; i++) {
                    iArr[i] = list.get(i).intValue();
                }
                bundle.putIntArray("launch_state_hierarchy_path", iArr);
            }
        }
    }

    public static boolean canLaunchProduct(Activity activity, Product2 product2) {
        // True only when the product is non-null and available, the activity's intent reports an
        // OK download status, and the primary item is in the ASSETS or DOWNLOADED state; the
        // checks short-circuit from left to right.
        return product2 != null && isProductAvailable(product2) && DownloadManager.isStatusOk(activity.getIntent()) && DownloadManager.getInstance().getDownloadState(product2, product2.getPrimaryItem()).isAnyOf(DownloadManager.DownloadState.ASSETS, DownloadManager.DownloadState.DOWNLOADED);
    }

    /**
     * Returns true once the UI is built. restoreHierarchyPath and openProductFromIntent read the
     * launch extras before removeLaunchExtras deletes them, and the engine is fetched only after
     * any requested product was opened.
     */
    private boolean initializeFromIntent(Bundle bundle) {
        LaunchApplication.getInstance().getDictionaryEngine().setReferredUri(getIntent().getData());
        restoreHierarchyPath(bundle);
        openProductFromIntent(getIntent());
        // Later reads of this intent no longer see the launch state.
        removeLaunchExtras(getIntent());
        boolean z;
        if (showProductPurchaseIfNeeded()) {
            z = false;
        } else {
            this.dictionaryRef = DictionaryNavigator.create(this, this.engine.getDictionaries());
            // The restored path is applied to the current dictionary before the layout is inflated
            // for it.
            applyHierarchyToDictionary(this.dictionaryRef.getCurrentDictionary());
            BrandSpecs.getInstance().loadFavourites(LaunchApplication.getInstance().getApplicationContext());
            initLayout();
            showPendingDialog();
            z = true;
        }
        return z;
    }

    private static boolean isProductAvailable(Product2 product2) {
        // Available when the settings need no download, or when the base item from getBase(false)
        // is in the ASSETS or DOWNLOADED state.
        return !AppSettings.getInstance().isDownloadRequired() || DownloadManager.getInstance().getDownloadState(product2, product2.getBase(false)).isAnyOf(DownloadManager.DownloadState.ASSETS, DownloadManager.DownloadState.DOWNLOADED);
    }

    /**
     * Prefers the saved-state bundle and falls back to the intent extras; if both are null,
     * hierarchyPath keeps its previous value. Example: the array {3, 1} yields the list [3, 1],
     * while a missing key or a null array yields an empty list.
     */
    private void restoreHierarchyPath(Bundle bundle) {
        int[] iArr;
        int i = 0;
        if (bundle == null) {
            bundle = getIntent().getExtras();
        }
        if (bundle != null) {
            if (bundle.containsKey("launch_state_hierarchy_path")) {
                iArr = bundle.getIntArray("launch_state_hierarchy_path");
                if (iArr != null) {
                    i = iArr.length;
                }
            } else {
                iArr = null;
            }
            this.hierarchyPath = new ArrayList<>(i);
            for (int i2 = 0; i2 < i; i2++) {
                this.hierarchyPath.add(Integer.valueOf(iArr[i2]));
            }
        }
    }

    /**
     * Clears every launch_state key written by createLaunchBundleWithPath, plus two further bundle
     * keys.
     */
    private void removeLaunchExtras(Intent intent) {
        intent.removeExtra("launch_state_product");
        intent.removeExtra("launch_state_dir");
        intent.removeExtra("launch_state_hierarchy_path");
        intent.removeExtra("launch_state_idx");
        intent.removeExtra("launch_state_word");
        intent.removeExtra("KEY_BUNDLE_PENDING");
        intent.removeExtra("KEY_BUNDLE_URI_LINK");
    }

    public static Dictionary getActiveDictionary(ActionBarActivity actionBarActivity) {
        // Returns null for any activity that is not a WordsActivity; a WordsActivity must already
        // have dictionaryRef set.
        return actionBarActivity instanceof WordsActivity ? ((WordsActivity) actionBarActivity).dictionaryRef.getCurrentDictionary() : null;
    }

    private void openProductFromIntent(Intent intent) {
        // The tracker's product-id extra takes precedence over launch_state_product. With no id,
        // or an id findProduct does not know, nothing runs, including restoreLaunchState and
        // handleOpenPath.
        String stringExtra = intent.getStringExtra(ScreenTracker.PRODUCT_ID);
        if (stringExtra == null) {
            stringExtra = intent.getStringExtra("launch_state_product");
        }
        if (stringExtra != null) {
            Product2 product2 = AppSettings.getInstance().findProduct(stringExtra);
            if (product2 != null) {
                // Reopens the product unless the intent carries dont_reopen_engine and the found
                // product is already the current one.
                if (!intent.hasExtra("dont_reopen_engine") || product2 != LaunchApplication.getCurrentProduct()) {
                    ResourceRef.open(product2, false);
                }
                restoreLaunchState();
                ScreenTracker.track(ScreenTracker.Type.WORDS, stringExtra);
                handleOpenPath();
            }
        }
    }

    @Override
    protected void updateActionBarViews() {
        super.updateActionBarViews();
        // Only the right-drawer and action-bar navigation styles adjust the custom action bar
        // view.
        BrandSpecs.NavigationStyle placement = BrandSpecs.getInstance().getNavigationStyle((Context) this);
        if (placement == BrandSpecs.NavigationStyle.RIGHT_DRAWER || placement == BrandSpecs.NavigationStyle.ACTION_BAR) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                View customView = actionBar.getCustomView();
                if (customView != null) {
                    // Tagged views are set to View.GONE (8) while any drawer is open and to
                    // View.VISIBLE (0) otherwise; the custom view takes focus only when they
                    // become visible.
                    int i = isAnyDrawerOpen() ? 8 : 0;
                    ListViewUtils.setVisibilityByTag(customView, "hide_on_drawer_open", i);
                    if (i == 0) {
                        customView.requestFocus();
                    }
                }
            }
        }
    }

    @Override
    public ProductType getCurrentSection() {
        // Reports the my-dictionaries section only for an owned product, otherwise null.
        return LaunchApplication.getCurrentProduct().isOwned() ? ProductType.MY_DICTIONARIES_PRODUCT : null;
    }

    public boolean hasHierarchyPath() {
        // A null path and an empty path both count as no path.
        return this.hierarchyPath != null && !this.hierarchyPath.isEmpty();
    }

    @Override
    public void selectItem(DrawerItem drawerItem) {
        // Any drawer selection only refreshes the action bar; the item itself is not used.
        refreshActionBar();
    }

    public void applyHierarchyToDictionary(Dictionary dictionary) {
        // A null dictionary is skipped; hierarchyPath itself may still be null here when no bundle
        // was found.
        if (dictionary != null) {
            dictionary.setPath(this.hierarchyPath);
        }
    }

    /**
     * Returns true for each handled drawer id and false for any other, so the caller can handle it
     * instead.
     */
    @Override
    public boolean onDrawerMenuItem(MenuItem menuItem) {
        Runnable runnable;
        switch (menuItem.getItemId()) {
            case R.id.dictionary:
                // Relaunches the words screen as a child activity; the intent carries no product
                // id, so openProductFromIntent opens no product.
                MenuNavigator.launchIntent(this, new Intent(this, WordsActivity.class).putExtra("drawer_navigation_method", BrandSpecs.ActivityLaunchMode.AS_CHILD_ACTIVITY).putExtra("dont_reopen_engine", true));
                return true;
            case R.id.direction:
                // Direction switching is handled by the words fragment's options handling.
                this.wordsFragment.onOptionsItemSelected(menuItem);
                return true;
            case R.id.hide_settings:
                startActivity(new Intent(this, SettingsHideBlocksActivity.class).putExtra("w", getActivityKind()));
                return true;
            case R.id.history:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        WordsActivity.this.startActivity(new Intent(WordsActivity.this, HistoryActivity.class).putExtra("w", WordsActivity.this.getActivityKind()));
                    }
                };
                // The history screen is started through the runnable passed to FirstUseTips, which
                // decides when it runs.
                new FirstUseTips(FirstUseFeature.HISTORY).show(this, runnable);
                return true;
            case R.id.favorites:
                final Runnable runnable2 = new Runnable() {
                    @Override
                    public void run() {
                        WordsActivity.this.startActivity(new Intent(WordsActivity.this, FavoritesActivity.class).putExtra("w", WordsActivity.this.getActivityKind()));
                    }
                };
                // While BrandSpecs reports loading, an import dialog comes first and its action
                // leads to the same favourites tip; otherwise the tip is shown at once.
                if (BrandSpecs.getInstance().isLoading()) {
                    new ImportDialog(this, new ImportDialog.ImportCallback() {
                        @Override
                        public void onAction() {
                            new FirstUseTips(FirstUseFeature.FAVOURITES).show(WordsActivity.this, runnable2);
                        }

                        @Override
                        public String getText() {
                            return ImportDialog.getOpenLabel();
                        }
                    }).show();
                } else {
                    new FirstUseTips(FirstUseFeature.FAVOURITES).show(this, runnable2);
                }
                return true;
            case R.id.home_screen_shortcut:
                DeviceUtils.createShortcut(this, LaunchApplication.getCurrentProduct());
                return true;
            case R.id.wissenwertes:
                List<WissenwertesActivity.Entry> entries = BrandSpecs.getInstance().getWissenwertesEntries(this.engine);
                // Exactly one non-group entry opens its article directly; zero entries, several
                // entries or a group entry open the list screen instead.
                if (entries.size() != 1 || entries.get(0).isGroup) {
                    WissenwertesActivity.open(this, getActivityKind(), null);
                } else {
                    Bundle bundle = new Bundle();
                    Bundle bundle2 = new Bundle();
                    // Takes the entry's dictionary by listIndex, goes to local index -1 and looks
                    // up the word item there; the article opens titled with that item, without
                    // actions, swipe or running heads, and the item is not selectable.
                    WordItem wordItem = this.engine.getDictionaryAt(entries.get(0).listIndex).goToLocalIndex(-1).lookupWordItem(null, 0, false, false);
                    wordItem.setSelectable(false);
                    bundle2.putBoolean("flag_no_actions", true);
                    bundle2.putString("flag_title", wordItem.getTitle());
                    bundle2.putBoolean("flag_no_swipe_no_running_heads", true);
                    bundle.putBundle("flags", bundle2);
                    Utils.openArticle(this, Utils.createItemBundle(wordItem, bundle));
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected DrawerLayout getDrawerLayout(int i) {
        // Index 0 is the base drawer; index 1 exists only with drawers on both sides, and any
        // other index returns null.
        if (i == 0) {
            return super.getDrawerLayout(i);
        }
        if (i == 1 && BrandSpecs.getInstance().getDrawerSide() == BrandSpecs.DrawerSide.LEFT_AND_RIGHT) {
            return (DrawerLayout) findViewById(R.id.second_drawer_layout);
        }
        return null;
    }

    @Override
    protected View getDrawerView(int i) {
        // Uses the same index rules as getDrawerLayout, returning the right drawer view for index
        // 1.
        if (i == 0) {
            return super.getDrawerView(i);
        }
        if (i == 1 && BrandSpecs.getInstance().getDrawerSide() == BrandSpecs.DrawerSide.LEFT_AND_RIGHT) {
            return findViewById(R.id.right_drawer);
        }
        return null;
    }

    @Override
    public ActionBarActivity.ActivityKind getActivityKind() {
        return ActionBarActivity.ActivityKind.PRODUCT;
    }

    @Override
    protected String getScreenName() {
        // The screen name depends on whether the device shows the two-pane layout.
        return DeviceUtils.isTwoPane() ? "Word List + Article" : "Word List";
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        // The themed background is applied only when the brand has a theme selector and themes
        // content, and the layout has activity_content.
        if (BrandSpecs.getInstance().getThemeSelector() != null && BrandSpecs.getInstance().isContentThemed() && findViewById(R.id.activity_content) != null) {
            BrandSpecs.getInstance().getThemeSelector().applyBackground(findViewById(R.id.activity_content));
        }
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // The words fragment gets the result first; the translation fragment, if present, sees it
        // only when the words fragment did not handle it.
        if (!this.wordsFragment.handleActivityResult(this, i, i2, intent) && this.translationFragment != null) {
            this.translationFragment.handleActivityResult(this, i, i2, intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Rebuilds the options menu and reapplies pane weights for the new configuration.
        supportInvalidateOptionsMenu();
        updateResourcesConfig();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // refreshActionBar runs only when the UI was built; the privacy check, news refresh and
        // screen tracking run either way.
        if (initializeFromIntent(bundle)) {
            refreshActionBar();
        }
        // At first start the privacy policy is shown on top until it is accepted, over the
        // catalogue too when initializeFromIntent opened it.
        if (!OnStartPrivacyPolicyActivity.isPolicyAccepted()) {
            OnStartPrivacyPolicyActivity.start(this);
        }
        new NewsTargeting().refresh();
        trackScreen();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu shows only if the superclass agrees and, when an engine exists, it is ready; a
        // null engine leaves the superclass result unchanged, and the brand then builds the words
        // menu.
        boolean onCreateOptionsMenu = super.onCreateOptionsMenu(menu);
        if (this.engine != null) {
            onCreateOptionsMenu &= this.engine.isReady();
        }
        if (onCreateOptionsMenu) {
            BrandSpecs.getInstance().createWordsMenu(this, menu, this.engine, this.dictionaryRef);
        }
        return onCreateOptionsMenu;
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // Handlers are tried in order until one consumes the key: back handling, then the
        // translation fragment if present, then the words fragment, then the superclass.
        return handleBackKey(i, keyEvent) || (this.translationFragment != null && this.translationFragment.handleKeyDown(i, keyEvent)) || this.wordsFragment.handleKeyEvent(i, keyEvent) || superOnKeyDown(i, keyEvent);
    }

    @Override
    public boolean onMenuOpened(int i, Menu menu) {
        // Hides the soft keyboard of the word list before a menu opens.
        DeviceUtils.hideKeyboard(this.wordsFragment.getView());
        return super.onMenuOpened(i, menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Uses the key restoreHierarchyPath reads, so a recreated activity takes the path from the
        // saved bundle before the intent; a null or empty path saves no key and restores as an
        // empty list.
        putHierarchyPath(bundle, this.hierarchyPath);
    }

    @Override
    public boolean onSearchRequested() {
        // Without a translation pane the request is reported as handled and nothing else happens.
        return this.translationFragment != null ? this.translationFragment.handleSearchRequest() : true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A pending OPEN_MANAGE action is consumed on start and runs or defers the dictionary
        // management screen.
        if (NavDrawerController.PendingAction.isPending(NavDrawerController.PendingAction.OPEN_MANAGE)) {
            NavDrawerController.PendingAction.takePending();
            MenuNavigator.runOrDeferActionNoExtra(null, this, ProductType.MY_DICTIONARIES_MANAGE);
        }
    }

    @Override
    protected void refreshActionBar() {
        // Does nothing before dictionaryRef is set. For regular custom drawables the options menu
        // is rebuilt; for the action-bar custom view kind an ActionBarController is installed and
        // bound to the current dictionary.
        if (this.dictionaryRef != null) {
            BrandSpecs.getInstance().setupActionBar(this.dictionaryRef.getCurrentDictionary(), getSupportActionBar(), this);
            if (BrandSpecs.getInstance().createIconProvider().getKind().equals(FlagSwitchFactory.DrawableKind.REGULAR_CUSTOM_DRAWABLE)) {
                supportInvalidateOptionsMenu();
            } else if (BrandSpecs.getInstance().createIconProvider().getKind().equals(FlagSwitchFactory.DrawableKind.AB_CUSTOM_VIEW)) {
                // the brand's language switcher in the bar; a tap on it is the Switch direction item
                ActionBarController.install(this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Wraps the clicked view's id in a synthetic menu item, so the view id has
                        // to match a menu item id handled by onOptionsItemSelected.
                        onOptionsItemSelected(new ActionMenuItem(WordsActivity.this, Menu.NONE, v.getId(), Menu.NONE, Menu.NONE, null));
                    }
                }, this.engine).bind(this.dictionaryRef.getCurrentDictionary());
            }
        }
    }

    @Override
    public int getDrawerCount() {
        // One drawer for a left-only side, two for any other side.
        return BrandSpecs.getInstance().getDrawerSide() == BrandSpecs.DrawerSide.LEFT ? 1 : 2;
    }
}
