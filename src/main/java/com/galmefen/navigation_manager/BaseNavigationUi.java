/*
 * Drives a navigation drawer screen host for a FragmentActivity, with subclasses supplying the
 * layout, view setup, start screen and navigation handling. openScreen either starts a separate
 * activity or runs a fragment transaction into main_fragment_container, then keeps drawer
 * selection, toolbar title and per-fragment hooks in step. Three static Boolean flags are derived
 * from saved preferences and the navigator's dictionaries, shared by every instance, and cleared
 * once the matching fragment is attached. Lifecycle callbacks subscribe to the navigator's
 * navigation and news-count streams on start, refresh the title on resume and detach observers on
 * destroy. Preferences go through the registry's settings manager, and read or write errors are
 * swallowed so defaults are used.
 */
package com.galmefen.navigation_manager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.OnLifecycleEvent;

import com.galmefen.dictionary_manager.local_dictionary_library.DeletedSdc;

import app.common.dictionary.DictionariesFragment;
import app.common.dictionary.Dictionary;
import app.common.dictionary.DownloadFragment;
import app.common.dictionary.WordBaseFragment;
import app.common.dictionary.component.DictionaryComponent;
import app.common.drawer.DrawerAware;
import app.common.navigation.ManagerRegistry;
import app.common.navigation.MenuObserver;
import app.common.navigation.NavigationManager;
import app.common.navigation.NavigationMenuAdapter;
import app.common.navigation.NavigationUiApi;
import app.common.navigation.ScreenTitleMap;
import app.common.navigation.menu.CounterMenuItem;
import app.common.resources.R;
import app.common.screen.ScreenType;
import app.common.settings.SettingsManager;
import app.common.settings.exceptions.SettingsNotReadyException;
import app.common.settings.exceptions.SettingsWriteException;
import app.common.settings.exceptions.ValueTypeException;
import app.common.ui.back.BackPressHandler;
import app.common.ui.extras.BundleKeys;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.internal.functions.Functions;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;

@SuppressWarnings("UnusedDeclaration")
public abstract class BaseNavigationUi implements NavigationUiApi, LifecycleObserver, NavigationManager.Listener {

    /**
     * Computed only while null, so once per process: true if any stored activated id matches a
     * dictionary whose status is not demo.
     */
    public static Boolean userCoreActivated;

    /**
     * Recomputed by every constructor: true when the saved trial preference is false and the
     * navigator now reports a trial.
     */
    public static Boolean bilingualTrialPending;

    /**
     * Computed only while null: true when a demo, not downloaded dictionary's required word-base
     * component id is among the deleted SDC ids. It is consumed once by a WordBaseFragment.
     */
    public static Boolean wordBaseDictionaryPending;
    public DrawerLayout drawerLayout;
    public ExpandableListView expandableListView;
    public Toolbar toolbar;
    public NavigationMenuAdapter menuAdapter;
    /**
     * When true, updateTitle hands the title to the navigator instead of setting it on the
     * toolbar.
     */
    public boolean titleHandledByNavigator = false;
    public ViewGroup container;
    public WeakReference<FragmentActivity> activityRef;
    @NonNull
    public final NavigationManager navigator;
    /**
     * Collects the two subscriptions created in subscribe.
     */
    public CompositeDisposable disposables = new CompositeDisposable();

    public BaseNavigationUi(@NonNull NavigationManager navigator) {
        this.navigator = navigator;
        // These steps must precede saveState because they read the preferences left by earlier
        // saves. Example: trial saved as false and hasTrial now true gives bilingualTrialPending
        // true; saveState then stores true, so the next instance computes false.
        initUserCore();
        initTrialPending();
        initDownloadInfoPending();
        saveState();
    }

