package com.torvibex;

import android.content.Context;
import android.support.multidex.MultiDex;

/**
 * Installs the application's secondary dex files into the class loader of the given context.
 */
public class ContextInstaller {

	public static void install(Context context) {
		MultiDex.install(context);
	}
}
