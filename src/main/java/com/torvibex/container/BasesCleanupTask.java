/*
 * Runs a background job in one of two modes, chosen by whether an activity was supplied. With an
 * activity, it shows a progress dialog and forces fresh downloads of the given product and item
 * pairs, then dismisses the dialog and tells the activity its bases were updated. Without one, the
 * caller passes a Context as the first execute argument. The task then compares the app version
 * stored in private preferences with the running version. Only when both exist and differ does it
 * delete .sdc and .wlc files on each storage volume whose base id is absent from the current
 * catalog.
 */
package com.torvibex.container;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;

public class BasesCleanupTask extends AsyncTask<Context, Void, Void> {
    private GameDialogs.ProgressDialog dialog;
    /**
     * Set only by the two-argument constructor and iterated in activity mode, so it must be
     * non-null whenever activity is.
     */
    private HashSet<Pair<Product2, CatalogItem>> products;
    private ActionBarActivity activity;

    public BasesCleanupTask(ActionBarActivity activity,
                            HashSet<Pair<Product2, CatalogItem>> products) {

        this.activity = activity;
        this.products = products;

    }

    /**
     * Leaves activity null, which selects the version-check mode, so execute must then be given a
     * Context.
     */
    public BasesCleanupTask() {}

    /**
     * Cuts the name at the first dot, then at the first underscore, so "abc_2.sdc" and "abc.sdc"
     * both yield "abc".
     */
    private String baseName(File f) {
        return f.getName().split("\\.")[0].split("_")[0];
    }

    private void saveVersion(SharedPreferences prefs, String version) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CurrAppVersion", version);
        // apply writes asynchronously, so the new version is visible in memory at once but may
        // reach disk later.
        editor.apply();
    }

    /**
     * Runs on the worker thread via doInBackground, and returns null in both modes.
     */
    protected Void cleanupBases(Context ... params) {
        //если в параметрах нет контекста, значит функция вызвана из активности, дополнительные операции не нужны

        if (activity != null) {

            for (Pair<Product2, CatalogItem> pair : products)
                DownloadManager.getInstance().requestDownloadForced(pair.first, pair.second, true);

            return null;
        }
        //если есть, то при установке новой версии приложения запускаем процесс очистки предыдущих баз
        SharedPreferences prefs = params[0].getSharedPreferences("AppVersionSharedFile", Context.MODE_PRIVATE);
        // An empty string stands for "no version saved yet", which marks a first install.
        String prefsVersion = "";

        if (prefs.contains("CurrAppVersion"))
            prefsVersion = prefs.getString("CurrAppVersion", "");

        String appVersion = LaunchApplication.getVersionName();

        //если это первая установка приложения и ещё не была сохранена версия, то нужно её сохранить
        if (prefsVersion.equals("")) {
            // On the first run the version is only recorded and no files are deleted.
            saveVersion(prefs, appVersion);
        } else {
            //если версия сохранена, то проверяем, чтобы версия не совпадала
            //если они совпадают, дополнительные операции не нужны
            if (!prefsVersion.equals(appVersion)) {
                //новое приложение установлено, очищаем папки от предыдущих версий баз.
                saveVersion(prefs, appVersion);

                // Holds every non-null item id across all catalog products, and files whose base
                // name matches one of these are kept.
                HashSet<String> baseIds = new HashSet<String>();

                for (Product2 product : AppSettings.getInstance().getProducts())
                    for (CatalogItem item : product.getAllItems()) {

                        String id = item.getId();

                        if (id != null)
                            baseIds.add(id);

                    }

                FilenameFilter filter = new FilenameFilter() {
                    @Override
                    public boolean accept(File directory, String fileName) {

                        return fileName.endsWith(".sdc") || fileName.endsWith(".wlc");

                    }
                };

                for (StorageVolumes.StorageVolume volume : StorageVolumes.getAllVolumes(null)) {
                    File[] files = new File(volume.path).listFiles(filter);
                    // listFiles returns null when the path is not a readable directory, so that
                    // volume is skipped.
                    if (files == null)
                        continue;
                    for (File file : files) {

                        String id = baseName(file);

                        Log.d("shdd", "bases " + id);

                        // For example, "xyz_1.wlc" gives "xyz" and is deleted unless some catalog
                        // item has the id "xyz".
                        if (!baseIds.contains(id)) {
                            Log.d("shdd", "Удаляем базу " + id);
                            file.delete();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * dialog is non-null here whenever activity is, because onPreExecute creates it under the same
     * condition.
     */
    protected void onFinished(Void result) {
        super.onPostExecute(result);

        if (activity != null) {
            dialog.dismiss();
            activity.onBasesUpdated();
        }

    }

    @Override
    protected Void doInBackground(Context... params) {
        return cleanupBases(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        onFinished(result);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the dialog is visible while the
        // downloads are requested.
        super.onPreExecute();
        if (activity != null) {
            dialog = new GameDialogs.ProgressDialog(activity);
            dialog.show();
        }
        super.onPreExecute();
    }
}
