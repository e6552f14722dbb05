/*
 * Small helpers for the app's private files and the external storage state. readFile and writeFile
 * work on the same app-private file names and both use the platform default charset. Both swallow
 * IO errors: readFile then returns the caller's default, and writeFile returns without any signal.
 */
package app.util;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Helper file for loading files
 *
 */

public class StorageUtils {

    public static boolean hasFile(final Context context, final String fileName) {
        // getFileStreamPath resolves the name inside the app's private files directory, the same
        // place openFileInput and openFileOutput use.
        final File file = context.getFileStreamPath(fileName);
        return (file != null && file.exists());
    }

    public static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        // Only the fully mounted state counts here; a read-only mount returns false here and true
        // from isExternalStorageReadOnly.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageReadOnly() {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public static String readFile(final Context context, final String fileName, final String defaultValue) {
        String result = defaultValue;
        try {
            String str = "";
            int ch;
            // A missing file throws FileNotFoundException, an IOException, so the caller's default
            // is returned.
            final FileInputStream fin = context.openFileInput(fileName);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Bytes are decoded with the same default charset that writeFile encodes with.
            while ((ch = fin.read()) != -1) {
                // All bytes are collected before decoding once, so a multi-byte character is never
                // split.
                bytes.write(ch);
            }
            str = bytes.toString();
            fin.close();
            result = str;
        } catch (IOException e) {
            // ignore read error
        }
        return result;
    }

    public static void writeFile(final Context context, final String fileName, final String fileContent) {
        try {
            // MODE_PRIVATE replaces any existing content and keeps the file private to this app.
            final FileOutputStream fOut = context.openFileOutput(fileName, context.MODE_PRIVATE);
            try {
                fOut.write(fileContent.getBytes());
            } finally {
                fOut.close();
            }
        } catch (IOException e) {
            //ignore write error
        }
    }

}
