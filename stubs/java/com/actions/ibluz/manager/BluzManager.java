package com.actions.ibluz.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.actions.ibluz.factory.IBluzDevice;

/**
 * Stand-in for the Actions OTA SDK's device manager (not served by any registry): it carries
 * custom data over the device's link and tells when it is ready. The stand-in device has no
 * clock or UI mode, so setSystemTime and setForeground send nothing.
 */
public class BluzManager {
    private final IBluzDevice device;

    public BluzManager(Context context, IBluzDevice device, final BluzManagerData.OnManagerReadyListener listener) {
        this.device = device;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onReady();
            }
        });
    }

    public void setSystemTime() {
    }

    public void setForeground(boolean foreground) {
    }

    public void setOnCustomDataListener(BluzManagerData.OnCustomDataListener listener) {
        device.setOnCustomDataListener(listener);
    }

    public void setOnGlobalUIChangedListener(BluzManagerData.OnGlobalUIChangedListener listener) {
    }

    public void sendCustomData(byte[] data) {
        device.send(data);
    }

    public void release() {
        device.setOnCustomDataListener(null);
    }
}
