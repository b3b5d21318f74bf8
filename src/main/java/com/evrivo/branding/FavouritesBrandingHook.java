/*
 * Supplies brand-specific behaviour to the dictionary app by overriding BrandSpecs hooks: colours,
 * HTML for the settings preview and sound icons, action bar and history-row binding, the catalog
 * header, intents and many feature switches. Its main stateful path seeds favourites from a
 * per-product XML asset. loadFavourites checks the seed path, the per-product initialized
 * preference and the loader-thread map, opens a dictionary through getDefaultDictionary, then
 * parses the asset on a background thread with an EnglishLoader that works through the
 * FavouritesInitializer built in createHostCallbacks. Loader threads and preference keys share one
 * id, taken from clearCachedNotes. The IntentReceiver removes the initialized flags after a
 * package replacement, so seeding can run again.
 */
package com.evrivo.branding;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.CatalogoFragment;
import com.torvibex.container.LicenseType;
import com.torvibex.container.SettingsFragment;
import com.torvibex.container.account.AccountManager;
import com.torvibex.container.eac.EacLoginDialogController;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.FeatureFlags;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.layout.DictionaryUtils;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.IntentFactory;
import com.torvibex.container.layout.ListFormatter;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.container.widget.ProductPanel;
import com.torvibex.dictionary.ArticleActivity;
import com.torvibex.dictionary.FavoritesActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.ShareActivity;
import com.torvibex.dictionary.ShareTranslationFragment;
import com.torvibex.dictionary.TranslationActivity;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.branding.drawer.DemoNavDrawer;
import com.evrivo.branding.favourites.EnglishLoader;
import com.evrivo.branding.favourites.FavouriteList;
import com.evrivo.branding.favourites.FavouritesInitializer;
import com.evrivo.branding.firstuse.FirstUseFeature;
import com.evrivo.branding.firstuse.FirstUseTips;
import com.evrivo.branding.flagtabs.FlagSwitchFactory;
import com.evrivo.core.Dictionary;
import com.evrivo.core.Installer;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.WordItemListener;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.core.db.FolderPicker;
import com.evrivo.core.db.HistoryStore;
import com.evrivo.core.db.WordListStore;
import com.evrivo.input.handler.ClipboardInputHandler;
import com.evrivo.input.handler.InputHandler;
import com.evrivo.input.handler.PenReaderInputHandler;
import com.evrivo.input.handler.VoiceInputHandler;
import com.evrivo.translation.HtmlBuilder;
import com.evrivo.translation.block.SoundBlock;
import com.evrivo.translation.block.SoundBlock2;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Most overrides return fixed values; the state it keeps is the lazily built barcode map, five
 * per-product favourite lists and the loader-thread map.
 */
public class FavouritesBrandingHook extends BrandSpecs {

    /**
     * Light blue, rgb(185, 207, 243), returned by getPrimaryColor whatever Resources are passed.
     */
    private static final int BACKGROUND_COLOR = Color.rgb(0xb9, 0xcf, 0xf3);
    /**
     * Built on the first getProductIdsByBarcode call and reused afterwards, so later changes to
     * the product list are not reflected.
     */
    private HashMap<String, String> predefinedIdMap;

    /**
     * One FavouriteList per product id, chosen by getSettingsHelper; each lives as long as this
     * hook object.
     */
    private final FavouriteList escolarFavourites = new FavouriteList();
    private final FavouriteList pocketFavourites = new FavouriteList();
    private final FavouriteList catalanFavourites = new FavouriteList();
    private final FavouriteList worldFavourites = new FavouriteList();
    private final FavouriteList indonesianFavourites = new FavouriteList();

    // Favourites loader threads, keyed by the current product's base id
    private final Map<String, Thread> loaderThreads = new HashMap<>();

    /**
     * A new handler is created for every parse, so each loader thread gets its own EnglishLoader
     * bound to that thread's callbacks and dictionary.
     */
    private DefaultHandler createParseHandler(final HostCallbacks callbacks, final Dictionary dictionary) {
        return new EnglishLoader(callbacks, dictionary);
    }

    /**
     * Returns the id of the current product's primary item, or "" when any step throws, for
     * example when no product is current; this id keys both loaderThreads and the
     * ALREADY_INITIALIZED preference.
     */
    private String clearCachedNotes() {
        String productId = "";
        try {
            productId = LaunchApplication.getCurrentProduct().getPrimaryItem().getId();
        } catch (Exception e) {
            // ignore
        }
        return productId;
    }

    /**
     * Path to the favourites seed file inside the APK's assets, keyed by product id.
     * Returns {@code ""} for products without a seed file.
     */
    private String getFavouritesAssetPath(final Product2 product) {
        String path;
        // Switch on a String compares with equals, so a null product.id would throw
        // NullPointerException here.
        switch (product.id) {
            case "12961": path = "favourites/TopicSearchBr.xml"; break;
            case "12962": path = "favourites/TopicSearchSp.xml"; break;
            case "12990": path = "favourites/TopicSearchAr.xml"; break;
            case "12994": path = "favourites/TopicSearchCa.xml"; break;
            case "12996": path = "favourites/TopicSearchWo.xml"; break;
            case "13144": path = "favourites/TopicSearchId.xml"; break;
            // An empty path means no seed; getDefaultDictionary and loadFavourites test it with
            // TextUtils.isEmpty and then do nothing.
            default:      path = "";
        }
        return path;
    }

