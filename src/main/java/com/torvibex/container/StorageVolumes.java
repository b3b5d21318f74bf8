package com.torvibex.container;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.torvibex.dictionary.LaunchApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

/**
 * Keeps the app's external storage volumes, polled once and then cached; callers always get their
 * own copy of the cached list.
 */
public class StorageVolumes {

    /**
     * Contains some information about given storage (location) that can be available to/from this app
     */
    public static class StorageVolume {

        /** full path in the filesystem including volume root part */
        public final String path;

        /** describe underlying volume, see {@link android.os.Environment#isExternalStorageEmulated(java.io.File)} */
        public final boolean emulated;

        /** describe underlying volume, see {@link android.os.Environment#isExternalStorageRemovable(java.io.File)} */
        public final boolean removable;

        private StorageVolume(String path, boolean emulated, boolean removable) {
            this.path = path;
            this.emulated = emulated;
            this.removable = removable;
        }

        /**
         * The probe volume carries only the path, since equality looks at nothing else; its flags
         * have no effect on the lookup.
         */
        private static boolean isListed(File localPath , LinkedList<StorageVolume> volumes) {
            return volumes.contains(new StorageVolume(localPath.getAbsolutePath(), false, false));
        }

        // the path must be unique in path space, other fields are informative only
        @Override
        public boolean equals(Object o) {
            return o instanceof StorageVolume && path.equals(((StorageVolume) o).path);
        }

        /**
         * Matches equals by hashing the path alone, so hashed collections agree with contains()
         * and removeAll().
         */
        @Override
        public int hashCode() {
            return path.hashCode();
        }

        @Override
        public String toString(){
            return "path: " + path + "; emulated: " + emulated + "; removable: " + removable;
        }
    }

    /**
     * The cache ignores folder: once filled, every call returns the list built by the first call
     * until clearCache() runs.
     */
    public static LinkedList<StorageVolume> findVolumes(String folder) {

        // return a copy of the cached list
        if(cachedVolumes != null) {
            // A copy, so callers such as getAllVolumes() can add to the result without changing
            // the cache.
            return new LinkedList<StorageVolume>(cachedVolumes);
        }

        Context context = LaunchApplication.getInstance();
        LinkedList<StorageVolume> volumes = new LinkedList<StorageVolume>();

        if (Build.VERSION.SDK_INT >= 21/*Build.VERSION_CODES.LOLLIPOP*/) {

            // Entries can be null for volumes that are not available, so each one is checked
            // before use.
            File[] externalFilesDirs = context.getExternalFilesDirs(folder);

            for(File externalFilesDir : externalFilesDirs){

                // check availability of this volume
                if(externalFilesDir == null || !"mounted".equals(Environment.getExternalStorageState(externalFilesDir))) {
                    continue;
                }

                // check if this volume is already polled
                if(StorageVolume.isListed(externalFilesDir, volumes)) {
                    continue;
                }

                volumes.add(new StorageVolume(externalFilesDir.getAbsolutePath(), Environment.isExternalStorageEmulated(externalFilesDir), Environment.isExternalStorageRemovable(externalFilesDir)));
            }

        } else if(Build.VERSION.SDK_INT < 19/*Build.VERSION_CODES.KITKAT*/) {
            // getExternalFilesDirs() is not supported here, type of the storage is determined using api

            File volume = LaunchApplication.getExternalDir(folder);

            // adding the primary volume if it is mounted
            if(volume != null && "mounted".equals(Environment.getExternalStorageState()) && !StorageVolume.isListed(volume, volumes)) {
                volumes.add(new StorageVolume(volume.getAbsolutePath(), Environment.isExternalStorageEmulated(), Environment.isExternalStorageRemovable()));
            }

            // detecting secondary volume(s) from the mount table
            BufferedReader r = null;
            try {
                // Each /proc/mounts line is space separated with the mount point as the second
                // field.
                r = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/mounts"), "utf-8"));
                String s;
                while((s = r.readLine()) != null) {
                    if(s.startsWith("/dev/block/vold/179:")) {
                        String[] params = s.split(" ");
 
                        // A matching line with fewer than two fields throws here; the catch below
                        // keeps the volumes found so far.
                        File other = new File(params[1]);
 
                        // The primary volume was already added above, so only other mount points
                        // go on.
                        if(!other.equals(Environment.getExternalStorageDirectory())){
 
                            other = new File(other, "Android/data/" + LaunchApplication.getInstance().getPackageName() + "/files");

                            // A volume counts only if the app directory on it exists or can be
                            // created.
                            if((other.exists() || other.mkdirs()) && !StorageVolume.isListed(other, volumes)) {
                                volumes.add(new StorageVolume(other.getAbsolutePath(), false, true));
                            }
                        }
                    }
                }
            } catch(Exception e){
                // A failure to read the mount table leaves any primary volume in the list.
                e.printStackTrace();
            } finally{
                if(r != null){
                    try {
                        r.close();
                    } catch(Exception ignored){}
                }
            }

        } else {
            // detecting multiple volumes (both emulated & real) in API 19-20

            for(File externalFilesDir : context.getExternalFilesDirs(null)){
                // check availability of this volume
                if(externalFilesDir == null || !"mounted".equals(Environment.getStorageState(externalFilesDir))) {
                    continue;
                }

                // check if this volume is already polled
                if(StorageVolume.isListed(externalFilesDir, volumes)) {
                    continue;
                }

                // Only the entry equal to LaunchApplication.getExternalDir(folder) takes the
                // primary storage flags; every other entry is marked non-emulated and removable.
                volumes.add(new StorageVolume(externalFilesDir.getAbsolutePath(),
                        externalFilesDir.equals(LaunchApplication.getExternalDir(folder)) && Environment.isExternalStorageEmulated(),
                        !externalFilesDir.equals(LaunchApplication.getExternalDir(folder)) || Environment.isExternalStorageRemovable()));
            }
        }

        // Stable partition by path equality: [emulated A, card B, card C] becomes [B, C, A], so
        // real removable volumes come first in their original order.
        if(volumes.size() > 1){
            // move emulated or non-removable volumes to the end
            LinkedList<StorageVolume> remember = new LinkedList<StorageVolume>();
            for(StorageVolume volume: volumes)
                if (volume.emulated | !volume.removable)
                    remember.add(volume);
            volumes.removeAll(remember);
            volumes.addAll(remember);
        }

        // cache the result
        cachedVolumes = volumes;

        // Goes exactly one level deep: the cache is now set, so this returns a copy of it.
        return findVolumes(folder);   // recursive call, returns a copy of the cached list
    }

