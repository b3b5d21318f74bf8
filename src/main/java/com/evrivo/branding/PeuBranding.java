/*
 * Supplies one brand's behaviour to the shared dictionary app by overriding BrandSpecs hooks:
 * fonts and CSS through the nested PeuStyleProvider, action bar titles and logo, list-row binding
 * and backgrounds, sound icons and styles in article HTML, history and purchase dialogs, and
 * mapping saved or searched words back to navigable list positions. The provider is created lazily
 * by getHostCallbacks and then reused. The action bar title is read once in the constructor and
 * shared by every title method. resolveWord and resolveListItem change the dictionary's selected
 * list and path as a side effect of their lookups.
 */
package com.evrivo.branding;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.Utils;
import com.torvibex.container.FontProvider;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.FontLoader;
import com.torvibex.container.layout.ListFormatter;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.dictionary.ArticleActivity;
import com.torvibex.dictionary.FavoritesActivity;
import com.torvibex.dictionary.DictionaryStore;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.TranslationFragment;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.dictionary.WordsFragment;
import com.evrivo.branding.dialog.CanPurchaseDialog;
import com.evrivo.branding.drawer.CatalogueNavDrawer;
import com.evrivo.branding.wordsfragments.WordsFragmentPeu;
import com.evrivo.core.AppPreferences;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItemListener;
import com.evrivo.core.DictionaryNavigator;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.AdapterViewWrapper;
import com.evrivo.core.adapter.DictionaryAdapter;
import com.evrivo.core.adapter.HistoryAdapter;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.core.adapter.StyledTextBuilder;
import com.evrivo.core.db.SavedWord;
import com.evrivo.core.db.HistoryStore;
import com.evrivo.input.InputType;
import com.evrivo.input.handler.InputHandler;
import com.evrivo.input.handler.VoiceInputHandler;
import com.evrivo.translation.HtmlBuilder;
import com.evrivo.translation.SldStyleInfo;
import com.evrivo.translation.block.ImageBlock;
import com.evrivo.translation.block.SoundBlock;
import com.evrivo.translation.block.SoundBlock2;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import junit.framework.Assert;

public class PeuBranding extends BrandSpecs{

	/**
	 * Static caches filled by the first successful findCatalogList or findDictionaryList call;
	 * once set, they hold for the whole process and later calls never look at their dictionary
	 * argument.
	 */
	private static Integer catalogListIndex = null;
	private static Integer dictionaryListIndex = null;

	/**
	 * Filled with 0 and 1 by the constructor and handed out as-is by getHiddenBlocks, so any
	 * caller that changes the returned set changes this one.
	 */
	private final Set<Integer> tabIds;

	private String actionBarTitle;
	private FontProvider styleProvider;

	private static class PeuStyleProvider extends FontProvider {

		private static interface SourceSansProFaces {
			FontFace sourceRegular = new FontFace("Source Sans Pro", "sans-serif", "400", "normal",
					"SourceSansPro-Regular.ttf");
			FontFace sourceItalic = new FontFace("Source Sans Pro", "sans-serif", "400", "italic",
					"SourceSansPro-Italic.ttf");
			FontFace sourceSemiBold = new FontFace("Source Sans Pro", "sans-serif", "600", "normal",
					"SourceSansPro-SemiBold.ttf");
			FontFace sourceBold = new FontFace("Source Sans Pro", "sans-serif", "700", "normal",
					"SourceSansPro-Bold.ttf");
			FontFace sourceBoldItalic = new FontFace("Source Sans Pro", "sans-serif", "700", "italic",
					"SourceSansPro-BoldItalic.ttf");
		}

		/**
		 * Constant faces of the second family, registered with a generic family of "normal" and
		 * used when article style info names this font.
		 */
		private static interface CharisSilFaces {
			FontFace charisRegular = new FontFace("Charis SIL", "normal", "400", "normal",
					"CharisSIL-R.ttf");
			FontFace charisItalic = new FontFace("Charis SIL", "normal", "400", "italic",
					"CharisSIL-I.ttf");
			FontFace charisBold = new FontFace("Charis SIL", "normal", "700", "normal",
					"CharisSIL-B.ttf");
			FontFace charisBoldItalic = new FontFace("Charis SIL", "normal", "700", "italic",
					"CharisSIL-BI.ttf");
		}

		/**
		 * hasStyleImpl answers only for these targets.
		 */
		private final HashSet<StyleTarget> supportedTypes = new HashSet<>(
				Arrays.asList(StyleTarget.ABOUT_BODY, StyleTarget.ARTICLE_SETTING_PREVIEW,
						StyleTarget.FLASHCARDS_FRONT_BODY, StyleTarget.NEWS_BODY, StyleTarget.ARTICLE_BODY,
						StyleTarget.PEU_TAB_ACTIVE, StyleTarget.PEU_TAB_REGULAR, StyleTarget.WORDS_INPUT,
						StyleTarget.WORD_ITEM, StyleTarget.NO_MATCH, StyleTarget.ARTICLE_STYLE_INFO));

