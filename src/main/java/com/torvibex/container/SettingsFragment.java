/*
 * Builds the settings screen. onCreateView inflates a fixed layout and, depending on what
 * BrandSpecs enables, fills its sections with rows built from SettingsRow and CheckboxOption, or
 * wires prebuilt blocks for font, theme, news, speakers and article blocks. Checkbox rows write
 * each toggle straight to the default SharedPreferences. The fragment also keeps snapshots of the
 * speaker, highlight and GA values taken when the view is created. On pause those snapshots are
 * compared with SettingsStore to send change notifications or re-initialise the dictionary engine,
 * and on configuration change each built layout and row recomputes its spacers.
 */
package com.torvibex.container;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.SettingsHideBlocksActivity;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.settings.SettingsStore;

import java.util.EnumSet;

import shdd.android.components.news.NewsManager;

public class SettingsFragment extends Fragment
{
  /**
   * Settings row whose visible checkbox is bound to one boolean preference key. Building it reads
   * the stored value, and each later toggle, by the checkbox or by tapping the row, writes the
   * value back.
   */
  public static class CheckboxOption extends  SettingsRow
  {
    private final String key;
    private final SharedPreferences prefs;
    /**
     * Used only when the key has no stored value. It is read once during bindCheckBox, so
     * setDefaultChecked must be called before building the row.
     */
    private boolean defaultChecked = false;
    /**
     * Null until bindCheckBox runs. onRowClick depends on it, which is fine because the row only
     * gets its click listener inside buildRow.
     */
    CompoundButton checkBox;

    public CheckboxOption(String key, SharedPreferences prefs, CharSequence title, CharSequence summary, LayoutInflater inflater)
    {
      super(title, summary, inflater, null);
      this.key = key;
      this.prefs = prefs;
    }

