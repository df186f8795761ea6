package com.actions.ibluz.ota.updater;

import android.content.Context;

/**
 * Stand-in for the Actions OTA SDK's updater (not served by any registry).
 */
public class OTAUpdater {
    public OTAUpdater(Context context, OnSendOtaDataListener sender) {
    }

    public void onReceive(byte[] data) {
        throw new UnsupportedOperationException("OTA: issue 11");
    }

    public void getFirmWareVersion(OnCheckFirmwareListener listener) {
        throw new UnsupportedOperationException("OTA: issue 11");
    }

    public void startUpdate(Update update) {
        throw new UnsupportedOperationException("OTA: issue 11");
    }

    public void suspendUpdate() {
    }

    public void confirmUpdateAndReboot() {
    }

    public void release() {
    }
}
