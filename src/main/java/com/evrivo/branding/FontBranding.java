/*
 * Brand that styles text with bundled fonts. getHostCallbacks lazily builds one FontStyleProvider
 * and caches it in cachedStyleProvider for later calls. That provider reports five supported style
 * targets and returns @font-face CSS for article body, word item and no-match targets. It also
 * builds per-style font-family rules from an SldStyleInfo argument. Search list rows get a Burmese
 * font or DejaVu Sans depending on the item's first language. Titles come from list header strings
 * in the UI language, and the about text turns break tokens into <br>.
 */
package com.evrivo.branding;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.FontProvider;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.dictionary.fragment.toolbar.options.WordActionsController;
import com.evrivo.branding.drawer.InfoDrawerSection;
import com.evrivo.branding.flagtabs.FlagSwitchFactory;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.DictionaryNavigator;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.HistoryAdapter;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.translation.SldStyleInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;

public class FontBranding extends BrandSpecs
{
	@Override
	public int getIconSize(Context activity, WordItem item, BitmapFactory.Options a)
	{
		// An item that hides its icon gets size 0; any other item gets the platform's app icon
		// dimension in pixels.
		return item.hidesIcon()
			   ? 0
			   : activity.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
	}

	@Override
	public Drawable getLogo(ActionBarActivity activity)
	{
		TypedValue value = new TypedValue();
		// The value is resolved with references followed. A drawable is returned only when its
		// data is non-zero; otherwise the result is null and no logo is set.
		activity.getResources().getValue(R.drawable.action_bar_logo, value, true);
		if(value.data != 0)
			return activity.getResources().getDrawable(value.resourceId);

		return null;
	}

	@Override
	public NavDrawerController createNavHolder(MainNavDrawerActivity activity, View root)
	{
		return new InfoDrawerSection(activity, root);
	}

	@Override
	public String getActionBarTitle(Dictionary dict, ActionBarActivity activity)
	{
		// Header string type 3 in the UI language is used as the title; getSubtitle uses type 4 in
		// the same language.
		return dict.getCurrentListInfo().getHeaderString(LanguageSettings.getUiLanguageId(activity), 3);
	}

	@Override
	public String getSubtitle(Dictionary dict, ActionBarActivity activity, WordItem item)
	{
		int langFrom = LanguageSettings.getUiLanguageId(activity);
		return dict.getCurrentListInfo().getHeaderString(langFrom, 4);
	}

	@Override
	public void createWordsMenu(WordsActivity activity, Menu menu, DictionaryManager2 manager, DictionaryNavigator navigator)
	{
		// Runs after the base class has filled the menu, so the loop sees its items.
		super.createWordsMenu(activity, menu, manager, navigator);
		if(showsDirection(activity))
		{
			for(int i = 0; i < menu.size(); i++)
			{
				final MenuItem item = menu.getItem(i);
				if(R.id.direction == item.getItemId())
				{
					FlagSwitchFactory factory = createIconProvider();
					// A single & does not short-circuit, so both canUseNotes and usesRegularStyle
					// are evaluated. The direction item is visible only when both are true.
					item.setVisible(WordActionsController.canUseNotes(activity, navigator.getCurrentDictionary(), manager) & factory.usesRegularStyle());
				}
			}
		}
	}

	@Override
	public void bindSearchItem(ItemViewHolder holder, WordItem item, HistoryAdapter adapter)
	{
		super.bindSearchItem(holder, item, adapter);
		// Both branches set a typeface, so a reused holder never keeps the font from a previous
		// row.
		if(item.getLangPair().getFirst() == LanguageSettings.Burmese)
			holder.textView.setTypeface(FontStyleProvider.WinInnwaFont.font.getTypeface());
		else
			holder.textView.setTypeface(FontStyleProvider.DEJAVU_SANS.getTypeface());
	}

	public boolean isDefault()
	{
		return false;
	}

	public String getCatalogLabel()
	{
		return ResourceHelper.getString(R.string.drawer_item_catalog);
	}

	@Override
	public String getMessageHtml()
	{
		// The dollar signs are escaped because replaceAll takes a regex; for example
		// "A$BREAK_LINE$B" becomes "A<br>B".
		return AppSettings.getInstance().getAboutTemplate().replaceAll("\\$BREAK_LINE\\$", "<br>");
	}

	public boolean isSearchEnabled()
	{
		return true;
	}

	@Override
	public FontProvider getHostCallbacks()
	{
		FontProvider result;
		// The first call creates the provider and stores it, and every later call returns that
		// same instance.
		if (cachedStyleProvider == null)
		{
			result = cachedStyleProvider = new FontStyleProvider();
		}
		else
		{
			result = cachedStyleProvider;
		}
		return result;
	}

