/*
 * Lets the user choose an integer pen width from 0 to 29, default 11, on a slider shown under a
 * live preview. onSetInitialValue loads the stored value into progress, and building the dialog
 * view reloads it when persistence is on. User drags update progress and the preview. Only the
 * positive button persists the value and notifies change listeners, so cancelling leaves the
 * stored width untouched.
 */
package com.application.PenReaderInApp;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class PenWidthPreferenceDialog extends DialogPreference implements SeekBar.OnSeekBarChangeListener{
	
	private SeekBar seekBar;
	private PenWidthPreviewView previewView;
	private Context context;
	private int progress = 0;

	private int defaultProgress;

	private int maxProgress;
	public PenWidthPreferenceDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		defaultProgress = 11;
		maxProgress = 29;

	}
	public int getMax() {
		return maxProgress;
	}

	public int getProgress() {
		return progress;
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// Reapplies the range and value after the base class binds the view.
		seekBar.setMax(maxProgress);
		seekBar.setProgress(progress);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which==DialogInterface.BUTTON_POSITIVE){
			if (shouldPersist()){
				persistInt(progress);
			}

			// Listeners receive the value even when persistence is off.
			callChangeListener(new Integer(progress));
		}
	}
	
	@Override
	protected View onCreateDialogView() {
		
		LinearLayout.LayoutParams params;		
		LinearLayout layout=new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6,6,6,6);
		previewView=new PenWidthPreviewView(this,context);		
		
		params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			maxProgress+12);
			
		layout.addView(previewView,params);
		seekBar=new SeekBar(context);	
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(seekBar,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

		if (shouldPersist())
			progress=getPersistedInt(defaultProgress);

		seekBar.setMax(maxProgress);
		seekBar.setProgress(progress);
		previewView.setPenWidth(progress);
		return layout;
	}
	
	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean user) {
		previewView.setPenWidth(progress);
		// Only user drags change progress; programmatic moves update just the preview.
		if(user){
			this.progress=progress;
		}
	}
	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		// Restoring reads the persisted width, or 0 when not persisting; otherwise the default
		// value must be an Integer.
		if (restore) 		
			progress = shouldPersist() ?
					getPersistedInt(defaultProgress) : 0;
		else		
      	progress = ((Integer)defaultValue).intValue();
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seek) {}
	@Override
	public void onStopTrackingTouch(SeekBar seek) {}
	public void setMax(int theMax) {
		maxProgress=theMax;
		
	}
	/**
	 * Also moves the slider when the dialog view exists.
	 */
	public void setProgress(int theProgress) {
		progress=theProgress; 
		if(seekBar!=null){
			seekBar.setProgress(theProgress); 
		}
		
	}

}
