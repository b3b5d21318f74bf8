/*
 * Hosts the main screen around a navigation controller chosen by a feature flag. onCreate casts it
 * to BaseNavigationUi, lays out its views, swaps in an optional custom toolbar and wires the
 * drawer toggle. Intents from onCreate and onNewIntent go through handleIntent, which maps extras
 * to screen-opening calls, several posted through a Handler, and then resets the extras it acted
 * on. pendingStart makes the first onResume after a fresh create open the start screen. When a
 * DrawerToolbar is present it receives the menu, pause and resume calls.
 */
package com.galmefen.evrivo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.galmefen.navigation_manager.BaseNavigationUi;
import com.galmefen.settings_manager.BaseSettingsManager;

import d.n.d.q;

import app.modules.common.flags.FeatureFlags;
import app.modules.common.intents.IntentExtras;
import app.modules.dictionary.BaseDictionaryManager;
import app.modules.dictionary.Dictionary;
import app.modules.dictionary.DictionaryIntents;
import app.modules.dictionary.DictionaryManagerHolder;
import app.modules.main.R;
import app.modules.managers.Controllers;
import app.modules.managers.ManagerRegistry;
import app.modules.navigation.NavigationController;
import app.modules.screens.ScreenType;
import app.modules.services.ServiceManager;
import app.modules.settings.SettingsManagerHolder;
import app.modules.settings.exceptions.SettingsException;
import app.modules.toolbar.DrawerToolbar;
import app.modules.ui.activity.BaseActivity;
import app.modules.wotd.WotdItem;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public class MainActivity extends BaseActivity {
    /**
     * Looked up once per instance under BILINGUAL_CONTROLLER; onCreate, onResume and handleIntent
     * cast it to BaseNavigationUi, so another implementation makes those casts throw
     * ClassCastException.
     */
    public final NavigationController bilingualController;
    /**
     * True only from a create without saved state until the next onResume, which opens the start
     * screen and clears it.
     */
    public boolean pendingStart;
    /**
     * Non-null only when an inflated custom toolbar is a DrawerToolbar; each forwarding method
     * checks it for null first.
     */
    public DrawerToolbar drawerToolbar;

    public MainActivity() {
        super();
        this.bilingualController = (FeatureFlags.alternativeControllers ? Controllers.ALTERNATIVE : Controllers.DEFAULT).get("BILINGUAL_CONTROLLER");
        this.pendingStart = false;
    }
    
    @Override
    public void onBackPressed() {
        // The controller gets the first chance at a back press; g.a() runs only when it returns
        // false.
        if(this.bilingualController.handleBackPressed(this)){}
        else {
            g.a();
        }
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // A non-BaseNavigationUi controller fails this cast, and a null one reaches the explicit
        // throw, which raises NullPointerException.
        final BaseNavigationUi baseNavigationUi = (BaseNavigationUi)this.bilingualController;
        if (baseNavigationUi == null) {
            throw null;
        }
        // A weak reference, so the controller does not keep this activity reachable.
        baseNavigationUi.activityReference = new WeakReference<>(this);
        // The theme is set before setContentView so the inflated layout uses its attributes.
        this.setTheme(R.style.BilingualActivityTheme);
        this.setContentView(baseNavigationUi.getContentLayout());
        NavigationUiBinder.bind(baseNavigationUi);
        baseNavigationUi.initViews(this);
        // drawerLayout is read only after bind and initViews have run on the controller.
        final DrawerLayout drawerLayout = baseNavigationUi.drawerLayout;
        final NavigationController bilingualController = this.bilingualController;
        Toolbar customToolbar;
        // A replacement toolbar is inflated only when a toolbar manager is registered; otherwise
        // the layout's own toolbar is kept.
        if (ManagerRegistry.toolbarManager != null) {
            // Inflate the replacement toolbar against the nearest ViewGroup around the drawer
            ViewGroup group;
            // Walks up the parents until one is a ViewGroup; if none is found the toolbar is
            // inflated with a null parent, and LayoutInflater then ignores its root layout params.
            if (!(drawerLayout instanceof ViewGroup)) {
                ViewParent parent = drawerLayout.getParent();
                while (true) {
                    if (parent == null) {
                        group = null;
                        break;
                    }
                    if (parent instanceof ViewGroup) {
                        group = (ViewGroup) parent;
                        break;
                    }
                    parent = parent.getParent();
                }
            }
            else {
                group = drawerLayout;
            }
            // attachToRoot is false: the parent only supplies layout params, and the view is added
            // later into toolbarContainer.
            final View view = LayoutInflater.from(drawerLayout.getContext()).inflate(R.layout.toolbar, group, false);
            // A layout whose root is not a Toolbar leaves customToolbar null, so the default
            // toolbar stays in place.
            if (view instanceof Toolbar) {
                customToolbar = (Toolbar) view;
            }
            else {
                customToolbar = null;
            }
        }
        else {
            customToolbar = null;
        }
        final BaseNavigationUi navigationUi = (BaseNavigationUi) bilingualController;
        if (navigationUi == null) {
            throw null;
        }
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.main_default_toolbar);
        if (customToolbar != null) {
            // The default toolbar is removed and the custom one inserted at index 0, so it takes
            // first place in the container.
            navigationUi.toolbarContainer.removeView(toolbar);
            navigationUi.toolbarContainer.addView(customToolbar, 0);
            toolbar = customToolbar;
        }
        navigationUi.toolbar = toolbar;
        this.setSupportActionBar(toolbar);
        // The ok and cancel strings serve as the toggle's open and close descriptions; syncState
        // makes the toolbar icon match the drawer's current state.
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, navigationUi.drawerLayout, toolbar, android.R.string.ok, android.R.string.cancel);
        navigationUi.drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        DrawerToolbar drawerToolbar;
        // Only a custom toolbar that is also a DrawerToolbar is given the drawer, toggle and
        // action bar, and it sets hasDrawerToolbar on the controller.
        if (customToolbar != null) {
            if (toolbar instanceof DrawerToolbar) {
                drawerToolbar = (DrawerToolbar) toolbar;
            }
            else {
                drawerToolbar = null;
            }
            if (drawerToolbar != null) {
                navigationUi.hasDrawerToolbar = true;
                drawerToolbar.setDrawerLayout(navigationUi.drawerLayout);
                drawerToolbar.setToggle(toggle);
                drawerToolbar.setActionbar(this.getSupportActionBar());
            }
        }
        else {
            drawerToolbar = null;
        }
        this.drawerToolbar = drawerToolbar;
        // A null bundle means a fresh start rather than a recreation, so only then is the start
        // screen opened later in onResume.
        if (bundle == null) {
            this.pendingStart = true;
        }
        try {
            final BaseSettingsManager settingsManager = (BaseSettingsManager) SettingsManagerHolder.manager;
            // Loading runs under the manager's lock; a SettingsException is swallowed and a null
            // manager is caught by the outer handler, so onCreate goes on either way.
            synchronized (settingsManager.lock) {
                try {
                    settingsManager.load();
                    // Touches the loaded settings; a missing part ends in the NullPointerException handler
                    final long timestamp = settingsManager.applicationSettings.state.timestamp;
                }
                catch (SettingsException ignored) {
                }
            }
        }
        catch (NullPointerException ex2) {
            ex2.printStackTrace();
        }
        try {
            // A null service manager, or a null dictionary manager, only prints a stack trace and
            // does not stop the activity from starting.
            if ((ServiceManager) ((BaseDictionaryManager) DictionaryManagerHolder.getManager()).serviceManager == null) {
                throw null;
            }
        }
        catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        // The launch intent is routed the same way as intents that arrive later through
        // onNewIntent.
        this.handleIntent(this.getIntent());
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returns true so the menu is shown even when no drawer toolbar added items.
        super.onCreateOptionsMenu(menu);
        final DrawerToolbar drawerToolbar = this.drawerToolbar;
        if (drawerToolbar != null) {
            drawerToolbar.createOptionsMenu(menu, this.getMenuInflater());
        }
        final NavigationController bilingualController = this.bilingualController;
        this.getMenuInflater();
        if ((BaseNavigationUi)bilingualController == null) {
            throw null;
        }
        return true;
    }
    
    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the launching one.
        this.setIntent(intent);
        final NavigationController bilingualController = this.bilingualController;
        if ((BaseNavigationUi)bilingualController == null) {
            throw null;
        }
        this.handleIntent(intent);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final DrawerToolbar drawerToolbar = this.drawerToolbar;
        // A drawer toolbar that consumes the item ends the handling; otherwise the item goes to
        // the superclass.
        if (drawerToolbar != null && drawerToolbar.handleOptionsItem(menuItem)) {
            return true;
        }
        if ((BaseNavigationUi) this.bilingualController == null) {
            throw null;
        }
        return super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    public void onResume() {
        if (this.pendingStart) {
            final BaseNavigationUi baseNavigationUi = (BaseNavigationUi) this.bilingualController;
            baseNavigationUi.screenOpener.openScreen(baseNavigationUi.getStartScreen());
            // Cleared right after opening, so later resumes do not reopen the start screen.
            this.pendingStart = false;
        }
        final DrawerToolbar drawerToolbar = this.drawerToolbar;
        if (drawerToolbar != null) {
            drawerToolbar.resume();
        }
        super.onResume();
    }

    /**
     * Ignores null intents. Ad extras are checked first and on their own; then either the
     * word-of-the-day branch or the dictionary-action branch runs, never both.
     */
    public final void handleIntent(final Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("ads_from_notification")) {
                // -1 means no ad. For example, ads_id 7 posts openAdsScreen(7) and then resets the
                // extra to -1, so a second pass over the same intent skips it.
                final int adsId = intent.getIntExtra("ads_id", -1);
                if (adsId != -1) {
                    final BaseNavigationUi baseNavigationUi = (BaseNavigationUi) this.bilingualController;
                    if (baseNavigationUi == null) {
                        throw null;
                    }
                    new Handler().post(() -> baseNavigationUi.openAdsScreen(adsId));
                    intent.putExtra("ads_id", -1);
                }
            }
            // When a word-of-the-day item is present, the dictionary action extras are neither
            // read nor cleared in this call.
            if ((WotdItem) intent.getSerializableExtra("WOTD_ITEM_EXTRA") != null) {
                if ((BaseNavigationUi) this.bilingualController == null) {
                    throw null;
                }
                // Consume the word-of-the-day extra so it is handled only once
                intent.putExtra("WOTD_ITEM_EXTRA", (Serializable) null);
            }
            else {
                final Dictionary.Id dictionaryId = (Dictionary.Id) intent.getParcelableExtra(DictionaryIntents.EXTRA_DICTIONARY_ID);
                final String stringExtra = intent.getStringExtra(DictionaryIntents.EXTRA_ACTION);
                final boolean booleanExtra = intent.getBooleanExtra(DictionaryIntents.EXTRA_SHOW_DICTIONARIES, false);
                // With OPEN_DIRECTLY the dictionary opens even for a null id; without it an id is
                // required and EXTRA_TEXT is passed along. Missing options, or options of another
                // type, become null. Neither call is posted.
                if (DictionaryIntents.ACTION_OPEN.equals(stringExtra)) {
                    final Serializable serializableExtra = intent.getSerializableExtra(DictionaryIntents.EXTRA_OPTIONS);
                    Dictionary.Options options = null;
                    if (serializableExtra instanceof Dictionary.Options) {
                        options = (Dictionary.Options) serializableExtra;
                    }
                    if (intent.getBooleanExtra(IntentExtras.OPEN_DIRECTLY, false)) {
                        this.bilingualController.openDictionary(this, dictionaryId, options);
                    } else if (dictionaryId != null) {
                        this.bilingualController.openDictionaryWithText(this, dictionaryId, options, intent.getStringExtra(DictionaryIntents.EXTRA_TEXT));
                    }
                } else if (DictionaryIntents.ACTION_SHOW_DICTIONARIES.equals(stringExtra) || booleanExtra) {
                    final boolean openDictionaries = intent.getBooleanExtra(IntentExtras.OPEN_DICTIONARIES, false);
                    final boolean openSelected = intent.getBooleanExtra(IntentExtras.OPEN_SELECTED_DICTIONARY, false);
                    if (openDictionaries) {
                        final BaseNavigationUi baseNavigationUi = (BaseNavigationUi) this.bilingualController;
                        // Each posted call first needs the target screen to exist in the screen
                        // opener. The runnable captures only a weak reference to the activity, so
                        // a deferred call does not keep it alive.
                        if (baseNavigationUi.screenOpener.getScreen(ScreenType.Dictionaries) != null) {
                            final WeakReference weakReference = new WeakReference<>(this);
                            new Handler().post(() -> baseNavigationUi.openDictionariesScreen(weakReference));
                        }
                    } else if (openSelected) {
                        final BaseNavigationUi baseNavigationUi = (BaseNavigationUi) this.bilingualController;
                        if (baseNavigationUi.screenOpener.getScreen(ScreenType.Dictionaries) != null) {
                            final WeakReference weakReference = new WeakReference<>(this);
                            new Handler().post(() -> baseNavigationUi.openSelectedDictionary(weakReference, dictionaryId));
                        }
                    } else if (dictionaryId != null) {
                        final BaseNavigationUi baseNavigationUi = (BaseNavigationUi) this.bilingualController;
                        // The Dictionaries screen found here is passed on to showDictionary.
                        final q screen = baseNavigationUi.screenOpener.getScreen(ScreenType.Dictionaries);
                        if (screen != null) {
                            final WeakReference weakReference = new WeakReference<>(this);
                            new Handler().post(() -> baseNavigationUi.showDictionary(weakReference, dictionaryId, screen));
                        }
                    }
                } else if (DictionaryIntents.ACTION_DOWNLOAD.equals(stringExtra)) {
                    final BaseNavigationUi baseNavigationUi = (BaseNavigationUi) this.bilingualController;
                    // Needs the Download screen to exist; dictionaryId may be null here.
                    if (baseNavigationUi.screenOpener.getScreen(ScreenType.Download) != null) {
                        final WeakReference weakReference = new WeakReference<>(this);
                        new Handler().post(() -> baseNavigationUi.openDownloadScreen(weakReference, dictionaryId));
                    }
                }
                // Clearing the action and show flag stops the same intent from acting again, for
                // example when onCreate reruns with it; the dictionary id and OPEN_* extras are
                // left as they are.
                intent.putExtra(DictionaryIntents.EXTRA_ACTION, "");
                intent.putExtra(DictionaryIntents.EXTRA_SHOW_DICTIONARIES, false);
            }
        }
    }
    
    @Override
    public void onPause() {
        final DrawerToolbar drawerToolbar = this.drawerToolbar;
        if (drawerToolbar != null) {
            // The toolbar is paused before the superclass, the reverse of onResume, where it
            // resumes before super.onResume.
            drawerToolbar.pause();
        }
        super.onPause();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final DrawerToolbar drawerToolbar = this.drawerToolbar;
        if (drawerToolbar != null) {
            drawerToolbar.prepareOptionsMenu(menu);
        }
        // Returning true keeps the menu visible after both the toolbar and the controller have
        // adjusted it.
        this.bilingualController.prepareOptionsMenu(menu);
        return true;
    }
}