	private static class FontStyleProvider extends FontProvider
	{
		/**
		 * hasStyleImpl returns false for any target not listed here.
		 */
		private final HashSet<StyleTarget> supportedStyles = new HashSet<StyleTarget>(Arrays.asList(
				StyleTarget.ARTICLE_BODY,
				StyleTarget.WORDS_INPUT,
				StyleTarget.WORD_ITEM,
				StyleTarget.NO_MATCH,
				StyleTarget.ARTICLE_STYLE_INFO));


		@Override
		protected void setupImpl(Context context)
		{
			//no-op
		}

		@Override
		protected void applyStyleImpl(StyleTarget target, TextView textView, Object... args)
		{
			//no-op
		}

		@Override
		protected boolean isEnabledImpl()
		{
			return true;
		}

		@Override
		public boolean hasStyleImpl(StyleTarget target, Object... args)
		{
			return supportedStyles.contains(target);
		}

		@Override
		public String getStyleTextImpl(StyleTarget target, Object... args)
		{
			// WORDS_INPUT and ARTICLE_STYLE_INFO count as supported targets, but they get an empty
			// string here. Only the three listed targets receive the five font faces.
			return (target.matchesAny(StyleTarget.ARTICLE_BODY, StyleTarget.WORD_ITEM, StyleTarget.NO_MATCH))
				   ? buildFontFaceCss(KrutiDevFont.font, WinInnwaFont.font, MyriadProCondFont.font, DEJAVU_SANS, AUGEAN)
				   : "";
		}

		@Override
		public boolean isReadyImpl()
		{
			return true;
		}

		@Override
		public String getStyleValueImpl(StyleTarget target, Object... args)
		{
			String style = "";
			if (target.matchesAny(StyleTarget.ARTICLE_BODY))
			{
				// DejaVu Sans comes first in the list, followed by the three bundled families and
				// 'normal'.
				style = "body{font-family:'" + DEJAVU_SANS.family + "','Win Innwa','Myriad Pro Cond','Kruti Dev 010',normal;}";
			}
			else if (target.matchesAny(StyleTarget.ARTICLE_STYLE_INFO))
			{
				// For this target args[0] must be an SldStyleInfo; a missing or different argument
				// throws.
				SldStyleInfo styleInfo = (SldStyleInfo) args[0];
				// Example: a Kruti Dev style with weight "700" and italic set gives
				// "font-family:'Kruti Dev 010';font-weight:700;font-style:italic;". Font names
				// outside the three handled ones give "".
				if (SldStyleInfo.FontName.eFontName_Kruti_Dev.equals(styleInfo.getFontName()))
				{
					style += "font-family:'Kruti Dev 010';";
					style += "normal".equals(styleInfo.getFontWeight()) ? "" : "font-weight:" + styleInfo.getFontWeight() + ";";
					style += styleInfo.isItalic() ? "font-style:italic;" : "";
				}
				else if (SldStyleInfo.FontName.eFontName_Win_Innwa.equals(styleInfo.getFontName()))
				{
					style += "font-family:'Win Innwa';";
					style += "normal".equals(styleInfo.getFontWeight()) ? "" : "font-weight:" + styleInfo.getFontWeight() + ";";
					style += styleInfo.isItalic() ? "font-style:italic;" : "";
				}
				else if (SldStyleInfo.FontName.eFontName_Myriad_Pro_Cond.equals(styleInfo.getFontName()))
				{
					style += "font-family:'Myriad Pro Cond';";
					style += "normal".equals(styleInfo.getFontWeight()) ? "" : "font-weight:" + styleInfo.getFontWeight() + ";";
					style += styleInfo.isItalic() ? "font-style:italic;" : "";
				}
			}

			return style;
		}

		//Each font face sits in its own holder interface, so it is created only when first used

		private interface WinInnwaFont
		{
			FontFace font = new FontFace("Win Innwa", "normal", "700", "normal", "win-innwa.ttf");
		}

		private interface KrutiDevFont
		{
			FontFace font = new FontFace("Kruti Dev 010", "normal", "700", "normal", "kruti-dev-010.ttf");
		}

		private interface MyriadProCondFont
		{
			FontFace font = new FontFace("Myriad Pro Cond", "normal", "700", "normal", "Myriad_Pro_Cond.otf");
		}
	}

	@Override
	public void setLanguages(LinkedList<String> language_codes)
	{
		// Mutates the caller's list; LinkedList.remove(Object) drops only the first "en" entry.
		language_codes.remove("en");
	}

	/**
	 * Holds the provider once getHostCallbacks has created it; null until the first call.
	 */
	private FontProvider cachedStyleProvider;
}
