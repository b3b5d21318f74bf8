/*
 * Loads language names and codes from two string-array resources named by the parent application,
 * pairs them by index into LanguageParametersBase entries and keeps them sorted by name.
 * getLangParameterById then searches that list in order for a code.
 */
package com.application.PenReaderInApp;

import android.app.Activity;

import com.input.PenNative.IParentApplication;
import com.input.PenNative.LanguageParametersBase;

import java.util.ArrayList;
import java.util.Collections;

public class languagesParametersHolderSimple
{
	public int length = 0;
	public ArrayList languages = new ArrayList();
	
	private Activity activity = null;
	
	public languagesParametersHolderSimple(Activity act)
	{
		activity = act;
		loadLanguages();
	}
	
	private void loadLanguages()
	{
		int namesRes = ((IParentApplication)activity.getApplication()).getResource(2);
		int codesRes = ((IParentApplication)activity.getApplication()).getResource(3);
		String curName = "";
		char curCode = 0;
		 				
		String[] names = null;
		String[] codes = null;
		int i = 0;
		
		names = activity.getResources().getStringArray(namesRes);
		codes = activity.getResources().getStringArray(codesRes);
		
		// length comes from names alone, so the codes array must be at least as long.
		length = (names != null) ? names.length : 0;
		for (i = 0; i < length; i++)
		{
			curName = (names != null) ? names[i] : null;
			// Each code string must be a decimal integer; it is narrowed to char, so 65601 becomes
			// 65.
			curCode = (codes != null) ? (char) Integer.parseInt(codes[i]) : 0;	
			
			LanguageParametersBase _l = new LanguageParametersBase(curName, "", curCode);
			languages.add(_l);
		}	
		Collections.sort(languages, new LanguageNameComparator(this));
	}
	
	public LanguageParametersBase getLangParameterById(char id)
	{
		int i = 0;
		LanguageParametersBase lp = null;

		for (i = 0; i < languages.size(); i++)
		{
			if (((LanguageParametersBase)languages.get(i)).code == id)
			{
				lp = (LanguageParametersBase)languages.get(i);
				return lp;
			}
		}
		
		
		// Returns null when no entry has the given code.
		return lp;
	}
}
