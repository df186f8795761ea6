package com.actions.ibluz.manager;

/**
 * Stand-in for the Actions OTA SDK's listener types (not served by any registry).
 */
public class BluzManagerData {
    public interface OnManagerReadyListener {
        void onReady();
    }

    public interface OnCustomDataListener {
        void onReady(byte[] data);
    }

    public interface OnGlobalUIChangedListener {
    }
}
