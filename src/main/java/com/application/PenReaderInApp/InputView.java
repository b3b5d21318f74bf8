/*
 * Adapts the native-backed drawing canvas to this panel by overriding its hooks and routing their
 * results to the owning PenReaderView. Recognized text goes to insertText or commitText, delete
 * requests go to handleDelete, preview requests go to showPreview or hidePreview, and accepted
 * taps are passed to the host. PenReaderView creates the canvas, pushes preference values in
 * through applySettings and switches it with setActive.
 */
package com.application.PenReaderInApp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.view.MotionEvent;

import com.input.PenNative.DrawInputViewBase;
import com.input.PenNative.LanguageParametersBase;
import com.input.PenNative.NativeFunctionsHolder;
import com.input.PenNative.PrefixListManager;

import java.io.File;

public class InputView extends DrawInputViewBase {
	private PenReaderView readerView;
	private float touchSlopPx = 20.0f;

	public InputView(Context context, PenReaderView readerView, PrefixListManager v) {
		super(context, null);

		this.readerView=readerView;

		this.b = v;
		
		requestLayout();

		e = 2;
		k = true;
		l = true;
		j = 2;

		w = new Object();

		t = Color.BLUE;
		
		// The 20-unit slop is scaled by screen density, so it becomes 40 pixels at density 2.0,
		// the threshold the touch hook compares against.
		touchSlopPx = touchSlopPx * getResources().getDisplayMetrics().density;
	}

	@Override
	protected final void a() {
		super.a();
	}

	public final void applySettings(BasePenReaderSettings bprs){
		
		e=bprs.pane_content;
		k=bprs.use_word_accumulator;
		l=bprs.use_dict_function;
		j=bprs.use_x_shift;
		
		t = bprs.strokes_color;
		u=bprs.pen_width;
		F=bprs.recognition_delay;
		G=F;
		i = false;
		// Derived from the recognition delay: a delay of 300 stays 300, and 900 becomes (900 -
		// 300) / 3 + 300 = 500.
		d.e = (G - 300) / 3+300;
	}
	
	@Override
	protected final void a(String path) {
		File file = new File(path);
		getContext().sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	}


	// RGB values without an alpha channel
	private int[] penColors = { 0xFF0000, 0xFFFF00, 0x00FF00,
			0x00FFFF, 0x0000FF, 0xFF00FF };


	/**
	 * PenReaderView.loadDictionary passes false when the host gives no dictionary data or an empty
	 * file name, and true otherwise.
	 */
	public final void setActive(boolean active) {
		m = active;
	}

	
	@Override
	protected final boolean a(float fromX, float fromY){
		boolean rv= super.a(fromX,fromY);
		if(rv){
			// When the base class accepts the point, the language is re-checked (possibly
			// reloading the dictionary) before the text around the cursor is re-sent.
			readerView.CheckContext();		
			readerView.updatePrefixCandidates();
		}
		return rv;
	}

	
	@Override
	protected final boolean a(MotionEvent event) {
	            // The event is declined unless every inherited condition clears, including the
	            // scaled slop check. An accepted event resets the flags, cancels both pending
	            // tasks and redraws, then goes to the reader view, which clears the canvas and
	            // hands the event to the host.
	            if(q||r||y>touchSlopPx||(v!=null&&v.size()!=0))
	            	return false;
	            MotionEvent.obtain(event);
	            final Message message = new Message();
	            message.what = 1112;
	            H.sendMessage(message);

	            n=false;
	            o=false;
	            r=false;
	            p=false;
	            q=false;
				
				if(z!=null){
					z.cancel();
				}
				

				if(A!=null){
					A.cancel();
				}	            
	            s=null;
				invalidate();
				readerView.forwardTouchEvent(event);

				return true;

	}

	@Override
	protected final boolean b() {
		if(!d(new LanguageParametersBase("", "", readerView.getLanguageCode()).d))
			return false;
		n=false;
		o=false;
		r=false;
		p=false;
		q=false;
		
		if(z!=null){
			z.cancel();
		}
		

		if(A!=null){
			A.cancel();
		}	  
		s=null;
		readerView.handleDelete();
		invalidate();
		return true;
	}

	@Override
	protected final void c() {
		readerView.handleDelete();
	}

	@Override
	protected final void d() {
		final Message message = new Message();
		message.what = 1111;
		message.arg1 = -1;
		readerView.handler.sendMessage(message);
	}

	@Override
	protected final void e() {
		// A pane setting of 3 or a word-accumulator setting that is off, both copied in
		// applySettings, sends E through insertText. Otherwise the engine's best word replaces the
		// text before the cursor.
		if (e == 3 || !k) {
			readerView.insertText(E);
		}
		else{
			char[] bw = NativeFunctionsHolder.crGetBestWord();
			String rs = "";
			// With no best word an empty string is committed, which clears the text before the
			// cursor but keeps the saved suffix.
			if (bw != null) {
				rs = "" + String.valueOf(bw);
			}
			readerView.commitText(rs);
		}
	}

	@Override
	public final boolean f() {
		return true;
	}

	@Override
	protected final boolean g() {
		return true;
	}

	@Override
	public final float h() {
		return readerView.getTextWidth();
	}

	@Override
	protected final void i() {
		readerView.showPreview();
	}

	@Override
	protected final void j() {
		readerView.hidePreview();
	}

	@Override
	protected final String k() {
		return b(""+readerView.penReaderInput.getLanguageIsoCode());
	}

}
