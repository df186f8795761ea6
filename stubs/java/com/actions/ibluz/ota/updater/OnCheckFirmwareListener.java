package com.actions.ibluz.ota.updater;

/**
 * Stand-in for the Actions OTA SDK (not served by any registry): the device's firmware version.
 */
public interface OnCheckFirmwareListener {
    void onCheckFWVersionSuccess(String fileVersion, String moduleNum);

    void onCheckFWVersionError(int errorCode);
}
