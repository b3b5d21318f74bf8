/*
 * Queues Snackbar callbacks and shows them one by one, with all state guarded by the instance's
 * lock. show adds a record and shows it if none is current. The Snackbar view must then call
 * onShown to start its timer, and call onDismissed once it has gone, which frees the slot for the
 * next record. The timer, posted on the main looper, calls dismiss, which only asks the callback
 * to dismiss; the record stays current until onDismissed.
 */
package com.evrivo.widget;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

/**
 * Shows one Snackbar at a time: the others wait in turn. A shown Snackbar is dismissed after its
 * duration in milliseconds (event 2); a duration of 0 or less keeps it until it is dismissed.
 */
public class SnackbarManager {

    public interface Callback {
        void show();

        void dismiss(int event);
    }

    private static final int DISMISS_EVENT_TIMEOUT = 2;

    private static SnackbarManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedList<Record> waiting = new LinkedList<Record>();
    private Record current;

    private static class Record {
        final int duration;
        final Callback callback;
        final Runnable timeout;

        Record(int duration, final Callback callback) {
            this.duration = duration;
            this.callback = callback;
            this.timeout = new Runnable() {
                @Override
                public void run() {
                    getInstance().dismiss(callback, DISMISS_EVENT_TIMEOUT);
                }
            };
        }
    }

    public static synchronized SnackbarManager getInstance() {
        if (instance == null) {
            instance = new SnackbarManager();
        }
        return instance;
    }

    public synchronized void show(int duration, Callback callback) {
        // A callback already on screen is not queued again.
        if (current != null && current.callback == callback) {
            return;
        }
        waiting.add(new Record(duration, callback));
        showNext();
    }

    public synchronized void dismiss(Callback callback, int event) {
        if (current != null && current.callback == callback) {
            // Stops the timer, but current is cleared only in onDismissed, so the next Snackbar
            // waits until this view has gone.
            handler.removeCallbacks(current.timeout);
            callback.dismiss(event);
            return;
        }
        for (Record record : waiting) {
            if (record.callback == callback) {
                waiting.remove(record);
                // Leaving the loop straight after remove keeps the iterator from being used on the
                // changed list.
                break;
            }
        }
    }

    /**
     * The Snackbar is fully shown: its time starts.
     */
    public synchronized void onShown(Callback callback) {
        if (current != null && current.callback == callback && current.duration > 0) {
            handler.postDelayed(current.timeout, current.duration);
        }
    }

    /**
     * The Snackbar has gone: the next one waiting is shown.
     */
    public synchronized void onDismissed(Callback callback) {
        if (current != null && current.callback == callback) {
            handler.removeCallbacks(current.timeout);
            current = null;
            showNext();
        }
    }

    private void showNext() {
        if (current == null && !waiting.isEmpty()) {
            current = waiting.removeFirst();
            current.callback.show();
        }
    }
}
