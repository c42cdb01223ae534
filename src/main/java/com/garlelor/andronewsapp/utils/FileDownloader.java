package com.garlelor.andronewsapp.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a file synchronously: the file is complete when the call returns, or absent when
 * the download failed.
 */
public class FileDownloader {
    private static final String TAG = "FileDownloader";

    public static void downloadFile(String fileUrl, File file) {
        try (InputStream in = new URL(fileUrl).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot download " + fileUrl, e);
            file.delete();
        }
    }
}
