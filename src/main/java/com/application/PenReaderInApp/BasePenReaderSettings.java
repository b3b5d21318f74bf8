package com.application.PenReaderInApp;

/**
 * The pen settings the pad applies (PenReaderView.checkPenReaderSettings, InputView.applySettings).
 */
public class BasePenReaderSettings {
	public boolean use_dict_function;
	public boolean use_word_accumulator;
	public short pane_content;
	public short use_x_shift;
	public int pen_width;
	public int strokes_color;
	public int strokes_old_color;
	public int recognition_delay;
}
