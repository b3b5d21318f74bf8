/*
 * Brands a phrasebook product whose words screen has two modes: dictionary mode and phrasebook
 * mode. The mode is read fresh for each call from WordsFragmentPhrasebook.isPhrasebookShown. Most
 * overrides branch on it to choose the fragment, navigator, list limit, search types and input
 * handlers, menu items and launch mode. Other overrides set the logo and title, size the popup
 * view, hide empty categories, and turn off flashcards, sync and translation. The theme selector
 * is built lazily and rebuilt whenever the current product object changes.
 */
package com.evrivo.branding;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.ThemeSelector;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.MailHelper;
import com.torvibex.container.layout.ProblemReportMailer;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.DictionaryStore;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.ShareActivity;
import com.torvibex.dictionary.TranslationActivity;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.dictionary.WordsFragment;
import com.torvibex.dictionary.WordsFragmentDictionary;
import com.torvibex.dictionary.WordsFragmentPhrasebook;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.DictionaryNavigator;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.db.WordListStore;
import com.evrivo.core.policy.ActivityModePolicy;
import com.evrivo.core.policy.ModePolicy;
import com.evrivo.input.InputType;
import com.evrivo.input.handler.InputHandler;
import com.evrivo.input.handler.PenReaderInputHandler;
import com.evrivo.input.handler.VoiceInputHandler;
import com.evrivo.wrappers.engine.ListInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PhrasebookBranding extends BrandSpecs{

	public Boolean hasFlagTabs(){
		return true;
	}

	private static boolean isDictionaryMode(final WordsActivity activity){
		// Dictionary mode means the phrasebook is not shown for this activity. The result is not
		// cached, so callers always see the current mode.
		return !WordsFragmentPhrasebook.isPhrasebookShown(activity);
	}

	/**
	 * getStyleIndices returns this same array instance on every call.
	 */
	private static final int[] visibilityFlags =
			new int[]{0, -1};

	@Override
	public int[] getStyleIndices(){
		return visibilityFlags;
	}

	@Override
	public int getIconSize(Context context, WordItem item, BitmapFactory.Options bo){
		int resId;
		// Bitmaps whose decoded height is exactly 16 get 0; all others use the base result.
		if(bo.outHeight == 16){
			resId = 0;
		}
		else{
			resId = super.getIconSize(context, item, bo);
		}
		return resId;
	}

	@Override
	public int getListLimit(WordsActivity activity, InputType input){
		int result;
		if(isDictionaryMode(activity)){
			// Dictionary mode keeps the base limit.
			result = super.getListLimit(activity, input);
		}
		else{
			// large limit so that all filtered phrases are shown
			result = 1000;
		}
		return result;
	}

	@Override
	public Drawable getLogo(ActionBarActivity activity){
		Drawable d = activity.getResources().getDrawable(R.drawable.action_bar_logo);
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Converts 6 dp to pixels for a left inset. At density 2.0 this gives 12 px, truncated to
		// int.
		float left = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				6, metrics);
		return new InsetDrawable(d, (int)left, 0, 0, 0);
	}

	@Override
	public WordsFragment createWordsFragment(WordsActivity activity, Dictionary dict){
		WordsFragment fragment;
		// Dictionary mode uses WordsFragmentDictionary; phrasebook mode uses the base fragment.
		if(isDictionaryMode(activity)){
			fragment = new WordsFragmentDictionary();
		}
		else{
			fragment = super.createWordsFragment(activity, dict);
		}
		return fragment;
	}

	@Override
	public ActivityLaunchMode resolveLaunchMode(ProductType navItem, Activity parent,
											boolean isMainApp, Class<?> cls){
		ActivityLaunchMode result;
		// The && makes parent be cast only when cls is a WordsActivity type. In that case parent
		// must itself be a WordsActivity.
		if(WordsActivity.class.isAssignableFrom(cls) &&
				isDictionaryMode((WordsActivity)parent)){
			result = ActivityLaunchMode.AS_CHILD_ACTIVITY;
		}
		else{
			result = super.resolveLaunchMode(navItem, parent, isMainApp, cls);
		}
		return result;
	}

	@Override
	public DictionaryNavigator createNavigator(ActionBarActivity activity, DictionaryManager mainManager){
		// activity must be a WordsActivity. Dictionary mode gets a plain navigator; phrasebook
		// mode gets a CatalogNavigator.
		return isDictionaryMode((WordsActivity)activity) ? new DictionaryNavigator(
				mainManager) : new DictionaryNavigator.CatalogNavigator(
				mainManager);
	}

	@Override
	public String getSearchHint(Resources resources, InputType filterType){
		ListInfo listInfo = LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary().getCurrentListInfo();

		// Takes header strings 6 and 7 of the current list in its source language. Example: "A"
		// and "B" give "A - B", while two equal strings give that string once.
		int max = listInfo.getLanguageFrom();
		String start = listInfo.getHeaderString(max, 6);
		String end = listInfo.getHeaderString(max, 7);

		return start.equals(end) ? start : start + " - " + end;
	}

	@Override
	public String getActionBarTitle(Dictionary dict, ActionBarActivity activity){
		// The title and the subtitle use header strings 3 and 7 in the UI language.
		return dict.getCurrentListInfo().getHeaderString(LanguageSettings.getUiLanguageId(activity), 3);
	}

	@Override
	public String getSubtitle(Dictionary dict, ActionBarActivity activity, WordItem selected){
		return dict.getCurrentListInfo().getHeaderString(LanguageSettings.getUiLanguageId(activity), 7);
	}

	@Override
	public String getWordText(WordItem swi){
		// The word and its list position are joined by WordListStore.joinEncoded, so equal words
		// at different positions give different texts.
		return WordListStore.joinEncoded(swi.getWord(), String.valueOf(swi.getPosition()));
	}

	@Override
	public Collection<? extends InputHandler> createSearchSources(WordsActivity activity, DictionaryManager2 dictManager, DictionaryStore dictHost){
		List<InputHandler> inputFlt;
		// Dictionary mode offers voice and pen-reader input. Phrasebook mode gets an immutable
		// empty list.
		if(isDictionaryMode(activity)){
			inputFlt = new LinkedList<InputHandler>();
			inputFlt.add(new VoiceInputHandler(activity, dictManager));
			inputFlt.add(new PenReaderInputHandler(dictHost, activity, dictManager));
		}
		else{
			inputFlt = Collections.emptyList();
		}
		return inputFlt;
	}

	@Override
	public List<InputType> getSearchTypes(WordsActivity activity){
		List<InputType> result;
		if(isDictionaryMode(activity)){
			result = super.getSearchTypes(activity);
		}
		else{
			// Phrasebook mode allows only wildcard search, in an immutable single-item list.
			result = Collections.singletonList(InputType.WILDCARD);
		}
		return result;
	}

	@Override
	public void setupActionBarLogo(View bar, ActionBarActivity parent)
	{
		ActionBar ab = parent.getSupportActionBar();
		// Hides the logo, shows the full app name and clears the subtitle.
		ab.setDisplayUseLogoEnabled(false);
		ab.setTitle(parent.getString(R.string.mapp_name_full));
		ab.setSubtitle(null);
	}

	@Override
	public void createWordsMenu(WordsActivity activity, Menu menu, DictionaryManager2 dictMg, DictionaryNavigator navigator){
		// The base menu is built first. In dictionary mode, every item except history, direction
		// and favourites is then hidden.
		super.createWordsMenu(activity, menu, dictMg, navigator);
		if(isDictionaryMode(activity)){
			int itemId;
			for(int i = 0; i < menu.size(); i++){
				final MenuItem item = menu.getItem(i);
				boolean visible;
				itemId = item.getItemId();
				switch(itemId){
					case R.id.history:
					case R.id.direction:
					case R.id.favorites:
						visible = true;
						break;
					default:
						visible = false;
				}
				item.setVisible(visible);
			}
		}
	}

	public boolean hasSearchBar(ActionBarActivity activity, DictionaryManager2 mgr){
		return false;
	}

	public boolean isAnnouncementVisible(){
		return false;
	}

	public String getCatalogLabel(){
		return ResourceHelper.getString(R.string.drawer_item_catalog);
	}

	@Override
	public String localizeText(final Context ctx, final String pattern){
		Product2 app;
		// ctx must be an Activity. Without a product open the subject is built with a null product.
		if(ProblemReportMailer.shouldAttachProduct((Activity)ctx)){
			app = LaunchApplication.getCurrentProduct();
		}
		else{
			app = null;
		}
		// The ${report_subject} placeholder is filled with the mail subject before the base class
		// localizes the rest.
		return super.localizeText(ctx,
				pattern.replaceAll("\\$\\{report_subject\\}", MailHelper.getSubject(ctx, app)));
	}

	public boolean isNotDictionaryMode(WordsActivity activity){
		return !isDictionaryMode(activity);
	}

	public boolean isActionBarEnabled(){
		return true;
	}

	@Override
	public boolean isDefaultDisabled(){
		return true;
	}
	@Override
	public ViewSizing getViewSizing(View parent){
		// Example: a 1000×600 parent gives 840×420 in landscape and 840×360 in portrait; the casts
		// truncate.
		boolean isLand = parent
								 .getContext()
								 .getResources()
								 .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		int width = (int)(parent.getWidth() * 0.84);
		int height;
		if(isLand){
			height = (int)(parent.getHeight() * 0.7);
		}
		else{
			height = (int)(parent.getHeight() * 0.6);
		}
		return new ViewSizing(false, width, height);
	}

	@Override
	public String getMessageHtml(){
		Product2 app = LaunchApplication.getCurrentProduct();
		return app.getTitle("<br>");
	}

	@Override
	public void updatePhrasebookState(DictionaryManager2 dictMgr){
		super.updatePhrasebookState(dictMgr);
		// Sounds are loaded after the base update has run.
		dictMgr.loadSounds();
	}

	@Override
	public boolean isSelectable(final DictionaryManager2 dictMg, WordItem item){
		boolean visible = super.isSelectable(dictMg, item);
		// A category stays visible only if it has an article or children. Items hidden by the base
		// class stay hidden.
		if(visible && item.isCategory()){
			visible = item.hasArticle() || item.hasChildren();
		}
		return visible;
	}

	public boolean isSearchBarVisible(){
		return false;
	}

	protected boolean isAutoSelectEnabled(){
		return true;
	}

	@Override
	public boolean isFlashcardsEnabled(){
		return false;
	}

	@Override
	public boolean isSyncEnabled(){
		return false;
	}

	public ModePolicy createModePolicy(){
		// The policy applies to a words activity only while it is in dictionary mode.
		return new ActivityModePolicy(){
			@Override
			protected boolean appliesTo(WordsActivity activity){
				return PhrasebookBranding.isDictionaryMode(activity);
			}
		};
	}

	public boolean isOptionalFlagOff(){
		return true;
	}

	@Override
	public boolean isOptionalFlagOn(){
		return false;
	}

	@Override
	public boolean setupBranding(ActionBarActivity activity){
		// Every screen gets the logo. The words, translation and share screens also hide the title
		// and use the logo as the icon. Other screens get a transparent icon inset by 6 dp.
		activity.getSupportActionBar().setLogo(getLogo(activity));
		if(activity instanceof WordsActivity ||
				activity instanceof TranslationActivity ||
				activity instanceof ShareActivity){
			activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
			activity.getSupportActionBar().setIcon(getLogo(activity));
		}
		else{
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					6, metrics);
			Drawable d = activity.getResources().getDrawable(R.drawable.transparent);
			activity.getSupportActionBar().setIcon(new InsetDrawable(d, (int)px, 0, 0, 0));
		}
		return true;
	}

	public boolean isWordSearchable(WordItem word){
		return true;
	}

	@Override
	public DictionaryManager2.ProductType getProductType(Product2 product)
	{
		// Every product is reported as PHRASEBOOK, whatever is passed in.
		return DictionaryManager2.ProductType.PHRASEBOOK;
	}

	public boolean isTranslationEnabled(){
		return false;
	}

	/**
	 * The product the cached theme was built for; it is compared by reference.
	 */
	private Product2 lastLaunchApp;

	@Override
	public ThemeSelector getThemeSelector(){
		return getThemes();
	}

	@Override
	ThemeSelector getThemes(){
		ThemeSelector th;
		// The theme is rebuilt when it is missing or when the current product is a different
		// object from the last one. Otherwise the cached selector is returned.
		if(theme == null || LaunchApplication.getCurrentProduct() != lastLaunchApp){
			lastLaunchApp = LaunchApplication.getCurrentProduct();
			theme = new ThemeSelector(0,
					new ThemeSelector.ThemeEntry("default", R.string.item_standart,
							R.color.action_bar_background,
							R.color.color_theme_white)){

				@Override
				public ThemeSelector applyBackground(View view){
					final int lytId = view.getId();
					ThemeSelector th;
					// Only the view with id wvd gets the "insight_new_color" background and
					// returns this selector; other views use the base behaviour.
					if(R.id.wvd == lytId){
						Resources res = view.getContext().getResources();
						view.setBackgroundColor(
								res.getColor(ResourceHelper.getColorId("insight_new_color")));
						th = this;
					}
					else{
						th = super.applyBackground(view);
					}
					return th;
				}

			};
			theme.lock();
			th = theme;
		}
		else{
			th = theme;
		}
		return th;
	}
}
