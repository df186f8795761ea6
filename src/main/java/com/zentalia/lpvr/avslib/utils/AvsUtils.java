/*
 * Keeps every stored value in one private preferences file, so all callers read and write the same
 * entries. It also reports whether an active network is connected and shows toasts from any thread
 * by posting them to the main looper.
 */
package com.zentalia.lpvr.avslib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shared helpers: the SDK's one preferences file (tokens, client id and endpoint), the network
 * check and messages for the user.
 */
public class AvsUtils {
    private static final String PREFERENCES_NAME = "com.zentalia.lpvr.avs";

    public static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE makes the file readable only by this app.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored entries as text, so a caller can tell whether a key such as the client id is set.
     */
    public static String getClientInfo(Context context) {
        // getAll returns a map of every entry, and its toString lists them as {key=value, ...}, so
        // an empty file gives {}.
        return getPreferences(context).getAll().toString();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both a missing ConnectivityManager and the lack of an active network count as not
        // connected.
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showToast(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showMessage(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    /**
     * Toasts need the main thread; callers may be on any.
     */
    private static void show(final Context context, final String text, final int duration) {
        // A new Handler on the main looper lets the toast show even when the calling thread has no
        // looper of its own.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), text, duration).show();
            }
        });
    }
}
