/*
 * Reads bundled app assets: it lists folder contents through a cache that lasts for the whole
 * process, finds a file by name within a folder, and copies an asset out to a file. findAssetFile
 * goes through listAssets, so after the first lookup in a folder, later lookups there are answered
 * from the cache instead of the AssetManager.
 */
package com.torvibex.container.layout;

import android.content.Context;
import android.content.res.AssetManager;

import com.torvibex.container.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public class AssetHelper {
    /**
     * Keyed by asset folder path. An entry is added on the first successful listing and never
     * removed, so a folder listed once is not read again for the rest of the process.
     */
    private static final HashMap<String, String[]> assetListCache = new HashMap<>(10);

    public AssetHelper() {
    }

    public static String[] listAssets(Context context, String path) {
        String[] result = null;
        if(assetListCache.containsKey(path)) {
            result = assetListCache.get(path);
        } else {
            try {
                AssetManager assets = context.getAssets();
                result = assets.list(path);
                assetListCache.put(path, result);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed listing returns an empty array and is not cached, so the next call for
                // the same path asks the AssetManager again.
                result = new String[0];
            }
        }

        return result;
    }

    /**
     * Looks up a file in an assets folder by case-insensitive name; ".mp3" assets are matched as ".sdc".
     */
    public static String findAssetFile(Context context, String assetsFolder, String fileName) {
        String[] folderFiles = listAssets(context, assetsFolder);

        for(String fn : folderFiles) {
            String lowerName = fn.toLowerCase();
            // Asset names are lowercased and a trailing ".mp3" becomes ".sdc" before an
            // equalsIgnoreCase test. A request for "Intro.SDC" finds the asset "intro.mp3" and
            // returns "folder/intro.mp3", keeping the asset's real name. Null means nothing
            // matched.
            if(lowerName.endsWith(".mp3")) {
                lowerName = lowerName.substring(0, lowerName.length() - 4).concat(".sdc");
            }

            if(lowerName.equalsIgnoreCase(fileName)) {
                return assetsFolder + '/' + fn;
            }
        }

        return null;
    }

    public static boolean copyAsset(Context context, String assetName, File target, boolean override) {
        boolean result = false;
        // With override off, an existing target is left untouched and false is returned. With
        // override on, the old file is removed first.
        if(override || !target.exists()) {
            if(override && target.exists()) {
                target.delete();
            }

            BufferedInputStream is = null;
            BufferedOutputStream os = null;

            try {
                AssetManager assets = context.getAssets();
                is = new BufferedInputStream(assets.open(assetName));
                os = new BufferedOutputStream(new FileOutputStream(target));
                byte[] buf = new byte[8192];

                int len1;
                while((len1 = is.read(buf)) != -1) {
                    os.write(buf, 0, len1);
                }

                // Closing inside the try means a failed final flush still counts as a failure and
                // removes the target.
                os.close();
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                // Removes any partly written target, so a later call finds no file and copies
                // again.
                target.delete();
            } finally {
                Utils.closeQuietly(is);
                Utils.closeQuietly(os);
            }
        }

        return result;
    }
}
