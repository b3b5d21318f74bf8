package com.evrivo.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;

/**
 * Shows a brief message with an optional action. Showing and dismissing are coordinated
 * through {@link SnackbarManager}.
 */
public final class Snackbar  {
    /**
     * Milliseconds, used for both the in and out animations.
     */
    private static final int ANIMATION_DURATION = 250;

    private int duration;
    /**
     * The manager may call these on any thread. Both post to the main-thread handler, which does
     * all view work.
     */
    private final SnackbarManager.Callback managerCallback = new SnackbarManager.Callback() {
        @Override
        public void show() {
            callbackHandler.sendMessage(callbackHandler.obtainMessage(MSG_SHOW, Snackbar.this));
        }

        @Override
        public void dismiss(int event) {
            callbackHandler.sendMessage(callbackHandler.obtainMessage(MSG_DISMISS, event, 0,
                    Snackbar.this));
        }
    };

    private final ViewGroup parent;
    private final Context context;
    private final SnackbarLayout snackbarLayout;
    private Callback callback;

    private static final int MSG_SHOW = 0;
    private static final int MSG_DISMISS = 1;

    /**
     * One static handler serves every instance; message.obj carries the Snackbar and arg1 carries
     * the dismiss event.
     */
    private static final Handler callbackHandler = new Handler(Looper.getMainLooper(),
            new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    switch (message.what) {
                        case MSG_SHOW:
                            ((Snackbar) message.obj).showView();
                            return true;
                        case MSG_DISMISS:
                            ((Snackbar) message.obj).dismissAnimated(message.arg1);
                            return true;
                    }
                    return false;
                }
            });

    /**
     * Inflated without attaching; showView adds it to the parent.
     */
    private Snackbar(ViewGroup parent) {
        this.parent = parent;
        this.context = parent.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        snackbarLayout = (SnackbarLayout) inflater
                .inflate(R.layout.design_layout_snackbar, this.parent, false);
    }

    /**
     * Walks up to the root. The decor content FrameLayout is returned at once. Otherwise the last
     * FrameLayout seen, the outermost, is kept. Returns null when no FrameLayout exists.
     */
    private static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        do {
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    // The decor content view is the preferred parent
                    return (ViewGroup) view;
                } else {
                    // It's not the content view but we'll use it as our fallback
                    fallback = (ViewGroup) view;
                }
            }

            if (view != null) {
                final ViewParent parent = view.getParent();
                view = parent instanceof View ? (View) parent : null;
            }
        } while (view != null);

        // No content view found, so use the outermost FrameLayout seen (if any)
        return fallback;
    }

    /**
     * Make a Snackbar to display a message from a string resource.
     *
     * @param view The view to find a parent from.
     * @param resId The resource id of the text to show.
     * @param duration How long to display the message.
     */
    public static Snackbar make(View view, int resId, int duration) {
        return make(view, view.getResources().getText(resId), duration);
    }

    /**
     * Make a Snackbar to display a message
     *
     * <p>Snackbar walks up the view tree from {@code view} to find a parent to hold its view:
     * the window decor's content view, or else the outermost {@link FrameLayout} found.
     *
     * @param view The view to find a parent from.
     * @param text The text to show.  Can be formatted text.
     * @param duration How long to display the message.
     */
    public static Snackbar make(View view, CharSequence text, int duration) {
        // view must be, or lie inside, a FrameLayout, because the constructor reads the parent's
        // context.
        Snackbar snackbar = new Snackbar(findSuitableParent(view));
        snackbar.setText(text);
        snackbar.setDuration(duration);
        return snackbar;
    }

    private Snackbar setText(final CharSequence message) {
        final TextView textView = snackbarLayout.getMessageView();
        textView.setText(message);
        // Message text is always white, whatever the layout sets.
        textView.setTextColor(Color.WHITE);
        return this;
    }

    private Snackbar setDuration(final int duration) {
        this.duration = duration;
        return this;
    }

    /**
     * Show the Snackbar.
     */
    public void show() {
        // Only registers with the manager; the view appears when the manager calls back show.
        SnackbarManager.getInstance().show(duration, managerCallback);
    }

    /**
     * Dismiss the Snackbar.
     */
    public void dismiss() {
        // Routed through the manager; the view is removed later on the main thread.
        enqueue(Callback.DISMISS_EVENT_MANUAL);
    }

    private void enqueue(int event) {
        SnackbarManager.getInstance().dismiss(managerCallback, event);
    }

    private void showView() {
        // A repeated show does not add the layout twice.
        if (snackbarLayout.getParent() == null) {
            parent.addView(snackbarLayout);
        }

        if (snackbarLayout.getWidth() > 0 && snackbarLayout.getHeight() > 0) {
            // If the view is already laid out, animate it now
            animateIn();
        } else {
            // Otherwise, add one of our layout change listeners and animate it in when laid out
            snackbarLayout.setOnLayoutChangeListener(new SnackbarLayout.LayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom) {
                    // Now that we've been laid out, remove the listener and animate it in
                    animateIn();
                    // Removed after the first layout so later relayouts do not replay the
                    // animation.
                    snackbarLayout.setOnLayoutChangeListener(null);
                }
            });
        }
    }

    private void animateIn() {
        final Animation anim = AnimationUtils.loadAnimation(snackbarLayout.getContext(),
                R.anim.design_snackbar_in);

        // fast_out_slow_in is a platform resource from API 21 on. Older versions keep the
        // animation's own interpolator.
        if (Build.VERSION.SDK_INT >= 21) {
            anim.setInterpolator(context, android.R.interpolator.fast_out_slow_in);
        }
        anim.setDuration(ANIMATION_DURATION);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The own callback hears first, then the manager is told the snackbar is fully
                // shown.
                if (callback != null) {
                    callback.onShown(Snackbar.this);
                }
                SnackbarManager.getInstance().onShown(managerCallback);
            }

            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        snackbarLayout.startAnimation(anim);
    }

    private void animateOut(final int event) {
        final Animation anim = AnimationUtils.loadAnimation(snackbarLayout.getContext(),
                R.anim.design_snackbar_out);

        anim.setDuration(ANIMATION_DURATION);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                finishDismiss(event);
            }

            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        snackbarLayout.startAnimation(anim);
    }

    private void dismissAnimated(int event) {
        // A hidden layout has no visible exit animation, so it is removed at once.
        if (snackbarLayout.getVisibility() != View.VISIBLE) {
            // If the view isn't visible, dismiss it without animation
        	finishDismiss(event);
        } else {
            // Otherwise, start the animation
            animateOut(event);
        }
    }

    /**
     * Order matters: remove the view, notify the callback, then tell the manager last.
     */
    private void finishDismiss(int event) {
        parent.removeView(snackbarLayout);

        if (callback != null) {
            callback.onDismissed(this, event);
        }

        SnackbarManager.getInstance().onDismissed(managerCallback);
    }

    /**
     * Set the action text color to the given color.
     */
    public Snackbar setActionTextColor(int color) {
        snackbarLayout.getActionView().setTextColor(color);
        return this;
    }

    /**
     * Set the action to be displayed in this {@link Snackbar}.
     *
     * @see #setAction(CharSequence, android.view.View.OnClickListener)
     */
    public Snackbar setAction(int resId, View.OnClickListener listener) {
        return setAction(context.getText(resId), listener);
    }

    /**
     * Sets a custom {@link Callback} for the {@link Snackbar}.
     */
    public Snackbar setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Set the action to be displayed in this {@link Snackbar}.
     *
     * @param text Text to display.
     * @param listener callback to be invoked when the action is clicked.
     */
    public Snackbar setAction(CharSequence text, final View.OnClickListener listener) {
        final TextView actionView = snackbarLayout.getActionView();
        // Empty text or a null listener hides the action and drops any earlier click handler.
        if (TextUtils.isEmpty(text) || listener == null) {
            actionView.setVisibility(View.GONE);
            actionView.setOnClickListener(null);
        } else {
            actionView.setVisibility(View.VISIBLE);
            actionView.setText(text);

            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The caller's listener runs first. Dismissal then goes through the manager
                    // like dismiss(), with DISMISS_EVENT_ACTION.
                    listener.onClick(view);
                    // Now dismiss the Snackbar
                    enqueue(Callback.DISMISS_EVENT_ACTION);
                }
            });
        }
        return this;
    }

    /**
     * Callback class for {@link Snackbar} instances.
     *
     * @see Snackbar#setCallback(Callback)
     */
    public abstract static class Callback {
        /** Indicates that the Snackbar was dismissed via an action click.*/
        public static final int DISMISS_EVENT_ACTION = 1;
        /** Indicates that the Snackbar was dismissed via a call to {@link Snackbar#dismiss()}.*/
        public static final int DISMISS_EVENT_MANUAL = 3;

        /**
         * Called when the given {@link Snackbar} has been dismissed.
         *
         * @param snackbar The snackbar which has been dismissed.
         * @param event The event which caused the dismissal, e.g. {@link #DISMISS_EVENT_ACTION}
         *              or {@link #DISMISS_EVENT_MANUAL}.
         *
         * @see Snackbar#dismiss()
         */
        public void onDismissed(Snackbar snackbar, int event) {}

        /**
         * Called when the given {@link Snackbar} is visible.
         *
         * @see Snackbar#show()
         */
        public void onShown(Snackbar snackbar) {}
    }
}
