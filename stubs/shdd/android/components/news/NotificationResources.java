// Stands for the in-house component library's news client (shdd news): the app's icons, channel and intent for news notifications.
package shdd.android.components.news;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.os.Bundle;

public interface NotificationResources {

    int getSmallIcon();

    int getLargeIcon();

    PendingIntent createContentIntent(NewsManager.AdsType adsType, Bundle extras);

    NotificationChannel createChannel(NewsManager.AdsType adsType);

    String getChannelId(NewsManager.AdsType adsType);
}
