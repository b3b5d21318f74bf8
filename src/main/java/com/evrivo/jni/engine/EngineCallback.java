package com.evrivo.jni.engine;

/**
 * Polled by the engine during long operations. State -1 means started, -2 and -3 failed and
 * aborted, any other value is progress. Returning false asks the engine to stop.
 */
public interface EngineCallback {
    boolean isEngineActive(int state);
}
