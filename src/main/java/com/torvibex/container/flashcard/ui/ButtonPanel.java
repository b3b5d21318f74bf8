package com.torvibex.container.flashcard.ui;

import android.view.View;

/**
 * Panel of buttons that share one click listener.
 */
abstract class ButtonPanel {
    private final View panel;
    private View[] buttons;
    private final View.OnClickListener clickListener;

    ButtonPanel(final View.OnClickListener clickListener, final View panel) {
        this.clickListener = clickListener;
        this.panel = panel;
    }

    /**
     * Shows or hides panels with buttons.
     */
    void setPanelVisibility(final int visibility) {
        panel.setVisibility(visibility);
    }

    /**
     * Sets buttons in this panel are enabled/disabled.
     * @param doEnable if true then buttons become enabled.
     */
    public void setButtonsEnabled(final boolean doEnable) {
        // bindButtons must run first, since buttons is null until it does.
        for (View button : buttons) {
            button.setEnabled(doEnable);
        }
    }

    /**
     * Bind buttons from xml and setup clickListener.
     * @param buttonViewIds list with ids of buttons.
     */
    void bindButtons(int ... buttonViewIds) {
        buttons = new View[buttonViewIds.length];
        int buttonIndex = 0;
        for (int id : buttonViewIds) {
            // Each id must exist inside panel; a missing id gives null and fails on the next line.
            buttons[buttonIndex] = panel.findViewById(id);
            buttons[buttonIndex].setOnClickListener(clickListener);
            buttonIndex++;
        }
    }
}