		/**
		 * Replaces the system SERIF typeface with the regular sans file, so views asking for serif
		 * render in the sans face.
		 */
		@Override
		public void setupImpl(Context context) {
			FontLoader.replaceSystemFont(context, "SERIF",
					SourceSansProFaces.sourceRegular.fileName);
		}

		@Override
		public boolean isReadyImpl() {
			return false;
		}

		@Override
		public void applyStyleImpl(StyleTarget target, TextView view,
				Object... additionalData) {
			// Active tabs and the uncovered sub-word state get the semi-bold face; regular tabs,
			// the words input, word items and the no-match text get the regular face. Any other
			// target leaves the view's typeface untouched.
			if (target.matchesAny(StyleTarget.PEU_TAB_ACTIVE, StyleTarget.WORD_ITEM_SUBWORDS_STATE_UNCOVERED)) {
				view.setTypeface(SourceSansProFaces.sourceSemiBold.getTypeface());
			} else if (target.equals(StyleTarget.PEU_TAB_REGULAR)) {
				view.setTypeface(SourceSansProFaces.sourceRegular.getTypeface());
			}else if (target.matchesAny(StyleTarget.WORDS_INPUT, StyleTarget.WORD_ITEM, StyleTarget.NO_MATCH)) {
				view.setTypeface(SourceSansProFaces.sourceRegular.getTypeface());
			}
		}

		@Override
		public boolean isEnabledImpl() {
			return true;
		}

		@Override
		public boolean hasStyleImpl(StyleTarget target, Object... additionalData) {
			return supportedTypes.contains(target);
		}

		@Override
		public String getStyleTextImpl(StyleTarget target, Object... additionalData) {
			// All five web-content targets get the same @font-face block covering both bundled
			// families plus DEJAVU_SANS and AUGEAN; any other target yields an empty string.
			if (target.matchesAny(StyleTarget.ARTICLE_BODY, StyleTarget.ABOUT_BODY,
					StyleTarget.ARTICLE_SETTING_PREVIEW, StyleTarget.FLASHCARDS_FRONT_BODY, StyleTarget.NEWS_BODY)) {
				return buildFontFaceCss(SourceSansProFaces.sourceRegular,
						SourceSansProFaces.sourceItalic,
						SourceSansProFaces.sourceBold,
						SourceSansProFaces.sourceSemiBold,
						SourceSansProFaces.sourceBoldItalic,
						CharisSilFaces.charisRegular,
						CharisSilFaces.charisItalic,
						CharisSilFaces.charisBoldItalic,
						CharisSilFaces.charisBold,
						DEJAVU_SANS,
						AUGEAN
						);
			}
			return "";
		}

		@Override
		public String getStyleValueImpl(StyleTarget target, Object... additionalData) {
			// Builds CSS by appending to an empty string, so a target or font that matches no
			// branch returns "".
			String css = "";
			if (target.matchesAny(StyleTarget.ARTICLE_BODY, StyleTarget.ABOUT_BODY,
					StyleTarget.ARTICLE_SETTING_PREVIEW, StyleTarget.FLASHCARDS_FRONT_BODY, StyleTarget.NEWS_BODY)) {
				css += "body{font-family:'Source Sans Pro','" + AUGEAN.family + "',sans-serif;}";
			} else if(target.matchesAny(StyleTarget.ARTICLE_STYLE_INFO)) {
				// ARTICLE_STYLE_INFO callers must pass an SldStyleInfo as the first extra
				// argument; without one this throws ArrayIndexOutOfBoundsException, and another
				// type throws ClassCastException.
				SldStyleInfo styleInfo = (SldStyleInfo) additionalData[0];
				if (SldStyleInfo.FontName.eFontName_Charis_SIL.equals(styleInfo.getFontName())) {
					css += "font-family:'Charis SIL';";
					// A weight of "normal" adds nothing. For example, weight "700" with italic set
					// gives "font-family:'Charis SIL';font-weight:700;font-style:italic;".
					css += "normal".equals(styleInfo.getFontWeight()) ? "" : "font-weight:" + styleInfo.getFontWeight() + ";";
					css += styleInfo.isItalic() ? "font-style:italic;" : "";
				} else if (SldStyleInfo.FontName.eFontName_Source_Sans_Pro.equals(styleInfo.getFontName())) {
					css += "font-family:'Source Sans Pro';";
					css += "normal".equals(styleInfo.getFontWeight()) ? "" : "font-weight:" + styleInfo.getFontWeight() + ";";
					css += styleInfo.isItalic() ? "font-style:italic;" : "";
				}
			}
			return css;
		}
	}

