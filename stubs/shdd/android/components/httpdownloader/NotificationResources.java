// Stands for the in-house component library's HTTP downloader (shdd httpdownloader): the app's layouts and texts for its notifications.
package shdd.android.components.httpdownloader;

public interface NotificationResources {

    enum ViewType { LARGE_ICON, SMALL_ICON, TEXT, SUB_TEXT, PROGRESS, INFO, WHEN, TITLE }

    enum LayoutType { NOTIFICATION }

    enum TextType { TITLE, TEXT, SIZE, REMAINING, SPEED, SUB_TEXT }

    int getViewId(ViewType type);

    int getLayoutId(DownloadTask task, LayoutType type);

    String getNotificationText(DownloadTask task, TextType type);

    NotificationConfig createChannelConfig();
}
