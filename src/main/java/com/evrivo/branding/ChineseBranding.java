/*
 * Turns off Chinese: any language id that maps, after DictionaryUtils.swapByteOrder, to the
 * Chinese code is reported disabled, and all other ids defer to the base class.
 */
package com.evrivo.branding;

import com.torvibex.container.layout.DictionaryUtils;
import com.evrivo.core.LanguageSettings;

import java.util.HashSet;

public class ChineseBranding extends BrandSpecs{

	@Override
	public boolean isLanguageEnabled(int langId){
		HashSet<String> disabled = new HashSet<String>();
		disabled.add(LanguageSettings.Chinese.code);

		return disabled.contains(LanguageSettings.fromId(DictionaryUtils.swapByteOrder(langId)).code) ? false : super.isLanguageEnabled(langId);
	}
}