	/**
	 * Uses a TreeSet so the hidden block ids come out in ascending order.
	 */
	public PeuBranding() {
		tabIds = new TreeSet<>();
		tabIds.add(0);
		tabIds.add(1);

		actionBarTitle = ResourceHelper.getString("peu_action_bar_title");
		// Fails fast with an assertion error when the title string resource cannot be found.
		Assert.assertNotNull(actionBarTitle);
	}
	/**
	 * Returns the first list whose type is CATALOG, scanning from index 0. It throws
	 * IllegalStateException when no list matches, and nothing is cached in that case, so the next
	 * call scans again.
	 */
	public static int findCatalogList(Dictionary dictionary){
		if(catalogListIndex == null){
			for (int i = 0; i < dictionary.getListCount(); i++) {
				if(dictionary.getListInfo(i).getType().equals(JNIEngine.eWordListType.CATALOG)){
					catalogListIndex = i;
					return catalogListIndex;
				}
			}
			throw new IllegalStateException("PEU database must contains list with type 'CATALOG' for 'Contents' tab");
		}else{
			return catalogListIndex;
		}
	}
	/**
	 * Same scan-and-cache as findCatalogList, but for the first list of type DICTIONARY.
	 */
	public static int findDictionaryList(Dictionary dictionary){
		if(dictionaryListIndex == null){
			for (int i = 0; i < dictionary.getListCount(); i++) {
				if(dictionary.getListInfo(i).getType().equals(JNIEngine.eWordListType.DICTIONARY)){
					dictionaryListIndex = i;
					return dictionaryListIndex;
				}
			}
			throw new IllegalStateException("PEU database must contains list with type 'DICTIONARY' for 'Index search' tab");
		}else{
			return dictionaryListIndex;
		}
	}

	@Override
	public String getFavouritesMinusIcon() {
		return "file:///android_asset/favourites/icon_star.png";
	}

	@Override
	public boolean isTitleHidden() {
		return false;
	}
	@Override
	public String getPurchaseSuccessMessage() {
		return ResourceHelper.getString("in_app_buy_successfull");
	}

	@Override
	public boolean isPurchaseAllowed(ActionBarActivity activity, boolean update) {
		return false;
	}

	@Override
	public float getScaledSize(boolean isPortrait, int defaultDPI) {
		// Scales by 1.5 in portrait before dividing by getBaseDimension (113). For example, 160 in
		// portrait gives 240 / 113 ≈ 2.12, and in landscape 160 / 113 ≈ 1.42.
		return defaultDPI * (isPortrait? 1.5f : 1) / getBaseDimension();
	}

	@Override
	public int findWordIndex(Dictionary dictionary, String query) {
		return dictionary.getWordByTextExtended(query, false, 1);
	}

	@Override
	public Intent createAboutIntent(Context context, int itemId) {
		// Opens an ADDITIONAL_INFO entry by index in ArticleActivity. The nested flags bundle
		// turns off actions, swipe and running heads for that article.
		Intent rc = new Intent(context, ArticleActivity.class);
		rc.putExtra("list_type", JNIEngine.eWordListType.ADDITIONAL_INFO.toString());
		rc.putExtra("idx", itemId);
		rc.putExtra("drawer_type", ProductType.INFO_SOFTWARE.toString());

		Bundle inheritedFlags = new Bundle();
		inheritedFlags.putBoolean("flag_no_actions", true);
		inheritedFlags.putBoolean("flag_no_swipe_no_running_heads", true);
		rc.putExtra("flags", inheritedFlags);
		return rc;
	}

	@Override
	public Drawable createItemBackground(WordItem word, Context context,
			Dictionary dictionary, int listId, DictionaryAdapter adapter) {
		StateListDrawable selectableBackground;
		// Only the pressed and activated states get a drawable, and both use the same one; a row
		// in any other state matches no entry and shows no background.
		selectableBackground = new StateListDrawable();  

		selectableBackground.addState(new int[]{android.R.attr.state_pressed},
				context.getResources().getDrawable(
						ResourceHelper.getDrawableId("peu_list_item_wildcard_odd_depth")));  

		selectableBackground.addState(new int[] {android.R.attr.state_activated},
				context.getResources().getDrawable(
						ResourceHelper.getDrawableId("peu_list_item_wildcard_odd_depth")));   
	
		return selectableBackground; 
	}