    private void initUserCore() {
        if (userCoreActivated == null) {
            userCoreActivated = false;
            // A missing preference yields an empty array, so nothing matches and the flag stays
            // false.
            Set<Dictionary.DictionaryId> activatedStoreIds = new HashSet<>(Arrays.asList(
                    getPreference("USER_CORE_ACTIVATED_KEY", new Dictionary.DictionaryId[0])));

            for (Dictionary dictionary : navigator.getDictionaries()) {
                if (activatedStoreIds.contains(dictionary.id) &&
                        !dictionary.status.isDemo()) {
                    userCoreActivated = true;
                    break;
                }
            }
        }
    }

    private void initTrialPending() {
        boolean isTrialEnable = getPreference(
                "com.galmefen.navigation_manager.NavigationUiBilingual.TRIAL_ITEM_KEY", false);
        boolean isBilingual = navigator.hasTrial();

        bilingualTrialPending = !isTrialEnable && isBilingual;
    }

    private void initDownloadInfoPending() {
        //caching
        if (wordBaseDictionaryPending == null) {
            wordBaseDictionaryPending = false;
            List<Dictionary> availableStores = navigator.getDictionaries();

            // Ids of deleted SDCs, collected for lookup; duplicates collapse in the set.
            TreeSet<String> localIds = new TreeSet<>();

            for (DeletedSdc sdc : navigator.getDeletedSdcs()) {
                localIds.add(sdc.id);
            }

            for (Dictionary store : availableStores) {
                if (store.status.isDemo() && !navigator.isDownloaded(store)) {
                    String storeId = null;

                    // Only the first non-optional WORD_BASE component counts; a store without one
                    // leaves storeId null and is skipped.
                    for (DictionaryComponent attribute : store.components) {
                        if (DictionaryComponent.Type.WORD_BASE.equals(attribute.type) && !attribute.optional) {
                            storeId = attribute.sdcId;
                            break;
                        }
                    }
                    if (storeId != null && localIds.contains(storeId)) {
                        wordBaseDictionaryPending = true;
                        break;
                    }
                }
            }
        }
    }


    /**
     * Merges the stored activated ids with the ids of dictionaries whose status is
     * PURCHASED_USER_CORE, so ids are added but never removed here, then stores the current
     * hasTrial value.
     */
    public void saveState() {
        Set<Dictionary.DictionaryId> activatedStoreIds = new HashSet<>(Arrays.asList(
                getPreference("USER_CORE_ACTIVATED_KEY", new Dictionary.DictionaryId[0])));

        for (Dictionary dictionary : navigator.getDictionaries()) {
            if (Dictionary.Status.PURCHASED_USER_CORE.equals(dictionary.status)) {
                activatedStoreIds.add(dictionary.id);
            }
        }
        savePreference("USER_CORE_ACTIVATED_KEY", activatedStoreIds.toArray(new Dictionary.DictionaryId[0]));

        savePreference("com.galmefen.navigation_manager.NavigationUiBilingual.TRIAL_ITEM_KEY",
                navigator.hasTrial());
    }


    /**
     * Screens that open as their own activity when openScreen is given an activity class.
     */
    public boolean isActivityScreen(ScreenType screen) {
        return ScreenType.WotDItem.equals(screen) || ScreenType.NewsItem.equals(screen) || ScreenType.SettingsGeneral.equals(screen)
                || ScreenType.SettingsMyView.equals(screen) || ScreenType.SettingsNotifications.equals(screen)
                || ScreenType.DictionaryDescription.equals(screen)
                || ScreenType.Quiz.equals(screen) || ScreenType.QuizAchievement.equals(screen) || ScreenType.QuizStatistic.equals(screen)
                || ScreenType.Flashcards.equals(screen) || ScreenType.Additional.equals(screen)
                || ScreenType.RestorePurchasesQuestions.equals(screen)
                || ScreenType.RestorePurchasesAnswer.equals(screen);
    }

    /**
     * These three screens never go through the fragment path; with no activity class, openScreen
     * does nothing for them.
     */
    public boolean isFragmentAllowed(ScreenType screen) {
        return !ScreenType.WotDItem.equals(screen) && !ScreenType.NewsItem.equals(screen) && !ScreenType.DictionaryDescription.equals(screen);
    }

