package com.torvibex.container.layout;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.SlidingSplitterLayout;
import com.evrivo.branding.BrandSpecs;

/**
 * Holds the device-size flags read once in init and answers layout questions from them.
 */
public class DeviceUtils3 {

    public enum DeviceType {
        PHONE,
        TABLET,
        LARGE_TABLET
    }

    private static boolean tablet;
    private static boolean largeTablet;

    /**
     * Truncates toward zero. For example, 3 dp at density 1.5 gives 4.5, which becomes 4 px.
     */
    public static int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = LaunchApplication.getInstance().getResources().getDisplayMetrics();
        int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return px;
    }

    /**
     * The large-tablet flag is checked first, so a device with both flags set reports
     * LARGE_TABLET. Before init runs, both flags are false and PHONE is returned.
     */
    public static DeviceType getDeviceType() {
        if (isLargeTablet()) {
            return DeviceType.LARGE_TABLET;
        } else {
            if (isTablet()) {
                return DeviceType.TABLET;
            } else {
                return DeviceType.PHONE;
            }
        }

    }

    /**
     * Gives spacer1 and spacer2 the same weight, read as a float from the given resource. Layouts
     * without spacer1 are left untouched. Where spacer1 exists, spacer2 and both separators must
     * exist too.
     */
    public static void applySpacerWeights(Activity activity, int integer_screen_part) {
        View spacer1 = activity.findViewById(R.id.spacer1);
        if (spacer1 == null)
            return;

        TypedValue outValue = new TypedValue();
        activity.getResources().getValue(integer_screen_part, outValue, true);

        float notSelectedScreenPart = outValue.getFloat();

        View spacer2 = activity.findViewById(R.id.spacer2);
        ((LinearLayout.LayoutParams)spacer1.getLayoutParams()).weight = notSelectedScreenPart;
        // A separator is shown only while its spacer has a positive weight, so zero-width spacers
        // leave no stray line.
        activity.findViewById(R.id.spacer1_sep).setVisibility(notSelectedScreenPart > 0 ? View.VISIBLE : View.GONE);
        ((LinearLayout.LayoutParams) spacer2.getLayoutParams()).weight = notSelectedScreenPart;
        activity.findViewById(R.id.spacer2_sep).setVisibility(notSelectedScreenPart > 0 ? View.VISIBLE : View.GONE);
        // Without a new layout pass the changed weights would not take effect.
        spacer2.getParent().requestLayout();
    }

    /**
     * Must run before isTablet, isLargeTablet or getDeviceType are used; until then they all
     * report a phone.
     */
    public static void init(Context context) {

        tablet = context.getResources().getBoolean(R.bool.isTablet);
        largeTablet = context.getResources().getBoolean(R.bool.isLargeTablet);

        BrandSpecs.getInstance().init(context.getApplicationContext());
    }

    /**
     * Only a container with exactly two children is treated as two panes; any other count is left
     * as is.
     */
    public static void applyPaneWeights(Resources r, View activityContent) {
        if (activityContent != null) {

            if (activityContent.findViewById(R.id.activity_content) instanceof LinearLayout) {
                LinearLayout twoPaneContainer = (LinearLayout) activityContent.findViewById(R.id.activity_content);

                if (twoPaneContainer != null && twoPaneContainer.getChildCount() == 2) {
                    // 2-pane mode
                    ((LinearLayout.LayoutParams)twoPaneContainer.getChildAt(0).getLayoutParams()).weight = r.getInteger(R.integer.left_screen_part);
                    ((LinearLayout.LayoutParams) twoPaneContainer.getChildAt(1).getLayoutParams()).weight = r.getInteger(R.integer.right_screen_part);
                    twoPaneContainer.requestLayout();
                }
            } else if (activityContent.findViewById(R.id.activity_content) instanceof SlidingSplitterLayout) {
                SlidingSplitterLayout twoPaneContainer = (SlidingSplitterLayout) activityContent.findViewById(R.id.activity_content);

                if (twoPaneContainer != null && twoPaneContainer.getChildCount() == 2) {
                    // 2-pane mode
                    twoPaneContainer.setPagesLayoutWidthPercent(r.getInteger(R.integer.left_screen_part)/100f, r.getInteger(R.integer.right_screen_part)/100f);
                    twoPaneContainer.requestLayout();
                }
            }
        }
    }

    /**
     * Adds spacer views at both ends of the layout if missing and sets their weights
     * (non-zero on tablets or in landscape orientation)
     */
    public static void updateSpacers(LinearLayout activityContent) {
        // The container must already have at least one child, because its first and last children
        // are read without a null check.
        boolean twoPane = isTablet() || activityContent.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The "spacer" tag makes repeated calls reuse existing spacers instead of adding new ones.
        View leftSpacer = "spacer".equals(activityContent.getChildAt(0).getTag()) ? activityContent.getChildAt(0) : null;

        if (leftSpacer == null) {
            leftSpacer = new View(activityContent.getContext());
            // Zero width with weight 0 keeps a spacer fully collapsed in single-pane mode.
            leftSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
            leftSpacer.setTag("spacer");
            activityContent.addView(leftSpacer, 0);
        }
        ((LinearLayout.LayoutParams)leftSpacer.getLayoutParams()).weight = twoPane ? 0.1f : 0;

        // add right spacer
        View rightSpacer = "spacer".equals(activityContent.getChildAt(activityContent.getChildCount()-1).getTag()) ? activityContent.getChildAt(activityContent.getChildCount()-1) : null;
        if (rightSpacer == null) {
            rightSpacer = new View(activityContent.getContext());
            rightSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
            rightSpacer.setTag("spacer");
            activityContent.addView(rightSpacer, activityContent.getChildCount());
        }
        ((LinearLayout.LayoutParams)rightSpacer.getLayoutParams()).weight = twoPane ? 0.05f : 0;
        activityContent.requestLayout();
    }

    public static boolean isTablet() {
        return tablet;
    }

    /** Tablets show list and article side by side. */
    public static boolean isTwoPane() {
        return isTablet();
    }

    public static boolean isLandscape() {
        return LaunchApplication.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isLargeTablet() {
        return largeTablet;
    }
}
