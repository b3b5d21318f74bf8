/*
 * Supplies the news library's settings and notification resources: mode, targeting string, locale,
 * product id and store name, plus icons, the channel and the tap intent that opens NewsActivity.
 * Values come from AppSettings, test-mode and settings preferences, and from the targeting string
 * stored by NewsTargeting. Each use of a Context goes through getContext, which falls back to the
 * application context when the weakly held one is gone.
 */
package com.torvibex.container;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.fragment.TestModePrefs;
import com.evrivo.core.PublisherCatalog;

import java.lang.ref.WeakReference;

import shdd.android.components.news.NewsConfig;
import shdd.android.components.news.NewsManager;
import shdd.android.components.news.NotificationResources;

public final class NewsNotificationProvider implements NewsConfig.Provider {

    /**
     * Held weakly so that a passed Activity can be collected; getContext replaces the reference
     * once it is cleared.
     */
    private WeakReference<Context> contextRef;

    public NewsNotificationProvider(Context context) {
        contextRef = new WeakReference<>(context);
    }

    private Intent createNewsIntent(NewsManager.AdsType adsType, Bundle uriAddition) {
        // Starts NewsActivity as a fresh task, clearing any existing task, and marks it as opened
        // from a notification, carrying the ads type and the given URI extras.
        return new Intent(getContext(), NewsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("ads_from_notification", true)
                .putExtra("ads_type", adsType)
                .putExtras(uriAddition)
        ;
    }

    @Override
    public boolean isNotificationEnabled() {
        return true;
    }

    @Override
    public boolean isDevelopmentMode() {
        return TestModePrefs.getBooleanPref(getContext(), "KEY_NEWS_DEVEL", false);
    }

    @Override
    public boolean isNewsEnabled() {
        return SettingsActivity.isNewsNotificationsEnabled();
    }

    @Override
    public String getClientId() {
        return "0";
    }

    @Override
    public NewsConfig.Mode getMode() {
        return AppSettings.current().isStandalone() ? NewsConfig.Mode.STANDALONE_MODE : NewsConfig.Mode.CONTAINER_MODE;
    }

    @Override
    public String getPrcs() {
        // Returns the string last stored by NewsTargeting.refresh, or null if none has been
        // stored; nothing is recomputed here.
        return new NewsTargeting().getRegisteredPrcs();
    }

    /** @return never null */
    @Override
    public Context getContext() {
        // When neither the held context nor the application context exists, this throws
        // IllegalStateException rather than returning null, which keeps the never-null contract.
        Context context = contextRef.get();
        if (context == null) {
            context = LaunchApplication.getInstance().getApplicationContext();
            if (context != null) {
                contextRef = new WeakReference<>(context);
            } else {
                throw new IllegalStateException("Cant get application context");
            }
        }

        return context;
    }

    @Override
    public String getParam(NewsConfig.Param value) {
        String result = null;

        switch (value) {
            case LOCALE: {
                result = getContext().getResources().getConfiguration().locale.getLanguage();
                break;
            }
            case CATALOG_OR_PRODUCT_ID: {
                if (AppSettings.current().isStandalone()) {
                    // Standalone builds use the first base product's id, so that list must not be
                    // empty there.
                    result = AppSettings.current().getBaseProducts().get(0).id;
                } else {
                    result = AppSettings.current().getDefaultProductId();
                }
                break;
            }
            case ADS_NOTIFICATION_BANNER_TITLE: {
                result = ResourceHelper.getString(R.string.news_banner_notification);
                break;
            }
            case HARDCODEDCONSTANTS_APPSTORE_BUILD_ADSMODIFICATIONNAME: {
                result = null;
                // Only the SAMSUNG default store yields a name; every other store leaves the value
                // null.
                switch (PublisherCatalog.Store.DEFAULT) {
                    case SAMSUNG:
                        result = "samsung";
                        break;
                    default:
                        break;
                }
                break;
            }
        }

        // Any param not handled above returns null.
        return result;
    }

    @Override
    public NotificationResources getNotificationResources() {
        return new NotificationResources() {
            @Override
            public int getSmallIcon() {
                return R.drawable.ic_stat_notify_news;
            }

            @Override
            public int getLargeIcon() {
                return R.drawable.icon;
            }

            @Override
            public PendingIntent createContentIntent(NewsManager.AdsType adsType, Bundle uriBundle) {
                // Request code 0 with FLAG_UPDATE_CURRENT means every news notification shares one
                // PendingIntent, whose extras are replaced by the latest call. FLAG_IMMUTABLE
                // keeps that intent unmodifiable.
                return PendingIntent.getActivity(NewsNotificationProvider.this.getContext(), 0, NewsNotificationProvider.this.createNewsIntent(adsType, uriBundle), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }

            @Override
            public NotificationChannel createChannel(NewsManager.AdsType adsType) {
                return new NotificationChannel(getChannelId(adsType), ResourceHelper.getString(R.string.news_title), NotificationManager.IMPORTANCE_DEFAULT);
            }

            @Override
            public String getChannelId(NewsManager.AdsType adsType) {
                // Returns one id for every ads type, so all news notifications share a single
                // channel.
                return "chanel_news";
            }
        };
    }
}
