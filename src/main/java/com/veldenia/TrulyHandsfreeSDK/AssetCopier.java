/*
 * Copies named files from the APK's assets into one folder under the app's files directory. It
 * streams them in 8 KB chunks, so large model files never have to fit in memory. The folder is
 * fixed at construction and is created again on every copy.
 */
package com.veldenia.TrulyHandsfreeSDK;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the recognizer's model files from the app's assets to its files folder.
 */
public class AssetCopier {
    private final Context context;
    private final File dir;

    public AssetCopier(Context context, String dir) {
        this.context = context;
        this.dir = new File(context.getFilesDir(), dir);
    }

    /**
     * Copies the asset into dir under the files folder, replacing an older copy. A missing asset
     * throws FileNotFoundException.
     */
    public void copyAsset(String name) throws IOException {
        // The result of mkdirs is not checked; if the folder cannot be made, the FileOutputStream
        // below throws instead.
        dir.mkdirs();
        try (InputStream in = context.getAssets().open(name);
             OutputStream out = new FileOutputStream(new File(dir, name))) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
