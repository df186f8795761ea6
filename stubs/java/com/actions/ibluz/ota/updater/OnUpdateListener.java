package com.actions.ibluz.ota.updater;

/**
 * Stand-in for the Actions OTA SDK (not served by any registry): an upgrade's progress.
 */
public interface OnUpdateListener {
    void onUpdateProgress(int currentProgress, int maxProgress);

    void onUpdateError(int errorCode);

    void onUpdateComplete();
}
