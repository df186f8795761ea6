package com.zentalia.lpvr.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Part of the Android host stand-in: on a device a profile proxy connects after getProfileProxy
 * has returned, and its listener hears onServiceConnected on the main thread. Robolectric's
 * adapter calls the listener before getProfileProxy returns; here the call is posted to the main
 * looper instead, as on a device.
 */
@Implements(BluetoothAdapter.class)
public class ConnectingBluetoothAdapter extends ShadowBluetoothAdapter {
    @Implementation
    @Override
    protected boolean getProfileProxy(Context context, final BluetoothProfile.ServiceListener listener, int profile) {
        final Handler main = new Handler(Looper.getMainLooper());
        return super.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(final int connected, final BluetoothProfile proxy) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onServiceConnected(connected, proxy);
                    }
                });
            }

            @Override
            public void onServiceDisconnected(int disconnected) {
                listener.onServiceDisconnected(disconnected);
            }
        }, profile);
    }
}
