/*
 * Runs the spelling game's start screen: the user picks one of six fixed languages in a grid and a
 * game type (the full dictionary or their chosen words), then opens GameActivity or
 * StatisticsActivity for that language. Word counts from a SpellStatistics store, opened in
 * onCreate and closed in onDestroy, decide whether the start and statistics buttons are enabled. A
 * global layout listener, added in onStart and removed in onStop, replays the grid tap for the
 * remembered language after every layout, so the highlight and buttons follow the selection.
 * Limited products save the choice in preferences, and onResume reads it back.
 */
package com.torvibex.container.spell_game;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ChildDrawerActivity;
import com.torvibex.container.GameDialogs;
import com.torvibex.container.analytics.ScreenTracker;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.AppPreferences;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.db.SpellStatistics;

import java.util.ArrayList;

public class SpellGameStartActivityCat extends ChildDrawerActivity {
    private LanguageGridAdapter languageAdapter;
    /**
     * The list order is the grid order: positions from the grid index this list directly, and
     * indexOf maps a code back to its cell.
     */
    private final ArrayList<String> languageCodes = new ArrayList<String>();
    private final int orientationMode = 1;
    private GridView languageGrid;
    private RadioGroup gameTypeGroup;
    private RadioButton changedWordsRadio, fullDictRadio;
    private SpellStatistics wordStats;
    private View startButton;
    private View statisticsButton;
    private TextView descriptionView;
    private boolean changedWordsMode;
    private String selectedLanguage;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public SpellGameStartActivityCat() {
        languageCodes.add(LanguageSettings.Russian.code);
        languageCodes.add(LanguageSettings.English.code);
        languageCodes.add(LanguageSettings.French.code);
        languageCodes.add(LanguageSettings.Italian.code);
        languageCodes.add(LanguageSettings.German.code);
        languageCodes.add(LanguageSettings.Spanish.code);
    }

    /**
     * The product id is part of the key, so each product remembers its own language.
     */
    private String prefKey() {
        return "SPELL_LANG_KEY" + LaunchApplication.getCurrentProduct().id;
    }

    /**
     * Statistics is enabled when any statistics exist for the language. Start is enabled when a
     * language is set and either the full dictionary is checked, or chosen words is checked and
     * listByLanguage returns at least one word (&& binds tighter than ||).
     */
    private void updateButtons() {
        setViewEnabled(statisticsButton, wordStats.countLanguage(selectedLanguage) > 0);
        boolean enabled = selectedLanguage != null &&
                (gameTypeGroup.getCheckedRadioButtonId() == fullDictRadio.getId() ||
                        gameTypeGroup.getCheckedRadioButtonId() == changedWordsRadio.getId() &&
                                wordStats.listByLanguage(selectedLanguage, true).size() > 0);

        setViewEnabled(startButton, enabled);
    }

    private void lockPortrait() {
        // 1 is the portrait value of the requested-orientation constants.
        setRequestedOrientation(1);
    }

