/*
 * Toolbar variant with a two-language indicator. It fills three text views from the current
 * dictionary's direction and shows or hides their container by the controller's language-switch
 * visibility. A tap on that container moves the controller's selected language to the next entry
 * in its list and reports that language's id to the controller's selection listener. Visibility
 * callbacks go to applyVisibility, background colors come from resolveColor with theme attributes
 * and color resources, and menu creation keeps references to the select-all and delete-selected
 * items.
 */
package com.galmefen.toolbar_manager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import d.z.b;

import app.core.dictionary.Dictionary;
import app.core.dictionary.DictionaryAndDirection;
import app.core.dictionary.DictionaryManagerHolder;
import app.core.res.AttrIds;
import app.core.res.ColorIds;
import app.core.res.MenuIds;
import app.core.res.ViewIds;
import app.core.toolbar.BaseToolbar;
import app.core.toolbar.ToolbarController;
import app.core.toolbar.ToolbarLanguage;

import java.util.ArrayList;
import java.util.Collection;

public class ParagonToolbarBilingual extends BaseToolbar {

    /**
     * Set from languageFrom, while secondLanguageText and secondLanguageLabel both get the same
     * text derived from languageTo.
     */
    public TextView firstLanguageText;

    public TextView secondLanguageText;

    public TextView secondLanguageLabel;

    /**
     * Compared by identity in onClick to detect taps. It is hidden with GONE rather than
     * INVISIBLE, so it takes no space when the switch is off.
     */
    public LinearLayout bilingualContainer;

    public ParagonToolbarBilingual(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onVisibilityStateChanged(boolean visible) {
        applyVisibility(visible, false);
    }

    @Override
    public void onLanguagesChanged(Collection<ToolbarLanguage> mode) {
        updateLanguageTexts();
    }

    @Override
    public void onToolbarVisibilityChanged(int visibility) {
        super.onToolbarVisibilityChanged(visibility);
        // Passes true as the second argument where onVisibilityStateChanged passes false; what the
        // flag changes is decided inside applyVisibility.
        applyVisibility(visibility == View.VISIBLE, true);
    }

    @Override
    public void refresh() {
        super.refresh();
        // controller may still be null here, and updateLanguageTexts casts and dereferences it
        // without a check.
        if (null != controller) {
            updateLanguageTexts();
        }
    }

    @Override
    public void onLanguageSwitchVisibilityChanged(int visibility) {
        bilingualContainer.setVisibility((visibility == View.VISIBLE) ? View.VISIBLE : View.GONE);
    }

    public final void updateLanguageTexts() {
        boolean languageSwitchVisible = ((ToolbarController) controller).languageSwitchVisibility == View.VISIBLE;
        bilingualContainer.setVisibility(languageSwitchVisible ? View.VISIBLE : View.GONE);
        // With no current dictionary the method returns after updating only the container, so the
        // text views keep whatever they showed before.
        DictionaryAndDirection dictionaryWrapper = DictionaryManagerHolder.getManager().getCurrentDictionary();
        if (null == dictionaryWrapper) {
            return;
        }
        Dictionary.Direction info = dictionaryWrapper.direction;
        String first = b.H(getContext(), info.languageFrom);
        String second = b.H(getContext(), info.languageTo);
        firstLanguageText.setText(first);
        secondLanguageText.setText(second);
        secondLanguageLabel.setText(second);
    }

    @Override
    public int getToolbarBackgroundColor() {
        // When showBackground is false it returns 0, which as an ARGB color is fully transparent.
        return ((ToolbarController) controller).showBackground ? resolveColor(AttrIds.colorPrimary, ColorIds.toolbar_manager_background_color) : 0;
    }

    @Override
    public int getSelectionModeToolbarBackgroundColor() {
        return resolveColor(AttrIds.selectionModeToolbarBackgroundColor, ColorIds.toolbar_manager_selection_mode_background_color);
    }

    @Override
    public int getSelectionModeToolbarTitleColor() {
        return resolveColor(AttrIds.selectionModeToolbarTitleColor, ColorIds.toolbar_manager_selection_mode_title_color);
    }

    @Override
    public boolean onCreateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuIds.toolbar_menu, menu);
        selectAllItem = menu.findItem(ViewIds.toolbar_select_all_action);
        deleteSelectedItem = menu.findItem(ViewIds.toolbar_delete_selected_action);
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == bilingualContainer) {
            ToolbarController intentor = (ToolbarController) controller;
            ArrayList<ToolbarLanguage> languages = (ArrayList<ToolbarLanguage>) intentor.languageList.items;
            // Switches to the next language, wrapping around to the first one
            ToolbarLanguage current;
            if (languages == null) {
                current = null;
            } else if (languages.size() == 1 || intentor.selectedLanguage == null) {
                current = languages.get(0);
            } else {
                // With languages [A, B, C] and C selected, indexOf gives 2, so next is 3, which is
                // not below size 3, and A is chosen. A selected language missing from the list
                // gives indexOf -1, so next is 0 and the first entry is chosen.
                int next = languages.indexOf(intentor.selectedLanguage) + 1;
                current = next < languages.size() ? languages.get(next) : languages.get(0);
            }
            intentor.selectedLanguage = current;
            // A null list stores null and sends -2 to the listener; otherwise the chosen
            // language's own id is sent.
            int currentLanguage = current == null ? -2 : current.id;
            intentor.selectionListener.onLanguageSelected(currentLanguage);
        }
    }
}
