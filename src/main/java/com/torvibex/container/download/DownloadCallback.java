/*
 * Callback contract for download state changes, with a broadcast action name built from the app's
 * package name.
 */
package com.torvibex.container.download;

import com.torvibex.dictionary.LaunchApplication;

public interface DownloadCallback {

    public static final String downloadAction = LaunchApplication.getInstance().getPackageName() + ".DownloadBroadcast";

    void onDownloadState(DownloadState state);
}
