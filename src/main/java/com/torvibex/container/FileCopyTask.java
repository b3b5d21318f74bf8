/*
 * Copies a dictionary file in the background from whichever candidate volume holds a complete copy
 * to a target volume, reporting through a callback. onPreExecute first sends null to the callback
 * and then calls onStart. doInBackground picks the source, copies the file and checks its size.
 * onPostExecute or onCancelled then routes a Boolean through deliverResult, which calls onFinish
 * before the callback.
 */
package com.torvibex.container;

import android.os.AsyncTask;

import com.torvibex.container.catalog.CatalogItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

abstract class FileCopyTask extends AsyncTask<Void, Void, Boolean> {

    private final StorageVolumes.StorageVolume[] candidates;
    private final CatalogItem config;
    private final StorageVolumes.StorageVolume target;

    private final Utils.ResultCallback<Boolean, Void> callback;

    public FileCopyTask(CatalogItem config, StorageVolumes.StorageVolume[] candidates, StorageVolumes.StorageVolume target, Utils.ResultCallback<Boolean, Void> callback) {
        this.callback = callback;
        this.candidates = candidates;
        this.config = config;
        this.target = target;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try { Thread.sleep(200); } catch (Exception e) {}
        // Chooses the first candidate whose dictionary file length equals the catalog size. For
        // example, with size 1000 and candidates holding 900 and 1000 bytes, the second is used.
        // No match means no complete copy exists, so the task returns false.
        StorageVolumes.StorageVolume source = new Callable<StorageVolumes.StorageVolume>() {
            @Override
            public StorageVolumes.StorageVolume call() {
                for (StorageVolumes.StorageVolume v : candidates) {
                    if (DownloadManager.getDictFile(config, v).length() == config.getSize())
                        return v;
                }
                return null;
            }
        }.call();
        if (source == null) {
            return false;
        }
        File src = DownloadManager.getDictFile(config, source);
        File dst = DownloadManager.getDictFile(config, target);
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(src));
            out = new BufferedOutputStream(new FileOutputStream(dst));
            byte[] buffer = new byte[1024 * 8];
            int l = -1;
            while ((l = in.read(buffer)) != -1) {
                out.write(buffer, 0, l);
            }
            // Closing the output flushes its buffer, so dst.length() below reflects every written
            // byte.
            Utils.closeQuietly(out);
            
            // Short pause before checking the copied file.
            try { Thread.sleep(100); } catch (Exception e) {}
            
            // Check that the target file is valid.
            if (dst.length() == config.getSize()) {
                // On a size match the source file and the dictionary file on every candidate
                // volume are removed.
                src.delete();
                for (StorageVolumes.StorageVolume v : candidates) {
                    DownloadManager.getDictFile(config, v).delete();
                }
                return true;
            } else {
                // A short copy is removed rather than left as a partial dictionary; the exception
                // path below does the same.
                dst.delete();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            dst.delete();
            return false;
        } finally {
            Utils.closeQuietly(in);
            Utils.closeQuietly(out);
        }
    }

    /**
     * Only a successful copy calls takeResolved for the item's URL. A cancelled task arrives here
     * with false, and onFinish always runs before the callback sees the result.
     */
    private void deliverResult(Boolean result) {
        if (result) {
            DownloadManager.getInstance().takeResolved(config.getUrl());
        }
        onFinish();
        callback.onResult(result);
    }

    protected void postResult(Boolean result) {
        deliverResult(result);
    }

    // Called before the result is passed to the callback.
    protected abstract void onFinish();

    @Override
    protected void onPreExecute() {
        // Null tells the callback the copy has started, before any true or false result.
        callback.onResult(null);
        onStart();
    }

    @Override
    protected void onCancelled() {
        deliverResult(false);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        postResult(result);
    }

    // Called on UI thread.
    protected abstract void onStart();
}
