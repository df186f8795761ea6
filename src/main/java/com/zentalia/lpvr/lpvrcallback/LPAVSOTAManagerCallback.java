/*
 * Receives OTA upgrade notices: an upgrade is available, progress as an integer percent and a
 * float, success, and failure with an error code.
 */
package com.zentalia.lpvr.lpvrcallback;

public interface LPAVSOTAManagerCallback {
    public void lpavsOTAManagerCanUpgradeNotify();
    public void lpavsOTAUpgrading(int percent, float progress);
    public void lpavsOTAUpgradeSuccess();
    public void lpavsOTAUpgradeFailedError(int errorCode);
}
