// Stands for the in-house component library's news client (shdd news): fetches the news from the news server (the app's server URL setting) and notifies.
package shdd.android.components.news;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.layout.StreamUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import shdd.android.components.news.model.NewsItem;
import shdd.android.components.news.storage.NewsAdsStore;
import shdd.android.components.news.storage.NewsDataStore;

/**
 * Asks the news server (path "news" under the server URL of the app's catalogue settings) for the
 * news of this client, stores them, notifies of the newest new item the user has not seen, and
 * then runs the update listener on the main thread. The server answers
 * {"news": [{id, title, date, body}], "ads": [{id, title, body, url, start, end}]}.
 */
public class NewsManager {

    /** Kind of what a notification opens. */
    public enum AdsType { NEWS }

    private static final int NOTIFICATION_ID = 0x4e455753;
    private static NewsManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private NewsConfig.Provider provider;
    private Runnable updateListener;

    public static synchronized NewsManager getInstance() {
        if (instance == null) {
            instance = new NewsManager();
        }
        return instance;
    }

    public void init(Context context, NewsConfig.Provider provider) {
        this.provider = provider;
    }

    /** Runs after each update, on the main thread; null removes it. */
    public void setUpdateListener(Runnable listener) {
        updateListener = listener;
    }

    /** The targeting changed: asks the server again with it. */
    public void reRegister(Context context) {
        requestUpdate(context);
    }

    /** News notifications turned off drop the shown one; turned on ask for news. */
    public void onSettingsChanged(Context context) {
        if (provider.isNewsEnabled()) {
            requestUpdate(context);
        } else {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        }
    }

    public void requestUpdate(Context context) {
        final Context appContext = context.getApplicationContext();
        final String url = buildUrl();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                NewsItem newest = null;
                try {
                    JSONObject json = new JSONObject(fetch(url));
                    NewsDataStore store = new NewsDataStore(appContext);
                    JSONArray news = json.optJSONArray("news");
                    for (int i = 0; news != null && i < news.length(); i++) {
                        NewsItem item = NewsItem.fromJson(news.getJSONObject(i));
                        if (store.store(item) && (newest == null || item.getDate() > newest.getDate())) {
                            newest = item;
                        }
                    }
                    new NewsAdsStore(appContext).replaceAds(json.optJSONArray("ads"));
                } catch (IOException | JSONException e) {
                    Log.w("shdd", "News update failed: " + e);
                }
                final NewsItem fresh = newest;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fresh != null) {
                            notifyNews(appContext, fresh);
                        }
                        if (updateListener != null) {
                            updateListener.run();
                        }
                    }
                });
            }
        });
    }

    private String buildUrl() {
        Uri.Builder builder = Uri.parse(AppSettings.resolveUrl("news")).buildUpon()
                .appendQueryParameter("client", provider.getClientId())
                .appendQueryParameter("mode", provider.getMode().name())
                .appendQueryParameter("locale", provider.getParam(NewsConfig.Param.LOCALE))
                .appendQueryParameter("id", provider.getParam(NewsConfig.Param.CATALOG_OR_PRODUCT_ID))
                .appendQueryParameter("dev", provider.isDevelopmentMode() ? "1" : "0");
        String prcs = provider.getPrcs();
        if (prcs != null) {
            builder.appendQueryParameter("prcs", prcs);
        }
        String store = provider.getParam(NewsConfig.Param.HARDCODEDCONSTANTS_APPSTORE_BUILD_ADSMODIFICATIONNAME);
        if (store != null) {
            builder.appendQueryParameter("store", store);
        }
        return builder.build().toString();
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            return StreamUtils.readString(true, connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /** Notifies of an item newer than the last look at the news list, when news notifications are on. */
    private void notifyNews(Context context, NewsItem item) {
        if (!provider.isNotificationEnabled() || !provider.isNewsEnabled()
                || item.getDate() <= new NewsAdsStore(context).getLastCheckTime()) {
            return;
        }
        NotificationResources resources = provider.getNotificationResources();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(resources.createChannel(AdsType.NEWS));
        }
        Bundle extras = new Bundle();
        extras.putInt("ads_id", (int) item.getId());
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, resources.getChannelId(AdsType.NEWS))
                .setSmallIcon(resources.getSmallIcon())
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resources.getLargeIcon()))
                .setContentTitle(provider.getParam(NewsConfig.Param.ADS_NOTIFICATION_BANNER_TITLE))
                .setContentText(item.getTitle())
                .setContentIntent(resources.createContentIntent(AdsType.NEWS, extras))
                .setAutoCancel(true)
                .build());
    }
}
