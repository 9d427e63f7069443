/*
 * Exposes file-system queries and edits to scripts by routing each method name to a static Files
 * helper. get covers listings, reading, existence and size checks, plus the storage root path; set
 * covers writing and removal. All values cross the bridge as strings.
 */
package com.calvinex.plugin.api;

import com.calvinex.plugin.AbstractManager;
import com.calvinex.plugin.utils.Files;

import java.util.Arrays;

public class FilesManager extends AbstractManager {

    public static final String NAME = "files";
    public static final String METHOD_FILES_LIST = "filesList";
    public static final String METHOD_ROOT_LIST = "rootList";
    public static final String METHOD_SIZE = "size";
    public static final String METHOD_REMOVE = "remove";
    public static final String METHOD_FILE = "file";
    public static final String METHOD_EXIST = "exist";
    public static final String METHOD_SDCARD = "sdcard";

    public static final String[] METHODS = new String[]{
            METHOD_FILES_LIST,METHOD_ROOT_LIST,METHOD_SIZE,METHOD_REMOVE,METHOD_FILE,METHOD_EXIST,
            METHOD_SDCARD
    };

    @Override
    public String  name() {
        return NAME;
    }

    @Override
    public boolean has(String method, String argument) {
        return (method == null) || Arrays.asList(METHODS).contains(method);
    }

    @Override
    public String get(String method, String argument) {
        if (method == null) return "";
        String value = "";
        // "rootList" and "sdcard" ignore the argument, so they work even when it is null.
        if (method.equals(METHOD_ROOT_LIST)) return Files.getRootList();
        else if (method.equals(METHOD_FILES_LIST))  {
            // A null or empty path falls back to the root listing, so get("filesList", "") returns
            // the same as get("rootList", null).
            if (argument != null && !argument.isEmpty()) value = Files.getFilesList(argument);
            else value = Files.getRootList();
            return value;
        } else if (method.equals(METHOD_SDCARD)) {
            return Files.getSDCardPath();
        } else {
            // The remaining queries all need a path: with a null one they return an empty string,
            // and so does an unknown method with a path.
            if (argument == null) return "";
            // Boolean and numeric results are rendered as text, e.g. an existing file gives
            // "true".
            if (method.equals(METHOD_EXIST)) value = String.valueOf(Files.isExists(argument));
            else if (method.equals(METHOD_FILE)) value = Files.readFile(argument);
            else if (method.equals(METHOD_SIZE)) value = String.valueOf(Files.getSize(argument));
            return value;
        }
    }

    @Override
    public void set(String method, String argument) {
        if ((method == null) || argument == null) return;
        // The argument goes unchanged to writeFile, which receives no separate path parameter.
        if (method.equals(METHOD_FILE)) Files.writeFile(argument);
        else if (method.equals(METHOD_REMOVE)) Files.removeFile(argument);
    }

    @Override
    public String[] methods() {
        return METHODS;
    }
}
