/*
 * Holds the per-brand configuration as one lazily built object. Its concrete class is chosen from
 * the brand name stored in AppSettings. Callers ask it for flags, texts, resource ids, HTML
 * fragments, list-row bindings and dialogs, and this base class supplies the defaults. Many
 * methods return constants. Others read AppSettings, the LaunchApplication session or a passed
 * Dictionary, and several of those select other word lists or paths on that dictionary and put the
 * previous position back before returning. Instance state is a set of caches filled on first use
 * (notes per language, settings HTML, list item height, theme selector, space range, shortcut
 * permission), plus the phrasebook flag set by updatePhrasebookState. The static initializer fills
 * the part-of-speech table and then parses the highlight colour through getInstance, so loading
 * the class already creates the brand object.
 */
package com.evrivo.branding;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.CatalogoActivity;
import com.torvibex.container.CatalogoFragment;
import com.torvibex.container.FontProvider;
import com.torvibex.container.HelpActivity;
import com.torvibex.container.SettingsFragment;
import com.torvibex.container.Utils;
import com.torvibex.container.WissenwertesActivity;
import com.torvibex.container.flashcard.ui.FCMainActivity;
import com.torvibex.container.flashcard.ui.FCMainFragment;
import com.torvibex.container.flashcard.ui.FCSettingsFragment;
import com.torvibex.dictionary.AboutActivity;
import com.torvibex.dictionary.FavoritesActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.ShareActivity;
import com.torvibex.dictionary.ShareTranslationFragment;
import com.torvibex.dictionary.TranslationFragment;
import com.torvibex.dictionary.TranslationMorphoActivity;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.dictionary.WordsFragment;
import com.torvibex.dictionary.WordsFragmentDictionary;
import com.torvibex.dictionary.WordsFragmentPhrasebook;
import com.evrivo.branding.wordsfragments.WordsFragmentGrammar;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.translation.SldStyleInfo;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingFormatArgumentException;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrandSpecs {
    /**
     * The single brand object, created by getInstance on its first call and not replaced anywhere
     * here; resetInstance only drops its cached notes.
     */
    private static BrandSpecs instance;
    /**
     * Set by createBrandSpecs from the brand name in AppSettings, even when the switch falls
     * through to the plain BrandSpecs defaults.
     */
    private static com.evrivo.core.brand.Brand brandType;
    /**
     * Maps an English part-of-speech name to the abbreviations that count as it.
     * getPosTranslations returns null for any name not put here, for example "Pronoun".
     */
    private static final HashMap<String, List<String>> posTranslations = new HashMap<>();
    /**
     * Colour for search-hit highlighting, parsed once during class initialisation from the brand
     * instance's getHighlightColorHex; because it is static and final, later changes to that
     * method's result have no effect.
     */
    private static final int highlightColor;
    /**
     * Cache for getThemes: null until the first call builds the selector, after which the same
     * object is returned.
     */
    com.torvibex.container.ThemeSelector theme;
    /**
     * Settings preview page built by the first buildSettingsHtml call with its $fs placeholders
     * still in place; the callback name and base font size of that first call stay baked in.
     */
    String htmlCache;
    /**
     * Pairs the language the entries were built for with the unmodifiable entry list;
     * getWissenwertesEntries reuses it only while LanguageSettings.current() returns that same
     * constant.
     */
    private Pair<com.evrivo.core.LanguageSettings, List<WissenwertesActivity.Entry>> cachedNotes;
    /**
     * Boxed so that null means not yet checked; createWordsMenu asks for the launcher shortcut
     * permission once and reuses the answer for the life of this instance.
     */
    private Boolean shortcutPermission;
    /**
     * Written only by updatePhrasebookState; until that runs it is false, so isProductTypeEnabled
     * rejects PHRASEBOOK.
     */
    private boolean phrasebookAllowed;
    private final com.evrivo.branding.config.ExtraSettings extraSettings = new com.evrivo.branding.config.ExtraSettings();
    /**
     * Null until getListItemHeight runs; after that, -1 means the theme gave no usable dimension.
     */
    private Integer listItemHeight = null;
    /**
     * Sorted set that getHiddenBlocks hands out directly, so callers read and change this
     * instance's own set.
     */
    private final Set<Integer> hiddenBlocks = new TreeSet<>();
    /**
     * One (1, 1) pair created on first use and shared by every getSpaceRange call.
     */
    private Pair<Integer, Integer> pairCache = null;
    /**
     * One list per brand instance, handed out by getSettingsHelper.
     */
    private final com.evrivo.branding.favourites.FavouriteList favouriteList = new com.evrivo.branding.favourites.FavouriteList();

    static {
        // Verb accepts both combined and single transitivity markers, so an entry tagged "vt, vi"
        // and one tagged "vt" both count as Verb; the other four names map to exactly one
        // abbreviation each.
        posTranslations.put("Verb",
                Arrays.asList(new String[]{"vi, vt", "vi", "vt", "vt, vi", "vt, vi, aux vb", "aux vb", "vr", "vpr"}));
        posTranslations.put("Noun", Collections.singletonList("n"));
        posTranslations.put("Adverb", Collections.singletonList("adv"));
        posTranslations.put("Adjective", Collections.singletonList("adj"));
        posTranslations.put("Interjection", Collections.singletonList("interj"));
        // Runs after the table is filled. Calling getInstance inside class initialisation creates
        // the brand object at that point, so the colour comes from whichever subclass
        // createBrandSpecs picked.
        highlightColor = Color.parseColor(getInstance().getHighlightColorHex());
    }

    /**
     * Returns a new builder holding note, then separator, then suffix. applySpans depends on the
     * suffix being the last suffix.length() characters of the result.
     */
    private Spannable appendLabel(CharSequence note, String suffix, String separator) {
        return new SpannableStringBuilder(note).append(separator).append(suffix);
    }

    /**
     * Walks every product AppSettings knows and keeps those that are enabled, available,
     * compatible with the device according to ProductUtils, and whose configured type is one of
     * the given types; the result keeps the order of getAllProducts.
     */
    private LinkedList<com.torvibex.container.catalog.Product2> getProductsOfType(
            com.evrivo.core.DictionaryManager2.ProductType... types) {
        LinkedList<com.torvibex.container.catalog.Product2> products = new LinkedList<>();
        for (com.torvibex.container.catalog.Product2 product : com.torvibex.container.catalog.AppSettings.getInstance()
                .getAllProducts()) {
            if (product.isEnabled() && product.isAvailable() && com.torvibex.container.ProductUtils.isCompatible(product)
                    && com.evrivo.core.DictionaryManager2.ProductType.fromConfig(product).isOneOf(types)) {
                products.add(product);
            }
        }
        return products;
    }

    /**
     * Compares trimmed words with the dictionary's own compareWords, so its collation rules decide
     * equality. Any null item or null word gives false, which is what stops getFollowingItems at a
     * missing row.
     */
    private boolean isSameWord(Dictionary dict, WordItem item1, WordItem item2) {
        return item1 != null && item2 != null && item1.getWord() != null && item2.getWord() != null
                && dict.compareWords(item1.getWord().trim(), item2.getWord().trim()) == 0;
    }

    /**
     * Reads the item's text in the UI language. An offset of -1 means that text is itself a
     * language code; otherwise the offset, passed through DictionaryUtils.swapByteOrder, is looked
     * up as a language id. The language's resourceName and the raw text are then handed to
     * ResourceHelper.getText.
     */
    private static CharSequence getTitleLabel(Context context, com.evrivo.errors.TextProvider info) {
        String dictionaryTitle = info.getText(com.evrivo.core.LanguageSettings.getUiLanguageId(context), 0);
        return com.torvibex.container.layout.ResourceHelper.getText((info.getOffset() == -1
                ? com.evrivo.core.LanguageSettings.fromCode(dictionaryTitle)
                : com.evrivo.core.LanguageSettings.fromId(com.torvibex.container.layout.DictionaryUtils.swapByteOrder(
                info.getOffset()))).resourceName, dictionaryTitle);
    }

    /**
     * Returns second only when it adds something: null, or equal to first, gives "". For example
     * ("run", "run") gives "" and ("run", "ran") gives "ran".
     */
    private String diffOrEmpty(String first, String second) {
        return second == null || TextUtils.equals(first, second) ? "" : second;
    }

    /**
     * Seventeen slots, the same size as newIntArray, so the states and changed arrays of a
     * SwitchBlockState line up index for index.
     */
    private static boolean[] newBoolArray(boolean val) {
        boolean[] arr = new boolean[17];
        Arrays.fill(arr, val);
        return arr;
    }

    /**
     * Seventeen copies of val; parseSwitchState fills every switch target with the same state this
     * way, for example all 1 when everything is to be hidden.
     */
    static int[] newIntArray(int val) {
        int[] arr = new int[17];
        Arrays.fill(arr, val);
        return arr;
    }

    /**
     * Forces getWissenwertesEntries to rebuild its entries on its next call.
     */
    private void clearCachedNotes() {
        cachedNotes = null;
    }

    /**
     * Maps the brand enum to its configuration class. Several brand constants share one class, and
     * any constant without a case gets the plain BrandSpecs defaults. The result is not stored
     * here; getInstance does that.
     */
    private static BrandSpecs createBrandSpecs() {
        brandType = com.evrivo.core.brand.Brand.fromName(
                com.torvibex.container.catalog.AppSettings.getInstance().getBrand());
        BrandSpecs brandSpecs;
        // A null brandType would make this enum switch throw NullPointerException, so
        // Brand.fromName must return a constant.
        switch (brandType) {
            case DUDEN:
                brandSpecs = new GermanReferenceSpecs();
                break;
            case WAHRIG:
                brandSpecs = new GermanUsageSpecs();
                break;
            case LANGENSCHEIDT:
            case BERLITZ:
            case MONDADORI:
                brandSpecs = new BilingualPublisherSpecs();
                break;
            case PONS:
                brandSpecs = new PublisherBranding();
                break;
            case PONS_ST:
                brandSpecs = new StandardBranding();
                break;
            case PONS_GE:
                brandSpecs = new BilingualGeneralSpecs();
                break;
            case CAMBRIDGE:
                brandSpecs = new LearnerSpecs();
                break;
            case CAMBRIDGE_RU_PL_TR:
                brandSpecs = new LearnerTranslatedSpecs();
                break;
            case REDHOUSE:
                brandSpecs = new TurkishSpecs();
                break;
            case OLDAE:
                brandSpecs = new AmericanLearnerSpecs();
                break;
            case DROFA:
            case ZORKO_CANESTRI:
                brandSpecs = new SchoolSpecs();
                break;
            case OLT:
                brandSpecs = new LearnerThesaurusSpecs();
                break;
            case VAN_DALE:
                brandSpecs = new DutchSpecs();
                break;
            case OXFORD_GRAMMAR:
                brandSpecs = new GrammarSpecs();
                break;
            case KUZNETSOV:
                brandSpecs = new RussianExplanatorySpecs();
                break;
            case EVRIVO:
                brandSpecs = new DefaultDictionarySpecs();
                break;
            case EVRIVO_PHRASEBOOK:
                brandSpecs = new DefaultPhrasebookSpecs();
                break;
            case INSIGHT_GUIDES:
                brandSpecs = new PhrasebookBranding();
                break;
            case MYJMK:
                brandSpecs = new PortalSpecs();
                break;
            case OALD9:
                brandSpecs = new AdvancedLearnerSpecs();
                break;
            case KOSCIUSZKO:
                brandSpecs = new PolishSpecs();
                break;
            case PONS_PICTURE_DICTIONARY:
                brandSpecs = new PictureDictionarySpecs();
                break;
            case ECOVIT_KIADO:
                brandSpecs = new HungarianSpecs();
                break;
            case LANGENSCHEIDT_PICTURE_TALK:
                brandSpecs = new PictureTalkSpecs();
                break;
            case LANGENSCHEIDT_PHRASEBOOKS:
                brandSpecs = new PhrasebookSpecs();
                break;
            case VAN_DALE_GROTE:
                brandSpecs = new DirectionBranding();
                break;
            case SLOVARI_XXI_VEKA:
                brandSpecs = new RussianModernSpecs();
                break;
            case COLLOCATIONS:
                brandSpecs = new CollocationsSpecs();
                break;
            case MALAYIN:
                brandSpecs = new MultilingualSpecs();
                break;
            case LIBRAIRIE_ORIENTALE:
                brandSpecs = new FrenchArabicSpecs();
                break;
            case KDICTIONARIES:
                brandSpecs = new FontBranding();
                break;
            case BERLITZ_PHRASEBOOKS:
                brandSpecs = new TravelPhrasebookSpecs();
                break;
            case VAN_DALE_PD:
                brandSpecs = new DutchPictureSpecs();
                break;
            case OXFORD_BILINGUAL:
                brandSpecs = new FavouritesBrandingHook();
                break;
            case PEU:
                brandSpecs = new PeuBranding();
                break;
            case ZANICHELLI:
                brandSpecs = new ItalianSpecs();
                break;
            case ROUGH_GUIDES:
                brandSpecs = new TravelPhrasesSpecs();
                break;
            default:
                brandSpecs = new BrandSpecs();
                break;
        }
        return brandSpecs;
    }

    /**
     * A paid build with an open session always gets true. Otherwise only an ActionBarActivity that
     * is not a CONTAINER-kind activity, while a current product exists, keeps true; any other
     * context gives false.
     */
    private boolean isActionBarMode(Context context) {
        boolean ret = true;
        if (!com.torvibex.container.catalog.AppSettings.getInstance().isPaid()
                || !LaunchApplication.getInstance().isSessionOpen()) {
            if (context instanceof ActionBarActivity) {
                if (((ActionBarActivity) context).getActivityKind() == ActionBarActivity.ActivityKind.CONTAINER
                        || LaunchApplication.getCurrentProduct() == null) {
                    ret = false;
                }
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Keeps the same brand object and only forgets the notes cache, so the next
     * getWissenwertesEntries rebuilds them.
     */
    public static void resetInstance() {
        if (instance != null) {
            instance.clearCachedNotes();
        }
    }

    /**
     * Not synchronized. The static initializer already calls it, so the creating branch runs
     * during class initialisation, which the JVM runs once under its own lock.
     */
    public static BrandSpecs getInstance() {
        if (instance == null) {
            instance = createBrandSpecs();
        }
        return instance;
    }

    public String getFavouritesMinusIcon() {
        return "file:///android_asset/favourites/favourites_minus.png";
    }

    public Boolean isCustomBrand() {
        return false;
    }

    /**
     * Read by bindFavoriteState: with false, no row ever shows the favourite icon.
     */
    boolean isLocalSearchEnabled() {
        return true;
    }

    /**
     * Read by bindItemIcon: true lets a word bitmap grow with view bounds and capped height
     * instead of the fixed icon size.
     */
    boolean isLargeIcon() {
        return false;
    }

    public Boolean isPromoEnabled() {
        return false;
    }

    /**
     * Read by bindSearchItem: true shows a flag image for each entry, false shows the favourite
     * title text instead.
     */
    public boolean usesFlagIcons() {
        return false;
    }

    /**
     * Read by getHeaderForIndex; the default {0} means only position 0 has a header, and that
     * header is the title unchanged.
     */
    public int[] getStyleIndices() {
        return new int[]{0};
    }

    public boolean isTitleHidden() {
        return true;
    }

    public boolean isCatalogVisible() {
        return true;
    }

    public boolean isSearchTabEnabled() {
        return true;
    }

    public String getNewTagText() {
        return com.torvibex.container.layout.ResourceHelper.getString(R.string.tag_new);
    }

    public boolean isFilterEnabled() {
        return true;
    }

    public boolean isCompactList() {
        return false;
    }

    public com.evrivo.translation.block.HideBlock.HideMode getHideBlockMode() {
        return com.evrivo.translation.block.HideBlock.HideMode.Close;
    }

    public boolean isHelpEnabled() {
        return false;
    }

    public boolean isFullscreen() {
        return true;
    }

    public String getDownloadingText() {
        return com.torvibex.container.layout.ResourceHelper.getString(R.string.downloading);
    }

    public boolean isSearchVisibleTop() {
        return true;
    }

    public boolean isCustomThemeEnabled() {
        return false;
    }

    public String getBackyardUrl() {
        return "https://backyard.dictvendor.example/application/";
    }

    public String getSerialKeyword() {
        return "serial";
    }

    public boolean isSerialRequired() {
        return true;
    }

    public String getShddFileName() {
        return "psg.shdd";
    }

    public String getProductName() {
        return com.torvibex.container.catalog.AppSettings.getInstance().getProductName();
    }

    public String getPurchaseSuccessMessage() {
        return null;
    }

    public int getFlashcardSettingsLayout() {
        return R.layout.mflashcard_settings_item;
    }

    /**
     * Scales the base font size by 1.2 for large text and divides it by getBaseDimension. With the
     * defaults, a base of 62 gives 62 / 124 = 0.5, or 0.6 when large text is wanted.
     */
    public float getScaledSize(boolean wantLargeText, int baseFontSize) {
        return (wantLargeText ? 1.2F : 1.0F) * baseFontSize / getBaseDimension();
    }

    /**
     * Uses the platform app-icon size for every item; the item and bitmap options play no part
     * here.
     */
    public int getIconSize(Context context, WordItem item, BitmapFactory.Options opt) {
        return context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
    }

    /**
     * An expanded panel shows the download label, a collapsed one the downloaded label; context
     * and product are not consulted.
     */
    public int getDownloadLabelRes(Context context, boolean expanded, com.torvibex.container.catalog.Product2 product) {
        return expanded ? R.string.download_dictionary : R.string.downloaded_dictionary;
    }

    public int getPrimaryColor(Resources r) {
        return r.getColor(R.color.brand_color_primary);
    }

    /**
     * Looks up a drawable named product_<brand> in packageName. getIdentifier returns 0 when no
     * such drawable exists, so brand "x" without a product_x drawable gives 0.
     */
    public int getProductIconRes(Resources resources, String packageName, String brand) {
        return resources.getIdentifier("product_" + brand, "drawable", packageName);
    }

    public int getLaunchLabelRes(com.torvibex.container.catalog.Product2 productDescription) {
        return R.string.launch_app;
    }

    /**
     * Headword, contents and full-text searches stop at 200 items; every other input type gets
     * 300.
     */
    public int getListLimit(WordsActivity activity, com.evrivo.input.InputType mode) {
        int limit;
        switch (mode) {
            case HEADWORD:
            case CONTENTS:
            case FULLTEXT:
                limit = 200;
                break;
            default:
                limit = 300;
                break;
        }
        return limit;
    }

    /**
     * Only applies to items whose entry belongs to this dictionary; then the morphology article
     * for string supplies its index. Returns -1 when the item has no entry, the dictionary ids
     * differ or there is no morphology article. resolveArticleIndex uses this as its fallback
     * lookup.
     */
    int findResultIndex(Dictionary dict, WordItem item, String string) {
        int result = -1;
        if (item.getEntry() != null && dict.getDictId() == item.getEntry().getDirection().getDictionaryId()) {
            com.evrivo.core.ArticleEntry morpho = dict.getMorphologyArticle(string);
            if (morpho != null) {
                result = morpho.index;
            }
        }
        return result;
    }

    /**
     * On a sorted current list, a direct text lookup runs first, and the list searcher is tried
     * only when it gives a negative index. Unsorted lists go straight to the searcher's find with
     * false.
     */
    public int findWordIndex(Dictionary dict, String word) {
        int index;
        if (dict.isListSorted(dict.getCurrentListId())) {
            index = dict.getWordByText(word);
            if (index < 0) {
                index = dict.getIndexSearcher().findInList(dict.getCurrentListId(), word);
            }
        } else {
            index = dict.getIndexSearcher().find(word, false);
        }
        return index;
    }

    public int getSortKey(String title, WordItem item) {
        return 0;
    }

    /**
     * The dictionary's own About screen needs action-bar mode and either no current product or one
     * that is not spelling-game only; in every other case the container's About screen is used.
     */
    public Intent createAboutIntent(Context context, int id) {
        return isActionBarMode(context)
                && (LaunchApplication.getCurrentProduct() == null || !LaunchApplication.getCurrentProduct().isSpellGameOnly())
                ? new Intent(context, AboutActivity.class)
                : new Intent(context, com.torvibex.container.AboutActivity.class);
    }

    /**
     * The string is parsed unchanged as the SENDTO data URI, so it must already be a complete URI
     * such as a mailto: one.
     */
    public Intent createMailIntent(Context context, String emailAddress) {
        Uri uri = Uri.parse(emailAddress);
        return new Intent("android.intent.action.SENDTO", uri);
    }

    /**
     * Null tells the row binders to fall back to getListLabelColor.
     */
    public ColorStateList getItemTextColor(WordItem entry, Context ctx) {
        return null;
    }

    /**
     * Resolves the logo resource, following references. A data value of 0 yields null, and
     * setupActionBarLogo then shows the app icon and full name instead.
     */
    public Drawable getLogo(ActionBarActivity ra) {
        TypedValue value = new TypedValue();
        ra.getResources().getValue(R.drawable.action_bar_logo, value, true);
        return value.data != 0 ? ra.getResources().getDrawable(value.resourceId) : null;
    }

    /**
     * A StateListDrawable uses the first listed state set that matches. Pressed therefore wins
     * over activated, activated with half selection wins over plain activated, and the transparent
     * wildcard comes last to catch every other state.
     */
    public Drawable createItemBackground(WordItem item, Context context, Dictionary dict, int index,
            com.evrivo.core.adapter.DictionaryAdapter cache) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed},
                context.getResources().getDrawable(R.drawable.list_item_interactive));
        drawable.addState(new int[]{android.R.attr.state_activated, R.attr.state_half_selection},
                context.getResources().getDrawable(R.color.list_item_sel_half));
        drawable.addState(new int[]{android.R.attr.state_activated},
                context.getResources().getDrawable(R.color.list_item_sel_full));
        drawable.addState(StateSet.WILD_CARD, new ColorDrawable(0));
        return drawable;
    }

    /**
     * Price.ZERO shows the localised in-app buy text instead of a price string; any other price
     * shows its display text.
     */
    public Spannable createPriceLabel(Context context, com.torvibex.container.LicenseType.Discount discount) {
        return new SpannableString(discount.price == com.torvibex.container.LicenseType.Price.ZERO
                ? context.getString(R.string.in_app_buy) : discount.price.display);
    }

    /**
     * Appends the homonym with no separator, in the list's part-of-speech colour, at 70% size and
     * raised as superscript, so it reads as a small mark right after the word.
     */
    Spannable appendPartOfSpeech(Context context, CharSequence note, String partOfSpeech) {
        return applySpans(note, partOfSpeech, "",
                new ForegroundColorSpan(context.getResources().getColor(R.color.part_of_speech_in_list)),
                new RelativeSizeSpan(0.7F), new SuperscriptSpan());
    }

    /**
     * Every style covers exactly the appended text. For "run" plus " " plus "vt" the length is 6
     * and the appended length 2, so each span runs from 4 to 6. A CharacterStyle object can back
     * only one span, so callers pass fresh style objects each time.
     */
    Spannable applySpans(CharSequence text, String appended, String separator, CharacterStyle... styles) {
        Spannable spannable = appendLabel(text, appended, separator);
        int length = spannable.length();
        int appendedLen = appended.length();
        for (CharacterStyle style : styles) {
            // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge of the
            // suffix does not take on its style.
            spannable.setSpan(style, length - appendedLen, length, 33);
        }
        return spannable;
    }

    public SpannableString applyIndent(SpannableString spanned) {
        return spanned;
    }

    public Pair<String, String> getTitleWithSubtitle(Context ctx, String title,
            com.torvibex.container.catalog.Product2... products) {
        return new Pair<>(title, null);
    }

    /**
     * Reuses convertView only when its id marks it as the group row layout. A recycled view of any
     * other kind is replaced by a fresh inflation that is not attached to parent.
     */
    public View getDrawerGroupView(LayoutInflater inflater, View convertView, ViewGroup parent,
            com.torvibex.container.navigation.DrawerItem item) {
        return convertView == null || convertView.getId() != R.id.mdrawer_list_item_group
                ? inflater.inflate(R.layout.mdrawer_list_item_group, parent, false) : convertView;
    }

    public ImageView getRightIconView(com.evrivo.core.adapter.ItemViewHolder holder) {
        return holder.rightIconView;
    }

    public Utils.Predicate createNoActionListener(TranslationFragment fragment, WordItem item) {
        return null;
    }

    /**
     * A dictionary with exactly one list and no hierarchy at list 0 becomes a disabled entry
     * titled with that list's name. Every other dictionary becomes an enabled entry titled with
     * its label. The last argument is the dictionary label in both cases.
     */
    WissenwertesActivity.Entry createWissenEntry(int position, Dictionary dict, com.evrivo.core.LanguageSettings language) {
        boolean enabled = true;
        boolean singleList = dict.getListCount() == 1 && !dict.hasHierarchy(0);
        String label = singleList ? dict.getListName(0) : getDictionaryLabel(dict, language);
        return new WissenwertesActivity.Entry(singleList ? false : enabled, position, label,
                getDictionaryLabel(dict, language));
    }

    public com.torvibex.container.navigation.NavDrawerController createNavHolder(MainNavDrawerActivity drawerActivity,
            View view) {
        return com.torvibex.container.navigation.NavDrawerController.create(drawerActivity, view);
    }

    /**
     * Any flashcard link parts mean one card per part; null or an empty list means one card for
     * the whole article.
     */
    public com.torvibex.container.flashcard.model.Flashcard.CardType getCardType(
            List<com.evrivo.translation.block.FlashCardLinkBlock> parts) {
        return parts != null && !parts.isEmpty()
                ? com.torvibex.container.flashcard.model.Flashcard.CardType.MANY_CARDS_FOR_ARTICLE
                : com.torvibex.container.flashcard.model.Flashcard.CardType.ONE_CARD_FOR_ARTICLE;
    }

    public com.torvibex.container.catalog.AppSettings.ListPlacement getSortPlacement(
            com.torvibex.container.catalog.CatalogFilter.CatalogFilterType filter) {
        return com.torvibex.container.catalog.AppSettings.ListPlacement.ON_THE_TOP;
    }

    public com.torvibex.container.FontProvider.FontFace getFontForStyle(SldStyleInfo.FontStyle style,
            boolean bold, boolean italic, boolean serif) {
        return com.torvibex.container.layout.FontLoader.getFont(
                com.torvibex.container.layout.FontLoader.FontFamily.DEJA_VU_SANS.fontName, bold, italic, serif);
    }

    /** The font a dictionary font name is drawn with (brands with their own fonts override it). */
    public com.torvibex.container.FontProvider.FontFace getFontForStyle(SldStyleInfo.FontName name,
            boolean bold, boolean italic, boolean serif) {
        return com.torvibex.container.layout.FontLoader.getFont(
                com.torvibex.container.layout.FontLoader.FontFamily.DEJA_VU_SANS.fontName, bold, italic, serif);
    }

    public com.torvibex.container.observers.ProductObserver createProductObserver(Context context,
            com.torvibex.container.observers.ProductObserver.Source settingsChangedSource) {
        return new com.torvibex.container.observers.ProductObserver(context.getApplicationContext(),
                settingsChangedSource);
    }

    /**
     * Only the grammar and phrasebook product types get their own fragments; VERBTABELLEN, AEB and
     * every other type use the dictionary fragment.
     */
    public WordsFragment createWordsFragment(WordsActivity activity, Dictionary dictionary) {
        WordsFragment fragment;
        switch (com.evrivo.core.DictionaryManager2.ProductType.current()) {
            case VERBTABELLEN:
            case AEB:
                fragment = new WordsFragmentDictionary();
                break;
            case GRAMMATIK:
                fragment = new WordsFragmentGrammar();
                break;
            case PHRASEBOOK:
                fragment = new WordsFragmentPhrasebook();
                break;
            default:
                fragment = new WordsFragmentDictionary();
                break;
        }
        return fragment;
    }

    /**
     * Reads the "blocks" and "controls" arrays. When both are empty the switch is disabled.
     * Otherwise the first entry whose state equals visibleValue yields the expand icon and id,
     * with all 17 target states set to hiddenValue. When no entry matches, it yields the collapse
     * icon and id with all states set to visibleValue. With parseSwitchStates' values (0, 1),
     * blocks [{state:1},{state:0}] match at the second entry. An entry without "state" reads as 0
     * through optInt and so counts as visible.
     */
    SwitchBlockState parseSwitchState(JSONObject json, int visibleValue, int hiddenValue) {
        JSONArray[] sections = {json.optJSONArray("blocks"), json.optJSONArray("controls")};
        boolean empty = true;
        for (JSONArray section : sections) {
            if (section.length() > 0) {
                empty = false;
                break;
            }
        }
        if (!empty) {
            for (JSONArray section : sections) {
                for (int i = 0; i < section.length(); i++) {
                    if (section.optJSONObject(i).optInt("state") == visibleValue) {
                        return new SwitchBlockState(true, R.drawable.icn_hideblock_expand, R.id.switchblock_expand,
                                newIntArray(hiddenValue), getDefaultBlockStates());
                    }
                }
            }
            return new SwitchBlockState(true, R.drawable.icn_hideblock_collapse, R.id.switchblock_collapse,
                    newIntArray(visibleValue), getDefaultBlockStates());
        }
        return new SwitchBlockState(false, 0, 0, null, null);
    }

    /**
     * Word-list activities and the spelling game as product replace the current activity; any
     * other target class is started as a child of it.
     */
    public ActivityLaunchMode resolveLaunchMode(com.torvibex.container.navigation.ProductType forProduct,
            Activity activity, boolean dictionaryMode, Class<?> actClass) {
        return !WordsActivity.class.isAssignableFrom(actClass)
                && forProduct != com.torvibex.container.navigation.ProductType.SPELLING_GAME_AS_PRODUCT
                ? ActivityLaunchMode.AS_CHILD_ACTIVITY : ActivityLaunchMode.REPLACE_CURRENT_ACTIVITY;
    }

    public WordItem normalizeItem(Dictionary dict, WordItem item) {
        return item;
    }

    /**
     * Leaves listIndex selected on dict; a caller that needs the previous list must select it
     * again itself.
     */
    public WordItem lookupWordItem(Dictionary dict, String word, int index, int listIndex) {
        dict.selectList(listIndex);
        return dict.lookupWordItem(word, index, true);
    }

    /**
     * Tries every list of listType's language in order and returns the first match by word, label
     * and homonym, looked up in that list. The original list is reselected on both the hit and the
     * miss path. Returns null when no list holds the word.
     */
    public WordItem findItemInList(com.evrivo.core.DictionaryManager settings, WordItem origItem, int listType,
            com.evrivo.core.DictionaryManager2 manager) {
        Dictionary dict = settings.getMainDictionary();
        int origListIndex = dict.getCurrentListId();
        LinkedList<Integer> lists = new LinkedList<>(
                settings.getListsForLanguage(com.torvibex.container.layout.DictionaryUtils.swapByteOrder(listType)));
        WordItem result;
        // The body runs before the emptiness test, so the language must have at least one list;
        // LinkedList.remove throws NoSuchElementException on an empty list.
        do {
            dict.selectList(lists.remove().intValue());
            int newWordIndex = dict.findWordByVariants(origItem.getWord(), origItem.getLabel(), origItem.getHomonym(), true);
            if (newWordIndex != -1) {
                result = dict.lookupWordItem(origItem.getWord(), newWordIndex, true);
                dict.selectList(origListIndex);
                return result;
            }
        } while (!lists.isEmpty());
        dict.selectList(origListIndex);
        result = null;
        return result;
    }

    public com.evrivo.core.adapter.FavoritesAdapter createFavoritesAdapter(ActionBarActivity activity,
            Dictionary dict, Cursor cursor, FavoritesActivity.SortOrder sortOrder) {
        return new com.evrivo.core.adapter.FavoritesAdapter(activity, dict, cursor, sortOrder);
    }

    public com.evrivo.core.DictionaryNavigator createNavigator(ActionBarActivity activity,
            com.evrivo.core.DictionaryManager dict) {
        return null;
    }

    /**
     * The navigated item's label is kept only when both items have the same word and the label is
     * non-empty. Otherwise the note is "". For example, "bank" navigating to "bank" labelled "n"
     * gives ("bank", "n"), and navigating to "banks" gives ("banks", "").
     */
    com.evrivo.translation.labels.WordLabel buildSuffixLabel(WordItem item, WordItem navigatedItem,
            Boolean isCrossDictionary) {
        String note = navigatedItem.getLabel();
        boolean keepLabel = item.getWord().equals(navigatedItem.getWord()) && !TextUtils.isEmpty(note);
        return new com.evrivo.translation.labels.WordLabel(navigatedItem.getWord(), keepLabel ? note : "");
    }

    /**
     * Replaces the two placeholders in the no-favourites string with the add-favourite toolbar
     * icon and the favourites icon.
     */
    public CharSequence getNoFavoritesText(Context context) {
        return com.torvibex.container.layout.ListFormatter.formatWithIcons(context,
                context.getString(R.string.no_favorites), 0,
                new Pair<String, Integer>("%icon_add_favorite%", Integer.valueOf(R.drawable.icn_toolbar_add_favorites)),
                new Pair<String, Integer>("%icon_favorites%", Integer.valueOf(R.drawable.icn_favorites_dark)));
    }

    /**
     * The ALL filter shows no label; any other filter shows the drawer item's subtitle.
     */
    public CharSequence getLabelForFilter(Context context, com.torvibex.container.catalog.CatalogFilter.CatalogFilterType filter,
            com.torvibex.container.navigation.DrawerItem item) {
        return filter == com.torvibex.container.catalog.CatalogFilter.CatalogFilterType.ALL ? null : item.subtitle;
    }

    public CharSequence getNoMatchText(WordsActivity activity, com.evrivo.input.InputType currentMode,
            String query) {
        return activity.getString(R.string.no_match);
    }

    /**
     * Always builds the default span, without forcing the part of speech for morphological forms.
     */
    public CharSequence getItemSpan(WordItem item, Context context, Dictionary dictionary) {
        return buildItemSpan(item, context, false);
    }

    /**
     * Morphological forms show the bare word unless explicitPos is set. Otherwise the homonym is
     * added as a small raised mark, and then the label in italics. The label gets a trailing
     * space, and buildSuffixSpan adds a leading one, so "bank" with homonym "2" and label "n"
     * becomes "bank2 n " with both additions styled.
     */
    public CharSequence buildItemSpan(WordItem item, Context context, boolean explicitPos) {
        Spannable result = new SpannableStringBuilder(item.getWord());
        if (!item.isMorphoForm() || explicitPos) {
            if (!TextUtils.isEmpty(item.getHomonym())) {
                result = appendPartOfSpeech(context, result, item.getHomonym());
            }
            if (!TextUtils.isEmpty(item.getLabel())) {
                result = buildSuffixSpan(context, result, item.getLabel() + " ");
            }
        }
        return result;
    }

    /**
     * In a phrasebook product that has catalog lists, dictionary rows are tagged with the
     * dictionary menu name. When the dictionary is paired but its current list is not symmetric,
     * the current list's header string is added. Phrasebook rows get the phrasebook name plus the
     * part of speech in brackets. Everywhere else the subtitle is just the part of speech, which
     * may be null or empty; bindSearchItem then hides the line.
     */
    CharSequence getItemSubtitle(WordItem item, Dictionary dictionary) {
        String label;
        if (com.evrivo.core.DictionaryManager2.ProductType.current()
                == com.evrivo.core.DictionaryManager2.ProductType.PHRASEBOOK
                && !dictionary.getDictManager().getCatalogIndexes().isEmpty()) {
            if (item.getListType() == JNIEngine.eWordListType.DICTIONARY) {
                label = com.torvibex.container.layout.ResourceHelper.getString(R.string.shdd_menu_dict);
                if (dictionary.isPairedDictionary() && !dictionary.isCurrentSymmetric()) {
                    label = label + " " + dictionary.getCurrentListInfo().getHeaderString(
                            com.evrivo.core.LanguageSettings.getUiLanguageId(LaunchApplication.getInstance()), 3);
                }
            } else {
                label = com.torvibex.container.layout.ResourceHelper.getString(R.string.shdd_menu_phrasebook);
                if (!TextUtils.isEmpty(item.getPartOfSpeech())) {
                    label = label + " (" + item.getPartOfSpeech() + ")";
                }
            }
        } else {
            label = item.getPartOfSpeech();
        }
        return label;
    }

    public Integer getAccentColor(com.evrivo.core.DictionaryManager2 manager,
            com.torvibex.container.catalog.Product2 product) {
        return null;
    }

    public String getSettingsExample(float fontScale) {
        return com.torvibex.container.layout.ResourceHelper.getString(R.string.settings_example_word);
    }

    /**
     * Maps a style position to a table name. With the default indices {0}, position 0 returns
     * title unchanged and any other position returns null. Otherwise, a position in the first slot
     * gives decodeFirstPart(title), one in a later slot gives getDecodedPart(title, slot), and
     * an unlisted position gives null. For example, indices {0, 3} with position 3 gives the
     * indexed name for slot 1.
     */
    public String getHeaderForIndex(int position, String title) {
        int foundStyle = 0;
        int[] styleIndices = getStyleIndices();
        if (position != 0 || 1 != styleIndices.length || styleIndices[0] != 0) {
            for (; foundStyle < styleIndices.length; foundStyle++) {
                if (styleIndices[foundStyle] == position) {
                    if (foundStyle == 0) {
                        return com.evrivo.core.db.WordListStore.decodeFirstPart(title);
                    }
                    return com.evrivo.core.db.WordListStore.getDecodedPart(title, foundStyle);
                }
            }
            return null;
        }
        return title;
    }

    public String formatTime(long seconds) {
        return com.torvibex.container.layout.ListFormatter.formatDuration(seconds);
    }

    /**
     * Joins part one, formatted with the in-app buy label, and part two with a single space.
     */
    @SuppressLint("StringFormatInvalid")
    public String getBuyText(Activity activity) {
        return activity.getString(R.string.demo_entry_buy_info_part1, activity.getString(R.string.in_app_buy)) + " "
                + activity.getString(R.string.demo_entry_buy_info_part2);
    }

    /**
     * Resolves a string named state_<filter key> at run time. For a filter without such a string,
     * getIdentifier gives 0 and getString then throws Resources.NotFoundException.
     */
    public String getStatusLabel(Context context, com.torvibex.container.catalog.CatalogFilter.CatalogFilterType filter) {
        return context.getString(context.getResources()
                .getIdentifier("state_" + filter.key, "string", context.getPackageName()));
    }

    /**
     * Fills the morphology title template with the language-aware label from getTitleLabel.
     */
    String getMorphoTitle(Context ctx, com.evrivo.errors.TextProvider item) {
        return ctx.getString(R.string.shdd_translate_morph_title, getTitleLabel(ctx, item));
    }

    /**
     * A null end date means a permanent licence. Otherwise the date is written as month name, day
     * and year. Calendar fields 2, 5 and 1 are MONTH, DAY_OF_MONTH and YEAR. MONTH counts from 0,
     * so it indexes the month array directly, and month 0 takes the array's first name.
     */
    public String getSerialAcceptedText(Context ctx, Calendar endDate,
            List<com.torvibex.container.catalog.Product2> credentials) {
        return endDate == null ? ctx.getString(R.string.enter_serial_accepted_permanently)
                : ctx.getString(R.string.enter_serial_accepted_temporary,
                String.format("%s %d, %d", ctx.getResources().getStringArray(R.array.month)[endDate.get(2)],
                Integer.valueOf(endDate.get(5)), Integer.valueOf(endDate.get(1))));
    }

    public String getFindOnPageText(Context context, boolean more) {
        return context.getString(R.string.find_on_page);
    }

    /**
     * Headword searches get the dictionary hint; every other search type the generic one.
     */
    public String getSearchHint(Resources res, com.evrivo.input.InputType searchType) {
        return res.getString(searchType == com.evrivo.input.InputType.HEADWORD ? R.string.search_dict_hint
                : R.string.search_hint);
    }

    /**
     * Opens the product's dictionary only to read its titles and closes it again. A non-empty
     * subtitle is joined to the title with one space. When the dictionary cannot be opened, the
     * product's own title, joined with spaces, is used.
     */
    public String buildRemoteTitle(ActionBarActivity activity, com.torvibex.container.catalog.Product2 product) {
        Dictionary dict = com.evrivo.core.Installer.openDictionary(activity, product);
        String title;
        if (dict != null) {
            title = getActionBarTitle(dict, activity);
            String subTitle = getSubtitle(dict, activity, null);
            if (!TextUtils.isEmpty(subTitle)) {
                title = title + " " + subTitle;
            }
            dict.closeDictionary();
        } else {
            title = product.getTitle(" ", true);
        }
        return title;
    }

    /**
     * Wraps the front text in a centred h2; buildCardHtml places it first in the card body.
     */
    String buildCardTitle(com.torvibex.container.flashcard.quiz.FlashCard card, Dictionary dictionary) {
        return "<h2 align=\"center\">" + card.getFlashcard().getFront() + "</h2>";
    }

    /**
     * Turns the catalog item's language code into the localised language name through that
     * language's resourceName.
     */
    public String getProductLabel(com.torvibex.container.catalog.CatalogItem info) {
        Resources res = LaunchApplication.getAppResources();
        return res.getString(com.torvibex.container.layout.ResourceHelper.getStringResId(res,
                com.evrivo.core.LanguageSettings.fromCode(info.getLanguage()).resourceName));
    }

    /**
     * Starts from the morphology title for the application context and appends a fixed line after
     * a line break.
     */
    public String getImprintText(com.evrivo.errors.TextProvider item) {
        return getMorphoTitle(LaunchApplication.getInstance(), item) + "<br/>\u00a9 Lexicon Works, 2019";
    }

    /**
     * Reads header string 2 in the UI language.
     */
    public String getDictionaryName(Dictionary dict, Context context) {
        int language = com.evrivo.core.LanguageSettings.getUiLanguageId(context);
        return dict.getHeader().getHeaderString(language, 2);
    }

    /**
     * A paid build always shows the full app name. Otherwise header string 5 in the UI language is
     * used, falling back to the dictionary's brand name when that is empty.
     */
    String getActionBarTitle(Dictionary dict, ActionBarActivity activity) {
        String result;
        if (com.torvibex.container.catalog.AppSettings.getInstance().isPaid()) {
            result = activity.getString(R.string.mapp_name_full);
        } else {
            result = dict.getHeader().getHeaderString(com.evrivo.core.LanguageSettings.getUiLanguageId(activity), 5);
            if (TextUtils.isEmpty(result)) {
                result = dict.getBrandName(activity);
            }
        }
        return result;
    }

    /**
     * Header string 10 is used only for a dictionary that is not paired yet symmetric in its
     * current list; every other dictionary takes string 4.
     */
    public String getSubtitle(Dictionary dict, ActionBarActivity activity, WordItem selectedItem) {
        int uiLanguage = com.evrivo.core.LanguageSettings.getUiLanguageId(activity);
        return !dict.isPairedDictionary() && dict.isCurrentSymmetric() ? dict.getHeader().getHeaderString(uiLanguage, 10)
                : dict.getHeader().getHeaderString(uiLanguage, 4);
    }

    /**
     * The language id goes through DictionaryUtils.swapByteOrder before header string 2 is read,
     * as getTitleLabel does with offsets.
     */
    String getDictionaryLabel(Dictionary dict, com.evrivo.core.LanguageSettings language) {
        return dict.getHeader().getHeaderString(
                com.torvibex.container.layout.DictionaryUtils.swapByteOrder(language.getId()), 2);
    }

    public String getArticleTitle(Dictionary dict, com.evrivo.core.ArticleEntry page) {
        return page.title;
    }

    public String getWordText(WordItem item) {
        return item.getWord();
    }

    /**
     * Goes through getInstance, so the brand object decides label, colour and font size even when
     * called on another BrandSpecs object. The word becomes a normal-style span; a non-empty note
     * becomes a second, italic span after a line break, with the same colour, size and alignment.
     * getDefaultColor gets true whenever nextItem is set and isCrossDictionary is non-null,
     * whatever its value.
     */
    public String buildTranslationHtml(WordItem item, WordItem nextItem, Boolean isCrossDictionary, String align) {
        com.evrivo.translation.labels.WordLabel label = getInstance().buildSuffixLabel(item, nextItem,
                isCrossDictionary);
        String entryColor = getInstance().getDefaultColor(nextItem != null && isCrossDictionary != null);
        StringBuilder builder = new StringBuilder();
        builder.append("<span style='color:").append(entryColor)
                .append("; font-style:normal; line-height: 105%; font-size: ").append(getInstance().getFontSizeText())
                .append("; -webkit-text-size-adjust: 100%;' align='").append(align)
                .append("' valign='center' >").append(label.text).append("</span>");
        if (!TextUtils.isEmpty(label.note)) {
            builder.append("<br>\n<span style='color:").append(entryColor)
                    .append("; font-style:italic; line-height: 105%; font-size: ")
                    .append(getInstance().getFontSizeText())
                    .append("; -webkit-text-size-adjust: 100%;' align='").append(align).append("' valign='center'>")
                    .append(label.note).append("</span>");
        }
        return builder.toString();
    }

    public String getLanguageName(com.evrivo.core.LanguageSettings lang, String def) {
        return lang.getName();
    }

    /**
     * Header string 0 of the result's engine in the current language, followed by a fixed line.
     */
    public String getResultHtml(com.evrivo.progress.ResultInfo result) {
        return result.getEngine().getHeaderString(com.evrivo.core.LanguageSettings.current().getId(), 0)
                + "<br/>\u00a9 Lexicon Works, 2019";
    }

    public String getBlockText(com.evrivo.translation.block.BaseBlock block, boolean insertSpace) {
        return "";
    }

    /**
     * Spanned text keeps its styling as HTML; any other CharSequence is taken as plain text.
     */
    String toHtmlString(CharSequence text) {
        return text instanceof Spanned ? Html.toHtml((Spanned) text) : text.toString();
    }

    /**
     * Builds the preview page once per instance; later calls only put fontSize in place of every
     * $fs. The page's script reports the height of the content div to the JavaScript object named
     * by callback, on load and on every resize.
     */
    public String buildSettingsHtml(String callback, int fontSize) {
        Resources res = LaunchApplication.getAppResources();
        if (htmlCache == null) {
            htmlCache = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><style>html{-webkit-text-size-adjust:none;}body,div{margin:0;padding:0;offset:0;outline:0;}body{font-size:"
                    + getBaseFontSize()
                    + "px;}@font-face {font-family:'DejaVu Sans'; src:url('file:///android_asset/fonts/DejaVuSans.ttf'); font-weight:normal; font-style:normal; font-variant:normal;}body{font-size:"
                    + getBaseFontSize() + "px;font-family:'DejaVu Sans';}</style><script>window.onresize = function(e) { "
                    + callback
                    + ".onresize(document.getElementById('c').scrollHeight); };window.onload = window.onresize;</script></head><body><div id='c'><h1 style='font-size:$fs%;color:"
                    + res.getString(R.string.colorH) + ";'>"
                    + res.getString(R.string.settings_example_header) + "</h1><div style='font-size:$fs%;color:"
                    + res.getString(R.string.colorP) + ";'>" + res.getString(R.string.settings_example_text)
                    + "</div></div></body></html>";
        }
        // replaceAll takes a regex, hence the escaped $. For fontSize 120 both the header and the
        // text get font-size:120%, and a plain number has no $ or backslash to be read as a group
        // reference.
        return htmlCache.replaceAll("\\$fs", "" + fontSize);
    }

    /**
     * Every sound block uses the same bundled icon; appendSoundImage puts this URL in its img tag.
     */
    public String getSoundIconUrl(String defaultUrl, int size, Context context) {
        return "file:///android_asset/sound/sound.png";
    }

    public String resolveTitle(String title, String fallback) {
        return title;
    }

    /**
     * buildTranslationHtml uses this as its CSS colour; the base gives black whatever the flag.
     */
    public String getDefaultColor(boolean success) {
        return "#000000";
    }

    /**
     * Passes the two flags as FontLoader.getFont's second and third arguments for the DejaVu Sans
     * family. Returns the face's family name, or null when getFont gives no face.
     */
    public String getFontFamily(boolean isNormal, boolean isDeviceWidth) {
        com.torvibex.container.FontProvider.FontFace fontDeclaration = com.torvibex.container.layout.FontLoader
                .getFont(com.torvibex.container.layout.FontLoader.FontFamily.DEJA_VU_SANS.fontName, isNormal, isDeviceWidth,
                false);
        return fontDeclaration != null ? fontDeclaration.family : null;
    }

    /**
     * Adds start, settings and delete-all rows to layout, with a divider inflated after each of
     * the first two; only the first two show a chevron. Each row's Runnable forwards its
     * FlashcardAction to listener. The rows are returned in display order.
     */
    public ArrayList<SettingsFragment.SettingsRow> createFlashcardMenu(Context context, LinearLayout layout,
            FCMainFragment.Listener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        SettingsFragment.SettingsRow startItem = new SettingsFragment.SettingsRow(
                com.torvibex.container.layout.ResourceHelper.getString(R.string.flashcard_main_start),
                com.torvibex.container.layout.ResourceHelper.getString(R.string.flashcard_main_start_description),
                inflater, new Runnable() {
            @Override
            public void run() {
                listener.onAction(com.torvibex.container.flashcard.ui.FlashcardAction.BUTTON_START_TEST);
            }
        });
        startItem.setShowChevron(true).buildRow().addTo(layout);
        inflater.inflate(R.layout.divider_settings, layout);
        SettingsFragment.SettingsRow settingsItem = new SettingsFragment.SettingsRow(
                com.torvibex.container.layout.ResourceHelper.getString(R.string.flashcard_main_settings),
                com.torvibex.container.layout.ResourceHelper.getString(R.string.flashcard_main_settings_description),
                inflater, new Runnable() {
            @Override
            public void run() {
                listener.onAction(com.torvibex.container.flashcard.ui.FlashcardAction.BUTTON_OPEN_SETTINGS);
            }
        });
        settingsItem.setShowChevron(true).buildRow().addTo(layout);
        inflater.inflate(R.layout.divider_settings, layout);
        SettingsFragment.SettingsRow deleteItem = new SettingsFragment.SettingsRow(
                com.torvibex.container.layout.ResourceHelper.getString(R.string.flashcard_main_delete_all),
                com.torvibex.container.layout.ResourceHelper.getString(R.string.flashcard_main_delete_all_description),
                inflater, new Runnable() {
            @Override
            public void run() {
                listener.onAction(com.torvibex.container.flashcard.ui.FlashcardAction.BUTTON_DELETE_ALL);
            }
        });
        deleteItem.buildRow().addTo(layout);
        ArrayList<SettingsFragment.SettingsRow> list = new ArrayList<>();
        list.add(startItem);
        list.add(settingsItem);
        list.add(deleteItem);
        return list;
    }

    /**
     * Input handlers in order: voice, handwriting, clipboard, camera.
     */
    public Collection<? extends com.evrivo.input.handler.InputHandler> createSearchSources(WordsActivity activity,
            com.evrivo.core.DictionaryManager2 manager, com.torvibex.dictionary.DictionaryStore listener) {
        // Builds a new list on each call, so every activity gets its own handler objects.
        LinkedList<com.evrivo.input.handler.InputHandler> list = new LinkedList<>();
        list.add(new com.evrivo.input.handler.VoiceInputHandler(activity, manager));
        list.add(new com.evrivo.input.handler.PenReaderInputHandler(listener, activity, manager));
        list.add(new com.evrivo.input.handler.ClipboardInputHandler(activity));
        list.add(new com.evrivo.input.handler.GogglesInputHandler(activity));
        return list;
    }

    public List<com.torvibex.container.catalog.Product2> filterCatalogItems(Activity activity,
            List<com.torvibex.container.catalog.Product2> list) {
        return list;
    }

    public List<com.evrivo.input.InputType> getSearchTypes(WordsActivity activity) {
        // Capacity five matches the five search types added below.
        List<com.evrivo.input.InputType> list = new ArrayList<>(5);
        list.add(com.evrivo.input.InputType.HEADWORD);
        list.add(com.evrivo.input.InputType.FULLTEXT);
        list.add(com.evrivo.input.InputType.WILDCARD);
        list.add(com.evrivo.input.InputType.SIMILAR);
        list.add(com.evrivo.input.InputType.ANAGRAM);
        return list;
    }

    /**
     * Returns item followed by up to count next rows of its list that are the same word per
     * isSameWord, stopping at the first different or null row. For an item at index 10 with count
     * 3, indexes 11 to 13 are checked. The dictionary's list and path are switched to the item's
     * and put back afterwards.
     */
    public List<WordItem> getFollowingItems(Dictionary dictionary, WordItem item, int count) {
        int origListIndex = dictionary.getCurrentListId();
        LinkedList<Integer> path = dictionary.getPathList();
        // The path is cleared before the item's list is selected, so the item's own path is
        // applied from the root rather than on top of the caller's.
        dictionary.clearPath();
        dictionary.selectList(item.getListId());
        dictionary.setPath(item.getPath());
        List<WordItem> items = new ArrayList<>();
        items.add(item);
        int index;
        int start = index = item.getIndex() + 1;
        for (; index < start + count; index++) {
            WordItem next = dictionary.lookupWordItem(null, index, false);
            if (!isSameWord(dictionary, item, next)) {
                break;
            }
            items.add(next);
        }
        // The list is selected again before the saved path is set, so the path applies to the list
        // it was taken from.
        dictionary.selectList(origListIndex);
        dictionary.clearPath();
        dictionary.setPath(path);
        return items;
    }

    /**
     * Builds one entry per additional-info dictionary index, in the order the manager lists them,
     * and caches them per language. The cached list is unmodifiable, so callers must copy it
     * before changing it.
     */
    public List<WissenwertesActivity.Entry> getWissenwertesEntries(com.evrivo.core.DictionaryManager2 manager) {
        com.evrivo.core.LanguageSettings language = com.evrivo.core.LanguageSettings.current();
        List<WissenwertesActivity.Entry> entries;
        if (cachedNotes != null && cachedNotes.first == language) {
            entries = cachedNotes.second;
        } else {
            LinkedList<WissenwertesActivity.Entry> list = new LinkedList<>();
            // Reading the lists selects them; the dictionary is left at the list it was at.
            final com.evrivo.core.ListPath openedAt = com.evrivo.core.ListPath.create(manager.getDefaultDictionary());
            for (Integer integer : manager.getDictionaries().getAdditionalInfoIndexes()) {
                int position = integer;
                list.add(createWissenEntry(position, manager.getDictionaryAt(position), language));
            }
            openedAt.restore();
            cachedNotes = new Pair<>(language, Collections.unmodifiableList(list));
            entries = cachedNotes.second;
        }
        return entries;
    }

    /**
     * Null for any name missing from posTranslations.
     */
    public List<String> getPosTranslations(String partOfSpeech) {
        return posTranslations.get(partOfSpeech);
    }

    /**
     * The base brand has a single switch, with 0 as the visible state and 1 as the hidden state.
     */
    public List<SwitchBlockState> parseSwitchStates(JSONObject json) {
        SwitchBlockState state = parseSwitchState(json, 0, 1);
        List<SwitchBlockState> list = new ArrayList<>(1);
        list.add(state);
        return list;
    }

    public Map<Character, String> getCharReplacements(com.evrivo.translation.html.BaseRenderer type) {
        return Collections.emptyMap();
    }

    public void openWord(Activity activity, WordItem item, String query) {
        Utils.openArticle(activity, item);
    }

    public void onAdapterCreated(Activity activity, com.evrivo.core.adapter.DictionaryAdapter adapter) {}

    public void runWithActivity(Activity activity, Runnable runnable) {
        runnable.run();
    }

    public void bindFlashcardItem(Context context,
            com.torvibex.container.flashcard.ui.adapter.CardListAdapter.ViewHolder holder,
            com.torvibex.container.flashcard.model.Flashcard card, Dictionary dictionary,
            FCSettingsFragment.ViewMode mode, int position, View.OnClickListener listener) {
        // From API 19 the raw front and back strings are set; older versions get them through
        // ListFormatter.toSpanned first. An empty back hides its line. The edit button is only
        // touched for MANY_CARDS_FOR_ARTICLE holders, so other holders keep what reset() left.
        holder.front.setText(Build.VERSION.SDK_INT >= 19 ? card.getFront()
                : com.torvibex.container.layout.ListFormatter.toSpanned(card.getFront(), false));
        if (TextUtils.isEmpty(card.getBack())) {
            holder.back.setVisibility(View.GONE);
        } else {
            holder.back.setVisibility(View.VISIBLE);
            holder.back.setText(Build.VERSION.SDK_INT >= 19 ? card.getBack()
                    : com.torvibex.container.layout.ListFormatter.toSpanned(card.getBack(), false));
        }
        holder.reset();
        holder.dragHandle.setVisibility(mode == FCSettingsFragment.ViewMode.NORMAL ? View.INVISIBLE : View.VISIBLE);
        // 0 and 4 are View.VISIBLE and View.INVISIBLE: the learned mark shows only for learned
        // cards in NORMAL mode and still keeps its space otherwise.
        holder.learnedMark.setVisibility(card.isLearned() && mode == FCSettingsFragment.ViewMode.NORMAL ? 0 : 4);
        holder.level.setTextColor(Utils.LevelColors.forLevel(holder.root.getContext(), card.getLevel()));
        holder.level.setText(card.getLevelText());
        if (com.torvibex.container.flashcard.model.Flashcard.CardType.MANY_CARDS_FOR_ARTICLE.equals(holder.cardType)) {
            if (mode == FCSettingsFragment.ViewMode.NORMAL) {
                holder.editButton.setVisibility(View.VISIBLE);
                holder.editButton.setTag(Integer.valueOf(position));
                holder.editButton.setOnClickListener(listener);
            } else {
                holder.editButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void onResultsShown(FragmentActivity activity, com.evrivo.core.adapter.DictionaryAdapter adapter,
            com.evrivo.core.db.HistoryStore history) {}

    public void highlight(SpannableString string, int start, int end) {
        // The static highlightColor is used, and 33 (SPAN_EXCLUSIVE_EXCLUSIVE) keeps the
        // background from spreading to text inserted at the edges.
        string.setSpan(new BackgroundColorSpan(highlightColor), start, end, 33);
    }

    /**
     * The message view is looked up by the name "message3" at run time. When the layout has no
     * such id, or it is not a TextView, nothing changes. The buy text names the store that
     * Utils.getStoreName reports.
     */
    public void setupDemoMessage(View view) {
        Typeface typeface = com.torvibex.container.layout.FontLoader.getDefaultTypeface(view.getContext());
        Context context = view.getContext();
        int identifier = LaunchApplication.getAppResources().getIdentifier("message3", "id",
                LaunchApplication.getInstance().getPackageName());
        if (identifier != 0) {
            View messageView = view.findViewById(identifier);
            if (messageView instanceof TextView) {
                ((TextView) messageView).setText(context.getString(R.string.demo_entry_buy_info_part3,
                        Utils.getStoreName(context)));
                FontProvider.TypefaceSetter.setTypeface((TextView) messageView, typeface);
            }
        }
    }

    /**
     * With a logo, the title and subtitle are cleared so that only the logo shows. Without one,
     * the app icon and full app name are shown.
     */
    public void setupActionBarLogo(View view, ActionBarActivity activity) {
        Drawable drawable = getLogo(activity);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        activity.getSupportActionBar().setHomeButtonEnabled(true);
        if (drawable != null) {
            activity.getSupportActionBar().setDisplayUseLogoEnabled(true);
            activity.getSupportActionBar().setLogo(drawable);
            activity.getSupportActionBar().setTitle(null);
            activity.getSupportActionBar().setSubtitle(null);
        } else {
            activity.getSupportActionBar().setDisplayUseLogoEnabled(false);
            activity.getSupportActionBar().setLogo(R.drawable.icon);
            activity.getSupportActionBar().setTitle(activity.getString(R.string.mapp_name_full));
            activity.getSupportActionBar().setSubtitle(null);
        }
    }

    public void setupDrawerHeader(View view, NavDrawerActivity activity) {}

    /**
     * Only applies when usesPaperStyle is true, and on tablets only when force is set. The
     * container gets the empty-space colour and the paper view a framed background with 6 dp
     * margins left, right and top. The view must hold both ids, and the paper view's layout params
     * must be FrameLayout ones for the cast.
     */
    public void applyPaperStyle(View view, boolean force) {
        if (usesPaperStyle() && (force || !com.torvibex.container.layout.DeviceUtils.isTablet())) {
            view.findViewById(R.id.paper_container).setBackgroundResource(R.color.empty_space_fill_color);
            View paperView = view.findViewById(R.id.paper_view);
            paperView.setBackgroundResource(R.drawable.article_frame_background);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) paperView.getLayoutParams();
            int margin = com.torvibex.container.layout.DeviceUtils.dpToPx(6);
            layoutParams.rightMargin = margin;
            layoutParams.leftMargin = margin;
            layoutParams.topMargin = margin;
        }
    }

    public void setupCatalogHeader(ViewGroup group, ActionBarActivity activity, CatalogoFragment.Mode callbacks) {}

    public void styleButton(Button button) {}

    public void styleTextView(TextView view) {}

    public void showQuitTestDialog(ActionBarActivity activity, com.torvibex.container.dialogs.DialogTag tag) {
        com.torvibex.container.dialogs.DialogFactory.showDefaultDialog(activity,
                com.torvibex.container.layout.ResourceHelper.getString(R.string.flashcard_main_quit_test_dialog), tag);
    }

    /**
     * Goes through getInstance so that the brand object's title and subtitle logic applies.
     */
    public void updateActionBarTitles(ActionBarActivity activity, Dictionary dictionary, WordItem item) {
        activity.getSupportActionBar().setTitle(getInstance().getActionBarTitle(dictionary, activity));
        activity.getSupportActionBar().setSubtitle(getInstance().getSubtitle(dictionary, activity, item));
    }

    public void clearHistory(ActionBarActivity activity, com.evrivo.core.db.HistoryStore history) {
        history.clearAll();
    }

    public void runAction(ActionBarActivity activity, Runnable runnable, String action) {
        runnable.run();
    }

    /**
     * pair.first becomes the dialog title and pair.second its HTML body; the dialog cannot be
     * cancelled.
     */
    public void showPurchasedProductsDialog(ActionBarActivity activity, String buttonText, Pair<String, String> pair,
            com.torvibex.container.catalog.Product2[] products) {
        com.evrivo.branding.dialog.CanPurchaseDialog.CanPurchaseBuilder builder =
                (com.evrivo.branding.dialog.CanPurchaseDialog.CanPurchaseBuilder) new com.evrivo.branding.dialog.CanPurchaseDialog.CanPurchaseBuilder()
                .setProducts(products).setButtonText(buttonText).setHtmlText(pair.second)
                .setTitle(pair.first).setCancelable(false);
        new com.evrivo.branding.dialog.CanPurchaseDialog().show(activity, builder,
                com.torvibex.container.dialogs.DialogTag.TAG_PURCHASED_ITEMS_DIALOG, null);
    }

    public void showConfirmDialog(ActionBarActivity activity, String message, Runnable runnable) {
        com.torvibex.container.dialogs.DialogFactory.showOkDialog(activity, message, runnable);
    }

    /**
     * The logo is switched off whenever a bar exists. The titles are written only when product is
     * the same object as the current product, compared by reference.
     */
    public void updateDrawerTitle(NavDrawerActivity activity, CharSequence title, CharSequence subtitle,
            com.torvibex.container.catalog.Product2 product) {
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.setDisplayUseLogoEnabled(false);
            if (product == LaunchApplication.getCurrentProduct()) {
                bar.setTitle(title);
                bar.setSubtitle(subtitle);
            }
        }
    }

    /**
     * Delete-all shows only when the brand enables it and the download manager holds at least one
     * file.
     */
    public void prepareCatalogMenu(CatalogoFragment.Mode callbacks, Menu menu) {
        MenuItem item = menu.findItem(R.id.delete_all);
        if (item != null) {
            item.setVisible(isDeleteAllEnabled() && com.torvibex.container.DownloadManager.getInstance().hasAnyFiles())
                    .setIcon(com.torvibex.container.layout.ResourceHelper.getDrawable(LaunchApplication.getAppResources(),
                    R.drawable.action_mode_delete));
        }
    }

    /**
     * The activity must be an FCMainActivity for the cast. The menu is invalidated so its items
     * reflect the end of edit mode.
     */
    public void exitEditMode(FCMainFragment.Listener listener, Activity activity) {
        ((FCMainActivity) activity).controller.setEditMode(false);
        activity.invalidateOptionsMenu();
    }

    /**
     * Notifies handwriting input only for complete dictionary components that carry dictionary or
     * sound data. Partial installs and other content types are ignored.
     */
    public void onComponentInstalled(com.torvibex.container.catalog.Product2 product,
            com.torvibex.container.catalog.CatalogItem item) {
        if (com.evrivo.core.DictionaryManager2.ProductType.fromConfig(product)
                == com.evrivo.core.DictionaryManager2.ProductType.DICTIONARY && !item.isDemo()
                && item.isOfType(com.torvibex.container.catalog.CatalogItem.ProductType.DICT,
                com.torvibex.container.catalog.CatalogItem.ProductType.SOUND)) {
            com.evrivo.input.handler.PenReaderInputHandler.downloadMissingData(product);
        }
    }

    public void onPurchaseEvent(com.torvibex.container.store.StoreClient.Event event) {}

    /**
     * Title and subtitle come through getInstance. The fragment gets the dictionary only on
     * phones, and only when one was passed.
     */
    public void setupShareActivity(ShareActivity activity, Dictionary dictionary, ShareTranslationFragment fragment) {
        activity.getSupportActionBar().setTitle(getInstance().getActionBarTitle(dictionary, activity));
        activity.getSupportActionBar().setSubtitle(getInstance().getSubtitle(dictionary, (ActionBarActivity) activity,
                null));
        if (!com.torvibex.container.layout.DeviceUtils.isTablet() && fragment != null) {
            fragment.setDictionary(dictionary);
        }
    }

    public void setupMorphoActivity(TranslationMorphoActivity activity) {}

    /**
     * Portrait phones inflate the words menu; landscape (orientation 2) or tablets inflate
     * words_always. Each case below that sets visibility only when its conditions hold leaves the
     * item as inflated otherwise.
     */
    @TargetApi(19)
    public void createWordsMenu(WordsActivity activity, Menu menu, com.evrivo.core.DictionaryManager2 manager,
            com.evrivo.core.DictionaryNavigator navigator) {
        Resources resources = activity.getResources();
        activity.getMenuInflater()
                .inflate(resources.getConfiguration().orientation != 2
                && !com.torvibex.container.layout.DeviceUtils.isTablet() ? R.menu.words : R.menu.words_always, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            switch (item.getItemId()) {
                case R.id.direction:
                    {
                        Dictionary dictionary = navigator.getCurrentDictionary();
                        // A new provider for each menu build; its kind decides whether the
                        // direction item gets a drawn icon.
                        com.evrivo.branding.flagtabs.FlagSwitchFactory button = createIconProvider();
                        // The bitwise & evaluates both sides, so button.usesRegularStyle runs even
                        // when direction switching is unavailable.
                        boolean visible = com.torvibex.dictionary.fragment.toolbar.options.WordActionsController
                                .canUseNotes(activity, dictionary, manager) & button.usesRegularStyle();
                        item.setVisible(visible);
                        // Only the REGULAR_CUSTOM_DRAWABLE kind replaces the inflated icon, with
                        // one drawn for the current dictionary.
                        if (visible && button.getKind()
                                .equals(com.evrivo.branding.flagtabs.FlagSwitchFactory.DrawableKind.REGULAR_CUSTOM_DRAWABLE)) {
                            item.setIcon(button.createDrawable(dictionary, activity.getResources()));
                        }
                        break;
                    }
                case R.id.dictionary:
                    {
                        item.setVisible(isDictionaryMenuVisible(activity));
                        break;
                    }
                case R.id.favorites:
                    {
                        item.setVisible(true);
                        break;
                    }
                case R.id.home_screen_shortcut:
                    // Only unpaid builds can offer the shortcut. 0 from checkSelfPermission is
                    // PERMISSION_GRANTED, and the answer is cached in shortcutPermission.
                    if (!com.torvibex.container.catalog.AppSettings.getInstance().isPaid()) {
                        if (shortcutPermission == null) {
                            shortcutPermission = android.support.v4.content.ContextCompat.checkSelfPermission(activity,
                                    "com.android.launcher.permission.INSTALL_SHORTCUT") == 0;
                        }
                        if (shortcutPermission && com.torvibex.container.layout.DeviceUtils.hasShortcutSupport(activity)) {
                            item.setVisible(true);
                        }
                    }
                    break;
                case R.id.history:
                    {
                        item.setVisible(true);
                        break;
                    }
                case R.id.hide_settings:
                    if (isHideSettingsEnabled() && isDictionaryAvailable(manager.getDictionaries())) {
                        // The title is looked up by the name hide_blocks_settings at run time, so
                        // a build without that string fails here.
                        item.setVisible(true)
                                .setTitle(activity.getString(resources.getIdentifier("hide_blocks_settings", "string",
                                activity.getPackageName())));
                    }
                    break;
                case R.id.wissenwertes:
                    {
                        // Fetching the entries also fills the notes cache. A single non-group
                        // entry lends the menu item its own title; otherwise the generic title is
                        // used.
                        List<WissenwertesActivity.Entry> list = getWissenwertesEntries(manager);
                        if (isWissenwertesEnabled() && !list.isEmpty()) {
                            item.setVisible(true)
                                    .setTitle(list.size() == 1 && !list.get(0).isGroup ? list.get(0).title
                                    : activity.getString(R.string.wissenwertes));
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    public void onDictionaryOpened(Dictionary dictionary) {}

    /**
     * A paid build with a non-paired dictionary shows only the app name; every other case gets its
     * title and subtitle from getActionBarTitle and getSubtitle.
     */
    public void setupActionBar(Dictionary dict, ActionBar ab, ActionBarActivity activity) {
        if (com.torvibex.container.catalog.AppSettings.getInstance().isPaid() && !dict.isPairedDictionary()) {
            ab.setTitle(R.string.mapp_name_full);
            ab.setSubtitle(null);
        } else {
            ab.setTitle(getActionBarTitle(dict, activity));
            ab.setSubtitle(getSubtitle(dict, activity, null));
        }
    }

    /**
     * The icon is hidden first so recycled rows start blank. It is shown only for bookmarked items
     * (bookmark id not -1) outside a folder with local search on, and not when the word resolves
     * into an ADDITIONAL_INFO list. An unresolved location counts as UNKNOWN, which shows the
     * icon.
     */
    void bindFavoriteState(WordItem item, com.evrivo.core.adapter.ItemViewHolder holder) {
        if (holder.favoriteIcon != null) {
            holder.favoriteIcon.setVisibility(View.GONE);
        }
        if (item.getBookmarkId() != -1 && isLocalSearchEnabled() && item.getFolder() == null) {
            Dictionary dict = LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary();
            JNIEngine.IndexPair indexPair = com.evrivo.core.DictionaryManager2.resolveWordLocation(dict, item);
            JNIEngine.eWordListType listType = indexPair == null ? JNIEngine.eWordListType.UNKNOWN
                    : dict.getListInfo(indexPair.first).getType();
            if (holder.favoriteIcon != null) {
                holder.favoriteIcon.setVisibility(listType == JNIEngine.eWordListType.ADDITIONAL_INFO ? View.GONE : View.VISIBLE);
            }
        }
    }

    public void onCacheChanged(com.evrivo.core.adapter.DictionaryAdapter cache) {}

    void bindExtraIcon(com.evrivo.core.adapter.ItemViewHolder holder, WordItem item) {}

    void bindAdditionalInfo(com.evrivo.core.adapter.ItemViewHolder holder, WordItem item, Context context) {}

    /**
     * A non-null title replaces the word. A sound click is bound only when the item's language
     * pair maps to a dictionary. A null subtitle hides the second line, and the extra view is
     * always hidden.
     */
    public void bindHistoryItem(com.evrivo.core.adapter.ItemViewHolder holder, WordItem item, Context context,
            com.evrivo.core.DictionaryManager2 manager, com.evrivo.core.WordItemListener soundManager,
            CharSequence subtitle, CharSequence title) {
        holder.listId = item.getListId();
        holder.entry = item.getEntry();
        holder.textView.setText(title == null ? item.getWord() : title);
        holder.bookmarkId = item.getBookmarkId();
        bindFavoriteState(item, holder);
        if (manager.getDictionaries().getIndexForLangPair(item.getLangPair()) != null) {
            holder.bindSoundClick(soundManager, item);
        }
        if (subtitle != null) {
            holder.text2View.setVisibility(View.VISIBLE);
            holder.text2View.setText(subtitle);
        } else {
            holder.text2View.setVisibility(View.GONE);
        }
        holder.extraView.setVisibility(View.GONE);
    }

    void bindMorphoIcon(com.evrivo.core.adapter.ItemViewHolder holder, WordItem item, Dictionary dictionary) {
        holder.leftIconView.setImageDrawable(LaunchApplication.getAppResources().getDrawable(R.drawable.morpho));
        holder.leftIconView.setVisibility(View.VISIBLE);
    }

    public void bindSearchItem(com.evrivo.core.adapter.ItemViewHolder holder, WordItem item,
            com.evrivo.core.adapter.HistoryAdapter adapter) {
        // Flags follow the adapter's enabled state, and the adapter's dictionary is used for
        // subtitles and icons.
        bindSearchItem(holder, item, adapter.enabled, adapter.getDictionary());
    }

    /**
     * Folder rows show only the folder name and the grey folder icon. Word rows get the subtitle,
     * the coloured span, the description and the item icon. With showFlags and an entry, they also
     * get either a flag drawable named flag_history_<language code> on the right, or the favourite
     * title in the third line.
     */
    public void bindSearchItem(com.evrivo.core.adapter.ItemViewHolder holder, WordItem item, boolean showFlags,
            Dictionary dictionary) {
        if (!WordItem.isFolderItem((Object) item)) {
            holder.folderNameView.setVisibility(View.GONE);
            CharSequence subtitle = getItemSubtitle(item, dictionary);
            holder.text1View.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
            if (holder.text1View.getVisibility() == View.VISIBLE) {
                holder.text1View.setText(subtitle);
            }
            Context applicationContext = LaunchApplication.getInstance().getApplicationContext();
            ColorStateList colors = getItemTextColor(item, applicationContext);
            if (colors != null) {
                holder.textView.setTextColor(colors);
            } else {
                holder.textView.setTextColor(getListLabelColor(item, applicationContext));
            }
            holder.textView.setText(getItemSpan(item, applicationContext, null));
            holder.textView.setVisibility(View.VISIBLE);
            bindSubtitle(holder, item, applicationContext);
            holder.text3View.setVisibility(View.GONE);
            bindAdditionalInfo(holder, item, applicationContext);
            holder.rightIconView.setVisibility(View.GONE);
            holder.leftIconView.setAdjustViewBounds(false);
            bindItemIcon(holder, item, dictionary);
            if (showFlags && item.getEntry() != null) {
                if (usesFlagIcons()) {
                    ImageView view = getRightIconView(holder);
                    view.setImageResource(LaunchApplication.getAppResources()
                            .getIdentifier("flag_history_" + item.getEntry().getDirection().getLanguageCode(),
                            "drawable", LaunchApplication.getInstance().getPackageName()));
                    view.setContentDescription(item.getEntry().getTitle());
                    view.setVisibility(View.VISIBLE);
                } else {
                    holder.text3View.setText(getFavouriteTitle(item));
                    holder.text3View.setContentDescription(item.getEntry().getTitle());
                    holder.text3View.setVisibility(View.VISIBLE);
                }
            }
        } else {
            holder.folderNameView.setText(item.getWord());
            holder.folderNameView.setVisibility(View.VISIBLE);
            holder.leftIconView.setImageResource(R.drawable.icn_gray_folder);
            holder.leftIconView.setVisibility(View.VISIBLE);
            holder.textView.setVisibility(View.GONE);
            holder.text1View.setVisibility(View.GONE);
            holder.text3View.setVisibility(View.GONE);
            holder.text2View.setVisibility(View.GONE);
            holder.rightIconView.setVisibility(View.GONE);
        }
    }

    /**
     * Left icon order: the word bitmap when the item has an icon id, else the lock for locked
     * items in demo mode, else the folder icon; otherwise it stays hidden.
     */
    public void bindListItem(com.evrivo.core.adapter.ItemViewHolder holder, WordItem item,
            com.evrivo.core.WordItemListener soundManager, Dictionary dictionary) {
        holder.listId = item.getListId();
        holder.entry = item.getEntry();
        holder.bookmarkId = item.getBookmarkId();
        bindFavoriteState(item, holder);
        holder.bindSoundClick(soundManager, item);
        holder.leftIconView.setVisibility(View.GONE);
        if (item.getIconId() != -1) {
            holder.leftIconView.setVisibility(View.VISIBLE);
            holder.leftIconView.setImageBitmap(dictionary.getWordBitmap(item));
        } else if (LaunchApplication.isDemoMode() && item.isLocked()) {
            holder.leftIconView.setImageResource(R.drawable.lock);
            holder.leftIconView.setVisibility(View.VISIBLE);
        } else if (item.isFolder()) {
            holder.leftIconView.setImageResource(R.drawable.folder);
            holder.leftIconView.setVisibility(View.VISIBLE);
        }
        holder.textView.setText(item.getWord());
    }

    public void onItemSelected(com.evrivo.core.adapter.DictionaryAdapter adapter, int position) {}

    public void openTranslation(com.evrivo.core.DictionaryManager2 manager, TranslationFragment fragment,
            WordItem item, WordItem previousItem) {
        // Hands the item to the manager's translation; the fragment and previous item are not
        // needed by the base brand.
        manager.translateSafely(item);
    }

    public void addToHistory(com.evrivo.core.DictionaryManager2 manager, WordItem item, boolean force) {
        manager.getWordItemSource().push(item);
    }

    public void onBlockRendered(com.evrivo.translation.block.BaseBlock block,
            com.evrivo.translation.HtmlBuilder builder) {}

    /**
     * With neither size given, a max-width 100% style is added only when the image has no explicit
     * pixel size (both negative). With either size given, both are written even if one is empty,
     * so width 40 and height "" give "width=40; height=;".
     */
    public void appendImageSize(com.evrivo.translation.block.ImageBlock image, StringBuilder builder,
            String width, String height) {
        if (TextUtils.isEmpty(width) && TextUtils.isEmpty(height)) {
            if (image.showWidthPx < 0 && image.showHeightPx < 0) {
                builder.append("style='max-width: 100% !important; '");
            }
        } else {
            builder.append("width=").append(width);
            builder.append("; height=").append(height);
            builder.append(";");
        }
    }

    public void appendStyles(com.evrivo.translation.HtmlBuilder builder) {}

    /**
     * Builds an img tag with the sound icon URL, the brand's extra attributes, the given width and
     * height, and a shdd-onclick handler. The handler stops the click's propagation and then
     * navigates to link, which is inserted unchanged inside single quotes.
     */
    public void appendSoundImage(com.evrivo.translation.HtmlBuilder builder,
            com.evrivo.translation.block.SoundBlock2 sound, String link, int height, int width) {
        builder.appendString("<img src='");
        builder.appendString(getSoundIconUrl(sound.fileName, height, builder.getContext()));
        builder.appendString("'");
        builder.appendString(getImageExtraAttributes());
        builder.appendString(" border=\"0\" width=\"");
        builder.appendInt(width);
        builder.appendString("\" height=\"");
        builder.appendInt(height);
        builder.appendString("\" ");
        builder.appendString(" shdd-onclick=\"arguments[0].stopPropagation(); window.location='");
        builder.appendString(link);
        builder.appendString("';\"/>");
    }

    public void setSelectedTheme(Integer themeIndex) {}

    public void onCssCollected(LinkedList<String> list) {}

    public boolean isPreviewEnabled() {
        return false;
    }

    public boolean isListVisible(int listIndex) {
        return true;
    }

    public boolean hasCustomSettings(Context context, Dictionary dictionary) {
        return false;
    }

    public boolean shouldUpdateTable(SharedPreferences prefs, com.torvibex.container.catalog.Product2 product,
            String dictPath) {
        return false;
    }

    /**
     * 2 is Configuration.ORIENTATION_LANDSCAPE.
     */
    public boolean isLandscape(Configuration config) {
        return config.orientation == 2;
    }

    public boolean isMenuEnabled(MenuItem item) {
        return true;
    }

    /**
     * All four conditions must hold: a phrasebook product, a tablet, a WordsActivity, and the
     * phrasebook currently shown in it.
     */
    public boolean canEnterPhrasebook(ActionBarActivity activity, com.evrivo.core.DictionaryManager2 manager) {
        return manager.getProductType() == com.evrivo.core.DictionaryManager2.ProductType.PHRASEBOOK
                && com.torvibex.container.layout.DeviceUtils.isTablet()
                && activity instanceof WordsActivity && WordsFragmentPhrasebook.isPhrasebookShown((WordsActivity) activity);
    }

    public boolean isPurchaseAllowed(ActionBarActivity activity, boolean demoSearch) {
        return true;
    }

    /**
     * With no enabled cards, a message dialog explains why and false is returned; otherwise true
     * with no dialog.
     */
    public boolean canStartQuiz(FCMainActivity activity) {
        boolean success;
        if (!LaunchApplication.getInstance().getOrCreateSession().saveState().hasEnabledCards()) {
            com.torvibex.container.dialogs.DialogFactory.showMessageWithType(activity,
                    com.torvibex.container.layout.ResourceHelper.getString(
                    R.string.flashcard_main_all_quiz_cards_disabled),
                    com.torvibex.container.dialogs.DialogTag.TAG_FLASHCARDS_DIALOG_CANT_START_QUIZ);
            success = false;
        } else {
            success = true;
        }
        return success;
    }

    public boolean canOpenProduct(com.torvibex.container.catalog.Product2 product, ActionBarActivity activity) {
        return false;
    }

    /**
     * The import runs in one transaction. endTransaction commits only if setTransactionSuccessful
     * was reached, so an exception from importInto rolls everything back and propagates. The store
     * is closed either way. Returns true whenever no exception escapes.
     */
    public boolean importWordList(Dictionary dict, Context ctx, String path) {
        com.evrivo.core.db.WordListStore store = new com.evrivo.core.db.WordListStore(ctx, path).open();
        store.getDatabase().beginTransaction();
        try {
            com.torvibex.container.layout.WordListImporter.importInto(dict, store, path);
            store.getDatabase().setTransactionSuccessful();
        } finally {
            store.getDatabase().endTransaction();
            store.close();
        }
        return true;
    }

    /**
     * Needs a display word and a list the dictionary manager still lists.
     */
    public boolean isSavedWordAvailable(Dictionary dict, com.evrivo.core.db.SavedWord word) {
        return word.getDisplayWord() != null && dict.getDictManager().isListed(word.getList());
    }

    public boolean isMatchingWord(Dictionary dict, String other, WordItem item) {
        return false;
    }

    /**
     * Every condition must hold: the brand enables sibling navigation, at least one sibling
     * exists, any translation controller is idle, the item's list is open, and the item is no
     * header, is neither hidden nor locked, and can be shared and added to favourites.
     */
    public boolean canNavigateSibling(WordItem item, Pair<WordItem, WordItem> siblings,
            com.evrivo.core.DictionaryManager2 manager) {
        return isSiblingNavigationEnabled() && siblings != null && (siblings.first != null || siblings.second != null)
                && !manager.isBusy()
                && !manager.isDictionaryLocked(item.getListId()) && !item.isHeader() && !item.isHidden() && !item.isLocked()
                && item.canShare() && item.canAddToFavorites();
    }

    public boolean isSameItem(WordItem item1, WordItem item2) {
        return true;
    }

    /**
     * The item must have an entry. ItemFilter decides when it supports the entry's direction;
     * otherwise ArticleChecks decides against the item's own dictionary.
     */
    public boolean isItemHidden(WordItem item, com.evrivo.core.DictionaryManager2 manager) {
        return com.evrivo.translation.ItemFilter.getInstance().supportsDirection(item.getEntry().getDirection())
                ? com.evrivo.translation.ItemFilter.getInstance().isHidden(item)
                : com.evrivo.translation.ArticleChecks.isHidden(manager.getDictionaryFor(item), item);
    }

    /**
     * False here also keeps the hide-settings menu item and canHideBlocks off.
     */
    public boolean isDictionaryAvailable(com.evrivo.core.DictionaryManager settings) {
        return false;
    }

    public boolean isListAvailable(com.evrivo.core.DictionaryManager settings, int listType) {
        return false;
    }

    /**
     * DICTIONARY is always enabled, PHRASEBOOK follows phrasebookAllowed, and every other type is
     * disabled.
     */
    public boolean isProductTypeEnabled(com.evrivo.core.DictionaryManager2.ProductType type) {
        return com.evrivo.core.DictionaryManager2.ProductType.DICTIONARY == type ? true
                : com.evrivo.core.DictionaryManager2.ProductType.PHRASEBOOK == type ? phrasebookAllowed : false;
    }

    public boolean isWordAvailable(com.evrivo.core.DictionaryManager2 manager, WordItem item) {
        return false;
    }

    public boolean canOpenItem(com.evrivo.translation.block.UrlBlock link, WordItem item,
            com.evrivo.core.DictionaryManager2 manager) {
        return com.evrivo.translation.markup.LinkFilter.isSupported(link.url);
    }

    public boolean isSubscribed(String token, com.torvibex.container.catalog.subscription.Subscription subscription) {
        return false;
    }

    /**
     * True when entry is non-empty and either its trimmed text differs from the trimmed word or
     * the entry's product id differs from productId. Entry "cat" against word "cat" with the same
     * id gives false. productId is parsed only when the texts match and must then be a decimal
     * integer, or parseInt throws NumberFormatException.
     */
    public boolean isWordMatch(String productId, String entry, WordItem item) {
        String word = item.getWord() == null ? null : item.getWord().trim();
        return !TextUtils.isEmpty(entry)
                && (!entry.trim().equals(word) || item.getEntry().getDirection().productId != Integer.parseInt(productId));
    }

    /**
     * One message per listed status, with expiry statuses filling in their date from the response.
     * Any status without a case throws IllegalArgumentException.
     */
    public String[] getSerialErrors(Activity activity, shdd.android.components.request.SerialResponseParserV5 status) {
        String[] errorMessages;
        switch (status.getStatus()) {
            case INVALID:
                errorMessages = new String[]{activity.getString(R.string.enter_serial_invalid)};
                break;
            case ACTIVATION_PERIOD_EXPIRED:
                errorMessages = new String[]{activity.getString(R.string.enter_serial_activation_period_expired,
                        status.getActivateNotAfter())};
                break;
            case USAGE_PERIOD_EXPIRED:
                errorMessages = new String[]{activity.getString(R.string.enter_serial_usage_period_expired,
                        status.getValidUntil())};
                break;
            case MAX_USERS_EXCEEDED:
                errorMessages = new String[]{activity.getString(R.string.enter_serial_max_users_exceeded)};
                break;
            case BLOCKED:
                errorMessages = new String[]{activity.getString(R.string.enter_serial_blocked)};
                break;
            case PLATFORM_NOT_ALLOWED:
                errorMessages = new String[]{activity.getString(R.string.enter_serial_platform_not_allowed)};
                break;
            default:
                throw new IllegalArgumentException();
        }
        return errorMessages;
    }

    /**
     * Formats day, month name and year. On MissingFormatArgumentException it retries with only day
     * and month name. The result is split at newlines into separate lines.
     */
    @SuppressLint("StringFormatMatches")
    public String[] getFreeUntilLines(Resources resources, Calendar date) {
        String freeUntil;
        try {
            freeUntil = resources.getString(R.string.free_until, Integer.valueOf(date.get(5)),
                    resources.getStringArray(R.array.month)[date.get(2)], Integer.valueOf(date.get(1)));
        } catch (MissingFormatArgumentException e) {
            freeUntil = resources.getString(R.string.free_until, Integer.valueOf(date.get(5)),
                    resources.getStringArray(R.array.month)[date.get(2)]);
        }
        return freeUntil.split("\n");
    }

    public boolean hasLicensedDictionaries() {
        return com.torvibex.container.catalog.AppSettings.hasOwnedProducts();
    }

    public boolean isSearchOnly() {
        return true;
    }

    public String getExtraText() {
        return "";
    }

    public int getDrawerIconRes() {
        return R.drawable.ic_drawer;
    }

    public boolean isDrawerVisible() {
        return true;
    }

    public SettingsFragment.ItemStyle createItemStyle() {
        return new SettingsFragment.ItemStyle();
    }

    public boolean isSettingsVisible() {
        return false;
    }

    public Class<?> getHelpActivityClass() {
        return com.torvibex.container.HelpItemsActivity.class;
    }

    public String getMoreFromBrandText() {
        Log.e("shdd", "Add implementation for concrete brand BrandSpecs.getStrMoreFromBrand()");
        return "";
    }

    public boolean isSwipeEnabled() {
        return false;
    }

    public boolean isCompactMode() {
        return false;
    }

    public boolean isAutoLoad() {
        return false;
    }

    public boolean isLoggingEnabled() {
        return false;
    }

    public boolean isAutoUpdate() {
        return false;
    }

    public com.torvibex.container.account.AccountManager createAccountManager() {
        return new com.torvibex.container.account.impl.NullAccountManager();
    }

    public String getSplashImageUrl() {
        return null;
    }

    public boolean isSplashEnabled() {
        return true;
    }

    public Map<String, String> getExtraHeaders() {
        return Collections.emptyMap();
    }

    public boolean isOfflineMode() {
        return false;
    }

    public String getFooterText() {
        return "";
    }

    public FavoritesActivity.SortOrder[] getFavoritesSortOptions() {
        return FavoritesActivity.SortOrder.values();
    }

    /**
     * Any exception, such as a null current product, leaves the name as "".
     */
    public String getCurrentProductName() {
        String name = "";
        try {
            name = LaunchApplication.getCurrentProduct().name;
        } catch (Exception e) {}
        return name;
    }

    /**
     * LinkedHashMap keeps insertion order for the folder picker; the base brand offers only the
     * create-folder option.
     */
    public LinkedHashMap<com.evrivo.core.db.FolderPicker.FolderSelector.SelectionMode, String> getAddFolderOptions() {
        LinkedHashMap<com.evrivo.core.db.FolderPicker.FolderSelector.SelectionMode, String> descMapping =
                new LinkedHashMap<>(1);
        descMapping.put(com.evrivo.core.db.FolderPicker.FolderSelector.SelectionMode.CREATE_FOLDER,
                com.torvibex.container.layout.ResourceHelper.getString(R.string.add_folder));
        return descMapping;
    }

    public String getFolderHint() {
        return "";
    }

    public boolean isAddFolderEnabled() {
        return true;
    }

    /**
     * A receiver that ignores every intent.
     */
    public IntentReceiver createIntentReceiver() {
        return new IntentReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {}
        };
    }

    public int getFlashcardInfoRes() {
        return R.string.translation_select_flashcard_info;
    }

    public boolean isSelectionHintEnabled() {
        return false;
    }

    public String getTextAlignment() {
        return "center";
    }

    public boolean isBoldTitle() {
        return false;
    }

    public boolean isUnderlined() {
        return false;
    }

    public String getHeaderText() {
        return "";
    }

    /**
     * Trims before testing, so a header of only spaces counts as absent.
     */
    public boolean hasHeaderText() {
        return !TextUtils.isEmpty(getHeaderText().trim());
    }

    public Map<String, String> getExtraParams() {
        return Collections.emptyMap();
    }

    /**
     * False here makes canNavigateSibling false for every item.
     */
    public boolean isSiblingNavigationEnabled() {
        return false;
    }

    public String getFontSizeText() {
        return "12pt";
    }

    public String getTextColor() {
        return "#ffffff";
    }

    public boolean isCaseSensitive() {
        return false;
    }

    public boolean isSoundEnabled() {
        return true;
    }

    public boolean isSpeechEnabled() {
        return true;
    }

    public CatalogoFragment.Mode getCatalogCallbacks() {
        return null;
    }

    /**
     * Unpaid builds have no default product, so this is true for them.
     */
    public boolean noProductInstalled() {
        return getDefaultProduct() == null;
    }

    public boolean isBarEnabled() {
        return true;
    }

    public boolean isNewsVisible() {
        return false;
    }

    public boolean isHeaderVisible() {
        return true;
    }

    /**
     * The settings feature set holds GA_ADJUSTMENT only when the SHOW_SETTINGS feature flag is on;
     * otherwise it is empty.
     */
    public EnumSet<SettingsFragment.SettingsFeature> getSettingsFeatures() {
        return com.torvibex.container.catalog.FeatureFlags.getEnabledFlags()
                .contains(com.torvibex.container.catalog.FeatureFlags.FeatureFlag.SHOW_SETTINGS)
                ? EnumSet.of(SettingsFragment.SettingsFeature.GA_ADJUSTMENT) : EnumSet.noneOf(SettingsFragment.SettingsFeature.class);
    }

    public JNIEngine.eWordListType getWordListType() {
        return com.evrivo.core.DictionaryManager2.ProductType.current().getWordListType();
    }

    public boolean isMultiLineText() {
        return false;
    }

    public boolean isAudioPlaying() {
        return false;
    }

    public boolean isSearchToolbarEnabled() {
        return true;
    }

    /**
     * buildCardHtml places this prompt last in the card body.
     */
    String getQuizRecallText() {
        return LaunchApplication.getInstance().getResources().getString(R.string.flashcard_quiz_recall_translation);
    }

    public com.torvibex.container.flashcard.ui.FlashcardAction getFlashcardButtonAction() {
        return com.torvibex.container.flashcard.ui.FlashcardAction.BUTTON_OPEN_SETTINGS;
    }

    public int getFlashcardMenuRes(Activity activity) {
        return R.menu.flashcard_settings;
    }

    public int getListLabelColor(WordItem item, Context context) {
        return context.getResources().getColor(R.color.words_list_label_color);
    }

    /**
     * Appends suffix after one space, in the part-of-speech colour, with the typeface FontLoader
     * gives for (false, true), and StyleSpan 2, which is Typeface.ITALIC. A null text or suffix
     * gives an empty SpannableString rather than the text.
     */
    Spannable buildSuffixSpan(Context context, CharSequence text, String suffix) {
        return text != null && suffix != null
                ? applySpans(text, suffix, " ",
                new ForegroundColorSpan(context.getResources().getColor(R.color.part_of_speech_in_list)),
                new com.torvibex.container.layout.FontLoader.CustomTypefaceSpan(
                com.torvibex.container.layout.FontLoader.getTypeface(context, false, true)), new StyleSpan(2))
                : new SpannableString("");
    }

    public com.torvibex.container.FontProvider.FontFace getFontSettings(boolean isNormal, boolean isDeviceWidth) {
        return null;
    }

    /**
     * Null: the base brand takes no part in seeding favourites.
     */
    HostCallbacks createHostCallbacks(Context context, Dictionary dictionary) {
        return null;
    }

    public WordItem resolveListItem(WordItem item, Dictionary dictionary) {
        return item;
    }

    public WordItem resolveEntry(com.evrivo.core.DictionaryManager2 manager, WordItem item) {
        return item;
    }

    public String getFindDictionaryText() {
        return com.torvibex.container.layout.ResourceHelper.getString(R.string.drawer_find_dictionary);
    }

    public String getLabel(int position, String title) {
        return title == null ? com.torvibex.container.layout.ResourceHelper.getString(R.string.wissenwertes) : title;
    }

    public String localizeText(Context context, String text) {
        return text;
    }

    /**
     * Same retry as getFreeUntilLines, using the free_until_spec string, and returns the text
     * without splitting it.
     */
    @SuppressLint("StringFormatMatches")
    public String getFreeUntilText(Resources resources, Calendar date) {
        String freeUntil;
        try {
            freeUntil = resources.getString(R.string.free_until_spec, Integer.valueOf(date.get(5)),
                    resources.getStringArray(R.array.month)[date.get(2)], Integer.valueOf(date.get(1)));
        } catch (MissingFormatArgumentException e) {
            freeUntil = resources.getString(R.string.free_until_spec, Integer.valueOf(date.get(5)),
                    resources.getStringArray(R.array.month)[date.get(2)]);
        }
        return freeUntil;
    }

    public String getAppName(ActionBarActivity activity) {
        return activity.getString(R.string.mapp_name_full);
    }

    /**
     * Uses the flashcard front-body style when FontProvider has one. Otherwise it uses
     * FontLoader's font-face CSS with each rule given the customFont family, plus h2 and h3 in
     * that font. The body holds the title from buildCardTitle, the back as a centred h3 when
     * non-empty, and the recall prompt.
     */
    public String buildCardHtml(com.torvibex.container.flashcard.quiz.FlashCard card, Dictionary dictionary) {
        StringBuilder builder = new StringBuilder("<html>");
        builder.append("<head>\n");
        builder.append("<style type=\"text/css\">\n");
        builder.append("h2,h3 { text-align:center; }\n");
        builder.append("p { margin-top: 0px; margin-bottom: 0px; }");
        if (FontProvider.hasStyle(FontProvider.StyleTarget.FLASHCARDS_FRONT_BODY)) {
            builder.append(FontProvider.getStyleText(FontProvider.StyleTarget.FLASHCARDS_FRONT_BODY))
                    .append(FontProvider.getStyleValue(FontProvider.StyleTarget.FLASHCARDS_FRONT_BODY)).append("\n");
        } else {
            // String.replace changes every closing brace, so each generated rule gains a
            // font-family: customFont line.
            builder.append(com.torvibex.container.layout.FontLoader.buildFontCss(SldStyleInfo.FontStyle.values())
                    .replace("}", "\tfont-family: customFont;}\n"));
            builder.append("h2,h3 { font-family:customFont; }\n");
        }
        builder.append("</style>\n");
        builder.append("</head>");
        builder.append("<body>");
        builder.append(buildCardTitle(card, dictionary));
        if (!TextUtils.isEmpty(card.getFlashcard().getBack())) {
            builder.append("<h3 align=\"center\">");
            builder.append(card.getFlashcard().getBack());
            builder.append("</h3>");
        }
        return builder.append("<p>").append(getQuizRecallText()).append("</p>").append("</body></html>").toString();
    }

    public String getProductHtmlName(com.torvibex.container.catalog.Product2 product) {
        return product.getTitle("<br/>", true);
    }

    /**
     * Scans the main dictionary lists and returns wrapping CSS as soon as one list's source or
     * target language is one of the five right-to-left languages; returns "" when none is.
     */
    public String getRtlCss(com.evrivo.core.DictionaryManager settings) {
        EnumSet<com.evrivo.core.LanguageSettings> rtlLanguages = EnumSet.of(com.evrivo.core.LanguageSettings.Arabic,
                com.evrivo.core.LanguageSettings.Hebrew, com.evrivo.core.LanguageSettings.Urdu, com.evrivo.core.LanguageSettings.Persian,
                com.evrivo.core.LanguageSettings.Persian2);
        String css;
        for (Integer index : settings.getList(JNIEngine.eWordListType.DICTIONARY)) {
            com.evrivo.wrappers.engine.ListInfo listInfo = settings.getPrimaryEngine().getListInfo(index.intValue());
            if (rtlLanguages.contains(com.evrivo.core.LanguageSettings.fromId(
                    com.torvibex.container.layout.DictionaryUtils.swapByteOrder(listInfo.getLanguageFrom())))) {
                css = "\twhite-space: pre-wrap;\n\tword-wrap: break-word;\n";
                return css;
            }
            if (rtlLanguages.contains(com.evrivo.core.LanguageSettings.fromId(
                    com.torvibex.container.layout.DictionaryUtils.swapByteOrder(listInfo.getLanguageTo())))) {
                css = "\twhite-space: pre-wrap;\n\tword-wrap: break-word;\n";
                return css;
            }
        }
        css = "";
        return css;
    }

    public String getCurrentLanguageLabel(com.evrivo.core.DictionaryManager2 manager) {
        return manager.getTranslationView().getCurrentWord().getEntry().getDirection().getLanguageCode();
    }

    public String normalizeText(String value) {
        return value;
    }

    public List<com.torvibex.container.catalog.CatalogItem> filterComponents(
            List<com.torvibex.container.catalog.CatalogItem> list) {
        return list;
    }

    public void loadCustomStyles(Context context) {
        // FontProvider is initialised only when custom fonts are enabled.
        if (FontProvider.isCustomFontEnabled()) {
            FontProvider.init(context);
        }
    }

    public void onThemeChanged(Context context, boolean dark) {}

    public void setupTranslationView(View view) {}

    public void showDeleteAllDialog(ActionBarActivity activity, com.torvibex.container.dialogs.DialogTag tag) {
        com.torvibex.container.dialogs.DialogFactory.showDefaultDialog(activity,
                com.torvibex.container.layout.ResourceHelper.getString(R.string.flashcard_main_delete_all_dialog), tag);
    }

    public void onDictionaryClosed(Dictionary dictionary) {}

    /**
     * Stores the article index for item on the item, or -1. It tries, in order: the resolved
     * location's headword; then, for regular-search items outside the main lists, a text lookup in
     * the dictionary for the item's language pair; then a morphology lookup in the current list;
     * then a morphology lookup in that language-pair dictionary.
     */
    public void resolveArticleIndex(Dictionary dictionary, WordItem item) {
        List<Integer> searchLists = null;
        com.evrivo.core.DictionaryManager set = dictionary.getDictManager();
        com.evrivo.core.ListPath position = com.evrivo.core.ListPath.create(dictionary);
        // The position is captured before resolveWordLocation and restored right after it, so the lookup
        // itself leaves the current list and path as they were.
        JNIEngine.IndexPair pair = com.evrivo.core.DictionaryManager2.resolveWordLocation(dictionary, item);
        position.restore();
        int listIndex;
        int wordIndex;
        // The resolved location wins; without one, the item's own list and word index are used.
        if (pair != null) {
            listIndex = pair.first;
            wordIndex = pair.second;
        } else {
            listIndex = item.getListId();
            wordIndex = item.getWordIndex();
        }
        dictionary.selectList(listIndex);
        dictionary.clearPath();
        int articleIndex;
        // A non-empty headword at wordIndex takes the dictionary's current index as the article
        // index; an empty one leaves -1 for the fallbacks.
        if (!TextUtils.isEmpty(dictionary.getHeadword(wordIndex))) {
            articleIndex = dictionary.getCurrentIndex();
        } else {
            articleIndex = -1;
        }
        Integer altList;
        // Only when resolution failed, no headword was found, the item came from a regular search
        // and its list is not a main dictionary list. The language-pair dictionary is then
        // searched by text, and the previous list is selected again.
        if (pair == null && articleIndex < 0 && item.getListType() == JNIEngine.eWordListType.REGULAR_SEARCH
                && !set.getDictionaryIndexes().contains(item.getListId())) {
            altList = set.getIndexForLangPair(item.getLangPair());
            if (altList != null && set.getDictionaryIndexes().contains(altList)) {
                int currentList = dictionary.getCurrentListId();
                dictionary.selectList(altList.intValue());
                dictionary.getWordByText(item.getWord());
                articleIndex = dictionary.getCurrentIndex();
                dictionary.selectList(currentList);
            }
        } else {
            altList = null;
        }
        // Second fallback: the morphology article for the word in the currently selected list.
        if (articleIndex == -1) {
            articleIndex = findResultIndex(dictionary, item, item.getWord());
        }
        if (set != null) {
            searchLists = set.getAdditionalInfoIndexes();
        }
        // Last try, skipped for items from additional-info lists. It uses the language-pair
        // dictionary's morphology, and reuses altList when the earlier step already looked it up.
        if (articleIndex == -1 && searchLists != null && !searchLists.contains(item.getListId())) {
            if (altList == null) {
                altList = set.getIndexForLangPair(item.getLangPair());
            }
            if (altList != null && set.getDictionaryIndexes().contains(altList)) {
                dictionary.selectList(altList.intValue());
                articleIndex = findResultIndex(dictionary, item, item.getWord());
            }
        }
        item.setArticleIndex(articleIndex);
    }

    public void onItemOpened(WordItem item) {}

    public void onHolderCreated(com.evrivo.core.adapter.ItemViewHolder holder) {}

    /**
     * Only folders get the chevron; any other row hides the right icon, if the layout has one.
     */
    void bindChevron(com.evrivo.core.adapter.ItemViewHolder holder, WordItem item) {
        if (holder.rightIconView != null) {
            if (item.isFolder()) {
                holder.rightIconView.setImageResource(R.drawable.ic_chevron_right_grey600_36dp);
                holder.rightIconView.setVisibility(View.VISIBLE);
            } else {
                holder.rightIconView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The second line shows getItemDescription when it is non-empty and is hidden otherwise.
     */
    void bindSubtitle(com.evrivo.core.adapter.ItemViewHolder holder, WordItem item, Context context) {
        if (holder.text2View != null) {
            CharSequence description = getItemDescription(item, context);
            if (!TextUtils.isEmpty(description)) {
                holder.text2View.setText(description);
                holder.text2View.setVisibility(View.VISIBLE);
            } else {
                holder.text2View.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Large icons are capped at 1.1 times the text size, rounded down; a 20 px text gives a 22 px
     * cap.
     */
    void bindItemIcon(com.evrivo.core.adapter.ItemViewHolder holder, WordItem item, Dictionary dictionary) {
        if (item.getIconId() != -1) {
            holder.leftIconView.setVisibility(View.VISIBLE);
            holder.leftIconView.setImageBitmap(dictionary.getWordBitmap(item));
            if (isLargeIcon()) {
                holder.leftIconView.setAdjustViewBounds(true);
                holder.leftIconView.setMaxHeight((int) Math.floor(holder.textView.getTextSize() * 1.1));
            }
        } else {
            holder.leftIconView.setVisibility(View.GONE);
        }
    }

    /**
     * Top and left icons are reset first so recycled holders do not keep old images. Morphological
     * forms get the morpho icon and hide the second and third lines instead of binding extra info
     * and a subtitle. The views set directly here are null-checked, so layouts may leave them out.
     */
    public void bindWordItem(com.evrivo.core.adapter.ItemViewHolder holder, WordItem item,
            com.evrivo.core.WordItemListener soundManager, Dictionary dictionary) {
        holder.listId = item.getListId();
        holder.entry = item.getEntry();
        holder.bookmarkId = item.getBookmarkId();
        bindFavoriteState(item, holder);
        holder.bindSoundClick(soundManager, item);
        bindExtraIcon(holder, item);
        if (holder.topIconView != null) {
            holder.topIconView.setVisibility(View.GONE);
            holder.topIconView.setAdjustViewBounds(false);
        }
        if (holder.leftIconView != null) {
            holder.leftIconView.setVisibility(View.GONE);
            holder.leftIconView.setAdjustViewBounds(false);
            if (item.isMorphoForm()) {
                bindMorphoIcon(holder, item, dictionary);
            } else {
                bindItemIcon(holder, item, dictionary);
            }
        }
        Context applicationContext = LaunchApplication.getInstance().getApplicationContext();
        if (holder.textView != null) {
            ColorStateList colors = getItemTextColor(item, applicationContext);
            if (colors != null) {
                holder.textView.setTextColor(colors);
            } else {
                holder.textView.setTextColor(getListLabelColor(item, applicationContext));
            }
        }
        if (!item.isMorphoForm()) {
            if (holder.textView != null) {
                holder.textView.setText(getItemSpan(item, applicationContext, dictionary));
            }
            bindAdditionalInfo(holder, item, applicationContext);
            bindSubtitle(holder, item, applicationContext);
        } else {
            if (holder.textView != null) {
                holder.textView.setText(getItemSpan(item, applicationContext, dictionary));
            }
            if (holder.text3View != null) {
                holder.text3View.setVisibility(View.GONE);
            }
            if (holder.text2View != null) {
                holder.text2View.setVisibility(View.GONE);
            }
        }
        bindChevron(holder, item);
    }

    public boolean isListLocked(int listIndex) {
        return false;
    }

    public boolean canOpenFlashcards(FCMainActivity activity) {
        return true;
    }

    boolean showsDirection(WordsActivity activity) {
        return true;
    }

    boolean isDictionaryMenuVisible(WordsActivity activity) {
        return false;
    }

    public com.evrivo.branding.config.ExtraSettings getExtraSettings() {
        return extraSettings;
    }

    protected Dictionary getDefaultDictionary() {
        return null;
    }

    public boolean isEnabledInit() {
        return true;
    }

    public String getImageExtraAttributes() {
        return "";
    }

    public String getSuperscriptCss() {
        return "\tvertical-align: super;\n";
    }

    public boolean isTableMode() {
        return false;
    }

    public boolean isCacheEnabled() {
        return false;
    }

    public boolean isCacheDisabled() {
        return false;
    }

    public boolean isTrialMode() {
        return false;
    }

    public boolean isEnabledA() {
        return true;
    }

    public boolean isEnabledB() {
        return false;
    }

    public boolean isEnabledC() {
        return true;
    }

    public com.torvibex.container.navigation.ProductType getInfoItemType() {
        return com.torvibex.container.navigation.ProductType.INFO_SOFTWARE;
    }

    public boolean isEnabledD() {
        return true;
    }

    public boolean isTitleEnabled() {
        return true;
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isSubtitleShown() {
        return false;
    }

    public Pair<com.torvibex.container.navigation.DrawerItem, String> getDrawerExtraItem() {
        return null;
    }

    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public boolean isHighContrast() {
        return false;
    }

    public String getOptionalSuffix() {
        return "";
    }

    public boolean hasProduct() {
        return getDefaultProduct() != null;
    }

    public ListRenderMode getListRenderMode() {
        return ListRenderMode.AsHtmlList;
    }

    public int getDefaultIndex() {
        return 0;
    }

    public InfoSource getInfoSource() {
        return com.evrivo.core.DictionaryManager2.ProductType.current().hasAdditionalInfo()
                ? InfoSource.ADDITIONAL_INFO : InfoSource.CATALOGS;
    }

    /**
     * Offers the product fragment only with a default product and exactly one product of any
     * licence. That product must also have a GAME, DICT or SOUND item that is downloaded. Every
     * other case gives an empty set.
     */
    public EnumSet<FragmentType> getProductFragmentTypes() {
        EnumSet<FragmentType> types = EnumSet.noneOf(FragmentType.class);
        if (getDefaultProduct() != null) {
            List<com.torvibex.container.catalog.Product2> productList =
                    com.torvibex.container.catalog.AppSettings.getProducts(new com.torvibex.container.LicenseType[0]);
            if (productList.size() == 1) {
                com.torvibex.container.catalog.Product2 product = productList.get(0);
                for (com.torvibex.container.catalog.CatalogItem item : product.getItems(false)) {
                    // Items of other types, or ones not yet downloaded, are skipped; the first
                    // qualifying item ends the search.
                    if (item.getType() != com.torvibex.container.catalog.CatalogItem.ProductType.GAME
                            && item.getType() != com.torvibex.container.catalog.CatalogItem.ProductType.DICT
                            && item.getType() != com.torvibex.container.catalog.CatalogItem.ProductType.SOUND
                            || com.torvibex.container.DownloadManager.DownloadState.DOWNLOADED
                            != com.torvibex.container.DownloadManager.getInstance().getDownloadState(product, item)) {
                        continue;
                    }
                    return EnumSet.of(FragmentType.PRODUCT_FRGM);
                }
            }
        }
        return types;
    }

    public boolean isSearchDisabled() {
        return false;
    }

    public boolean isHistoryVisible() {
        return true;
    }

    public boolean isBookmarkEnabled() {
        return true;
    }

    public boolean isProductMode() {
        return getDefaultProduct() != null;
    }

    public boolean isUpgradeAvailable() {
        return com.torvibex.container.catalog.AppSettings.getInstance().isActivated();
    }

    public boolean isSelectable() {
        return true;
    }

    public boolean isCollapsedDefault() {
        return false;
    }

    public boolean isCountVisible() {
        return false;
    }

    public boolean isSearchable() {
        return true;
    }

    public int getColumnCount() {
        return 2;
    }

    public int getNoLimit() {
        return -1;
    }

    public boolean isDefaultDisabled() {
        return false;
    }

    public boolean isRestricted() {
        return isDefaultDisabled();
    }

    public boolean isHeaderLocked() {
        return false;
    }

    public boolean isVisible() {
        return true;
    }

    /**
     * Base size in CSS pixels for the settings preview, and the base for the list text size range.
     */
    public int getBaseFontSize() {
        return 16;
    }

    /**
     * Divisor in getScaledSize.
     */
    public int getBaseDimension() {
        return 124;
    }

    public int getPercentSize() {
        return 45;
    }

    public int getPercentWidth() {
        return 200;
    }

    public int getSmallSize() {
        return 22;
    }

    /**
     * 16 × 45 / 100 = 7.2 with the defaults; getMinFontSize truncates this to 7.
     */
    public float getScaledFontSize() {
        return getBaseFontSize() * (getPercentSize() / 100.0F);
    }

    /**
     * 16 × 200 / 100 = 32 with the defaults.
     */
    public float getMaxFontSize() {
        return getBaseFontSize() * (getPercentWidth() / 100.0F);
    }

    public int getSpanCount() {
        return 2;
    }

    public boolean isCompact() {
        return false;
    }

    /**
     * Tablets get a two-pane layout, with a sliding splitter when isSlidingSplitter is true;
     * phones get the single-pane layout.
     */
    public int getWordsLayoutRes(Dictionary dictionary) {
        return com.torvibex.container.layout.DeviceUtils.isTablet()
                ? isSlidingSplitter() ? R.layout.words_activity_twopanes_sliding_splitter : R.layout.words_activity_twopanes
                : R.layout.words_activity;
    }

    public SpannableStringBuilder getNoFlashcardsText(Activity activity) {
        return com.torvibex.container.layout.ListFormatter.formatWithIcons(activity,
                activity.getString(R.string.flashcard_does_not_exist), 0,
                new Pair<String, Integer>("%icon%", Integer.valueOf(R.drawable.empty_flashcards_add_icn)));
    }

    public View createEmptyView(ActionBarActivity ra) {
        TextView emptyView = (TextView) ra.findViewById(R.id.empty);
        FontProvider.TypefaceSetter.setTypeface(emptyView, com.torvibex.container.layout.FontLoader.getDefaultTypeface(ra));
        return emptyView;
    }

    /**
     * A visible 300 × 150 dp popup, converted to device pixels.
     */
    public ViewSizing getViewSizing(View view) {
        return new ViewSizing(true, com.torvibex.container.layout.DeviceUtils.dpToPx(300),
                com.torvibex.container.layout.DeviceUtils.dpToPx(150));
    }

    CharSequence getItemDescription(WordItem item, Context context) {
        return item.getSubtitle();
    }

    /**
     * Every $BREAK_LINE$ marker in the configured message becomes <br>; the dollar signs are
     * escaped because replaceAll takes a regex.
     */
    public String getMessageHtml() {
        return com.torvibex.container.catalog.AppSettings.getInstance().getMessage()
                .replaceAll("\\$BREAK_LINE\\$", "<br>");
    }

    public String getSoftwareInfoText(Context context) {
        return context.getString(R.string.drawer_software_info);
    }

    public String getAcknowledgementsTitle(Context context) {
        return context.getString(R.string.drawer_acknowledgements);
    }

    public String decorateWord(String value) {
        return value;
    }

    public void onDictionaryLoaded(Context context, Dictionary dictionary) {}

    public void showClearProgressDialog(ActionBarActivity activity, com.torvibex.container.dialogs.DialogTag tag) {
        com.torvibex.container.dialogs.DialogFactory.showLabeledDialog(activity,
                "Are you sure you want to clear your quiz progress and start again? Your achievement awards will also be deleted.",
                "Yes", "No", tag);
    }

    /**
     * The first line shows the part of speech only when isPartOfSpeechShown is true, and is left
     * untouched otherwise. The rest binds like a word row: colour, span, extra info, subtitle and
     * chevron.
     */
    public void bindPhrasebookItem(com.evrivo.core.adapter.ItemViewHolder holder, WordItem item,
            com.evrivo.core.WordItemListener soundManager, Dictionary dictionary) {
        holder.listId = item.getListId();
        holder.entry = item.getEntry();
        holder.bookmarkId = item.getBookmarkId();
        bindFavoriteState(item, holder);
        holder.bindSoundClick(soundManager, item);
        bindItemIcon(holder, item, dictionary);
        Context applicationContext = LaunchApplication.getInstance().getApplicationContext();
        if (isPartOfSpeechShown()) {
            String partOfSpeech = item.getPartOfSpeech();
            holder.text1View.setVisibility(TextUtils.isEmpty(partOfSpeech) ? View.GONE : View.VISIBLE);
            if (holder.text1View.getVisibility() == View.VISIBLE) {
                holder.text1View.setText(partOfSpeech);
            }
        }
        ColorStateList colors = getItemTextColor(item, applicationContext);
        if (colors != null) {
            holder.textView.setTextColor(colors);
        } else {
            holder.textView.setTextColor(getListLabelColor(item, applicationContext));
        }
        holder.textView.setText(getItemSpan(item, applicationContext, dictionary));
        bindAdditionalInfo(holder, item, applicationContext);
        bindSubtitle(holder, item, applicationContext);
        bindChevron(holder, item);
    }

    public void updatePhrasebookState(com.evrivo.core.DictionaryManager2 manager) {
        // Phrasebooks are allowed only when the manager has catalog lists.
        phrasebookAllowed = !manager.getDictionaries().getCatalogIndexes().isEmpty();
    }

    public boolean isListSearchable(int listIndex) {
        return true;
    }

    /**
     * True only with a default product, a known licence type and a connection, while the main item
     * is in ASSETS or DOWNLOADED state and a downloaded item has no pending update. Every other
     * case gives false.
     */
    public boolean isPreinstalledProduct(com.torvibex.container.catalog.Product2 product) {
        boolean result = true;
        if (getDefaultProduct() != null) {
            boolean known = com.torvibex.container.LicenseType.typeOf(product) != com.torvibex.container.LicenseType.UNKNOWN;
            com.torvibex.container.DownloadManager.DownloadState state = com.torvibex.container.DownloadManager.getInstance()
                    .getDownloadState(product, product.getItem(false));
            boolean needsUpdate = state == com.torvibex.container.DownloadManager.DownloadState.DOWNLOADED
                    && com.torvibex.container.DownloadManager.getInstance()
                    .getFileInfo(product.getItem(false)).kind
                    == com.torvibex.container.DownloadManager.FileResult.FileKind.UPDATE;
            if (needsUpdate || !LaunchApplication.isOnline() || !known
                    || state != com.torvibex.container.DownloadManager.DownloadState.ASSETS
                    && state != com.torvibex.container.DownloadManager.DownloadState.DOWNLOADED) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    public boolean isTranslatable(WordItem item) {
        return true;
    }

    public boolean isSelectable(com.evrivo.core.DictionaryManager2 manager, WordItem item) {
        return WordItem.isSelectable(item);
    }

    public boolean isRegisterHidden() {
        return false;
    }

    public int getRegisterDialogLayout() {
        return R.layout.register_dialog;
    }

    public boolean isRegistered() {
        return true;
    }

    public int getMorphoformsTitleRes() {
        return R.string.shdd_morphoforms;
    }

    /**
     * All 17 blocks start as shown; parseSwitchState passes this as the changed array.
     */
    boolean[] getDefaultBlockStates() {
        return newBoolArray(true);
    }

    public PromptMode getPromptMode() {
        return PromptMode.NO;
    }

    public boolean isPromptEnabled() {
        return false;
    }

    public int getFlashcardSettingsInfoRes() {
        return LaunchApplication.getInstance().getOrCreateSession().getDictionaries().hasFlashCards()
                ? R.string.flashcard_settings_info_html : R.string.flashcard_settings_info_html_short;
    }

    public boolean isQuizLimited() {
        return false;
    }

    public List<String> getWildcardChars() {
        return Collections.singletonList("~");
    }

    /**
     * The live set, not a copy.
     */
    public Set<Integer> getHiddenBlocks() {
        return hiddenBlocks;
    }

    public boolean isBlockListEnabled() {
        return false;
    }

    public String[] getEmptyArray() {
        return new String[0];
    }

    public boolean isTextAdjustable() {
        return true;
    }

    public boolean isFocusable() {
        return true;
    }

    public boolean isTitleBarEnabled() {
        return true;
    }

    public FavoritesActivity.SortOrder getDefaultSortOrder() {
        return FavoritesActivity.SortOrder.ALPHABET_SORT_ASC;
    }

    public boolean isClickable() {
        return false;
    }

    public boolean isSectionVisible() {
        return true;
    }

    public boolean isFooterHidden() {
        return false;
    }

    public boolean isHeaderOnly() {
        return true;
    }

    public boolean isDividerVisible() {
        return false;
    }

    public boolean isAdsHidden() {
        return false;
    }

    public boolean isDrawerTitleShown() {
        return true;
    }

    public boolean isPromoHidden() {
        return false;
    }

    public com.torvibex.container.catalog.Product2 getCurrentProduct() {
        return LaunchApplication.getCurrentProduct();
    }

    public int getItemExpandRes() {
        return com.torvibex.container.layout.ResourceHelper.getResId("list_sub_words_item_expand");
    }

    public int getItemCollapseRes() {
        return com.torvibex.container.layout.ResourceHelper.getResId("list_sub_words_item_collapse");
    }

    /**
     * False here keeps bindPhrasebookItem from touching the first line.
     */
    boolean isPartOfSpeechShown() {
        return false;
    }

    public boolean isDrawerLocked() {
        return false;
    }

    public boolean isDrawerSearchEnabled() {
        return true;
    }

    /**
     * Read by createWordsMenu together with isDictionaryAvailable, and by canHideBlocks.
     */
    public boolean isHideSettingsEnabled() {
        return true;
    }

    public boolean isWissenwertesEnabled() {
        return true;
    }

    public boolean isSwitchEnabled() {
        return false;
    }

    public boolean isSpellingHidden() {
        return false;
    }

    public String[] getNoNetworkLabels() {
        return new String[0];
    }

    public String[] getNoNetworkHints() {
        return new String[0];
    }

    public DrawerSide getDrawerSide() {
        return DrawerSide.LEFT;
    }

    public boolean isDrawerMenuEnabled() {
        return true;
    }

    public boolean isSpellingEnabled() {
        return true;
    }

    /**
     * Paid builds treat the first configured product as the default; unpaid builds have none,
     * which makes hasProduct and isProductMode false.
     */
    public com.torvibex.container.catalog.Product2 getDefaultProduct() {
        return com.torvibex.container.catalog.AppSettings.getInstance().isPaid()
                ? (com.torvibex.container.catalog.Product2) com.torvibex.container.catalog.AppSettings.getInstance()
                .getProducts().get(0) : null;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return null;
    }

    public boolean isDownloadEnabled() {
        return true;
    }

    public String getDrawerMyDictionaries() {
        return com.torvibex.container.layout.ResourceHelper.getString(R.string.drawer_my_dictionaries);
    }

    public boolean isStatsEnabled() {
        return false;
    }

    public com.evrivo.input.InputType getDefaultSearchType() {
        return com.evrivo.input.InputType.HEADWORD;
    }

    public ReflowMode getReflowMode() {
        return ReflowMode.OFF;
    }

    /**
     * Orders by ascending level through subtraction; levels 1 and 3 give -2, so the level-1 card
     * comes first. The raw Comparator casts both arguments, so only Flashcard elements may be
     * compared.
     */
    public Comparator<? super com.torvibex.container.flashcard.model.Flashcard> getFlashcardComparator() {
        return new Comparator() {
            public int compareCards(com.torvibex.container.flashcard.model.Flashcard lhs,
                    com.torvibex.container.flashcard.model.Flashcard rhs) {
                return lhs.getLevel() - rhs.getLevel();
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareCards((com.torvibex.container.flashcard.model.Flashcard) o1,
                        (com.torvibex.container.flashcard.model.Flashcard) o2);
            }
        };
    }

    /**
     * Parsed only once, during class initialisation, into highlightColor.
     */
    public String getHighlightColorHex() {
        return "#FFDE18";
    }

    public boolean isFlashcardsEnabled() {
        return true;
    }

    public int getEnterSerialTitle() {
        return R.string.enter_serial;
    }

    public String getOptionalText() {
        return null;
    }

    public String getIvsMyText(Context ctx) {
        Log.e("shdd", "Add concrete implementation for method BrandSpecs.getIvsMy() ");
        return "";
    }

    /**
     * Paid builds read header string 12 in the UI language. Other builds take the current
     * product's title joined with spaces, which needs a current product.
     */
    public String getDetailText(Context context, Dictionary dictionary) {
        return com.torvibex.container.catalog.AppSettings.getInstance().isPaid()
                ? dictionary.getHeader().getHeaderString(com.evrivo.core.LanguageSettings.getUiLanguageId(context), 12)
                : LaunchApplication.getCurrentProduct().getTitle(" ", true);
    }

    /**
     * Returns list label 1 of the current list only when it differs from the list's name.
     */
    public String getGrammarLabel(Dictionary dict) {
        return diffOrEmpty(dict.getListName(dict.getCurrentListId()), dict.getListLabel(dict.getCurrentListId(), 1));
    }

    public String normalizeUrl(String url) {
        return url;
    }

    public void showMoreApps(Activity activity) {
        Log.e("shdd", "BrandSpecs.moreApps not supported for brand "
                + com.torvibex.container.catalog.AppSettings.getInstance().getBrand());
    }

    public void setupArticleView(View view) {
        applyPaperStyle(view, false);
    }

    public void onActivityCreated(ActionBarActivity activity) {}

    public void showQuitQuizDialog(ActionBarActivity activity, com.torvibex.container.dialogs.DialogTag tag) {
        com.torvibex.container.dialogs.DialogFactory.showLabeledDialog(activity,
                "Do you really want to quit the quiz? Your progress will not be saved.", "Yes", "No", tag);
    }

    public boolean isOptionalFeatureEnabled() {
        return false;
    }

    public boolean isProductHidden(com.torvibex.container.catalog.Product2 product) {
        return false;
    }

    public boolean isSpecialWord(WordItem item) {
        return false;
    }

    public boolean isDeleteAllEnabled() {
        return true;
    }

    public boolean isRestoreEnabled() {
        return true;
    }

    /**
     * IVS builds append the postfix string, after a blank line, when that resource exists; id 0
     * means it does not.
     */
    public String getManageMessage() {
        String message = com.torvibex.container.layout.ResourceHelper.getString(R.string.manage_message);
        if (com.torvibex.container.catalog.AppSettings.getInstance().isIvs()) {
            int stringResId = com.torvibex.container.layout.ResourceHelper.getStringResId("manage_message_ivs_postfix");
            if (stringResId != 0) {
                message = message + "\n\n" + com.torvibex.container.layout.ResourceHelper.getString(stringResId);
            }
        }
        return message;
    }

    public boolean isManageEnabled() {
        return true;
    }

    public boolean isRemoteEnabled() {
        return false;
    }

    public boolean isSyncEnabled() {
        return false;
    }

    public List<com.torvibex.container.catalog.Product2> getProductList() {
        return com.torvibex.container.catalog.CatalogFilter.getInstance().getFilteredEntries();
    }

    boolean isSlidingSplitter() {
        return false;
    }

    public boolean isExportEnabled() {
        return false;
    }

    public boolean isImportEnabled() {
        return false;
    }

    boolean usesPaperStyle() {
        return false;
    }

    public List<com.torvibex.container.catalog.CatalogItem.ProductType> getDrawerProductTypes() {
        return Arrays.asList(new com.torvibex.container.catalog.CatalogItem.ProductType[]{
                com.torvibex.container.catalog.CatalogItem.ProductType.MORPHO});
    }

    public boolean isMorphoEnabled() {
        return true;
    }

    public int getHeaderSpacing() {
        return 18;
    }

    /**
     * Builds a new map on each call. It maps each combining mark character to CSS class names and
     * rules for lower and upper case, each drawing a spacing glyph over or under the base letter.
     * For marks above, the upper-case rule usually sits higher (top -20%); marks below use the
     * same offset in both cases.
     */
    public HashMap<Character, com.evrivo.translation.HtmlBuilder.DotlessIHelper.AccentEntry> getAccentStyles() {
        HashMap<Character, com.evrivo.translation.HtmlBuilder.DotlessIHelper.AccentEntry> map = new HashMap<>();
        map.put('\u0300',
                new com.evrivo.translation.HtmlBuilder.DotlessIHelper.AccentEntry(new Pair<>("accent_0300_replace_lc",
                ".accent_0300_replace_lc:before {content:'`';position:absolute;text-indent:0;left:0;right:0;top:0;text-align:center;}"),
                new Pair<>("accent_0300_replace_uc",
                ".accent_0300_replace_uc:before {content:'`';position:absolute;text-indent:0;left:0;right:0;top:-20%;text-align:center;}")));
        map.put('\u0301',
                new com.evrivo.translation.HtmlBuilder.DotlessIHelper.AccentEntry(new Pair<>("accent_0301_replace_lc",
                ".accent_0301_replace_lc:after {content:'\u00b4';position:absolute;text-indent:0;left:0;right:0;top:0;text-align:center;}"),
                new Pair<>("accent_0301_replace_uc",
                ".accent_0301_replace_uc:after {content:'\u00b4';position:absolute;text-indent:0;left:0;right:0;top:-20%;text-align:center;}")));
        map.put('\u0302',
                new com.evrivo.translation.HtmlBuilder.DotlessIHelper.AccentEntry(new Pair<>("accent_0302_replace_lc",
                ".accent_0302_replace_lc:after {content:'\u02c6';position:absolute;text-indent:0;left:0;right:0;top:0;text-align:center;}"),
                new Pair<>("accent_0302_replace_uc",
                ".accent_0302_replace_uc:after {content:'\u02c6';position:absolute;text-indent:0;left:0;right:0;top:-20%;text-align:center;}")));
        map.put('\u0303',
                new com.evrivo.translation.HtmlBuilder.DotlessIHelper.AccentEntry(new Pair<>("accent_0303_replace_lc",
                ".accent_0303_replace_lc:after {content:'\u02dc';position:absolute;text-indent:0;left:0;right:0;top:0;text-align:center;}"),
                new Pair<>("accent_0303_replace_uc",
                ".accent_0303_replace_uc:after {content:'\u02dc';position:absolute;text-indent:0;left:0;right:0;top:-20%;text-align:center;}")));
        map.put('\u0323',
                new com.evrivo.translation.HtmlBuilder.DotlessIHelper.AccentEntry(new Pair<>("accent_0323_replace_lc",
                ".accent_0323_replace_lc:after {content:'\u00b7';position:absolute;text-indent:0;left:0;right:0;bottom:-43%;text-align:center;}"),
                new Pair<>("accent_0323_replace_uc",
                ".accent_0323_replace_uc:after {content:'\u00b7';position:absolute;text-indent:0;left:0;right:0;bottom:-43%;text-align:center;}")));
        map.put('\u0324',
                new com.evrivo.translation.HtmlBuilder.DotlessIHelper.AccentEntry(new Pair<>("accent_0324_replace_lc",
                ".accent_0324_replace_lc:after {content:'\u00a8';position:absolute;text-indent:0;left:0;right:0;bottom:-75%;text-align:center;}"),
                new Pair<>("accent_0324_replace_uc",
                ".accent_0324_replace_uc:after {content:'\u00a8';position:absolute;text-indent:0;left:0;right:0;bottom:-75%;text-align:center;}")));
        map.put('\u0329',
                new com.evrivo.translation.HtmlBuilder.DotlessIHelper.AccentEntry(new Pair<>("accent_0329_replace_lc",
                ".accent_0329_replace_lc:after {content:'\u02cc';position:absolute;text-indent:0;left:0;right:0;bottom:-15%;text-align:center;}"),
                new Pair<>("accent_0329_replace_uc",
                ".accent_0329_replace_uc:after {content:'\u02cc';position:absolute;text-indent:0;left:0;right:0;bottom:-15%;text-align:center;}")));
        map.put('\u0331',
                new com.evrivo.translation.HtmlBuilder.DotlessIHelper.AccentEntry(new Pair<>("accent_0331_replace_lc",
                ".accent_0331_replace_lc:after {content:'\u02cd';position:absolute;text-indent:0;left:0;right:0;text-align:center;}"),
                new Pair<>("accent_0331_replace_uc",
                ".accent_0331_replace_uc:after {content:'\u02cd';position:absolute;text-indent:0;left:0;right:0;text-align:center;}")));
        map.put('\u032c',
                new com.evrivo.translation.HtmlBuilder.DotlessIHelper.AccentEntry(new Pair<>("accent_032C_replace_lc",
                ".accent_032C_replace_lc:after {content:'\u02c7';position:absolute;text-indent:0;left:0;right:0;bottom:-75%;text-align:center;}"),
                new Pair<>("accent_032C_replace_uc",
                ".accent_032C_replace_uc:after {content:'\u02c7';position:absolute;text-indent:0;left:0;right:0;bottom:-75%;text-align:center;}")));
        map.put('\u032f',
                new com.evrivo.translation.HtmlBuilder.DotlessIHelper.AccentEntry(new Pair<>("accent_032F_replace_lc",
                ".accent_032F_replace_lc:after {content:'\u02d8';position:absolute;text-indent:0;left:0;right:0;bottom:-10%;text-align:center;-webkit-transform:scaleY(-1);}"),
                new Pair<>("accent_032F_replace_uc",
                ".accent_032F_replace_uc:after {content:'\u02d8';position:absolute;text-indent:0;left:0;right:0;bottom:-10%;text-align:center;-webkit-transform:scaleY(-1);}")));
        map.put('\u0342',
                new com.evrivo.translation.HtmlBuilder.DotlessIHelper.AccentEntry(new Pair<>("accent_0342_replace_lc",
                ".accent_0342_replace_lc:after {content:'\u1fc0';position:absolute;text-indent:0;left:0;right:0;top:0;text-align:center;}"),
                new Pair<>("accent_0342_replace_uc",
                ".accent_0342_replace_uc:after {content:'\u1fc0';position:absolute;text-indent:0;left:0;right:0;top:-20%;text-align:center;}")));
        map.put('\u035c',
                new com.evrivo.translation.HtmlBuilder.DotlessIHelper.AccentEntry(new Pair<>("accent_035C_replace_lc",
                ".accent_035C_replace_lc:after {content:'\u25e1';position:absolute;text-indent:0;left:0;right:0;bottom:-30%;text-align:left;-webkit-transform:scaleY(0.5);}"),
                new Pair<>("accent_035C_replace_uc",
                ".accent_035C_replace_uc:after {content:'\u25e1';position:absolute;text-indent:0;left:0;right:0;bottom:-30%;text-align:left;-webkit-transform:scaleY(0.5);}")));
        map.put('\u0360',
                new com.evrivo.translation.HtmlBuilder.DotlessIHelper.AccentEntry(new Pair<>("accent_0360_replace_lc",
                ".accent_0360_replace_lc:after {content:'~';position:absolute;text-indent:0;left:40%;right:0;top:-50%;}"),
                new Pair<>("accent_0360_replace_uc",
                ".accent_0360_replace_uc:after {content:'~';position:absolute;text-indent:0;left:40%;right:0;top:-50%;}")));
        return map;
    }

    public String getHeaderPadding() {
        return "0%";
    }

    public ListMode getPreviewMode() {
        return ListMode.DEFAULT;
    }

    public WordItem.SearchOptions getSearchOptions() {
        return null;
    }

    public boolean isSortEnabled() {
        return true;
    }

    public boolean isFilterHidden() {
        return false;
    }

    public boolean isShareEnabled() {
        return true;
    }

    public boolean isCopyEnabled() {
        return true;
    }

    public com.evrivo.core.state.SearchState createSearchState() {
        // Keys under which the search word, the active search type and the full-text list name are
        // kept in preferences.
        return new com.evrivo.core.state.PrefsSearchState("SearchWord", "activeSearchType", "activeFTSListName");
    }

    public int getImportErrorRes() {
        return R.string.flashcard_import_error_another_container;
    }

    public boolean isImportRestricted() {
        return false;
    }

    /**
     * Only enabled, available, compatible products whose configured type is DICTIONARY.
     */
    public LinkedList<com.torvibex.container.catalog.Product2> getDictionaryProducts() {
        return getProductsOfType(new com.evrivo.core.DictionaryManager2.ProductType[]{
                com.evrivo.core.DictionaryManager2.ProductType.DICTIONARY});
    }

    public com.evrivo.wrappers.bridge.Bridge.Listener getBridgeListener() {
        return null;
    }

    public boolean isBridgeEnabled() {
        return false;
    }

    public boolean isBridgeRequired() {
        return false;
    }

    public int getSplashRes() {
        return LaunchApplication.getAppResources().getIdentifier("splash", "drawable",
                LaunchApplication.getInstance().getPackageName());
    }

    /**
     * REGULAR kind: createWordsMenu keeps the inflated direction icon.
     */
    public com.evrivo.branding.flagtabs.FlagSwitchFactory createIconProvider() {
        return new com.evrivo.branding.flagtabs.FlagSwitchFactory() {
            @Override
            public com.evrivo.branding.flagtabs.FlagSwitchFactory.DrawableKind getKind() {
                return com.evrivo.branding.flagtabs.FlagSwitchFactory.DrawableKind.REGULAR;
            }
        };
    }

    public boolean isToolbarTinted() {
        return false;
    }

    public Integer getToolbarColor() {
        return null;
    }

    public boolean isToolbarHidden() {
        return false;
    }

    public boolean isToolbarVisible() {
        return true;
    }

    /**
     * Only unpaid builds show the catalog.
     */
    public boolean isCatalogEnabled() {
        return !com.torvibex.container.catalog.AppSettings.getInstance().isPaid();
    }

    public int getListOffset(int listIndex) {
        return 0;
    }

    public Intent createCatalogIntent(Activity activity) {
        return new Intent(activity, CatalogoActivity.class);
    }

    public FontProvider getHostCallbacks() {
        return null;
    }

    public CharSequence getProductHtml(com.torvibex.container.catalog.Product2 product) {
        return Html.fromHtml(product.getDescriptionHtml());
    }

    public String decorateTitle(String text) {
        return text;
    }

    public void onAppStarted(Context context) {}

    public boolean isBackEnabled(ActionBarActivity activity) {
        return true;
    }

    public boolean isSpecialItem(WordItem item) {
        return false;
    }

    public com.torvibex.container.catalog.AppSettings createCatalogConfig() {
        // Passes getCatalogJson's result, null in the base class, to the AppSettings constructor.
        return new com.torvibex.container.catalog.AppSettings(getCatalogJson());
    }

    public NavigationStyle getNavigationStyle(Context context) {
        return NavigationStyle.NORMAL;
    }

    /**
     * Only items from regular or auxiliary full-text search, or search results, are resolved
     * again; null and other items come back unchanged. The engine's location is tried first, and
     * then a search in the item's list by word, variant and homonym. On a sorted list a
     * variant-first search follows, and a plain text lookup comes last.
     */
    public WordItem resolveWord(WordItem item) {
        if (item == null) {
            item = null;
        } else {
            com.evrivo.core.DictionaryManager2 manager = LaunchApplication.getInstance().getOrCreateSession();
            JNIEngine.eWordListType listType = item.getListType();
            if (listType == JNIEngine.eWordListType.REGULAR_SEARCH
                    || listType == JNIEngine.eWordListType.FULL_TEXT_AUXILIARY || item.isSearchResult()) {
                Dictionary dict = manager.getCurrentDictionary();
                JNIEngine.IndexPair relatedIndices = com.evrivo.core.DictionaryManager2.resolveWordLocation(dict, item);
                if (relatedIndices != null) {
                    dict.selectList(relatedIndices.first);
                    dict.clearPath();
                    List<Integer> indices = dict.getPathsOfIndex(relatedIndices.second);
                    if (indices.size() > 0) {
                        // The index's path minus its last element becomes the dictionary path, and
                        // the last element is looked up; paths [4, 17, 230] set path [4, 17] and
                        // look up 230.
                        dict.setPath(indices.subList(0, indices.size() - 1));
                        item = dict.lookupWordItem(null, indices.get(indices.size() - 1).intValue(), false);
                        return item;
                    }
                }
                int listIndex = manager.getListId(item);
                dict.selectList(listIndex);
                int index = -1;
                if (dict.isListSorted(listIndex)) {
                    index = dict.findWordByVariants(item.getWord(), item.getVariant(), item.getHomonym(), true);
                    if (index < 0 && !TextUtils.isEmpty(item.getVariant())) {
                        // The variant and the word are paired with indexes 1 and 0 for the
                        // variant-based lookup, which runs only when the item has a variant.
                        index = dict.getWordByVariants(new int[]{1, 0}, new String[]{item.getVariant(), item.getWord()}, false);
                    }
                }
                int wordIndex = index < 0 ? dict.getWordByText(item.getWord()) : index;
                item = dict.lookupWordItem(item.getWord(), wordIndex, false);
            }
        }
        return item;
    }

    public com.evrivo.core.DictionaryManager2.ProductType getProductType(
            com.torvibex.container.catalog.Product2 product) {
        return product.isSpellGameOnly() ? com.evrivo.core.DictionaryManager2.ProductType.GAME
                : com.evrivo.core.DictionaryManager2.ProductType.DICTIONARY;
    }

    /**
     * Only play type 15 maps to "radio"; every other type gives null.
     */
    public String getPlayerType(int playType) {
        return playType == 15 ? "radio" : null;
    }

    public String decorateSubtitle(String text) {
        return text;
    }

    public void configureToolbar(ActionBarActivity activity) {}

    public boolean isShortcutHidden(Activity activity) {
        return false;
    }

    /**
     * Computed once per instance from the theme's listPreferredItemHeight, using the default
     * display's metrics; type 5 is TypedValue.TYPE_DIMENSION. When the attribute is missing or not
     * a dimension, -1 is cached and returned from then on, even for another context.
     */
    public int getListItemHeight(Context context) {
        if (listItemHeight == null) {
            listItemHeight = -1;
            TypedValue value = new TypedValue();
            if (context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true)
                    && value.type == 5) {
                DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getMetrics(metrics);
                listItemHeight = (int) value.getDimension(metrics);
            }
        }
        return listItemHeight;
    }

    public com.torvibex.container.catalog.AppSettings createAltCatalogConfig() {
        return new com.torvibex.container.catalog.AppSettings(getAltCatalogJson());
    }

    public CharSequence decorateText(CharSequence text) {
        return text;
    }

    public void startProductPurchase(ActionBarActivity activity) {
        Utils.startPurchase(activity, LaunchApplication.getCurrentProduct());
    }

    public boolean isStyleSupported(int style) {
        return true;
    }

    public boolean isReadOnly(WordItem item) {
        return item.isReadOnly();
    }

    public String[] getNoNetworkErrors(Activity activity) {
        return new String[]{activity.getString(R.string.enter_serial_no_network_connection)};
    }

    public String decorateLabel(String text) {
        return text;
    }

    public Map<String, Integer> createFontSizes(Context context) {
        return new TreeMap<>();
    }

    JSONObject getCatalogJson() {
        return null;
    }

    /**
     * Resolves the entry with resolveWord first, which may select another list. It then needs the
     * entry not read-only and the resolved owner's list loaded and not locked.
     */
    public boolean isFavouriteToggleAllowed(WordItem entry) {
        com.evrivo.core.DictionaryManager2 manager = LaunchApplication.getInstance().getOrCreateSession();
        WordItem owner = resolveWord(entry);
        return !entry.isReadOnly() && manager.getCurrentDictionary().isListLoaded(owner.getListId()) && !manager.isDictionaryLocked(owner.getListId());
    }

    public String getSearchLabel(WordItem entry) {
        return "";
    }

    public String decorateHint(String text) {
        return text;
    }

    JSONObject getAltCatalogJson() {
        return null;
    }

    public String getFavouriteLabel(WordItem entry) {
        return null;
    }

    /**
     * Sound entries and headers are never offered as favourites.
     */
    public boolean isFavouriteEnabled(WordItem entry) {
        return !entry.isSound() && !entry.isHeader() && entry.canAddToFavorites();
    }

    public String getFavouriteTitle(WordItem item) {
        return item.getEntry().getTitle();
    }

    public boolean isPhoneLayout() {
        return true;
    }

    public Pair<Integer, Integer> getSpaceRange(WordItem item) {
        if (pairCache == null) {
            pairCache = new Pair<>(1, 1);
        }
        return pairCache;
    }

    public boolean isWideLayout() {
        return true;
    }

    /**
     * The subtitle only when it differs from the word; otherwise "".
     */
    public String buildPosLabel(WordItem item) {
        return diffOrEmpty(item.getWord(), item.getSubtitle());
    }

    public boolean isTallLayout() {
        return true;
    }

    com.evrivo.core.DictionaryManager getDictionarySet() {
        return LaunchApplication.getInstance().getOrCreateSession().getDictionaries();
    }

    public com.torvibex.container.ThemeSelector getDefaultTheme() {
        return null;
    }

    /**
     * Built on first use with a white and a sepia entry, both using the action-bar background
     * colour, and cached in theme.
     */
    com.torvibex.container.ThemeSelector getThemes() {
        com.torvibex.container.ThemeSelector themes;
        if (theme != null) {
            themes = theme;
        } else {
            themes = new com.torvibex.container.ThemeSelector(0,
                    new com.torvibex.container.ThemeSelector.ThemeEntry("white", R.string.item_white,
                    R.color.action_bar_background, R.color.color_theme_white),
                    new com.torvibex.container.ThemeSelector.ThemeEntry("sepia", R.string.item_sepia,
                    R.color.action_bar_background, R.color.color_theme_sepia));
            theme = themes;
        }
        return themes;
    }

    public boolean isNightModeEnabled() {
        return false;
    }

    public boolean isThemeSelectable() {
        return false;
    }

    public boolean isFontSelectable() {
        return false;
    }

    /**
     * Throws IllegalStateException: the base brand has no image stub.
     */
    public String getImageStub() {
        throw new IllegalStateException("By default image stub is not supported");
    }

    public float getIconSize() {
        return 28.0F;
    }

    public float getLargeIconSize() {
        return getIconSize();
    }

    public String getMorphoIcon() {
        return "file:///android_asset/icons/morpho.png";
    }

    String getVerbIcon() {
        return "file:///android_asset/icons/verb.svg";
    }

    public String getFavouritesPlusIcon() {
        return "file:///android_asset/favourites/favourites_plus.png";
    }

    /**
     * Short alias for getInstance.
     */
    public static BrandSpecs get() {
        return getInstance();
    }

    /**
     * Null here, since getDefaultTheme returns null in the base class.
     */
    public com.torvibex.container.ThemeSelector getThemeSelector() {
        return getDefaultTheme();
    }

    public boolean allowParentNavigation() {
        return false;
    }

    public boolean isNumberedNavigation() {
        return false;
    }

    public boolean storeHistoryData() {
        return false;
    }

    public boolean keepSvgAspectRatio() {
        return false;
    }

    public boolean showInteractiveInfo() {
        return false;
    }

    public boolean requireMorphoForms() {
        return false;
    }

    public boolean useMorphologyForHighlight() {
        return false;
    }

    public boolean preferAlternativeSource() {
        return false;
    }

    /**
     * null leaves list texts as the engine gives them.
     */
    public Dictionary.TextTransformer getDefaultDictionaryReference() {
        return null;
    }

    public String getHeadwordFor(Dictionary dictionary, com.evrivo.core.ArticleEntry article) {
        return article.title;
    }

    public void onWordItemFill(Dictionary dictionary) {}

    public void updateWordItem(Dictionary dictionary, WordItem item) {}

    public boolean useEncodedSound() {
        return false;
    }

    public boolean isStateful() {
        return false;
    }

    public boolean skipFavoritesUpdate() {
        return false;
    }

    public boolean isWordSourceEnabled() {
        return false;
    }

    public boolean handleCustom(com.evrivo.core.DictionaryManager2 manager, WordItem item) {
        return false;
    }

    /**
     * Whether the entry at index of dictionaries is shown highlighted; none is by default.
     */
    public boolean resolveHighlight(com.evrivo.core.DictionaryManager dictionaries, int index) {
        return false;
    }

    public boolean shouldOpen(com.evrivo.core.DictionaryManager2 manager, WordItem item) {
        return true;
    }

    public void beforeTranslate(Dictionary dictionary) {}

    public boolean isSpecialAdditionalList(int code) {
        return false;
    }

    public boolean isFavoritesInitDisabled() {
        return false;
    }

    public boolean skipFavouritesStorePreparation() {
        return false;
    }

    /**
     * One progress list per instance; seeding brands report to it.
     */
    public com.evrivo.branding.favourites.FavouriteList getSettingsHelper() {
        return favouriteList;
    }

    /**
     * True while a brand seeds its predefined favourites.
     */
    public boolean isLoading() {
        return false;
    }

    /**
     * Brands that seed predefined favourites start it here, once the dictionary is open.
     */
    public void loadFavourites(Context context) {}

    public boolean isSearchAllowed() {
        return true;
    }

    /**
     * True when the brand has set up the action bar itself.
     */
    public boolean setupBranding(ActionBarActivity activity) {
        return false;
    }

    public Map<String, String> getProductIdsByBarcode() {
        return Collections.emptyMap();
    }

    public boolean isFullVersion() {
        return true;
    }

    public boolean isNotFullVersion() {
        return !isFullVersion();
    }

    public boolean isFirstUseTipsEnabled() {
        return true;
    }

    public boolean isRunningHeadsEnabled() {
        return false;
    }

    public boolean isRunningHeadsAtBottom() {
        return false;
    }

    public boolean isRunningHeadsFloating() {
        return false;
    }

    public boolean isRunningHeadsLinked() {
        return false;
    }

    public boolean usesRunningHeads() {
        return false;
    }

    public boolean shouldShowRunningHeads(WordItem item, Pair<WordItem, WordItem> heads,
            com.evrivo.core.DictionaryManager2 manager) {
        return true;
    }

    public String getRunningHeadsBackground() {
        return "";
    }

    public String getRunningHeadsSubtitle(WordItem item) {
        return "";
    }

    public String getArticleBackgroundColor() {
        return "white";
    }

    public String getStyleColor(com.evrivo.core.DictionaryManager dictionaries) {
        return null;
    }

    public String getExtraArticleHtml(WordItem item) {
        return "";
    }

    public String getExtraScript() {
        return "";
    }

    public String postProcessHtml(String html) {
        return html;
    }

    public boolean isHideControlManaged() {
        return false;
    }

    public boolean usesLabeledHideBlocks(int style) {
        return false;
    }

    public boolean isListHideReplacementEnabled() {
        return false;
    }

    public Map<String, String> getListHideReplacements() {
        return Collections.emptyMap();
    }

    /**
     * Duration in milliseconds of the hide-block open and close animation; 0 switches at once.
     */
    public int getHideAnimationSpeed() {
        return 0;
    }

    public boolean isSwitchManagedByThematic(int thematic) {
        return false;
    }

    public boolean isSwitchAffected(int block) {
        return false;
    }

    public int getDefaultSwitchState(int thematic) {
        return 0;
    }

    public int getSelectedSwitchCount(String title, WordItem item) {
        return 0;
    }

    /**
     * Title of a switch control; "" shows the control without one.
     */
    public String getSwitchState(int controlIndex) {
        return "";
    }

    public boolean isImageSizeFromData() {
        return false;
    }

    public boolean isAutoWidthForMarkupImages() {
        return false;
    }

    public String getDefaultExternalImageUrl() {
        return null;
    }

    public boolean isRecordingEnabled() {
        return false;
    }

    public boolean isPopupArticleAsLink() {
        return false;
    }

    public String getPopupArticleMarker() {
        return "";
    }

    public boolean isUiElementVisible(com.evrivo.translation.block.SoundBlock block, WordItem item,
            com.evrivo.core.DictionaryManager2 manager) {
        return true;
    }

    public boolean isApiClientEnabled() {
        return false;
    }

    public boolean isVoicePlayerEnabled() {
        return false;
    }

    public boolean requiresSelfMatch() {
        return false;
    }

    public boolean isExternalSoundSupported() {
        return false;
    }

    public boolean canOpenDictionaryManager() {
        return false;
    }

    public boolean isOptionalFlagOn() {
        return true;
    }

    public boolean isSpecialEdition() {
        return false;
    }

    public boolean isLanguageEnabled(int languageId) {
        return true;
    }

    public List<com.torvibex.container.catalog.GameType> filterGameTypes(Activity activity,
            List<com.torvibex.container.catalog.GameType> gameTypes) {
        return gameTypes;
    }

    public boolean isLinkAllowed(String language, String word, WordItem item) {
        return true;
    }

    public boolean shouldOpenInPlace(Activity activity, com.evrivo.core.DictionaryManager2 manager) {
        return false;
    }

    public boolean canOpenItem(com.evrivo.core.DictionaryManager2 manager, WordItem item) {
        return true;
    }

    /**
     * Shows item in the article panel of manager; the article view keeps its own back history.
     */
    public void openWordItem(com.evrivo.core.DictionaryManager2 manager, WordItem item, boolean pushWord) {
        manager.translateSafely(item);
    }

    public boolean needsSoftwareLayer() {
        return false;
    }

    public boolean isTranslationLookupDisabled() {
        return false;
    }

    public boolean isCompactEnabled() {
        return false;
    }

    public boolean isIconClickable() {
        return false;
    }

    public boolean isLoadingEnabled() {
        return false;
    }

    /**
     * The base getSettingsFeatures holds at most GA_ADJUSTMENT, so with it this is false.
     */
    public boolean isMyViewEnabled() {
        return getSettingsFeatures().contains(SettingsFragment.SettingsFeature.MY_VIEW);
    }

    public boolean isSuggestionsEnabled() {
        return false;
    }

    public boolean isWordOfDayEnabled() {
        return false;
    }

    public boolean isActionItem(MenuItem item) {
        return false;
    }

    public String getPopupTitle(String title) {
        return title;
    }

    /**
     * Shown in place of the countdown: the length of the free trial.
     */
    public String getExpiredText(Context context, int days) {
        // The plural form is chosen from days, and days also fills the number in the text.
        return context.getString(R.string.trial_good_message_body,
                context.getResources().getQuantityString(R.plurals.quantityOfDay, days, days));
    }

    public boolean isBackEnabled() {
        return true;
    }

    public boolean isPinchZoomEnabled() {
        return true;
    }

    public boolean isSwipeHistoryEnabled() {
        return false;
    }

    public boolean canSwipe(WordItem item) {
        return true;
    }

    public boolean hasCustomTitle(Activity activity) {
        return false;
    }

    public void applyLayoutStyle(View layout, boolean standalone) {}

    public boolean isFavoritesEnabled() {
        return true;
    }

    public int getFavoritesMode() {
        return 0;
    }

    public boolean isNotesEnabled() {
        return true;
    }

    public boolean isNotesDisabled() {
        return false;
    }

    public boolean isVoiceDisabled() {
        return false;
    }

    public boolean isMorphoAvailable(WordItem item, com.evrivo.core.DictionaryManager2 manager) {
        return false;
    }

    public boolean canPracticePronunciation(WordItem item) {
        return false;
    }

    public boolean hideMenuActionsOnSearch() {
        return false;
    }

    public void onBlockStatesChanged() {}

    public int getMaxFolderDepth() {
        return 10;
    }

    public boolean checkFolderOnClick() {
        return false;
    }

    public void onFavoriteItemClick(com.evrivo.core.adapter.AdapterViewWrapper list, int position) {}

    public boolean isFavoritesSortEnabled() {
        return true;
    }

    public boolean isSortIconFixed() {
        return false;
    }

    public boolean isDeleteWithoutConfirmation() {
        return false;
    }

    public void setupWordList(Activity activity, com.evrivo.core.adapter.AdapterViewWrapper list) {}

    public boolean isContentThemed() {
        return false;
    }

    public View createHeaderView(FavoritesActivity activity) {
        return activity.findViewById(R.id.empty);
    }

    public boolean isClearAllEnabled() {
        return true;
    }

    public boolean hasContentBackground() {
        return false;
    }

    public void configureList(Activity activity, com.evrivo.core.adapter.AdapterViewWrapper list) {}

    /** A row's long press offers to delete its word from the history. */
    public void setupHistoryList(final Activity activity, com.evrivo.core.adapter.AdapterViewWrapper list,
            final com.evrivo.core.db.HistoryStore history) {
        list.setOnItemLongClickListener(new com.evrivo.core.adapter.AdapterViewWrapper.ItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final com.evrivo.core.adapter.AdapterViewWrapper parent, View view, final int position, long id) {
                // The activity must be a FragmentActivity for the cast. The word at the pressed
                // position is removed only when the user answers yes, and returning true consumes
                // the long press.
                com.torvibex.container.dialogs.DialogFactory.showYesNoDialog((FragmentActivity) activity,
                        activity.getString(R.string.history_clear_dialog_msg_header),
                        activity.getString(R.string.history_clear_dialog_msg_one), new Runnable() {
                            @Override
                            public void run() {
                                history.removeWord((WordItem) parent.getItemAt(position));
                            }
                        });
                return true;
            }
        });
    }

    public boolean hasCustomSubtitle(Activity activity) {
        return false;
    }

    public boolean keepsSearchHighlight() {
        return false;
    }

    /** A dictionary of two directions keeps words of both in its history. */
    public boolean isHistoryFilterEnabled() {
        return LaunchApplication.getInstance().getOrCreateSession().getDefaultDictionary().isPairedDictionary();
    }

    public boolean savesListState() {
        return false;
    }

    public boolean showExtraRow() {
        return false;
    }

    public void styleRightIcon(com.evrivo.core.adapter.ItemViewHolder holder) {}

    public void onAdapterAttached(com.evrivo.core.adapter.DictionaryAdapter adapter) {}

    public void registerAdapter(com.evrivo.core.adapter.DictionaryAdapter adapter) {}

    public WordItem resolveBaseItem(WordItem item) {
        return item;
    }

    public boolean isFolderAddedNoticeEnabled() {
        return false;
    }

    public boolean shouldNotifyFolderAdded() {
        return false;
    }

    public void notifyAddedToFolder(Context context, boolean success) {}

    public void notifyEntryAdded(Context context, boolean success) {}

    /**
     * Runs action only after the user confirms the deletion.
     */
    public void confirmDeletion(FragmentActivity activity, Runnable action) {
        com.torvibex.container.dialogs.DialogFactory.showYesNoDialog(activity,
                activity.getString(R.string.flashcard_ab_delete), null, action);
    }

    public boolean isSoundHidden() {
        return false;
    }

    public boolean hasArticleActions(WordItem item) {
        return true;
    }

    public boolean isFullHierarchy() {
        return true;
    }

    public boolean isActionBarHidden(Activity activity) {
        return false;
    }

    public boolean isNavigationVisible(Activity activity, boolean forward) {
        return true;
    }

    public boolean shouldFinishOnBack() {
        return false;
    }

    public void applyMyViewSettings() {}

    public void styleDialogTitle(TextView title) {}

    public boolean isUnderlineShareStyle() {
        return false;
    }

    public boolean shouldShowDismissAction() {
        return false;
    }

    public boolean isGoogleInputEnabled() {
        return true;
    }

    public String formatLanguageName(String name) {
        return name;
    }

    /**
     * Language for the speech recogniser: the two-letter code of the current list's source
     * language.
     */
    public String getLanguageCode(com.evrivo.core.DictionaryManager2 manager) {
        return manager.getCurrentDictionary().getCurrentLangPair().getFirst().isoCode;
    }

    public void init(Context context) {}

    public String resolveSoundLanguage(String language, String id) {
        return language;
    }

    /**
     * Products the brand itself licenses (LicenseType.CUSTOM_BRAND_SPECIFIC): none unless a brand
     * ships one free.
     */
    public boolean isEnabledProduct(com.torvibex.container.catalog.Product2 product) {
        return false;
    }

    public boolean isProductActive(com.torvibex.container.catalog.Product2 product) {
        return true;
    }

    public boolean isFeatureEnabled(int feature) {
        return false;
    }

    public boolean isMenuEnabled() {
        return true;
    }

    public boolean isSearchVisible() {
        return true;
    }

    public boolean isCatalogFilterMenuEnabled() {
        return true;
    }

    public boolean isShowcaseEnabled() {
        return true;
    }

    public boolean isEnabledExtra() {
        return false;
    }

    public boolean isLongPressEnabled() {
        return false;
    }

    public boolean isMultiSelectEnabled() {
        return false;
    }

    /** null: the catalogue picks its mode from the purchases and the filter. */
    public CatalogoFragment.Mode getDefaultMode() {
        return null;
    }

    public void applyStyle(com.torvibex.container.widget.ProductPanel.BuyPanel panel) {}

    public void setLanguages(LinkedList<String> languages) {}

    /**
     * false lets the catalogue run its own purchase.
     */
    public boolean handleBuy(com.torvibex.container.catalog.Product2 product, Activity activity) {
        return false;
    }

    public boolean hideNewBadge() {
        return false;
    }

    public boolean showBestsellers() {
        return false;
    }

    public boolean showDiscounts() {
        return false;
    }

    /**
     * Promotion labels of a catalogue entry; the first one is always shown.
     */
    public String[] getLabels(Resources resources, String itemId) {
        return new String[]{resources.getString(R.string.tag_new)};
    }

    public String getProductTitle(com.torvibex.container.catalog.Product2 product) {
        return product.getTitle();
    }

    public String getProductIsbn() {
        return "";
    }

    public String getManageServiceId() {
        return null;
    }

    /** The brand's part of a restore; the base brand has no standalone apps to take over. */
    public com.torvibex.container.ProductRegistry.RestoreFlow createRestoreFlow(android.content.ContextWrapper context,
            com.torvibex.container.ProductRegistry.RestoreFlow.FlowListener listener) {
        return new com.torvibex.container.ProductRegistry.StoreRestoreFlow(listener);
    }

    public boolean usesAccounts() {
        return false;
    }

    public boolean isTestEnvironment() {
        return false;
    }

    public Pair<com.torvibex.container.navigation.NavDrawerController.PendingAction, String> getPendingSerial() {
        return null;
    }

    public boolean isRegCodeRestoreEnabled() {
        return false;
    }

    public boolean isPrivacyPolicyEnabled() {
        return com.torvibex.container.catalog.FeatureFlags.getEnabledFlags()
                .contains(com.torvibex.container.catalog.FeatureFlags.FeatureFlag.SHOW_POLICY_DRAWER);
    }

    /**
     * null hides the privacy-policy link.
     */
    public String getPrivacyUrl() {
        return null;
    }

    /**
     * Licence texts the drawer offers; none by default.
     */
    public String[] getRightLabels() {
        return new String[0];
    }

    /**
     * Link key of the help page for AppSettings.getUrl; null hides the entry.
     */
    public String hasCustomFontSupport() {
        return null;
    }

    /**
     * Link key of the brand's dictionary site for AppSettings.getUrl; null hides the entry.
     */
    public String getDictionaryInfo() {
        return null;
    }

    public String getDrawerDescriptionKey() {
        return "drawer_open";
    }

    public int getDrawerItemMinHeight(Context context) {
        return -1;
    }

    public void onDrawerOpened(View drawerView, ActionBarActivity activity) {}

    public void onDrawerClosed(View drawerView, NavDrawerActivity activity) {}

    public boolean shouldOpenDrawerOnStart(Activity activity) {
        return false;
    }

    public boolean shouldResetOnProductChange() {
        return false;
    }

    public void resetOnProductChange() {}

    public boolean isFindDescriptionsEnabled() {
        return false;
    }

    public boolean hasDictionaryGuide() {
        return false;
    }

    public boolean hasFontSettingsScreen() {
        return true;
    }

    public boolean isKeyboardOptionEnabled() {
        return false;
    }

    public boolean isGaInNewsCategory() {
        return false;
    }

    public boolean isHideBlocksSettingHidden() {
        return false;
    }

    /**
     * False with the base isDictionaryAvailable, whatever the other flag says.
     */
    public boolean canHideBlocks(Dictionary dictionary) {
        return isHideSettingsEnabled() && isDictionaryAvailable(dictionary.getDictManager());
    }

    public void customizeFontSettings(View view) {}

    /**
     * The list text size range is 16 by default, from about 7.2 up to 32, using the base sizes.
     */
    public float getDefaultListTextSize() {
        return getBaseFontSize();
    }

    public float getMinListTextSize() {
        return getScaledFontSize();
    }

    public float getMaxListTextSize() {
        return getMaxFontSize();
    }

    public int getMinFontSize() {
        return (int) getScaledFontSize();
    }

    /**
     * Head of the article panel on phones: the item's headword and label, styled as entry labels.
     */
    public String buildArticleHtml(Dictionary dictionary, ActionBarActivity activity, WordItem item) {
        // A null item gives "". Otherwise the item is passed as both current and navigated item,
        // so a non-empty label is kept, and the null cross-dictionary flag selects the default
        // colour with false.
        return item == null ? "" : buildTranslationHtml(item, item, null, getTextAlignment());
    }

    public enum ListMode {
        DEFAULT,
        ALL
    }

    public enum PromptMode {
        NO,
        ONCE,
        ONCE_PER_LAUNCH,
        ALWAYS
    }

    /**
     * Result of parseSwitchState. When enabled is false, iconRes and stateId are 0 and states and
     * changed are null.
     */
    public static class SwitchBlockState {
        /**
         * Fields stay as parseSwitchState set them: states holds 17 target values and changed the
         * default block states.
         */
        public final boolean enabled;
        final int iconRes;
        public final int stateId;
        public final int[] states;
        public final boolean[] changed;

        SwitchBlockState(boolean enabled, int iconRes, int stateId, int[] states, boolean[] changed) {
            this.enabled = enabled;
            this.iconRes = iconRes;
            this.stateId = stateId;
            this.states = states;
            this.changed = changed;
        }
    }

    public enum ReflowMode {
        OFF,
        ON,
        REFLOW
    }

    public enum ActivityLaunchMode {
        AS_CHILD_ACTIVITY,
        REPLACE_CURRENT_ACTIVITY
    }

    public enum DrawerSide {
        LEFT,
        LEFT_AND_RIGHT
    }

    public enum NavigationStyle {
        NORMAL,
        ACTION_BAR,
        RIGHT_DRAWER
    }

    /**
     * Callbacks a brand may use to seed favourites; createHostCallbacks returns null in the base
     * class, so none are created there.
     */
    public interface HostCallbacks {
        void beginInit();

        void setTotalCount(int count);

        void finishInit(boolean success);

        boolean addFavouriteWord(WordItem item, List<String> folder);

        boolean addFavouriteFolder(String folderName, List<String> folder);

        Context getContext();

        Dictionary getDictionary();

        /**
         * Unchecked, so callback methods can throw it without declaring it.
         */
        class CallbackException extends RuntimeException {
            public CallbackException(String message) {
                super(message);
            }
        }
    }

    /**
     * Popup dimensions in pixels, with visible as an on/off switch.
     */
    public static class ViewSizing {
        public final boolean visible;
        public final int width;
        public final int height;

        public ViewSizing(boolean visible, int width, int height) {
            this.visible = visible;
            this.width = width;
            this.height = height;
        }
    }

    public enum ListRenderMode {
        AsHtmlTable,
        AsHtmlList
    }

    public enum FragmentType {
        CATALOGO_FRGM,
        SETTINGS_FRGM,
        PRODUCT_FRGM
    }

    public enum InfoSource {
        ADDITIONAL_INFO,
        CATALOGS
    }

    /**
     * Receiver handed out by createIntentReceiver; the base one does nothing with any intent.
     */
    public abstract static class IntentReceiver {
        public abstract void onReceive(Context context, Intent intent);
    }
}
