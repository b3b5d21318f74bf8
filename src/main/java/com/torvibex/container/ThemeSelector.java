/*
 * Holds a fixed set of named colour themes and the one currently selected, which is persisted in
 * the Themes preferences under the key "t". The constructor restores the saved choice.
 * showThemeChooser lets the user replace it, and the apply methods paint views and the action bar
 * from it. The forced applyBackground overload obeys the lock set by lock() unless force is
 * passed.
 */
package com.torvibex.container;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.dictionary.LaunchApplication;

import java.util.Arrays;

public class ThemeSelector {

    private final ThemeEntry[] themes;
    private ThemeEntry selectedTheme;
    private boolean locked;

    /**
     * Reads themes[defaultTheme] for the default name, so it throws if themes is empty or
     * defaultTheme is out of range. A saved name that matches no current theme falls back to that
     * same default entry.
     */
    public ThemeSelector(int defaultTheme, ThemeEntry... themes) {
        this.themes = themes;
        final String saved = PrefsFile.Themes.getPreferences().getString("t", themes[defaultTheme].name);
        for (ThemeEntry theme : themes) {
            if (theme.name.equals(saved)) {
                selectedTheme = theme;
                break;
            }
        }
        if (selectedTheme == null) {
            selectedTheme = themes[defaultTheme];
        }
    }

    private int getSelectedColor() {
        return selectedTheme.styleColor;
    }

    /**
     * Themes are identified by name alone: equals and hashCode ignore the colour fields, and
     * toString gives the text listed in the chooser.
     */
    public static class ThemeEntry {
        final String name;
        final int colorRes, textColorRes;

        public ThemeEntry(String name, int colorRes, int textColorRes, int styleColor) {
            this.name = name;
            this.colorRes = colorRes;
            this.textColorRes = textColorRes;
            this.styleColor = styleColor;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ThemeEntry && ((ThemeEntry) o).name.equals(name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return ResourceHelper.getString(colorRes);
        }

        public final int styleColor;
    }

    public int count() {
        return themes.length;
    }

    /**
     * Paints the view with getColorRes, which is the entry's textColorRes, rather than its style
     * colour.
     */
    public ThemeSelector applyBackground(View target) {
        target.setBackgroundColor(target.getContext().getResources().getColor(getColorRes()));
        return this;
    }

    public ThemeSelector applyToActionBar(ActionBarActivity activity) {
        final ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(getColorRes())));

        // The title option is set to its opposite and then back, so its final value is unchanged.
        final boolean showTitle = (actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0;
        actionBar.setDisplayShowTitleEnabled(!showTitle);
        actionBar.setDisplayShowTitleEnabled(showTitle);

        return this;
    }

    /**
     * After lock() this does nothing unless force is true. ListViews also get the colour as their
     * cache colour hint, which they use while scrolling.
     */
    public ThemeSelector applyBackground(boolean force, View child) {
        if (locked && !force) return this;
        child.setBackgroundColor(child.getContext().getResources().getColor(getSelectedColor()));
        if (child instanceof ListView) {
            ((ListView) child).setCacheColorHint(LaunchApplication.getInstance().getResources().getColor(getSelectedColor()));
        }
        return this;
    }

    /** Lets the user pick a theme; the choice is kept under "t" and then onChosen runs. */
    public void showThemeChooser(ActionBarActivity activity, final Runnable onChosen) {
        final String[] names = new String[themes.length];
        for (int i = 0; i < themes.length; i++) {
            names[i] = themes[i].toString();
        }
        // The current theme is pre-checked through indexOf, which matches by name. A tap stores
        // the choice with apply, which writes asynchronously, then closes the dialog and only then
        // runs onChosen.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.settings_themes_title)
                .setSingleChoiceItems(names, Arrays.asList(themes).indexOf(selectedTheme), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedTheme = themes[which];
                        PrefsFile.Themes.getPreferences().edit().putString("t", selectedTheme.name).apply();
                        dialog.dismiss();
                        onChosen.run();
                    }
                })
                .show();
    }

    public ThemeEntry getTheme() {
        return selectedTheme;
    }

    public void runWhenReady(ActionBarActivity activity, Runnable runnable) {
    }

    public int getColorRes() {
        return selectedTheme.textColorRes;
    }

    /**
     * One-way: nothing in this class clears the lock once it is set.
     */
    public void lock() {
        locked = true;
    }

}
