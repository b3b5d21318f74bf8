/*
 * Supplies the publisher-specific answers that the shared BrandSpecs base asks for: labels,
 * titles, terms and privacy links, menu and search options, which blocks and icons are shown, and
 * where a word item sits in a dictionary list. Most methods branch on the product type and on
 * clearCachedNotes; anything they do not cover falls through to the super implementation. The
 * product type comes from the session, from DictionaryManager2.ProductType.current() or from a
 * product's display name, and clearCachedNotes tests the default product id or the product code
 * against fixed values. The lookup methods resolveArticleIndex, updateWordPosition,
 * loadTranslation and handleCustom move a Dictionary's selected list and path, so they take
 * ListPath snapshots wherever the caller's position must survive. The only instance state is
 * currentContainer, written by buildRemoteTitle and read by getActionBarTitle, and static
 * part-of-speech tables drive list styling and word-form checks.
 */
package com.evrivo.branding;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.Utils;
import com.torvibex.container.WissenwertesActivity;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.CatalogFilter;
import com.torvibex.container.catalog.GameType;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.navigation.DrawerItem;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.container.flashcard.ui.FCMainFragment;
import com.torvibex.container.layout.DictionaryUtils;
import com.torvibex.container.layout.ListFormatter;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.layout.StreamUtils;
import com.torvibex.dictionary.FavoritesActivity;
import com.torvibex.dictionary.HistoryActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.DictionaryStore;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.branding.drawer.InfoNavDrawer;
import com.evrivo.branding.flagtabs.FlagSwitchFactory;
import com.evrivo.core.AppPreferences;
import com.evrivo.core.BlockFilter;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.DictionaryNavigator;
import com.evrivo.core.LangPair;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.ListPath;
import com.evrivo.core.WordItem;
import com.evrivo.core.WordItemListener;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.core.db.HistoryStore;
import com.evrivo.core.db.WordListStore;
import com.evrivo.input.InputType;
import com.evrivo.input.handler.InputHandler;
import com.evrivo.input.handler.PenReaderInputHandler;
import com.evrivo.input.handler.VoiceInputHandler;
import com.evrivo.jni.engine.BrandInfo;
import com.evrivo.errors.TextProvider;
import com.evrivo.progress.ResultInfo;
import com.evrivo.translation.HtmlBuilder;
import com.evrivo.translation.TranslationLookup;
import com.evrivo.translation.TranslationRules;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.HideBlock;
import com.evrivo.translation.block.SoundBlock;
import com.evrivo.translation.block.SoundBlock2;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import shdd.android.components.request.SerialResponseParserV5;

public class PublisherBranding extends BrandSpecs {

	/**
	 * Maps a part-of-speech group name to the abbreviations that belong to it. isVerbForm reads
	 * the "verb" entry, and findPartOfSpeechGroup uses the whole map as a reverse lookup. Each
	 * abbreviation appears under exactly one key, so that reverse lookup gives the same answer
	 * whatever order the HashMap iterates in.
	 */
	private static final Map<String, List<String>> partOfSpeechAbbreviations = new HashMap<String, List<String>>();
	/**
	 * Abbreviations that count as a pure part-of-speech label in a phrase block. getBlockText
	 * colours such a block only when every comma-separated token is in this set.
	 */
	private static final Set<String> knownAbbreviations;
	/**
	 * CSS rgba() string for the part-of-speech colour. It is computed once in the static block,
	 * and that block calls LaunchApplication.getInstance(), so the class must first be loaded
	 * after the application instance exists.
	 */
	private static final String partOfSpeechColor;

	static {
		// Combined forms such as "vt, vi" are stored as whole strings, so the exact contains()
		// test in isVerbForm matches them directly. containsAnyItem is then only needed for
		// combinations that are not listed here, such as "adj, vt".
		partOfSpeechAbbreviations.put("verb", Arrays.asList("vi, vt", "vi", "vt", "vt, vi", "vt, vi, aux vb", "aux vb", "vr", "vpr"));
		partOfSpeechAbbreviations.put("noun", Collections.singletonList("n"));
		partOfSpeechAbbreviations.put("adverb", Collections.singletonList("adv"));
		partOfSpeechAbbreviations.put("adjective", Collections.singletonList("adj"));
		partOfSpeechAbbreviations.put("interjection", Collections.singletonList("interj"));

		// "aux vb" and "vb aux" contain a space, but containsOnlyKnownAbbreviations splits only on
		// commas, so each stays a single token. For example, "vt, aux vb" splits into "vt" and
		// "aux vb", and both are found in this set.
		knownAbbreviations = new HashSet<String>(Arrays.asList(
				"prep", "n", "vi", "vt", "vr", "adv", "adj", "pron", "präp", "part", "aux vb", "vb aux", "conj"));

		partOfSpeechColor = colorToRgba(R.color.part_of_speech_in_list);
	}

	/**
	 * Container remembered by the default branch of buildRemoteTitle. getActionBarTitle falls back
	 * to it when no current product is set, and its school branch sets it back to null.
	 * getLeftLabels and getRightLabels declare a local variable with the same name, so they never
	 * read this field.
	 */
	private com.torvibex.container.catalog.Product2 currentContainer = null;

	private boolean isEnglish(LangPair langPair) {
		return LanguageSettings.English.equals(langPair.getFirst());
	}

	/**
	 * True when the given language's code equals either the from- or the to-language of the
	 * current product, so both directions of a pair count. The product's fields are read without a
	 * null check, so a current product must be set.
	 */
	private boolean isUiLanguage(LanguageSettings language) {
		com.torvibex.container.catalog.Product2 product = LaunchApplication.getCurrentProduct();
		return Arrays.asList(
				product.fromLang,
				product.toLang
		).contains(language.langCode);
	}

	/**
	 * Splits source on commas, trims each piece and stops at the first piece found in items. For
	 * example, "adj, vt" checked against the verb list yields "adj" (no match) and then "vt"
	 * (match), so the result is true. A source with no comma is tested as one trimmed piece.
	 */
	private boolean containsAnyItem(String source, List<String> items) {
		boolean contains = false;

		String[] src = source.split(",");
		for (String s : src) {
			if (items.contains(s.trim())) {
				contains = true;
				break;
			}
		}

		return contains;
	}

	/**
	 * Recomputes the item's list position and stores it with setPosition. A result of -1 means not
	 * found. Only a positive position is refined through findResultIndex; 0 and -1 are stored
	 * unchanged. The dictionary can be left on a different list than before the call.
	 */
	private void updateWordPosition(Dictionary dict, WordItem item) {
		final DictionaryManager dictManager = dict.getDictManager();
		// The snapshot is restored right after resolveWordLocation, so that call's own navigation
		// is undone. The selectList calls further down are not covered by it.
		ListPath listPath = ListPath.create(dict);

		// A null pair means the engine could not place the item, so the indexes stored on the item
		// are used instead.
		JNIEngine.IndexPair indexPair = DictionaryManager2.resolveWordLocation(dict, item);
		listPath.restore();
		int dictIndex;
		int wordIndex;
		if (indexPair != null) {
			dictIndex = indexPair.first;
			wordIndex = indexPair.second;
		} else {
			dictIndex = item.getDictIndex();
			wordIndex = item.getWordIndex();
		}

		int pos = -1;
		// a search result whose list is not among the dictionary indexes
		// is searched for in the list registered for its language pair
		if (indexPair == null && item.getListType() == JNIEngine.eWordListType.REGULAR_SEARCH
				&& !dictManager.getDictionaryIndexes().contains(item.getDictIndex())) {
			// The list registered for the item's language pair is searched by text only when it is
			// one of the dictionary's indexes. The previous list id is reselected afterwards, so
			// this branch leaves the list selection as it found it.
			Integer buyIndex = dictManager.getIndexForLangPair(item.getLangPair());
			if (buyIndex != null && dictManager.getDictionaryIndexes().contains(buyIndex)) {
				int oldIndex = dict.getCurrentListId();
				dict.selectList(buyIndex);
				dict.getWordByText(item.getText());
				pos = dict.getCurrentIndex();
				dict.selectList(oldIndex);
			}
		} else {
			// In this branch pos is read from getCurrentIndex only when getHeadword returned
			// non-empty text; otherwise pos stays -1.
			dict.selectList(dictIndex);
			dict.clearPath();

			String text = dict.getHeadword(wordIndex);
			if (!TextUtils.isEmpty(text)) {
				pos = dict.getCurrentIndex();
			}
		}

		// The refined position replaces the first result even when both findResultIndex attempts
		// return -1.
		if (pos > 0) {
			// findResultIndex searches by the item's text; -1 from it means the text was not found
			// in the currently selected list.
			int newPos = findResultIndex(dict, item, item.getText());
			List<Integer> additionalInfoIndexes = null;

			// With no manager, additionalInfoIndexes stays null, and the fallback search below is
			// skipped.
			if (dictManager != null) {
				additionalInfoIndexes = dictManager.getAdditionalInfoIndexes();
			}
			// Worked case: pos 5, first search -1, item dict index 3 absent from additional-info
			// indexes [7], language-pair list 2 present. List 2 is then selected and searched
			// again, and list 2 stays selected after the method returns.
			if (newPos == -1 && additionalInfoIndexes != null && !additionalInfoIndexes.contains(item.getDictIndex())) {
				Integer buyIndex = dictManager.getIndexForLangPair(item.getLangPair());
				if (buyIndex != null && dictManager.getDictionaryIndexes().contains(buyIndex)) {
					dict.selectList(buyIndex);
					newPos = findResultIndex(dict, item, item.getText());
				}
			}
			pos = newPos;
		}

		item.setPosition(pos);
	}

