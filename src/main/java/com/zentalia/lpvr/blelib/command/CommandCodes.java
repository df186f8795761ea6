/*
 * Holds the fixed frames as public static arrays, grouped by who sends them, for code that sends
 * them or compares received bytes against them.
 */
package com.zentalia.lpvr.blelib.command;

/**
 * The headset protocol. Every frame is [command, direction, payload length, 0, payload...]; the
 * phone writes direction 0x00 and the headset 0x80. State frames carry their value at index 4,
 * which the sender overwrites before each send. The headset also sends raw frames that the
 * managers match by their first bytes: audio FF FF, volume 0B 80 01 00 level, stop alarm 13 80,
 * device info 00 80 len len 06 80 json and pass-through 00 70 len 00 data.
 */
public class CommandCodes {
    // headset to phone, compared whole
    public static final byte[] TALK_REQUEST = {0x01, (byte) 0x80, 0x00, 0x00};
    /**
     * These arrays are public and mutable, so a change to any element is seen by every user of the
     * constant.
     */
    public static final byte[] TALK_KEY_PRESSED = {0x02, (byte) 0x80, 0x00, 0x00};
    public static final byte[] PING = {0x03, (byte) 0x80, 0x00, 0x00};
    public static final byte[] TALK_KEY_SPP = {0x06, (byte) 0x80, 0x00, 0x00};
    // both ways: the phone asks the headset to stream, an HFP headset asks the phone to record
    public static final byte[] START_AUDIO = {0x04, 0x00, 0x00, 0x00};
    public static final byte[] START_AUDIO_BES = {0x05, 0x00, 0x00, 0x00};
    // phone to headset
    public static final byte[] PING_ACK = {0x03, 0x00, 0x00, 0x00};
    public static final byte[] START_AUDIO_SPP = {0x07, 0x00, 0x00, 0x00};
    public static final byte[] STOP_RECORD = {0x08, 0x00, 0x00, 0x00};
    public static final byte[] STOP_RECORD_SPP = {0x09, 0x00, 0x00, 0x00};
    public static final byte[] PACKET_ACK = {0x0A, 0x00, 0x00, 0x00};
    public static final byte[] NOTIFY_ENABLED = {0x0C, 0x00, 0x00, 0x00};
    public static final byte[] CLOSE_OPUS = {0x0D, 0x00, 0x00, 0x00};
    public static final byte[] OPEN_OPUS = {0x0E, 0x00, 0x00, 0x00};
    public static final byte[] DEVICE_INFO_RECEIVED = {0x0F, 0x00, 0x00, 0x00};
    // phone to headset, value at index 4
    public static final byte[] VOLUME_STATE = {0x0B, 0x00, 0x01, 0x00, 0x00};
    public static final byte[] ACCOUNT_STATE = {0x10, 0x00, 0x01, 0x00, 0x00};
    public static final byte[] PLAYER_STATE = {0x11, 0x00, 0x01, 0x00, 0x00};
    public static final byte[] PLAYBACK_STATE = {0x12, 0x00, 0x01, 0x00, 0x00};
    public static final byte[] NETWORK_STATE = {0x14, 0x00, 0x01, 0x00, 0x00};
    public static final byte[] SPEECH_STATE = {0x15, 0x00, 0x01, 0x00, 0x00};
}
