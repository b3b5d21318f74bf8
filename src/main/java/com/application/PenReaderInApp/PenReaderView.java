/*
 * Builds a handwriting panel from an InputView canvas plus a row or column of buttons, bound to an
 * external EditText and a host IPenreaderInput. The native recognizer is initialised in the
 * constructor; CheckContext maps the host's language to a code, and loadDictionary activates the
 * matching dictionary. Editor changes are debounced by 400 ms, after which updatePrefixCandidates
 * sends the text before and after the cursor to the engine. commitText and insertText write
 * results back and record committedText, so an unchanged prefix is not re-sent.
 * setExternalEditText has to run first, because the editing methods read editText without a null
 * check.
 */
package com.application.PenReaderInApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.input.PenNative.HardcodedConstants.crmLanguage;
import com.input.PenNative.IPenreaderInput;
import com.input.PenNative.NativeFunctionsHolder;
import com.input.PenNative.PenReaderDictData;
import com.input.PenNative.PenReaderSupportedLangsClass;
import com.input.PenNative.PrefixListManager;

import java.io.IOException;

public class PenReaderView extends RelativeLayout {
	PenReaderView self=this;
	private char languageCode=0;
	EditText editText;
	private ImageButton btnRecognize;
	private ImageButton btnSpace;
	private Button variantButton;
	private ImageButton btnUndo;
	private ImageButton btnSymbol;
	private ImageButton btnClear;
	private ImageButton btnSettings;
	private Context context;
	private InputView inputView;
	IPenreaderInput penReaderInput;
	/**
	 * Static id shared by every instance; the buttons' RelativeLayout rules align to it, so it has
	 * to stay the canvas's id.
	 */
	private static int viewId=11;
	private  SharedPreferences.OnSharedPreferenceChangeListener prefListener;
	/**
	 * Last prefix handed to the engine; updatePrefixCandidates skips resending while the text
	 * before the cursor equals it, and null forces a resend.
	 */
	private String committedText=null;
	/**
	 * When true, the next commitText call is dropped and the flag is reset.
	 */
	private boolean skipNextCommit=false;;
	private char[] separators=null;
	private String dictPackagePath=null;
	private boolean useAssets=false;
	/**
	 * Remainder after the selection, captured by updatePrefixCandidates and re-appended by
	 * commitText after each committed result.
	 */
	private String textAfterCursor=null;
	private PrefixListManager prefixList=new PrefixListManager();
	/**
	 * Guards posting and cancelling of pendingRunnable between the text watcher and
	 * onWindowVisibilityChanged.
	 */
	Object lock = new Object();
	public Handler handler = new PenReaderHandler(this);
	Runnable ticker=new PenReaderTicker(this);
	private Runnable pendingRunnable=new Runnable(){ public void run(){ updatePrefixCandidates(); } };
	public PenReaderView(Context context, IPenreaderInput panel, String dictPath, boolean useAssets, String dictPackage,boolean bottomPanes, int spaceIcon, int undoIcon ) {
		super(context);
		this.context=context;
		penReaderInput=panel;
		prefixList.setListener(panel);
		this.dictPackagePath=dictPackage;
		this.useAssets=useAssets;
		// Without an explicit path, the native engine loads from the app's private files
		// directory.
		if(dictPath==null){
			dictPath=context.getFilesDir().getAbsolutePath();
		}
		
		// The native core is initialised before InputView is created and before any settings are
		// applied to it.
		initPenCore(this.context,dictPath,this.useAssets,this.dictPackagePath);
		RelativeLayout.LayoutParams FFlayoutParams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		inputView = new InputView(context, this,this.prefixList);
		
		
		inputView.setId(viewId);
		addView(inputView, FFlayoutParams);		

		RelativeLayout.LayoutParams buttonsLayoutParams=null;
		// Bottom mode lays the buttons out as a full-width strip aligned to the canvas's bottom
		// edge; otherwise they form a full-height strip aligned to its right edge.
		if(bottomPanes){
			buttonsLayoutParams = new RelativeLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			buttonsLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,viewId);
			

		}
		else{
			buttonsLayoutParams = new RelativeLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			
			buttonsLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,viewId);
		}
		
		Drawable db=context.getResources().getDrawable(android.R.drawable.btn_default);
		Drawable dSpace=context.getResources().getDrawable(android.R.drawable.btn_default);
		Drawable dUndo=context.getResources().getDrawable(android.R.drawable.btn_default);
		Drawable dSymbol=context.getResources().getDrawable(android.R.drawable.btn_default);
		Drawable dClear=context.getResources().getDrawable(android.R.drawable.btn_default);
		Drawable dSettings=context.getResources().getDrawable(android.R.drawable.btn_default);
		btnRecognize=new ImageButton(context);
		btnSpace=new ImageButton(context);
		btnUndo=new ImageButton(context);
		btnSymbol=new ImageButton(context);
		btnClear=new ImageButton(context);
		btnSettings=new ImageButton(context);
		// An alpha of 180 out of 255 leaves the button backgrounds partly see-through over the
		// canvas.
		db.setAlpha(180);
		dSpace.setAlpha(180);
		dUndo.setAlpha(180);
		dSymbol.setAlpha(180);
		dClear.setAlpha(180);
		dSettings.setAlpha(180);
		variantButton=new Button(context);
		variantButton.setVisibility(View.GONE);
		btnRecognize.setBackgroundDrawable(db);
		btnSpace.setBackgroundDrawable(dSpace);
		btnUndo.setBackgroundDrawable(dUndo);
		btnSymbol.setBackgroundDrawable(dSymbol);
		btnClear.setBackgroundDrawable(dClear);
		btnSettings.setBackgroundDrawable(dSettings);
		// spaceIcon goes on btnSymbol, the button paired with SpaceClickListener below; a zero
		// resource id keeps the default image.
		if(spaceIcon!=0)
			btnSymbol.setImageResource(spaceIcon);
		btnUndo.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_menu_revert));
		if(undoIcon!=0)
			btnUndo.setImageResource(undoIcon);
		btnClear.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel));
		btnSettings.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_menu_preferences));
		
		btnClear.setOnClickListener(new ClearViewClickListener(this));
		btnUndo.setOnTouchListener(new TouchRepeatListener(this));
		btnSpace.setOnClickListener(new BackspaceClickListener(this));
		btnSymbol.setOnClickListener(new SpaceClickListener(this));
		btnRecognize.setOnClickListener(new EmptyClickListener(this));		
		btnSettings.setOnClickListener(new SettingsClickListener(this));
		variantButton.setOnClickListener(new LanguageToggleListener(this));
		LinearLayout ly = new LinearLayout(context);
		if(bottomPanes)
			ly.setOrientation(LinearLayout.HORIZONTAL);
		else
			ly.setOrientation(LinearLayout.VERTICAL);
		
		// Both modes use the same params, and weight 1 on each button makes the buttons in the
		// strip split the space equally.
		LinearLayout.LayoutParams clearBtnLayoutParams=null;
		if(bottomPanes){
			clearBtnLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			
			clearBtnLayoutParams.weight=1;
		
		}
		
		else{
			clearBtnLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
		
			clearBtnLayoutParams.weight=1;
			
		}
		// In side mode the clear button heads the column; in bottom mode it is instead pinned to
		// the canvas's top-right corner.
		if(!bottomPanes){
			ly.addView(btnClear,clearBtnLayoutParams);
		}
		
		ly.addView(btnSymbol,clearBtnLayoutParams);
		ly.addView(btnUndo,clearBtnLayoutParams);
		ly.addView(variantButton,clearBtnLayoutParams);
		
		addView(ly,buttonsLayoutParams);
		
		if(bottomPanes){
			RelativeLayout.LayoutParams clearButtonlayoutParams = new RelativeLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			clearButtonlayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,viewId);
			clearButtonlayoutParams.addRule(RelativeLayout.ALIGN_TOP,viewId);
			
			addView(btnClear,clearButtonlayoutParams);
		}
		
		// Kept in a field because SharedPreferences holds registered listeners only weakly; the
		// settings are then read once right away.
		prefListener=new PenSettingsChangeListener(this);
		PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(prefListener);
		
		checkPenReaderSettings(null);
	}


	private void sendTextWithFlags(String textInput) {
		// The buffer is at least 256 chars and one longer than the text, so the text is always
		// followed by a zero char; a 300-char string gets a 301-char buffer.
		char[] cbuff = new char[Math.max(256, textInput.length()+1)];
		int cl = textInput.length();
		for (int cx = 0; cx < cl; cx++) {
			cbuff[cx] = textInput.charAt(cx);
		}

		inputView.a(cbuff,(short)1,(short)0);
	}	

	private void sendText(String textInput) {
		char[] cbuff = new char[Math.max(256, textInput.length()+1)];
		int cl = textInput.length();
		for (int cx = 0; cx < cl; cx++) {
			cbuff[cx] = textInput.charAt(cx);
		}
		inputView.a(cbuff);
	}

	private void deleteCharBeforeCursor(){
		int dS = editText.getSelectionStart();
		int dSE = editText.getSelectionEnd();
		String svv = editText.getText().toString();
		// dSE becomes the lower selection bound, dS the upper one
		if(dSE>=dS){
			int st=dS;
			dS=dSE;
			dSE=st;
		}
		// svi keeps the text before the selection unchanged, and it is what the engine and
		// committedText receive. The watcher's delayed refresh then sees the shortened prefix
		// differ from committedText and re-sends it.
		String sv=svv.substring(0, dSE);
		String svi=svv.substring(0, dSE);
		int nvd=sv.length();
		// A collapsed cursor deletes the char before it, so "abc" with the cursor at 2 becomes
		// "ac" with the cursor at 1. A selection is removed on its own, so selecting 1..3 of
		// "abcd" gives "ad".
		if(sv.length()>0&&dS==dSE&&dSE>0){
			sv=sv.substring(0, dSE-1);		
			nvd=sv.length();
		}
		else{
			sv=sv.substring(0, dSE);	
		}
		sv+=svv.substring(dS,svv.length());
		editText.setText(sv);
		editText.setSelection(nvd);	
		sendTextWithFlags(svi);
		committedText=svi;
	}
	final void notifyTranslateDirectionChanged(){
		penReaderInput.informPenReaderTranslateDirectionChanged();
	}
	/**
	 * Either gives the native core a plain dictionary path with -1 offset and length, or gives it
	 * the package path plus the offset and length of asset pprsm.dt so it reads the asset in
	 * place. If the asset cannot be opened, only a log line results and crInit is not called.
	 */
	public static void initPenCore(Context context, String dictPath, boolean useAssets, String dictPackagePath){
		String[] fcs=new String[1];	
		int[] err=new int[1];			
				if(!useAssets)
					NativeFunctionsHolder.crInit(dictPath,context.getFilesDir().getAbsolutePath(),-1,-1,fcs,err,(short)0);
				else
					try {
						AssetFileDescriptor afd=context.getAssets().openFd("pprsm.dt");
						long offset=afd.getStartOffset();
						long length=afd.getLength();
						NativeFunctionsHolder.crInit(dictPackagePath,context.getFilesDir().getAbsolutePath(),offset,length,fcs,err,(short)0);
						afd.close();
					} catch (IOException e) {
						e.printStackTrace();
						Log.i("PenReader", "no pprsm.dt in assets");
					}
	}


	
	final void loadDictionary(){
		inputView.x();
		char [] stub=new char[] {languageCode};
	       PenReaderDictData prd = penReaderInput.getPenReaderDictData();
	       // No dictionary data disables the canvas and stops here; data with an empty file name
	       // also disables it, but the load still runs.
	       if(prd==null){
	    	   inputView.setActive(false);
	    	   return;
	       }
	       if(prd!=null){
	    	   boolean flag=true;
	    	   if (prd == null || prd.filename.length() <= 0) {
					flag=false;
		        }
	    	   
	    	   inputView.setActive(flag);
	       }
			// An UnsatisfiedLinkError from the native calls is swallowed, so the load just ends.
			try {
				// The recognizer's wait time is the canvas's copy of the recognition delay set in
				// applySettings, with 1000 as the fallback.
				int waitTime=1000;
				if(inputView!=null){
					waitTime=inputView.F;
				}
				
				char [] separatorChars=new char[] {'-',' ','\'','\u001d'};
				
				if(languageCode==crmLanguage.crmLanguageChinese.getCode()||
			  		   languageCode==crmLanguage.crmLanguageKorean.getCode()){
					separatorChars=new char[] {' ','\u001d'};
			    }				
				String filename=prd.filename;				
				// Pinyin uses the second dictionary file when the data provides one.
				if((languageCode==crmLanguage.crmLanguageChinesePinyin.getCode()) && prd.filename_second!=null){					 
					filename=prd.filename_second;
				}					
				char[] separator=new char[] {' '};		
				
				separators=separatorChars;
			   // Asset dictionaries are passed as the package path with the asset's offset and
			   // length; others are passed as an absolute path under the files directory with -1
			   // for both.
			   if (prd.in_assets) {							
					try {							
						AssetFileDescriptor afd=context.getAssets().openFd(filename);
						long offset=afd.getStartOffset();
						long length=afd.getLength();
						Log.i("PenReader", "package path for dict = "+dictPackagePath+" offset = "+offset+" length = "+length);
						NativeFunctionsHolder.crSetActiveCharSets(stub, dictPackagePath.toCharArray(), offset,length,separatorChars,separator, waitTime);
						afd.close();
					} catch (IOException e) {
						e.printStackTrace();
						Log.i("PenReader", "no penreader dict file "+filename);
						
					}
			}
			else{
				NativeFunctionsHolder.crSetActiveCharSets(stub, (context.getFilesDir()+"/"+filename).toCharArray(),-1,-1,separatorChars,separator, waitTime);
			}			
			}
			catch(UnsatisfiedLinkError e){
				
			}				
		}
   
    
    
	public void CheckContext() {
		if(penReaderInput!=null){
		String countryForCurrentView=penReaderInput.getLanguageIsoCode();
		if(countryForCurrentView!=""){
		Integer code=PenReaderSupportedLangsClass.getPenReaderCode(countryForCurrentView);
	
			if(code!=null){
				// Only a real change of language reloads. A switch from Pinyin to plain Chinese is
				// ignored so that Pinyin stays active; every other change updates the variant
				// button before loading the dictionary.
				if((int)code!=this.languageCode){
					if(languageCode==crmLanguage.crmLanguageChinesePinyin.getCode()&&code==crmLanguage.crmLanguageChinese.getCode()){
						
					}
					else{
						languageCode=(char)(int)code;
						 
						updateVariantButton();	
						loadDictionary();								
					}
				}
			}
		}
		}
	}
	
	final void setLanguageCode(char code){ languageCode=code; }

	final char getLanguageCode(){
		return languageCode;
	}
	
		
		public final void forwardTouchEvent(MotionEvent event) {
		    if (penReaderInput!=null) {
		    	// The canvas is cleared before the host sees the event; with no host the event is
		    	// dropped and the canvas is kept.
		    	clearView();		        
		    	penReaderInput.dispatchTouchEvent(event);
		    }		    
		}
		
		public final void commitText(String big){
			if(!skipNextCommit){
				if(big.contains(""+'\u001d')){
					notifyTranslateDirectionChanged();
					committedText=null;					
				}
				else{
					committedText=""+big;
					// The result replaces everything before the cursor: with result "hello" and
					// saved suffix " world", the editor shows "hello world" with the cursor at 5.
					editText.setText(big+(textAfterCursor!=null?textAfterCursor:""));
					editText.setSelection(big.length());					
					if(inputView.y()!=null){
					}
				}
				
			}
			else{
				skipNextCommit=false;
				committedText=null;
			}
		}
		
		public final void updatePrefixCandidates(){
			int dS = editText.getSelectionStart();
			int dSE = editText.getSelectionEnd();
			int start=dS<dSE?dS:dSE;
			int finish=dSE>dS?dSE:dS;
			String prefix="";
			String fullText= editText.getText().toString();
			// The prefix ends at the lower selection bound, whichever end the selection was made
			// from.
			if(fullText!=null && fullText.length()>0){
				prefix=fullText.substring(0, start);
			}
			if(committedText==null||!prefix.equals(committedText)){
				committedText=null;
				sendTextWithFlags(prefix);
				committedText=prefix;
			}
			// The suffix is reset and an empty one sent first, so a stale suffix never survives
			// when the cursor is at the end.
			textAfterCursor="";
			sendText("");
			if(fullText!=null && fullText.length()>finish){
				textAfterCursor=fullText.substring(finish);
				// Only the run up to the first space, period, comma or apostrophe goes to the
				// engine. For "foo|bar, baz" the prefix is "foo" and "bar" is sent, while
				// textAfterCursor keeps all of "bar, baz".
				int counter=0;
				for(int i=0;i<textAfterCursor.length()&&!" .,'".contains(""+textAfterCursor.charAt(i));i++){
			    	String symb=""+textAfterCursor.charAt(i); 
					if(!" .,'".contains(symb)){
						counter++;
					}									
				}
				if(counter>0){
					sendText(textAfterCursor.substring(0, counter));
				}	
			}			
		}
		
		public final void insertText(String viText){    
			int dS = editText.getSelectionStart();
			int dSE = editText.getSelectionEnd();
			// dSE becomes the lower selection bound, dS the upper one
			if(dSE>=dS){
				int st=dS;
				dS=dSE;
				dSE=st;
			}
			String sv= editText.getText().toString();
			String before=sv.substring(0, dSE);
			String after=sv.substring(dS, sv.length());
			for(int j = 0; j < viText.length(); j++){
				char currentCharacter=viText.charAt(j);
					
				if(currentCharacter=='\b'){				
					// With a selection, before starts out dSE chars long, so a backspace removes
					// only chars added in this call beyond the first: "x\b" keeps x, while "xy\b"
					// drops y.
					if((before.length()>0&&dS==dSE)||before.length()>dSE+1){
						before = before.substring(0, before.length() - 1);
					}
				}
				else if(currentCharacter=='\t'){
					before+="\t";
				}
				else if(currentCharacter=='\u001d'){
					notifyTranslateDirectionChanged();
				}
				else{
					if(after.length()==0){
						inputView.a(currentCharacter);
					}
					before+=currentCharacter;
				}
			}
			// The cursor lands after the inserted text, before any suffix. With a suffix, the
			// whole new text is sent and committedText then holds more than the prefix, so the
			// delayed refresh re-sends it.
			int newPos= before.length();
			if(after.length()>0){
				before+=after;
				sendTextWithFlags(before);
			}
			committedText=""+before;
			editText.setText(before);
		    editText.setSelection(newPos);
		}


		public final void handleDelete(){		
			
			int ds = editText.getSelectionStart();
			int dse = editText.getSelectionEnd();
			String sv= editText.getText().toString();
			// An empty editor has nothing to delete, so only the engine's prefix is reset.
			if(sv.equals("")){
				sendTextWithFlags("");
			}
			else{
				deleteCharBeforeCursor();
			}
		}
		
		public void checkPenReaderSettings(BasePenReaderSettings bprs){
			if(bprs==null){
				bprs=new BasePenReaderSettings();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
				
				bprs.use_dict_function=true;
				
				bprs.use_word_accumulator=prefs.getBoolean("use_word_accumulator_when_recognize", true);
		        
		        // These preference strings must hold integers, since a non-numeric value makes
		        // parseInt throw.
		        bprs.pane_content=(short)Integer.parseInt(prefs.getString("pane_content_preference", "2"));
		        bprs.use_x_shift=(short)Integer.parseInt(prefs.getString("use_x_shift_when_recognize_int", "2"));
		        // The slider value is shifted by one, so 0 gives width 1 and the default 11 gives
		        // 12.
		        bprs.pen_width=prefs.getInt("seek_bar_pen_width", 11)+1;				
				bprs.strokes_color=prefs.getInt("pen_color_picker", Color.BLUE);
		        // Adding this offset to the default blue 0xFF0000FF yields 0xAA0000FF, the same
		        // RGB with a smaller alpha byte.
		        int diff=-1426063360;
				bprs.strokes_old_color=bprs.strokes_color+diff;
				bprs.recognition_delay=prefs.getInt("seek_bar_timeout", 10);
				// The timeout slider counts in units of 30, so the default 10 becomes 300.
				bprs.recognition_delay*=30;
			}
			// Settings reach the canvas only once it exists.
			if(inputView!=null)
				inputView.applySettings(bprs);
		}
		

		
		public void clearView(){
			inputView.s();
			inputView.q();
			inputView.p();
		}
		

	public final float getTextWidth(){		
		// Measures the whole editor text using the editor's typeface, size and scale; padding is
		// only logged, and 0 is returned when there is no editor.
		Paint paint=null;
		if(editText==null){
			return 0;
	       
	    }
		else{
			paint=new Paint();
			paint.setTypeface(editText.getTypeface());
			paint.setTextSize(editText.getTextSize());
			paint.setTextScaleX(editText.getTextScaleX());
	    }
		float rv=(paint.measureText(editText.getText().toString()));
		Log.i("PenReader", "text width = "+rv+" left padding = "+((float)(editText.getPaddingLeft())));
		return rv;
	}



	public final void showPreview() {
		if(editText!=null){

			// Both preview calls post to handler and do nothing until an editor is attached.
			Message message = new Message();
			message.what = 2222;
			handler.sendMessage(message);
		}
	}



	public final void hidePreview() {
		if(editText!=null){

			Message message = new Message();
			message.what = 2223;
			handler.sendMessage(message);
		}
	}
	 
    public void fixate_pane_dump(){
    	inputView.o();
    }
    
    final void updateVariantButton() {
    	// The variant button appears only for Chinese and Pinyin, labelled with the active
    	// variant.
    	if(languageCode==crmLanguage.crmLanguageChinese.getCode()){
			variantButton.setText("简化字");
			variantButton.setVisibility(View.VISIBLE);
		}
		  else if (languageCode==crmLanguage.crmLanguageChinesePinyin.getCode()){
			  variantButton.setText("Pīnyīn");
			  variantButton.setVisibility(View.VISIBLE);
		  }
		  else
			  variantButton.setVisibility(View.GONE);
		
	}
	public View getPreviewView() {
		return inputView.z();
	}
	
	private class SearchTextWatcher implements TextWatcher{
		private PenReaderView owner;
		public SearchTextWatcher(PenReaderView owner){
			this.owner=owner;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) { 

		}
	
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Each edit, including this class's own setText calls, cancels the pending refresh and
			// re-posts it. A burst of edits therefore yields one updatePrefixCandidates call, 400
			// ms after the last edit.
			owner.handler.removeCallbacks(owner.pendingRunnable);
			synchronized (owner.lock) {
				owner.handler.postDelayed(owner.pendingRunnable, 400);
			}

		}
	
		@Override
		public void afterTextChanged(Editable s) { }
	}
	
	
	@Override
	protected void onWindowVisibilityChanged(final int visibility) {
		super.onWindowVisibilityChanged(visibility);
		synchronized (lock) {
			// Any visibility change, shown or hidden, cancels a pending refresh.
			handler.removeCallbacks(pendingRunnable);
		}
	}

	public void setExternalEditText(EditText editText2) {
		editText=editText2;
		// Attaches the debounce watcher and resets the engine's prefix and suffix to empty; a
		// further call adds another watcher to the new editor.
		this.editText.addTextChangedListener(new SearchTextWatcher(this));
		
		sendTextWithFlags("");
		sendText("");
	}

	public void setPreviewLineWidth(int penWidth) {
		inputView.a(penWidth);
	}

	public void setPreviewUseXShift(boolean bv) {
		inputView.c(bv);
	}
	public void setUsePreview(boolean suv) {
		inputView.b(suv);
	}
}
