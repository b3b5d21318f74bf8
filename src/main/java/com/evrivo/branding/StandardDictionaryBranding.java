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
import com.torvibex.container.layout.LayoutUtils;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.container.navigation.NavigationTarget;
import com.torvibex.dictionary.DictionaryHolder;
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
import com.evrivo.core.Language;
import com.evrivo.core.WordItem;
import com.evrivo.core.db.WordListStore;
import com.evrivo.core.db.history.HistoryMaintenance;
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
	@Override
	public Boolean showsSearchBar()
	{
		return Boolean.TRUE;
	}

	@Override
	public int[] getMenuOptions()
	{
		return defaultOptionMarks;
	}

	@Override
	public int getIconSize(Context activity, WordItem item, BitmapFactory.Options b)
	{
		// A decoded icon exactly 16 pixels tall gets size 0. Any other height is left to the base
		// class.
		return b.outHeight == 16
					   ? 0
					   : super.getIconSize(activity, item, b);
	}

	@Override
	public int getListLimit(WordsActivity activity, InputType inputType)
	{
		// Phrasebook mode caps the list at 1000 entries; dictionary mode uses the base limit.
		return isDictionaryMode(activity)
					   ? super.getListLimit(activity, inputType)
					   : 1000;
	}


	/**
	 * Dictionary mode means the phrasebook fragment is not active in this activity.
	 */
	private static boolean isDictionaryMode(WordsActivity from)
	{
		return !WordsFragmentPhrasebook.isActive(from);
	}

	@Override
	public Drawable getLogo(ActionBarActivity activity)
	{
		// The logo is inset on the left only, by 6dp. For example, at density 2.0 that is 12 px.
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
		return isDictionaryMode(top)
					   ? new WordsFragmentDictionary()
					   : super.createWordsFragment(top, dict);
	}

	@Override
	public BrandSpecs.ActivityLaunchMode resolveLaunchMode(NavigationTarget target, Activity from, boolean modal, Class<?> to)
	{
		// `to` is checked first. When it is a WordsActivity, `from` must also be one, or the cast
		// throws ClassCastException.
		return WordsActivity.class.isAssignableFrom(to) && isDictionaryMode(((WordsActivity) from))
					   ? ActivityLaunchMode.AS_CHILD_ACTIVITY
					   : super.resolveLaunchMode(target, from, modal, to);
	}

	@Override
	public DictionaryNavigator createWordsAdapter(ActionBarActivity activity, DictionaryManager manager)
	{
		// The activity must be a WordsActivity, or the cast throws.
		return isDictionaryMode(((WordsActivity) activity))
					   ? new DictionaryNavigator(manager)
					   : new DictionaryNavigator.CatalogNavigator(manager);
	}

	@Override
	public String getSubtitleText(Resources res, InputType mode)
	{
		ListInfo listInfo = LaunchApplication.getInstance().getOrCreateSession().getDictionary().getListInfo();
		String from = listInfo.getText(listInfo.getSize(), 6);
		String to = listInfo.getText(listInfo.getSize(), 7);

		// When the from and to texts are equal, a single name is shown. Otherwise they are joined,
		// e.g. "English - German".
		if (!from.equals(to))
			return from + " - " + to;
		else
			return from;
	}

	@Override
	public String getTitle(Dictionary dict, ActionBarActivity activity)
	{
		return dict.getListInfo().getText(Language.getIdFor(activity), 3);
	}

	@Override
	public String getSubtitle(Dictionary dict, ActionBarActivity activity, WordItem item)
	{
		int langTo = Language.getIdFor(activity);
		return dict.getListInfo().getText(langTo, 7);
	}

	@Override
	public String getItemLabel(WordItem item)
	{
		// The word and its index are encoded together, so the same word at different indexes gives
		// distinct labels.
		return WordListStore.joinEncoded(new String[] { item.getWord(), String.valueOf(item.getWordIndex())});
	}

	@Override
    public Collection<? extends InputHandler> createItemAdapters(
        WordsActivity activity, DictionaryManager2 manager, DictionaryHolder dictionaryHolder)
    {
        // Phrasebook mode gets the shared empty list, with no voice or pen input. Dictionary mode
        // adds voice first, then pen.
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
	public List<InputType> getAllowedTypes(WordsActivity activity)
	{
		// Phrasebook mode accepts only wildcard input.
		return isDictionaryMode(activity) ? super.getAllowedTypes(activity) : Collections.singletonList(InputType.WILDCARD);
	}

	@Override
	public void setupToolbar(View header, ActionBarActivity activity) {
		activity.h().a(false);
		activity.h().a(activity.getString(R.string.mapp_name_full));
		activity.h().b((CharSequence) null);
	}

	@Override
	public void configureMenu(WordsActivity activity, Menu menu, DictionaryManager2 manager, DictionaryNavigator navigator)
	{
		super.configureMenu(activity, menu, manager, navigator);
		// In dictionary mode, only history, favorites and direction are visible, overriding
		// whatever the base class set. Phrasebook mode keeps the base visibility.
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

	@Override
	public boolean showsInfoPanel(ActionBarActivity activity, DictionaryManager2 manager)
	{
		return false;
	}

	@Override
	public boolean isSearchOnly()
	{
		return false;
	}

	@Override
	public String getCatalogLabel()
	{
		return ResourceHelper.getString(R.string.drawer_item_catalog);
	}

	@Override
	public String fillReportSubject(Context context, String mail)
	{
		// Tablets pass the current product to the subject builder; phones pass null. The context
		// must be an Activity for the tablet check.
		String subject = LayoutUtils.buildReportSubject(context,
				LayoutUtils.isTablet((Activity) context)
						? LaunchApplication.getCurrentProduct()
						: null);
		mail = mail.replaceAll("\\$\\{report_subject\\}", subject);
    	return super.fillReportSubject(context, mail);
	}

	@Override
	public boolean isPhrasebookActive(WordsActivity activity)
	{
		return !isDictionaryMode(activity);
	}

	@Override
	public ThemeSelector getDefaultTheme()
	{
		// Shares the cached theme from getNotesList, so repeated calls return the same instance
		// until the product changes.
		return getNotesList();
	}

	@Override
	public boolean isOptionalFlagOff()
	{
		return true;
	}

	@Override
	public boolean hasTabs()
	{
		return true;
	}

	@Override
	public BrandSpecs.ViewSizing createPopupSize(View header)
	{
		final boolean land = header.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// The popup takes 84% of the header width and 70% of its height in landscape, 60%
		// otherwise. For example, a 1000x500 header in landscape gives 840x350.
		return new ViewSizing(false, (int)(header.getWidth() * 0.84), (int)(header.getHeight() * (land ? 0.7 : 0.6)));
	}

	@Override
	public String getAboutText()
	{
		return LaunchApplication.getCurrentProduct().getTitle("<br>");
	}

	@Override
	public void initManager(DictionaryManager2 manager)
	{
		super.initManager(manager);
		// History maintenance runs only after the base initialization has finished.
		HistoryMaintenance.maintain(manager);
	}

	@Override
	public boolean acceptsWord(DictionaryManager2 manager, WordItem item)
	{
		// && binds tighter than ||. An unlinked item passes whenever the base accepts it; a linked
		// item also needs to be neither external nor local.
		return super.acceptsWord(manager, item) && (!item.isLinked() || !item.isExternal() && !item.isLocal());
	}

	@Override
	public boolean isSearchable()
	{
		return false;
	}

	@Override
	protected boolean usesNoCache()
	{
		return true;
	}

	@Override
	public boolean isFlashcardsEnabled()
	{
		return false;
	}

	@Override
	public boolean isSearchEnabled()
	{
		return true;
	}

	/**
	 * The same array instance is returned on every call, so callers must not modify it.
	 */
	private static final int[] defaultOptionMarks = new int[]{ 0, -1 };

	@Override
	public boolean isExtendedModeEnabled()
	{
		return false;
	}

	@Override
	public boolean hasDictionaryList() {
		return true;
	}

	@Override
	public SearchConfig createSearchConfig() {

		return new BaseSearchConfig()
		{
			@Override
			protected boolean isEnabledFor(WordsActivity wordsActivity)
			{
				// Search is enabled only in dictionary mode.
				return isDictionaryMode(wordsActivity);
			}
		};
	}

    @Override
    public boolean isOptionalFlagOn()
    {
        // Boolean.FALSE is unboxed, so this always returns false.
        return Boolean.FALSE;
    }

	@Override
	public boolean configureActionBar(ActionBarActivity activity)
	{
		activity.h().b(getLogo(activity));

		// Words, translation and share screens get the logo. All other activities get a
		// transparent drawable with the same 6dp left inset.
		if (activity instanceof WordsActivity
			|| (activity instanceof TranslationActivity)
			|| (activity instanceof ShareActivity))
		{
			activity.h().d(false);
			activity.h().b(true);
			activity.h().f(true);
			activity.h().a(true);
			activity.h().a(getLogo(activity));
		}
		else
		{
			InsetDrawable drawable = new InsetDrawable(
					activity.getResources().getDrawable(R.drawable.transparent),
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
							activity.getResources().getDisplayMetrics()), 0, 0, 0);
			activity.h().a(drawable);
		}

		return true;
	}

	@Override
	public boolean isPlayable(WordItem item)
	{
		return true;
	}

	@Override
	public DictionaryManager2.ProductType resolveMode(Product2 product)
	{
		// Always phrasebook, whatever the product.
		return DictionaryManager2.ProductType.PHRASEBOOK;
	}

	@Override
	public boolean isDownloadable()
	{
		return false;
	}

	@Override
	ThemeSelector getNotesList()
	{
		ThemeSelector result;
		// Products are compared by reference. The theme is rebuilt only when the current product
		// object changes or no theme exists yet.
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
					// Only the view with id wvd gets the insight color; every other view uses the
					// base background.
					if (R.id.wvd == filterSelector.getId())
					{
						filterSelector.setBackgroundColor(filterSelector.getContext().getResources().getColor(ResourceHelper.getColorResId("insight_new_color")));
						result = this;
					}
					else
					{
						result = super.applyBackground(filterSelector);
					}

					return result;
				}
			};
			// The theme is locked before it is stored and returned.
			theme.lock();
			result = theme;
		}

		return result;
	}

	private Product2 lastDictionary;
}
