package com.galtenex.scan.utils;

public class FileUtils {

    /**
     * Folder the scan library keeps its files in; FragileQRFrame sets it to the app's files
     * folder.
     */
    public static String SDPATH = "";
}