	@Override
	public SpannableString applyIndent(SpannableString text) {
		// Halves the indent preference and rounds it. For example, an indent of 15 gives 7.5,
		// which rounds to 8. The span sets 0 for the first line and 8 for the rest, over the whole
		// text.
		int indent = Math.round(AppPreferences.getItemIndent()/2f);
		LeadingMarginSpan.Standard span = new LeadingMarginSpan.Standard(0, indent);
		text.setSpan(span, 0, text.length(), 0);
		return text;
	}

	@Override
	public Utils.Predicate createNoActionListener(final TranslationFragment fragment, final WordItem currentlyDisplayed) {
		// The predicate always answers false, whatever the fragment or the word shown.
		return new Utils.Predicate() {
			@Override
			public boolean test() {
				return false;
			}
		};
	}

	@Override
	public NavDrawerController createNavHolder(
			MainNavDrawerActivity activity, View expectedLayout) {
		return new CatalogueNavDrawer(activity, expectedLayout);
	}

	@Override
	public Set<Integer> getHiddenBlocks() {
		return tabIds;
	}

	@Override
	public FavoritesActivity.SortOrder getDefaultSortOrder() {
		return FavoritesActivity.SortOrder.DATE_SORT_DESC;
	}

	public int getArrowUpIconRes() {
		return ResourceHelper.getIconId("ic_arrow_up_58x58");
	}

	public int getArrowDownIconRes() {
		return ResourceHelper.getIconId("ic_arrow_down_58x58");
	}

	@Override
	public boolean isSlidingSplitter() {
		return true;
	}

	@Override
	public FontProvider.FontFace getFontForStyle(SldStyleInfo.FontName style, boolean bold, boolean italic, boolean special) {
		return FontLoader.getFont(FontLoader.FontFamily.SOURCE_SANS_PRO.fontName, bold, italic, special);
	}

	@Override
	public WordsFragment createWordsFragment(WordsActivity activity,
			Dictionary dictionary) {
		return new WordsFragmentPeu();
	}

	@Override
	public CharSequence getNoFavoritesText(Context context) {
		// Loads the no-favourites message and replaces the %icon_add_favorite% placeholder with
		// the add-to-favourites icon.
		return ListFormatter.formatWithIcons(context, context.getString(R.string.no_favorites), 0, 
				new Pair<String, Integer>("%icon_add_favorite%", ResourceHelper.getIconId("add_to_favorites")));  
	}

	@Override
	public CharSequence getItemSpan(WordItem item, Context context,
			Dictionary dictionary) {
		return new StyledTextBuilder().buildItemText(item, 0);
	}

	@SuppressLint("StringFormatInvalid")
	@Override
	public String getBuyText(Activity activity) {
		// The purchase-button label is passed as the format argument of the first part of the demo
		// buy text; the annotation silences the lint check on that format call.
		return activity.getString(R.string.demo_entry_buy_info_part1, activity.getString(R.string.in_app_buy));
	}

	@Override
	public String getAcknowledgementsTitle(Context context) {
		return ResourceHelper.getString("drawer_acknowledgements");
	}

	@Override
	public String getActionBarTitle(Dictionary dictionary,	ActionBarActivity activity) {
		return actionBarTitle;
	}

	@Override
	public String buildSettingsHtml(String onResizeName, int fontScale) {
		Resources appResources = LaunchApplication.getAppResources();
		// htmlCache is built once and then reused, so the onResizeName and base font size from the
		// first call stay baked in for every later call. Only the $fs placeholder is filled in on
		// each call.
		if (htmlCache == null) {
			htmlCache = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" +
					"<style>html{-webkit-text-size-adjust:none;}body,div{margin:0;padding:0;offset:0;outline:0;}" +
					"body{font-size:" + getBaseFontSize() + "px;}" +

					"@font-face {font-family:'Source Sans Pro'; src:url('file:///android_asset/fonts/SourceSansPro-Regular.ttf'); font-weight:normal; font-style:normal; font-variant:normal;}" +

					"body{font-size:" + getBaseFontSize() + "px;font-family:'Source Sans Pro';}</style>" +
					"<script>window.onresize = function(e) { " + onResizeName + ".onresize(document.getElementById('c').scrollHeight); };" +
					"window.onload = window.onresize;</script></head>" +
					"<body><div id='c'><div style='font-size:$fs%;color:" + appResources.getString(R.string.colorP) + ";'>" + appResources.getString(R.string.settings_example_text) + "</div></div></body></html>";
		}
		// Fills in the font-size percentage. For example, a fontScale of 120 turns
		// "font-size:$fs%" into "font-size:120%".
		return htmlCache.replaceAll("\\$fs", "" + fontScale);
	}

