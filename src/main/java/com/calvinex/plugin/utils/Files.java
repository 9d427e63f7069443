/*
 * Gives the page file access by path, answering in strings: folder listings and storage roots come
 * back as JSON arrays of name, path, directory flag and size, and file contents as UTF-8 text.
 * Read and write failures turn into empty text, false or an empty listing rather than exceptions.
 * getRootList derives each extra storage root from the app's per-volume files directories.
 */
package com.calvinex.plugin.utils;

import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.calvinex.plugin.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Files {
    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    // The external storage and the root of each other storage volume
    public static String getRootList() {
        List<FileJson> roots = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        paths.add(getSDCardPath());
        for (File dir : ContextCompat.getExternalFilesDirs(MainApplication.getAppContext(), null)) {
            // A per-volume app directory sits at root/Android/data/package/files, so the text
            // before /Android/ is the volume root; a null entry, for a volume that is not
            // available, is skipped.
            int android = dir == null ? -1 : dir.getAbsolutePath().indexOf("/Android/");
            // A root already listed, such as the primary storage, is added only once.
            if (android > 0 && !paths.contains(dir.getAbsolutePath().substring(0, android))) {
                paths.add(dir.getAbsolutePath().substring(0, android));
            }
        }
        for (String path : paths) {
            roots.add(new FileJson(new File(path)));
        }
        return Utils.toJSON(roots);
    }

    // What the folder holds, sorted by name
    public static String getFilesList(String path) {
        List<FileJson> list = new ArrayList<>();
        // listFiles gives null for a path that is not a readable folder, which yields [].
        File[] files = new File(path).listFiles();
        if (files != null) {
            // File compares by path, and every entry shares the folder, so this orders them by
            // name.
            Arrays.sort(files);
            for (File file : files) {
                list.add(new FileJson(file));
            }
        }
        return Utils.toJSON(list);
    }

    public static boolean isExists(String path) {
        return new File(path).exists();
    }

    public static long getSize(String path) {
        // A missing file reports 0, the same as an empty one.
        return new File(path).length();
    }

    public static String readFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Bytes are gathered first and decoded once, so a multi-byte character split across
            // two reads stays whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    // argument: {"path": ..., "data": ...}
    public static boolean writeFile(String argument) {
        WriteFileJson json = Utils.fromJSON(argument, WriteFileJson.class);
        // An existing file is replaced, not appended to.
        try (OutputStream out = new FileOutputStream(json.path)) {
            out.write(json.data.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean removeFile(String path) {
        // False when the file is missing or is a folder that is not empty.
        return new File(path).delete();
    }

    public static class WriteFileJson {
        public final String path;
        public final String data;

        public WriteFileJson(String path, String data) {
            this.path = path;
            this.data = data;
        }
    }

    private static class FileJson {
        final String name;
        final String path;
        final boolean directory;
        final long size;

        FileJson(File file) {
            name = file.getName();
            path = file.getAbsolutePath();
            directory = file.isDirectory();
            size = file.length();
        }
    }
}
