/*
 * Builds an empty scrolling vertical menu and lets the brand fill it, passing the host activity as
 * the Listener that receives the chosen actions. showGuide is a static helper that shows a titled
 * info dialog whose text comes from a string resource the brand picks.
 */
package com.torvibex.container.flashcard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.layout.ResourceHelper;
import com.evrivo.branding.BrandSpecs;

/**
 * The flashcard home menu the brand builds (start a test, settings, delete all); the host
 * activity, a Listener, carries out the chosen action.
 */
public class FCMainFragment extends Fragment {

    public interface Listener {
        void onAction(FlashcardAction action);
    }

    /** Explains what to do with flashcards. */
    public static void showGuide(Activity activity) {
        // The activity is cast to FragmentActivity, so callers must pass one; each "%breakline%"
        // marker in the resource text becomes a line break.
        DialogFactory.showTitledTypedDialog((FragmentActivity) activity, activity.getString(R.string.flashcard_dialog_what_to_do),
                ResourceHelper.getString(BrandSpecs.getInstance().getFlashcardSettingsInfoRes()).replaceAll("%breakline%", "\n"),
                DialogTag.FLASHCARD_SETTINGS_INFO_DIALOG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A ScrollView holds a single child, so the entries go into a vertical LinearLayout inside
        // it and a long menu can scroll.
        ScrollView scroll = new ScrollView(getActivity());
        LinearLayout menu = new LinearLayout(getActivity());
        menu.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(menu);
        // The host must implement Listener, as FCMainActivity does; any other host makes this cast
        // throw.
        BrandSpecs.getInstance().createFlashcardMenu(getActivity(), menu, (Listener) getActivity());
        return scroll;
    }
}