    @SuppressWarnings("UnusedDeclaration")
    public CheckboxOption bindCheckBox ()
    {
      // Calls the base buildRow explicitly, since the overridden one would recurse back here. The
      // base build hides the checkbox, so it is shown again just below.
      super.buildRow();

      checkBox = (CompoundButton) rowView.findViewById (R.id.checkbox);
      checkBox.setVisibility (View.VISIBLE);
      // For example, gaOption sets defaultChecked to true, so on a fresh install it shows ticked
      // until the user clears it.
      checkBox.setChecked(prefs.getBoolean(key, defaultChecked));
      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
          // apply() updates the in-memory preferences at once and writes them to disk in the
          // background.
          prefs.edit().putBoolean(key, isChecked).apply();
        }
      });

      return this;
    }

    @Override
    protected void onRowClick(View rowView)
    {
      // Toggling in code fires the listener set in bindCheckBox, so a row tap is saved the same
      // way as a direct tap on the checkbox.
      checkBox.setChecked(!checkBox.isChecked());
    }

    public void setDefaultChecked(boolean defaultChecked)
    {
      this.defaultChecked = defaultChecked;
    }

    @Override
    public SettingsRow buildRow()
    {
      // Sends generic buildRow calls through the checkbox binding, so callers holding a plain
      // SettingsRow still get a bound checkbox.
      return bindCheckBox();
    }
  }


  /**
   * Class decorator for one option widget.
   * By default doesn't have any difference but can be overridden
   * to make own style
   */
  public static class ItemStyle
  {
    /**
     * Styling applied to text view which used  as
     * title or summary
     */
    public void styleText (TextView text){}

    /**
     * Styling applied to every view
     */
    public void styleView (View view){}

    /**
     * Apply style to row of option
     * @param row - view which presented single option
     */
    public void styleRow(View row){}
  }


  /**
   * Row view. Common for all rows on settings.
   * Contains Title, summary and optionally might contain
   * a chevron
   */
  public static class SettingsRow
  {
    /**
     * Forwards clicks on the whole row to onRowClick, so subclasses such as CheckboxOption can
     * replace the action.
     */
    class OnClickListener implements View.OnClickListener
    {
      @Override
      public void onClick(View view)
      {
        onRowClick(view);
      }
    }


    private final CharSequence title;
    private final CharSequence summary;
    private final LayoutInflater inflater;
    /**
     * Optional; when it is null, a click on a base row does nothing.
     */
    final Runnable onClickAction;
    /**
     * Null until buildRow runs. addTo, setRowEnabled and refresh all dereference it, so they must
     * be called after buildRow.
     */
    LinearLayout rowView;
    /**
     * Used only inside buildRow, so setDecorator has to come before building. The default instance
     * changes nothing.
     */
    ItemStyle style = new ItemStyle();
    /**
     * Read only in buildRow, so setShowChevron must be called before it.
     */
    private boolean showChevron = false;

    public SettingsRow(CharSequence title, CharSequence summary, LayoutInflater inflater, Runnable onClickAction)
    {
      this.title = title;
      this.summary = summary;
      this.inflater = inflater;
      this.onClickAction = onClickAction;
    }

    public SettingsRow setDecorator(ItemStyle decorator)
    {
      this.style = decorator;
      return this;
    }

    void onRowClick(View rowView)
    {
      if(onClickAction != null)
      {
        onClickAction.run();
      }
    }

    public void addTo(LinearLayout container)
    {
      // Layout params are supplied here because the row was inflated without a parent, so params
      // from its XML root are not kept.
      container.addView(rowView, createLayoutParams());
    }

    public SettingsRow buildRow()
    {
      // Every row uses the checkbox layout. The base build hides the checkbox and CheckboxOption
      // shows it again.
      rowView = (LinearLayout) inflater.inflate(R.layout.settings_checkbox_item, null);
      rowView.setOnClickListener (new OnClickListener ());

      TextView titleView = (TextView) rowView.findViewById (R.id.title);
      titleView.setText(title);

      TextView summaryView = (TextView) rowView.findViewById (R.id.summary);

      // A null or empty summary hides the second line completely. This is how rows built with ""
      // end up showing only a title.
      if (TextUtils.isEmpty (summary))
      {
        summaryView.setVisibility (View.GONE);
      }
      else
      {
        summaryView.setText(summary);
      }

      rowView.findViewById (R.id.checkbox).setVisibility (View.GONE);

      View chevron = rowView.findViewById(R.id.chevron);
      chevron.setVisibility(showChevron?View.VISIBLE:View.GONE);

      // The same spacer update is repeated in refresh after configuration changes.
      DeviceUtils.updateSpacers(rowView);

      // The decorator gets the views after their text, visibility and spacers are already set.
      style.styleText(titleView);
      style.styleText(summaryView);
      style.styleView(chevron);
      style.styleRow(rowView);

      return this;
    }

    public SettingsRow setShowChevron(boolean showChevron)
    {
      this.showChevron = showChevron;
      return this;
    }

    LinearLayout.LayoutParams createLayoutParams ()
    {
      return new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    public void setRowEnabled(boolean enabled)
    {
      rowView.setEnabled(enabled);
    }

    public void refresh()
    {
      DeviceUtils.updateSpacers(rowView);
    }
  }

  /**
   * Optional sections a brand switches on through BrandSpecs.getSettingsFeatures.
   * PRIVACY_POLICY_AFTER_GA_ADJUSTMENT only has an effect together with GA_ADJUSTMENT.
   */
  public enum SettingsFeature
  {
    HIGHLIGHT,
    MY_VIEW,
    EXAMPLES_SPEAKERS,
    GA_ADJUSTMENT,
    PRIVACY_POLICY_AFTER_GA_ADJUSTMENT,
  }

  /**
   * Generated once when the class loads and shared by all instances, so the manage view added in
   * onCreateView can later be found again through the activity.
   */
  private static final int wrapperViewId = ResourceHelper.generateViewId ();

  private CompoundButton newsCheckbox;
  /**
   * Snapshots taken in onCreateView and compared in applyPreferenceChanges to detect what changed
   * while the screen was shown.
   */
  private boolean speakerBreOn;
  private boolean speakerNameOn;
  private boolean gaAdjustmentOn;
  private boolean highlightOn;

  private LinearLayout newsLayout;

  private LinearLayout fontLayout;
  /**
   * Set only when the font settings are embedded inline rather than opened as a separate screen.
   * In that case onPause asks it to apply its changes.
   */
  private SettingsFontFragment.FontSettingsPanel fontFragment = null;

  private LinearLayout articleLayout;

  private LinearLayout themeLayout;

  /**
   * Optional rows. Each stays null when its brand feature or option is off, which is why
   * onConfigurationChanged skips nulls.
   */
  private SettingsRow myViewOption;
  private CheckboxOption breOption;
  private CheckboxOption speakerNameOption;
  private CheckboxOption gaOption;
  private SettingsRow privacyOption;
  private CheckboxOption keyboardOption;
  private CheckboxOption highlightOption;

  private SharedPreferences preferences;

  /**
   * Compares the creation-time snapshots with SettingsStore. A change to either speaker flag sends
   * one speakers-visibility notification, highlight sends its own, and a GA change re-initialises
   * the dictionary engine. For example, if only the BrE speaker is unticked, the snapshot true
   * differs from the stored false, so one notification is sent. The snapshots are not updated
   * here, so a later pause with no new edits reports the same differences again.
   */
  private void applyPreferenceChanges()
  {
    if ((speakerBreOn != SettingsStore.getFlag ("key_speaker_bre"))
        || (speakerNameOn != SettingsStore.getFlag("key_speaker_name")))
    {
      SettingsActivity.onSettingChanged("settings_speakers_visibility");
    }

    // The default true must match the one used for highlightOn in onCreateView; otherwise an unset
    // key would look like a change.
    if (highlightOn != SettingsStore.getBoolean("key_highlight", true))
    {
      SettingsActivity.onSettingChanged("settings_highlight");
    }

    if (gaAdjustmentOn != SettingsStore.getBoolean("ga_adjustment", true))
    {
      LaunchApplication.getInstance().getDictionaryEngine().init();
    }
  }

  /**
   * Reads the default SharedPreferences of the application, the same store keyboardOption writes
   * to, and treats an unset key as off.
   */
  public static boolean isKeyboardEnabled()
  {
    return PreferenceManager.getDefaultSharedPreferences(LaunchApplication.getInstance())
            .getBoolean("key_keyboard", false);
  }

  /**
   * A null default theme counts as a single theme, so the theme block stays hidden.
   */
  private boolean hasMultipleThemes()
  {
    ThemeSelector defaultTheme = BrandSpecs.getInstance().getDefaultTheme();
    return defaultTheme != null && defaultTheme.count() > 1;
  }

  @Override
  public void onPause()
  {
    super.onPause ();

    // Runs on every pause, so changes are pushed as soon as another screen, such as the font or My
    // View screen, covers this one.
    applyPreferenceChanges();

    if (fontFragment != null)
    {
      fontFragment.applyFontChanges();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Kept in a final local because the news listener needs a Context after this method returns.
    final Context context = inflater.getContext ();

    preferences = PreferenceManager.getDefaultSharedPreferences(context);

    final View view = inflater.inflate(R.layout.msettings_view, null);

    // One brand decorator instance is shared by the checkbox rows. The My View and privacy rows
    // are built without it and keep the default style.
    ItemStyle itemDecorator = BrandSpecs.getInstance ().createItemStyle ();

    ViewGroup advancedContainer = (ViewGroup) view.findViewById(R.id.advanced);
    // Keyboard, highlight and, by default, GA rows are added here. If none is added, the whole
    // advanced block is hidden at the end.
    final LinearLayout advancedChildren = (LinearLayout) advancedContainer.findViewById(R.id.advanced_children);

    if (BrandSpecs.getInstance().isKeyboardOptionEnabled())
    {
      keyboardOption = new CheckboxOption("key_keyboard", preferences,
          getString(R.string.settings_keyboard_title),
          getString(R.string.settings_keyboard_summary), inflater);
      keyboardOption.setDecorator(itemDecorator).buildRow().addTo(advancedChildren);
    }

    EnumSet<SettingsFeature> settingsFeatures = BrandSpecs.getInstance().getSettingsFeatures();

    if (settingsFeatures.contains(SettingsFeature.HIGHLIGHT))
    {
      highlightOption = new CheckboxOption("key_highlight", preferences,
          ResourceHelper.getStringByName("settings_highlight_title"), "", inflater);
      // The decorator and the default are set before bindCheckBox because both are used during the
      // build. An unset highlight key shows ticked.
      highlightOption.setDecorator(itemDecorator);
      highlightOption.setDefaultChecked(true);
      highlightOption.bindCheckBox().addTo(advancedChildren);
    }

    // Snapshot taken even when the highlight row is absent, so applyPreferenceChanges can still
    // compare it.
    highlightOn = SettingsStore.getBoolean("key_highlight", true);

    final LinearLayout styleCategoryInner = (LinearLayout) view.findViewById(R.id.style_category_layout_inner);

    fontLayout = (LinearLayout) view.findViewById (R.id.fontc);

    // Either the font block opens a separate screen, or the font panel is embedded right here.
    // fontFragment is set only in the second case.
    if (BrandSpecs.getInstance ().hasFontSettingsScreen ())
    {
      fontLayout.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // The cast assumes the host is a SettingsActivity. Its activity kind is passed under the
          // "w" extra, as for the other sub-screens.
          startActivity(new Intent(getActivity(), SettingsFontActivity.class).putExtra ("w",((SettingsActivity)SettingsFragment.this.getActivity()).getActivityKind()));
        }
      });
    }
    else
    {
      // Clears the block's own contents and click behaviour, and drops its side padding so the
      // embedded panel spans the full width.
      fontLayout.removeAllViews();
      fontLayout.setClickable(false);
      fontLayout.setPadding(0, fontLayout.getPaddingTop(), 0, fontLayout.getPaddingBottom());

      fontFragment = new SettingsFontFragment.FontSettingsPanel();
      View fontView = fontFragment.createView(inflater, null, null);
      // When the panel has this inner frame, only the frame is kept. It is detached from its
      // parent first, because a view that still has a parent cannot be added to fontLayout.
      final View wrapper = fontView.findViewById(R.id.font_settings_frame);

      if (wrapper != null)
      {
        wrapper.setPadding(0, 0, 0, 0); //padding of this element no needed

        if (fontView instanceof ViewGroup)
        {
          ((ViewGroup) fontView).removeView(wrapper);
          fontView = wrapper;
        }
      }

      ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      fontView.setLayoutParams(layoutParams);

      fontLayout.addView(fontView);
    }

    DeviceUtils.updateSpacers(fontLayout);



    // block when, inner mainview
    final View parentView = view.findViewById(R.id.parent);
    final Activity activity = getActivity();


    // The manage view is added only when the screen sits inside the main navigation drawer and the
    // brand lists settings among its product fragments.
    if (parentView instanceof ViewGroup
        && activity instanceof MainNavDrawerActivity
        && BrandSpecs.getInstance ().getProductFragmentTypes().contains(BrandSpecs.FragmentType.SETTINGS_FRGM))
    {
      final ViewGroup viewGroup = (ViewGroup) parentView;
      // The callback finishes the activity when the current product can no longer be launched.
      // Otherwise it removes the view tagged with wrapperViewId from its parent, but only if the
      // host does not meet the condition under which that view was added.
      final View manageView = CatalogoFragment.createManageDialog((ActionBarActivity) activity, new Runnable()
      {

        @Override
        public void run()
        {
          if (!WordsActivity.canLaunchProduct(activity, LaunchApplication.getCurrentProduct()))
          {
            activity.finish();
          }
          else
          {
            final View wrapperView = activity.findViewById(wrapperViewId);
            final ViewParent viewParent = wrapperView != null ? wrapperView.getParent() : null;

            if (viewParent instanceof ViewGroup
                && !(activity instanceof MainNavDrawerActivity
                && BrandSpecs.getInstance().getProductFragmentTypes().contains(BrandSpecs.FragmentType.SETTINGS_FRGM)))
            {
              final ViewGroup viewGroup = ((ViewGroup) viewParent);
              viewGroup.removeView(wrapperView);
            }
          }
        }

      });
      // Tagging the view with the static id lets the callback above find it through the activity.
      manageView.setId(wrapperViewId);
      viewGroup.addView(manageView);
    }

    themeLayout = (LinearLayout) view.findViewById (R.id.themec);

    if (hasMultipleThemes())
    {
      final ThemeSelector themeSelector = BrandSpecs.getInstance ().getDefaultTheme();

      themeSelector.applyBackground(false, view);

      final TextView themeTitle = (TextView) themeLayout.findViewById(R.id.theme);
      // The title is the themes label, a dash and the current theme name. The chooser callback
      // rewrites it and reapplies the background once a theme is picked.
      themeTitle.setText(getString(R.string.settings_themes_title) + " - " + themeSelector.getTheme());

      themeLayout.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              themeSelector.showThemeChooser((ActionBarActivity) getActivity(), new Runnable()
              {
                @Override
                public void run()
                {
                  themeTitle.setText(getString(R.string.settings_themes_title) + " - " + themeSelector.getTheme());
                  themeSelector.applyBackground(false, view);
                }
              });
            }
          }
      );

      DeviceUtils.updateSpacers(themeLayout);
      // The theme block's container is made visible only on this path.
      view.findViewById(R.id.themep).setVisibility(View.VISIBLE);
    }



    if (settingsFeatures.contains(SettingsFeature.MY_VIEW))
    {
      Runnable myViewAction = new Runnable()
      {
        @Override
        public void run()
        {
          startActivity(new Intent(getActivity(), SettingsMyViewActivity.class).putExtra ("w",((SettingsActivity)
                  SettingsFragment.this.getActivity()).getActivityKind()) );
        }
      };

      // This row has no decorator and shows a chevron. Tapping it opens the My View screen with
      // the activity kind.
      myViewOption = new SettingsRow(ResourceHelper.getStringByName("settings_myview_title"),
          ResourceHelper.getStringByName("settings_myview_summary"), inflater, myViewAction)
        .setShowChevron(true);
      myViewOption.buildRow().addTo(styleCategoryInner);
    }

    // Hides the custom style caption and divider when none of the three possible entries will
    // appear: font screen, theme chooser or My View. The null checks allow layouts that lack these
    // views.
    if (!(BrandSpecs.getInstance().hasFontSettingsScreen() || hasMultipleThemes() || settingsFeatures.contains(SettingsFeature.MY_VIEW)))
    {
      final View customStyleCpt = view.findViewById(R.id.custom_style_cpt);

      if (customStyleCpt != null)
      {
        customStyleCpt.setVisibility(View.GONE);
      }

      final View customStyleDvd = view.findViewById(R.id.custom_style_dvd);

      if (customStyleDvd != null)
      {
        customStyleDvd.setVisibility(View.GONE);
      }
    }

    if (settingsFeatures.contains(SettingsFeature.EXAMPLES_SPEAKERS))
    {
      // Both speaker rows below share one summary string.
      view.findViewById(R.id.speakers_category).setVisibility(View.VISIBLE);
      ((TextView)view.findViewById(R.id.speakers_category_title)).setText(ResourceHelper.getStringByName("settings_speakers_category"));
      LinearLayout speakersLayout = (LinearLayout) view.findViewById (R.id.speakers_category_layout_inner);

      breOption = new CheckboxOption("key_speaker_bre", preferences,
          ResourceHelper.getStringByName("settings_speakers_bre_title"),
          ResourceHelper.getStringByName("settings_speakers_bre_name_summary"), inflater);
      breOption.setDecorator(itemDecorator);
      breOption.bindCheckBox().addTo(speakersLayout);

      speakerNameOption = new CheckboxOption("key_speaker_name", preferences,
          ResourceHelper.getStringByName("settings_speakers_name_title"),
          ResourceHelper.getStringByName("settings_speakers_bre_name_summary"), inflater);
      speakerNameOption.setDecorator(itemDecorator);
      speakerNameOption.bindCheckBox().addTo(speakersLayout);
    }

    // Snapshots are read even when the speakers section is off, so applyPreferenceChanges always
    // has values to compare.
    speakerBreOn = SettingsStore.getFlag("key_speaker_bre");
    speakerNameOn = SettingsStore.getFlag("key_speaker_name");
    // /block when, inner mainview

    newsLayout = (LinearLayout) view.findViewById (R.id.newsc);
    // A tap anywhere on the news block toggles the checkbox, and its listener does the saving.
    // newsCheckbox is assigned below, before any tap can reach this handler.
    newsLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        newsCheckbox.setChecked (!newsCheckbox.isChecked ());
      }
    });
    DeviceUtils.updateSpacers(newsLayout);

    newsCheckbox = (CompoundButton) view.findViewById (R.id.news);
    newsCheckbox.setChecked (SettingsActivity.isNewsEnabled());


    // The listener is attached after the initial setChecked, so showing the stored state neither
    // saves it again nor sends a tracking event.
    newsCheckbox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener()
        {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
          {
            SettingsActivity.setNewsEnabled (isChecked);
            LaunchApplication.getInstance ().getDictionaryEngine ().trackAction (isChecked ? "ENABLE_NEWS" : "DISABLE_NEWS",
                                                     "NEWS");
            NewsManager.getInstance().onSettingsChanged(context);
          }
        });

    // The default true matches both gaOption's default and the comparison in
    // applyPreferenceChanges.
    gaAdjustmentOn = SettingsStore.getBoolean("ga_adjustment", true);

    if (settingsFeatures.contains(SettingsFeature.GA_ADJUSTMENT))
    {
      LinearLayout gaLayout = advancedChildren;

      // The GA row goes into the advanced block unless the brand moves it, together with the
      // privacy row, into the news category.
      if (BrandSpecs.getInstance().isGaInNewsCategory())
      {
        gaLayout = (LinearLayout) view.findViewById(R.id.news_category_layout_inner);
      }

      gaOption = new CheckboxOption("ga_adjustment", preferences,
          ResourceHelper.getString(R.string.settings_ga_adjustment),
          ResourceHelper.getString(R.string.settings_ga_adjustment_summary), inflater);
      gaOption.setDefaultChecked(true);
      gaOption.setDecorator(itemDecorator);
      gaOption.bindCheckBox().addTo(gaLayout);

      gaAdjustmentOn = SettingsStore.getBoolean("ga_adjustment", true);

      if (settingsFeatures.contains(SettingsFeature.PRIVACY_POLICY_AFTER_GA_ADJUSTMENT))
      {
        Runnable privacyAction = new Runnable()
        {
          @Override
          public void run()
          {
            // Tapping the row opens a fixed privacy policy address.
            DeviceUtils.openUrl(getActivity(), "https://dictionary-publisher.example/privacy_policy_apps_c");
          }
        };

        // The title string is parsed as HTML, and the empty summary hides the second line.
        privacyOption = new SettingsRow(Html.fromHtml(ResourceHelper.getStringByName("settings_privacy_policy")),
                "", inflater, privacyAction).setShowChevron(true);
        privacyOption.buildRow().addTo(gaLayout);
      }
    }

    articleLayout = (LinearLayout) view.findViewById(ResourceHelper.getIdByName("articlec"));
    // The hide-blocks entry appears only when the brand does not hide it, test mode is on and the
    // brand allows hiding blocks in the current dictionary. In that case its parent container is
    // made visible.
    if (!BrandSpecs.getInstance().isHideBlocksSettingHidden())
    {
      if (Utils.isTestModeOn())
      {
        // Assumes the activity is attached and that its application is a LaunchApplication.
        LaunchApplication app = (LaunchApplication) activity.getApplication();

        if (BrandSpecs.getInstance().canHideBlocks(app.getSessionFor(activity).getCurrentDictionary()))
        {
          articleLayout.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              startActivity(new Intent(getActivity(), SettingsHideBlocksActivity.class).putExtra("w", ((SettingsActivity) SettingsFragment.this.getActivity()).getActivityKind()));
            }
          });
          ((View) articleLayout.getParent()).setVisibility(View.VISIBLE);
          DeviceUtils.updateSpacers(articleLayout);
        }
      }
    }


    // Checked last, after every row that may land in the advanced block has been added.
    if(advancedChildren.getChildCount() == 0)
    {
      advancedContainer.setVisibility(View.GONE);
    }

    return view;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    // These three layouts are always assigned in onCreateView. articleLayout comes from a lookup
    // by name, so it is null-checked.
    DeviceUtils.updateSpacers(fontLayout);
    DeviceUtils.updateSpacers(themeLayout);
    DeviceUtils.updateSpacers(newsLayout);
    if(articleLayout != null)
    {
      DeviceUtils.updateSpacers(articleLayout);
    }

    // Rows never built because their feature is off remain null and are skipped.
    SettingsRow[] optionList = new SettingsRow[]{keyboardOption, highlightOption,
        myViewOption, breOption, speakerNameOption, gaOption, privacyOption};

    for(SettingsRow so: optionList)
    {
      if(so != null)
      {
        so.refresh();
      }
    }
  }
}
