/*
 * Publisher brand whose standard edition is simply the non-branded one. Result footers, imprint
 * text and catalog JSON change depending on isBrandedEdition. Standalone builds show the product
 * title split by newlines in the action bar. The toolbar's first child text view is set to
 * multi-line so that such a title can wrap. The app icon and a profile nav drawer are fixed.
 */
package com.evrivo.branding;

import android.content.res.Resources;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.drawer.ProfileNavHolder;
import com.evrivo.core.Dictionary;
import com.evrivo.core.LanguageSettings;
import com.evrivo.errors.TextProvider;
import com.evrivo.progress.ResultInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class StandardBranding extends PublisherBranding
{
    public boolean isStandardEdition()
    {
        return !isBrandedEdition();
    }

	@Override
	public int getProductIconRes(Resources res, String packageName, String packageClazz)
	{
		return R.drawable.icon;
	}

    @Override
    public NavDrawerController createNavHolder(MainNavDrawerActivity activity, View root)
    {
        return new ProfileNavHolder(activity, root);
    }

	@Override
	public String getResultHtml(ResultInfo info)
	{
		if(isBrandedEdition())
		{
			String footer =
					info.getEngine().getHeaderString(LanguageSettings.current().getId(), 0);
			StringBuilder builder = new StringBuilder();
			builder.append(footer);
			builder.append("<br/>");
			builder.append("© ");
			builder.append(com.evrivo.jni.engine.BrandInfo.Brand.eBrand_PONS == info.getEngine().getBrandType() ? "Globex Verlag": "Acme Labs");
			builder.append(", ");
			builder.append("2019");
			footer = builder.toString();
			return footer;
		}
		else
			return super.getResultHtml(info);
	}

	@Override
	public void setupActionBar(Dictionary currentDict, ActionBar bar, ActionBarActivity activity)
	{
		// The title goes through getActionBarTitle, so standalone builds get the product title with its
		// newline breaks.
		bar.setTitle(getActionBarTitle(currentDict, activity));
	}

	@Override
	public String getActionBarTitle(Dictionary dict, ActionBarActivity activity)
	{
		AppSettings settings = AppSettings.getInstance();
		if(settings.isStandalone())
		{
			// Title segments are joined with "\n"; this only shows as separate lines once the
			// toolbar title is multi-line.
			return LaunchApplication.getCurrentProduct().getTitle("\n");
		}

		return super.getActionBarTitle(dict, activity);
	}

	public String prepareToolbar(ActionBarActivity activity)
	{
		((TextView)((Toolbar)activity.findViewById(R.id.action_bar)).getChildAt(0)).setSingleLine(false);

		return LaunchApplication.getCurrentProduct().getTitle("\n");
	}

	@Override
	public void configureToolbar(ActionBarActivity activity)
	{
		((TextView)((Toolbar)activity.findViewById(R.id.action_bar)).getChildAt(0)).setSingleLine(false);
	}

	public String passthrough(String text)
	{
		return text;
	}

	@Override
	public String getImprintText(TextProvider textProvider)
	{
		if(!isBrandedEdition())
            return super.getImprintText(textProvider);
		else
		{
			String r = getMorphoTitle(LaunchApplication.getInstance(), textProvider);
			r += "<br/>©" + " Acme Labs, 2003-" + 2019;
			return r;
		}
	}

    @Override
	public JSONObject getCatalogJson() {

		JSONObject result = new JSONObject();
		try
		{
			// Maps the German language code to the standalone catalog page; if put throws, the
			// caught exception is printed and the empty object is returned.
			result.put(LanguageSettings.German.code, "PONS.container.standalone.html");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return result;
	}
}
