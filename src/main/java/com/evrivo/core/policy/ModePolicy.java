package com.evrivo.core.policy;

/**
 * Where a brand's mode applies (PhrasebookBranding.createModePolicy).
 */
public interface ModePolicy {
}
