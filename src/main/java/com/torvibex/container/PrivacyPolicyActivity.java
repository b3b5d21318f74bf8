package com.torvibex.container;

import com.evrivo.branding.BrandSpecs;

/**
 * The privacy policy at the brand's address.
 */
public class PrivacyPolicyActivity extends HelpActivity {

    @Override
    protected String getUrl() {
        return BrandSpecs.getInstance().getPrivacyUrl();
    }
}
