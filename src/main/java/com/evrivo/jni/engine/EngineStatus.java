/*
 * Holds the engine result codes; only 0 counts as success, so isSuccess compares a code with
 * SUCCESS alone.
 */
package com.evrivo.jni.engine;

/**
 * Result codes of the engine calls.
 */
public final class EngineStatus {

    public static final class Result {
        public static final int SUCCESS = 0;

        private Result() {
        }

        public static boolean isSuccess(int code) {
            return code == SUCCESS;
        }
    }

    private EngineStatus() {
    }
}
