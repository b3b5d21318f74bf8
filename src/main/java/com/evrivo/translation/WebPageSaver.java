/*
 * Gathers the parts of a displayed web page in a temporary folder and packs them into a zip named
 * after the looked-up word. saveHtml, saveFile and openOutputStream write into the folder from
 * getTmpDirectory. archivePage then renames that folder to the word, zips it beside itself and
 * deletes the unzipped copy. After the rename, the cached tmpDirectory points at a path that no
 * longer exists, so the next write makes ensureTmpDirectory create a fresh tmp for the next page.
 * The writing methods and archivePage check isEnabled first and log their errors instead of
 * throwing.
 */
package com.evrivo.translation;

import android.text.TextUtils;
import android.util.Log;

import com.torvibex.container.StorageVolumes;
import com.torvibex.container.layout.FileUtils;
import com.torvibex.container.layout.StreamUtils;
import com.evrivo.core.WordItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Saves all sources of displayed web page into savedWepPages/tmp folder of the first storage volume.
 * Also sources will be archived and savedWepPages/page_name.zip archive is created.
 * Saving is turned off.
 */
public class WebPageSaver
{

    /**
     * Cached location of the current tmp folder. It is null until first use and is replaced
     * whenever it no longer exists on disk.
     */
    private static File tmpDirectory;

    /**
     * Returns false, so every public method except getTmpDirectory returns before touching
     * storage, and openOutputStream hands out a NullOutputStream.
     */
    private static boolean isEnabled(){
        return false;
    }


    /**
     * Not gated by isEnabled: calling it creates the folders and can throw IllegalStateException
     * from ensureTmpDirectory.
     */
    public static File getTmpDirectory(){
        ensureTmpDirectory();
        return tmpDirectory;
    }


    public static void archivePage(WordItem item){
        if (!isEnabled()){
            return;
        }
        // A null item or an empty word falls back to the name undefined, which then names both the
        // folder and the archive.
        String name = (item == null || TextUtils.isEmpty(item.getWord())) ? "undefined" : item.getWord();
        File directory = null;
        try{
            File source = getTmpDirectory();
            // An empty tmp folder produces no archive and is left in place.
            if (source == null || source.list().length <= 0) {
                return;
            }

            // For the word house, the folder is renamed to savedWepPages/house and zipped to
            // savedWepPages/house.zip.
            directory = new File(source.getParentFile(),name);

            if (source.renameTo(directory)){
                String destination = directory.getParentFile().getCanonicalPath()
                        + File.separatorChar + name + ".zip";
                FileUtils.zipFileOrDirectory(directory.getCanonicalPath(), destination);
                Log.d("shdd","WebPageSaver. Archive with web content created [" + destination + "]");

            }else{
                // When the rename fails, the tmp folder and its contents are deleted instead.
                // Clearing directory skips the second delete below.
                FileUtils.deleteRecursively(source);
                directory = null;
            }
        }catch (Exception ex){
            ex.printStackTrace();
            Log.d("shdd","onPageFinished: Cant create archive for [" + name + "]. Reason : " + ex.getMessage());
        }
        // Runs after success and after an exception alike, so once renamed, the unzipped copy is
        // removed and only the zip remains, if zipping succeeded.
        if (directory != null){
            FileUtils.deleteRecursively(directory);
        }
    }

    public static void saveHtml(String html){
        if (!isEnabled() || TextUtils.isEmpty(html)){
            return;
        }

        // Links are rewritten before the page is stored, so the saved copy no longer points at the
        // local server or the app's asset URLs.
        html = rewriteLinks(html);
        try {
            File file = FileUtils.createFileIn(getTmpDirectory(),"page.html");
            if (file != null) {
                // Stored as UTF-8 bytes in page.html inside the current tmp folder.
                FileUtils.FileWriter.writeBytes(html.getBytes("UTF-8"),file);
            }
        }catch (Exception ex){
            ex.printStackTrace();
            Log.d("shdd","addHtml: cant write html to file. Reason : " + ex.getMessage());
        }
    }

    public static void saveFile(String fileName,byte[] data){
        if (!isEnabled()){
           return;
        }
        try {
            File file = FileUtils.createFileIn(getTmpDirectory(),fileName);
            if (file != null) {
                FileUtils.FileWriter.writeBytes(data,file);
            }
        }catch (Exception ex){
            ex.printStackTrace();
            Log.d("shdd","addFile: cant create or write file [" + fileName + "]. Reason : " + ex.getMessage());
        }
    }

    /**
     * Never returns null: when disabled or on any failure, a fresh NullOutputStream is returned.
     * The caller owns a returned FileOutputStream and must close it.
     */
    public static OutputStream openOutputStream(String fileName){
        if (!isEnabled()){
            return new StreamUtils.NullOutputStream();
        }
        try {
            File file = FileUtils.createFileIn(getTmpDirectory(),fileName);
            if (file != null) {
                return new FileOutputStream(file);
            }
        }catch (Exception ex){
            ex.printStackTrace();
            Log.d("shdd","addFile: cant open output stream for [" + fileName+ "]. Reason : " + ex.getMessage());
        }
        return new StreamUtils.NullOutputStream();
    }


    private static String rewriteLinks(String data){
        data = data.replaceAll("http://localhost:\\d+/","");
        data = data.replaceAll("file:///android_asset/","./../assets/");
        return data;
    }

    /**
     * Creates savedWepPages on the first storage volume, and its tmp child, when the cached folder
     * is unset or gone. It throws IllegalStateException if either folder cannot be made.
     */
    private static void ensureTmpDirectory() {
        if (tmpDirectory == null || !tmpDirectory.exists()) {
            File file = new File(StorageVolumes.getAllVolumes(null).getFirst().path,"savedWepPages");

            file.mkdirs();
            if (!file.exists()){
                throw new IllegalStateException("Cant create folder savedWepPages");
            }
            tmpDirectory = new File(file,"tmp");
            tmpDirectory.mkdirs();
            if (!tmpDirectory.exists()){
                throw new IllegalStateException("Cant create folder " + "savedWepPages" + File.separatorChar + "tmp");
            }
        }
    }
}
