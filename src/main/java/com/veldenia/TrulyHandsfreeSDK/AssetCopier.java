package com.veldenia.TrulyHandsfreeSDK;

import android.content.Context;

import java.io.IOException;

/**
 * Copies the recognizer's model files from the app's assets to its files folder.
 */
public class AssetCopier {
    public AssetCopier(Context context, String dir) {
    }

    public void copyAsset(String name) throws IOException {
        throw new UnsupportedOperationException("wake word: issue 10");
    }
}
