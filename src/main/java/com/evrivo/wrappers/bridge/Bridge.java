package com.evrivo.wrappers.bridge;

/**
 * Bridge of a brand to an outside app; BrandSpecs.getBridgeListener names its listener, and no
 * brand enables the bridge (isBridgeEnabled).
 */
public class Bridge {
    public interface Listener {
    }
}