    public Boolean isPreloadEnabled() {
        return true;
    }

    @Override
    public int[] getStyleIndices() {
        return new int[] { 0, 3, 11 };
    }

    @Override
    public boolean isPreviewEnabled() {
        return false;
    }

    @Override
    public int getPrimaryColor(final Resources res) {
        return BACKGROUND_COLOR;
    }

    @Override
    public Intent createAboutIntent(Context context, int selectedArticle) {
        // Opens the ADDITIONAL_INFO list at the given index as an info page; the flags bundle asks
        // ArticleActivity to hide actions, swiping and running heads.
        Intent articleIntent = new Intent(context, ArticleActivity.class);
        articleIntent.putExtra("list_type", JNIEngine.eWordListType.ADDITIONAL_INFO
                .toString());
        articleIntent.putExtra("idx", selectedArticle);
        articleIntent.putExtra("drawer_type", ProductType.INFO_SOFTWARE
                .toString());
        Bundle args = new Bundle();
        args.putBoolean("flag_no_actions", true);
        args.putBoolean("flag_no_swipe_no_running_heads", true);
        articleIntent.putExtra("flags", args);
        return articleIntent;
    }

    public Intent createAppIntent(Context context, String word) {
        final Product2 activeProduct = LaunchApplication.getCurrentProduct();
        // The word argument is not passed on; the intent depends only on the current product and
        // the two intents built from the context.
        final Intent launchIntent = IntentFactory.createLaunchIntent(activeProduct,
                IntentFactory.createBaseIntent(context, null), IntentFactory.createDefaultIntent(context));
        return launchIntent;
    }

    @Override
    public Drawable getLogo(ActionBarActivity activity) {
        return ResourceHelper.getDrawable(R.drawable.transparent);
    }

    @Override
    public Spannable createPriceLabel(Context context, LicenseType.Discount discount) {
        // The ZERO price gets a fixed "buy" text with no amount; any other price is put into the
        // formatted "demo_head_buy" string through its display value.
        return discount.price == LicenseType.Price.ZERO ? new SpannableString(
                ResourceHelper.getLocalizedString("demo_head_buy_no_price"))
                : new SpannableString(ResourceHelper.getFormattedString("demo_head_buy",
                discount.price.display));
    }

    @Override
    public NavDrawerController createNavHolder(final MainNavDrawerActivity host, final View topPanel) {
        return new DemoNavDrawer(host, topPanel);
    }

    @Override
    public WordItem normalizeItem(final Dictionary fullDictionary, final WordItem item) {
        // When the item can be located in the full dictionary, only its missing path and
        // translation are filled from the full entry; values the item already has are kept. The
        // same item object is always returned, changed in place.
        final JNIEngine.IndexPair indexPair = DictionaryManager2.resolveWordLocation(
                fullDictionary, item);
        if (indexPair != null) {
            final WordItem fullItem = fullDictionary.getWordItemAt(indexPair.first, indexPair.second);
            if (item.getPath() == null) {
                item.setPath(fullItem.getPath());
            }
            if (item.getTranslation() == null) {
                item.setTranslation(fullItem.getTranslation());
            }
        }
        return item;
    }

    @Override
    public String formatTime(long duration) {
        return ListFormatter.formatDuration(duration);
    }

    @Override
    public String buildRemoteTitle(ActionBarActivity activity, Product2 product) {
        return ResourceHelper.getLocalizedString("oxf_shortcut_name");
    }

    @Override
    public String getWordText(final WordItem item) {
        return WordListStore.joinEncoded(item.getText(), item.getPathText(), item.getTranslation());
    }

    @Override
    public String buildSettingsHtml(final String name, final int fontSize) {
        final Resources resources = LaunchApplication.getAppResources();
        // The page is built once and cached, so the script name and getBaseFontSize() from the
        // first call stay in it; later calls only swap the $fs placeholder, for example fontSize
        // 120 gives font-size:120%.
        if (htmlCache == null) {
            htmlCache = "<html>" + "<head>" + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" + "<style>" + "html{-webkit-text-size-adjust:none;}"
                    + "body,div{margin:0;padding:0;offset:0;outline:0;}" + "body{font-size:" + getBaseFontSize() + "px;}" + "@font-face {"
                    + "font-family:'DejaVu Sans'; "
                    + "src:url('file:///android_asset/fonts/DejaVuSans.ttf'); "
                    + "font-weight:normal; "
                    + "font-style:normal; "
                    + "font-variant:normal;"
                    + "}"
                    + "body{"
                    + "font-size:" + getBaseFontSize() + "px;"
                    + "font-family:'DejaVu Sans';"
                    + "}"
                    + "</style>" + "<script>" + "window.onresize = function(e) { " + name + ".onresize(document.getElementById('c').scrollHeight); };"
                    + "window.onload = window.onresize;" + "</script>" + "</head>" + "<body>" + "<div id='c'><div style='font-size:$fs%;color:"
                    + resources.getString(R.string.colorP) + ";'>" + resources.getString(R.string.settings_example_text) + "</div></div>"
                    + "</body>" + "</html>";
        }
        // $fs is the placeholder for the text size
        return htmlCache.replaceAll("\\$fs", "" + fontSize);
    }

