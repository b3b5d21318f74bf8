package com.torvibex.container;

import com.torvibex.container.catalog.AppSettings;

/**
 * Chooses mode specific values for container and standalone builds.
 */
public class BuildMode {

    /**
     * PHRASEBOOK is never set by the constructor; pick returns -1 only for it.
     */
    private enum Mode {CONTAINER, STANDALONE, PHRASEBOOK}

    private static class InstanceHolder {
        /**
         * The holder class creates the instance on first getInstance. Class initialisation makes
         * this thread-safe, and the mode is fixed from then on.
         */
        private static final BuildMode INSTANCE = new BuildMode();
    }

    private final Mode mode;

    private BuildMode() {
        if (AppSettings.isStandaloneBuild()) {
            mode = Mode.STANDALONE;
        } else {
            mode = Mode.CONTAINER;
        }
    }

    public static BuildMode getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Pick single value by one from specified
     * @return the value for container or standalone mode and -1 for any other mode
     */
    public int pick(int container, int standalone) {
        int value;
        switch (mode) {
            default:    value = -1; break;
            case CONTAINER: value = container; break;
            case STANDALONE: value = standalone; break;
        }
        return value;
    }
}
