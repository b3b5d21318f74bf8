/*
 * Relays progress and finish events to the registered listeners. During a dispatch, removeListener
 * queues the listener instead of changing the list being iterated, and the queue is applied after
 * the loop. The flag starts false, so removals made before the first event are also queued until
 * an event arrives.
 */
package com.evrivo.branding.favourites;

import java.util.ArrayList;
import java.util.List;

public class FavouriteList implements ProgressListener {
	private boolean notifying;
	private final List<ProgressListener> listeners = new ArrayList<ProgressListener>();
	private final List<ProgressListener> pendingRemovals = new ArrayList<ProgressListener>();

	@Override
	public void onProgress(int i, int i1) {
		notifying = false;
		for (ProgressListener listener : listeners) {
			listener.onProgress(i, i1);
		}
		notifying = true;
		listeners.removeAll(pendingRemovals);
		pendingRemovals.clear();
	}

	public void addListener(ProgressListener listener) {
		// Re-adding a listener cancels its queued removal.
		pendingRemovals.remove(listener);
		listeners.add(listener);
	}

	@Override
	public void onFinished(boolean b) {
		notifying = false;
		for (ProgressListener listener : listeners) {
			listener.onFinished(b);
		}
		notifying = true;
		listeners.removeAll(pendingRemovals);
		pendingRemovals.clear();
	}

	public void removeListener(ProgressListener internalListenerInternal) {
		if (notifying) {
			listeners.remove(internalListenerInternal);
		} else {
			pendingRemovals.add(internalListenerInternal);
		}
	}
}
