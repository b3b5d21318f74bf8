/*
 * Lets the user choose two text sizes, one for list entries and one for article text, on a
 * settings screen with live previews. The fragment hands all view work to a nested panel. Building
 * the view reads the stored sizes through the static getters, which first migrate older preference
 * keys, and then places two seek bars on the same step scale. Moving a bar updates its preview at
 * once, and an optional match checkbox keeps both bars at the same progress. Nothing is written to
 * preferences until onPause, when changed sizes are saved and passed to the rest of the app.
 */
package com.torvibex.container;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.AppPreferences;
import com.evrivo.core.adapter.ItemViewHolder;
import com.evrivo.translation.ArticleView;

/**
 * Hosts the font panel and applies theme backgrounds. applyFontSettings reads panel.rootView, so
 * it only works after onCreateView has had the panel build its view.
 */
public class SettingsFontFragment extends Fragment {

    /**
     * Minimal List Text Size.
     */
    private static final float minListTextSize = BrandSpecs.getInstance().getMinListTextSize();
    /**
     * Maximal List Text Size.
     */
    private static final float maxListTextSize = BrandSpecs.getInstance().getMaxListTextSize();

    /**
     * Minimal Article Text Size.
     */
    public static final int minFontSize = BrandSpecs.getInstance().getMinFontSize();
    /**
     * Maximal Article Text Size.
     */
    public static final int maxFontSize = (int) BrandSpecs.getInstance().getMaxFontSize();

    /**
     * Number of the intervals on seek bar.
     */
    public static final int seekSteps = (int) Math.ceil((maxListTextSize - minListTextSize));

    /**
     * Keeps a stored list size inside the brand's range, so a value saved under other limits still
     * maps onto the seek bar. seekSteps, which both bars share, is the ceiling of this range's
     * width; for example, a width of 7.5 sp gives 8 steps.
     */
    private static float clampListTextSize(float sizeSp) {
        if (sizeSp < minListTextSize)
            sizeSp = minListTextSize;
        else if (sizeSp > maxListTextSize)
            sizeSp = maxListTextSize;
        return sizeSp;
    }

    /**
     * Maps src linearly from [sMin, sMax] onto [tMin, tMax] in float arithmetic; for example, src
     * 21 in 12..30 lands at the midpoint of the target range. Equal sMin and sMax would divide by
     * zero, but the callers pass fixed, distinct bounds.
     */
    private static float interpolate(int src, int sMin, int sMax, float tMin, float tMax) {
        return (tMax - tMin) * (src - sMin) / (sMax - sMin) + tMin;
    }

    /**
     * Runs the migration first, so an old-format value is converted before it is read. A missing
     * key falls back to the brand default, and the result is clamped.
     */
    public static float getListTextSize(SharedPreferences prefs) {
        migrateSettings(prefs);
        return clampListTextSize(prefs.getFloat("list_text_size", BrandSpecs.getInstance().getDefaultListTextSize()));
    }

    /**
     * Follows the same pattern for the article size: migrate, read "font_size" with the brand base
     * size as default, then clamp.
     */
    public static int getFontSize(SharedPreferences prefs) {
        migrateSettings(prefs);
        return clampFontSize(prefs.getInt("font_size", BrandSpecs.getInstance().getBaseFontSize()));
    }

    /**
     * Scroll container from the inflated layout, kept so that applyFontSettings can re-theme it on
     * each onStart.
     */
    private View scrollView;


    /**
     * Runs only while "list_text_size" is absent, so once a conversion has written that key it
     * does nothing. Values in the separate "Settings" file are first copied into prefs and removed
     * there; because apply() updates memory at once, the check below already sees the copied
     * "text_size". The old sizes are then rescaled: text_size from 12..30 onto the list range, and
     * font_size from 50..270 onto the article range, rounded. For example, a font_size of 160,
     * halfway through its range, becomes the middle article size.
     */
    private static void migrateSettings(SharedPreferences prefs) {
        if (!prefs.contains("list_text_size")) {
            SharedPreferences.Editor edit = prefs.edit();
            SharedPreferences old = LaunchApplication.getInstance().getSharedPreferences("Settings", 0);
            if (old.contains("text_size")) {
                // -1 marks a missing old value, and the size > 0 checks below skip it.
                edit.putInt("text_size", old.getInt("text_size", -1))
                        .putInt("font_size", old.getInt("font_size", -1))
                        .apply();
                old.edit().remove("text_size").remove("font_size").apply();
            }
            if (prefs.contains("text_size")) {
                int size = prefs.getInt("text_size", -1);
                // text_size is removed even when it is not positive, so an unusable old value is
                // dropped instead of being converted.
                edit.remove("text_size");
                if (size > 0)
                    edit.putFloat("list_text_size", interpolate(size, 12, 30, minListTextSize, maxListTextSize));
                size = prefs.getInt("font_size", -1);
                if (size > 0)
                    edit.putInt("font_size", Math.round(interpolate(size, 50, 270, minFontSize, maxFontSize)));
                edit.apply();
            }
        }
    }

