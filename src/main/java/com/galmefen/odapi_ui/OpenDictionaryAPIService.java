package com.galmefen.odapi_ui;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;

import app.core.article.ArticleManager;
import app.core.article.ArticleManagerApi;
import app.core.dictionary.DictionaryManagerApi;
import app.core.odapi.OdapiManager;
import app.core.odapi.OdapiRequestHandler;

/**
 * ODAPI implementation. Provides external apps access to application-specific dictionaries and articles.
 * Configure it with:
 * <ul>
 *     <li>{@link #setActivityClass} to set implementation-specific class for calling StartTranslateActivity</li>
 *     <li>{@link #setDictionaryApi} to set implementation-specific {@link ArticleManagerApi}</li>
 *     <li>{@link #setPrepackInfoProvider} to set implementation-specific {@link DictionaryManagerApi}</li>
 * </ul>
 *
 * @see OdapiManager
 */
public class OpenDictionaryAPIService extends Service {

    /**
     * Every client message arrives at this one handler through the messenger below.
     */
    public final Handler handler = new OdapiRequestHandler();
    public final Messenger messenger = new Messenger(handler);

    /**
     * Set implementation specific StartTranslateActivity.
     */
    public static void setActivityClass(Class<? extends Activity> klass) {
        // The two setters can be called in either order. Whichever runs second copies the activity
        // class into the "ODAPI" controller info.
        OdapiManager.activityClass = klass;
        ArticleManagerApi dictionaryApi = OdapiManager.articleManager;
        if (dictionaryApi != null) {
            // set activity if cb not already set
            ArticleManager.ControllerInfo config = ((ArticleManager) dictionaryApi)
                    .getControllerInfo("ODAPI");
            // An activity class already present in the config is kept; klass never replaces it.
            if (config.activityClass == null) {
                config.activityClass = klass;
            }

        }
    }

    /**
     * Set implementation-specific {@link ArticleManagerApi}.
     *
     * @see #setActivityClass(Class)
     */
    public static void setDictionaryApi(ArticleManagerApi dictionaryApi) {
        // Once an activity class is known, the API must be an ArticleManager, or the cast below
        // throws ClassCastException.
        OdapiManager.articleManager = dictionaryApi;
        Class cls = OdapiManager.activityClass;
        if (cls != null) {
            // set activity if cb not already set
            ArticleManager.ControllerInfo config = ((ArticleManager) OdapiManager.articleManager)
                    .getControllerInfo("ODAPI");
            if (config.activityClass == null) {
                config.activityClass = cls;
            }

        }
    }

    /**
     * Set implementation-specific {@link DictionaryManagerApi}.
     */
    public static void setPrepackInfoProvider(DictionaryManagerApi prepackInfoProvider) {
        OdapiManager.dictionaryManager = prepackInfoProvider;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // OdapiManager.init receives this service each time the system creates it.
        OdapiManager.init(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // All bound clients get the same messenger, so their requests share one handler.
        return messenger.getBinder();
    }
}
