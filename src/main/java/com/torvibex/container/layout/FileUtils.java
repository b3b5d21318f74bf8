/*
 * File system helpers for creating a file in an existing folder, reading and writing text, writing
 * raw bytes, deleting trees and zipping a file or directory. Failures in reading, writing and
 * creating are caught and logged and come back as null, an empty string or false, while the zip
 * method passes IOException on to its caller. Directories are zipped recursively through
 * addDirectoryToZip, with entry names cut relative to the source directory's parent.
 */
package com.torvibex.container.layout;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    public FileUtils() {
    }

    public static File createFileIn(File folder, String fileName) {
        File ret = null;
        // Null is returned for an empty name, a null or missing folder, or an IO failure. A file
        // that already exists is returned as is, since createNewFile leaves it alone.
        if(!TextUtils.isEmpty(fileName) && folder != null && folder.exists()) {
            try {
                File file = new File(folder, fileName);
                file.createNewFile();
                if(file.exists()) {
                    ret = file;
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("shdd", "createFile: failed create file [" + fileName + "] in folder [" + folder + "]. Reason : " + e.getMessage());
            }
        }

        return ret;
    }

    private static String readFileText(File f, Charset encoding) {
        FileInputStream in = null;
        ByteArrayOutputStream buff = null;
        // Stays empty if opening or reading fails, so an unreadable file also reads as an empty
        // string.
        String content = "";

        try {
            in = new FileInputStream(f);
            buff = new ByteArrayOutputStream();
            StreamUtils.copy(in, buff);
            content = buff.toString(encoding.name());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(buff != null) {
                    buff.close();
                }

                if(in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return content;
    }

    private static String lastPathSegment(String path) {
        // Takes the text after the last slash, so "a/b/c.txt" gives "c.txt". split drops trailing
        // empty pieces, so "a/b/" gives "b", and "/" gives no pieces and an empty result.
        String[] splitPaths = path.split("/");
        String result = "";
        if(splitPaths.length != 0) {
            result = splitPaths[splitPaths.length - 1];
        }

        return result;
    }

    /**
     * Zips a single file, or a directory with its parent-relative paths, into the destination archive.
     */
    public static void zipFileOrDirectory(String sourcePath, String destinationPath) throws IOException {
        int bufferSize = 8192;
        File sourceFile = new File(sourcePath);
        FileOutputStream archiveStream = new FileOutputStream(destinationPath);
        ZipOutputStream archiveFile = new ZipOutputStream(new BufferedOutputStream(archiveStream));
        try {
        int cnt;
        if(!sourceFile.isDirectory()) {
            byte[] ze = new byte[bufferSize];
            FileInputStream fi = new FileInputStream(sourcePath);
            BufferedInputStream buffi = new BufferedInputStream(fi, bufferSize);
            try {
            // A single file becomes one entry named by its last path segment, with no folders.
            ZipEntry entry = new ZipEntry(lastPathSegment(sourcePath));
            archiveFile.putNextEntry(entry);

            while((cnt = buffi.read(ze, 0, bufferSize)) != -1) {
                archiveFile.write(ze, 0, cnt);
            }

            } finally {
            buffi.close();
            }
        } else {
            String prefix = sourceFile.getParent();
            // Entry names keep the source directory's own name. For /data/x/logs, the parent
            // /data/x has length 7, so /data/x/logs/a.txt becomes "logs/a.txt". With no parent, -1
            // keeps the whole path.
            addDirectoryToZip(archiveFile, sourceFile, prefix == null ? -1 : prefix.length());
        }
        } finally {
        // Closing the stream finishes the archive, and it runs even when adding an entry fails.
        archiveFile.close();
        }
    }

    private static void addDirectoryToZip(ZipOutputStream zip, File directory, int trim) throws IOException {
        File[] files = directory.listFiles();
        int len = files.length;
        File file = null;

        for(int i = 0; i < len; ++i) {
            file = files[i];
            // Only files become entries. Subfolders are recursed into with the same trim, so empty
            // folders do not appear in the archive.
            if(!file.isDirectory()) {
                byte[] ze = new byte[2048];
                String path = file.getPath();
                String name = path.substring(trim + 1);

                FileInputStream fis = new FileInputStream(path);
                BufferedInputStream in = new BufferedInputStream(fis, 2048);
                try {
                ZipEntry zipEntry = new ZipEntry(name);
                zip.putNextEntry(zipEntry);

                int count;
                while((count = in.read(ze, 0, 2048)) != -1) {
                    zip.write(ze, 0, count);
                }

                } finally {
                in.close();
                }
            } else {
                addDirectoryToZip(zip, file, trim);
            }
        }

    }

    public static boolean deleteRecursively(File file) {
        if(file.isDirectory()) {
            File[] children = file.listFiles();

            for(File child : children) {
                deleteRecursively(child);
            }
        }

        // Children are deleted first because a directory must be empty to be removed. Child
        // failures are not reported; the result says only whether the top file or folder itself
        // was deleted.
        return file.delete();
    }

    public static String readTextFile(File file) {
        return readFileText(file, Charset.forName("UTF-8"));
    }

    public static boolean writeTextToFile(String text, String fileName) {
        boolean result = false;
        File file = new File(fileName);
        // The text is encoded with the platform default charset.
        BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(text.getBytes()));
        BufferedOutputStream fos = null;

        try {
            // append is false, so any existing file is replaced.
            fos = new BufferedOutputStream(new FileOutputStream(file, false));
            byte[] buffer = new byte[8192];

            int len1;
            while((len1 = bis.read(buffer, 0, buffer.length)) != -1) {
                fos.write(buffer, 0, len1);
            }

            result = true;
        } catch (IOException e) {
            Log.w("shdd", "Utils.textToFile", e);
        } finally {
            try {
                if(fos != null) {
                    fos.close();
                }

                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A failure while closing also turns the result false, even after every byte was
                // written.
                result = false;
            }

        }

        return result;
    }

    public static class FileWriter {
        public FileWriter() {
        }

        public static void writeBytes(byte[] data, File file) {
            FileOutputStream fos = null;

            try {
                // Creates or truncates the file and writes all bytes in one call. IO errors are
                // only logged, so the caller gets no sign of failure.
                fos = new FileOutputStream(file);
                fos.write(data);
                Log.d("shdd", "Debug.writeFile: " + file.getCanonicalPath());
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("shdd", "Debug.writeFile exception. Possible missing permission in Manifest or permission is not granted. Msg: " + e.getMessage());
            } finally {
                try {
                    if(fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }
    }
}
