/*
 * No-op ActionBarView that ActionBarController uses on phones outside search mode, so the
 * controller can call the same methods on every screen.
 */
package com.torvibex.dictionary.fragment.search;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewStub;

import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.widget.SimpleEditText;

public class PlaceholderActionBar implements ActionBarView{
    @Override
    public void refresh() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void setSearchVisible(boolean visible) {

    }

    @Override
    public void setSearchEnabled(boolean enabled) {

    }

    @Override
    public boolean isSearchActive() {
        return false;
    }

    @Override
    public SimpleEditText getEditText() {
        // Returns null, so callers must check it before using the edit text.
        return null;
    }

    @Override
    public void setTabsVisible(boolean visible) {

    }

    /**
     * Each call creates a new ViewStub on the application context, so the view added to the
     * controller's container is a different object from any later result of getView.
     */
    @Override
    public View getView() {
        return new ViewStub(LaunchApplication.getInstance());
    }

    @Override
    public void setBackVisible(boolean enable) {

    }

    @Override
    public void setHistoryVisible(boolean enable) {

    }
}
