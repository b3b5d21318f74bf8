/*
 * Shows one checkbox per My View preference key and turns those booleans into states for numeric
 * thematic ids. The static helpers read the default SharedPreferences directly, with each key
 * defaulting to true, so other code can query enabled ids without this fragment being shown. The
 * fragment snapshots the thematic states when its view is created. On pause it asks BrandSpecs to
 * apply the My View settings, and it logs the screen when any state differs from that snapshot.
 */
package com.torvibex.container;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsMyViewFragment extends Fragment
{
  /**
   * Order matters: index i pairs with the i-th title in onCreateView. Adding a key needs a title
   * at the same position and an entry in keyToThematicIds.
   */
  private static final String[] prefKeys = new String[]
  {
      "key_myview_pronun",
      "key_myview_exampl",
      "key_myview_crossref",
      "key_myview_idioms",
      "key_myview_phrasalv",
      "key_myview_synon",
      "key_myview_pict",
  };

  @SuppressWarnings("AnonymousHasLambdaAlternative")
  private static final Map<String, int[]> keyToThematicIds = new HashMap<String, int[]>();
  static
  {
    keyToThematicIds.put("key_myview_pronun", new int[] {5 });
    keyToThematicIds.put("key_myview_exampl", new int[] {1});
    keyToThematicIds.put("key_myview_crossref", new int[] {10 });
    keyToThematicIds.put("key_myview_idioms", new int[] {4 });
    keyToThematicIds.put("key_myview_phrasalv", new int[] {3});
    keyToThematicIds.put("key_myview_synon", new int[] {12, 11});
    keyToThematicIds.put("key_myview_pict", new int[] {9});

    // Compares counts only. A mismatch stops class initialisation with an error on first use of
    // the class.
    if(keyToThematicIds.keySet().size() != prefKeys.length)
    {
      throw new IllegalStateException("MyView. All preference keys must assign with thematic");
    }
  }

  /**
   * Asks the user to confirm, then opens the My View screen with the activity kind under "w". The
   * activity is cast to FragmentActivity for the dialog.
   */
  public  static void showMyViewDialog(final ActionBarActivity activity)
  {
    DialogFactory.showConfirmDialog((FragmentActivity) activity,
        (CharSequence) ResourceHelper.getStringByName("settings_my_view_dialog_message"),
        ResourceHelper.getStringByName("settings_my_view_dialog_go"), new Runnable()
        {
          @Override
          public void run()
          {
            activity.startActivity(new Intent(activity, SettingsMyViewActivity.class).putExtra("w", activity.getActivityKind()));
          }
        });
  }

  /**
   * Uses the application instance, so it works when no fragment or activity is at hand.
   */
  private static boolean readPreference(String pref, boolean defValue)
  {
    return PreferenceManager.getDefaultSharedPreferences(LaunchApplication.getInstance())
        .getBoolean(pref, defValue);
  }

  /**
   * Return state for every thematicId that defined
   */
  public static SparseArray<Boolean> buildThematicStates()
  {
    // Walks the keys in prefKeys order and writes each key's value for every id it maps to; if two
    // keys shared an id, the later key would win. For example, with synonyms turned off and the
    // other keys unset, ids 12 and 11 get false and every other id gets true.
    SparseArray<Boolean> result=  new SparseArray<Boolean>();

    for (String key: prefKeys)
    {

      int[] thematicIds = keyToThematicIds.get(key);
      if(thematicIds != null)
      {
        for (int id: thematicIds)
        {
          result.put(id, readPreference(key, true));
        }
      }
    }

    return result;
  }

  /**
   * Return list of thematical ids which must be active by
   * provided settings
   */
  public static List<Integer> getEnabledThematicIds()
  {
    // SparseArray keeps its keys in ascending order, so the list comes out sorted by id.
    List<Integer> result = new ArrayList<Integer>();

    SparseArray<Boolean> enablingFlags = buildThematicStates();

    for (int i = 0; i < enablingFlags.size(); i++)
    {
      int id = enablingFlags.keyAt(i);
      // Unboxing cannot fail here, because buildThematicStates stores only non-null values.
      boolean state = enablingFlags.get(id);

      if(state)
      {
        result.add(id);
      }
    }

    return result;
  }

  /**
   * Simple initializer/checker change or not
   */
  private boolean hasChanged()
  {
    // Without a snapshot, as before onCreateView has run, every pause counts as a change.
    if(savedState != null)
    {
      SparseArray<Boolean> current = buildThematicStates();

      for (int i = 0; i < current.size(); i++)
      {
        int key = current.keyAt(i);
        Boolean state = current.get(key);

        // An id missing from the snapshot gives null, which equals treats as a change.
        if(!state.equals(savedState.get(key)))
        {
          return true;
        }
      }

      return false;
    }

    return true;
  }


  @Override
  public void onPause()
  {
    super.onPause();

    // Applied on every pause, changed or not; only the log depends on hasChanged.
    BrandSpecs.getInstance().applyMyViewSettings();

    // savedState is not refreshed here, so each later pause also logs as long as the states still
    // differ from the snapshot taken at view creation.
    if(hasChanged())
    {
      SettingsMyViewActivity.logMyViewScreen();
    }
  }

  /**
   * Replaced in onCreateView. Entries stay null until they are built, hence the null check in
   * onConfigurationChanged.
   */
  private SettingsFragment.CheckboxOption [] optionRows = new SettingsFragment.CheckboxOption[prefKeys.length];
  private SparseArray<Boolean> savedState;

  @SuppressWarnings("AnonymousHasLambdaAlternative")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(inflater.getContext());

    final View view = inflater.inflate(R.layout.msettings_myview, container);
    TextView headerText = (TextView) view.findViewById(R.id.myview_category_title);
    headerText.setText(ResourceHelper.getStringByName("settings_myview_summary"));

    LinearLayout wrapperLayout = (LinearLayout) view.findViewById(R.id.myview_category_layout_inner);

    String [] titles = new String[]
    {
      ResourceHelper.getStringByName("setting_view_hide_pron"),
      ResourceHelper.getStringByName("setting_view_hide_examples"),
      ResourceHelper.getStringByName("setting_view_hide_refer"),
      ResourceHelper.getStringByName("setting_view_hide_idioms"),
      ResourceHelper.getStringByName("setting_view_hide_verbs"),
      ResourceHelper.getStringByName("setting_view_hide_synon"),
      ResourceHelper.getStringByName("setting_view_hide_pictures"),
    };

    optionRows = new SettingsFragment.CheckboxOption[prefKeys.length];

    for (int i = 0; i<prefKeys.length; i++)
    {
      optionRows[i] = new SettingsFragment.CheckboxOption(prefKeys[i], preferences,
          titles[i], "", inflater);

      // Default true matches readPreference's default in buildThematicStates, so an unset key
      // shows ticked and counts as enabled.
      optionRows[i].setDefaultChecked(true);
      optionRows[i].bindCheckBox().addTo(wrapperLayout);
    }

    //Map all current thematic states.
    savedState = buildThematicStates();
    return view;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    // Rows only recompute their spacers; their checked state is unaffected.
    for (SettingsFragment.CheckboxOption cp: optionRows)
    {
      if(cp != null)
      {
        cp.refresh();
      }
    }
  }
}
