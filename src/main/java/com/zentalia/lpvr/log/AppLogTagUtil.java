/*
 * Names the app's log tags and two fixed logging switches; getTagsList picks a subset of those
 * tags.
 */
package com.zentalia.lpvr.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AppLogTagUtil  implements Serializable {
    //选择需要看到的日志标签
    public static final String AVS_TAG = "AVS_TAG";
    public static final String BLE_TAG = "BLE_TAG";
    public static final String RN_APP_TAG = "RN_APP_TAG";
    public static final String SPP_TAG = "SPP_TAG";
    public static final String ACTION_OTA_TAG = "ACTION_OTA_TAG";
    public static final boolean bCatLog = true;
    public static final boolean bFilterCustomTag = true;
    /**
     * Builds a fresh list on each call holding three tags; SPP_TAG and ACTION_OTA_TAG are not
     * included.
     */
    public static List<String> getTagsList(){
        List<String> tags = new ArrayList<>();
        tags.add(AVS_TAG);
        tags.add(BLE_TAG);
        tags.add(RN_APP_TAG);
        return tags;
    }

}