    /**
     * Clamps the article size the same way, against minFontSize and maxFontSize.
     */
    private static int clampFontSize(int sizePercent) {
        if (sizePercent < minFontSize)
            sizePercent = minFontSize;
        else if (sizePercent > maxFontSize)
            sizePercent = maxFontSize;
        return sizePercent;
    }

    /**
     * Applies the theme background to the scroll view and to the article preview.
     */
    private void applyFontSettings() {
        ThemeSelector ts = BrandSpecs.getInstance().getThemeSelector();
        if (ts != null) {
            ts.applyBackground(false, scrollView).applyBackground(false, panel.rootView.findViewById(ResourceHelper.getId("articlefontw")));
        }
    }

    private final FontSettingsPanel panel = new FontSettingsPanel();

    @Override
    public void onPause() {
        // This is the only point where slider changes are saved and reach the rest of the app, so
        // leaving the screen by any route commits them.
        panel.applyFontChanges();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = panel.createView(inflater, container, savedInstanceState);
        scrollView = result.findViewById(R.id.scroll);
        applyFontSettings();
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        applyFontSettings();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Spacers depend on the device layout, so they are recomputed when the configuration
        // changes without the view being recreated.
        panel.refreshLayouts(newConfig);
    }


    /**
     * Owns the inflated views and the last saved sizes. The cached listTextSize and fontSize let
     * applyFontChanges skip writing when neither bar has moved.
     */
    static class FontSettingsPanel {

        private SeekBar.OnSeekBarChangeListener createArticleFontListener(final WebView articleView, final SeekBar listTextSeekBar, final SeekBar articleFontSeekBar) {
            return new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Inverts the progress mapping in initArticleFontSeekBar. For example, an
                    // 80-point range over 8 steps gives 10 per step, so progress 3 yields min +
                    // 30. The preview page is then rebuilt at that size.
                    int fontSize = (int) Math.ceil((maxFontSize - minFontSize) / (double) seekSteps * progress) + minFontSize;
                    articleView.loadDataWithBaseURL("shdd:/translation", buildArticleHtml(fontSize), "text/html", null, null);
                    // Only moves made by the user spread to the other bar. The setProgress call in
                    // syncMatchedProgress reports fromUser as false, which stops the two listeners
                    // from feeding each other.
                    if (fromUser)
                        syncMatchedProgress(listTextSeekBar, articleFontSeekBar);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };
        }

        private static abstract class ResizeCallback {
            @JavascriptInterface
            public abstract void onresize(int height);
        }


        private SharedPreferences preferences;
        private View rootView;
        private LinearLayout listTextContainer;
        private SeekBar listTextSeekBar;
        private SeekBar articleFontSeekBar;
        private TextView listTextPreview;
        private WebView articlePreview;
        private float listTextSize;
        private int fontSize;

        /**
         * Converts the size to a percentage of the brand base size using integer division; for
         * example, 120 against a base of 100 gives 120.
         */
        private String buildArticleHtml(int fontSize) {
            return BrandSpecs.getInstance().buildSettingsHtml("shdd", fontSize * 100 / BrandSpecs.getInstance().getBaseFontSize());
        }

        /**
         * Enables JavaScript so the page can report its height through the "shdd" bridge. It then
         * loads HTML built from the fontSize field, which initArticleFontSeekBar must have set
         * first.
         */
        private void loadArticlePreview(Context context, WebView view) {
            view.getSettings().setJavaScriptEnabled(true);
            ArticleView.applyMinFontSize(context, view);
            ArticleView.applyTextZoom(context, view);
            view.addJavascriptInterface(createResizeCallback(context, view), "shdd");
            view.loadDataWithBaseURL("shdd:/translation", buildArticleHtml(fontSize), "text/html", null, null);
        }

