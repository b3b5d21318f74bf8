package com.evrivo.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvibex.container.layout.DeviceUtils;

/**
 * The ads shown above the news: for each its title and text; a tap opens its address. The view
 * is hidden while there is none.
 */
public class AdsView extends LinearLayout {

    public AdsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Shows the ads of the cursor (columns title, body as HTML, url) and closes it.
     */
    public void showAds(Cursor ads) {
        removeAllViews();
        try {
            while (ads.moveToNext()) {
                final String url = ads.getString(ads.getColumnIndexOrThrow("url"));
                TextView title = new TextView(getContext());
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setText(ads.getString(ads.getColumnIndexOrThrow("title")));
                TextView body = new TextView(getContext());
                body.setText(Html.fromHtml(ads.getString(ads.getColumnIndexOrThrow("body"))));
                LinearLayout ad = new LinearLayout(getContext());
                ad.setOrientation(VERTICAL);
                ad.addView(title);
                ad.addView(body);
                if (!TextUtils.isEmpty(url)) {
                    ad.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DeviceUtils.openUrl(getContext(), url);
                        }
                    });
                }
                addView(ad);
            }
        } finally {
            ads.close();
        }
        setVisibility(getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }
}