    @Override
    public String getSoundIconUrl(final String soundFile, final int size, final Context context) {
        String hackUrl = null;
        // Only the enUS and enUK sound names get the bundled red and blue icons; every other name
        // goes to the superclass.
        if (TextUtils.equals(soundFile, "enUS")) {
            hackUrl = "file:///android_asset/sound/sound_red";
        } else if (TextUtils.equals(soundFile, "enUK")) {
            hackUrl = "file:///android_asset/sound/sound_blue";
        }
        if (hackUrl != null) {
            // Support low res icons
            final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            final float density = displayMetrics.density;
            // The choice uses physical pixels: size 12 at density 1.5 is 18, at most 20, so the
            // _small.png variant is used; at density 2 it is 24 and the regular PNG is used.
            return (density * size <= 20 ? hackUrl + "_small" : hackUrl) + ".png";
        }
        return super.getSoundIconUrl(soundFile, size, context);
    }

    @Override
    public String getDefaultColor(final boolean favorite) {
        return "#808287";
    }

    @Override
    public Collection<? extends InputHandler> createSearchSources(final WordsActivity activity, final DictionaryManager2 dictionaryManager,
                                                                  final com.torvibex.dictionary.DictionaryStore holder) {
        // The LinkedList keeps insertion order, so the sources are returned as voice, pen reader,
        // clipboard.
        final LinkedList<InputHandler> handlers = new LinkedList<>();
        handlers.add(new VoiceInputHandler(activity, dictionaryManager));
        handlers.add(new PenReaderInputHandler(holder, activity, dictionaryManager));
        handlers.add(new ClipboardInputHandler(activity));
        return handlers;
    }

    @Override
    public void setupDemoMessage(final View container) {
        super.setupDemoMessage(container);
        final TextView titleView = (TextView) container.findViewById(R.id.title);
        final Product2 product = LaunchApplication.getCurrentProduct();
        // The title is set only when both the product and the title view exist, so the superclass
        // setup stands otherwise.
        if (product != null && titleView != null) {
            titleView.setText(product.getDisplayName(" "));
        }
    }