        /**
         * Uses listTextSize, so initListTextSeekBar has to run before it. A null preview is
         * skipped.
         */
        private void applyListTextPreview(Context context, TextView preview) {
            if (preview != null) {
                preview.setTextSize(listTextSize);
                preview.setText(BrandSpecs.getInstance().getSettingsExample(listTextSize));
                ItemViewHolder.applyFont(context, preview);
            }
        }

        private void applyLayoutStyle(LinearLayout ll) {
            if (ll != null) {
                DeviceUtils.updateSpacers(ll);
            }
        }

        /**
         * The list bar is optional, but listTextSize is loaded even when the bar is missing, so
         * applyFontChanges still has a baseline. Progress is the size's fraction of the range
         * times seekSteps, rounded. The listener is attached after setProgress, so setting the
         * initial position does not trigger it.
         */
        private void initListTextSeekBar(SeekBar articleFontSeekBar, SeekBar listTextSeekBar) {
            if (listTextSeekBar != null)
                listTextSeekBar.setMax(seekSteps);

            listTextSize = getListTextSize(preferences);

            if (listTextSeekBar != null) {
                listTextSeekBar.setProgress((int) Math.round(((double) listTextSize - minListTextSize) / (maxListTextSize - minListTextSize) * seekSteps));
                listTextSeekBar.setOnSeekBarChangeListener(createListTextListener(listTextSeekBar, articleFontSeekBar));
            }
        }

        /**
         * This bar is used without a null check. It shares the seekSteps scale even though the
         * article range differs, so equal progress means the same relative position on both bars.
         */
        private void initArticleFontSeekBar(SeekBar articleFontSeekBar, SeekBar listTextSeekBar, WebView articleView) {
            articleFontSeekBar.setMax(seekSteps);
            fontSize = getFontSize(preferences);
            articleFontSeekBar.setProgress((int) Math.round(((double) fontSize - minFontSize) / (maxFontSize - minFontSize) * seekSteps));
            articleFontSeekBar.setOnSeekBarChangeListener(createArticleFontListener(articleView, listTextSeekBar, articleFontSeekBar));
        }

