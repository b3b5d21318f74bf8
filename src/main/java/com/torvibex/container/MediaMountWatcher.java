/*
 * Watches for storage media being mounted, removed or unmounted. On each such event it drops
 * cached storage-volume and resolved-download data and then passes the intent action to every
 * registered listener. One shared instance owns at most one receiver on the application context,
 * installed by registerReceiver and removed by unregisterReceiver. Listeners can be added or
 * removed at any time, but they only hear events while a receiver is registered.
 */
package com.torvibex.container;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torvibex.dictionary.LaunchApplication;

import java.util.HashSet;

public class MediaMountWatcher
{
    private static MediaMountWatcher instance;

    /**
     * Creates the shared instance lazily on the first call and returns that same object
     * afterwards.
     */
    public static MediaMountWatcher getInstance()
    {
        if (instance == null)
            instance = new MediaMountWatcher();
        return instance;
    }

    /**
     * Because this is a set, adding the same listener twice registers it once, and one
     * removeListener call removes it.
     */
    private final HashSet<MediaListener> listeners = new HashSet<MediaListener>(2);
    private BroadcastReceiver receiver;

    private MediaMountWatcher()
    {
    }

    /**
     * Does nothing when no receiver is registered. Clearing the field lets a later call here, or
     * in registerReceiver, see that nothing is registered.
     */
    public void unregisterReceiver()
    {
        if (receiver != null)
        {
            LaunchApplication.getInstance().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void notifyListeners(String action)
    {
        for (MediaListener listener : listeners)
            listener.onMediaEvent(action);
    }

    public void registerReceiver()
    {
        // Drops any earlier receiver first, so repeated calls never leave two receivers each
        // handling the same broadcast.
        unregisterReceiver();

        IntentFilter filter = new IntentFilter();
        // Media broadcasts carry a file-scheme URI for the mount point, so without this data
        // scheme the filter would match none of these actions.
        filter.addDataScheme("file");
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        LaunchApplication.getInstance().registerReceiver(
            receiver = new BroadcastReceiver()
            {
                @Override public void onReceive(Context ctx, Intent intent)
                {
                    // The caches are cleared before listeners run, so a listener that queries
                    // storage or downloads sees the new media state.
                    StorageVolumes.clearCache();
                    DownloadManager.clearResolvedFiles();
                    notifyListeners(intent.getAction());
                }
            }, filter);
    }

    public void addListener(MediaListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(MediaListener listener)
    {
        listeners.remove(listener);
    }

    public interface MediaListener
    {
        void onMediaEvent(String action);
    }
}
