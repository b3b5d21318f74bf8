/*
 * Manages two pre-built translation pages inside a ViewSwitcher and slides between them.
 * createPages inflates both pages once, and the switcher's factory hands them out alternately, so
 * the switcher's children are exactly those two layouts. getCurrentPage and getNextPage map the
 * switcher's views back to their PageHolder. slide sizes the next view, builds in and out
 * translate animations that continue from how far the user has already dragged, then switches.
 * Listeners get onPageShown at the switch and onSwitchFinished when the outgoing animation ends.
 * Per-page detectors pass touch and pinch events to each SwitcherLayout.
 */
package com.torvibex.dictionary;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.dictionary.fragment.search.TabletToolbar;
import com.torvibex.dictionary.fragment.search.ToolbarManager;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.widget.SwitcherLayout;
import com.evrivo.widget.WebView;

import java.util.ArrayList;
import java.util.List;

public class TranslationSwitcher {

    private final ViewSwitcher switcher;

    /**
     * Groups the pieces of one page: its root layout, the web view inside it and the tablet
     * toolbar, which is null outside tablet mode.
     */
    public static class PageHolder{
        final WebView webView;
        final SwitcherLayout layout;
        final TabletToolbar controller;

        PageHolder(SwitcherLayout layout, WebView webView, TabletToolbar controller){
            this.webView = webView;
            this.layout = layout;
            this.controller = controller;
        }

        public TabletToolbar getController() {
            return controller;
        }

        public WebView getWebView(){
            return webView;
        }

        public SwitcherLayout getLayout() {
            return layout;
        }
    }

    /**
     * Does nothing if the view lacks either the popup panel or the web view. Otherwise, on every
     * draw of the web view, the panel's title is shown or hidden and the panel is resized to the
     * sizing BrandSpecs computes for that view.
     */
    public static void bindPopupPanel(Context context, final View viewGroup)
    {
        final View popupPanel = viewGroup.findViewById(R.id.popup_panel);
        final WebView webView = (WebView) viewGroup.findViewById(R.id.web);
        if (popupPanel == null || webView == null)
        {
            return;
        }

        webView.setOnDrawCallback(new WebView.DrawCallback() {
            @Override
            public void onViewDraw(View v) {
                BrandSpecs.ViewSizing sizing = BrandSpecs.getInstance().getViewSizing(v);

                View textView = popupPanel.findViewById(R.id.title);
                if (textView != null)
                {
                    textView.setVisibility(sizing.visible ? View.VISIBLE : View.GONE);
                }

                ViewGroup.LayoutParams params = popupPanel.getLayoutParams();

                // Layout params are reassigned only when the size changed, because setLayoutParams
                // requests a new layout, and doing that on every draw would keep triggering layout
                // passes.
                if (params.width != sizing.width || params.height != sizing.height) {
                    params.width = sizing.width;
                    params.height = sizing.height;
                    popupPanel.setLayoutParams(params);
                }
            }
        });
    }

    private final List<PageHolder> pages;
    /**
     * ViewSwitcher.setFactory calls this to create its two children. Because count starts at 2,
     * the first call returns pages[0] (2 % 2 = 0) and the second returns pages[1] (3 % 2 = 1). It
     * must not run before pages is filled.
     */
    private final ViewSwitcher.ViewFactory pageFactory = new ViewSwitcher.ViewFactory() {
        private int count = 2;
        @Override
        public View makeView() {
            PageHolder holder = pages.get(count++ % 2);
            return holder.layout;
        }
    };
    private final List<SwitchListener> listeners = new ArrayList<>();
    /**
     * True from the start of slide until the outgoing animation ends; read through isAnimating.
     */
    private boolean animating = false;

    public TranslationSwitcher(ViewSwitcher switcher, LayoutInflater inflater, final TranslationSwipeFragment.PageSwipeListener swipeListener, ToolbarManager toolbarManager, View.OnClickListener closeActionProducer){
        // Pages are built before setFactory, because setting the factory at once asks it for
        // views, and makeView reads pages.
        pages = createPages(inflater, swipeListener, toolbarManager, closeActionProducer);
        this.switcher = switcher;
        this.switcher.setFactory(pageFactory);
    }

    private List<PageHolder> createPages(LayoutInflater inflater, final TranslationSwipeFragment.PageSwipeListener swipeListener, ToolbarManager toolbarManager, View.OnClickListener closeActionProducer){
        List<PageHolder> result = new ArrayList<>();
        // Exactly two pages, matching the two children a ViewSwitcher holds.
        for (int i = 0; i < 2; ++i) {
            final SwitcherLayout swc = (SwitcherLayout) inflater.inflate(R.layout.theme_web_view, null);
            // replace layout parameters
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            swc.setLayoutParams(params);
            // Each page gets its own popup sizing callback, swipe listener and gesture detectors,
            // all bound to that page's layout.
            bindPopupPanel(inflater.getContext(), swc);
            swc.setFillingListener(swipeListener);
            swc.setScaleGestureDetector(new ScaleGestureDetector(inflater.getContext(), new ScaleListener(swc)));
            swc.setGestureDetector(new GestureDetector(inflater.getContext(), new PageGestureListener(swc)));

            final WebView webView = (WebView) swc.findViewById(R.id.web);
            // controller is null unless toolbarManager reports tablet mode.
            final TabletToolbar controller =
                    toolbarManager.isTabletMode()
                            ? toolbarManager.createTabletToolbar(swc, webView, closeActionProducer)
                            : null;
            // a page without its tablet toolbar shows no tablet row (the bottom toolbar serves)
            if (controller == null) {
                swc.findViewById(R.id.toolbar_tablet).setVisibility(View.GONE);
            }

            result.add(new PageHolder(swc, webView, controller));
        }
        return result;
    }

