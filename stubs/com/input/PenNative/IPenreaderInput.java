// Stand-in for the pen SDK's host interface (com.input.PenNative.IPenreaderInput).
package com.input.PenNative;

import android.view.MotionEvent;

/**
 * What the handwriting pad asks of the screen that shows it.
 */
public interface IPenreaderInput {

    /** The pad asks for the other translation direction. */
    void informPenReaderTranslateDirectionChanged();

    /** The pen dictionary of the current language; its file name is empty when there is none. */
    PenReaderDictData getPenReaderDictData();

    /** Two-letter code of the language written on the pad. */
    String getLanguageIsoCode();

    /** A tap on the pad that wrote nothing, handed on to the screen below it. */
    boolean dispatchTouchEvent(MotionEvent event);

    /** The text of the field the pad writes into. */
    String getInputText();
}