	/**
	 * Checks for null on every input before the dictionary id and language tests, so callers may
	 * pass a missing item, dictionary or language pair and simply get false.
	 */
	private boolean isSpecialEnglishItem(WordItem item, Dictionary dict) {
		return dict != null && item != null && item.getLangPair() != null
				&& isSpecialDictionary(dict) && isEnglish(item.getLangPair());
	}

	/**
	 * Finds the first non-autoplay sound block of the item's article. It places the dictionary on
	 * the resolved list and word, opens that entry with a SoundBlockFinder installed as the
	 * engine's data callback, and returns what the finder captured, or null. The list path is not
	 * restored here; handleCustom restores it around this call.
	 */
	private SoundBlock2 loadTranslation(Dictionary dict, WordItem item) {
		JNIEngine.IndexPair indexPair = DictionaryManager2.resolveWordLocation(dict, item);
		int dictIndex;
		int wordIndex;
		if (indexPair != null) {
			dictIndex = indexPair.first;
		} else {
			dictIndex = item.getListIndex();
		}
		wordIndex = indexPair != null ? indexPair.second : item.getWordIndex();

		SoundBlockFinder finder = new SoundBlockFinder(LaunchApplication.getAppContext(), dict);
		dict.selectList(dictIndex);
		dict.clearPath();

		// If navigation by global index returns a negative position, the path is cleared again and
		// the item's own global index is used for goToIndex instead.
		int pos = dict.goToByGlobalIndex(dictIndex, wordIndex);
		if (pos < 0) {
			dict.clearPath();
			pos = item.getGlobalIndex();
		}
		finder.setWordItem(item);

		// The callback is installed only for the duration of goToIndex and removed right after, so
		// later navigation on the same engine does not keep feeding blocks to this finder.
		dict.getEngine().setDataCallback(finder);
		dict.goToIndex(pos);
		dict.getEngine().setDataCallback(null);

		return finder.getResult();
	}

	/**
	 * True only when the current dictionary is downloaded and header string 5, read under the
	 * German packed code, equals "Advanced" exactly, with case counting. Otherwise, including when
	 * nothing is downloaded, it returns false.
	 */
	private boolean isAdvancedLevel(DictionaryManager2 manager) {
		boolean result = false;

		if (Utils.isCurrentDictionaryDownloaded()) {
			LanguageSettings german = LanguageSettings.fromCode("de");
			int packedCode = DictionaryUtils.packFourChars(german.getCode());
			String level = manager.getCurrentDictionary().getHeader().getHeaderString(
					packedCode, 5);
			result = "Advanced".equals(level);
		}

		return result;
	}