        /**
         * The match row is wired only when the brand makes it visible; otherwise the "fontmatchp"
         * view is hidden. Tapping anywhere in the row toggles the box.
         */
        private void initFontMatchCheckbox(final SeekBar articleFontSeekBar, final SeekBar listTextSeekBar, LinearLayout ll) {
            if (BrandSpecs.getInstance().isVisible()) {
                if (ll != null) {
                    DeviceUtils.updateSpacers(ll);
                    {
                        final CheckBox matchCheckbox = (CheckBox) ll.findViewById(ResourceHelper.getId("fontmatch"));
                        ll.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                matchCheckbox.toggle();
                            }
                        });

                        matchCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // The choice is saved immediately, unlike the sizes. Toggling it
                                // on snaps the article bar to the list bar's position.
                                preferences.edit().putBoolean("key_match_font", isChecked).apply();
                                syncMatchedProgress(articleFontSeekBar, listTextSeekBar);
                            }
                        });
                        // Restores the saved state after the listener is attached. Restoring true
                        // therefore fires the listener, which saves the value again and syncs the
                        // bars.
                        matchCheckbox.setChecked(preferences.getBoolean("key_match_font", false));
                    }
                }
            } else {
                rootView.findViewById(ResourceHelper.getId("fontmatchp")).setVisibility(View.GONE);
            }
        }

        private SeekBar.OnSeekBarChangeListener createListTextListener(final SeekBar listTextSeekBar, final SeekBar articleFontSeekBar) {
            return new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Uses the same linear step as applyFontChanges: the range width divided by
                    // seekSteps, times progress, plus the minimum, kept as a float.
                    float size = ((maxListTextSize - minListTextSize) / seekSteps) * progress + minListTextSize;
                    listTextPreview.setTextSize(size);
                    listTextPreview.setText(BrandSpecs.getInstance().getSettingsExample(size));
                    if (fromUser)
                        syncMatchedProgress(articleFontSeekBar, listTextSeekBar);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };
        }


        /**
         * Page scripts call onresize off the main thread, so the height is passed through a
         * Handler created here, on the thread that builds the view, and is applied there. CSS
         * pixels become device pixels; for example, a height of 200 at density 1.5 gives 300.
         */
        private ResizeCallback createResizeCallback(final Context context, final WebView webView) {
            return new ResizeCallback() {
                private final float density = context.getResources().getDisplayMetrics().density;
                private final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // msg.what carries the pixel height, making the WebView exactly as tall as
                        // its content.
                        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, msg.what));
                    }
                };

                @JavascriptInterface
                public void onresize(int height) {
                    handler.sendEmptyMessage((int) Math.ceil(height * density));
                }
            };
        }

        /**
         * Copies progress from src to target only while the match box exists and is checked,
         * scaled by the ratio of the bars' maxima with integer division. Both bars use seekSteps
         * as their maximum, so the value is copied unchanged.
         */
        private void syncMatchedProgress(SeekBar targetSeekBar, SeekBar srcSeekBar) {
            CheckBox matchCheckBox = (CheckBox) rootView.findViewById(ResourceHelper.getId("fontmatch"));
            if (matchCheckBox != null) {
                if (matchCheckBox.isChecked()) {
                    targetSeekBar.setProgress(srcSeekBar.getProgress() * targetSeekBar.getMax() / srcSeekBar.getMax());
                }
            }
        }

        /**
         * The order of steps matters. The article bar sets fontSize before loadArticlePreview uses
         * it, and the list bar sets listTextSize before applyListTextPreview reads it. The match
         * checkbox is wired last, once both bars exist, and the brand may then adjust the finished
         * view.
         */
        public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Context context = inflater.getContext();
            preferences = AppPreferences.getPreferences(context);
            rootView = inflater.inflate(R.layout.msettings_font_view, null);

            listTextContainer = (LinearLayout) rootView.findViewById(ResourceHelper.getId("listtextc"));
            articleFontSeekBar = (SeekBar) rootView.findViewById(R.id.articlefonts);
            listTextSeekBar = (SeekBar) rootView.findViewById(ResourceHelper.getId("listtexts"));
            listTextPreview = (TextView) rootView.findViewById(ResourceHelper.getId("listtextv"));
            articlePreview = (WebView) rootView.findViewById(R.id.articlefontw);

            applyLayoutStyle(listTextContainer);
            initArticleFontSeekBar(articleFontSeekBar, listTextSeekBar, articlePreview);
            initListTextSeekBar(articleFontSeekBar, listTextSeekBar);
            applyListTextPreview(context, listTextPreview);
            DeviceUtils.updateSpacers((LinearLayout) rootView.findViewById(R.id.articlefontc));
            loadArticlePreview(context, articlePreview);
            initFontMatchCheckbox(articleFontSeekBar, listTextSeekBar, (LinearLayout) rootView.findViewById(ResourceHelper.getId("fontmatchc")));

            BrandSpecs.getInstance().customizeFontSettings(rootView);

            return rootView;
        }

        /**
         * Recomputes both sizes from the bar positions. Each size that differs from its cached
         * value is saved, pushed to AppPreferences and reported to SettingsFontActivity. An
         * article change also refreshes fonts in an open session.
         */
        public void applyFontChanges() {
            float newListTextSize = listTextSize;
            if (listTextSeekBar != null)
                newListTextSize = ((maxListTextSize - minListTextSize) / seekSteps) * listTextSeekBar.getProgress() + minListTextSize;
            if (listTextSize != newListTextSize) {
                listTextSize = newListTextSize;
                preferences.edit()
                        .putFloat("list_text_size", newListTextSize).apply();
                AppPreferences.setListTextSize(newListTextSize);
                SettingsFontActivity.onListTextSizeChanged();
            }

            if (articleFontSeekBar != null) {
                // Uses the same formula as the article listener, so the saved value matches the
                // size the preview showed.
                int fontSize = (int) Math.ceil((maxFontSize - minFontSize) / (double) seekSteps * articleFontSeekBar.getProgress()) + minFontSize;
                if (fontSize != this.fontSize) {
                    this.fontSize = fontSize;
                    preferences.edit().putInt("font_size", fontSize).apply();
                    AppPreferences.setFontSize(fontSize);
                    if (LaunchApplication.getInstance().isSessionOpen())
                        LaunchApplication.getInstance().getOrCreateSession().refreshFonts();
                    SettingsFontActivity.onFontSizeChanged();
                }
            }
        }

        void refreshLayouts(Configuration newConfig) {
            DeviceUtils.updateSpacers((LinearLayout) rootView.findViewById(ResourceHelper.getId("fontmatchc")));
            DeviceUtils.updateSpacers((LinearLayout) rootView.findViewById(ResourceHelper.getId("listtextc")));
            DeviceUtils.updateSpacers((LinearLayout) rootView.findViewById(ResourceHelper.getId("articlefontc")));
        }
    }

}
