// Stand-in for the pen SDK's copy-book language list (com.input.PenRSettingsViews.CBSelectLangViewHandler).
package com.input.PenRSettingsViews;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A list of pen languages; a tap starts activityClass with the language's code and name.
 */
public class CBSelectLangViewHandler {
    public static final String EXTRA_LANGUAGE_CODE = "LANGUAGE_CODE";
    public static final String EXTRA_LANGUAGE_NAME = "LANGUAGE_NAME";

    public Class activityClass;
    private final Activity activity;

    public CBSelectLangViewHandler(Activity activity) {
        this.activity = activity;
    }

    /** names and codes run parallel (null: an empty list); with finish the list's activity closes after a tap. */
    public View createListView(final String[] names, final String[] codes, final boolean finish) {
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                names != null ? names : new String[0]));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                activity.startActivity(new Intent(activity, activityClass)
                        .putExtra(EXTRA_LANGUAGE_CODE, Integer.parseInt(codes[position]))
                        .putExtra(EXTRA_LANGUAGE_NAME, names[position]));
                if (finish) {
                    activity.finish();
                }
            }
        });
        return list;
    }
}