	/**
	 * True when the current product's languages include German and also English, French or
	 * Spanish, on either side of the pair. For example, a German–French product gives true and a
	 * German–Dutch product gives false.
	 */
	private boolean createBrandSpecs() {
		if (isUiLanguage(LanguageSettings.German)) {
			for (LanguageSettings language : Arrays.asList(
					LanguageSettings.English, LanguageSettings.French, LanguageSettings.Spanish)) {
				if (isUiLanguage(language)) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Pairs getLeftLabels titles with getRightLabels URLs by index into anchor tags, each followed
	 * by <br/>. Both methods branch on the same container tests and return two entries each for
	 * school and shdd containers and one otherwise. A count mismatch throws IllegalStateException,
	 * and localizeText passes that on to its caller.
	 */
	private String buildTermsLinks() {
		String[] titles = getLeftLabels();
		String[] links = getRightLabels();

		if (links.length != titles.length) {
			throw new IllegalStateException("Count of links not equals to count of titles");
		}

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < links.length; i++) {
			builder.append(String.format("<a href=\"%s\">%s</a><br/>", links[i], titles[i]));
		}
		return builder.toString();
	}

	/**
	 * Picks the terms URL by the locale string resource; a locale with no entry falls back to the
	 * "default" key.
	 */
	private String getTermsUrl() {
		String locale = ResourceHelper.getString(R.string.locale);
		Map<String, String> map = new HashMap<String, String>();
		map.put("default", "https://lexor.example/shop/nutzungsbedingungen_en.do");
		map.put(LanguageSettings.German.langCode, "https://lexor.example/shop/nutzungsbedingungen_de.do");
		map.put(LanguageSettings.English.langCode, "https://lexor.example/shop/nutzungsbedingungen_en.do");
		String url = map.get(locale);
		if (url == null) {
			url = map.get("default");
		}
		return url;
	}

	/**
	 * True only when clearCachedNotes holds, a current product exists and it is not one of the
	 * school containers; filterGameTypes uses this.
	 */
	private boolean isStoreVisible() {
		com.torvibex.container.catalog.Product2 container = LaunchApplication.getCurrentProduct();
		return clearCachedNotes() && container != null && !isSchoolContainer(container);
	}

	private boolean hasSpecialSerial() {
		return "865".equals(AppSettings.getInstance().getProductCode());
	}

	/**
	 * Unlike isAdvancedLevel, this accepts "Advanced" or "Premium" in any letter case and depends
	 * on an open session rather than on a downloaded dictionary. Without a session it returns
	 * false, so getHideBlockMode falls back to Open.
	 */
	private boolean isAdvancedOrPremium() {
		boolean result = false;

		if (LaunchApplication.getInstance().isSessionOpen()) {
			int packedCode = DictionaryUtils.packFourChars(LanguageSettings.German.code);
			String level = LaunchApplication.getInstance().getOrCreateSession()
					.getCurrentDictionary().getHeader().getHeaderString(packedCode, 5);
			result = "Advanced".equalsIgnoreCase(level) || "Premium".equalsIgnoreCase(level);
		}

		return result;
	}

	/**
	 * Unpacks the numeric dictionary id into its four-character form and compares it with a fixed
	 * id, ignoring case.
	 */
	private boolean isSpecialDictionary(Dictionary dict) {
		return "52D4".equalsIgnoreCase(DictionaryUtils.unpackFourChars(dict.getDictId()));
	}

	private boolean isShddContainer(Product2 container) {
		return "12975".equals(container.productId);
	}

	/**
	 * Fetches the session prepared for this activity and applies the same header test as
	 * isAdvancedLevel.
	 */
	private boolean isAdvancedForActivity(Activity activity) {
		LaunchApplication app = LaunchApplication.getInstance();
		DictionaryManager2 manager = app.getReadySession(activity);
		return isAdvancedLevel(manager);
	}

	private boolean isSchoolContainer(Product2 product) {
		return Arrays.asList("12151", "12152", "12153", "12154").contains(product.productId);
	}

	/**
	 * The only one of the product-id checks that accepts null, returning false; isSchoolContainer
	 * and isShddContainer read productId directly and need a product.
	 */
	private boolean isShopContainer(Product2 product) {
		return product != null
				? Arrays.asList("12999", "13008", "13002", "13005").contains(product.productId)
				: false;
	}

	/**
	 * Reformats a yyyy-MM-dd string into dd.MM.yyyy. Any exception during parsing, including from
	 * a malformed string, is swallowed and the input is returned unchanged, so the serial error
	 * messages still show the raw value.
	 */
	private static String formatDate(String date) {
		try {
			Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
			date = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(d);
		} catch (Exception skip) {
		}
		return date;
	}

	/**
	 * Splits on a comma followed by any number of spaces, then requires every token to be a known
	 * abbreviation. "prep, adv" gives true; "n, xyz" gives false. A space before a comma stays in
	 * the token, so "n ,adv" yields "n " and fails.
	 */
	private boolean containsOnlyKnownAbbreviations(String second) {
		return knownAbbreviations.containsAll(new HashSet<String>(Arrays.asList(second.split(",[ ]*"))));
	}

	/**
	 * Counts an item as a verb form when its part of speech is empty, is one of the listed verb
	 * forms, is exactly "vt, vi (pt, pp)", or has any comma piece that is a verb form. An item
	 * with no part of speech therefore passes this test.
	 */
	private boolean isVerbForm(WordItem item) {
		return TextUtils.isEmpty(item.getPartOfSpeech())
				|| partOfSpeechAbbreviations.get("verb").contains(item.getPartOfSpeech())
				|| "vt, vi (pt, pp)".equals(item.getPartOfSpeech())
				|| containsAnyItem(item.getPartOfSpeech(), partOfSpeechAbbreviations.get("verb"));
	}

	/**
	 * Resolves the colour, then takes each ARGB channel by shift and mask and scales alpha into
	 * 0..1. The & 0xFF after >> 24 removes the sign extension of an opaque colour. Example:
	 * 0x80FF0000 gives r 255, g 0, b 0, alpha 128/255f, so the result is
	 * "rgba(255,0,0,0.5019608)".
	 */
	private static String colorToRgba(int color) {
		Context appContext = LaunchApplication.getInstance();
		int rgb = appContext.getResources().getColor(color);
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		float alpha = (rgb >> 24 & 0xFF) / 255f;
		return "rgba(" + r + "," + g + "," + b + "," + alpha + ")";
	}

	public boolean isPlainLayout() {
		return !clearCachedNotes();
	}

	public boolean hasSearchHint() {
		return true;
	}

	@Override
	public int[] getStyleIndices() {
		return new int[]{0, 3, 11};
	}

	public boolean showsTrialBanner() {
		return false;
	}

	public boolean hasCatalogLink() {
		return false;
	}

	@Override
	public String getNewTagText() {
		// Uppercasing with Locale.ENGLISH keeps the result independent of the device locale; under
		// a Turkish locale, for instance, "i" would otherwise become a dotted capital İ.
		return ResourceHelper.getString(R.string.tag_new).toUpperCase(Locale.ENGLISH);
	}

	public boolean hasFooter() {
		return false;
	}

	public boolean hasIntroScreen() {
		return true;
	}

	@Override
	public HideBlock.HideMode getHideBlockMode() {
		// Hidden blocks start closed only for dictionaries whose header marks them Advanced or
		// Premium; every other case, including no open session, opens them.
		return isAdvancedOrPremium() ? HideBlock.HideMode.Close : HideBlock.HideMode.Open;
	}

	public boolean hasClearedNotes() {
		return clearCachedNotes();
	}

	@Override
	public String getDownloadingText() {
		return "";
	}

	public boolean hasSerialDialog() {
		return false;
	}

	/**
	 * isGrammarProduct computes the same value, and isNotGrammarMode and isNotGrammarSection
	 * return its negation.
	 */
	public boolean isGrammarMode() {
		LaunchApplication app = LaunchApplication.getInstance();
		DictionaryManager2 manager = app.getOrCreateSession();
		return manager.getProductType() == DictionaryManager2.ProductType.GRAMMATIK;
	}

	@Override
	public String getBackyardUrl() {
		return "https://ivs.lexor.example/application/";
	}

	@Override
	public String getSerialKeyword() {
		return "pons/serial";
	}

	public boolean isTrialActive() {
		return false;
	}

	@Override
	public String getProductName() {
		return "kundenservice@lexor.example";
	}

	@Override
	public int getFlashcardSettingsLayout() {
		return R.layout.mflashcard_settings_item_details;
	}

	/**
	 * Looks up string ids by name at run time for the three add-on types: addonState true selects
	 * the "download_" name and false the "downloaded_" name. Resources.getIdentifier returns 0 for
	 * a name that does not exist. Any other product type is left to super.
	 */
	@Override
	public int getDownloadLabelRes(Context appContext, boolean addonState, com.torvibex.container.catalog.Product2 addon) {
		int id;
		switch (DictionaryManager2.ProductType.fromConfig(addon)) {
			case VERBTABELLEN:
				id = appContext.getResources().getIdentifier(addonState ? "download_vertabellen" : "downloaded_vertabellen", "string", appContext.getPackageName());
				break;
			case AEB:
				id = appContext.getResources().getIdentifier(addonState ? "download_aeb" : "downloaded_aeb", "string", appContext.getPackageName());
				break;
			case GRAMMATIK:
				id = appContext.getResources().getIdentifier(addonState ? "download_grammatik" : "downloaded_grammatik", "string", appContext.getPackageName());
				break;
			default:
				return super.getDownloadLabelRes(appContext, addonState, addon);
		}
		return id;
	}

	@Override
	public int getLaunchLabelRes(com.torvibex.container.catalog.Product2 container) {
		int id;
		if (LanguageSettings.current() != LanguageSettings.German) {
			id = super.getLaunchLabelRes(container);
		} else {
			Context appContext = LaunchApplication.getInstance();
			switch (DictionaryManager2.ProductType.fromConfig(container)) {
				case VERBTABELLEN:
					id = appContext.getResources().getIdentifier("launch_vertabellen", "string", appContext.getPackageName());
					break;
				case AEB:
					id = appContext.getResources().getIdentifier("launch_aeb", "string", appContext.getPackageName());
					break;
				case GRAMMATIK:
					id = appContext.getResources().getIdentifier("launch_grammatik", "string", appContext.getPackageName());
					break;
				default:
					id = appContext.getResources().getIdentifier("launch_worterbuch", "string", appContext.getPackageName());
					break;
			}
		}
		return id;
	}

	@Override
	public Pair<String, String> getTitleWithSubtitle(Context appContext, String smallText, com.torvibex.container.catalog.Product2... products) {
		return products.length != 1
				? super.getTitleWithSubtitle(appContext, smallText, products)
				: new Pair<String, String>(null, smallText);
	}

	@Override
	public ImageView getRightIconView(ItemViewHolder holder) {
		return holder.leftIconView;
	}

	@Override
	protected WissenwertesActivity.Entry createWissenEntry(int row, Dictionary currentDict, LanguageSettings chosenLang) {
		boolean singleList = currentDict.getCurrentListSize() == 1 && !currentDict.hasHierarchy(0);
		return new WissenwertesActivity.Entry(!singleList, row, getDictionaryLabel(currentDict, chosenLang), currentDict.getListName(currentDict.getCurrentListId()));
	}

	@Override
	public NavDrawerController createNavHolder(MainNavDrawerActivity activity, View root) {
		return new InfoNavDrawer(activity, root);
	}

	@Override
	public AppSettings.ListPlacement getSortPlacement(CatalogFilter.CatalogFilterType type) {
		AppSettings.ListPlacement placement;
		switch (type) {
			case VERBTABELLEN:
			case AEB:
			case GRAMMATIK:
				placement = AppSettings.ListPlacement.AT_THE_BOTTOM;
				break;
			default:
				placement = AppSettings.ListPlacement.BY_ORDER;
				break;
		}
		return placement;
	}

	@Override
	public ActivityLaunchMode resolveLaunchMode(ProductType target, Activity activity, boolean revert, Class<?> targetActivity) {
		if (HistoryActivity.class.isAssignableFrom(targetActivity)
				|| FavoritesActivity.class.isAssignableFrom(targetActivity)) {
			return ActivityLaunchMode.AS_CHILD_ACTIVITY;
		}
		return ActivityLaunchMode.REPLACE_CURRENT_ACTIVITY;
	}

	@Override
	public WordItem findItemInList(DictionaryManager dictManager, WordItem item, int pageIndex, DictionaryManager2 manager) {
		LaunchApplication app = LaunchApplication.getInstance();
		DictionaryManager2 session = app.getOrCreateSession();
		return session.getProductType() == DictionaryManager2.ProductType.GRAMMATIK
				|| isAdvancedLevel(manager) ? manager.lookupItem(item) : super.findItemInList(dictManager, item, pageIndex, manager);
	}

	@Override
	public CharSequence getLabelForFilter(Context appContext, CatalogFilter.CatalogFilterType filterType, DrawerItem item) {
		return item.label;
	}

	@Override
	public CharSequence getItemSpan(WordItem result, Context appContext, Dictionary dictionary) {
		LaunchApplication app = LaunchApplication.getInstance();
		DictionaryManager2 session = app.getOrCreateSession();
		return session.getProductType() == DictionaryManager2.ProductType.GRAMMATIK
				? result.getText()
				: super.getItemSpan(result, appContext, dictionary);
	}

	@Override
	public CharSequence buildItemSpan(WordItem item, Context context, boolean shortForm) {
		Spannable commonText = new SpannableStringBuilder(item.getText());
		if (!item.isFlagged() || shortForm) {
			if (!TextUtils.isEmpty(item.getNote())) {
				commonText = appendPartOfSpeech(context, commonText, item.getNote());
			}
			if (!TextUtils.isEmpty(item.getPartOfSpeech())) {
				commonText = buildSuffixSpan(context, commonText, item.getPartOfSpeech() + " ");
			}
		}
		return commonText;
	}

	@Override
	public String getBuyText(Activity activity) {
		LaunchApplication app = LaunchApplication.getInstance();
		DictionaryManager2 manager = app.getSessionFor(activity);
		String demoInfo;
		switch (manager.getProductType()) {
			case VERBTABELLEN: {
				String buyLabel = activity.getString(R.string.in_app_buy);
				String part1 = activity.getString(
						activity.getResources().getIdentifier(
								"demo_vertabellen_buy_info_part1",
								"string",
								activity.getPackageName()), buyLabel);
				String part2 = activity.getString(
						activity.getResources().getIdentifier(
								"demo_vertabellen_buy_info_part2",
								"string",
								activity.getPackageName()));
				demoInfo = part1 + " " + part2;
			}
			break;
			case AEB: {
				String buyLabel = activity.getString(R.string.in_app_buy);
				String part1 = activity.getString(
						activity.getResources().getIdentifier(
								"demo_aeb_buy_info_part1",
								"string",
								activity.getPackageName()), buyLabel);
				String part2 = activity.getString(
						activity.getResources().getIdentifier(
								"demo_aeb_buy_info_part2",
								"string",
								activity.getPackageName()));
				demoInfo = part1 + " " + part2;
			}
			break;
			case GRAMMATIK: {
				String buyLabel = activity.getString(R.string.in_app_buy);
				String part1 = activity.getString(
						activity.getResources().getIdentifier(
								"demo_grammatik_buy_info_part1",
								"string",
								activity.getPackageName()), buyLabel);
				String part2 = activity.getString(
						activity.getResources().getIdentifier(
								"demo_grammatik_buy_info_part2",
								"string",
								activity.getPackageName()));
				demoInfo = part1 + " " + part2;
			}
			break;
			default:
				demoInfo = super.getBuyText(activity);
		}
		return demoInfo;
	}

	@Override
	public String getStatusLabel(Context context, CatalogFilter.CatalogFilterType type) {
		String label;
		switch (type) {
			case VERBTABELLEN:
				label = context.getString(context.getResources().getIdentifier(
						"state_verb", "string", context.getPackageName()));
				break;
			case AEB:
				label = context.getString(context.getResources().getIdentifier(
						"state_aeb", "string", context.getPackageName()));
				break;
			case GRAMMATIK:
				label = context.getString(context.getResources().getIdentifier(
						"state_grammatik", "string", context.getPackageName()));
				break;
			case ALL:
				label = clearCachedNotes()
						? context.getString(context.getResources().getIdentifier(
								"state_wort", "string", context.getPackageName()))
						: context.getString(R.string.drawer_find_dictionary);
				break;
			default:
				label = super.getStatusLabel(context, type);
		}
		return label;
	}

	@Override
	public String getSerialAcceptedText(Context appContext, Calendar forecast, List<com.torvibex.container.catalog.Product2> addons) {
		String message;
		if (addons.size() != 1) {
			message = super.getSerialAcceptedText(appContext, forecast, addons);
		} else {
			message = ResourceHelper.getString("enter_serial_accepted_permanently_with_size", ListFormatter.format(ListFormatter.formatSize(addons.get(0).getItem(false).getSize())));
			if (forecast != null) {
				message = String.format(
						"%s %s",
						message,
						ResourceHelper.getString("enter_serial_accepted_temporary_extra", new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(forecast.getTime())));
			}

		}
		return message;
	}

	@Override
	public String getFindOnPageText(Context context, boolean oneLine) {
		int textId = R.string.find_on_page;
		if (!oneLine) {
			if (LanguageSettings.German.equals(LanguageSettings.current())) {
				int id = context.getResources().getIdentifier(
						"find_on_not_dictionary_page", "string", context.getPackageName());
				textId = id;
			} else {
				textId = R.string.find_on_page;
			}
		}
		return context.getString(textId);
	}

	/**
	 * The default branch caches the container. getActionBarTitle falls back to that cached
	 * container when no current product is set, so this call must happen before the title is
	 * built.
	 */
	@Override
	public String buildRemoteTitle(ActionBarActivity activity, com.torvibex.container.catalog.Product2 container) {
		String result;

		// The branch follows the globally current product type, not the type of the container that
		// was passed in.
		DictionaryManager2.ProductType type = DictionaryManager2.ProductType.current();
		switch (type) {
			case AEB:
				String displayName = container.getDisplayName(" ", true);
				// cut product excess part from container title
				String excessPart = ResourceHelper.getNamedString("state_aeb") + " ";
				// If the "state_aeb" string is S, every occurrence of S followed by a space is
				// removed from the container's display name. This branch leaves currentContainer
				// unchanged.
				result = displayName.replace(excessPart, "");
				break;
			default:
				currentContainer = container;
				result = super.buildRemoteTitle(activity, container);
				break;
		}

		return result;
	}

	@Override
	public String getImprintText(TextProvider provider) {
		if (!clearCachedNotes()) {
			return super.getImprintText(provider);
		}
		int offset = provider.getOffset();
		int packed = DictionaryUtils.swapByteOrder(offset);
		LanguageSettings languageSettings = LanguageSettings.fromId(packed);
		return "Flexionsfunktion " +
				ResourceHelper.getNamedString("lang_" + languageSettings.langCode) +
				"<br/>von Nordlicht Labs, 2003-2019";
	}

	@Override
	public String getActionBarTitle(Dictionary dictionary, ActionBarActivity activity) {
		String result;

		DictionaryManager2.ProductType type = DictionaryManager2.ProductType.current();
		switch (type) {
			case VERBTABELLEN:
				result = activity.getString(activity.getResources().getIdentifier(
						"vertabellen", "string", activity.getPackageName())) + " "
						+ super.getActionBarTitle(dictionary, activity);
				break;
			case AEB:
				String displayName = LaunchApplication.getCurrentProduct().getDisplayName(" ");
				// Each replace removes a leading-space language name. For example, "Foo Deutsch
				// Englisch" becomes "Foo".
				result = displayName.replace(" Deutsch", "")
						.replace(" Englisch", "")
						.replace(" Französisch", "")
						.replace(" Latein", "")
						.replace(" Spanisch", "");
				break;
			case GRAMMATIK:
				result = activity.getString(activity.getResources().getIdentifier(
						"grammatik", "string", activity.getPackageName()));
				break;
			default:
				// The container cached by buildRemoteTitle is used only when there is no current
				// product. The school branch clears that cache after using it.
				com.torvibex.container.catalog.Product2 container = LaunchApplication.getCurrentProduct();
				// Either the current product or the cached container must be non-null here,
				// because the container tests below read its productId.
				if (container == null) {
					container = currentContainer;
				}
				if (clearCachedNotes() && isSchoolContainer(container)) {
					currentContainer = null;
					result = ResourceHelper.getNamedString("school_dictionary");
				} else if (isShddContainer(container)) {
					result = ResourceHelper.getString(R.string.shdd_menu_dict);
				} else if (isPromoHidden()) {
					result = AppSettings.getInstance().getProductTitle(LaunchApplication.getCurrentProduct().productId);
				} else {
					int langId = LanguageSettings.getUiLanguageId(activity);
					// Header string 5 is read in the UI language; when it is empty, the
					// dictionary's brand name is used, and the dictionary menu label is prefixed
					// in either case.
					String text = dictionary.getHeader().getHeaderString(langId, 5);
					if (TextUtils.isEmpty(text)) {
						text = dictionary.getBrandName(activity);
					}
					result = activity.getString(R.string.shdd_menu_dict) + " " + text;
				}
				break;
		}

		return result;
	}

	@Override
	public String getSubtitle(Dictionary dictionary, ActionBarActivity activity, WordItem currentWord) {
		String result;

		DictionaryManager2.ProductType type = DictionaryManager2.ProductType.current();
		switch (type) {
			case VERBTABELLEN:
			case AEB:
				int langId = LanguageSettings.getUiLanguageId(activity);
				result = dictionary.getHeader().getHeaderString(langId, 11);
				break;
			case GRAMMATIK:
				LanguageSettings langThe = LanguageSettings.fromCode(LaunchApplication.getCurrentProduct().code);
				result = ResourceHelper.getNamedString("lang_" + langThe.langCode);
				break;
			default:
				result = super.getSubtitle(dictionary, activity, null);
				break;
		}

		return result;
	}

	@Override
	public String getWordText(WordItem word) {
		return WordListStore.joinEncoded(word.getText(), word.getPartOfSpeech(), (word.getNote()));
	}

	@Override
	public String getResultHtml(ResultInfo info) {
		if (!clearCachedNotes()) {
			return super.getResultHtml(info);
		}
		LanguageSettings id = LanguageSettings.fromId(info.getLanguage().getLangId());
		StringBuilder builder = new StringBuilder();
		builder.append("Sprachausgabe ");
		builder.append(ResourceHelper.getNamedString("lang_" + id.langCode));
		builder.append("<br/>von ");
		builder.append(BrandInfo.Brand.eBrand_PONS == info.getEngine().getBrandType()
				? "Lexor Verlag" : "Nordlicht Labs");
		return builder.toString();
	}

	@Override
	public String getBlockText(BaseBlock block, boolean isPhraseBlock) {
		String blockStyle;
		if (isPhraseBlock) {
			String content = block.content.trim();
			if (containsOnlyKnownAbbreviations(content)) {
				blockStyle = "color:".concat(partOfSpeechColor).concat(";");
			} else {
				blockStyle = super.getBlockText(block, true);
			}
		} else {
			blockStyle = super.getBlockText(block, isPhraseBlock);
		}
		return blockStyle;
	}

	@Override
	public String getSoundIconUrl(String type, int width, Context context) {
		return "file:///android_asset/sound/sound_green.png";
	}

	@Override
	public Collection<? extends InputHandler> createSearchSources(WordsActivity owner, DictionaryManager2 manager,
	                                                           DictionaryStore resultHost) {
		final Collection<? extends InputHandler> handlers;
		LaunchApplication app = LaunchApplication.getInstance();
		DictionaryManager2 session = app.getOrCreateSession();
		if (session.getProductType() == DictionaryManager2.ProductType.DICTIONARY) {
			handlers = super.createSearchSources(owner, manager, resultHost);
		} else {
			handlers = Arrays.<InputHandler>asList(new VoiceInputHandler(owner, manager),
					new PenReaderInputHandler(resultHost, owner, manager));
		}
		return handlers;
	}

	@Override
	public List<GameType> filterGameTypes(Activity activity, List<GameType> gameTypes) {
		if (!isStoreVisible() && !isAdvancedForActivity(activity)) {
			gameTypes.remove(GameType.PONS);
		}
		return gameTypes;
	}

	@Override
	public List<InputType> getSearchTypes(WordsActivity activity) {
		List<InputType> inputTypes = super.getSearchTypes(activity);
		if (clearCachedNotes()) {
			inputTypes.remove(InputType.ANAGRAM);
		}
		return inputTypes;
	}

	@Override
	public void clearHistory(ActionBarActivity activity, final HistoryStore historyStore) {
		String dialogMessage = ResourceHelper.getNamedString("history_clear_dialog_msg_all");
		DialogFactory.showRunnableOnlyDialog(activity, dialogMessage, new Runnable() {
			@Override
			public void run() {
				historyStore.clearAll();
			}
		});
	}

	@Override
	public void createWordsMenu(WordsActivity activity, Menu menu, DictionaryManager2 manager, DictionaryNavigator navigator) {
		super.createWordsMenu(activity, menu, manager, navigator);
		// After the base menu is built, grammar and AEB products get the wissenwertes item
		// retitled "Impressum", the same text that isVisibleItem filters out of item lists.
		if (getProductType(LaunchApplication.getCurrentProduct()).isOneOf(DictionaryManager2.ProductType.GRAMMATIK, DictionaryManager2.ProductType.AEB)) {
			MenuItem item = menu.findItem(R.id.wissenwertes);
			item.setTitle("Impressum");

		}
	}

	/**
	 * In grammar mode, sets flag 22 on the currently selected list; other modes leave the
	 * dictionary untouched.
	 */
	public void applyDictionaryFlags(Dictionary dictionary) {
		if (isGrammarMode()) {
			dictionary.setFlag(dictionary.getCurrentListId(), 22);
		}
	}

	@Override
	public void bindHistoryItem(ItemViewHolder viewHolder, WordItem item, Context context,
	                         DictionaryManager2 dictManager, WordItemListener listener,
	                         CharSequence charSequence, CharSequence spanText) {
		viewHolder.style = item.getDictIndex();
		viewHolder.translation = item.getLangPair();
		viewHolder.clickMode = item.getClickMode();
		bindFavoriteState(item, viewHolder);
		if (dictManager.getDictionaries().getIndexForLangPair(item.getLangPair()) != null) {
			viewHolder.bindSoundClick(listener, item);
		}
		if (spanText != null) {
			viewHolder.textView.setText(spanText);
		} else {
			viewHolder.textView.setText(item.getText());
		}
		if (charSequence != null) {
			viewHolder.text2View.setVisibility(View.VISIBLE);
			viewHolder.text2View.setText(charSequence);
		} else {
			viewHolder.text2View.setVisibility(View.GONE);
		}
		viewHolder.text3View.setVisibility(View.GONE);

		LaunchApplication app = LaunchApplication.getInstance();
		DictionaryManager2 session = app.getOrCreateSession();
		if (session.getProductType() == DictionaryManager2.ProductType.GRAMMATIK) {
			if (item.hasHint()) {
				CharSequence hint = getItemDescription(item, context);
				if (!TextUtils.isEmpty(hint)) {
					viewHolder.pathView.setText(hint);
					viewHolder.pathView.setVisibility(View.VISIBLE);
				} else {
					viewHolder.pathView.setVisibility(View.GONE);
				}
			} else {
				viewHolder.pathView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void appendSoundImage(HtmlBuilder builder, SoundBlock2 block, String tag, int offset, int length) {
		Dictionary dictionary = builder.getDictionary();
		WordItem item = builder.getCurrentItem();
		if (!isSpecialEnglishItem(item, dictionary)) {
			super.appendSoundImage(builder, block, tag, offset, length);
		} else {
			if (dictionary.getResultInfo(item.getLangPair().getFirst()) != null) {
				super.appendSoundImage(builder, block, tag, offset, length);
			}
		}
	}

	/**
	 * Every flag value except 771 counts as supported.
	 */
	public boolean isSupportedFlag(int flag) {
		return flag != 771;
	}

	@Override
	public boolean hasCustomSettings(Context context, Dictionary dictionary) {
		return dictionary.getCurrentListInfo().getHeaderInt(12) == 771
				|| "Hide blocks help".equals(getDetailText(context, dictionary));
	}

	/**
	 * When TranslationLookup has a dictionary for the item's source language, the item must be a
	 * verb form and have a translation there. Otherwise TranslationRules decides on the item's own
	 * dictionary. isUiElementVisible applies the same split to word-forms blocks.
	 */
	public boolean isItemAllowed(WordItem item, DictionaryManager2 manager) {
		if (TranslationLookup.getInstance().hasDictionary(item.getLangPair().getFirst())) {
			return isVerbForm(item)
					&& TranslationLookup.getInstance().hasTranslation(item);
		} else {
			return TranslationRules.isAllowed(manager.getDictionaryFor(item), item);
		}
	}

	@Override
	public boolean isDictionaryAvailable(DictionaryManager manager) {
		return !manager.getArticlesHideInfoIndexes().isEmpty();
	}

	@Override
	public boolean handleCustom(DictionaryManager2 manager, WordItem item) {
		Dictionary dict = manager.getCurrentDictionary();
		if (!isSpecialEnglishItem(item, dict)) {
			return false;
		}
		Dictionary german = manager.getDictionaries().getFlashcardDictionary();
		ListPath listPathSnapshot = ListPath.create(german);
		SoundBlock2 result = loadTranslation(german, item);
		listPathSnapshot.restore();
		if (result == null || TextUtils.isEmpty(result.key) || TextUtils.isEmpty(result.extDictId)) {
			return false;
		}
		int dictId = DictionaryUtils.packFourChars(result.extDictId);
		// The packed four-character id has its byte order swapped before lookup. Without the swap,
		// getIndexForDictionaryId would be searching for the reversed id.
		dictId = DictionaryUtils.swapByteOrder(dictId);
		String query = result.key;
		int dictIndex = dict.getDictManager().getIndexForDictionaryId(dictId);
		manager.requestWordLookup(dictIndex, query);
		return true;
	}

	@Override
	public boolean isUiElementVisible(SoundBlock block, WordItem item, DictionaryManager2 manager) {
		if (manager.getDictionaries() == null) {
			return super.isUiElementVisible(block, item, manager);
		}
		boolean visible = true;
		// A word-forms block that passes its own check skips the base visibility rules. Any other
		// block, or a word-forms block that fails the check, falls back to super.isUiElementVisible.
		if (!"sound_button".equals(block.soundName) || item.getClickMode() == -1) {
			// an allowed word forms block is shown without asking the base rules
			boolean wordFormsAllowed = false;
			// The pattern needs at least one character after "wordforms_", so a bare "wordforms_"
			// goes straight to the base rules.
			if (block.soundName.matches("wordforms_.+")) {
				if (TranslationLookup.getInstance().hasDictionary(item.getLangPair().getFirst())) {
					// The suffix is taken after the first underscore: "wordforms_verb" gives
					// "verb" and qualifies, while "wordforms_verb_x" gives "verb_x" and does not.
					// "wordforms_button" qualifies by its full name.
					wordFormsAllowed = ("wordforms_button".equals(block.soundName) || "verb".equals(block.soundName.substring(block.soundName.indexOf('_') + 1)))
							&& isVerbForm(item) && TranslationLookup.getInstance().hasTranslation(item);
				} else {
					wordFormsAllowed = TranslationRules.isAllowed(
							manager.getDictionaryFor(item), item);
				}
			}
			if (!wordFormsAllowed) {
				visible = super.isUiElementVisible(block, item, manager);
			}
			if (visible) {
				// For one fixed product id, only blocks whose name starts with "wordforms_verb"
				// stay visible. Any other block is hidden and also marks the item as not
				// displayable, a side effect on the item that outlasts this call.
				com.torvibex.container.catalog.Product2 currentProduct = LaunchApplication.getCurrentProduct();
				if (currentProduct != null && "10504".equals(currentProduct.productId)) {
					visible = block.soundName.startsWith("wordforms_verb");
					if (!visible) {
						item.setDisplayable(false);
					}
				}
			}
		}
		return visible;
	}

	@Override
	public String[] getSerialErrors(Activity activity, SerialResponseParserV5 parser) {
		String[] rt;
		switch (parser.getStatus()) {
			case INVALID:
				rt = new String[]{activity.getString(R.string.enter_serial_invalid),
						ResourceHelper.getNamedString("enter_serial_invalid_title")};
				break;
			case MAX_USERS_EXCEEDED:
				rt = new String[]{activity.getString(R.string.enter_serial_max_users_exceeded),
						ResourceHelper.getNamedString("enter_serial_max_users_exceeded_title")};
				break;
			case ACTIVATION_PERIOD_EXPIRED:
				rt = new String[]{activity.getString(
						R.string.enter_serial_activation_period_expired,
						formatDate(parser.getActivateNotAfter()))};
				break;
			case USAGE_PERIOD_EXPIRED:
				rt = new String[]{
						activity.getString(R.string.enter_serial_usage_period_expired,
								formatDate(parser.getValidUntil()))};
				break;
			default:
				rt = super.getSerialErrors(activity, parser);
				break;
		}
		return rt;
	}

	public boolean hasCustomTabs() {
		return true;
	}

	@Override
	public String getMoreFromBrandText() {
		return ResourceHelper.getString(R.string.more_from_brand, "Lexor");
	}

	public boolean hasSearchShortcut() {
		return true;
	}

	public boolean hasPromoBanner() {
		return true;
	}

	@Override
	public String getPrivacyUrl() {
		String locale = ResourceHelper.getString(R.string.locale);
		Map<String, String> map = new HashMap<String, String>();
		map.put("default", "https://lexor.example/shop/datenschutz_en.do");
		map.put(LanguageSettings.German.langCode, "https://lexor.example/shop/datenschutz_de.do");
		map.put(LanguageSettings.English.langCode, "https://lexor.example/shop/datenschutz_en.do");
		String url = map.get(locale);
		if (url == null) {
			url = map.get("default");
		}
		return url;
	}

	@Override
	public int getFlashcardInfoRes() {
		// The id is resolved by name at run time, so a missing resource yields 0 rather than
		// failing here.
		return LaunchApplication.getAppResources().getIdentifier(
				"flashcard_dialog_info", "string", LaunchApplication.getInstance().getPackageName());
	}

	@Override
	public boolean isFlashcardsEnabled() {
		return true;
	}

	@Override
	public String getTextAlignment() {
		return "left";
	}

	public boolean hasPlayButton() {
		return true;
	}

	/**
	 * Reads the globally current product type, whereas isNotGrammarMode and isNotGrammarSection
	 * ask the session.
	 */
	public boolean isNonGrammarProduct() {
		DictionaryManager2.ProductType productType = DictionaryManager2.ProductType.current();
		return !productType.equals(DictionaryManager2.ProductType.GRAMMATIK);
	}

	public boolean isNotGrammarMode() {
		LaunchApplication app = LaunchApplication.getInstance();
		DictionaryManager2 manager = app.getOrCreateSession();
		return manager.getProductType() != DictionaryManager2.ProductType.GRAMMATIK;
	}

	@Override
	public int getFlashcardMenuRes(Activity activity) {
		int id = activity.getResources().getIdentifier(
				"flashcard_settings_pons", "menu", activity.getPackageName());
		return id;
	}

	@Override
	public String getFindDictionaryText() {
		if (clearCachedNotes()) {
			return ResourceHelper.getNamedString("all_apps");
		}
		if (hasSpecialSerial()) {
			return ResourceHelper.getNamedString("shop");
		}
		return ResourceHelper.getString(R.string.drawer_item_catalog);
	}

	@Override
	public String localizeText(Context appContext, String content) {
		content = content.replaceAll("\\$\\{terms_of_use\\}", buildTermsLinks());
		return super.localizeText(appContext, content);
	}

	public String readHideBlocks(String defaultBlock) {
		// When clearCachedNotes holds, tries three assets in turn:
		// "hideblocks/<lang>.<productId>.html", then "hideblocks/<lang>.html", then
		// "hideblocks/<brandCode>.html". For example, language "de" and product "5194" try
		// "hideblocks/de.5194.html" first. If every file is missing, defaultBlock is returned.
		// Only IOException is caught, so a missing current product is not covered by these
		// fallbacks.
		String hideBlocks = defaultBlock;
		if (clearCachedNotes()) {
			try {
				hideBlocks = StreamUtils.readString(true, LaunchApplication.getInstance().getAssets().open("hideblocks/" + LanguageSettings.current().langCode + "." + LaunchApplication.getCurrentProduct().productId + ".html"));
			} catch (IOException eLocale) {
				try {
					hideBlocks = StreamUtils.readString(true, LaunchApplication.getInstance().getAssets().open("hideblocks/" + LanguageSettings.current().langCode + ".html"));
				} catch (IOException eLang) {
					try {
						hideBlocks = StreamUtils.readString(true, LaunchApplication.getInstance().getAssets().open("hideblocks/" + AppSettings.getInstance().getBrandCode() + ".html"));
					} catch (IOException eDefault) {
					}
				}
			}
		}
		return hideBlocks;
	}

	@Override
	public void customizeFontSettings(View headView) {
		com.torvibex.container.catalog.Product2 container = LaunchApplication.getCurrentProduct();
		if (container != null) {
			if (getProductType(container).isOneOf(DictionaryManager2.ProductType.GRAMMATIK,
					DictionaryManager2.ProductType.AEB, DictionaryManager2.ProductType.VERBTABELLEN)) {
				TextView equalTextSize = (TextView) headView.findViewById(ResourceHelper.getIdByName("equal_text_size"));
				TextView textSizeArticle = (TextView) headView.findViewById(ResourceHelper.getIdByName("settings_font_articles_title"));
				TextView textSizeWordList = (TextView) headView.findViewById(ResourceHelper.getIdByName("settings_font_word_list_title"));
				if (equalTextSize != null) {
					equalTextSize.setText(ResourceHelper.getNamedString("equal_text_size_verbt_aeb_gram"));
				}
				if (textSizeArticle != null) {
					textSizeArticle.setText(ResourceHelper.getNamedString("settings_font_articles_title_verbt_aeb_gram"));
				}
				if (textSizeWordList != null) {
					textSizeWordList.setText(ResourceHelper.getNamedString("settings_font_word_list_title_verbt_aeb_gram"));
				}
			}
		}
	}

	@Override
	public void resolveArticleIndex(Dictionary dict, WordItem item) {
		if ("5324".equalsIgnoreCase(DictionaryUtils.unpackFourChars(dict.getDictId())) ||
				"532B".equalsIgnoreCase(DictionaryUtils.unpackFourChars(dict.getDictId()))) {
			updateWordPosition(dict, item);
			return;
		}

		ListPath listPath = ListPath.create(dict);

		JNIEngine.IndexPair indexPair = DictionaryManager2.resolveWordLocation(dict, item);
		listPath.restore();
		int dictIndex;
		int wordIndex;
		if (indexPair != null) {
			dictIndex = indexPair.first;
			wordIndex = indexPair.second;
		} else {
			dictIndex = item.getDictIndex();
			wordIndex = item.getWordIndex();
		}

		dict.selectList(dictIndex);
		dict.clearPath();
		// Three cases follow. The special dictionary with German as first language uses
		// updateWordPosition; any item that is not special English uses super; special English
		// items take their position from the headword lookup.
		if (isSpecialDictionary(dict) && LanguageSettings.German.equals(dict.getCurrentLangPair().getFirst())) {
			updateWordPosition(dict, item);
		} else if (!isSpecialEnglishItem(item, dict)) {
			super.resolveArticleIndex(dict, item);
		} else {
			int position = -1;
			String text = dict.getHeadword(wordIndex);
			if (!TextUtils.isEmpty(text)) {
				position = dict.getCurrentIndex();
			}
			// A positive position is kept only when the dictionary has a secondary encoder, and
			// the item is then marked derived. Without one, the position becomes -1. For example,
			// position 4 with no encoder stores -1, while position 0 is stored as 0 and not marked
			// derived.
			if (position > 0) {
				if (dict.getSecondaryEncoder() != null) {
					item.setDerived(true);
				} else {
					position = -1;
				}
			}
			item.setPosition(position);
		}
	}

	@Override
	protected void bindExtraIcon(ItemViewHolder holder, WordItem item) {
		LaunchApplication app = LaunchApplication.getInstance();
		DictionaryManager2 session = app.getOrCreateSession();
		if (session.getProductType() == DictionaryManager2.ProductType.GRAMMATIK
				&& holder.rightIconView != null
				&& LaunchApplication.isDemoMode()
				&& item.isLocked()) {
			holder.rightIconView.setImageResource(R.drawable.lock);
			holder.rightIconView.setVisibility(View.VISIBLE);
		} else {
			super.bindExtraIcon(holder, item);
		}
	}

	@Override
	public void bindWordItem(ItemViewHolder holder, WordItem item, WordItemListener listener, Dictionary dictionary) {
		super.bindWordItem(holder, item, listener, dictionary);

		LaunchApplication app = LaunchApplication.getInstance();
		DictionaryManager2 session = app.getOrCreateSession();
		if (session.getProductType() == DictionaryManager2.ProductType.GRAMMATIK) {
			if (!TextUtils.isEmpty(item.getNote())) {
				int end = item.getNote().length();
				Spannable spannable = new SpannableString(item.getNote());
				RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.7f);
				spannable.setSpan(sizeSpan, 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.folderNameView.setText(spannable);
				holder.folderNameView.setVisibility(View.VISIBLE);
			} else {
				holder.folderNameView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public String getImageExtraAttributes() {
		return " style='vertical-align: text-bottom;' ";
	}

	public boolean isNotGrammarSection() {
		LaunchApplication app = LaunchApplication.getInstance();
		DictionaryManager2 manager = app.getOrCreateSession();
		return manager.getProductType() != DictionaryManager2.ProductType.GRAMMATIK;
	}

	@Override
	public SpannableStringBuilder getNoFlashcardsText(Activity activity) {
		SpannableStringBuilder notice = super.getNoFlashcardsText(activity);
		if ((clearCachedNotes() && createBrandSpecs()) ||
				(isAdvancedForActivity(activity) && !isUiLanguage(LanguageSettings.Dutch))) {
			notice.append(" ").append(activity.getString(activity.getResources().getIdentifier(
					"flashcard_does_not_exist_additional", "string", activity.getPackageName())));
		}
		return notice;
	}

	public boolean isVisibleItem(WordItem item) {
		// Filters out the entry whose text is exactly "Impressum", matching the title
		// createWordsMenu gives the wissenwertes item.
		return !"Impressum".equals(item.getText());
	}

	@Override
	public int getRegisterDialogLayout() {
		return LaunchApplication.getAppResources().getIdentifier(
				"register_dialog_pons_school", "layout", LaunchApplication.getInstance().getPackageName());
	}

	@Override
	public boolean isSerialRequired() {
		return false;
	}

	/**
	 * Standalone editions (StandardBranding) ask this; a publisher brand is no branded edition.
	 */
	public boolean isBrandedEdition() {
		return false;
	}

	public int getTableLayoutId() {
		// Returns 0 unless the same two conditions used by the first case of getNoFlashcardsText
		// hold.
		return clearCachedNotes() && createBrandSpecs()
				? ResourceHelper.getResourceId("verbtables")
				: 0;
	}

	public boolean isGrammarProduct() {
		LaunchApplication app = LaunchApplication.getInstance();
		DictionaryManager2 manager = app.getOrCreateSession();
		return manager.getProductType() == DictionaryManager2.ProductType.GRAMMATIK;
	}

	public boolean isEnglishSchool() {
		return clearCachedNotes() && isUiLanguage(LanguageSettings.English);
	}

	@Override
	public List<String> getWildcardChars() {
		return Arrays.asList("∼", "∼s", "∼r", "∼m");
	}

	public boolean isPublicVersion() {
		return !clearCachedNotes();
	}

	public boolean isPromoVisible() {
		return !isPromoHidden();
	}

	@Override
	public boolean isHistoryVisible() {
		return false;
	}

	@Override
	public boolean isFavoritesEnabled() {
		return false;
	}

	public boolean hasWordLists() {
		return true;
	}

	public String[] getLeftLabels() {
		// The order of these titles must match getRightLabels, because buildTermsLinks pairs them
		// by index. The trailing comma inside an array initializer adds no element, so the counts
		// are two, two and one.
		com.torvibex.container.catalog.Product2 currentContainer = LaunchApplication.getCurrentProduct();
		if (currentContainer != null && isSchoolContainer(currentContainer)) {
			return new String[]{
					ResourceHelper.getNamedString("terms_of_use_lite"),
					ResourceHelper.getNamedString("terms_of_use_lite_extra"),};
		} else if (currentContainer != null && isShddContainer(currentContainer)) {
			return new String[]{ResourceHelper.getNamedString("terms_of_use_pdl"),
					ResourceHelper.getNamedString("terms_of_use_pdl_extra"),};
		} else {
			return new String[]{
					LaunchApplication.getInstance().getString(R.string.terms_of_use),
			};
		}
	}

	@Override
	public String[] getRightLabels() {
		com.torvibex.container.catalog.Product2 currentContainer = LaunchApplication.getCurrentProduct();
		if (currentContainer != null && isSchoolContainer(currentContainer)) {
			return new String[]{
					getTermsUrl(),
					"http://lexor.example/daten/landingpages/Nutzungsbedingungen_APP_Schuelerwoerterbuch.pdf",
			};
		} else if (currentContainer != null && isShddContainer(currentContainer)) {
			return new String[]{
					getTermsUrl(),
					"http://lexor.example/audio-daten/Nutzungsbedingungen_App/Nutzungsbedingungen_APP_Woerterbuch_Deutsch.pdf",
			};
		} else {
			return new String[]{
					getTermsUrl(),
			};
		}
	}

	public boolean hasRatingPrompt() {
		return false;
	}

	public boolean hasStoreLink() {
		return !clearCachedNotes();
	}

	@Override
	public String getDrawerMyDictionaries() {
		if (clearCachedNotes()) {
			return ResourceHelper.getNamedString("my_apps");
		} else {
			return super.getDrawerMyDictionaries();
		}
	}

	@Override
	public int getEnterSerialTitle() {
		return LaunchApplication.getAppResources().getIdentifier(
				"enter_serial_school", "string", LaunchApplication.getInstance().getPackageName());
	}

	@Override
	public String getOptionalText() {
		return clearCachedNotes() ? super.getOptionalText() : LanguageSettings.German.langCode;
	}

	@Override
	public String getIvsMyText(Context appContext) {
		return appContext.getString(R.string.ivs_my).replace("%brand%", "Lexor");
	}

	public boolean hasTabletLayout() {
		return true;
	}

	@Override
	public boolean isPromoHidden() {
		return isShopContainer(LaunchApplication.getCurrentProduct()) && !clearCachedNotes();
	}

	/**
	 * Central switch read by many methods here. With a default product, it tests that product's id
	 * against three fixed ids; with none, it compares the product code with one fixed value.
	 */
	boolean clearCachedNotes() {
		com.torvibex.container.catalog.Product2 container = getDefaultProduct();
		if (container == null) {
			return "980".equals(AppSettings.getInstance().getProductCode());
		}
		return Arrays.asList("5194", "5256", "5257").contains(container.productId);
	}

	public boolean hasExtendedMenu() {
		return true;
	}

	@Override
	public HashMap<Character, HtmlBuilder.DotlessIHelper.AccentEntry> getAccentStyles() {
		HashMap<Character, HtmlBuilder.DotlessIHelper.AccentEntry> rt = super.getAccentStyles();
		rt.put('\u0323', new HtmlBuilder.DotlessIHelper.AccentEntry(
				new Pair<String, String>(
						"accent_0323_replace_lc",
						".accent_0323_replace_lc:after {content:'·';position:absolute;text-indent:0;left:0;right:0;bottom:-63%;text-align:center;}"),
				new Pair<String, String>(
						"accent_0323_replace_uc",
						".accent_0323_replace_uc:after {content:'·';position:absolute;text-indent:0;left:0;right:0;bottom:-63%;text-align:center;}")
		));
		rt.put('\u032F', new HtmlBuilder.DotlessIHelper.AccentEntry(
				new Pair<String, String>(
						"accent_032F_replace_lc",
						".accent_032F_replace_lc:after {content:'˘';position:absolute;text-indent:0;left:0;right:0;bottom:-25%;text-align:center;-webkit-transform:scaleY(-1);}"),
				new Pair<String, String>(
						"accent_032F_replace_uc",
						".accent_032F_replace_uc:after {content:'˘';position:absolute;text-indent:0;left:0;right:0;bottom:-25%;text-align:center;-webkit-transform:scaleY(-1);}")
		));
		rt.put('\u0329', new HtmlBuilder.DotlessIHelper.AccentEntry(
				new Pair<String, String>(
						"accent_0329_replace_lc",
						".accent_0329_replace_lc:after {content:'ˌ';position:absolute;text-indent:0;left:0;right:0;bottom:-35%;text-align:center;}"),
				new Pair<String, String>(
						"accent_0329_replace_uc",
						".accent_0329_replace_uc:after {content:'ˌ';position:absolute;text-indent:0;left:0;right:0;bottom:-35%;text-align:center;}")
		));
		return rt;
	}

	@Override
	public ListMode getPreviewMode() {
		LaunchApplication app = LaunchApplication.getInstance();
		DictionaryManager2 session = app.getOrCreateSession();
		return session.getProductType() == DictionaryManager2.ProductType.GRAMMATIK ?
				ListMode.ALL : ListMode.DEFAULT;
	}

	@Override
	public int getImportErrorRes() {
		return clearCachedNotes() && getDefaultProduct() == null
				? ResourceHelper.getResourceId("flashcard_import_error_another_container_school")
				: super.getImportErrorRes();
	}

	public boolean hasFlashcards() {
		return true;
	}

	@Override
	public FlagSwitchFactory createIconProvider() {
		return new FlagSwitchFactory() {
			@Override
			public Drawable createDrawable(Dictionary dictionary, Resources resources) {
				return new FlagSwitchFactory.DefaultFlagSwitchFactory(dictionary, resources).buildDrawable();
			}

			@Override
			public DrawableKind getKind() {
				return DrawableKind.REGULAR_CUSTOM_DRAWABLE;
			}
		};
	}

	public boolean isActivityAllowed(ActionBarActivity activity) {
		return true;
	}

	@Override
	public DictionaryManager2.ProductType getProductType(com.torvibex.container.catalog.Product2 product) {
		String displayName = product.getDisplayName(" ");
		if (displayName.contains("Verbtabellen")) {
			return DictionaryManager2.ProductType.VERBTABELLEN;
		}
		if (displayName.contains(ResourceHelper.getNamedString("state_aeb"))) {
			return DictionaryManager2.ProductType.AEB;
		}
		if (displayName.contains("Grammatik")) {
			return DictionaryManager2.ProductType.GRAMMATIK;
		}
		return super.getProductType(product);
	}

	/**
	 * Reverse lookup from an abbreviation to its group name. "vt" gives "verb"; an abbreviation in
	 * no group, such as "prep", is returned unchanged.
	 */
	public String findPartOfSpeechGroup(String identifier) {
		String type = identifier;
		for (String key : partOfSpeechAbbreviations.keySet()) {
			List<String> container = partOfSpeechAbbreviations.get(key);
			if (container.contains(identifier)) {
				type = key;
				break;
			}
		}
		return type;
	}

	/**
	 * Both preference flags default to true when missing. The first call clears the drawer flag
	 * and returns true. Later calls return false right away, and they may start a background
	 * check: when a dictionary guide exists and the vocabulary-trainer flag is still true, it
	 * scans the configured products for a DICTIONARY type. onPostExecute then clears that flag
	 * and, if a dictionary was found and the activity is not finishing, shows the guide dialog.
	 */
	public boolean handleFirstLaunch(final Activity activity) {
		boolean result;

		final SharedPreferences prefs = AppPreferences.getPreferences(activity);

		boolean wasOpened = prefs.getBoolean("WAS_DRAWER_PREVIOUSLY_OPENED", true);
		if (wasOpened) {
			prefs.edit()
					.putBoolean("WAS_DRAWER_PREVIOUSLY_OPENED", false)
					.apply();
			result = true;
		} else {
			if (BrandSpecs.getInstance().hasDictionaryGuide() && prefs.getBoolean("WAS_VT_DIALOG_WAS_SHOWN", true)) {
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						return checkDictionaries(params);
					}

					// Stops at the first product whose configured type is DICTIONARY; an empty
					// product list gives false.
					protected Boolean checkDictionaries(Void... params) {
						boolean hasDictionary = false;
						List<com.torvibex.container.catalog.Product2> products = AppSettings.getProductsOfTypes();
						for (com.torvibex.container.catalog.Product2 product : products) {
							DictionaryManager2.ProductType type = DictionaryManager2.ProductType.fromConfig(product);
							if (type == DictionaryManager2.ProductType.DICTIONARY) {
								hasDictionary = true;
								break;
							}
						}
						return hasDictionary;
					}

					// The flag is cleared before the checks that may skip the dialog, so the
					// dialog is attempted only once even when no dictionary exists. The cast
					// requires the passed activity to be a FragmentActivity.
					protected void handleResult(Boolean result) {
						prefs.edit()
								.putBoolean("WAS_VT_DIALOG_WAS_SHOWN", false)
								.apply();
						if (activity.isFinishing() || result == null || !result) {
							return;
						}
						DialogFactory.showRunnableDialog((FragmentActivity) activity, true, null,
								ResourceHelper.getNamedString("vokabeltrainer_first_launch_dialog"),
								ResourceHelper.getNamedString("vokabeltrainer_more_info"),
								DialogTag.OPEN_VT_GUIDE_TAG, buildGuideAction());
					}

					private Runnable buildGuideAction() {
						return new Runnable() {
							@Override
							public void run() {
								FCMainFragment.showGuide(activity);
							}
						};
					}

					@Override
					protected void onPostExecute(Boolean result) {
						handleResult(result);
					}
				}.execute();
			}
			result = false;
		}

		return result;
	}

	@Override
	public String[] getNoNetworkErrors(Activity activity) {
		return new String[]{activity.getString(R.string.enter_serial_no_network_connection),
				ResourceHelper.getNamedString("enter_serial_no_network_connection_title")};
	}

	@Override
	public JSONObject getCatalogJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(LanguageSettings.German.langCode, clearCachedNotes()
					? "PONS.container.school.html"
					: "PONS.container.dictionaries.html");
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public JSONObject getAltCatalogJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(LanguageSettings.German.langCode, "https://lexor.example/p/online-woerterbuch/apps");
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Engine data callback used by loadTranslation. accept records a sound block whose autoPlay is
	 * false and returns false for it, and it returns true for every other block.
	 */
	public static class SoundBlockFinder extends BlockFilter {

		/**
		 * Stays null until a matching block arrives; handleCustom treats null as nothing to
		 * handle. If accept is called for several matching blocks, each one overwrites this field,
		 * so the last one seen is kept.
		 */
		private SoundBlock2 result;

		SoundBlockFinder(Context context, Dictionary dictionary) {
			super(context, dictionary);
		}

		SoundBlock2 getResult() {
			return result;
		}

		@Override
		public boolean accept(BaseBlock block) {
			if (BaseBlock.BlockType.EBlockTypeSound.equals(block.type)) {
				SoundBlock2 soundBlock = (SoundBlock2) block;
				if (!soundBlock.autoPlay) {
					result = soundBlock;
					return false;
				}
			}

			return true;
		}
	}
}
