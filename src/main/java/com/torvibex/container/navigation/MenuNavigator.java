/*
 * Turns a drawer menu choice, a ProductType plus an optional extra object, into an action:
 * starting an Activity, opening a link or store page, showing a dialog, or opening a dictionary
 * article. runOrDeferAction wraps the choice in a Runnable that either runs at once or is parked
 * as the drawer list's tag. The private dispatchMenuItem switch then casts the extra to what its
 * case expects. Screens are either pushed over the current one by launchIntent or replace it
 * through startAndFinish, and launchWithChildCheck picks between the two from the brand's launch
 * mode for the type. Several paths first set shared state, such as the catalog filter, the current
 * product or a pending drawer action, before the screen starts.
 */
package com.torvibex.container.navigation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.AboutActivity;
import com.torvibex.container.CatalogoActivity;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.NewsActivity;
import com.torvibex.container.PrivacyPolicyActivity;
import com.torvibex.container.ProductActivity;
import com.torvibex.container.PromoState;
import com.torvibex.container.SettingsActivity;
import com.torvibex.container.Utils;
import com.torvibex.container.WissenwertesActivity;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.CatalogFilter;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.daos_quiz.ui.DoasQuizMainActivity;
import com.torvibex.container.flashcard.ui.FCMainActivity;
import com.torvibex.container.irr_verbs.IrregularVerbsActivity;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.ProblemReportMailer;
import com.torvibex.container.pons_games.game_settings.SettingsGamesActivity;
import com.torvibex.container.evrivo_games.HangmanStartActivity;
import com.torvibex.container.spell_game.SpellGameStartActivityCat;
import com.torvibex.container.restorepurchasesfaq.RestorePurchasesFAQActivity;
import com.torvibex.dictionary.FavoritesActivity;
import com.torvibex.dictionary.HistoryActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.NotesActivity;
import com.torvibex.dictionary.TermsOfUseActivity;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.security.SecurityUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.Oald8Upgrade;
import com.evrivo.branding.favourites.ImportDialog;
import com.evrivo.branding.firstuse.FirstUseFeature;
import com.evrivo.branding.firstuse.FirstUseTips;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.ArrayList;
import java.util.Date;

/**
 * Handles navigation between Activities
 */
public final class MenuNavigator {

    /**
     * @param wissenwertesEntries all entries
     * @return index of the last regular additional entry, or of the last entry if there is none
     */
    private static int findDefaultListIndex(ArrayList<WissenwertesActivity.Entry> wissenwertesEntries) {
        // Starts at the last index, and each RegularAdditional match overwrites it, so the last
        // match wins. For types [Regular, other, Regular, other] the result is 2, with no match it
        // is 3, and an empty list gives -1.
        int defaultIndex = wissenwertesEntries.size() - 1;
        for (int i = 0; i < wissenwertesEntries.size(); i++) {
            if (JNIEngine.AdditionalType.RegularAdditional.equals(wissenwertesEntries.get(i).type)) {
                defaultIndex = i;
            }
        }
        return defaultIndex;
    }

    /**
     * Builds and sends a problem report
     *
     * @param activity a context
     */
    private static void sendProblemReport(Activity activity) {
        try {
            // The current product is attached only when the mailer asks for it; otherwise the
            // report is built with null.
            Product2 product = ProblemReportMailer.shouldAttachProduct(activity) ?
                    LaunchApplication.getCurrentProduct() : null;

            final String text = ProblemReportMailer.buildReport(activity, product);
            ProblemReportMailer.sendReport(activity, AppSettings.getInstance().getSupportEmail(),
                    text, ProblemReportMailer.isTestMode(activity));
        } catch (ActivityNotFoundException ex) {
            // ignored when no app can handle the report
        }
    }