    @Override
    public void setupCatalogHeader(final ViewGroup header, final ActionBarActivity activity, final CatalogoFragment.Mode viewMode) {
        // The login button is added only to an empty header, in normal mode, with the drawer
        // enabled and no account available; the child-count test keeps repeated calls from adding
        // a second button.
        if (header.getChildCount() <= 0 && CatalogoFragment.Mode.NORMAL.equals(viewMode) && NavDrawerController.isDrawerEnabled()
                && !AccountManager.getInstance().isAvailable(activity)) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            // With a non-null root, inflate attaches the layout to header and returns header, so
            // the lookup below searches the whole header.
            final View loginBtn = inflater.inflate(R.layout.catalog_list_header_account_login, header);
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AccountManager.getInstance().createAccountDialog(activity).show();
                }
            };
            // The account dialog is created on each click instead of once up front.
            loginBtn.findViewById(R.id.account_login_catalog_header_btn).setOnClickListener(listener);
        }
    }

    @Override
    public void updateActionBarTitles(final ActionBarActivity activity, final Dictionary dictionary, final WordItem selectedItem) {
        // Article screens are left untouched; every other activity has its article panel set here.
        if (!(activity instanceof ArticleActivity)) {
            // The class test is exact, so subclasses of TranslationActivity and all tablets get an
            // empty panel through the else branch.
            if (!DeviceUtils.isTablet() && activity.getClass().equals(TranslationActivity.class)) {
                final JNIEngine.eWordListType currentListType = dictionary.getCurrentListInfo().getType();
                final EnumSet<JNIEngine.eWordListType> hiddenLists = EnumSet.of(JNIEngine.eWordListType.INTERACTIVE_INFO,
                        JNIEngine.eWordListType.ADDITIONAL_INFO, JNIEngine.eWordListType.POPUP_ARTICLES);
                // Info, additional and popup lists show no article on the phone panel; any other
                // list renders the selected item through the brand's article builder.
                if (hiddenLists.contains(currentListType)) {
                    activity.getArticlePanel().setHtml("");
                } else {
                    final String html = BrandSpecs.getInstance().buildArticleHtml(dictionary, activity, selectedItem);
                    activity.getArticlePanel().setHtml(html);
                }
            } else {
                activity.getArticlePanel().setHtml("");
            }
        }
    }

    @Override
    public void clearHistory(final ActionBarActivity activity, final HistoryStore store) {
        final Runnable callback = new Runnable() {
            @Override
            public void run() {
                store.clearAll();
            }
        };
        // The history is cleared only from the callback, that is after the user confirms the
        // dialog.
        DialogFactory.showYesNoDialog((FragmentActivity) activity,
                ResourceHelper.getLocalizedString("history_clear_dialog_msg_header"), ResourceHelper.getLocalizedString("history_clear_dialog_msg_all"), callback);
    }

    @Override
    public String getIvsMyText(Context ctx) {
        return ctx.getString(R.string.ivs_my);
    }

    @Override
    public void runAction(final ActionBarActivity activity, final Runnable action, final String soundFile) {
        // For the two English audio variants the action goes to FirstUseTips.show instead of being
        // run at once; any other sound name runs it directly.
        if (TextUtils.equals(soundFile, "enUS")) {
            final FirstUseFeature feature = FirstUseFeature.ARTICLE_AUDIO_AME;
            new FirstUseTips(feature).show(activity, action);
        } else if (TextUtils.equals(soundFile, "enUK")) {
            final FirstUseFeature feature = FirstUseFeature.ARTICLE_AUDIO_BRE;
            new FirstUseTips(feature).show(activity, action);
        } else {
            action.run();
        }
    }

    @Override
    public void applyStyle(final ProductPanel.BuyPanel panel) {
        panel.setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    public void setupShareActivity(ShareActivity activity, Dictionary dictionary, ShareTranslationFragment fragment) {
        activity.getArticlePanel().setHtml("");
        if (!DeviceUtils.isTablet() && fragment != null) {
            fragment.updateDictionary(dictionary);
        }
    }

    @Override
    public void setupActionBar(final Dictionary dictionary, final ActionBar actionBar, final ActionBarActivity activity) {
        actionBar.setTitle("");
    }

    @Override
    public void bindHistoryItem(ItemViewHolder viewHolder, WordItem item, Context context, final DictionaryManager2 dictionaryManager, final WordItemListener listener, CharSequence swapSearchTypeString,
                             CharSequence highlightedText) {
        JNIEngine.FullTextSearchType searchTypeParam = dictionaryManager.getCurrentDictionary().getEngine().getListInfo(item.getListId()).getFullTextType();
        // Headword full-text results use the label colour and other search types the misc colour;
        // the undefined type is then reset to the label colour below.
        int textColorResourceId = searchTypeParam.equals(JNIEngine.FullTextSearchType.FullTextSearchHeadword) ? R.color.words_list_label_color : R.color.words_list_misc_color;
        if (searchTypeParam.equals(JNIEngine.FullTextSearchType.FullTextSearchUndefined)) {
            textColorResourceId = R.color.words_list_label_color;
        }
        viewHolder.textView.setTextColor(LaunchApplication.getAppResources().getColor(textColorResourceId));
        viewHolder.style = item.getListId();
        viewHolder.translation = item.getLangPair();
        viewHolder.text2View.setVisibility(View.VISIBLE);
        viewHolder.text2View.setText(highlightedText);
        viewHolder.clickMode = item.getClickMode();
        bindFavoriteState(item, viewHolder);

        // The sound click is bound only when the item's language pair maps to an installed
        // dictionary index.
        final Integer dict = dictionaryManager.getDictionaries().getIndexForLangPair(item.getLangPair());
        if (dict != null) {
            viewHolder.bindSoundClick(listener, item);
        }

        // With a swap string, the title shows it and text2View keeps the highlighted text; without
        // one, both secondary views are hidden and the title shows the highlighted text, or the
        // plain item text when that is null.
        if (swapSearchTypeString != null) {
            viewHolder.textView.setText(swapSearchTypeString);
        } else {
            viewHolder.text2View.setVisibility(View.GONE);
            viewHolder.text3View.setVisibility(View.GONE);
            if (highlightedText != null) {
                viewHolder.textView.setText(highlightedText);
            } else {
                viewHolder.textView.setText(item.getText());
            }
        }

    }

    /**
     * These class names must match the ones chosen in appendSoundImage. Each active class only
     * swaps the image, with a faster transition.
     */
    @Override
    public void appendStyles(final HtmlBuilder builder) {
        builder.appendString("\n");
        builder.appendString(".oxf_audio_br_regular { display: inline-block; margin: 3px; background-size: cover; transition: 1s; background-repeat: no-repeat; background-image: url('file:///android_asset/sound/sound_blue.png'); }\n");
        builder.appendString(".oxf_audio_br_active { transition: 0.1s; background-repeat: no-repeat; background-image: url('file:///android_asset/sound/sound_blue_active.png'); }\n");
        builder.appendString(".oxf_audio_am_regular { display: inline-block; margin: 3px; background-size: cover; transition: 1s; background-repeat: no-repeat; background-image: url('file:///android_asset/sound/sound_red.png'); }\n");
        builder.appendString(".oxf_audio_am_active { transition: 0.1s; background-repeat: no-repeat; background-image: url('file:///android_asset/sound/sound_red_active.png'); }\n");
    }

    @Override
    public void appendSoundImage(HtmlBuilder builder, SoundBlock2 soundBlock2, String soundLink, int height, int width) {
        final String classNormal, classActive;
        // enUS maps to the American classes; every other language, including enUK or null, gets
        // the British ones, matching the class names in appendStyles.
        if (TextUtils.equals(soundBlock2.language, "enUS")) {
            classNormal = "oxf_audio_am_regular";
            classActive = "oxf_audio_am_active";
        } else {
            classNormal = "oxf_audio_br_regular";
            classActive = "oxf_audio_br_active";
        }

        // Height and width are given in CSS pixels inline, so the background-size: cover rule
        // scales the icon to fit.
        builder.appendString("<div class=\"" + classNormal + "\" style=\" height: " + height + "px; width: " + width + "px;\"");
        // stopPropagation keeps the tap from reaching enclosing handlers; the page then navigates
        // to the sound link and calls animateSound to swap in the active class.
        builder.appendString(" onclick=\"arguments[0].stopPropagation(); window.location='");
        builder.appendString(soundLink);
        builder.appendString("'; animateSound(this, '" + classActive + "', '" + soundLink + "');\"></div>");
    }

    public boolean shouldShowTitle(final ActionBarActivity activity, final boolean searchAvailable) {
        return false;
    }

    @Override
    public boolean isUiElementVisible(final SoundBlock block, WordItem item, DictionaryManager2 dictionaryManager) {
        // A sound block is shown only when it has a non-empty name that SoundBlock classes as a
        // pronunciation control.
        return !TextUtils.isEmpty(block.soundName) && SoundBlock.isPronunciationControl(block.soundName);
    }

    /** The pronunciation controls shown above record the user's voice and play it back. */
    @Override
    public boolean isRecordingEnabled() {
        return true;
    }

    @Override
    public boolean isVoicePlayerEnabled() {
        return true;
    }

    /** A sound of a dictionary not on the device plays from the online-sound server. */
    @Override
    public boolean isExternalSoundSupported() {
        return true;
    }

    @Override
    public boolean isSearchAllowed() {
        return false;
    }

    @Override
    public AccountManager createAccountManager() {
        return new EacLoginDialogController();
    }

    @Override
    public Map<String, String> getProductIdsByBarcode() {
        // The map is filled and filtered only once; the null check makes later calls return the
        // same cached instance.
        if (null == predefinedIdMap) {
            predefinedIdMap = new HashMap<>();
            predefinedIdMap.put("8ef89b2f-cda0-40c3-ae54-2702f0eddcd1", "12996");

            predefinedIdMap.put("a553bb79-d7ed-4279-97da-978314f6cf82", "12962");
            predefinedIdMap.put("d200621b-ffde-4c1f-9fee-d7c3e3f76c6b", "12961");
            predefinedIdMap.put("c91f4388-1568-4c88-a94a-206ff6892476", "12969");

            predefinedIdMap.put("7b8b42d7-510b-4fe7-8825-cc636de8037e", "12990");
            predefinedIdMap.put("06324174-8964-4bdf-8908-e31bc931311f", "12994");
            predefinedIdMap.put("9ee37b30-e0de-11e8-adc6-25162faa7f6d", "13144");

            // Keep only the entries whose product is among the known products.
            Map<String, String> prodIdMapCopy = new HashMap<>(predefinedIdMap);
            // Removal is done on predefinedIdMap while the loop walks a copy of its keys, so the
            // iteration never sees the map it changes.
            LinkedList<Product2> products = AppSettings.getInstance().getProducts();
            for (String prodId : prodIdMapCopy.keySet()) {
                boolean prodIdFound = false;
                for (Product2 prodVersion : products) {
                    // The OR keeps scanning all products once a match is found; an entry survives
                    // if any product has the mapped id, and an empty product list removes every
                    // entry.
                    prodIdFound |= prodIdMapCopy.get(prodId).equals(prodVersion.id);
                }
                if (!prodIdFound) {
                    predefinedIdMap.remove(prodId);
                }
            }
        }
        return predefinedIdMap;
    }

    @Override
    public boolean isDrawerVisible() {
        return true;
    }

    public String getBackgroundStyle() {
        if (DeviceUtils.isTablet()) {
            return ("transparent; margin-top:0px;");
        } else {
            return ("");
        }
    }

    @Override
    public FavoritesActivity.SortOrder[] getFavoritesSortOptions() {
        return new FavoritesActivity.SortOrder[] { FavoritesActivity.SortOrder.ALPHABET_SORT_ASC, FavoritesActivity.SortOrder.DATE_SORT_DESC };
    }

    @Override
    public String getCurrentProductName() {
        String prodName = "";
        try {
            String productId = LaunchApplication.getCurrentProduct().id;
            // Any exception while reading the current product, including a null product, leaves
            // the name empty.
            if ("12962".equals(productId)) {
                prodName = "Diccionario Oxford Pocket";
            } else if ("12961".equals(productId)) {
                prodName = "Dicionário Oxford Escolar";
            } else if ("12969".equals(productId)) {
                prodName = "Oxford Klausur-Wörterbuch";
            }
        } catch (Exception e) {
            // NOP
        }
        return prodName;
    }

    @Override
    public LinkedHashMap<FolderPicker.FolderSelector.SelectionMode, String> getAddFolderOptions() {
        // LinkedHashMap keeps the save-to-current-level option ahead of create-folder in the order
        // the picker shows them.
        LinkedHashMap<FolderPicker.FolderSelector.SelectionMode, String> options = new LinkedHashMap<>(2);
        options.put(FolderPicker.FolderSelector.SelectionMode.SAVE_TO_CURRENT_LEVEL, ResourceHelper.getString(R.string.root_folder));
        options.put(FolderPicker.FolderSelector.SelectionMode.CREATE_FOLDER, ResourceHelper.getString(R.string.add_folder));

        return options;
    }

    @Override
    public IntentReceiver createIntentReceiver() {
        return new IntentReceiver() {
            private void setInitialized(boolean value) {
                // apply writes asynchronously, so a read made right after may still see the old
                // value.
                getPrefs().edit().putBoolean("pacrephan", value).apply();
            }

            private boolean isInitialized() {
                return getPrefs().getBoolean("pacrephan", false);
            }

            private void clearInitFlags() {
                final SharedPreferences prefs = getPrefs();
                // Every key with the ALREADY_INITIALIZED prefix is removed, one per product id, so
                // isInitialized then reports false for all products.
                for (String key : prefs.getAll().keySet()) {
                    if (key.startsWith("ALREADY_INITIALIZED")) {
                        prefs.edit().remove(key).apply();
                    }
                }
            }

            private SharedPreferences getPrefs() {
                return LaunchApplication.getInstance().getSharedPreferences("INIT_FAVS_PREFS", Context.MODE_PRIVATE);
            }

            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                // Within this receiver only true is ever written to the pacrephan flag, so the
                // flags are cleared on the first package replacement only and later ones leave
                // them alone.
                if ((Intent.ACTION_MY_PACKAGE_REPLACED).equals(action) && !isInitialized()) {
                    clearInitFlags();
                    setInitialized(true);
                }
            }
        };
    }

    public boolean isTopBarEnabled() {
        return true;
    }

    public boolean isBottomBarEnabled() {
        return true;
    }

    public boolean isFooterEnabled() {
        return true;
    }

    @Override
    public String getTextColor() {
        return "#f0f0f2";
    }

    @Override
    public boolean isSwipeEnabled() {
        return true;
    }

    @Override
    public boolean isFullVersion() {
        return !LaunchApplication.isDemoMode();
    }

    @Override
    public EnumSet<SettingsFragment.SettingsFeature> getSettingsFeatures() {
        final EnumSet<SettingsFragment.SettingsFeature> features = EnumSet.of(SettingsFragment.SettingsFeature.HIGHLIGHT);
        if (FeatureFlags.getFlags().contains(FeatureFlags.FeatureFlag.SHOW_SETTINGS)) {
            features.add(SettingsFragment.SettingsFeature.GA_ADJUSTMENT);
            features.add(SettingsFragment.SettingsFeature.PRIVACY_POLICY_AFTER_GA_ADJUSTMENT);
        }
        return features;
    }

    @Override
    public HostCallbacks createHostCallbacks(final Context context, final Dictionary dictionary) {
        return new FavouritesInitializer(context, dictionary) {
            @Override
            protected boolean runRequest(final FavouritesInitializer.ItemRequest request) {
                // A request with a word adds that word to its folder; a request without one
                // ensures the named folder exists, creating it only when hasFolder reports it
                // missing.
                boolean success = false;
                try {
                    if (request.word != null) {
                        success = store.addWordToFolder(request.word, request.folder);
                    } else {
                        success = store.hasFolder(request.folderName, request.folder);
                        if (!success) {
                            success = store.createFolder(request.folderName, request.folder);
                        }
                    }
                } catch (final Exception e) {
                    // Any store failure is printed and reported as false, so one bad request does
                    // not stop the parse.
                    e.printStackTrace();
                    success = false;
                }
                return success;
            }
        };
    }

    @Override
    public WordItem resolveEntry(final DictionaryManager2 dictionaryManager, final WordItem item) {
        WordItem toOpen = item;
        // A null item or one from another list type falls through to the superclass.
        if (toOpen != null && (JNIEngine.eWordListType.ADDITIONAL_INFO.equals(toOpen.getListType())
                || JNIEngine.eWordListType.POPUP_ARTICLES.equals(toOpen.getListType()))) {
            final Dictionary dict = dictionaryManager.getCurrentDictionary();
            // For additional-info and popup entries, the list is selected on the current
            // dictionary and the locale dictionary is chosen; the item itself is returned
            // unchanged.
            dict.selectList(toOpen.getListId());
            DictionaryUtils.selectLocaleDictionary(dict, dictionaryManager.getDictionaries());
        } else {
            toOpen = super.resolveEntry(dictionaryManager, item);
        }
        return toOpen;
    }

    @Override
    public String getFindDictionaryText() {
        return ResourceHelper.getLocalizedString("drawer_item_catalog");
    }

    @Override
    public String getProductHtmlName(final Product2 product) {
        String description = "";
        String productId = product.id;
        if ("12962".equals(productId)) {
            description = "Diccionario Oxford Pocket para estudiantes de inglés";
        } else if ("12961".equals(productId)) {
            description = "Dicionário Oxford Escolar para estudantes brasileiros de inglês";
        } else if ("12969".equals(productId)) {
            description = "Oxford Klausur-Wörterbuch";
        }
        return description;
    }

    @Override
    public FavouriteList getSettingsHelper() {
        // Each branch reads the current product again; ids without a list here, such as 12990,
        // which does have a seed file, use the superclass helper.
        if ("12961".equals(LaunchApplication.getCurrentProduct().id)) {
            return escolarFavourites;
        } else if ("12962".equals(LaunchApplication.getCurrentProduct().id)) {
            return pocketFavourites;
        } else if ("12994".equals(LaunchApplication.getCurrentProduct().id)) {
            return catalanFavourites;
        } else if ("12996".equals(LaunchApplication.getCurrentProduct().id)) {
            return worldFavourites;
        } else if ("13144".equals(LaunchApplication.getCurrentProduct().id)) {
            return indonesianFavourites;
        } else {
            return super.getSettingsHelper();
        }
    }

    @Override
    protected Dictionary getDefaultDictionary() {
        Dictionary dictionary = null;
        // With no seed asset for the current product, null is returned and no engine is opened.
        if (!TextUtils.isEmpty(getFavouritesAssetPath(LaunchApplication.getCurrentProduct()))) {
            final Product2 product = LaunchApplication.getCurrentProduct();
            final LaunchApplication appContext = LaunchApplication.getInstance();
            final JNIEngine engine = new JNIEngine();
            try {
                // Both a false result and a thrown exception end in an IllegalStateException
                // naming the current base, with the cause attached.
                if (!Installer.openEngine(appContext, LaunchApplication.getCurrentProduct(), true, null, engine)) {
                    throw new IllegalStateException();
                }
            } catch (final Exception e) {
                throw new IllegalStateException("Cant open word base : " + LaunchApplication.getCurrentBase(), e);
            }

            final com.evrivo.core.AppSettings settings;
            // Only predefined products get loaded AppSettings. For all others the dictionary
            // is built with a null store.
            if (Installer.isPredefinedProduct(product)) {
                // load runs before getConfig is read below, so the dictionary receives the loaded
                // configuration.
                settings = new com.evrivo.core.AppSettings(appContext, product);
                settings.load();
            } else {
                settings = null;
            }
            // The name prefix plus product id gives each seeded product its own dictionary name,
            // for example predefined_fav_12961.
            dictionary = new Dictionary(appContext, engine, settings == null ? null : settings.getConfig(), null, "predefined_fav_" + product.id);
        }
        return dictionary;
    }

    @Override
    public boolean isEnabledInit() {
        return false;
    }

    public boolean isVisibleMenu() {
        return true;
    }

    @Override
    public ProductType getInfoItemType() {
        return ProductType.INFO_ACKNOWLEDGEMENTS;
    }

    public boolean isTabbed() {
        return false;
    }

    public boolean isDefaultOn() {
        return false;
    }

    public void cancelLoading() {
        // Runs only while the current product's thread is alive, so get below returns a non-null
        // thread.
        if (isLoading()) {
            String productId = clearCachedNotes();

            Thread thread = loaderThreads.get(productId);
            thread.interrupt();

            // The entry is set to null rather than removed, and isLoading treats a null thread as
            // not loading.
            loaderThreads.put(productId, null);
        }
    }

    @Override
    public int getDefaultIndex() {
        return 2;
    }

    public boolean isLegacyLayout() {
        return false;
    }

    public boolean isCollapsible() {
        return true;
    }

    public boolean isExpandable() {
        return true;
    }

    @Override
    public int getColumnCount() {
        return 4;
    }

    @Override
    public boolean isDefaultDisabled() {
        return true;
    }

    @Override
    public boolean isRestricted() {
        // Tied to isDefaultDisabled, so overriding that method changes this result too.
        return isDefaultDisabled();
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public int getBaseDimension() {
        return 101;
    }

    @Override
    public int getSmallSize() {
        return 16;
    }

    @Override
    public BrandSpecs.ViewSizing getViewSizing(final View view) {
        // Width is always 84 percent of the view; height is 70 percent in landscape and 60 percent
        // otherwise, for example a 1000 by 1600 portrait view gives 840 by 960.
        final Configuration configuration = view.getContext().getResources().getConfiguration();
        final boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;

        final int width = (int) (0.84 * view.getWidth());
        final double factor = landscape ? 0.7 : 0.6;
        final int height = (int) (factor * view.getHeight());
        return new ViewSizing(false, width, height);
    }

    @Override
    public String getAcknowledgementsTitle(final Context context) {
        return ResourceHelper.getLocalizedString("drawer_acknowledgements");
    }

    @Override
    public String decorateTitle(final String title) {
        // Each space becomes a line break, so "Word List" is shown as "Word" over "List".
        return title.replace(" ", "\n");
    }

    public boolean hasExtraLinks() {
        return false;
    }

    @Override
    public boolean isShareEnabled() {
        return false;
    }

    @Override
    public boolean isLoading() {
        // A finished thread stays in the map, so isAlive is checked as well as non-null.
        String productId = clearCachedNotes();
        Thread thread = loaderThreads.get(productId);
        return thread != null && thread.isAlive();
    }

    public boolean isInitialized() {
        String productId = clearCachedNotes();
        // Uses the same preference file and key prefix that the IntentReceiver clears, with the id
        // from clearCachedNotes appended.
        return LaunchApplication.getInstance().getSharedPreferences("INIT_FAVS_PREFS", Context.MODE_PRIVATE).getBoolean("ALREADY_INITIALIZED" + productId, false);
    }

    @Override
    public boolean isSoundEnabled() {
        return false;
    }

    @Override
    public String getHighlightColorHex() {
        return "#fff37e";
    }

    @Override
    public boolean isFlashcardsEnabled() {
        return false;
    }

    @Override
    public boolean canPracticePronunciation(final WordItem item) {
        // Practice needs at least one audio link and English as the first language of the item's
        // pair.
        return (item.getAudioLinks() != null && !item.getAudioLinks().isEmpty() && LanguageSettings.English == item.getLangPair().getFirst());
    }

    @Override
    public boolean isEnabledA() {
        return false;
    }

    @Override
    public FlagSwitchFactory createIconProvider() {
        return new FlagSwitchFactory() {

            @Override
            public DrawableKind getKind() {
                // The only override marks the icons as custom views in the action bar; everything
                // else comes from FlagSwitchFactory.
                return DrawableKind.AB_CUSTOM_VIEW;
            }
        };
    }

    public boolean isSearchEnabled() {
        return true;
    }

    @Override
    public void loadFavourites(Context context) {
        // The seed path is looked up again here; products without one never start a loader.
        final String assetPath = getFavouritesAssetPath(LaunchApplication.getCurrentProduct());
        if (!(TextUtils.isEmpty(assetPath))) {
            // Seeding is skipped once the product is flagged initialized or while its thread is
            // still alive, so two loaders for the same id are not started from here.
            if (!isInitialized() && !isLoading()) {
                // The dictionary is opened on the calling thread; a failure throws
                // IllegalStateException before any thread starts.
                final Dictionary dictionary = getDefaultDictionary();
                final Context appContext = context;
                // Callbacks are built through the brand singleton, so whichever BrandSpecs is
                // installed supplies the FavouritesInitializer that the parser feeds.
                final BrandSpecs.HostCallbacks callbacks = BrandSpecs.getInstance().createHostCallbacks(appContext, dictionary);

                final Thread thread = new Thread() {
                    @Override
                    public void run() {
                        // The store's transaction belongs to the thread that writes and ends it.
                        callbacks.beginInit();
                        // The start time is taken after beginInit, so the logged time covers
                        // reading and parsing only.
                        final long start = System.currentTimeMillis();
                        final Context context = callbacks.getContext();
                        final Dictionary dictionary = callbacks.getDictionary();
                        InputStream inputStream = null;
                        try {
                            // ACCESS_STREAMING reads the asset as a stream instead of loading it
                            // whole.
                            inputStream = context.getAssets().open(assetPath, AssetManager.ACCESS_STREAMING);
                            final SAXParserFactory factory = SAXParserFactory.newInstance();
                            final SAXParser parser = factory.newSAXParser();
                            // The SAX parser pushes each element to the EnglishLoader, which turns
                            // them into requests for the callbacks; any parse or IO error lands in
                            // the catch.
                            parser.parse(inputStream, createParseHandler(callbacks, dictionary));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // The finally block runs before this return. The dictionary and stream
                            // are already closed when finishInit(false) is called, and finishInit(true) is
                            // never reached on this path.
                            callbacks.finishInit(false);
                            return;
                        } finally {
                            // Runs on both the success and failure paths, so the dictionary opened
                            // by getDefaultDictionary is closed by this worker thread in every
                            // case.
                            callbacks.getDictionary().closeDictionary();
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (Exception e) {
                                    // Empty block for checkstyle.
                                }
                            }
                        }
                        // Reached only after a clean parse, and after the dictionary and stream
                        // are closed.
                        callbacks.finishInit(true);
                        // Integer division rounds down to whole seconds, for example 2500 ms logs
                        // as 2s.
                        final long elapsed = (System.currentTimeMillis() - start) / 1000L;
                        Log.d("shdd", hashCode() + "|" + "\tEND load favourites" + " elapsed:" + elapsed + "s");
                    }
                };

                // The thread is stored before start, so isLoading reports true as soon as this
                // method returns.
                String productId = clearCachedNotes();
                loaderThreads.put(productId, thread);
                thread.start();
            }
        }
    }
}
