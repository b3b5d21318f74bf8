/*
 * Brand that switches between dictionary mode and phrasebook mode for each WordsActivity.
 * isDictionaryMode is true when no phrasebook is shown. That flag chooses the words fragment,
 * navigator, launch mode, search sources, search types, list limit, menu items and search config.
 * Every product is reported as a phrasebook. getThemes builds one locked ThemeSelector for the
 * current product and reuses it until a different product instance is current; getDefaultTheme
 * returns it. Action bars get an inset logo, header-string titles and multi-line search hints
 * built from list headers.
 */
package com.evrivo.branding;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.ThemeSelector;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.MailHelper;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.DictionaryStore;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.ShareActivity;
import com.torvibex.dictionary.TranslationActivity;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.dictionary.WordsFragment;
import com.torvibex.dictionary.WordsFragmentDictionary;
import com.torvibex.dictionary.WordsFragmentPhrasebook;
import com.evrivo.branding.drawer.PhrasebookNavHolder;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.DictionaryNavigator;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.db.WordListStore;
import com.evrivo.core.db.HistoryStore;
import com.evrivo.core.search.BaseSearchConfig;
import com.evrivo.core.search.SearchConfig;
import com.evrivo.input.InputType;
import com.evrivo.input.handler.InputHandler;
import com.evrivo.input.handler.PenReaderInputHandler;
import com.evrivo.input.handler.VoiceInputHandler;
import com.evrivo.wrappers.engine.ListInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class StandardDictionaryBranding extends BrandSpecs
{
	public Boolean showsSearchBar()
	{
		return Boolean.TRUE;
	}

	@Override
	public int[] getStyleIndices()
	{
		// Returns the shared static array {0, -1}, so every caller sees the same instance.
		return defaultOptionMarks;
	}

	@Override
	public int getIconSize(Context activity, WordItem item, BitmapFactory.Options b)
	{
		// An icon whose decoded bitmap height is exactly 16 gets size 0; any other icon uses the
		// base size.
		return b.outHeight == 16
					   ? 0
					   : super.getIconSize(activity, item, b);
	}

	@Override
	public int getListLimit(WordsActivity activity, InputType inputType)
	{
		// Phrasebook mode caps the list at 1000 entries; dictionary mode keeps the base limit.
		return isDictionaryMode(activity)
					   ? super.getListLimit(activity, inputType)
					   : 1000;
	}


	private static boolean isDictionaryMode(WordsActivity from)
	{
		// Dictionary mode is defined as the phrasebook not being shown in that activity.
		return !WordsFragmentPhrasebook.isPhrasebookShown(from);
	}

	@Override
	public Drawable getLogo(ActionBarActivity activity)
	{
		// The logo is inset 6dp on its left side only; at a display density of 2.0 that is 12
		// pixels.
		InsetDrawable drawable = new InsetDrawable(
				activity.getResources().getDrawable(R.drawable.action_bar_logo),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
						activity.getResources().getDisplayMetrics()), 0, 0, 0);
		return drawable;
	}


	@Override
	public NavDrawerController createNavHolder(MainNavDrawerActivity activity, View root)
	{
		return new PhrasebookNavHolder(activity, root);
	}

	@Override
	public WordsFragment createWordsFragment(WordsActivity top, Dictionary dict)
	{
		// Dictionary mode uses a WordsFragmentDictionary, while phrasebook mode leaves fragment
		// creation to the base class.
		return isDictionaryMode(top)
					   ? new WordsFragmentDictionary()
					   : super.createWordsFragment(top, dict);
	}

	@Override
	public BrandSpecs.ActivityLaunchMode resolveLaunchMode(ProductType target, Activity from, boolean modal, Class<?> to)
	{
		// The cast runs only when the target class is a WordsActivity, and then the source
		// activity must also be a WordsActivity. In dictionary mode such targets open as child
		// activities.
		return WordsActivity.class.isAssignableFrom(to) && isDictionaryMode(((WordsActivity) from))
					   ? ActivityLaunchMode.AS_CHILD_ACTIVITY
					   : super.resolveLaunchMode(target, from, modal, to);
	}

	@Override
	public DictionaryNavigator createNavigator(ActionBarActivity activity, DictionaryManager manager)
	{
		// Callers must pass a WordsActivity. Phrasebook mode gets the catalog navigator, and
		// dictionary mode gets a plain DictionaryNavigator.
		return isDictionaryMode(((WordsActivity) activity))
					   ? new DictionaryNavigator(manager)
					   : new DictionaryNavigator.CatalogNavigator(manager);
	}

	@Override
	public String getSearchHint(Resources res, InputType mode)
	{
		ListInfo listInfo = LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary().getCurrentListInfo();
		// Header strings 6 and 7 are read from the current dictionary's list. Different values
		// give "A - B", and equal values give just "A".
		String from = listInfo.getHeaderString(listInfo.getLanguageFrom(), 6);
		String to = listInfo.getHeaderString(listInfo.getLanguageFrom(), 7);

		if (!from.equals(to))
			return from + " - " + to;
		else
			return from;
	}

	@Override
	public String getActionBarTitle(Dictionary dict, ActionBarActivity activity)
	{
		return dict.getCurrentListInfo().getHeaderString(LanguageSettings.getUiLanguageId(activity), 3);
	}

	@Override
	public String getSubtitle(Dictionary dict, ActionBarActivity activity, WordItem item)
	{
		int langTo = LanguageSettings.getUiLanguageId(activity);
		// Header string type 7 in the UI language; the title uses type 3.
		return dict.getCurrentListInfo().getHeaderString(langTo, 7);
	}

	@Override
	public String getWordText(WordItem item)
	{
		// Joining the word with its index makes the same word text at different indices produce
		// different strings.
		return WordListStore.joinEncoded(new String[] { item.getWord(), String.valueOf(item.getWordIndex())});
	}

	@Override
    public Collection<? extends InputHandler> createSearchSources(
        WordsActivity activity, DictionaryManager2 manager, DictionaryStore dictionaryHolder)
    {
        // Phrasebook mode returns an immutable empty list, and dictionary mode returns voice input
        // then the pen reader.
        Collection<? extends InputHandler> handlers = Collections.emptyList();

        if (isDictionaryMode(activity))
        {
            final LinkedList<InputHandler> list = new LinkedList<InputHandler>();
            handlers = list;

	        list.add(new VoiceInputHandler(activity, manager));
            list.add(new PenReaderInputHandler(dictionaryHolder, activity, manager));
        }

        return handlers;
    }

	@Override
	public List<InputType> getSearchTypes(WordsActivity activity)
	{
		// Phrasebook search offers only wildcard input.
		return isDictionaryMode(activity) ? super.getSearchTypes(activity) : Collections.singletonList(InputType.WILDCARD);
	}

	@Override
	public void setupActionBarLogo(View header, ActionBarActivity activity) {
		// Hides the logo, shows the full app name as the title and clears any subtitle.
		activity.getSupportActionBar().setDisplayUseLogoEnabled(false);
		activity.getSupportActionBar().setTitle(activity.getString(R.string.mapp_name_full));
		activity.getSupportActionBar().setSubtitle(null);
	}

	@Override
	public void createWordsMenu(WordsActivity activity, Menu menu, DictionaryManager2 manager, DictionaryNavigator navigator)
	{
		super.createWordsMenu(activity, menu, manager, navigator);
		// In dictionary mode only history, favorites and direction stay visible, and every other
		// item is hidden, including items the base class showed. Phrasebook mode keeps the base
		// menu unchanged.
		if(isDictionaryMode(activity))
			for(int i = 0; i < menu.size(); i++)
			{
				final MenuItem item = menu.getItem(i);
				switch (item.getItemId())
				{
					case R.id.history:
					case R.id.favorites:
					case R.id.direction:
						item.setVisible(true);
						break;
					default:
						item.setVisible(false);
						break;
				}
			}
	}

	public boolean showsInfoPanel(ActionBarActivity activity, DictionaryManager2 manager)
	{
		return false;
	}

	@Override
	public boolean isSearchOnly()
	{
		return false;
	}

	public String getCatalogLabel()
	{
		return ResourceHelper.getString(R.string.drawer_item_catalog);
	}

	@Override
	public String localizeText(Context context, String mail)
	{
		// Tablets pass the current product to the subject builder; phones pass null.
		String subject = MailHelper.getSubject(context,
				DeviceUtils.isTablet()
						? LaunchApplication.getCurrentProduct()
						: null);
		// Every ${report_subject} placeholder is replaced before the base class localizes the mail
		// text.
		mail = mail.replaceAll("\\$\\{report_subject\\}", subject);
    	return super.localizeText(context, mail);
	}

	public boolean isPhrasebookActive(WordsActivity activity)
	{
		return !isDictionaryMode(activity);
	}

	@Override
	public ThemeSelector getDefaultTheme()
	{
		// Shares the cached theme from getThemes, so repeated calls return the same instance
		// until the product changes.
		return getThemes();
	}

	public boolean isOptionalFlagOff()
	{
		return true;
	}

	public boolean hasTabs()
	{
		return true;
	}

	@Override
	public BrandSpecs.ViewSizing getViewSizing(View header)
	{
		final boolean land = header.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Example: a 1000x500 header in landscape gives 840 by 350; in portrait it gives 840 by
		// 300.
		return new ViewSizing(false, (int)(header.getWidth() * 0.84), (int)(header.getHeight() * (land ? 0.7 : 0.6)));
	}

	@Override
	public String getMessageHtml()
	{
		// The product title's segments are joined with <br> for HTML display.
		return LaunchApplication.getCurrentProduct().getTitle("<br>");
	}

	@Override
	public void updatePhrasebookState(DictionaryManager2 manager)
	{
		super.updatePhrasebookState(manager);
		// Runs after the base update, so the history cache is refreshed from the manager's current
		// dictionaries.
		HistoryStore.refreshCache(LaunchApplication.getInstance(), manager.getDictionaries(), false);
	}

	@Override
	public boolean isSelectable(DictionaryManager2 manager, WordItem item)
	{
		// By operator precedence, an unlinked item passes this extra test. A linked item passes
		// only when it is neither external nor local, and the base test must hold as well.
		return super.isSelectable(manager, item) && (!item.isLinked() || !item.isExternal() && !item.isLocal());
	}

	@Override
	public boolean isSearchable()
	{
		return false;
	}

	protected boolean usesNoCache()
	{
		return true;
	}

	@Override
	public boolean isFlashcardsEnabled()
	{
		return false;
	}

	public boolean isSearchEnabled()
	{
		return true;
	}

	/**
	 * Shared by every instance and every getStyleIndices call.
	 */
	private static final int[] defaultOptionMarks = new int[]{ 0, -1 };

	public boolean isExtendedModeEnabled()
	{
		return false;
	}

	public boolean hasDictionaryList() {
		return true;
	}

	public SearchConfig createSearchConfig() {

		// Search config is enabled only in dictionary mode.
		return new BaseSearchConfig()
		{
			@Override
			protected boolean isEnabledFor(WordsActivity wordsActivity)
			{
				return isDictionaryMode(wordsActivity);
			}
		};
	}

    @Override
    public boolean isOptionalFlagOn()
    {
        // The Boolean.FALSE constant is auto-unboxed to false.
        return Boolean.FALSE;
    }

	@Override
	public boolean setupBranding(ActionBarActivity activity)
	{
		// The logo is set for every activity. Words, translation and share screens also hide the
		// title and show the logo as a home icon.
		activity.getSupportActionBar().setLogo(getLogo(activity));

		if (activity instanceof WordsActivity
			|| (activity instanceof TranslationActivity)
			|| (activity instanceof ShareActivity))
		{
			activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
			activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
			activity.getSupportActionBar().setHomeButtonEnabled(true);
			activity.getSupportActionBar().setDisplayUseLogoEnabled(true);
			activity.getSupportActionBar().setIcon(getLogo(activity));
		}
		else
		{
			// Other activities get a transparent icon inset 6dp, matching the logo's inset.
			InsetDrawable drawable = new InsetDrawable(
					activity.getResources().getDrawable(R.drawable.transparent),
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
							activity.getResources().getDisplayMetrics()), 0, 0, 0);
			activity.getSupportActionBar().setIcon(drawable);
		}

		return true;
	}

	public boolean isPlayable(WordItem item)
	{
		return true;
	}

	@Override
	public DictionaryManager2.ProductType getProductType(Product2 product)
	{
		// Every product is reported as a phrasebook, whatever its id.
		return DictionaryManager2.ProductType.PHRASEBOOK;
	}

	public boolean isDownloadable()
	{
		return false;
	}

	@Override
	ThemeSelector getThemes()
	{
		ThemeSelector result;
		// The cache is hit only when the current product is the same instance as lastDictionary
		// (== compares references, not ids). An equal but different product object triggers a
		// rebuild.
		if (theme != null && LaunchApplication.getCurrentProduct() == lastDictionary)
		{
			result = theme;
		}
		else
		{
			lastDictionary = LaunchApplication.getCurrentProduct();

			theme = new ThemeSelector(0,
					new ThemeSelector.ThemeEntry(
							"default",
							R.string.item_standart,
							R.color.action_bar_background,
							R.color.color_theme_white)) {
				@Override
				public ThemeSelector applyBackground(View filterSelector)
				{
					ThemeSelector result;
					// The view with id wvd gets the insight_new_color background and returns this
					// selector; any other view uses the base background.
					if (R.id.wvd == filterSelector.getId())
					{
						filterSelector.setBackgroundColor(filterSelector.getContext().getResources().getColor(ResourceHelper.getColorId("insight_new_color")));
						result = this;
					}
					else
					{
						result = super.applyBackground(filterSelector);
					}

					return result;
				}
			};
			theme.lock();
			result = theme;
		}

		return result;
	}

	/**
	 * The product instance for which the cached theme was built.
	 */
	private Product2 lastDictionary;
}