	@Override
	public String getSoundIconUrl(String soundId, int index, Context context) {
		// Empty or null ids go straight to the base class; this check also keeps a null id out of
		// the string switch below, which would throw NullPointerException.
		if(TextUtils.isEmpty(soundId)){
			return super.getSoundIconUrl(soundId, index, context);
		}
		switch (soundId) {
			case "enUK":
				return "file:///android_asset/sound/icon-audio-britain.png";
			case "enUS":
				return "file:///android_asset/sound/icon-audio-american.png";
			default:
				return super.getSoundIconUrl(soundId, index, context);
		}
	}

	@Override
	public Collection<? extends InputHandler> createSearchSources(WordsActivity wordsActivity,
			DictionaryManager2 session, DictionaryStore features) {
		// Voice input is the only search source this brand supplies.
		LinkedList<InputHandler> rc = new LinkedList<InputHandler>();
		VoiceInputHandler voiceInputHandler = new VoiceInputHandler(wordsActivity, session);
		rc.add(voiceInputHandler);
		return rc;
	}

	@Override
	public List<InputType> getSearchTypes(WordsActivity activity) {
		List<InputType> rc = new ArrayList<InputType>(5); 
		rc.add(InputType.HEADWORD);
		rc.add(InputType.PEU_CONTENTS);
		return rc;
	}