    public static void startAndFinish(Activity activity, Intent intent) {
        // When other Activities sit below this one, the new-task and clear-task flags make the
        // started Activity the only one in a fresh task. At the task root the intent is started
        // unchanged and this Activity finishes behind it.
        if (!activity.isTaskRoot()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    private static void showTermsOfUse(Activity activity, ProductType type) {
        // No labels does nothing, a single label is opened as a link, and two or more get the
        // TermsOfUseActivity screen.
        switch (BrandSpecs.getInstance().getRightLabels().length) {
            case 0:
                break;
            case 1:
                DeviceUtils.openLink(activity, BrandSpecs.getInstance().getRightLabels()[0]);
                break;
            default:
                launchWithChildCheck(activity, new Intent(activity, TermsOfUseActivity.class), type);
                break;
        }
    }

    private static void openCatalogueState(Activity activity, ProductType type, CatalogFilter.CatalogFilterType catalogFilterType) {
        // A null filter keeps the current one, so the catalog reopens in its last state. Either
        // way the filter is written before the catalog starts.
        if (catalogFilterType == null) {
            catalogFilterType = CatalogFilter.getInstance().getFilter();
        }
        CatalogFilter.getInstance().setFilter(catalogFilterType);
        startAndFinish(activity, CatalogoActivity.createIntent(activity));
    }

    private static void openSpellGame(Activity activity, ProductType type, Product2 product) {
        // The intent carries no extras, so the product reaches the spell game only through
        // LaunchApplication, with full access.
        LaunchApplication.getInstance().setProduct(product
                , LaunchApplication.AccessMode.FULL, "null");

        Intent intent = new Intent(activity, SpellGameStartActivityCat.class);
        startAndFinish(activity, intent);
        activity.finish();
    }

    public static void openSpellGameForProduct(Activity activity, Product2 product) {

        LaunchApplication.getInstance().setProduct(product
                , LaunchApplication.AccessMode.FULL, "null");
        Intent intent = new Intent(activity, SpellGameStartActivityCat.class);

        startAndFinish(activity, intent);
    }

    private static void showWissenwertes(Activity activity, Object extra) {
        DictionaryManager2 session = ((LaunchApplication) activity.getApplication()).getSessionFor(activity);
        // With exactly one entry that is not a group, that entry's article opens directly instead
        // of the list screen. Otherwise WissenwertesActivity opens with the index from an Integer
        // extra, or with null.
        if (BrandSpecs.getInstance().getWissenwertesEntries(session).size() == 1
                && !BrandSpecs.getInstance().getWissenwertesEntries(session).get(0).isGroup) {
            Bundle translationBundle = new Bundle();

            Dictionary dictionary = session.getDictionaryAt(BrandSpecs.getInstance()
                    .getWissenwertesEntries(session).get(0).listIndex);
            WordItem wordItem = dictionary.goToLocalIndex(-1)
                    .lookupWordItem(null, 0, false, false);
            wordItem.setFlag(false);

            // These three flags go into the translation bundle under "flags": no actions, the
            // word's title, and no swipe or running heads. showWissenswertesArticle and
            // showWissenswertesEntry build the same set.
            final Bundle additionalFlags = new Bundle();
            additionalFlags.putBoolean("flag_no_actions", true);
            additionalFlags.putString("flag_title", wordItem.getTitle());
            additionalFlags.putBoolean("flag_no_swipe_no_running_heads", true);

            translationBundle.putBundle("flags", additionalFlags);
            Utils.openArticle(activity, Utils.createItemBundle(wordItem, translationBundle));
        } else {
            Integer index = null;
            if (extra instanceof Integer) {
                index = (Integer) extra;
            }
            // The activity must be an ActionBarActivity, because its activity kind is passed on.
            WissenwertesActivity.open(activity, ((ActionBarActivity) activity).getActivityKind(), index);
        }
    }

    /**
     * Runs the action at once, or stores it as the tag of the drawer list to be run later.
     */
    public static void runOrDeferActionNoExtra(final NavDrawerController drawerController, final ActionBarActivity d, final ProductType type) {
        final Object extra = null;
        runOrDeferAction(drawerController, d, type, extra);
    }

    /**
     * Runs the action at once, or stores it as the tag of the drawer list to be run later.
     */
    public static void runOrDeferAction(final NavDrawerController drawerController, final Activity d, final ProductType type, final Object extra) {
        // The Runnable captures the arguments, so a deferred action still acts on the Activity,
        // type and extra given here when it runs later.
        final Runnable act = new Runnable() {
            @Override
            public void run() {
                final Activity activity = d;
                final Object extra1 = extra;
                final ProductType type1 = type;
                MenuNavigator.dispatchMenuItem(activity, type1, extra1);
            }
        };
        // Without a controller the action runs at once. With one, it is stored as the drawer
        // list's tag, replacing any earlier deferred action, and runs only when the tag's reader
        // calls it.
        if (drawerController == null) {
            act.run();
        } else {
            drawerController.drawerList.setTag(act);
        }
    }

    private static void showWordOfTheDay(Activity activity) {
        // Today's date as day.month, for example "05.03" for the fifth of March. The checks below
        // drop one leading zero from each part, giving "5.3", which is the key searched for in
        // list 2.
        String date = DateFormat.format("dd.MM", new Date()).toString();


        final Dictionary dictionary = LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary();

        dictionary.selectList(2);
        final String[] splitedDate = date.split("\\.");
        if (splitedDate[0].startsWith("0")) {
            splitedDate[0] = "" + splitedDate[0].charAt(1);
        }
        if (splitedDate[1].startsWith("0")) {
            splitedDate[1] = "" + splitedDate[1].charAt(1);
        }
        // The position found in list 2 is mapped through getRealIndexes, and its second value
        // serves as the word index after list 0 is selected again.
        int i = dictionary.findWordPosition(splitedDate[0] + "." + splitedDate[1]);

        int wordIndex = dictionary.getRealIndexes(i, 0).second;
        dictionary.selectList(0);

        WordItem word = dictionary.lookupWordItem(null, wordIndex, false, false);
        Utils.openArticle(activity, word);
    }

    public static void launchIntent(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    private static void launchWithChildCheck(Activity activity, Intent intent, ProductType type) {
        // The launch mode is resolved from the class named in the intent's component, so the
        // intent must name one. AS_CHILD_ACTIVITY pushes the screen over the current one; any
        // other mode replaces the current screen.
        if (BrandSpecs.ActivityLaunchMode.AS_CHILD_ACTIVITY.equals(BrandSpecs.getInstance().resolveLaunchMode(type
                , activity, false, Utils.loadClass(intent.getComponent().getClassName())))) {
            launchIntent(activity, intent);
        } else {
            startAndFinish(activity, intent);
        }
    }

    private static void showFavorites(final Activity a, final ProductType b) {
        // While the brand reports loading, an ImportDialog is shown whose action opens favorites.
        // Otherwise the first-use tips for favorites are shown with the same opening step as their
        // follow-up. Both paths need a FragmentActivity for the tips.
        if (BrandSpecs.getInstance().isLoading()) {
            final ImportDialog.ImportCallback importCallback = new ImportDialog.ImportCallback() {

                @Override
                public void onAction() {
                    final Intent intent = new Intent(a, FavoritesActivity.class);
                    launchWithChildCheck(a, intent, b);
                }

                @Override
                public String getText() {
                    return ImportDialog.getOpenLabel();
                }
            };
            new ImportDialog(a, importCallback).show();
        } else {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    final Intent intent = new Intent(a, FavoritesActivity.class);
                    launchWithChildCheck(a, intent, b);
                }
            };
            final FirstUseTips tips = new FirstUseTips(FirstUseFeature.FAVOURITES);
            tips.show((FragmentActivity) a, r);
        }
    }

    private static void openDictionary(final Activity activity, ProductType type, final Product2 product) {

        // Spell-game-only products go straight to the spell game. A product the words screen
        // cannot launch is rerouted: to dictionary management, with the product as extra, when
        // something was bought, or to the full catalog otherwise.
        if (product != null && product.isSpellGameOnly()) {
            openSpellGame(activity, type, product);
        } else if (WordsActivity.canLaunchProduct(activity, product)) {
            SecurityUtils.setSecureFlag(activity, false);
            // The third argument is true only when the product is already the current one and the
            // license has not expired.
            PromoState.activate(product
                    , LaunchApplication.AccessMode.fromProduct(product)
                    , product == LaunchApplication.getCurrentProduct() && !LaunchApplication.isLicenseExpired());
            Bundle bundle = WordsActivity.createLaunchBundle(product, -1, null);

            final Intent intent = new Intent(activity, WordsActivity.class);
            intent.putExtras(bundle);

            startAndFinish(activity, intent);
        } else {
            if (AppSettings.getInstance().hasBought()) {
                dispatchMenuItem(activity, ProductType.MY_DICTIONARIES_MANAGE, product);
            } else {
                dispatchMenuItem(activity, ProductType.FIND_DICTIONARY_STATE, CatalogFilter.CatalogFilterType.ALL);
            }
        }
    }

    private static void dispatchMenuItem(final Activity a, final ProductType b, Object extra) {
        // Cases that cast extra directly throw ClassCastException for a wrongly typed extra. The
        // helpers that test with instanceof ignore extras of other types.
        switch (b) {
            case MY_DICTIONARIES_PRODUCT:
                Product2 product = (Product2) extra;
                openDictionary(a, b, product);
                break;
            case MY_DICTIONARIES_MANAGE:
            case MY_DICTIONARY_MANAGE:
                openMyDictionaries(a, b, extra);
                break;
            case FIND_DICTIONARY:
                openWordsForProduct(a, (Product2) extra);
                break;
            case FIND_DICTIONARY_STATE:
                openCatalogueState(a, b, (CatalogFilter.CatalogFilterType) extra);
                break;
            case FIND_DICTIONARY_DESCRIPTION:
                openProductAsChild(a, (Product2) extra);
                break;
            case SPELLING_GAME:
                launchIntent(a, new Intent(a, SpellGameStartActivityCat.class));
                break;
            case SPELLING_GAME_AS_PRODUCT: {
                final Intent intent = new Intent(a, SpellGameStartActivityCat.class);
                startAndFinish(a, intent);
            }
            break;
            case PONS_GAMES:

                final Intent intent = new Intent(a, SettingsGamesActivity.class);
                startAndFinish(a, intent);
                break;
            case HANGMAN:
                launchIntent(a, new Intent(a, HangmanStartActivity.class));
                break;
            case FLASHCARD:
                openFlashcards(a, b, extra);
                break;
            case WISSENSWERTES:
                showWissenwertes(a, extra);
                break;
            case IMPRESSUM:
                showWissenswertesArticle(a, extra);
                break;
            case ABKUZUNGER:
                showWissenswertesEntry(a, extra);
                break;
            case GAMES_WORD_OF_THE_DAY:
                showWordOfTheDay(a);
                break;
            // Both quiz types do nothing.
            case GAMES_WORDQUIZ:
                break;
            case GAMES_PICTUREQUIZ:
                break;
            case IRREGULAR_VERBS:
                launchWithChildCheck(a, new Intent(a, IrregularVerbsActivity.class), b);
                break;
            case GAMES_DOAS_QUIZ:
                openDoasQuiz(a, b, extra);
                break;
            case FAVORITES:
                showFavorites(a, b);
                break;
            case CATALOGUE:
                // Runs inline at once and opens the current product's page with restoring
                // purchases allowed.
                new Runnable() {
                    @Override
                    public void run() {
                        final Product2 product = LaunchApplication.getCurrentProduct();
                        final Intent intent = new Intent(a, ProductActivity.class)
                                .putExtra("product_id", product.id)
                                .putExtra("can_restore_purchase", true);
                        launchWithChildCheck(a, intent, b);
                    }
                }.run();
                break;
            case HISTORY:
                // History opens through the first-use tips, which receive the launch as their
                // follow-up.
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        final Intent intent = new Intent(a, HistoryActivity.class);
                        launchWithChildCheck(a, intent, b);
                    }
                };
                final FirstUseTips tips = new FirstUseTips(FirstUseFeature.HISTORY);
                tips.show((FragmentActivity) a, r);
                break;
            case INFO_SOFTWARE: {
                // A null extra becomes search method 0; any other extra must be an Integer.
                int searchMethod = extra == null ? 0 : (Integer) extra;
                launchWithChildCheck(a, BrandSpecs.getInstance().createAboutIntent(a, searchMethod), b);
            }
            break;
            case INFO_ACKNOWLEDGEMENTS:
                launchWithChildCheck(a, new Intent(a, AboutActivity.class), b);
                break;
            case INFO_EULA:
                showTermsOfUse(a, b);
                break;
            case INFO_DATA_PROTECTION_DECLARATION:
                DeviceUtils.openLink(a, BrandSpecs.getInstance().getPrivacyUrl());
                break;
            case INFO_OALD8_UPGRADE: {
                Oald8Upgrade.show((FragmentActivity) a);
            }
            break;
            case MORE_APPS:
                BrandSpecs.getInstance().getIvsMyText(a);
                break;
            case INFO_NEWS:
                openNews(a, b, extra);
                break;
            case SETTINGS:
                launchWithChildCheck(a, new Intent(a, SettingsActivity.class), b);
                break;
            case INFO_REPORT_PROBLEM:
                sendProblemReport(a);
                break;
            case INFO_RATE_APP:
                DeviceUtils.openStore(a, a.getPackageName());
                break;
            case INFO_ADDITIONAL_BRAND_WEB:
                String brandUrl = BrandSpecs.getInstance().getDictionaryInfo();
                DeviceUtils.openLink(a, AppSettings.getInstance().getBrandUrl(brandUrl, true));
                break;
            case INFO_HELP:
                launchWithChildCheck(a, new Intent(a, BrandSpecs.getInstance().getHelpActivityClass()), b);
                break;
            case INFO_PRIVACY_POLICY:
                launchWithChildCheck(a, new Intent(a, PrivacyPolicyActivity.class), b);
                break;
            case NOTES:
                launchWithChildCheck(a, new Intent(a, NotesActivity.class), b);
                break;
            case MY_DICTIONARIES_RESTORE:
                // "gmob": back and home of the FAQ lead to the dictionaries management screen.
                a.startActivityForResult(new Intent(a, RestorePurchasesFAQActivity.class).putExtra("gmob", true), 0);
                break;
            // Types without a case of their own reset the catalog filter to ALL and open the
            // catalog in place of the current screen.
            default:
                CatalogFilter.getInstance().setFilter(CatalogFilter.CatalogFilterType.ALL);
                startAndFinish(a, CatalogoActivity.createIntent(a));
                break;
        }
    }

    private static void openProductAsChild(Activity a, Product2 extra) {
        Intent intent = new Intent(a, ProductActivity.class);
        // Pushed over the current screen with as_child set, so going back returns here.
        intent.putExtra("product_id", extra.id);
        intent.putExtra("as_child", true);
        launchIntent(a, intent);
    }

    private static void showWissenswertesArticle(Activity activity, Object extra) {
        ArrayList<WissenwertesActivity.Entry> entries = new ArrayList<WissenwertesActivity.Entry>();
        entries.addAll(BrandSpecs.getInstance().getWissenwertesEntries(LaunchApplication.getInstance().getOrCreateSession()));

        // The default entry is the last RegularAdditional one. An empty entry list, an index at or
        // past the dictionary's list count, or an empty target list each throw
        // IllegalStateException, which this method does not catch.
        if (entries.isEmpty()) {
            throw new IllegalStateException("Wissenwertes lists not found");
        }

        int impressumIndex = entries.get(findDefaultListIndex(entries)).listIndex;


        Dictionary dictionary = LaunchApplication.getInstance().getOrCreateSession().getDefaultDictionary();
        int listCount = dictionary.getListCount();

        if (impressumIndex >= listCount) {
            throw new IllegalStateException("Dictionary havent list with index '" + impressumIndex + "'.");
        }

        dictionary = dictionary.selectList(impressumIndex);
        if (dictionary.getCurrentListSize() <= 0) {
            throw new IllegalStateException("List with index '" + impressumIndex + "' havent articles");
        }
        // Opens the first article, at position 0, of the selected list.
        WordItem wordItem = dictionary.lookupWordItem(null, 0, false, false);
        wordItem.setFlag(false);


        Bundle translationBundle = new Bundle();

        final Bundle additionalFlags = new Bundle();
        additionalFlags.putBoolean("flag_no_actions", true);
        additionalFlags.putString("flag_title", wordItem.getTitle());
        additionalFlags.putBoolean("flag_no_swipe_no_running_heads", true);

        translationBundle.putBundle("flags", additionalFlags);
        Utils.openArticle(activity, Utils.createItemBundle(wordItem, translationBundle));
    }

    private static void openFlashcards(Activity a, ProductType b, Object extra) {
        // Any Boolean extra, true or false, adds import_Need_Launch set to true; extras of other
        // types are ignored.
        if (extra instanceof Boolean) {
            launchWithChildCheck(a
                    , new Intent(a, FCMainActivity.class).putExtra("import_Need_Launch", true)
                    , b);
        } else {
            launchWithChildCheck(a, new Intent(a, FCMainActivity.class), b);
        }
    }

    private static void openWordsForProduct(Activity a, Product2 extra) {

        // The promo path needs all three conditions: a promo product, an accepted download status
        // in this Activity's intent, and an available promo; it activates the product in PROMO
        // mode. Otherwise the filter is reset to ALL, and a SELECT_PRODUCT action carrying the
        // product is queued in NavDrawerController.PendingAction before WordsActivity starts.
        if (extra.isPromo() && DownloadManager.isStatusOk(a.getIntent()) && PromoState.isPromoAvailable(extra)) {
            PromoState.activate(extra, LaunchApplication.AccessMode.PROMO);
            startAndFinish(a, new Intent(a, WordsActivity.class));
        } else {
            CatalogFilter.getInstance().setFilter(CatalogFilter.CatalogFilterType.ALL);
            NavDrawerController.PendingAction.queuePending(NavDrawerController.PendingAction.SELECT_PRODUCT, extra);
            startAndFinish(a, new Intent(a, WordsActivity.class));
        }
    }

    private static void showWissenswertesEntry(Activity activity, Object extra) {
        // Only an Integer extra does anything. It is both the word position and a switch between
        // lists: 0 uses the list just before the default entry's list, and any other value uses
        // the default list itself. With a default listIndex of 5, extra 0 opens word 0 of list 4,
        // and extra 3 opens word 3 of list 5.
        if (extra instanceof Integer) {

            ArrayList<WissenwertesActivity.Entry> entries = new ArrayList<WissenwertesActivity.Entry>(BrandSpecs.getInstance().getWissenwertesEntries(LaunchApplication.getInstance().getOrCreateSession()));

            if (entries.isEmpty()) {
                throw new IllegalStateException("Wissenwertes lists not found");
            }

            Integer index = (Integer) extra == 0 ? entries.get(findDefaultListIndex(entries)).listIndex - 1 : entries.get(findDefaultListIndex(entries)).listIndex;

            Dictionary dictionary = LaunchApplication.getInstance().getOrCreateSession().getDefaultDictionary();
            dictionary = dictionary.selectList(index);
            WordItem wordItem = dictionary.lookupWordItem(null, (Integer) extra, false, false);
            wordItem.setFlag(false);

            Bundle translationBundle = new Bundle();

            final Bundle additionalFlags = new Bundle();
            additionalFlags.putBoolean("flag_no_actions", true);
            additionalFlags.putString("flag_title", wordItem.getTitle());
            additionalFlags.putBoolean("flag_no_swipe_no_running_heads", true);

            translationBundle.putBundle("flags", additionalFlags);
            Utils.openArticle(activity, Utils.createItemBundle(wordItem, translationBundle));

        }

    }

    private static void openDoasQuiz(Activity a, ProductType b, Object extra) {
        if (extra instanceof Boolean) {
            launchWithChildCheck(a
                    , new Intent(a, DoasQuizMainActivity.class).putExtra("import_Need_Launch", true)
                    , b);
        } else {
            launchWithChildCheck(a, new Intent(a, DoasQuizMainActivity.class), b);
        }
    }

    private static void openNews(Activity a, ProductType b, Object extra) {
        final Intent intent = new Intent(a, NewsActivity.class);
        // A String extra becomes an extra key set to true. SINGLE_TOP lets a NewsActivity already
        // at the top of the stack receive the intent instead of a new copy starting, and the
        // screen is pushed rather than replacing the current one.
        if (extra instanceof String) {
            intent.putExtra((String) extra, true);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent(a, intent);
    }

    private static void openMyDictionaries(Activity activity, ProductType type, Object extra) {
        // Without purchases this falls back to the full catalog. With purchases the filter is
        // narrowed to bought or partly downloaded products, a Product2 extra is queued as a
        // pending selection, and a String extra becomes the purchase_dialog extra.
        if (AppSettings.getInstance().hasBought()) {
            CatalogFilter.getInstance().setFilter(CatalogFilter.CatalogFilterType.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS);

            if (extra instanceof Product2) {
                NavDrawerController.PendingAction.queuePending(NavDrawerController.PendingAction.SELECT_PRODUCT, extra);
            }
            final String openTag;
            if (extra instanceof String) {
                openTag = (String) extra;
            } else {
                openTag = null;
            }
            // When the brand has a default product, its page opens instead of the catalog. If that
            // product is active, the page opens as a child for result code 555 and this screen
            // stays; otherwise the page replaces this screen.
            Product2 product = BrandSpecs.getInstance().getDefaultProduct();
            final Intent intent;
            if (product != null) {
                intent = new Intent(activity, ProductActivity.class);
            } else {
                intent = CatalogoActivity.createIntent(activity);
            }

            if (product != null) {
                intent.putExtra("product_id", product.id);
            }
            if (openTag != null) {
                intent.putExtra("purchase_dialog", openTag);
            }
            if (product != null && BrandSpecs.getInstance().isProductActive(product)) {
                intent.putExtra("as_child", true);
                activity.startActivityForResult(intent, 555);
            } else {
                startAndFinish(activity, intent);
            }
        } else {
            dispatchMenuItem(activity, ProductType.FIND_DICTIONARY_STATE, CatalogFilter.CatalogFilterType.ALL);
        }
    }
}
