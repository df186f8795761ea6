package com.actions.ibluz.manager;

import android.content.Context;

import com.actions.ibluz.factory.IBluzDevice;

/**
 * Stand-in for the Actions OTA SDK's device manager (not served by any registry).
 */
public class BluzManager {
    public BluzManager(Context context, IBluzDevice device, BluzManagerData.OnManagerReadyListener listener) {
        throw new UnsupportedOperationException("OTA: issue 11");
    }

    public void setSystemTime() {
    }

    public void setForeground(boolean foreground) {
    }

    public void setOnCustomDataListener(BluzManagerData.OnCustomDataListener listener) {
    }

    public void setOnGlobalUIChangedListener(BluzManagerData.OnGlobalUIChangedListener listener) {
    }

    public void sendCustomData(byte[] data) {
    }

    public void release() {
    }
}
