package com.evrivo.branding.flagtabs;

import android.view.ViewGroup;
import android.widget.TextView;

import com.torvibex.container.FontProvider;

import java.util.ArrayList;

/**
 * Tab group that also applies the configured font style to active and regular tabs
 */
public class FlagTabStyler extends TabGroup {


    public FlagTabStyler(ViewGroup container, ArrayList<TabItem> tabsDef, TabListener listener) {
        super(container, tabsDef, listener);
    }

    /**
     * Calls the base first so the view's selected flag is already updated before the matching font
     * style is chosen and applied.
     */
    @Override
    protected void setSelectedState(TextView v, boolean selected) {
        super.setSelectedState(v, selected); // selected field will be set there

        FontProvider.StyleTarget styleTarget =
                selected ?  FontProvider.StyleTarget.PEU_TAB_ACTIVE :
                FontProvider.StyleTarget.PEU_TAB_REGULAR;

        // A target with no configured style leaves the view's current font untouched.
        if (FontProvider.hasStyle(styleTarget)) {
            FontProvider.applyStyle(styleTarget, v);
        }
    }
}
