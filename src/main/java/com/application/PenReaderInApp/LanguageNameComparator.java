/*
 * Orders LanguageParametersBase objects by name with String.compareTo, which is case-sensitive;
 * the constructor argument is not kept.
 */
package com.application.PenReaderInApp;

import com.input.PenNative.LanguageParametersBase;

import java.util.Comparator;

final class LanguageNameComparator implements Comparator
{
	LanguageNameComparator(languagesParametersHolderSimple enclosingList)
	{
		
	}
	
	public int compare(Object object1, Object object2) 
	{  
		// Any element of another type throws ClassCastException here.
		LanguageParametersBase obj1 = (LanguageParametersBase) object1;  
		LanguageParametersBase obj2 = (LanguageParametersBase) object2;  
		return obj1.name.compareTo(obj2.name);  
	}
}
