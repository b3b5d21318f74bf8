package com.torvibex.container.flashcard.ui;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.torvibex.container.flashcard.FlashCardBox;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.TranslationFragment;

/**
 * The tablet form of FCAddingCardsActivity: a popup under the flashcard button listing the parts
 * of the pending card; the card goes into the box when the popup closes.
 */
public class FlashcardDialog {
    private final TranslationFragment fragment;

    public FlashcardDialog(TranslationFragment fragment) {
        this.fragment = fragment;
    }

    public void show(View anchor) {
        final FlashCardBox box = LaunchApplication.getInstance().getOrCreateSession().saveState();
        if (box.pendingCard == null) {
            return;
        }
        PopupWindow popup = new PopupWindow(FCDetailSettingsActivity.createPartsList(fragment.getActivity(), box.pendingCard),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                FCAddingCardsActivity.storePendingCard(box);
            }
        });
        popup.showAsDropDown(anchor);
    }
}