    public void openScreen(@NonNull ScreenType screen,
                           @NonNull FragmentActivity activity,
                           @Nullable Fragment fragment,
                           @Nullable Class activityClass,
                           @Nullable Bundle bundle) {

        // The activity path wins when a class is given and the screen is listed, with the bundle
        // passed under EXTRA_BUNDLE. Example: Quiz with a null class falls to the fragment branch,
        // since isFragmentAllowed(Quiz) is true.
        if (activityClass != null && isActivityScreen(screen)) {
            Intent intent = new Intent(activity, activityClass);
            intent.putExtra(BundleKeys.EXTRA_BUNDLE, bundle);
            activity.startActivity(intent);
        } else if (fragment != null && isFragmentAllowed(screen) && !fragment.O0()) {

            fragment.F1(bundle);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = new d.n.d.d_2(fragmentManager);
            transaction.h(R.id.main_fragment_container, fragment);
            transaction.e();

            // After the transaction the hooks run in this order: attach handling, drawer
            // selection, title, then the screen-shown callback.
            onFragmentAttached(fragment);
            selectItem(screen);
            updateTitle(screen);
            onScreenShown(screen);
        }
    }

    /**
     * Branches are exclusive, so a fragment that is DrawerAware and also a DictionariesFragment
     * only receives the drawer. A null fragment, as onStart may pass, matches no branch.
     */
    public void onFragmentAttached(Fragment fragment) {
        if (fragment instanceof DrawerAware) {
            ((DrawerAware) fragment).setDrawerLayout(drawerLayout);
        } else if (fragment instanceof DictionariesFragment) {
            // Showing the dictionaries screen clears both flags for the rest of the process.
            userCoreActivated = false;
            bilingualTrialPending = false;

        } else if (fragment instanceof WordBaseFragment) {
            if (wordBaseDictionaryPending) {
                ((WordBaseFragment) fragment).onWordBasePending();
                // Reset so onWordBasePending fires only once per pending state.
                wordBaseDictionaryPending = false;
            }
        }
    }

    public abstract void onNavigate(Pair<ScreenType, Bundle> screen);

    public void onScreenShown(ScreenType screen) {
    }

    public void refreshTitle() {
        updateTitle(getCurrentScreen());
    }

    /**
     * Returns early without an activity or toolbar. Search takes getElevation(), zero unless a
     * subclass overrides it, while other screens take the material toolbar elevation dimension.
     */
    public void updateTitle(@NonNull ScreenType screen) {
        final ScreenType screenSearch = ScreenType.Search;
        FragmentActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        if (toolbar == null) {
            return;
        }

        toolbar.setElevation(screenSearch.equals(screen)
                ? getElevation()
                : activity.getResources().getDimension(R.dimen.material_toolbar_elevation));

        NavigationUiBilingual self = (NavigationUiBilingual) this;
        // Screens without an entry in the title map keep their current title.
        if (new ScreenTitleMap(self, ScreenType.class).containsKey(screen)) {
            String title = activity.getString(new ScreenTitleMap(self, ScreenType.class).get(screen));

            // With the navigator handling titles, Search goes to setSearchTitle and every other
            // screen to setTitle.
            if (titleHandledByNavigator) {
                if (screenSearch.equals(screen)) {
                    self.navigator.setSearchTitle(title);
                } else {
                    self.navigator.setTitle(title);
                }
            } else {
                toolbar.setTitle(title);
            }
        }
    }

    public float getElevation() {
        return 0.0f;
    }

