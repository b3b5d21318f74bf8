/*
 * Brand that reports phrases as hidden and gives the action bar no subtitle.
 */
package com.evrivo.branding;

import com.torvibex.ActionBarActivity;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

public class HiddenPhraseBranding extends BrandSpecs
{
	public Boolean hidesPhrases()
	{
		return Boolean.TRUE;
	}

	@Override
	public String getSubtitle(Dictionary dict, ActionBarActivity activity, WordItem item)
	{
		return null;
	}
}
