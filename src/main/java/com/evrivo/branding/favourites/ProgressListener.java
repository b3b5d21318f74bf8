/*
 * Callback for long-running work: repeated progress counts, then one finish flag.
 */
package com.evrivo.branding.favourites;

public interface ProgressListener {
	void onProgress(int i, int i1);

	void onFinished(boolean b);
}