    public abstract void setupView(@NonNull FragmentActivity activity);

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        return true;
    }

    @Override
    public void onChanged() {
        // Re-persists the activated ids and the trial value each time this callback fires.
        this.saveState();
    }

    /**
     * Like the other open methods, it does nothing once the activity is gone; otherwise it asks
     * the navigator for Dictionaries with the info flag and the dictionary id.
     */
    public void openDictionaryInfo(WeakReference<FragmentActivity> activityRef, Dictionary.DictionaryId storeId) {
        FragmentActivity activity = activityRef.get();
        if (activity != null) {
            Bundle args = new Bundle();
            args.putBoolean(BundleKeys.SHOW_DICTIONARY_INFO, true);
            args.putParcelable(BundleKeys.INFO_DICTIONARY_ID, storeId);
            navigator.navigateTo(ScreenType.Dictionaries, args);
        }
    }

    public void openDictionaryList(WeakReference<FragmentActivity> activityRef) {
        FragmentActivity activity = activityRef.get();
        if (activity != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(BundleKeys.SHOW_DICTIONARY_LIST, true);
            navigator.navigateTo(ScreenType.Dictionaries, bundle);
        }
    }

    public void openDownloadDictionary(WeakReference<FragmentActivity> activityRef, Dictionary.DictionaryId storeId) {
        FragmentActivity activity = activityRef.get();
        if (activity != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(DownloadFragment.ARG_DICTIONARY_ID, storeId);
            navigator.navigateTo(ScreenType.Download, bundle);
        }
    }

    public void openDictionary(WeakReference<FragmentActivity> activityRef, Dictionary.DictionaryId storeId, Fragment fragment) {
        FragmentActivity activity = activityRef.get();
        if (activity != null) {
            Bundle args = new Bundle();
            args.putParcelable(BundleKeys.DICTIONARY_ID, storeId);
            navigator.navigateTo(ScreenType.Dictionaries, args);

            // The Handler binds to the calling thread's looper, so onDictionaryOpened runs after
            // the current message finishes. It targets the fragment passed in and is skipped
            // unless that is a DictionariesFragment.
            final Handler handler = new Handler();
            handler.post(() -> {
                if (fragment instanceof DictionariesFragment) {
                    ((DictionariesFragment) fragment).onDictionaryOpened();
                }
            });
        }
    }

    public void openNewsItem(int id) {
        // The news list is shown first so the item is opened from it.
        navigator.showScreen(ScreenType.NewsList);
        navigator.showNewsItem(id);
    }

    @Override
    public boolean onBackPressed(FragmentActivity activity) {
        if (drawerLayout.o(GravityCompat.START)) {
            drawerLayout.c(GravityCompat.START);
            return true;
        }

        // Works on a copy of the fragment list and moves the first fragment whose y equals
        // main_fragment_container to the end. Example: [A(main), B, C] becomes [B, C, A], so the
        // main fragment is asked last.
        final LinkedList<Fragment> fragments =
                new LinkedList<>(activity.getSupportFragmentManager().getFragments());

        final ListIterator<Fragment> it = fragments.listIterator();
        while (it.hasNext()) {
            Fragment fragment = it.next();
            if (fragment.y == R.id.main_fragment_container) {
                it.remove();
                fragments.add(fragment);
                break;
            }
        }

        // The first BackPressHandler that returns true consumes the press; if none does, the
        // method returns false.
        for (Fragment fragment : fragments) {
            if (fragment instanceof BackPressHandler) {
                if (((BackPressHandler) fragment).handleBackPress()) {
                    return true;
                }
            }
        }
        return false;
    }

    public abstract ScreenType getStartScreen();

    public ScreenType getDefaultScreen() {
        ScreenType startScreen = ScreenType.Dictionaries;
        // A single dictionary leads to Search when downloaded and to Download otherwise; otherwise
        // Dictionaries.
        return navigator.hasSingleDictionary() ? navigator.isDictionaryDownloaded() ? ScreenType.Search : ScreenType.Download : startScreen;
    }

    public ScreenType resolveScreen(ScreenType screen, Bundle args) {
        if (ScreenType.Search.equals(screen)) {
            // Search is redirected unless the args carry KEEP_SEARCH set to true. Example: null
            // args with several dictionaries yield Dictionaries, while other screens pass through
            // unchanged.
            if (args == null || !args.getBoolean(BundleKeys.KEEP_SEARCH, false)) {
                screen = getDefaultScreen();
            }
        }
        return screen;
    }

    public void subscribe() {
        // Each stream is given AndroidSchedulers.mainThread(), and results go to onNavigate and
        // updateNewsBadge; both subscriptions are added to disposables.
        disposables.addAll(navigator.getNavigationEvents()
                        .p(AndroidSchedulers.mainThread())
                        .subscribe(this::onNavigate, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION,
                                Functions.d),

                navigator.getNewsCount()
                        .p(AndroidSchedulers.mainThread())
                        .subscribe(this::updateNewsBadge,
                                Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, Functions.d));
    }

    public void updateNewsBadge(Integer counter) {
        NavigationMenuAdapter adapter = menuAdapter;
        int count = counter;
        ScreenType screen = ScreenType.NewsList;
        // Skipped when NewsList is absent from the menu or its slot is null; otherwise the slot
        // gets a new CounterMenuItem carrying the count, and the adapter is notified.
        int group = adapter.indexOf(screen);
        if (group >= 0) {
            Object[] items = adapter.items;
            if (items[group] != null) {
                int iconId = R.drawable.ic_android_news;
                items[group] = new CounterMenuItem(R.string.utils_evrivo_ui_common_nav_bar_menu_item_news,
                        iconId, iconId, count, screen);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @NonNull
    public ScreenType getCurrentScreen() {
        return navigator.getCurrentScreen();
    }

    public void selectItem(@NonNull ScreenType screen) {
        // The navigator is told about the selection before the early return, so it is notified
        // even when the screen is already current.
        navigator.markScreenSelected(screen);
        navigator.notifyScreenSelected();
        if (screen.equals(getCurrentScreen())) {
            return;
        }

        NavigationMenuAdapter adapter = menuAdapter;
        ExpandableListView expandableListView = this.expandableListView;

        int group = adapter.indexOf(screen);
        int flatPosition = expandableListView.getFlatListPosition
                (ExpandableListView.getPackedPositionForGroup(group));

        // The list is checked only when the screen has a menu group.
        if (group >= 0) {
            expandableListView.setItemChecked(flatPosition, true);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        subscribe();
        // On each start the current screen's callback and attach handling run again, so drawer
        // wiring and the pending flags are applied to the fragment already in the container.
        onScreenShown(getCurrentScreen());

        FragmentActivity activity = activityRef.get();
        if (activity != null) {
            Fragment fragment =
                    activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);

            onFragmentAttached(fragment);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onStop() {
        disposables.e();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        refreshTitle();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        FragmentActivity activity = activityRef.get();

        if (activity != null) {
            LifecycleRegistry lifecycle = activity.d_4;
            lifecycle.c("removeObserver");
            lifecycle.a_4.e(this);
        }

        // If the menu adapter has an observer, it is unregistered from its source.
        MenuObserver adapter = menuAdapter.observer;
        if (adapter != null) {
            adapter.source.unregister(adapter);
        }
    }

    public abstract int getLayoutId();

    @NonNull
    public <T> T getPreference(@NonNull String key, @NonNull T defaultValue) {
        // Falls back to defaultValue when there is no settings manager or when load throws a type
        // or not-ready exception. T follows the default, for example false for a Boolean or an
        // empty DictionaryId array.
        T value = defaultValue;
        SettingsManager storage = ManagerRegistry.getInstance().settingsManager;
        if (storage != null) {
            try {
                value = storage.load(key, defaultValue);
            } catch (ValueTypeException ignored) {
            } catch (SettingsNotReadyException ignored) {
            }
        }
        return value;
    }

    private void savePreference(@NonNull String key, Object value) {
        SettingsManager storage = ManagerRegistry.getInstance().settingsManager;
        if (storage != null) {
            try {
                // Saved with true as the third argument; a missing manager, not-ready state or
                // write failure is silently ignored.
                storage.save(key, value, true);
            } catch (SettingsNotReadyException ignored) {
            } catch (SettingsWriteException ignored) {
            }
        }
    }
}
