/*
 * Settings screen for the games: a list of five games, three language-direction options, and a
 * link to vocabulary selection. The chosen option is saved in the activity's preferences under the
 * product id. onCreate first moves any value stored under the older language-pair key to that id.
 * onCreate then clicks the saved option, which sets toLanguage, fromLanguage and sampleType; the
 * game launcher and the vocabulary link both read these fields. A game starts GameActivity only
 * when enough vocabulary is selected, otherwise a language dialog opens. Unpaid products can start
 * only the first game and get an upgrade dialog for the rest.
 */
package com.torvibex.container.pons_games.game_settings;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.GameDialogs;
import com.torvibex.container.catalog.CatalogRepository.CatalogItem;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.ListViewUtils;
import com.torvibex.container.navigation.DrawerItem;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.container.pons_games.GameActivity;
import com.torvibex.container.pons_games.alphabet_soup.AlphabetSoupFragment;
import com.torvibex.container.pons_games.memory.MemoryFragment;
import com.torvibex.container.pons_games.profitest.ProfitestFragment;
import com.torvibex.container.pons_games.snake.SnakeFragment;
import com.torvibex.container.pons_games.wordcombination.WordcombinatorFragment;
import com.torvibex.dictionary.LaunchApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SettingsGamesActivity extends MainNavDrawerActivity implements
        AdapterView.OnItemSelectedListener, NavDrawerController.DrawerHost {

    /**
     * Animation kinds for moving between settings screens.
     */
    public enum TransitionType {
        Zoom,
        SlideLeft,
        Diagonal
    }
    private final String savedStateKey = "saved_state";

    private String toLanguage;
    private String fromLanguage;
    private int sampleType;

    private ListView gamesList;
    private GameListAdapter gameListAdapter;
    @SuppressWarnings("rawtypes")
    private Class[] gameClasses;
    private ArrayList<String> gameNames;
    private ArrayList<Boolean> gameEnabled;
    /**
     * The three language options in layout order. An option's index is also its sampleType and the
     * value saved in preferences.
     */
    private List<View> languageLayouts;
    /**
     * Read from preferences and used directly as an index into languageLayouts, so it must be 0, 1
     * or 2.
     */
    private int savedSelection;
    private String prefKey;

    /**
     * Set when the vocabulary screen is opened with a slide-left animation.
     */
    private static TransitionType pendingTransition = null;
    /**
     * True for a free product, meaning neither purchased nor subscribed. It is recomputed in
     * onResume so a purchase made elsewhere is picked up.
     */
    private static Boolean stateProduct;

    /**
     * Blocks repeated taps on games and the vocabulary link until a delayed task clears it one
     * second after a game tap.
     */
    private boolean launchInProgress;

    /**
     * Copies the selection stored under the firstLanguage+secondLanguage key to the product id key
     * and removes the old key. If nothing is stored, "0" (the first option) is written.
     */
    private void unregisterPurchaseReceiver(){
        SharedPreferences pprefs = getPreferences(MODE_PRIVATE);
        String oldComponent = pprefs.getString(LaunchApplication.getCurrentProduct().firstLanguage+
                LaunchApplication.getCurrentProduct().secondLanguage, "0");
        SharedPreferences.Editor editor = pprefs.edit();
        editor.putString(LaunchApplication.getCurrentProduct().id,oldComponent);
        editor.remove(LaunchApplication.getCurrentProduct().firstLanguage+LaunchApplication.getCurrentProduct().secondLanguage);
        editor.apply();

    }

    @Override
    public ProductType getCurrentSection() {
     return ProductType.PONS_GAMES;
    }

    @Override
    public void selectItem(DrawerItem navDrawerItem) {
        // Ignores the drawer item and only resets the action bar title and subtitle for this
        // screen.
        getActionBarHelper().setTitle(getResources().getString(R.string.games_settings_title));
        getActionBarHelper().setSubtitle(getResources().getString(R.string.menu_settings));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On phones the preview layout follows the device orientation. The configuration's
        // portrait value equals LinearLayout.VERTICAL; the landscape value does not, so landscape
        // lays the children out horizontally.
        if (!DeviceUtils.isTablet()) {
            final LinearLayout gameCatalogLayout = (LinearLayout)findViewById(R.id.layout_games_preview);
            gameCatalogLayout.setOrientation(newConfig.orientation);
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        SharedPreferences pprefs = getPreferences(MODE_PRIVATE);
        // The migration runs only when the old key is present, so it happens once per product.
        if(pprefs.contains(LaunchApplication.getCurrentProduct().firstLanguage+LaunchApplication.getCurrentProduct().secondLanguage)) {
            unregisterPurchaseReceiver();
        }

        // A missing key gives "0", the first language option.
        String s = pprefs.getString(LaunchApplication.getCurrentProduct().id, "0");
        savedSelection = Integer.parseInt(s);
        //check version
        stateProduct = !LaunchApplication.getCurrentProduct().isPurchased() && !LaunchApplication.getCurrentProduct().isSubscribed();
        // Product id used both as the preference key for the selection and as the key for loading
        // progress.
        prefKey = LaunchApplication.getCurrentProduct().id;

        // Order matches gameNames, so a list position picks both a name and a fragment class.
        gameClasses = new Class[5];
        gameClasses[0] = MemoryFragment.class;
        gameClasses[1] = WordcombinatorFragment.class;
        gameClasses[2] = SnakeFragment.class;
        gameClasses[3] = AlphabetSoupFragment.class;
        gameClasses[4] = ProfitestFragment.class;

        languageLayouts  = new ArrayList<>();
        gameEnabled = new ArrayList<>();
        gameNames = new ArrayList<>();
        gameNames.add(getResources().getString(R.string.memory));
        gameNames.add(getResources().getString(R.string.word_combinator));
        gameNames.add(getResources().getString(R.string.snake));
        gameNames.add(getResources().getString(R.string.alphabet_soup));
        gameNames.add(getResources().getString(R.string.profi_test));
        // The drawer wrapper is inflated first, and the screen layout (tablet or phone variant) is
        // put into its content_frame before the whole tree becomes the content view.
        View v = getLayoutInflater().inflate(R.layout.mdrawer_layout, null);
        getActionBarHelper().setTitle(getResources().getString(R.string.games_settings_title));
        getActionBarHelper().setDisplayShowHomeEnabled(false);
        if (DeviceUtils.isTablet())
            getLayoutInflater().inflate(R.layout.settings_games_layout, (ViewGroup) v.findViewById(R.id.content_frame), true);
        else
            getLayoutInflater().inflate(R.layout.settings_games_layout_mini, (ViewGroup) v.findViewById(R.id.content_frame), true);
        setContentView(v);

        setupDrawer(v);

        gameListAdapter = new GameListAdapter(this, gameNames);
        gamesList = (ListView)findViewById(R.id.listgames);
        gamesList.setAdapter(gameListAdapter);

        ListViewUtils.fitListViewHeight(gamesList, SettingsGamesActivity.this);
        gamesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Position 0 is open to everyone; every other game needs a purchase or
                // subscription.
                if(arg2 == 0 || LaunchApplication.getCurrentProduct().isPurchased() || LaunchApplication.getCurrentProduct().isSubscribed()) {
                    if(!launchInProgress) {
                        launchInProgress = true;
                        // Loads the saved word and catalog progress for this product and language
                        // pair, then resolves them into the selected catalog items.
                        Pair<JSONArray, JSONArray> langs = LanguageSettingsHelper.loadProgress(prefKey, toLanguage, fromLanguage);
                        List<CatalogItem> catalogs = LanguageSettingsHelper.getSelectedItems(langs.first, langs.second, toLanguage, fromLanguage);
                        // Memory and the word combinator (positions 0 and 1) need at least 6
                        // selected items on phones and 12 on tablets. The other games need at
                        // least one. For example, Memory on a phone with 5 items selected is not
                        // ready, so the language dialog opens instead.
                        int i=6;
                        if(DeviceUtils.isTablet()) {i=12;}
                        boolean ready = true;
                        if(((arg2 == 0) || (arg2 == 1)) && (catalogs.size() < i)){
                            ready = false;
                        }
                        if((arg2 > 1) && (catalogs.size() == 0)){
                            ready = false;
                        }

                        if(ready) {
                            // The game is identified by its fragment class name, together with the
                            // current language direction, free-product flag and sampleType.
                            Intent gameIntent = new Intent(SettingsGamesActivity.this, GameActivity.class);
                            Bundle gameBundle = new Bundle();
                            gameBundle.putString("gameClass", gameClasses[arg2].getCanonicalName());
                            gameBundle.putString("changedLangTo", toLanguage);
                            gameBundle.putString("changedLangFrom", fromLanguage);
                            gameBundle.putBoolean("stateproduct", stateProduct);
                            gameBundle.putInt("typeofsample", sampleType);
                            gameIntent.putExtras(gameBundle);
                            gameIntent.putExtra("curgamenum", arg2);
                            startActivity(gameIntent);
                        } else {
                            // Receives !stateProduct, so the dialog is told whether the product is
                            // paid.
                            Dialog gameOptionDialog = new GameDialogs.LanguageDialog(SettingsGamesActivity.this, toLanguage, fromLanguage, !stateProduct, arg2, sampleType);
                            gameOptionDialog.setCancelable(true);
                            gameOptionDialog.show();
                        }
                        // The guard is released one second later whether a game started or the
                        // dialog opened.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    launchInProgress = false;
                                } catch (Exception ex) {
                                }
                            }
                        }, 1000);
                    }
                } else {
                    Dialog upgradeDialog = new GameDialogs.UpgradeDialog(SettingsGamesActivity.this);
                    upgradeDialog.setCancelable(true);
                    upgradeDialog.show();
                }
            }
        });

        // Options panel: a tablet or phone layout is inflated and appended to the allgamelangs
        // container.
        LinearLayout changeAllLangs = (LinearLayout) findViewById(R.id.allgamelangs);
        View li = null;
        if (DeviceUtils.isTablet()) {
            li = getLayoutInflater().inflate(R.layout.settings_changelang, null);
        } else {
            li = getLayoutInflater().inflate(R.layout.settings_changelang_smart, null);
        }
        String first = LaunchApplication.getCurrentProduct().firstLanguage;

        String second = LaunchApplication.getCurrentProduct().secondLanguage;
        // For example, with first "en" and second "de", the values are swapped. The first option
        // then uses drawable games_de_en and the second uses games_en_de.
        if("de".equals(second)){// German always comes first in the drawable names
            String tmp  = second;
            second = first;
            first = tmp;
        }
        // getIdentifier returns 0 when no such drawable exists, and the layout's default image is
        // then kept.
        int id = this.getResources().getIdentifier(String.format("games_%s_%s",first,second), "drawable", this.getPackageName());
    if(id>0) {
        ImageView imgview = (ImageView) li.findViewById(R.id.firstlanguage);
        imgview.setImageResource(id);
    }
    id = this.getResources().getIdentifier(String.format("games_%s_%s",second,first), "drawable", this.getPackageName());
        if(id>0) {
            ImageView imgview2 = (ImageView) li.findViewById(R.id.secondlanguage);
            imgview2.setImageResource(id);
        }

        ImageView imgview3 = (ImageView) li.findViewById(R.id.both);
        imgview3.setImageResource(R.drawable.bothlanguage);
        // These three views become options 0, 1 and 2, in this order.
        LinearLayout option1 = (LinearLayout) li.findViewById(R.id.varone);
        LinearLayout option2 = (LinearLayout) li.findViewById(R.id.vartwo);
        LinearLayout option3 = (LinearLayout) li.findViewById(R.id.varthree);
        languageLayouts.add(option1);
        languageLayouts.add(option2);
        languageLayouts.add(option3);
        changeAllLangs.addView(li);

        for(int i=0;i<languageLayouts.size();i++) {
            languageLayouts.get(i).setOnClickListener( new LanguageClickListener(i));
        }
        // Clicking the saved option sets the language fields and sampleType and highlights it,
        // before any game or the link can read those values.
        languageLayouts.get(savedSelection).performClick();

        TextView link = (TextView)findViewById(R.id.settings_change_own_vocabulary);
        // Opens the vocabulary groups screen at the root (an empty path) with the current
        // languages and paid state. It is ignored while a game launch is in progress.
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!launchInProgress) {
                    SettingsGamesActivityGroups.start(SettingsGamesActivity.this, new ArrayList<Integer>(), toLanguage, fromLanguage, !stateProduct, sampleType);
                    pendingTransition = TransitionType.SlideLeft;
                    SettingsGamesActivity.this.overridePendingTransition(R.anim.settings_slide_left_in, R.anim.settings_slide_left_out);
                }
            }
        });

        // Same orientation rule as in onConfigurationChanged, applied for the orientation the
        // screen starts in.
        if(!DeviceUtils.isTablet()) {
            @SuppressWarnings("deprecation") final LinearLayout gameCatalogLayout = (LinearLayout)findViewById(R.id.layout_games_preview);
            final int orientation = getResources().getConfiguration().orientation;
            gameCatalogLayout.setOrientation(orientation);
        }
    }

    /**
     * Handles a tap on one of the three language options; index is the option's position.
     */
    private class LanguageClickListener implements View.OnClickListener {

        final int index;
        LanguageClickListener(int index) {
            this.index = index;
        }
        @Override
        public void onClick(View v) {
            // Highlights the tapped option and resets the other two to white, so exactly one stays
            // highlighted.
            v.setBackgroundColor(Color.parseColor("#B4E7C1"));
            for (int j = 0; j < languageLayouts.size(); j++) {
                if (j != index) {
                    languageLayouts.get(j).setBackgroundColor(Color.parseColor("#FFFFFF"));
                }
            }
            TextView thisLink = (TextView)findViewById(R.id.settings_change_own_vocabulary);
                thisLink.setEnabled(true);
            // The language fields get the same values for every option; only sampleType differs
            // between the three.
            toLanguage = LaunchApplication.getCurrentProduct().firstLanguage;
            fromLanguage = LaunchApplication.getCurrentProduct().secondLanguage;
            sampleType = index;

            SharedPreferences launchprefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = launchprefs.edit();
            // Saved as a string because onCreate reads it back with getString and parseInt.
            editor.putString(prefKey, index + "");
            editor.apply();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Back finishes this screen directly instead of passing the key to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            consumed = true;
        }
        else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the paid state and sets a new adapter so the lock icons are drawn again for
        // the current purchase status.
        stateProduct = !LaunchApplication.getCurrentProduct().isPurchased() && !LaunchApplication.getCurrentProduct().isSubscribed();
        gameListAdapter = new GameListAdapter(this, gameNames);
        gamesList.setAdapter(gameListAdapter);
    }
}
