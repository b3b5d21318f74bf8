/*
 * Adapts the base branding to an app where each dictionary is shown by its translation direction.
 * It swaps flag images for text labels, rewrites a trailing "xx-yy" code in dictionary titles into
 * localized language names, blanks action bar titles, and maps four style fonts to bundled
 * families. A static table from language code to string resource id is built once at class load.
 * directionLabel reads it, and the title rewrite, favourite titles and the DirectionIcon flag
 * drawable all share that helper. ActionBarSetup picks the bar icon and up indicator from the kind
 * of activity shown.
 */
package com.evrivo.branding;

import android.R.attr;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Pair;
import android.util.StateSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.ChildDrawerActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.CatalogoActivity;
import com.torvibex.container.ProductActivity;
import com.torvibex.container.Utils;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.CatalogItem.ProductType;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.DownloadManager.DownloadState;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.FontProvider;
import com.torvibex.container.layout.FontLoader;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.ShareActivity;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.dictionary.fragment.toolbar.options.WordActionsController;
import com.evrivo.branding.drawer.BrandedNavDrawerController;
import com.evrivo.branding.flagtabs.FlagSwitchFactory;
import com.evrivo.branding.flagtabs.FlagSwitchFactory.DrawableKind;
import com.evrivo.branding.flagtabs.FlagSwitchFactory.FlagLayerBuilder;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.DictionaryNavigator;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.DictionaryAdapter;
import com.evrivo.core.db.HistoryStore;
import com.evrivo.translation.HtmlBuilder.DotlessIHelper.AccentEntry;
import com.evrivo.translation.SldStyleInfo;
import com.evrivo.translation.TranslationFilter;
import com.evrivo.widget.TextDrawable;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DirectionBranding extends BrandSpecs{

	public Boolean hasFlagTabs(){
		return true;
	}

	public boolean isSoundDisabled(){
		// Sound counts as disabled whenever the current product has no SOUND item type.
		return !LaunchApplication.getCurrentProduct().hasType(ProductType.SOUND);
	}

	@Override
	public int findWordIndex(Dictionary dict, String query){
		return dict.getWordByTextExtended(query, false, 1);
	}

	@Override
	public Drawable createItemBackground(WordItem item, Context context, Dictionary dict, int position, DictionaryAdapter adapter){
		// A StateListDrawable uses the first entry whose states all match, so pressed wins over
		// activated. The activated-plus-half-selection entry must come before plain activated, or
		// half-selected rows would get the full-selection colour.
		StateListDrawable dirListDraw = new StateListDrawable();
		dirListDraw.addState(new int[]{attr.state_pressed},
				context.getResources().getDrawable(R.drawable.list_item_interactive));
		dirListDraw.addState(new int[]{attr.state_activated, R.attr.state_half_selection},
				context.getResources().getDrawable(R.color.list_item_sel_half));
		dirListDraw.addState(new int[]{attr.state_activated},
				context.getResources().getDrawable(R.color.list_item_sel_full));
		dirListDraw.addState(StateSet.WILD_CARD, new ColorDrawable(Color.TRANSPARENT));
		dirListDraw.addState(new int[]{attr.state_focused},
				context.getResources().getDrawable(R.drawable.list_item_interactive));
		return dirListDraw;
	}

	@Override
	protected Spannable appendPartOfSpeech(Context context, CharSequence header, String badge){
		// The part-of-speech badge is drawn at 70% of the header text size and raised as
		// superscript.
		return applySpans(header, badge, "",
				new RelativeSizeSpan(0.7f), new SuperscriptSpan());
	}

	/**
	 * Holds language codes mapped to string resource ids for direction labels, for English, Dutch,
	 * German, French and Spanish only.
	 */
	private static final HashMap<String, Integer> directionLabels;


	static{
		// Filled once when the class loads, before any instance method can call directionLabel.
		directionLabels = new HashMap<String, Integer>();
		putDirection(LanguageSettings.English, "grote_direction_english");
		putDirection(LanguageSettings.Dutch, "grote_direction_dutch");
		putDirection(LanguageSettings.German, "grote_direction_german");
		putDirection(LanguageSettings.French, "grote_direction_french");
		putDirection(LanguageSettings.Spanish, "grote_direction_spanish");
	}

	private static void putDirection(LanguageSettings lang, final String resName){
		// Each resource id is resolved by its name through ResourceHelper at load time.
		directionLabels.put(lang.code, ResourceHelper.getStringResId(resName));
	}

	@Override
	public NavDrawerController createNavHolder(MainNavDrawerActivity activity, View navigationDrawer){
		return new BrandedNavDrawerController(activity, navigationDrawer);
	}

	@Override
	public FontProvider.FontFace getFontForStyle(SldStyleInfo.FontName name, boolean bold, boolean italic, boolean serif){
		// The null check is needed because a switch on a null enum throws. Null and every unlisted
		// font name fall through to the base class.
		if(name != null){
			switch(name){
				case eFontName_Merriweather:
					return FontLoader.getFont(FontLoader.FontFamily.MERRIWEATHER.fontName, bold, italic, serif);
				case eFontName_Merriweather_Sans:
					return FontLoader.getFont(FontLoader.FontFamily.MERRIWEATHER_SANS.fontName, bold, italic, serif);
				case eFontName_Combi_Numerals:
					return FontLoader.getFont(FontLoader.FontFamily.COMBINUMERALS_LTD.fontName, bold, italic, serif);
				case eFontName_Noto_Sans:
					return FontLoader.getFont(FontLoader.FontFamily.NOTO_SANS.fontName, bold, italic, serif);
			}
		}
		return super.getFontForStyle(name, bold, italic, serif);
	}

	/**
	 * Used both inside the title regex and when rebuilding the title, so the pattern and the
	 * output use the same separator.
	 */
	private static final String DIR_SEPARATOR = "-";

	private String directionLabel(int langCode){
		// Converts the numeric id to its language code, then looks up the label resource for that
		// code.
		return ResourceHelper.getString(directionLabels.get(LanguageSettings.fromId(langCode).code));
	}

	private String directionLabelForCode(String langCode){
		// Maps the two-letter codes found in titles. "ge" and "du" both give the German label,
		// "sp" gives Spanish, and any other code goes through LanguageSettings.fromCode.
		if(langCode.equalsIgnoreCase("ge") ||
			   langCode.equalsIgnoreCase("du")){
			return directionLabel(LanguageSettings.German.id);
		}
		else if(langCode.equalsIgnoreCase("sp")){
			return directionLabel(LanguageSettings.Spanish.id);
		}
		else{
			return directionLabel(LanguageSettings.fromCode(langCode).id);
		}
	}

	@Override
	public WordItem normalizeItem(Dictionary dict, WordItem wItem){
		// Fills only fields that are still null from the item at the resolved location, so values
		// already set are kept. If the location cannot be resolved, the item comes back unchanged.
		// The same object is changed in place and returned.
		JNIEngine.IndexPair loc = DictionaryManager2.resolveWordLocation(dict, wItem);
		if(loc != null){
			WordItem full = dict.getWordItemAt(loc.first, loc.second);
			if(wItem.getPartOfSpeech() == null){
				wItem.setPartOfSpeech(full.getPartOfSpeech());
			}
			if(wItem.getLabel() == null){
				wItem.setLabel(full.getLabel());
			}
		}
		return wItem;
	}

	@Override
	public String getDictionaryName(Dictionary dict, Context cx)
	{
		String title = super.getDictionaryName(dict, cx);
		// The title must have at least five characters, because the start index is length minus 5.
		String suffix = title.substring(title.length() - 5, title.length());
		String fromLang = "";
		String toLang = "";
		// Example: "Dictionary EN-GE" has the suffix "EN-GE", which matches. "en" and "ge" become
		// the English and German labels. replaceAll then replaces every letter-pair, separator,
		// letter-pair match in the whole title, not only the one in the suffix.
		if (suffix.matches("[a-z|A-Z]{2}" + DIR_SEPARATOR + "[a-z|A-Z]{2}"))
		{
			fromLang = directionLabelForCode(suffix.substring(0, 2).toLowerCase());
			toLang = directionLabelForCode(suffix.substring(3, 5).toLowerCase());
			title = title.replaceAll("[a-z|A-Z]{2}" + DIR_SEPARATOR + "[a-z|A-Z]{2}", fromLang + DIR_SEPARATOR + toLang);
		}
		return title;
	}

	@Override
	public String getActionBarTitle(Dictionary dict, ActionBarActivity parent){
		// Titles and subtitles are blanked here and in getSubtitle, setupActionBar and getAppName,
		// so the bar shows icons only.
		return "";
	}

	@Override
	public String getSubtitle(Dictionary dict, ActionBarActivity parent, WordItem selected){
		return "";
	}

	@Override
	public void setupActionBarLogo(View bar, ActionBarActivity parent){
		// Only the title is cleared; the bar view argument is not used.
		parent.getSupportActionBar().setTitle("");
	}

	/**
	 * Bundles one activity with three icon resource ids. The constructor takes them in the order
	 * words, drawer, product, which differs from the order the fields are declared in.
	 */
	static class ActionBarSetup{
		private final ActionBarActivity activity;
		private final int wordsIcon;
		private final int productIcon;
		private final int drawerIcon;

		ActionBarSetup(ActionBarActivity activity, int wordsIcon, int drawerIcon, int productIcon){
			this.activity = activity;
			this.wordsIcon = wordsIcon;
			this.drawerIcon = drawerIcon;
			this.productIcon = productIcon;
		}

		private void setBarIcon(ActionBarActivity activity, int drawable){
			activity.getSupportActionBar().setIcon(
					ResourceHelper.getDrawable(activity.getResources(), drawable));
		}

		/**
		 * The three checks are independent, and a later one can overwrite an earlier icon. For
		 * example, a ProductActivity that is not the task root first gets a child icon, then the
		 * product icon. The result is true if any branch ran.
		 */
		boolean applyActionBarState(){
			boolean applied = false;
			// Child-style screens (a ChildDrawerActivity, or any activity that is not the task
			// root) get wordsIcon on words and catalog screens and drawerIcon elsewhere. The up
			// indicator is replaced with the "empty_toggle" drawable.
			if(activity instanceof ChildDrawerActivity || !activity.isTaskRoot()){
				if(activity instanceof WordsActivity ||
						activity instanceof CatalogoActivity){
					setBarIcon(activity, wordsIcon);
				}
				else{
					setBarIcon(activity, drawerIcon);
				}
				activity.getSupportActionBar().setHomeAsUpIndicator(ResourceHelper.getDrawableId("empty_toggle"));
				applied = true;
			}
			if(activity instanceof ProductActivity){
				// A product screen opened as a child uses the drawer icon; opened directly, it
				// uses the product icon.
				if (((ProductActivity)activity).isOpenedAsChild()) {
					setBarIcon(activity, drawerIcon);
				} else {
					setBarIcon(activity, productIcon);
				}
				applied = true;
			}
			// The share screen also turns on home-as-up so its replaced indicator is shown.
			if(activity instanceof ShareActivity){
				setBarIcon(activity, drawerIcon);
				activity.getSupportActionBar().setHomeAsUpIndicator(ResourceHelper.getDrawableId("empty_toggle"));
				activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				applied = true;
			}
			return applied;
		}
	}

	@Override
	public void createWordsMenu(WordsActivity activity, Menu menu, DictionaryManager2 dictMg, DictionaryNavigator navigator){
		boolean canUseNotes;
		int menuId;
		Configuration config = activity.getResources().getConfiguration();
		// Phones in portrait inflate R.menu.words. Landscape, or any tablet, inflates
		// R.menu.words_always.
		if(config.orientation != Configuration.ORIENTATION_LANDSCAPE
				   && !DeviceUtils.isTablet()){
			menuId = R.menu.words;
		}
		else{
			menuId = R.menu.words_always;
		}
		activity.getMenuInflater().inflate(menuId, menu);
		MenuItem dirItem = menu.findItem(R.id.direction);
		Dictionary dict = navigator.getCurrentDictionary();
		// The provider comes from the installed brand instance, not necessarily from this class.
		FlagSwitchFactory fsFactory = BrandSpecs.getInstance().createIconProvider();
		// The non-short-circuit & always evaluates both calls. The direction item is visible only
		// when both are true.
		canUseNotes = WordActionsController.canUseNotes(activity, dict, dictMg)
							  & fsFactory.usesRegularStyle();
		dirItem.setVisible(canUseNotes);
		if(canUseNotes){
			// The icon is replaced only for the REGULAR_CUSTOM_DRAWABLE kind. This class's own
			// provider returns that kind, so it draws a DirectionIcon.
			if(fsFactory.getKind().equals(DrawableKind.REGULAR_CUSTOM_DRAWABLE)){
				dirItem.setIcon(fsFactory.createDrawable(dict, activity.getResources()));
			}
		}
		// The title is set only when the product is the app's own product. getAppName here returns
		// "", so this clears the title.
		if(LaunchApplication.getCurrentProduct().productId.equals(LaunchApplication.getCurrentProduct().appProductId)){
			activity.getSupportActionBar().setTitle(getAppName((ActionBarActivity)activity));
		}
	}
	@Override
	public void clearHistory(ActionBarActivity parent,
									   final HistoryStore historyStore){
		// parent must be a FragmentActivity or this cast throws ClassCastException.
		FragmentActivity frActiv = (FragmentActivity)parent;
		String msg = ResourceHelper.getStringByName("history_clear_dialog_msg_all");
		// History is cleared only in the callback run on the yes answer; both strings are looked
		// up by resource name.
		DialogFactory.showYesNoDialog(frActiv,
											 ResourceHelper.getStringByName("history_clear_dialog_msg_header"),
											 msg,
											 new Runnable(){
												 @Override
												 public void run(){
													 historyStore.clearAll();
												 }
											 });
	}

	@Override
	public void setupActionBar(Dictionary dict, ActionBar bar, ActionBarActivity parent){
		bar.setTitle("");
		bar.setSubtitle("");
	}
	@Override
	public String getAppName(ActionBarActivity parent)
	{
		return "";
	}
	@Override
	public boolean isLandscape(Configuration cfg){
		// Reports landscape for every configuration; cfg is ignored.
		return true;
	}

	@Override
	public boolean isActionItem(MenuItem item){
		boolean result;
		// Only the flashcard and favourite add/remove items are treated as action items.
		switch(item.getItemId()){
			case R.id.flashcards_add:
			case R.id.flashcards_del:
			case R.id.favorites_add:
			case R.id.favorites_del:
				result = true;
				break;
			default:
				result = false;
		}
		return result;
	}

	public boolean isNotShare(ActionBarActivity activity, boolean isShare){
		// isShare is ignored; only the activity type decides the result.
		return !(activity instanceof ShareActivity);
	}

	public boolean canTranslate(WordItem swi, DictionaryManager2 dictMgmt){
		// Only words whose direction starts in Spanish qualify. Because of &&, the filter is
		// consulted only for those words.
		return swi.getDirection().getFirst().getCode().equals(LanguageSettings.Spanish.code)
					   && TranslationFilter.isTranslatable(dictMgmt.getDictionaryFor(swi), swi);
	}

	public String getLogoHtml(){
		StringBuilder sb = new StringBuilder();
		// Example: density 2.0 and icon size 24 give 2.0 × 24 × 0.8 = 38.4, floored to 38.
		final int sz = (int)Math.floor(Utils.getDensity() * getIconSize() * 0.8f);
		// getImageExtraAttributes starts with a space, which separates it from the height attribute.
		sb.append("<img src='").append(getVerbIcon()).append("' ")
				.append("width=\"").append(sz).append("\" ")
				.append("height=\"").append(sz).append("\"")
				.append(getImageExtraAttributes()).append("/>");
		return sb.toString();
	}

	public boolean isSpanishSource(){
		// Reads the language id from the session's current dictionary.
		int state =
				LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary().getCurrentLangId();
		return LanguageSettings.fromId(state).code.equals(LanguageSettings.Spanish.code);
	}

	public boolean hasDirectionIcon(){
		return true;
	}

	@Override
	public String getImageExtraAttributes(){
		// A percentage in vertical-align is taken from the line height, so -30% lowers the image
		// below the baseline.
		return " style='vertical-align: -30%;' ";
	}

	public boolean isActionBarEnabled(){
		return true;
	}

	@Override
	public EnumSet<FragmentType> getProductFragmentTypes(){
		// Both states stay null when there are no products, and null never equals DOWNLOADED, so
		// the result is the empty set.
		DownloadState updState = null;
		DownloadState suppSndState = null;
		LinkedList<Product2> dicts = AppSettings.getProductsOfTypes();
		if(!dicts.isEmpty()){
			// Only the first product and its first SOUND item are checked. Either one being
			// downloaded enables the settings and product fragments.
			Product2 dict = dicts.get(0);
			updState = DownloadManager.getInstance()
							   .getDownloadState(dict, dict.getPrimaryItem());
			List<CatalogItem> soundList = dict.getItemsByType(ProductType.SOUND);
			if(!soundList.isEmpty()){
				suppSndState =
						DownloadManager.getInstance()
								.getDownloadState(dict, soundList.get(0));
			}
		}
		return updState == DownloadState.DOWNLOADED
					   || suppSndState == DownloadState.DOWNLOADED
					   ? EnumSet.of(FragmentType.SETTINGS_FRGM,
					FragmentType.PRODUCT_FRGM)
					   : EnumSet.noneOf(FragmentType.class);
	}

	@Override
	public boolean isDefaultDisabled(){
		return true;
	}

	@Override
	public ViewSizing getViewSizing(View parent)
	{
		// Example: a 1080×1920 parent gives a 810×960 view, rounded.
		int width = Math.round(0.75f * parent.getWidth());
		int height = Math.round(0.5f * parent.getHeight());
		return new ViewSizing(true, width, height);
	}

	public boolean isPortraitPhone(){
		// Always false on tablets; on phones, true only in portrait.
		return !DeviceUtils.isTablet()
					   && LaunchApplication.getAppResources()
								  .getConfiguration()
								  .orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public boolean isTabletFriendly(){
		return true;
	}

	@Override
	public List<ProductType> getDrawerProductTypes(){
		// The drawer lists only WORDFORM and MORPHO products.
		return Arrays.asList(ProductType.WORDFORM, ProductType.MORPHO);
	}

	@Override
	public HashMap<Character, AccentEntry> getAccentStyles(){
		// Adds or overrides the entry for combining tilde U+0303 in the base map. The replacement
		// tilde is raised more for uppercase (-35%) than for lowercase (-15%).
		HashMap<Character, AccentEntry> styles = super.getAccentStyles();
		styles.put('\u0303', new AccentEntry(new Pair<String, String>("accent_0303_replace_lc", ".accent_0303_replace_lc:after {content:'˜';position:absolute;text-indent:0;left:0;right:0;top:-15%;text-align:center;}"),
				new Pair<String, String>("accent_0303_replace_uc", ".accent_0303_replace_uc:after {content:'˜';position:absolute;text-indent:0;left:0;right:0;top:-35%;text-align:center;}")));
		return styles;
	}

	@Override
	public FlagSwitchFactory createIconProvider(){
		// Each call returns a new provider whose drawables are built by DirectionIcon.
		return new FlagSwitchFactory(){
			@Override
			public Drawable createDrawable(Dictionary dict, Resources resources){
				return new DirectionIcon(dict, resources).buildDrawable();
			}

			@Override
			public DrawableKind getKind(){
				return DrawableKind.REGULAR_CUSTOM_DRAWABLE;
			}
		};
	}
	public Integer getStudyDrawerIcon()
	{
		return R.drawable.drawer_study;
	}
	public int getFlagVariant(int sex)
	{
		// sex is ignored; variant 1 is always returned.
		return 1;
	}
	/**
	 * An inner class, so it can call the enclosing directionLabel.
	 */
	class DirectionIcon extends FlagLayerBuilder{

		DirectionIcon(Dictionary dict, Resources res){
			super(dict, res);
		}

		@Override
		protected Drawable getFlagDrawable(Resources res, Dictionary dict,
										   boolean isRegular){
			TextDrawable dirIcon;
			// The regular state shows the current language's label at alpha 220 of 255. The other
			// state shows the second language's label at alpha 100, so it looks faded. Both use
			// size 14.
			if(isRegular){
				dirIcon = new TextDrawable(directionLabel(dict.getCurrentLangId()),
						14);
				dirIcon.setAlpha(220);
			}
			else{
				dirIcon = new TextDrawable(directionLabel(dict.getCurrentSecondLang()),
						14);
				dirIcon.setAlpha(100);
			}
			return dirIcon;
		}
	}

	@Override
	public boolean setupBranding(ActionBarActivity activity){
		// The constructor order is words, drawer, product. So the words and product icons are
		// "ab_dvd_icon", and the drawer icon is the back arrow.
		final int homeToggleIcon = R.drawable.appbar_back;
		int emptyIcon = ResourceHelper.getDrawableId("ab_dvd_icon");
		return new ActionBarSetup(activity, emptyIcon, homeToggleIcon,
				emptyIcon).applyActionBarState();
	}

	@Override
	public String getFavouriteTitle(WordItem item)
	{
		// Example: English to German gives the English label, "-", then the German label.
		return directionLabel(item.getDirection().getFirst().id) + "-" + directionLabel(item.getDirection().getSecond().id);
	}
}
