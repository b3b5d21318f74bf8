/*
 * WebView that reports scrolls, touches and draws to optional listeners. It records whether a
 * finger is down so that scroll callbacks can tell touch-driven scrolls from other scrolls. On
 * attach it sets zoom controls and the layer type from brand settings. It can also scroll the page
 * to a fraction of the viewport by running JavaScript.
 */
package com.evrivo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.evrivo.branding.BrandSpecs;

public class WebView extends android.webkit.WebView
{
    public interface ScrollListener {
        public void onScroll(boolean touching);
        public void onTouch(MotionEvent event);
    }
    public interface DrawCallback {
        public void onViewDraw(View view);
    }

    private ScrollListener scrollListener;
    private DrawCallback drawCallback;

	private boolean touching;

	public WebView(Context context) {
		super(context);
	}

	public WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public WebView(Context context, AttributeSet attrs, int defStyle, int defStyle2) {
		super(context, attrs, defStyle, defStyle2);
	}

	/**
	 * The first argument times clientWidth gives the horizontal position, and the second times
	 * clientHeight gives the vertical one; each is divided by devicePixelRatio. Example: (0.5,
	 * 1.0) scrolls to half the client width across and one client height down, before that
	 * division.
	 */
	public void scrollToFraction(float vscroll, float hscroll) {
		StringBuilder b = new StringBuilder("javascript:");
        b.append("window.scrollTo((");
        b.append(vscroll);
        b.append("*document.documentElement.clientWidth)/window.devicePixelRatio, (");
        b.append(hscroll);
        b.append("*document.documentElement.clientHeight)/window.devicePixelRatio);");
        this.loadUrl(b.toString());
	}

	/**
	 * Horizontal scroll range minus the view width, which is how far the content can move
	 * sideways.
	 */
	public int getContentWidth() {
		return computeHorizontalScrollRange() - this.getWidth();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!isInEditMode()) {
			if (BrandSpecs.getInstance().getReflowMode() != BrandSpecs.ReflowMode.OFF) {
				// Pinch zoom is turned on whenever reflow mode is not OFF, and the on-screen zoom
				// buttons are hidden on API 11 and above.
				getSettings().setBuiltInZoomControls(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				    getSettings().setDisplayZoomControls(false);
			}
			int version = Build.VERSION.SDK_INT;
			// Uses a software layer only on API 15, and only when the brand both needs it and is
			// compact.
			if (version == 15 && BrandSpecs.getInstance().needsSoftwareLayer() && BrandSpecs.getInstance().isCompact()) {
				setLayerType(LAYER_TYPE_SOFTWARE, null);				
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        if (drawCallback != null)
    		drawCallback.onViewDraw(this);
    }
	
	@Override
	protected void onScrollChanged(int x, int y, int dx, int dy) {
		super.onScrollChanged(x, y, dx, dy);
		if (scrollListener != null) {
			scrollListener.onScroll(touching);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// True for every action except ACTION_UP and ACTION_CANCEL; onScrollChanged passes the
		// latest value to the listener.
		touching = event.getAction() != MotionEvent.ACTION_UP
				&& event.getAction() != MotionEvent.ACTION_CANCEL;
		if (scrollListener != null) {
			scrollListener.onTouch(event);
		}

		ViewParent parent = getParent();
		// While a finger is down, the parent is made focusable if it is not already, then asked
		// for focus unless it already has it.
		if (touching && (parent instanceof View)) {
			View parentView = (View) parent;
			if (!parentView.hasFocus()) {
				if (!parentView.isFocusable())
					parentView.setFocusable(true);
				if (!parentView.isFocusableInTouchMode())
					parentView.setFocusableInTouchMode(true);
				parentView.requestFocus();
			}
		}
		return super.onTouchEvent(event);
	}

	public void setOnDrawCallback(DrawCallback drawCallback) {
		this.drawCallback = drawCallback;
	}

	public void setOnScrollListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}
}
