/*
 * Click handler that flips the view's language between Chinese and Chinese Pinyin, then refreshes
 * the variant button and reloads the dictionary.
 */
package com.application.PenReaderInApp;

import android.view.View;

import com.input.PenNative.HardcodedConstants.crmLanguage;

final class LanguageToggleListener implements View.OnClickListener
{
	private PenReaderView view;
	
	LanguageToggleListener(PenReaderView enclosingView)
	{
		this.view = enclosingView;
	}
	
	public final void onClick(View v)
	{
	      if (this.view.getLanguageCode() == crmLanguage.crmLanguageChinese.getCode())
	      {
	          this.view.setLanguageCode(crmLanguage.crmLanguageChinesePinyin.getCode());
	      }
	      else if (this.view.getLanguageCode() == crmLanguage.crmLanguageChinesePinyin.getCode())
	      {
	    	  this.view.setLanguageCode(crmLanguage.crmLanguageChinese.getCode());
	      }
	      // These run for any language, so the button and dictionary are refreshed even when no
	      // switch happened.
	      this.view.updateVariantButton();              
	      this.view.loadDictionary();
	}
}
