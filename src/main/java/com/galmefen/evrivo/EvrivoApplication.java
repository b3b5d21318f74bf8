/*
 * Sets up process-wide state at startup: turns debug flags off, installs an error filter in
 * d_2.a_4, then initializes the manager registry. The filter drops I/O errors, interruptions and
 * the two null-callable messages. It rethrows other null-pointer, illegal-argument and
 * illegal-state errors, and logs everything else as a warning.
 */
package com.galmefen.evrivo;

import android.app.Application;
import android.util.Log;

import app.modules.common.debug.DebugFlags;
import app.modules.managers.ManagerRegistry;
import app.modules.managers.errors.InitializationException;

import f.a.v.d_2;
import f.a.w.c_2;
import f.a.w.e_2;

import java.io.IOException;

public final class EvrivoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DebugFlags.enabled.set(false);
        // Global handler for errors that RxJava could not deliver to a subscriber
        d_2.a_4 = cause -> {
            // Errors of type e_2 or c_2 are unwrapped only once, so the checks below test their
            // direct cause.
            if (cause instanceof e_2 || cause instanceof c_2) {
                cause = cause.getCause();
            }
            if (cause instanceof IOException) {
                return;
            }
            if (cause instanceof InterruptedException) {
                return;
            }
            if (cause instanceof NullPointerException) {
                // The messages must match exactly; any other NullPointerException text is
                // rethrown.
                if (!"The callable returned a null value".equals(cause.getMessage())
                        && !"Callable returned null".equals(cause.getMessage())) {
                    throw (NullPointerException)cause;
                }
                return;
            }
            if (cause instanceof IllegalArgumentException) {
                throw (IllegalArgumentException)cause;
            }
            if (cause instanceof IllegalStateException) {
                throw (IllegalStateException)cause;
            }
            Log.w("Evrivo rx exception", "Undeliverable exception received, not sure what to do", cause);
        };
        try {
            // An InitializationException is only printed, so onCreate still returns normally.
            ManagerRegistry.init(this);
        }
        catch (InitializationException b) {
            b.printStackTrace();
        }
    }
}
