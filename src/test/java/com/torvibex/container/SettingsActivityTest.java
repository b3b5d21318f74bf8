/*
 * Drives the settings screens under Robolectric and checks what each change stores, which
 * broadcasts it sends and what later screens show. Before each test one receiver is registered
 * through BroadcastHelper for five setting keys, and it records each action it hears in arrival
 * order. Tests compare that list with the keys their taps should announce, and the receiver is
 * unregistered after each test. Most checks run after the screen is paused and the main looper
 * idled, which is when the tests expect stored values and broadcasts to be present. Rows are found
 * by their visible title and tapped through the nearest ancestor that has a click listener.
 */
package com.torvibex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.oup.elt.dicts.bilingual.R;
import com.evrivo.core.AppPreferences;
import com.evrivo.translation.SldStyleInfo;
import com.torvibex.container.layout.BroadcastHelper;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.navigation.MenuNavigator;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.Launcher;
import com.torvibex.dictionary.TranslationFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screens: general rows, font sizes, My View and themes; changes go out as broadcasts named by their key. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    /**
     * Holds the actions in arrival order, shared through the one listener. JUnit makes a new test
     * instance per test, so each test starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the action is kept, so assertions compare key names and their order and never
            // look at extras.
            heard.add(intent.getAction());
        }
    };

    @Before
    public void listen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Launcher.newProcess();
        // Registers once per key. A key left out here would have its broadcast go unrecorded, and
        // the heard assertions would fail.
        for (String key : new String[]{"settings_news_enabled", "settings_highlight", "settings_list_text_size",
                "settings_article_font_size", "settings_my_view"}) {
            BroadcastHelper.registerReceiver(listener, key);
        }
    }

    @After
    public void stopListening() {
        BroadcastHelper.unregisterReceiver(listener);
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, so posted work has run before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the view tree depth first for the first TextView whose text equals the title
     * exactly, and returns null when none matches.
     */
    private static View row(View root, String title) {
        if (root instanceof TextView && title.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row that shows the title (the text or the row around it that takes the tap). */
    static void tap(View root, String title) {
        View view = row(root, title);
        // Climbs from the text to the first ancestor with a click listener, since the label itself
        // may take no taps. A title that is not on screen makes row return null, and this line
        // then throws.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Idles so the click's effects are in place when tap returns.
        idle();
    }

    @Test
    public void generalRowsAreStoredAndAnnouncedByKey() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class)).setup();
        idle();
        View screen = controller.get().getWindow().getDecorView();
        assertTrue(Launcher.visibleTexts(screen).toString(), Launcher.visibleTexts(screen).contains(ResourceHelper.getStringByName("settings_highlight_title")));
        // News starts off, so the single tap on newsc below turns it on.
        assertFalse(SettingsActivity.isNewsEnabled());

        screen.findViewById(R.id.newsc).performClick();
        tap(screen, ResourceHelper.getStringByName("settings_highlight_title"));
        // The pause is where the test expects both values to be stored and both broadcasts to be
        // sent.
        controller.pause();
        idle();

        assertTrue(SettingsActivity.isNewsEnabled());
        // The default passed is true, so reading false proves a stored false: the highlight tap
        // turned the setting off.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("key_highlight", true));
        // Exactly two keys, in tap order; none of the other three registered keys was announced.
        assertEquals(Arrays.asList("settings_news_enabled", "settings_highlight"), heard);
    }

    @Test
    public void fontSizesAreSetOnTheirOwnScreen() throws Exception {
        // The words screen is launched first so that an article can be opened from it after the
        // sizes change.
        Activity words = Launcher.launchWithSample();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        idle();
        settings.findViewById(R.id.fontc).performClick();
        // Robolectric only records the start request, so the test builds the font screen itself
        // from the captured intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsFontActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SettingsFontActivity> fonts = Robolectric.buildActivity(SettingsFontActivity.class, intent).setup();
        idle();

        SeekBar list = (SeekBar) fonts.get().findViewById(ResourceHelper.getId("listtexts"));
        SeekBar article = (SeekBar) fonts.get().findViewById(R.id.articlefonts);
        // Records the list size before the change, so the later check can require that it grew.
        float before = SettingsFontFragment.getListTextSize(AppPreferences.getPreferences(app));
        // Moves the list size to its largest position and the article size to position zero, the
        // smallest.
        list.setProgress(list.getMax());
        article.setProgress(0);
        // the preview in the smallest article size: 7 of the base size 16
        String preview = shadowOf((android.webkit.WebView) fonts.get().findViewById(R.id.articlefontw)).getLastLoadDataWithBaseURL().data;
        assertTrue(preview, preview.contains("font-size:43%"));
        fonts.pause();
        idle();

        assertTrue(SettingsFontFragment.getListTextSize(AppPreferences.getPreferences(app)) > before);
        // Position zero of the article bar stores minFontSize.
        assertEquals(SettingsFontFragment.minFontSize, SettingsFontFragment.getFontSize(AppPreferences.getPreferences(app)));
        // The broadcasts arrive in the order of the setProgress calls: list first, then article.
        assertEquals(Arrays.asList("settings_list_text_size", "settings_article_font_size"), heard);

        // the next article is shown in the size set
        Launcher.tap(words.findViewById(R.id.list), "book");
        FragmentActivity screen = (FragmentActivity) Launcher.startedScreen();
        WebView web = ((TranslationFragment) screen.getSupportFragmentManager().findFragmentById(R.id.translation_fragment)).getWebView();
        // Polls until the article's WebView has been given page data.
        Launcher.idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // Takes the expected CSS size from SldStyleInfo.computeSize and formatSize rather than a
        // literal. The loaded page's rule for style S1 must carry exactly that size.
        String scaled = "font-size:" + SldStyleInfo.formatSize(SldStyleInfo.computeSize(null, 0, true)) + ";";
        assertTrue(scaled, shadowOf(web).getLastLoadDataWithBaseURL().data.contains(".S1 {color:#1A237E;" + scaled));
    }

    /** The hits Google Analytics took that hold the text (the catalogue's "ga" runs dry: each is logged, none sent). */
    private static long hits(String text) {
        // Reads the log as it stands at the call, so callers poll with idleUntil until the count
        // they expect appears.
        return ShadowLog.getLogsForTag("GAv4").stream().filter(item -> item.msg.startsWith("Dry run enabled") && item.msg.contains(text)).count();
    }

    @Test
    public void usageStatisticsReachAnalyticsUntilSwitchedOff() throws Exception {
        Activity words = Launcher.launchWithSample();
        // Opens settings through the navigator, so the activity is built from the intent the app
        // itself makes.
        MenuNavigator.runOrDeferAction(null, words, ProductType.SETTINGS, null);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        View screen = settings.get().getWindow().getDecorView();
        // the launcher screen and an event of the settings reach it
        screen.findViewById(R.id.newsc).performClick();
        // Hits are logged asynchronously, so the test waits until the event appears.
        Launcher.idleUntil(() -> hits("ea=ENABLE_NEWS") == 1);
        // One screen view, from the launcher screen, and one ENABLE_NEWS event.
        assertEquals(List.of(1L, 1L), List.of(hits("t=screenview"), hits("ea=ENABLE_NEWS")));

        // Switches usage statistics off, then pauses before the second news tap; while statistics
        // were on, that tap would log DISABLE_NEWS.
        Launcher.tap(screen, ResourceHelper.getString(R.string.settings_ga_adjustment));
        settings.pause();
        screen.findViewById(R.id.newsc).performClick();
        // A second launcher screen, which would add a screen view if hits were still being sent.
        Launcher.launchWithSample();
        // a hit of the test's own goes after any the app made: GA takes them in turn
        GoogleAnalytics.getInstance(app).newTracker("UA-00000000-1").send(new HitBuilders.EventBuilder().setAction("mark").build());
        Launcher.idleUntil(() -> hits("ea=mark") == 1);
        // Still one screen view and no DISABLE_NEWS, so nothing after the switch-off reached
        // analytics.
        assertEquals(List.of(1L, 0L), List.of(hits("t=screenview"), hits("ea=DISABLE_NEWS")));
    }

    @Test
    public void myViewHidesTheContentUnticked() {
        ActivityController<SettingsMyViewActivity> myView = Robolectric.buildActivity(SettingsMyViewActivity.class,
                new Intent(app, SettingsMyViewActivity.class)).setup();
        idle();
        // Thematic id 1 is enabled before the tap; id 5 is checked afterwards to show that only
        // the unticked one changed.
        assertTrue(SettingsMyViewFragment.getEnabledThematicIds().contains(1));

        tap(myView.get().getWindow().getDecorView(), ResourceHelper.getStringByName("setting_view_hide_examples"));
        myView.pause();
        idle();

        assertFalse(SettingsMyViewFragment.getEnabledThematicIds().contains(1));
        assertTrue(SettingsMyViewFragment.getEnabledThematicIds().contains(5));
        // Exactly one broadcast for the My View change.
        assertEquals(Arrays.asList("settings_my_view"), heard);
    }

    @Test
    public void aChosenThemeIsKeptAndRestored() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        // Both entries share the same colour resources; only the key and the title string differ.
        ThemeSelector.ThemeEntry white = new ThemeSelector.ThemeEntry("white", R.string.item_white, R.color.color_theme_white, R.color.color_theme_white);
        ThemeSelector.ThemeEntry sepia = new ThemeSelector.ThemeEntry("sepia", R.string.item_sepia, R.color.color_theme_white, R.color.color_theme_white);
        ThemeSelector themes = new ThemeSelector(0, white, sepia);
        // A one-element array, so the anonymous Runnable can set the flag.
        final boolean[] chosen = new boolean[1];

        themes.showThemeChooser(settings, new Runnable() {
            @Override
            public void run() {
                chosen[0] = true;
            }
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is sepia, the second entry passed to the selector.
        shadowOf(dialog).clickOnItem(1);
        idle();

        assertTrue(chosen[0]);
        assertEquals(sepia, themes.getTheme());
        // A fresh selector built with the same arguments also returns sepia, so the choice
        // outlives the instance that made it.
        assertEquals(sepia, new ThemeSelector(0, white, sepia).getTheme());
    }
}
