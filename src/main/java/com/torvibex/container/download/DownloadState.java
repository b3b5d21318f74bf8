/*
 * Snapshot of one download event, holding the catalog item, status and event type. It is built
 * either from a live DownloadTask or from a received Bundle, and both constructors reject any
 * missing field. A one-shot flag lets only the first consumer act on the event.
 */
package com.torvibex.container.download;

import android.os.Bundle;

import com.torvibex.container.catalog.CatalogItem;

import shdd.android.components.httpdownloader.DownloadTask;
import shdd.android.components.httpdownloader.DownloadStatus;
import shdd.android.components.httpdownloader.DownloadListener.EventType;

public class DownloadState {

    /**
     * Built fresh from the task in the first constructor; the second constructor reuses the
     * received Bundle as is.
     */
    private Bundle bundle;
    public final CatalogItem base;
    public final DownloadStatus status;
    public final EventType type;
    private boolean handled;

    public DownloadState(DownloadTask downloader, EventType type) {
        // Expects the request extras to hold a CatalogItem under "base". A missing entry ends in
        // checkNotNull's NullPointerException, and a wrong type throws ClassCastException.
        base = ((CatalogItem) downloader.request.extras.get("base"));
        status = downloader.status;
        this.type = type;

        checkNotNull();

        saveToBundle();
    }

    public DownloadState(Bundle bundle) {
        // An empty Bundle is rejected with IllegalArgumentException before any key is read.
        if (bundle.isEmpty())
            throw new IllegalArgumentException("Bundle is empty");

        base = (CatalogItem) bundle.getSerializable("base");
        status = (DownloadStatus) bundle.getSerializable("status");
        type = (EventType) bundle.getSerializable("type");

        this.bundle = bundle;

        checkNotNull();
    }

    private void checkNotNull() {
        for (Object o : new Object[]{base, status, type})
            if (o == null)
                throw new NullPointerException();
    }

    private void saveToBundle() {
        bundle = new Bundle();
        bundle.putSerializable("base", base);
        bundle.putSerializable("status", status);
        bundle.putSerializable("type", type);
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Returns true to the first caller only and false to every later one, so an event is handled
     * once.
     */
    public boolean claimOnce() {
        boolean result = !handled;
        if (result)
            handled = true;
        return result;
    }
}