    /**
     * Forwards down, fling and scroll events to the page's SwitcherLayout. Fling and scroll are
     * forwarded only when both events are non-null. onDown returns true because a GestureDetector
     * reports scrolls and flings only for gestures whose down event was consumed.
     */
    private class PageGestureListener extends GestureDetector.SimpleOnGestureListener {

        private final SwitcherLayout viewGroup;

        PageGestureListener(SwitcherLayout viewGroup) {
            this.viewGroup = viewGroup;
        }

        @Override
        public boolean onDown(MotionEvent e1) {
            if (e1 != null)
                viewGroup.resetGesture(e1);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            if (event1 != null && event2 != null)
                viewGroup.handleFling(event1, event2, velocityX, velocityY);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            if (event1 != null && event2 != null)
                viewGroup.handleScroll(event1, event2, distanceX, distanceY);
            return true;
        }
    }

    /**
     * Turns the detector's per-step scale factors into a running zoom offset measured from the
     * start of the pinch.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float lastScale = 0;

        private final SwitcherLayout viewGroup;

        ScaleListener(SwitcherLayout viewGroup) {
            this.viewGroup = viewGroup;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Adds each step's change from 1, so factors 1.1 then 1.05 give 0.1 and then 0.15.
            // This is a sum of steps, not their product, which would be 0.155.
            lastScale += detector.getScaleFactor() - 1;
            viewGroup.notifyPinchZoom(lastScale);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Resets the offset so every pinch starts from 0.
            lastScale = 0;
            viewGroup.notifyPinchStart();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            viewGroup.notifyPinchEnd();
        }

    }

    /**
     * filled is the distance in pixels already dragged. It becomes a fraction of the screen width,
     * capped at 1, so the animation picks up where the finger left the pages.
     */
    private void startAnimation(boolean byRight, float filled ){
        float widthP = Math.abs(filled) / LaunchApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
        if (widthP > 1) widthP = 1;

        float inFrom, inTo, outFrom, outTo;
        if (byRight){
            // Example for byRight with 240 px dragged on a 960 px screen: widthP = 0.25, so the
            // incoming page moves from 0.75 to 0 of its width and the outgoing one from -0.25 to
            // -1.
            inFrom = 1 - widthP;
            inTo = 0;
            outFrom = -widthP;
            outTo = -1;
        } else {
            // The mirror case: pages move rightwards, the incoming one from widthP - 1 up to 0 and
            // the outgoing one from widthP to 1.
            inFrom = widthP - 1;
            inTo = 0;
            outFrom = widthP;
            outTo = 1;
        }

        TranslateAnimation inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                inFrom, Animation.RELATIVE_TO_SELF, inTo,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);

        TranslateAnimation outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                outFrom, Animation.RELATIVE_TO_SELF, outTo,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);

        // The duration scales with the distance left to cover. It is 500 ms for a fresh swipe, 375
        // ms in the 0.25 example, and 0 when the drag already covered the full width.
        final long duration = (long) (500 * (1 - widthP));
        inAnimation.setDuration(duration);
        outAnimation.setDuration(duration);
        switcher.setInAnimation(inAnimation);
        switcher.setOutAnimation(outAnimation);

        // Only the outgoing animation clears the animating flag and notifies onSwitchFinished.
        // Both animations are given the same duration.
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                animating = false;
                notifySettled();
            }
            @Override public void onAnimationRepeat(Animation animation) {}
        });
    }

    /**
     * Gives the incoming page match-parent width and height before it becomes visible.
     */
    private void prepareNextView(){
        SwitcherLayout target = (SwitcherLayout)switcher.getNextView();
        ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        target.setLayoutParams(layoutParams);
    }

    /**
     * Runs right after showNext, so getCurrentPage already returns the page that was just brought
     * in.
     */
    private void notifySwitched(){
        for (SwitchListener listener : listeners ){
            listener.onPageShown(getCurrentPage());
        }
    }

    private void notifySettled(){
        for (SwitchListener listener : listeners ){
            listener.onSwitchFinished();
        }
    }

    /**
     * Switches without installing new animations, so the switcher reuses whatever in and out
     * animations were last set on it.
     */
    public void showNextPage(){
        switcher.showNext();
        notifySwitched();
    }

    public void addListener(SwitchListener listener){
        listeners.add(listener);
    }

    /**
     * The order matters: the next view is sized and the animations are installed before
     * showNextPage, because the switcher applies its in and out animations at the moment it
     * changes views.
     */
    public void slide(boolean byRight, float filled){
        prepareNextView();
        animating = true;
        startAnimation(byRight, filled);
        showNextPage();
    }

    /**
     * Finds the holder whose layout is the switcher's current child. Throws IllegalStateException
     * if that child is not one of the two pages.
     */
    public PageHolder getCurrentPage(){
        View currentView = switcher.getCurrentView();
        for ( PageHolder holder : pages ){
            if ( holder.layout.equals(currentView)){
                return holder;
            }
        }
        throw new IllegalStateException("ViewSwitcher must contains only views from mInnerViews");
    }

    /**
     * Same lookup as getCurrentPage, but for the child the switcher would show next.
     */
    public PageHolder getNextPage(){
        View nextView = switcher.getNextView();
        for ( PageHolder holder : pages ){
            if ( holder.layout.equals(nextView)){
                return holder;
            }
        }
        throw new IllegalStateException("ViewSwitcher must contains only views from mInnerViews");
    }

    public List<PageHolder> getPages(){
        return pages;
    }

    public boolean isAnimating(){
        return animating;
    }

    /**
     * onPageShown fires as soon as the switch happens; onSwitchFinished fires from the end of the
     * outgoing animation.
     */
    public interface SwitchListener{
        void onPageShown(PageHolder holder);
        void onSwitchFinished();
    }
}
