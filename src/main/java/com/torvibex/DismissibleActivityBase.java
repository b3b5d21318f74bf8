package com.torvibex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.oup.elt.dicts.bilingual.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Base class for dismissible snackbar and clickable toast activities.
 */
public class DismissibleActivityBase extends Activity implements View.OnClickListener {
	/** Listener for toast clicks. */
	public interface ToastClickListener {
		/**
		 * value is the toast id and extra is the Serializable passed to show(); it may be null.
		 */
		public void onToastClick(int value, Serializable extra);
	}

	/** State of toast. */
	static class ToastState {
		/**
		 * Held weakly so this process-wide map does not keep a listener alive. Once it is
		 * collected, clicks notify no one.
		 */
		WeakReference<ToastClickListener> listener = null;
		/**
		 * Incremented on every getDuration() call, so each creation of the toast counts as a show.
		 */
		int showCount = 0;
	}

	/** Used to dismiss clickable toast after its disappearance. */
	static class ToastDismisser implements Animation.AnimationListener, Runnable {
		/**
		 * Weak so a pending dismiss does not keep a finished toast alive. If it has been
		 * collected, both callbacks do nothing.
		 */
		final WeakReference<ClickableToast> toastRef;

		ToastDismisser(ClickableToast toast) {
			this.toastRef = new WeakReference<ClickableToast>(toast);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			ClickableToast toast = toastRef.get();
			if (toast != null) {
				// Hidden before finish() so the frame is not drawn again in its pre-animation
				// state once the animation ends.
				toast.findViewById(R.id.toast_frame).setVisibility(View.GONE);
				toast.finish();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// Do nothing
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// Do nothing
		}

		@Override
		public void run() {
			ClickableToast toast = toastRef.get();
			if (toast != null) {
				// run() only starts the fade-out. The toast is finished later, from
				// onAnimationEnd.
				Animation animation = AnimationUtils.loadAnimation(toast, R.anim.toast_disappear);
				animation.setAnimationListener(this);
				toast.findViewById(R.id.toast_frame).startAnimation(animation);
			}
		}
	}

	/** Weak references to active dismissible notifications (clickable toasts, snackbars).
	 */
	private static final List<WeakReference<DismissibleActivityBase>> activeActivities = new ArrayList<>();

	/** Map of created clickable toasts shared across the process.
	 */
	static final Map<Integer, ToastState> toastStates = new HashMap<>();

	private static int nextToastId = 0;

	public static int createToastId() {
		synchronized (toastStates) {
			toastStates.put(nextToastId, new ToastState());
			// Post-increment returns the id just stored. The first call stores and returns 0, the
			// next 1, and so on.
			return nextToastId++;
		}
	}

	/** Associates given click listener with clickable toast.
	 * @param toastId Toast identifier.
	 * @param listener Click listener.
	 */
	static void setClickListener(int toastId, ToastClickListener listener) {
		synchronized (toastStates) {
			// Only ids issued by createToastId are accepted.
			if (!toastStates.containsKey(toastId))
				throw new RuntimeException("Clickable toast id not found.");
			toastStates.get(toastId).listener = new WeakReference<ToastClickListener>(listener);
		}
	}
	
	int toastId;
	
	/** Starts the given toast or snackbar activity, finishing any active ones.
	 */
	static void show(Context context, Intent intent, int toastId, String message, Serializable extra) {
		intent.putExtra("EXTRA_STRING", message);
		intent.putExtra("EXTRA_TOAST_ID", toastId);
		if (extra != null)
			intent.putExtra("EXTRA_CONTEXT", extra);
		// NEW_TASK is needed because the context may not be an Activity. MULTIPLE_TASK lets each
		// toast start in a task of its own.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		// Finishing the visible toasts first keeps only one on screen. The new activity adds
		// itself in its constructor, after the list has been cleared.
		finishAll();
		context.startActivity(intent);
	}
	
	private static void finishAll() {
		synchronized (activeActivities) {
			for (WeakReference<DismissibleActivityBase> aRef : activeActivities) {
				DismissibleActivityBase a = aRef.get();
				if (a != null)
					a.finish();
			}
			
			// This also drops entries whose activity has already been collected.
			activeActivities.clear();
		}
	}

	Serializable extraContext = null;
	String message;

	/** Duration of this Toast */
	int duration;


	public DismissibleActivityBase() {
		super();
		synchronized (activeActivities) {
			// Registered at construction, before onCreate, so a later show() can finish it even
			// while it is still starting.
			activeActivities.add(new WeakReference<DismissibleActivityBase>(this));
		}
	}
	
	/** Determines whether this toast has a chance to be shown again in the lifetime of this process.
	 * @return <code>true</code> if toast has a chance to be shown again, <code>false</code> otherwise.
	 */
	private boolean hasShowsLeft() {
		synchronized (toastStates) {
			if (!toastStates.containsKey(toastId))
				throw new RuntimeException("Clickable toast id not found.");
			// The first two calls for an id see counts 0 and 1 and return true. From the third
			// call on it returns false.
			return toastStates.get(toastId).showCount++ < 2;
		}
	}

	private int getDuration() {
		// For example, the first two shows of an id get 4000 and later shows get 2000.
		return hasShowsLeft() ? 4000 : 2000;
	}
	
	ToastClickListener getClickListener() {
		synchronized (toastStates) {
			// This relies on toastId being in the map, which onCreate checks before any content
			// exists to click.
			WeakReference<ToastClickListener> listenerRef = toastStates.get(toastId).listener;
			return listenerRef != null ? listenerRef.get() : null;
		}
	}
	
	@Override
	public void onClick(View view) {
		ToastClickListener listener = getClickListener();
		// The listener runs only after this toast has been told to finish.
		finish();
		if (listener != null)
			listener.onToastClick(toastId, extraContext);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// -1 is never issued, because ids start at 0. A missing extra therefore takes the relaunch
		// branch.
		toastId = intent.getIntExtra("EXTRA_TOAST_ID", -1);
		// An unknown id means the static state is gone, for example after the activity is
		// recreated in a new process. In that case the app is relaunched and this activity closes.
		if (!toastStates.containsKey(toastId)) {
			Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(launchIntent);
			finish();
		}
		else {
			message = intent.getStringExtra("EXTRA_STRING");
			if (intent.hasExtra("EXTRA_CONTEXT"))
				extraContext = intent.getSerializableExtra("EXTRA_CONTEXT");
			// getDuration() is evaluated even when EXTRA_DURATION is present, so it always uses up
			// one show.
			duration = intent.getIntExtra("EXTRA_DURATION", getDuration());
		}
	}

}