	public void setupFavoritesLongClick(final FragmentActivity activity,
			final AdapterViewWrapper favoritesListView, final HistoryStore historyStore) {

		favoritesListView.setOnItemLongClickListener(new AdapterViewWrapper.ItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterViewWrapper parent, View view, final int position, long id) {
				// The item is read from the adapter only when the user confirms, using the
				// position captured at the long click.
				Runnable action = new Runnable() {
					@Override
					public void run() {
						historyStore.removeWord((WordItem) parent.getItemAt(position));
					}
				};
				DialogFactory.showYesNoDialog(activity,
						ResourceHelper.getString("history_clear_dialog_msg_header"),
						ResourceHelper.getString("history_clear_dialog_msg_one"),
						action);
				// Returning true consumes the long click, so no ordinary click follows it.
				return true;
			}
		});

	}

	@Override
	public void setupDemoMessage(View titleLayout) {
		super.setupDemoMessage(titleLayout);
		TextView title = (TextView) titleLayout.findViewById(R.id.title);
		// The title row shows the current product's title, with parts joined by a space, when both
		// the product and the title view exist.
		final Product2 currentProduct = LaunchApplication.getCurrentProduct();
		if (null != currentProduct && null != title) {
			title.setText(currentProduct.getTitle(" "));
		}
	}
	@Override
	public void setupActionBarLogo(View titleLayout, ActionBarActivity activity) {
		final Drawable logo = getLogo(activity);
		// When a logo exists, it replaces the title and subtitle. Otherwise the app icon is shown
		// and the stored action bar title is used.
		activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
		activity.getSupportActionBar().setHomeButtonEnabled(true);
		if (logo != null) {
			activity.getSupportActionBar().setDisplayUseLogoEnabled(true);
			activity.getSupportActionBar().setLogo(logo);
			activity.getSupportActionBar().setTitle(null);
			activity.getSupportActionBar().setSubtitle(null);
		} else {
			activity.getSupportActionBar().setDisplayUseLogoEnabled(false);
			activity.getSupportActionBar().setLogo(R.drawable.icon);
			activity.getSupportActionBar().setTitle(actionBarTitle);
			activity.getSupportActionBar().setSubtitle(null);
		}
	}


	@Override
	public void updateActionBarTitles(ActionBarActivity activity,
			Dictionary dictionary, WordItem currentTopItem) {

		// Article screens keep whatever titles they set themselves; every other screen is reset to
		// the brand title with no subtitle.
		if(!(activity instanceof ArticleActivity)){
			activity.getSupportActionBar().setTitle(actionBarTitle);
			activity.getSupportActionBar().setSubtitle(null);
		}
	}

	@Override
	public void clearHistory(ActionBarActivity activity,
			final HistoryStore historyStore) {
		// History is cleared only if the user confirms; the Runnable runs clearAll.
		DialogFactory.showYesNoDialog(activity,
				ResourceHelper.getString("history_clear_dialog_msg_header"),
				ResourceHelper.getString("history_clear_dialog_msg_all"),
				new Runnable() {

					@Override
					public void run() {
						historyStore.clearAll();
					}

				});
	}



	@Override
	public void showPurchasedProductsDialog(ActionBarActivity activity, 
			String upgradeStr, Pair<String, String> errors, Product2[] supportedProducts) {

		final CanPurchaseDialog dialog = new CanPurchaseDialog();
		// errors must not be null: its first part becomes the dialog's HTML body and its second
		// part the secondary message.
		CanPurchaseDialog.CanPurchaseBuilder builder = (CanPurchaseDialog.CanPurchaseBuilder) new CanPurchaseDialog.CanPurchaseBuilder().withCancel(true)
				.setProducts(supportedProducts)
				.setButtonText(upgradeStr)
				.setSecondaryMessage(errors.second)
				.setHtmlText(errors.first);
		
		dialog.show(activity, builder, DialogTag.TAG_PURCHASED_ITEMS_DIALOG, null);
	}

	@Override
	public void createWordsMenu(WordsActivity activity, Menu menu,
			DictionaryManager2 session, DictionaryNavigator navigator) {
	}

	@Override
	public void setupActionBar(Dictionary dictionary, ActionBar actionBar,
			ActionBarActivity activity) {
		actionBar.setTitle(actionBarTitle);
		actionBar.setSubtitle(null);
	}

	@Override
	public void bindHistoryItem(ItemViewHolder holder, WordItem item, final Context context,
			DictionaryManager2 session, WordItemListener callback, CharSequence headword, CharSequence html) {
		// Stores the item's list position in the holder so later clicks can find the item again.
		holder.listIndex = item.getListIndex();
		holder.index = item.getIndex();

		// Uses the prepared HTML when one is given and the plain word otherwise.
		holder.textView.setText(html == null ? item.getWord() : html);

		holder.highlighted = item.isHighlighted();
		bindFavoriteState(item, holder);

		// The sound click handler is bound only for items that have sound.
		if (item.hasSound()) {
			holder.bindSoundClick(callback, item);
		}
	}

	@Override
	public void bindSearchItem(final ItemViewHolder holder, WordItem item, HistoryAdapter adapter) {
		// Plain items show their styled text, falling back to the raw word when the styled text is
		// empty, and hide the folder views. Folders show their name with a folder icon and hide
		// the text, extra views and action views.
		if(!WordItem.isFolder(item)){
			CharSequence contentDescription = new StyledTextBuilder().buildItemText(item, 0);
			if (TextUtils.isEmpty(contentDescription)){
				contentDescription = item.getWord();
			}
			holder.textView.setText(contentDescription);
			holder.textView.setVisibility(View.VISIBLE);
			holder.rowView.setVisibility(View.VISIBLE);
			holder.folderNameView.setVisibility(View.GONE);
			holder.leftIconView.setVisibility(View.GONE);
		}else{
			holder.folderNameView.setText(item.getWord());
			holder.folderNameView.setVisibility(View.VISIBLE);
			holder.leftIconView.setImageResource(R.drawable.icn_gray_folder);
			holder.leftIconView.setVisibility(View.VISIBLE);
			holder.textView.setVisibility(View.GONE);
			holder.secondaryView.setVisibility(View.GONE);
			holder.extraView.setVisibility(View.GONE);
			holder.actionButton.setVisibility(View.GONE);
			holder.rowView.setVisibility(View.GONE);
		}
	}

	@Override
	public void appendImageSize(ImageBlock imageBlock, StringBuilder sb, String widthStringStyle, String heightStringStyle) {
		// If either style string is set, only the width style is appended. With neither set and
		// both pixel sizes negative, the image is capped at the container width. In any other case
		// nothing is appended.
		if (!TextUtils.isEmpty(widthStringStyle) || !TextUtils.isEmpty(heightStringStyle)) {
			sb.append("width=").append(widthStringStyle).append(";");
		} else if (imageBlock.showWidthPx < 0 && imageBlock.showHeightPx < 0) {
			sb.append("style='max-width: 100% !important; '");
		}
	}

	@Override
	public void appendStyles(HtmlBuilder htmlBuilder) {
		htmlBuilder.appendString("\n");
		// Regular classes show the static accent icon. The _active classes are the ones named to
		// animateSound, which shows an active icon during playback.
		htmlBuilder.appendString(".oxf_audio_br_regular { display: inline-block; margin-left: 3px; margin-right: 3px; background-size: cover; transition: 1s; background-repeat: no-repeat; background-image: url('file:///android_asset/sound/icon-audio-britain.png'); vertical-align: text-bottom;}\n");
		htmlBuilder.appendString(".oxf_audio_br_active { transition: 0.1s; background-repeat: no-repeat; background-image: url('file:///android_asset/sound/sound_blue_active.png'); vertical-align: middle;}\n");
		htmlBuilder.appendString(".oxf_audio_am_regular { display: inline-block; margin-left: 3px; margin-right: 3px; background-size: cover; transition: 1s; background-repeat: no-repeat; background-image: url('file:///android_asset/sound/icon-audio-american.png'); vertical-align: text-bottom;}\n");
		htmlBuilder.appendString(".oxf_audio_am_active { transition: 0.1s; background-repeat: no-repeat; background-image: url('file:///android_asset/sound/sound_red_active.png'); vertical-align: middle;}\n");
	}

	@Override
	public void appendSoundImage(HtmlBuilder htmlBuilder, SoundBlock2 soundBlock, String path, int soundIconHeight, int soundIconWidth) {
		String types, typea;
		// "enUS" gets the _am classes; every other language, including null, gets the _br classes.
		if(TextUtils.equals(soundBlock.language, "enUS")) {
			types = "oxf_audio_am_regular";
			typea = "oxf_audio_am_active";
		} else {
			types = "oxf_audio_br_regular";
			typea = "oxf_audio_br_active";
		}
		// Both sizes are scaled by 0.6 as doubles. For example, a height of 40 becomes "24.0px".
		htmlBuilder.appendString("<div class=\"" + types + "\" style=\" height: "+ soundIconHeight * 0.6 + "px; width: "+ soundIconWidth * 0.6 + "px;\"");
		// stopPropagation keeps the tap from reaching enclosing elements. Setting window.location
		// to the sound path passes the tap to the host before the icon animates.
		htmlBuilder.appendString(" onclick=\"arguments[0].stopPropagation(); window.location='");
		htmlBuilder.appendString(path);
		htmlBuilder.appendString("'; animateSound(this, '" + typea + "', '" + path + "');\"></div>");
	}


	@Override
	public boolean isSavedWordAvailable(Dictionary dict, SavedWord historyItem) {
		// Items with no language are treated as unavailable before any list lookup.
		if (historyItem.getLang() == null){
			return false;
		}
		// Available when the saved list is one of the additional-info lists or is listed in the
		// dictionary manager.
		if (dict.getDictManager().getAdditionalInfoIndexes().contains(historyItem.getList()) 
				|| dict.getDictManager().isListed(historyItem.getList())) {
			return true;
		}
		return false;
	}

	public boolean isItemLocked(WordItem item, DictionaryManager2 session) {
		return false;
	}

	@Override
	public boolean isUiElementVisible(SoundBlock previous, WordItem item, DictionaryManager2 session) {
		return true;
	}

	@Override
	public WordItem resolveWord(WordItem wi) {
		if (wi == null){
			return null;
		}
		DictionaryManager2 session = LaunchApplication.getInstance().getOrCreateSession();
		JNIEngine.eWordListType listType = wi.getListType();
		// Only words from regular search or full-text auxiliary lists are remapped; any other word
		// is returned unchanged.
		if ((listType == JNIEngine.eWordListType.REGULAR_SEARCH
				|| listType == JNIEngine.eWordListType.FULL_TEXT_AUXILIARY)) {
			Dictionary dict = session.getCurrentDictionary();
			// On success, the item's path is rebuilt. For example, paths [3, 7, 12] set the path
			// to [3, 7] and look up item 12 inside it.
			JNIEngine.IndexPair indexPair = DictionaryManager2.resolveWordLocation(dict, wi);
			if (indexPair != null) {
				dict.selectList(indexPair.first);
				dict.clearPath();
				List<Integer> indexList = dict.getPathsOfIndex(indexPair.second);
				if (indexList.size() > 0) {
					dict.setPath(indexList.subList(0, indexList.size() - 1));
					return dict.lookupWordItem(null, indexList.get(indexList.size() - 1), false);
				}
			}



			// Reached when no location was resolved or its path list was empty. It falls back to
			// looking up the word's own list by text.
			Dictionary dictionary = dict;
			int listIndex = session.getListId(wi);
			dictionary.selectList(listIndex);
			int articleIndex = -1;
			if (dictionary.isListSorted(listIndex)) {
				// In sorted lists, it first tries word and variant in slots 0 and 1. If that fails
				// and a variant exists, it tries again with the two swapped. Plain text lookup is
				// the last resort.
				articleIndex = dictionary.getWordByVariants(new int[]{0, 1}, new String[]{wi.getWord(), wi.getVariant()}, true);
				if (articleIndex < 0 && !TextUtils.isEmpty(wi.getVariant())) {
					articleIndex = dictionary.getWordByVariants(new int[]{1, 0}, new String[]{wi.getVariant(), wi.getWord()}, false);
				}
			}

			if (articleIndex < 0) {
				articleIndex = dictionary.getWordByText(wi.getWord());
			}
			// The looked-up item replaces the input even when articleIndex stays negative.
			wi = dictionary.lookupWordItem(wi.getWord(), articleIndex, false);
		}
		return wi;
	}

	public String decorateArrows(String text) {
		// Each ► becomes a small ▶ followed by a space for HTML. replaceArrows does the same swap
		// without the markup or space.
		return text.replace("►", "<small>\u25B6</small> ");
	}

	public String replaceArrows(String text) {
		return text.replace("►", "\u25B6");
	}

	@Override
	public boolean isFavouriteToggleAllowed(WordItem item) {
		DictionaryManager2 session = LaunchApplication.getInstance().getOrCreateSession();

		// Hidden items can never be toggled. Otherwise, the list found by either the item's list
		// id or its list index must be a SpecialAdditional list.
		return !item.hidden && (session.getDictionaries().getMainDictionary().getListInfo(item.getListId()).getAdditionalType()
				.equals(JNIEngine.AdditionalType.SpecialAdditional) || (session.getDictionaries().getMainDictionary().getListInfo(item.getListIndex()).getAdditionalType().equals(JNIEngine.AdditionalType.SpecialAdditional)));
	}

	public boolean isExpandable(final WordItem historyItem)
	{
		return historyItem.hasChildren();
	}

    public void adjustHeight(ItemViewHolder vh) {
        // Row height is one and a half times the text size, rounded down. For example, 20 px text
        // gives a 30 px row.
        vh.rowView.getLayoutParams().height = (int) Math.floor(vh.textView.getTextSize() * 1.5);
        vh.rowView.requestLayout();
    }

    protected void hideButton(ItemViewHolder vh, WordItem word, Context context)
    {
        if(vh.actionButton != null) {
            vh.actionButton.setVisibility(View.GONE);
        }
    }

	@Override
    public void bindWordItem(ItemViewHolder vh, WordItem historyItem, WordItemListener callback, Dictionary dictionary)
    {
		// The text view stays hidden while the base binding runs, then is made visible, so it ends
		// up shown whatever the base method set.
		vh.textView.setVisibility(View.GONE);

    	super.bindWordItem(vh, historyItem, callback, dictionary);
    	vh.textView.setVisibility(View.VISIBLE);
    }

	public boolean isNavigable() {
		return true;
	}

	public boolean hasHeaderBar() {
		return true; 
	}

	public boolean hasBackButton() {
		return true;
	}

	@Override
	public InfoSource getInfoSource() {
		return InfoSource.CATALOGS;
	}

	public boolean isMultiSelect() {
		return false;
	}

	public boolean hasSearchBar() {
		return true;
	}

	@Override
	public float getIconSize() {
		return 28;
	}

	public boolean hasFilters() {
		return true;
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
		return 113;
	}
	@Override
	public int getPercentSize() {
		return 75;
	}

	@Override
	public int getSmallSize() {
		return 18;
	}

	public String getSubtitle(ActionBarActivity activity) {
		return actionBarTitle; 
	}

	@Override
	public void init(Context context) {
		FontLoader.replaceSystemFont(context, "SERIF",
				"SourceSansPro-Regular.ttf");
	}

	@Override
	public boolean isSoundEnabled() {
		return false;
	}

	@Override
	public boolean isSpeechEnabled() {
		return false;
	}

	public boolean isPurchaseSupported() {
		return !com.torvibex.container.catalog.AppSettings.getInstance().isPurchasesDisabled();
	}

	@Override
	public boolean isAdsHidden() {
		return true;
	}

	@Override
	public FontProvider getHostCallbacks() {
		// Created on first request; the same provider is returned to every later caller of this
		// branding.
		if (styleProvider == null) {
			styleProvider = new PeuStyleProvider();
		}
		return styleProvider;
	}

	@Override
	public WordItem resolveListItem(WordItem wordExpected, Dictionary dict) {
		if (!wordExpected.isResolved()) {
			// Stays 0 when no additional-info list is SpecialAdditional, so the lookup then runs
			// in list 0.
			int IndexOfSpecialList = 0;
			dict.selectList(wordExpected.getListIndex());
			List<Integer> additionSet = dict.getDictManager().getAdditionalInfoIndexes();
			// the last special additional list wins
			for (Integer index : additionSet) {
				if(dict.getListInfo(index).getAdditionalType().equals(JNIEngine.AdditionalType.SpecialAdditional)){
					IndexOfSpecialList = index;
				}
			}
			// Extra variant 4 holds a 1-based position as text. For example, "5" becomes index 4.
			// Non-numeric text throws NumberFormatException, and a missing value throws as well.
			int indexOfHeadword = Integer.valueOf(wordExpected.getExtraVariant(4))-1;
			dict.selectList(IndexOfSpecialList);
			dict.clearPath();
			// Resolved words are returned as given. Unresolved ones are replaced by the item found
			// at that index in the special list, after its path is cleared.
			wordExpected = dict.lookupWordItem(wordExpected.getWord(), indexOfHeadword, false);
		}
		return wordExpected;
	}
}
