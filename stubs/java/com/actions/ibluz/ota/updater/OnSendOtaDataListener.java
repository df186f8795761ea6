package com.actions.ibluz.ota.updater;

/**
 * Stand-in for the Actions OTA SDK (not served by any registry): sends the updater's data.
 */
public interface OnSendOtaDataListener {
    void onSend(byte[] data);
}
