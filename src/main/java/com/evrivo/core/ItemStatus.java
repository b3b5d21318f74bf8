package com.evrivo.core;

import java.io.Serializable;

/**
 * Flag and enabled state of a word item; followed links start from a copy of the current one.
 */
public class ItemStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean flagged;
    private boolean enabled = true;

    public ItemStatus() {
    }

    public ItemStatus(ItemStatus other) {
        flagged = other.flagged;
        enabled = other.enabled;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