    /**
     * Before Honeycomb, View.setAlpha does not exist, so a zero-length AlphaAnimation with
     * fillAfter holds the alpha instead.
     */
    static void setViewAlpha(View view, float alpha) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
            alphaAnimation.setDuration(0);
            alphaAnimation.setFillAfter(true);
            view.startAnimation(alphaAnimation);
        } else {
            view.setAlpha(alpha);
        }
    }

    /**
     * Disabled views are faded to 0.15 and enabled ones are shown at full opacity.
     */
    private void setViewEnabled(View button, boolean enabled) {
        button.setEnabled(enabled);
        if (enabled)
            setViewAlpha(button, 1.0f);
        else
            setViewAlpha(button, 0.15f);
    }

    private void selectLanguage(String code, View cell, boolean mainLang) {
        selectedLanguage = code;
        // Here the chosen-words check uses countSelected, while updateButtons checks
        // listByLanguage.
        setViewEnabled(startButton, fullDictRadio.isChecked() ||
                changedWordsRadio.isChecked() && wordStats.countSelected(selectedLanguage) >= 1);
        // Unlike updateButtons, this hides the statistics button when the language has no
        // statistics instead of just disabling it.
        statisticsButton.setVisibility(wordStats.countLanguage(selectedLanguage) < 1 ? View.GONE : View.VISIBLE);
        // Only the tapped cell is painted, and the caller resets the other cells.
        if (mainLang) {
            cell.setBackgroundColor(getResources().getColor(R.color.fc_blue));
        }
        // Only limited products persist the language, and for others the read in onResume falls
        // back to the in-memory value.
        if (LaunchApplication.getCurrentProduct().isLimitedProduct()) {
            AppPreferences.getPreferences(this).edit().putString(prefKey(), selectedLanguage).apply();
        }
    }

    private void setDescription(boolean isUserDicMode) {
        descriptionView.setText(isUserDicMode ? R.string.spell_game_description_custommode_v2 : R.string.spell_game_description_v2);
    }

    @Override
    public ProductType getCurrentSection() {
        return ProductType.SPELLING_GAME_AS_PRODUCT;
    }

    /**
     * Normalises the code through LanguageSettings and replaces the adapter so the grid rebinds
     * its cells.
     */
    public void applyLanguage(String code) {
        selectedLanguage = LanguageSettings.fromCode(code).code;
        languageAdapter = new LanguageGridAdapter(this, languageCodes);
        languageGrid.setAdapter(languageAdapter);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        DeviceUtils.applySpacerWeights(this, R.dimen.left_right_spacer_weight_center);

        // Tablets keep their layout, and phones stack the content block vertically in portrait and
        // horizontally in landscape.
        if (DeviceUtils.isTablet()) return;

        LinearLayout contentBlock = (LinearLayout) findViewById(R.id.contentblock);
        boolean vertical = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;

        if (vertical) {
            contentBlock.setOrientation(LinearLayout.VERTICAL);
        } else {
            contentBlock.setOrientation(LinearLayout.HORIZONTAL);
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store stays open until onDestroy, and every button check reads from it.
        wordStats = new SpellStatistics(this).open();

        final View fragmentView = getLayoutInflater().inflate(R.layout.mdrawer_layout, null);
        ViewGroup contentGroup = (ViewGroup) fragmentView.findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.hello_layout_catalog, contentGroup, true);
        setContentView(fragmentView);
        Product2 product = LaunchApplication.getCurrentProduct();
        ScreenTracker.track(ScreenTracker.Type.SPELLING_GAME, product.id);
        getActionBarHelper().setTitle(product.getTitle());

        languageGrid = (GridView) findViewById(R.id.languages);
        languageAdapter = new LanguageGridAdapter(this, languageCodes);

        languageGrid.setAdapter(languageAdapter);
        // Despite its name, density is the item padding. A cell is the padding on both sides plus
        // the icon width, and the grid is sized for two rows plus 2 px; for example, padding 8 and
        // icon 48 give cell 64 and height 130.
        float density = getResources().getDimension(R.dimen.padding_item_langs);
        float cell_height = density * 2 + getResources().getDimension(R.dimen.lang_subicon_width_grid);
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) (cell_height * 2 + 2));
        lparam.topMargin = getResources().getDimensionPixelSize(R.dimen.spell_preview_button_margintop);
        lparam.bottomMargin = getResources().getDimensionPixelSize(R.dimen.spell_preview_button_margintop);
        languageGrid.setLayoutParams(lparam);
        gameTypeGroup = (RadioGroup) findViewById(R.id.type_game);
        changedWordsRadio = (RadioButton) findViewById(R.id.changed_words);
        fullDictRadio = (RadioButton) findViewById(R.id.full_dict);
        startButton = findViewById(R.id.buttonStart);
        statisticsButton = findViewById(R.id.buttonStatistics);
        descriptionView = (TextView) findViewById(R.id.descriptiongame);
        // Checks the full-dictionary option before any listener is attached, so this click does
        // not set the description; onResume does that by clicking the checked button again.
        fullDictRadio.performClick();
        fullDictRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedLanguage != null) {
                    updateButtons();
                }
                setDescription(false);
            }
        });
        changedWordsRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedLanguage != null) {
                    updateButtons();
                }
                setDescription(true);
            }
        });
        languageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // For an available language, select it and reset every other child to -1 (opaque
                // white). For an unavailable one, show the upgrade dialog when the free version
                // has no product for that language, and otherwise show the language dialog.
                if (languageAdapter.isAvailable(position)) {
                    selectLanguage(languageCodes.get(position), view, true);
                    for (int i = 0; i < languageGrid.getChildCount(); i++) {
                        if (i != position) {
                            languageGrid.getChildAt(i).setBackgroundColor(-1);
                        }
                    }
                } else {
                    if(Product2.findForLanguage(LaunchApplication.getCurrentProduct(), languageCodes.get(position)) == null && LaunchApplication.isFreeVersion()){
                        Dialog dialog = new GameDialogs.UpgradeDialog(SpellGameStartActivityCat.this);
                        dialog.setCancelable(true);
                        dialog.show();
                    }else{
                        Dialog dialog = new GameDialogs.LanguageDialog(SpellGameStartActivityCat.this, languageCodes.get(position));
                        dialog.setCancelable(true);
                        dialog.show();
                    }
                }
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number of questions is the count of selected words, capped at 10: 25 gives
                // 10, and 4 gives 4.
                changedWordsMode = (gameTypeGroup.getCheckedRadioButtonId() == R.id.changed_words);
                int loc_cou = wordStats.countSelected(selectedLanguage);
                startActivity(new Intent(getApplication(), GameActivity.class)
                        .putExtra("changedLang", selectedLanguage)
                        .putExtra("game_type", changedWordsMode)
                        .putExtra("can_add_favourites", false)
                        .putExtra("countquestions", loc_cou > 10 ? 10 : loc_cou));
            }
        });
        statisticsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplication(), StatisticsActivity.class)
                        .putExtra("changedLang", selectedLanguage));
            }
        });

        DeviceUtils.applySpacerWeights(this, R.dimen.left_right_spacer_weight_center);
        setupDrawer(fragmentView);

        lockPortrait();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clicking the checked option again refreshes the description and, when a language is set,
        // the buttons each time the screen resumes.
        findViewById(gameTypeGroup.getCheckedRadioButtonId()).performClick();
        // Restore language selection
        selectedLanguage = AppPreferences.getPreferences(this).getString(prefKey(), selectedLanguage);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after every layout pass: it replays the grid tap for the remembered language, or
        // clears the selection if that cell is unavailable. It then always calls updateButtons,
        // even when no language is selected.
        languageGrid.getViewTreeObserver().addOnGlobalLayoutListener(
                layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (selectedLanguage != null) {
                            int position = languageCodes.indexOf(selectedLanguage);
                            if (languageAdapter.isAvailable(position)) {
                                languageGrid.getOnItemClickListener().onItemClick
                                        (languageGrid, languageGrid.getChildAt(position), position,
                                                languageGrid.getItemIdAtPosition(position));
                            } else {
                                selectedLanguage = null;
                            }
                        }
                        updateButtons();
                    }
                }
        );
    }

    @Override
    protected void onStop() {
        // Pairs with onStart, so the listener does not pile up across start and stop cycles.
        languageGrid.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Closes the store opened in onCreate.
        wordStats.close();
        super.onDestroy();
    }
}
