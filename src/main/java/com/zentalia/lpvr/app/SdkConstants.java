/*
 * Compile-time switches; static final boolean constants are inlined at each use, so changing one
 * requires rebuilding the code that reads it.
 */
package com.zentalia.lpvr.app;

public class SdkConstants {

    /**
     * 是否开启语音自控
     */
    public static final boolean AUTO_CONTROL = true;
    /**
     * 检查sdk有效性
     */
    public static final boolean CHECK_SDK_VALID = false;

    public static final boolean CHECK_TRULY_HANDS_FREE = false;

    /**
     * 保存本地录音文件
     */
    public static final boolean SAVE_LOCAL_RECORD_FILE = false;

    /**
     * 发送app state
     */
    public static final boolean SEND_APP_STATE = false;

}
