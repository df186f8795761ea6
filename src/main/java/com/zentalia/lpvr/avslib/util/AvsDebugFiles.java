/*
 * Opens each file by deleting any old file of that name and then fills it by appending; every
 * write opens the file, adds the bytes and closes it again. Only the raw file is remembered, in a
 * static field, so appendRaw writes only between openRawFile and finishRecord, while appendText
 * writes to whatever name it is given. Write failures are logged and never thrown.
 */
package com.zentalia.lpvr.avslib.util;

import android.util.Log;

import com.zentalia.lpvr.app.BaseCoreApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The debug capture of the last recognition, in the app's files folder: a text file of each
 * packet's hex dump, and a raw file of the frames kept while opus decoding is closed. Opening a
 * file starts it empty.
 */
public class AvsDebugFiles {
    private static File rawFile;

    public static void openRawFile(String name) {
        rawFile = open(name);
    }

    public static void openTextFile(String name) {
        open(name);
    }

    public static void appendText(String text, String name) {
        write(new File(BaseCoreApplication.mInstance.getFilesDir(), name), (text + "\n").getBytes());
    }

    public static void appendRaw(byte[] frame) {
        if (rawFile != null) {
            write(rawFile, frame);
        }
    }

    /**
     * Ends the capture: later frames are not kept until a raw file is opened again.
     */
    public static void finishRecord() {
        rawFile = null;
    }

    private static File open(String name) {
        File file = new File(BaseCoreApplication.mInstance.getFilesDir(), name);
        // A file that cannot be deleted is logged and kept, so later appends add to its old
        // content.
        if (file.exists() && !file.delete()) {
            Log.i("AVS_TAG", "AvsDebugFiles : cannot clear " + name);
        }
        return file;
    }

    /**
     * Synchronized on the class, so appends from different threads never interleave within one
     * call.
     */
    private static synchronized void write(File file, byte[] bytes) {
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(bytes);
        } catch (IOException e) {
            Log.i("AVS_TAG", "AvsDebugFiles : " + e);
        }
    }
}