    /**
     * Drops the cached volume list, so the next lookup polls the volumes again.
     */
    static void clearCache() {
        cachedVolumes = null;
    }

    /**
     * checks if the given volume is the first emulated or non-removable volume of the list
     */
    public static boolean isPrimaryVolume(StorageVolume volume, LinkedList<StorageVolume> volumes) {
        // Relies on the order from findVolumes(): the first emulated or non-removable entry counts
        // as primary. An empty list, or one with no such entry, gives false.
        for(StorageVolume s : volumes) {
            if(s.emulated || !s.removable)
                return s.equals(volume);
        }

        return false;
    }

    static boolean hasEmulatedVolume(LinkedList<StorageVolume> volumes) {
        for(StorageVolume volume : volumes)
            if(volume.emulated)  return true;

        return false;
    }

    /** checks if found volumes contains all elements of the passed (expected) list */
    static boolean containsAllVolumes(StorageVolume... expected) {
        // The found list includes internalVolume, and matching is by path only. An empty argument
        // list gives true.
        LinkedList<StorageVolume> found = getAllVolumes(null);

        for(StorageVolume e : expected)
            if(!found.contains(e))  return false;

        return true;
    }

    /**
     * The internal files directory is always appended last, after the external volumes.
     */
    public static LinkedList<StorageVolume> getAllVolumes(String folder){

        // collecting external volumes
        LinkedList<StorageVolume> volumes = findVolumes(folder);

        // collecting internal
        volumes.add(internalVolume);

        return volumes;
    }

    static boolean hasRemovableVolume(LinkedList<StorageVolume> volumes) {
        for(StorageVolume volume : volumes)
            if(!volume.removable)  return true;

        return false;
    }

    /**
     * Null means the volumes have not been polled since startup or the last clearCache().
     */
    private static LinkedList<StorageVolume> cachedVolumes;

    /** the app's internal files directory */
    public static final StorageVolume internalVolume = new StorageVolume(LaunchApplication.getInstance().getFilesDir().getAbsolutePath(), false, false);

    /** check if given path is on any of the obtainable storage volumes */
    public static boolean isPathOnVolume(String dictPath) {

        // A plain string prefix test: any path that starts with a volume path counts, including
        // the volume path itself.
        LinkedList<StorageVolume> volumes = StorageVolumes.getAllVolumes(null);
        for(StorageVolume volume : volumes){

            if(dictPath.startsWith(volume.path)) {
                return true;
            }
        }
        return false;
    }
}
